package com.talneto.pgw_sdk_android.api;

import com.talneto.pgw_sdk_android.api.network.NetworkUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the access token from the identity call to every request of the client it is added to,
 * as "Authorization: Bearer <token>".
 */
public class TokeInterceptor implements Interceptor {

    private final String token;

    public TokeInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header(NetworkUtils.AUTHORIZATION_HEADER, "Bearer " + token)
                .build();
        return chain.proceed(request);
    }
}
