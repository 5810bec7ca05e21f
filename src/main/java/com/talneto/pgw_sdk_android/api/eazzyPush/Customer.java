/*
 * Payer part of a push payment request, pairing a mobile number with a country code;
 * EazzyPushPayments wraps it with a Transaction.
 */
package com.talneto.pgw_sdk_android.api.eazzyPush;

import com.google.gson.annotations.Expose;

public class Customer {
    @Expose
    private String mobileNumber;
    @Expose
    private String countryCode;

    public Customer(String mobileNumber, String countryCode){
        this.mobileNumber =  mobileNumber;
        this.countryCode = countryCode;
    }
}
