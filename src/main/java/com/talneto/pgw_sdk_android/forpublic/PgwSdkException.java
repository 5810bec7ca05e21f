package com.talneto.pgw_sdk_android.forpublic;

/**
 * A failed gateway call: the message and a status code (401 when not logged in, 500 for an I/O
 * or login failure, otherwise the HTTP status the gateway answered with).
 */
public class PgwSdkException extends Exception {

    private final int code;

    public PgwSdkException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
