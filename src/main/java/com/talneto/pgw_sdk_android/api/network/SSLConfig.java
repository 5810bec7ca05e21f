package com.talneto.pgw_sdk_android.api.network;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * TLS context for the gateway clients. It uses the platform's key and trust managers, so
 * certificates are checked against the system's trusted roots.
 */
public class SSLConfig {

    public static SSLContext getOpenSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, null, null);
        return sslContext;
    }
}
