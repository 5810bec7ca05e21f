package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;

/**
 * Card details of the card query: the number without dividers, the expiry, the name on the card
 * and the CVV.
 */
public class Card {
    @Expose
    private String number;
    @Expose
    private Expiry expiry;
    @Expose
    private String nameOnCard;
    @Expose
    private String cvv;

    public Card(String number, Expiry expiry, String nameOnCard, String cvv) {
        this.number = number;
        this.expiry = expiry;
        this.nameOnCard = nameOnCard;
        this.cvv = cvv;
    }
}
