/*
 * Holds the customer part of the card payment body. The class has no getters, so its values are
 * read only when the body is serialized. No field carries @SerializedName, so under Gson's default
 * naming each JSON key is the field's own name.
 */
package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;

/**
 * The paying customer as the merchant app passed it to the checkout.
 */
public class Customer {
    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String countryCode;
    @Expose
    private String mobileNumber;
    @Expose
    private String emailAddress;
    @Expose
    private String postCodeZip;
    @Expose
    private String city;
    @Expose
    private String address;
    @Expose
    private String sourceIp;

    /**
     * The arguments fill the fields in this order. Nine plain strings of the same type mean that
     * two swapped at a call site still compile.
     */
    public Customer(String firstName, String lastName, String countryCode, String mobileNumber, String emailAddress, String postCodeZip, String city, String address, String sourceIp) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.countryCode = countryCode;
        this.mobileNumber = mobileNumber;
        this.emailAddress = emailAddress;
        this.postCodeZip = postCodeZip;
        this.city = city;
        this.address = address;
        this.sourceIp = sourceIp;
    }
}
