package com.talneto.pgw_sdk_android.api.paymentUpdate;

/**
 * The receiving party of a payment update: its name and account.
 */
public class Payee {

    private String name;
    private String account;

    public Payee(String name, String account) {
        this.name = name;
        this.account = account;
    }
}
