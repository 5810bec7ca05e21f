package com.talneto.pgw_sdk_android.forpublic;

import com.talneto.pgw_sdk_android.api.billCreation.OrderResponse;

/**
 * This interface will be used to communicate with the merchant application when order/bill is created.
 *
 */

public interface CreatOrderResponse extends PGWResponse {

    /**
     * Called on the network executor thread, not the main thread.
     */
    void onOrderCreated(OrderResponse response);
}
