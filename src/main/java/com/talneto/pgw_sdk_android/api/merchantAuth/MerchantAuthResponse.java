package com.talneto.pgw_sdk_android.api.merchantAuth;

/**
 * Answer of the JSON token call (IApiService.authoriseMerchant). Nothing reads its content; only
 * the HTTP status of the call is checked.
 */
public class MerchantAuthResponse {
}
