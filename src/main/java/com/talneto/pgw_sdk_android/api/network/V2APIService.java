/*
 * Retrofit interface for the v2 client built at login, with one POST that sends an
 * MpesaPushPayments body and puts the caller's value in the "version" header.
 */
package com.talneto.pgw_sdk_android.api.network;

import com.talneto.pgw_sdk_android.api.mpesaPush.MpesaPushPayments;
import com.talneto.pgw_sdk_android.api.mpesaPush.MpesaPushPaymentsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface V2APIService {

    @POST("/transaction/v2/payment/mpesastkpush")
    Call<MpesaPushPaymentsResponse> MpesaPushPayments(@Header("version") String version, @Body MpesaPushPayments body);

}
