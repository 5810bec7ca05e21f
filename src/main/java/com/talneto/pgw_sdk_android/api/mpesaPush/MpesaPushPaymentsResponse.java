package com.talneto.pgw_sdk_android.api.mpesaPush;

import com.google.gson.annotations.Expose;

/**
 * Answer of the M-PESA push call. An accepted push has status "Success. Request accepted for
 * processing"; a refused one has response_status "error" or "failure" and response_msg.
 */
public class MpesaPushPaymentsResponse {

    @Expose
    private String status;
    @Expose
    private String response_status;
    @Expose
    private String response_msg;

    public String getStatus() {
        return status;
    }

    public String getResponse_status() {
        return response_status;
    }

    public String getResponse_msg() {
        return response_msg;
    }
}
