/*
 * Callback contract that adds a payment-update notification to the inherited PGWResponse
 * callbacks.
 */
package com.talneto.pgw_sdk_android.forpublic.merchantdet;

import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdateResponse;
import com.talneto.pgw_sdk_android.forpublic.PGWResponse;

public interface PaymentResponse extends PGWResponse {
    void onPaymentUpdate(PaymentUpdateResponse response);
}
