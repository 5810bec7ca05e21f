/*
 * Form-encoded token request. The Authorization header value and five form fields are sent as
 * given, and the reply is parsed into IdentityResponse.
 */
package com.talneto.pgw_sdk_android.api.network;

import com.talneto.pgw_sdk_android.api.identity.IdentityResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IdentityService {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @FormUrlEncoded
    @POST("/identity-uat/v1/token")
    Call<IdentityResponse> auth(@Header("Authorization") String authorization, @Field("grant_type")String grant_type, @Field("username")String username, @Field("password")String password, @Field("merchant")String merchant, @Field("service")String service);

}
