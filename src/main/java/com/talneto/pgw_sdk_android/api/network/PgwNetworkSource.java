/*
 * Wraps the payment gateway REST API behind a single shared instance. authoriseMerchant logs in
 * through an untokened identity client; a successful login builds token-bearing Retrofit clients
 * for the main and v2 APIs, then fetches merchant details. Every other public call first checks
 * that a login has happened, runs its Retrofit call synchronously on the calling thread, and
 * returns the parsed body or throws PgwSdkException with the HTTP message and code, with I/O
 * failures reported as code 500. The clients sit in static fields, so all callers share one login,
 * and each new login replaces the clients.
 */
package com.talneto.pgw_sdk_android.api.network;

import com.talneto.pgw_sdk_android.BuildConfig;
import com.talneto.pgw_sdk_android.api.TokeInterceptor;
import com.talneto.pgw_sdk_android.api.billCreation.CreateOrder;
import com.talneto.pgw_sdk_android.api.billCreation.OrderResponse;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardRequest;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardResponse;
import com.talneto.pgw_sdk_android.api.eazzyPush.EazzyPushPayments;
import com.talneto.pgw_sdk_android.api.eazzyPush.EazzyPushPaymentsResponse;
import com.talneto.pgw_sdk_android.api.identity.IdentityRequest;
import com.talneto.pgw_sdk_android.api.identity.IdentityResponse;
import com.talneto.pgw_sdk_android.api.merchantDetail.MerchantDetailResponse;
import com.talneto.pgw_sdk_android.api.mpesaPush.MpesaPushPayments;
import com.talneto.pgw_sdk_android.api.mpesaPush.MpesaPushPaymentsResponse;
import com.talneto.pgw_sdk_android.api.paymentStatus.PaymentStatusResp;
import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdate;
import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdateResponse;
import com.talneto.pgw_sdk_android.forpublic.BillQueryResp;
import com.talneto.pgw_sdk_android.forpublic.PaymentQueryResp;
import com.talneto.pgw_sdk_android.forpublic.PgwSdkException;
import com.talneto.pgw_sdk_android.forpublic.auth.AuthData;
import com.talneto.pgw_sdk_android.forpublic.merchantdet.MerchantDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PgwNetworkSource {

    /**
     * Set on the first getInstance call and returned unchanged after that.
     */
    public static PgwNetworkSource sInstance;


    /**
     * Built lazily and shared by all callers. Each successful login rebuilds the token clients
     * with its new token.
     */
    private static IdentityService identityService;
    /**
     * A non-null value is the only sign of login that isLoginActive checks, so it must be assigned
     * only after a successful identity call.
     */
    private static IApiService iApiService;
    /**
     * Built in the same identity call as iApiService, so the login check on that field also covers
     * this client.
     */
    private static V2APIService v2ApiService;


    /**
     * Guards creation of sInstance; getInstance also holds the class monitor, so both locks are
     * taken on the first call.
     */
    private static final Object LOCK = new Object();

    // Returns the shared network source instance.
    public static synchronized PgwNetworkSource getInstance() {

        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new PgwNetworkSource();
                }

            }
        }

        return sInstance;
    }

    private PgwNetworkSource() {
    }


    /**
     * The identity client is built on first use and then reused for every later login, since it
     * carries no token. It uses the default Gson converter, unlike the token clients.
     */
    private static IdentityService getInitService() {
        if (identityService == null) {

            OkHttpClient httpClient = getUnPinnedOkHttpClient(1)
                    .build();

            identityService = new Retrofit.Builder()
                    .baseUrl(BuildConfig.URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(IdentityService.class);
        }
        return identityService;
    }

    /**
     * Version 1 builds the main service and any other value builds the v2 service. Each call
     * rebuilds it with the token passed.
     */
    private static void getiApiService(String token, int version) {
        if (version == 1) {

            {

                // serializeNulls makes null fields in request bodies go out as explicit JSON nulls
                // instead of being left out.
                Gson gson = new GsonBuilder()
                        .serializeNulls()
                        .create();
                // The builder is new on every call, so the interceptor holding an earlier login's
                // token is not carried into this client.
                OkHttpClient httpClient = getUnPinnedOkHttpClient(version).addInterceptor(new TokeInterceptor(token))
                        .build();

                iApiService = new Retrofit.Builder()
                        .baseUrl(BuildConfig.URL)
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build()
                        .create(IApiService.class);
            }
        } else {
            {

                Gson gson = new GsonBuilder()
                        .serializeNulls()
                        .create();
                // Same setup as the version 1 branch; only the Retrofit interface differs.
                OkHttpClient httpClient = getUnPinnedOkHttpClient(version).addInterceptor(new TokeInterceptor(token))
                        .build();

                v2ApiService = new Retrofit.Builder()
                        .baseUrl(BuildConfig.URL)
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build()
                        .create(V2APIService.class);
            }

        }

    }



    /**
     * Returns a new builder on each call, so interceptors that one caller adds never reach another
     * client.
     */
    private static OkHttpClient.Builder getUnPinnedOkHttpClient(int version){
        // No pinning: relies on the platform's default certificate and hostname checks
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        return builder;
    }

    private static OkHttpClient.Builder getOkHttpClient(int version) {

        InputStream inputStream = PgwNetworkSource.class.getClassLoader().getResourceAsStream("res/raw/equitybankgroup_.cer");

        if (version == 1) {
            inputStream = PgwNetworkSource.class.getClassLoader().getResourceAsStream("res/raw/equitybankgroup_.cer");
        }


        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        try {
            // Load the bundled certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate ca;
            try {
                ca = cf.generateCertificate(inputStream);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);


        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * @return if login permissions are active
     */
    private boolean isLoginActive() {
        // Only the main client is checked; v2ApiService is assigned in the same successful
        // identity call.
        return iApiService != null;
    }

    private void checkLogin() throws PgwSdkException {
        if (!isLoginActive()) {
            // Code 401 matches what a rejected login would report, so callers can treat both cases
            // the same way.
            throw new PgwSdkException("Not Logged in.",401);
        }

    }

    /**
     * Sends the API key, the fixed grant type from IdentityRequest, the username, the password and
     * two fixed literal values to the identity service, and blocks until the reply arrives. A
     * non-2xx reply throws with the server's message and code, and the existing clients are left
     * as they were.
     */
    private void identity(IdentityRequest body, String APIKEY) throws Exception {

        Response<IdentityResponse> response = getInitService().auth(APIKEY,
                IdentityRequest.getGrant_type(),
                body.getUsername(), body.getPassword(),
                    "Apigee001",
                "ECOMMERCE"
        )
                .execute();

        if (response.isSuccessful()) {
            IdentityResponse body1 = response.body();
            // Both clients take the same access token, so the main and v2 calls act under one
            // session.
            getiApiService(body1.getAccess_token(), 1);
            getiApiService(body1.getAccess_token(), 2);
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

    /**
     * Uses the main client directly, so callers must have logged in first; authoriseMerchant only
     * calls it after identity succeeds. The reply is copied field by field into the public
     * MerchantDetails type.
     */
    private MerchantDetails getMechantDetails(String merchantCode, String outletCode) throws Exception {
        Response<MerchantDetailResponse> response = iApiService.merchantDetails(merchantCode, outletCode).execute();

        if (response.isSuccessful()) {
            MerchantDetailResponse response1 = response.body();

            return new MerchantDetails(response1.getMerchantName(),
                    response1.getMerchantCode(),
                    response1.getMerchantStatus(),
                    response1.getChannels());
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

    /**
     * Logs in, then looks up the merchant and outlet. Any login failure is rethrown with code 500,
     * even a PgwSdkException that carried an HTTP code. For example, a 401 login reply reaches the
     * caller as PgwSdkException(message, 500). A failed merchant lookup keeps its own code.
     */
    public MerchantDetails authoriseMerchant(AuthData authData) throws PgwSdkException {

        try {
            identity(new IdentityRequest(authData.getUsername(), authData.getPassword()), authData.getAPIKEY());
        } catch (Exception e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (iApiService == null) {
            throw new PgwSdkException("Not Logged in", 401);

        }

        try {
            return getMechantDetails(authData.getMerchantCode(), authData.getOutletCode());
        } catch (Exception e) {
            // A PgwSdkException from the lookup passes through with its HTTP code, and any other
            // exception is wrapped with code 500.
            if (e instanceof PgwSdkException) {
                throw (PgwSdkException) e;
            } else {
                throw new PgwSdkException(e.getMessage(), 500);
            }
        }

    }

    /**
     * checkLogin runs before the call is built, so a missing login surfaces as a 401
     * PgwSdkException instead of a NullPointerException. Network errors such as timeouts become
     * code 500, and non-2xx replies keep their own message and code. On success the body is
     * returned as parsed and may be null if the server sends none.
     */
    public OrderResponse createBill(CreateOrder order) throws PgwSdkException {
        checkLogin();
        Call<OrderResponse> call = iApiService.createBill(order);
        Response<OrderResponse> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            OrderResponse orderResponse = response.body();
            return orderResponse;
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

    /**
     * Same flow as createBill, with the bill number passed straight to the main client.
     */
    public BillQueryResp queryBill(String billNumber) throws PgwSdkException {
        checkLogin();
        Call<BillQueryResp> call = iApiService.queryBill(billNumber);
        Response<BillQueryResp> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            BillQueryResp orderResponse = response.body();
            return orderResponse;
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }


    /**
     * Same flow as createBill. The update body is serialized with nulls kept, because the main
     * client's Gson uses serializeNulls.
     */
    public PaymentUpdateResponse updatePayment(PaymentUpdate update) throws PgwSdkException {
        checkLogin();

        Call<PaymentUpdateResponse> call = iApiService.updatePayment(update);
        Response<PaymentUpdateResponse> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

    /**
     * Same flow as createBill, looking up one payment by its id.
     */
    public PaymentQueryResp queryPayment(String id) throws PgwSdkException {
        checkLogin();

        Call<PaymentQueryResp> call = iApiService.queryPayment(id);
        Response<PaymentQueryResp> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

    /**
     * Same flow as createBill, posting the card query body.
     */
    public QueryCardResponse queryCard(QueryCardRequest queryCardRequest) throws PgwSdkException {
        checkLogin();

        Call<QueryCardResponse> call = iApiService.queryCard(queryCardRequest);
        Response<QueryCardResponse> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

    /**
     * Same flow as createBill, run through the main client.
     */
    public EazzyPushPaymentsResponse EazzyPushPayments(EazzyPushPayments eazzyPushPayments) throws PgwSdkException {
        checkLogin();

        Call<EazzyPushPaymentsResponse> call = iApiService.EazzyPushPayments(eazzyPushPayments);
        Response<EazzyPushPaymentsResponse> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

    /**
     * This is the only public call that goes through the v2 client. It sends "checkout" as the
     * version header. Its login check still tests only the main client, relying on identity
     * setting both clients together.
     */
    public MpesaPushPaymentsResponse MpesaPushPayments(MpesaPushPayments eazzyPushPayments) throws PgwSdkException {

        checkLogin();
        Call<MpesaPushPaymentsResponse> call = v2ApiService.MpesaPushPayments("checkout", eazzyPushPayments);
        Response<MpesaPushPaymentsResponse> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }
    }

    /**
     * Same flow as createBill: the checkout request ID is sent to the main client, not the v2
     * client.
     */
    public PaymentStatusResp queryPaymentStatus(String checkoutRequestID) throws PgwSdkException {
        checkLogin();

        Call<PaymentStatusResp> call = iApiService.queryPaymentStatus(checkoutRequestID);
        Response<PaymentStatusResp> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new PgwSdkException(response.message(), response.code());

        }

    }

}
