package com.talneto.pgw_sdk_android.forpublic;

/**
 * What the merchant app receives in PGWResponse.onError: the status code and message of the
 * PgwSdkException that ended the call.
 */
public class ErrorResponse {

    private final int code;
    private final String message;

    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
