/*
 * Customer part of a push payment request: a mobile number and country code, set only by the
 * constructor and read by no getter.
 */
package com.talneto.pgw_sdk_android.api.mpesaPush;

import com.google.gson.annotations.Expose;

public class Customer {
    @Expose
    private String mobileNumber;
    @Expose
    private String countryCode;

    public Customer(String mobileNumber, String countryCode) {
        this.mobileNumber = mobileNumber;
        this.countryCode = countryCode;
    }
}
