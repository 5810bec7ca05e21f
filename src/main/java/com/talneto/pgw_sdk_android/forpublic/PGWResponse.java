package com.talneto.pgw_sdk_android.forpublic;

/**
 * This interface represents, if the network call was successful or with error.
 *
 */

public interface PGWResponse {

    /**
     * Receives only PgwSdkException failures; any other exception is not caught.
     */
    void onError(ErrorResponse errorResponse);
}
