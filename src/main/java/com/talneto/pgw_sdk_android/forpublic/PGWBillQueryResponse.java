package com.talneto.pgw_sdk_android.forpublic;

/**
 * This interface is used to communicate with the merchant app when bill query is requested.
 *
 */

public interface PGWBillQueryResponse extends PGWResponse {

    /**
     * Runs on the network executor thread, so UI work must be posted to the main thread.
     */
    void onBillQuery(BillQueryResp response);
}
