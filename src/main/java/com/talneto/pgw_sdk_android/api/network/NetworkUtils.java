/*
 * Shared header name constants; interface fields are implicitly public, static and final.
 */
package com.talneto.pgw_sdk_android.api.network;

public interface NetworkUtils {

    String AUTHORIZATION_HEADER ="Authorization";
    String CONTENT_TYPE_HEADER ="Content-Type";

}
