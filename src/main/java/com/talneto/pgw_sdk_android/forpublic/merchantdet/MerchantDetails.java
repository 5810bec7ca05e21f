/*
 * Carries a merchant's name, code, status and channel list. They are set once through the
 * constructor and read by getters. The three string fields can be copied into an Android Bundle.
 */
package com.talneto.pgw_sdk_android.forpublic.merchantdet;

import android.os.Bundle;

public class MerchantDetails {
    private String merchantName;
    private String merchantCode;
    private String merchantStatus;
    private String[] channels;

    /**
     * Leaves every field null, and with no setters they stay null, so getBundle then stores null
     * values.
     */
    public MerchantDetails() {

    }

    public MerchantDetails(String merchantName, String merchantCode, String merchantStatus, String[] channels) {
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
     * Returns the stored array reference itself, so changes a caller makes to its elements are
     * visible through this object.
     */
    public String[] getChannels() {
        return channels;
    }

    /**
     * Only name, code and status go into the Bundle under these fixed keys; channels are not
     * included.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("MERCHANT_NAME", this.merchantName);
        bundle.putString("MERCHANT_CODE", this.merchantCode);
        bundle.putString("MERCHANT_STATUS", this.merchantStatus);
        return bundle;
    }


}
