package com.talneto.pgw_sdk_android;

/**
 * One tile of the checkout's payment list: its label, its drawable and the PgwMainActivity.SEND_TO_*
 * code the adapter routes a tap by.
 */
public class PaymentOption {

    private final String name;
    private final int thumbnail;
    private final int sendTo;

    public PaymentOption(String name, int thumbnail, int sendTo) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.sendTo = sendTo;
    }

    public String getName() {
        return name;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public int getSendTo() {
        return sendTo;
    }
}
