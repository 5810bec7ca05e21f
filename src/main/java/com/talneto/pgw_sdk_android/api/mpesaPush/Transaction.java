/*
 * Transaction part of a push payment body. The amount is held as a String and businessNumber as a
 * long, so Gson writes the amount as a JSON string and the business number as a JSON number.
 */
package com.talneto.pgw_sdk_android.api.mpesaPush;

import com.google.gson.annotations.Expose;

public class Transaction {
    @Expose
    private String amount;
    @Expose
    private String description;
    @Expose
    private long businessNumber;
    @Expose
    private String reference;

    public Transaction(String amount, String description, long businessNumber, String reference) {
        this.amount = amount;
        this.description = description;
        this.businessNumber = businessNumber;
        this.reference = reference;
    }
}
