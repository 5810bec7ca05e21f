package com.talneto.pgw_sdk_android.api.identity;

/**
 * Merchant credentials for the token request. They go out as form fields, so the names here are
 * not serialized.
 */
public class IdentityRequest {

    private static final String GRANT_TYPE = "password";

    private final String username;
    private final String password;

    public IdentityRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static String getGrant_type() {
        return GRANT_TYPE;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
