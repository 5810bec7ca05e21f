/*
 * Abstract base for request callbacks that keeps an Otto Bus, the id of the request being answered
 * and a tag for logging.
 */
package com.talneto.pgw_sdk_android.api;

import com.squareup.otto.Bus;

public abstract class RestCallback<T extends BaseResponse> {

    class Error {
        public String ErrorCode;
        public String ErrorMessage;

        @Override
        public String toString() {
            return ErrorMessage;
        }
    }

    private static final int SESSION_ERROR = 405;
    private static final int INVLAID_IMSI = 409;

    private Bus bus;
    private long requestId;
    /**
     * Defaults to the subclass's canonical name plus " Own"; the three-argument constructor
     * replaces it with the canonical name of the given response's class.
     */
    private String tag = getClass().getCanonicalName() + " Own";

    public RestCallback( T t, Bus bus, long requestId) {
        this.bus = bus;
        this.requestId = requestId;
        tag = t.getClass().getCanonicalName();
    }

    public RestCallback( Bus bus, long requestId) {
        this.bus = bus;
        this.requestId = requestId;
    }
}
