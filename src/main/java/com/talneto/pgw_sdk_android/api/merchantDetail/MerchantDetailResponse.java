/*
 * Holds the merchant name, code, status and channel list from the merchant details call. The
 * network source copies these four values into a MerchantDetails for callers.
 */
package com.talneto.pgw_sdk_android.api.merchantDetail;

public class MerchantDetailResponse {
    private String merchantName;
    private String merchantCode;
    private String merchantStatus;
    private String[] channels;

    public MerchantDetailResponse(String merchantName, String merchantCode, String merchantStatus, String[] channels) {
        this.merchantName = merchantName;
        this.merchantCode = merchantCode;
        this.merchantStatus = merchantStatus;
        this.channels = channels;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getMerchantStatus() {
        return merchantStatus;
    }

    /**
     * Returns the array itself, not a copy, so changes made through it show up in this object.
     */
    public String[] getChannels() {
        return channels;
    }
}
