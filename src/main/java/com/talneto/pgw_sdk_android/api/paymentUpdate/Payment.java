/*
 * Records one bill payment: type, biller code, bill id, amount, value date, currency, a boolean
 * status and remarks. All fields are set once by the constructor and read through getters, with no
 * setters.
 */
package com.talneto.pgw_sdk_android.api.paymentUpdate;

public class Payment {

    private String type;
    private long billerCode;
    private String billId;
    /**
     * Kept as a float, so large amounts round: 1234567.89 is stored as 1234567.875, since floats
     * between 2^20 and 2^21 step by 0.125.
     */
    private float billAmount;
    private String valueDate;
    private String currency;
    private boolean status;
    private String remarks;

    public Payment(String type, long billerCode, String billId, float billAmount, String valueDate, String currency, boolean status, String remarks) {
        this.type = type;
        this.billerCode = billerCode;
        this.billId = billId;
        this.billAmount = billAmount;
        this.valueDate = valueDate;
        this.currency = currency;
        this.status = status;
        this.remarks = remarks;
    }


    public String getType() {
        return type;
    }

    public long getBillerCode() {
        return billerCode;
    }

    public String getBillId() {
        return billId;
    }

    /**
     * Widening to double adds no precision back; the result is exactly the stored float value.
     */
    public double getBillAmount() {
        return billAmount;
    }

    public String getValueDate() {
        return valueDate;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }
}
