/*
 * Request body holding a username, key and service. The constructor fixes all three, and the
 * getters read them back.
 */
package com.talneto.pgw_sdk_android.api.merchantAuth;

import com.google.gson.annotations.Expose;

public class MerchantAuthRequest {
    @Expose
    private final String key;
    @Expose
    private final String username;
    @Expose
    private final String service;

    /**
     * Arguments come in username, key, service order, which differs from the field order. Copies
     * must follow this order.
     */
    public MerchantAuthRequest(String username, String key, String service) {
        this.key = key;
        this.username = username;
        this.service = service;
    }


    public String getUsername() {
        return username;
    }

    public String getKey() {
        return key;
    }

    public String getService() {
        return service;
    }

}
