/*
 * Holds the credentials and merchant identifiers for the SDK as one value. The constructor sets
 * all five strings, and only getters read them back, since no setter exists.
 */
package com.talneto.pgw_sdk_android.forpublic.auth;

public class AuthData {
    private String username;
    private String password;
    private String merchantCode;
    private String outletCode;
    private String apiKey;

    /**
     * Arguments are stored exactly as given, with no null or empty check, so each getter returns
     * whatever was passed, including null.
     */
    public AuthData(String username, String password, String merchantCode,  String outletCode, String apiKey){
        this.username = username;
        this.password = password;
        this.merchantCode = merchantCode;
        this.outletCode = outletCode;
        this.apiKey = apiKey;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getOutletCode() {
        return outletCode;
    }

    /**
     * Returns the apiKey field; the getter is named getAPIKEY, so callers must use that spelling.
     */
    public String getAPIKEY() {
        return apiKey;
    }
}
