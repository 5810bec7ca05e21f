/*
 * Retrofit declaration of the gateway endpoints. Each method returns a Call that sends nothing
 * until it is executed. Every path starts with a slash, so it resolves from the host root of the
 * base URL and replaces any path in that URL. PgwMockNetworkSource builds this interface on a
 * client that holds a TokeInterceptor for the token, which is why no method takes a token
 * argument.
 */
package com.talneto.pgw_sdk_android.api.network;

import com.talneto.pgw_sdk_android.api.billCreation.CreateOrder;
import com.talneto.pgw_sdk_android.api.billCreation.OrderResponse;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardRequest;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardResponse;
import com.talneto.pgw_sdk_android.api.eazzyPush.EazzyPushPayments;
import com.talneto.pgw_sdk_android.api.eazzyPush.EazzyPushPaymentsResponse;
import com.talneto.pgw_sdk_android.api.merchantAuth.MerchantAuthRequest;
import com.talneto.pgw_sdk_android.api.merchantAuth.MerchantAuthResponse;
import com.talneto.pgw_sdk_android.api.merchantDetail.MerchantDetailResponse;
import com.talneto.pgw_sdk_android.api.paymentStatus.PaymentStatusResp;
import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdate;
import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdateResponse;
import com.talneto.pgw_sdk_android.forpublic.BillQueryResp;
import com.talneto.pgw_sdk_android.forpublic.PaymentQueryResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IApiService {

    /**
     * Posts a JSON body to the same token path that IdentityService uses for its form-encoded
     * request.
     */
    @POST("/identity-uat/v1/token")
    Call<MerchantAuthResponse> authoriseMerchant(@Body MerchantAuthRequest merchantAuthRequest);

    /**
     * Retrofit URL-encodes both path values, and a null value makes it throw
     * IllegalArgumentException when it builds the request.
     */
    @GET("/transaction-uat/v1/merchants/{merchantcode}/{outletCode}")
    Call<MerchantDetailResponse> merchantDetails(@Path("merchantcode") String merchantCode, @Path("outletCode") String outletCode);

    @POST("/transaction-uat/v1/bills")
    Call<OrderResponse> createBill(@Body CreateOrder createOrder);

    @GET("/transaction-uat/v1/bills/{ref}")
    Call<BillQueryResp> queryBill(@Path("ref") String ref);

    @POST("/transaction-uat/v1/payments")
    Call<EazzyPushPaymentsResponse> EazzyPushPayments(@Body EazzyPushPayments eazzyPushPayments);

    @POST("/transaction-uat/v1/paymentupdate")
    Call<PaymentUpdateResponse> updatePayment(@Body PaymentUpdate paymentUpdate);

    @GET("/transaction-uat/v1/payments/{ref}")
    Call<PaymentStatusResp> queryPaymentStatus(@Path("ref") String ref);

    /**
     * The reference goes into the query string as billReference, and Retrofit leaves the parameter
     * out when the value is null.
     */
    @GET("/transaction-uat/v1/query")
    Call<PaymentQueryResp> queryPayment(@Query("billReference")String ref);

    /**
     * Unlike the others, this path lies outside the transaction prefix, but it still uses the same
     * base URL and client.
     */
    @POST("/V47form/mpay")
    Call<QueryCardResponse> queryCard(@Body QueryCardRequest queryCardRequest);
}
