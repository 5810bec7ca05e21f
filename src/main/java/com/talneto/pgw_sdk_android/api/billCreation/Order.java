/*
 * Immutable order details for bill creation: biller code, reference, amount, currency, expiry,
 * description, channel and outlet, all set once through the constructor and read back through
 * getters.
 */
package com.talneto.pgw_sdk_android.api.billCreation;

public class Order {

    private String billerCode;
    private String reference;
    private float amount;
    private String currency;
    private String expiry;
    private String description;
    private String channel;
    private String outlet;

    /**
     * Arguments are positional and all but amount are Strings, so swapping two of them still
     * compiles; keep callers in step with this order.
     */
    public Order(String billerCode, String reference, float amount, String currency, String expiry, String description, String channel, String outlet){
        this.billerCode = billerCode;
        this.reference = reference;
        this.amount = amount;
        this.currency = currency;
        this.expiry = expiry;
        this.description = description;
        this.channel = channel;
        this.outlet = outlet;
    }

    public String getReference(){
        return reference;
    }

    public float getAmount(){
        return amount;
    }

    public String getCurrency(){
        return currency;
    }

    public String getExpiry(){
        return expiry;
    }

    public String getDescription(){
        return description;
    }

    public String getChannel(){
        return channel;
    }

    public String getBillerCode(){
        return billerCode;
    }

    public String getOutlet(){
        return outlet;
    }
}
