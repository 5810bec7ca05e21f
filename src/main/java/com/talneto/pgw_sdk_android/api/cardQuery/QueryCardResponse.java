package com.talneto.pgw_sdk_android.api.cardQuery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the card payment call. A card enrolled in 3-D Secure carries "3DsecureID" with the
 * page to show; otherwise orderStatus ("success", "Failure", "error", ...) and orderDesc tell the
 * outcome.
 */
public class QueryCardResponse {

    @SerializedName("3DsecureID")
    @Expose
    private _3DsecureID _3DsecureID;
    @Expose
    private String orderStatus;
    @Expose
    private String orderDesc;
    @Expose
    private String transactionReference;

    public _3DsecureID get3DsecureID() {
        return _3DsecureID;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getOrderDesc() {
        return orderDesc;
    }

    public String getTransactionReference() {
        return transactionReference;
    }
}
