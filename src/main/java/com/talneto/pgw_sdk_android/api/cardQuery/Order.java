package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;

/**
 * The order a card pays: amount as "%.2f" text, currency, the bill reference, a description, the
 * request date (yyyy-MM-dd), the merchant's order id and the bill's service id.
 */
public class Order {
    @Expose
    private String amount;
    @Expose
    private String currency;
    @Expose
    private String reference;
    @Expose
    private String description;
    @Expose
    private String date;
    @Expose
    private String orderReference;
    @Expose
    private String serviceId;

    public Order(String amount, String currency, String reference, String description, String date, String orderReference, String serviceId) {
        this.amount = amount;
        this.currency = currency;
        this.reference = reference;
        this.description = description;
        this.date = date;
        this.orderReference = orderReference;
        this.serviceId = serviceId;
    }
}
