package com.talneto.pgw_sdk_android.forpublic;

/**
 * This interface represents the call back request
 *
 */

public interface SetUpResp {

    /**
     * @param pgwSdk is called when the setup call is done successfully
     */
    void onConnected(PgwSdk pgwSdk);

    /**
     * Called on the network executor thread when authorisation throws PgwSdkException.
     */
    void onError(ErrorResponse errorResponse);
}
