/*
 * Top-level body of the card payment call. It nests the Customer, Card and Order objects under the
 * keys customer, card and order, beside the merchant, outlet and payment-method codes.
 */
package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;

/**
 * Body of the card payment call. returnUrl is where the 3-D Secure page sends its result.
 */
public class QueryCardRequest {
    @Expose
    private String merchantCode;
    @Expose
    private String outletCode;
    @Expose
    private String paymentMethod;
    @Expose
    private Customer customer;
    @Expose
    private Card card;
    @Expose
    private Order order;
    @Expose
    private String returnUrl;

    /**
     * All seven values are fixed here, and the class has no setters or getters, so the object is
     * only built and then serialized.
     */
    public QueryCardRequest(String merchantCode, String outletCode, String paymentMethod, Customer customer, Card card, Order order, String returnUrl) {
        this.merchantCode = merchantCode;
        this.outletCode = outletCode;
        this.paymentMethod = paymentMethod;
        this.customer = customer;
        this.card = card;
        this.order = order;
        this.returnUrl = returnUrl;
    }
}
