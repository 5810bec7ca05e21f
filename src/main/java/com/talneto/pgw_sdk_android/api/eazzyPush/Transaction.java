/*
 * Transaction part of a push payment request holding amount, description, type and reference, all
 * as Strings; the amount is sent as the given text, so it must be formatted before construction.
 */
package com.talneto.pgw_sdk_android.api.eazzyPush;

import com.google.gson.annotations.Expose;

public class Transaction {
    @Expose
    private String amount;
    @Expose
    private String description;
    @Expose
    private String type;
    @Expose
    private String reference;

    public Transaction(String amount, String description, String type, String reference){
        this.amount = amount;
        this.description = description;
        this.type = type;
        this.reference = reference;
    }
}
