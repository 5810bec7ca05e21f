/*
 * Holds one process-wide session token behind class-level locks; an empty string, also the start
 * value, means no token is set.
 */
package com.talneto.pgw_sdk_android.api;

class XSessionTokenService {
    private static String xSession = "";

    public synchronized static String getSessionToken() {
        return xSession;
    }

    public synchronized static void setSessionToken(String token) {
        xSession = token;
    }

    public synchronized static void unSetSessionToken() {
        xSession = "";
    }
}
