package com.talneto.pgw_sdk_android.api.paymentUpdate;

import com.google.gson.annotations.Expose;

/**
 * Answer of the payment update call; status "Success" or "true" means the bill was marked paid.
 */
public class PaymentUpdateResponse {

    @Expose
    private String status;

    public String getStatus() {
        return status;
    }
}
