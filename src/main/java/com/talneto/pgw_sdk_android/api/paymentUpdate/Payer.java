package com.talneto.pgw_sdk_android.api.paymentUpdate;

/**
 * The paying party of a payment update: its name and account.
 */
public class Payer {

    private String name;
    private String account;

    public Payer(String name, String account) {
        this.name = name;
        this.account = account;
    }
}
