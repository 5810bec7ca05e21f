/*
 * Groups the payment, payer, payee and transaction parts of one payment update. They are supplied
 * together at construction and returned unchanged by the getters, and nothing here checks them for
 * null.
 */
package com.talneto.pgw_sdk_android.api.paymentUpdate;

public class PaymentUpdate {

    private Payment payment;
    private Payer payer;
    private Payee payee;
    private Transaction transaction;

    public PaymentUpdate(Payment payment, Payer payer, Payee payee, Transaction transaction) {
        this.payment = payment;
        this.payer = payer;
        this.payee = payee;
        this.transaction = transaction;
    }

    public Payment getPayment() {
        return payment;
    }

    public Payer getPayer() {
        return payer;
    }

    public Payee getPayee() {
        return payee;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
