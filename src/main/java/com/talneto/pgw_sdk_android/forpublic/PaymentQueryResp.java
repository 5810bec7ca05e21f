/*
 * Holds the reply to a payment query as strings: order reference, transaction id, amount, status,
 * date and narration. PgwSdk.queryPayment fetches one and hands it to
 * PGWPaymentQueryResponse.onPaymentQuery.
 */
package com.talneto.pgw_sdk_android.forpublic;

import com.google.gson.annotations.Expose;

/**
 * This class represents data, which merchant gets when payment query is called.
 *
 */

public class PaymentQueryResp {

    @Expose
    private String orderRef;

    @Expose
    private String transactionId;

    /**
     * A string, so parsing or checking it as a number is left to whoever reads it.
     */
    @Expose
    private String amount;

    @Expose
    private String status;

    @Expose
    private String date;

    @Expose
    private String narration;

    /**
     * Leaves every field null until something assigns them, as reflection-based Gson
     * deserialisation can.
     */
    public PaymentQueryResp() {

    }

    public PaymentQueryResp(String orderRef, String transactionId, String amount, String status, String date, String narration) {
        this.orderRef = orderRef;
        this.transactionId = transactionId;
        this.amount = amount;
        this.status = status;
        this.date = date;
        this.narration = narration;
    }

    public String getOrderRef() {
        return orderRef;
    }


    public String getTransactionId() {
        return transactionId;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getNarration() {
        return narration;
    }
}
