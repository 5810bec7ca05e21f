/*
 * Base for the reply types that RestCallback accepts, carrying a request id and a reference number
 * that Gson fills from either the short key or the alternate key.
 */
package com.talneto.pgw_sdk_android.api;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName( value = "rid", alternate = {"requestID"} )
    protected long rid;
    @SerializedName( value = "rrn", alternate = {"accountNo"} )
    protected String rrn;

    public BaseResponse(long rid, String rrn) {
        this.rid = rid;
        this.rrn = rrn;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public String getRrn() {
        return rrn;
    }
}
