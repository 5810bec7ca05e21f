package com.talneto.pgw_sdk_android.forpublic;

/**
 * This is communicate with the merchant application.
 * As the response of the payment query get from the server.
 *
 */

public interface PGWPaymentQueryResponse extends PGWResponse {

    /**
     * Runs on the network executor thread, so UI work must be posted to the main thread.
     */
    void onPaymentQuery(PaymentQueryResp response);
}
