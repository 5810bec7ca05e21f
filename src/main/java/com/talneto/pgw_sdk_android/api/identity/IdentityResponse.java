package com.talneto.pgw_sdk_android.api.identity;

import com.google.gson.annotations.Expose;

/**
 * Token answer of the identity call; Gson fills access_token from the same-named key.
 */
public class IdentityResponse {

    @Expose
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
