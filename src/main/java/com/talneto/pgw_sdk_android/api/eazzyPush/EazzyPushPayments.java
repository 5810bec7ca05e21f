/*
 * Push payment request body joining a Customer and a Transaction, which Gson writes as nested
 * objects through their @Expose fields.
 */
package com.talneto.pgw_sdk_android.api.eazzyPush;

import com.google.gson.annotations.Expose;

public class EazzyPushPayments {
    @Expose
    private Customer customer;
    @Expose
    private Transaction transaction;

    public EazzyPushPayments(Customer customer, Transaction transaction){
        this.customer = customer;
        this.transaction = transaction;
    }
}
