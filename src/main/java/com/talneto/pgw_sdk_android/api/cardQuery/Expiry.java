package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;

/**
 * Card expiry as two-digit strings, e.g. month "07" and year "29".
 */
public class Expiry {
    @Expose
    private String month;
    @Expose
    private String year;

    public Expiry(String month, String year) {
        this.month = month;
        this.year = year;
    }
}
