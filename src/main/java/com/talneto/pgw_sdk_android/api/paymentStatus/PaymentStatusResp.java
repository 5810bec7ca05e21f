/*
 * Holds a payment status reply of three strings marked @Expose for Gson. Fields are filled by a
 * constructor or by reflection and are only read back through getters.
 */
package com.talneto.pgw_sdk_android.api.paymentStatus;

import com.google.gson.annotations.Expose;

public class PaymentStatusResp {

    @Expose
    private String transactionRef;
    @Expose
    private String message;
    @Expose
    private String status;

    public PaymentStatusResp() {

    }

    /**
     * Arguments come as reference, status, message, so status is second here even though message
     * is declared before it.
     */
    public PaymentStatusResp(String transactionRef, String status, String message) {
        this.transactionRef = transactionRef;
        this.message = message;
        this.status = status;
    }

    public String getTransactionRef() {
        return transactionRef;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
