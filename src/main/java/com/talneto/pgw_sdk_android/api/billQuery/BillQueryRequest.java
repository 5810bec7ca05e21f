/*
 * Immutable bill-query request body of a request id and a reference; it has no getters, so only
 * Gson reads the @Expose fields.
 */
package com.talneto.pgw_sdk_android.api.billQuery;

import com.google.gson.annotations.Expose;

public class BillQueryRequest {

    @Expose
    private final long rid;
    @Expose
    private final String ref;

    public BillQueryRequest(long rid, String reference) {
        this.rid = rid;
        this.ref = reference;
    }

}
