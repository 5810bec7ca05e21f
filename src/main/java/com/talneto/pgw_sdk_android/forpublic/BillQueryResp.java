/*
 * Holds the reply to a bill query: bill, customer and document references, bill name, amount, bill
 * status, payment method and an overall status. Values come only from the constructor and are read
 * through getters. PgwSdk.queryBill obtains one from the network source and passes it to
 * PGWBillQueryResponse.onBillQuery.
 */
package com.talneto.pgw_sdk_android.forpublic;

import com.google.gson.annotations.Expose;

/**
 * This class holds response the merchant get when query bill is requested.
 *
 */

public class BillQueryResp {

    @Expose
    private String billRef;

    /**
     * A double here, while PaymentQueryResp keeps its amount as a String, so code handling both
     * must convert one of them.
     */
    @Expose
    private double amount;

    @Expose
    private String billName;

    @Expose
    private String billStatus;

    @Expose
    private String customerRef;

    @Expose
    private String documentRef;

    @Expose
    private String paymentMethod;

    @Expose
    private String status;

    /**
     * billStatus and status are separate values: billStatus is the fourth argument and status the
     * last, so swapping them compiles silently.
     */
    public BillQueryResp(String billRef, double amount, String billName, String billStatus, String customerRef, String documentRef, String paymentMethod, String status) {
        this.billRef = billRef;
        this.amount = amount;
        this.billName = billName;
        this.billStatus = billStatus;
        this.customerRef = customerRef;
        this.documentRef = documentRef;
        this.paymentMethod = paymentMethod;
        this.status = status;
    }


    public String getBillRef() {
        return billRef;
    }

    public double getAmount() {
        return amount;
    }

    public String getBillName() {
        return billName;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public String getCustomerRef() {
        return customerRef;
    }

    public String getDocumentRef() {
        return documentRef;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getStatus() {
        return status;
    }
}
