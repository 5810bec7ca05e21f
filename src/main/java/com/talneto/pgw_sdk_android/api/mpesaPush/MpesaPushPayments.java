/*
 * Top-level push payment body that pairs one Customer with one Transaction. Gson writes each as a
 * nested object under its field name.
 */
package com.talneto.pgw_sdk_android.api.mpesaPush;

import com.google.gson.annotations.Expose;

public class MpesaPushPayments {
    @Expose
    private Customer customer;
    @Expose
    private Transaction transaction;

    public MpesaPushPayments(Customer customer, Transaction transaction) {
        this.customer = customer;
        this.transaction = transaction;
    }

}
