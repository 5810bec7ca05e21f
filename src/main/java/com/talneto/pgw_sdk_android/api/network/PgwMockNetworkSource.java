/*
 * Runs the gateway calls synchronously. authoriseMerchant must succeed first, because it gets a
 * token through IdentityService and builds the token-bearing IApiService that every other public
 * call needs. All state lives in static fields, so every instance from getInstance shares one
 * identity service, one API service and its token. Each public call checks that the API service
 * exists and executes its Retrofit call on the calling thread. A transport failure becomes a
 * PgwSdkException with code 500, and a non-success reply becomes one with the server's message and
 * status.
 */
package com.talneto.pgw_sdk_android.api.network;

import com.talneto.pgw_sdk_android.BuildConfig;
import com.talneto.pgw_sdk_android.api.TokeInterceptor;
import com.talneto.pgw_sdk_android.api.billCreation.CreateOrder;
import com.talneto.pgw_sdk_android.api.billCreation.OrderResponse;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardRequest;
import com.talneto.pgw_sdk_android.api.cardQuery.QueryCardResponse;
import com.talneto.pgw_sdk_android.api.identity.IdentityRequest;
import com.talneto.pgw_sdk_android.api.identity.IdentityResponse;
import com.talneto.pgw_sdk_android.api.merchantAuth.MerchantAuthRequest;
import com.talneto.pgw_sdk_android.api.merchantAuth.MerchantAuthResponse;
import com.talneto.pgw_sdk_android.api.merchantDetail.MerchantDetailResponse;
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
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PgwMockNetworkSource{

    private static final Object LOCK = new Object();
    public static PgwMockNetworkSource sInstance;

    private static IdentityService identityService;
    private static IApiService iApiService;
    /**
     * Token the current API service was built with, which getiApiService compares to decide
     * whether to rebuild.
     */
    private static String iApiToken;

    private PgwMockNetworkSource() {
    }

    /**
     * Creates the single instance on first use and returns the same one afterwards. The instance
     * has no fields of its own and only gives access to the shared static services.
     */
    public static synchronized PgwMockNetworkSource getInstance() {
        if (sInstance == null)
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new PgwMockNetworkSource();
                }
            }
        return sInstance;
    }

    /**
     * Built once and cached. Its client uses the TLS setup from getHttpsClientBuilder and the
     * default Gson converter, with no token, since this service is the one that fetches the token.
     */
    private static IdentityService getInitService() {
        if (identityService == null) {
            OkHttpClient okHttpClient = getHttpsClientBuilder().build();
            identityService = new Retrofit.Builder()
                    .baseUrl("https://api.pgw.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(IdentityService.class);
        }

        return identityService;
    }

    /**
     * The service is rebuilt whenever the token differs from the one it was built with. Otherwise
     * the cached service is returned.
     */
    private static IApiService getiApiService(String token) {
        // Objects.equals treats two null tokens as equal, so a null token reuses an existing
        // service instead of rebuilding it.
        if (iApiService == null || !java.util.Objects.equals(token, iApiToken)) {
            iApiToken = token;
            // serializeNulls makes null fields in request bodies go out as JSON null instead of
            // being left out.
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
            // Starts from the TLS builder and gives the token to a TokeInterceptor on this client.
            OkHttpClient okHttpClient = getHttpsClientBuilder().
                    addInterceptor(new TokeInterceptor(token)).build();

            OkHttpClient okHttpClient1 = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS).build();

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                    .baseUrl("http://10.0.2.2:3000/")
                    .client(okHttpClient1)
                    .addConverterFactory(GsonConverterFactory.create());

            // The returned service pairs the token-bearing client with the null-serializing Gson
            // converter.
            iApiService = new Retrofit.Builder()
                    .baseUrl("https://api.pgw.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build().create(IApiService.class);
        }

        return iApiService;
    }

    /**
     * Login counts as active once the API service has been built, and this class never sets it
     * back to null.
     */
    private boolean isLoginActive() {
        return iApiService != null;
    }

    /**
     * Guards every public call except authoriseMerchant, failing with status 401 before any
     * request is sent.
     */
    private void checkLogin() throws PgwSdkException {
        if (!isLoginActive())
            throw new PgwSdkException("Not Logged in.", 401);
    }

    /**
     * Builds a client builder whose TLS sockets come from SSLConfig.getOpenSSLContext(), while the
     * platform's default X509 trust manager checks certificates.
     */
    private static OkHttpClient.Builder getHttpsClientBuilder() {
        OkHttpClient.Builder builder = null;
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp needs exactly one X509TrustManager alongside the socket factory, so any other
            // set from the platform ends the build here.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager)trustManagers[0];

            builder = new OkHttpClient.Builder().
                    sslSocketFactory(SSLConfig.getOpenSSLContext().getSocketFactory(), trustManager);
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // Bodies and headers carry credentials and tokens, so only request lines are logged
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            builder.addInterceptor(httpLoggingInterceptor);

        if(BuildConfig.DEBUG) {
        }
    } catch (Exception e) {
        // Any failure is printed and swallowed, which leaves builder null. Callers that call
        // build() on the result then throw NullPointerException.
        e.printStackTrace();
    }
        return builder;
}

    /**
     * Exchanges the username and password for a token. The caller's API key is sent as the
     * Authorization header as given, the grant type comes from IdentityRequest, and merchant and
     * service are fixed strings. A non-success status throws PgwSdkException; on success, the
     * access token from the body builds the API service.
     */
    private void identity(IdentityRequest identityRequest, String token) throws Exception {
        Response<IdentityResponse> response = getInitService().auth(token, IdentityRequest.getGrant_type(), identityRequest.getUsername(), identityRequest.getPassword(), "MERCHANT_ID_PLACEHOLDER", "ECOMMERCE").execute();
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        // Assumes a successful reply has a body, so a null body throws NullPointerException here.
        iApiService = getiApiService(response.body().getAccess_token());
    }

    /**
     * Uses the API service directly, without checkLogin, so it relies on authoriseMerchant having
     * just built it.
     */
    private MerchantDetails getMechantDetails(String merchantCode, String outletCode) throws Exception {
        Response<MerchantDetailResponse> response = iApiService.
                merchantDetails(merchantCode, outletCode).execute();
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        MerchantDetailResponse merchantDetailResponse = response.body();
        // Copies the four response values into the public MerchantDetails, passing the channels
        // array on without copying it.
        return new MerchantDetails(merchantDetailResponse.getMerchantName(), merchantDetailResponse.getMerchantCode(), merchantDetailResponse.getMerchantStatus(), merchantDetailResponse.getChannels());
    }

    /**
     * Sends a fresh request built from the given one's getters through the token-bearing service.
     * Returns the parsed body, or throws PgwSdkException on a non-success status.
     */
    private MerchantAuthResponse getMerchantAuthResponse(MerchantAuthRequest merchantAuthRequest) throws Exception {
        Response<MerchantAuthResponse> response = iApiService.
                authoriseMerchant(new MerchantAuthRequest(merchantAuthRequest.getUsername(), merchantAuthRequest.getKey(), merchantAuthRequest.getService())).execute();
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        return response.body();
    }

    /**
     * Logs in, then loads merchant details. For example, a 401 from the token call ends up as a
     * PgwSdkException with code 500, because every identity failure is wrapped again. A 404 from
     * the details call keeps its 404.
     */
    public MerchantDetails authoriseMerchant(AuthData authData) throws PgwSdkException {
        try {
            identity(new IdentityRequest(authData.getUsername(), authData.getPassword()), authData.getAPIKEY());
        } catch (Exception e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }
        if (iApiService == null)
            throw new PgwSdkException("Not Logged in", 401);
        try {
            return getMechantDetails(authData.getMerchantCode(), authData.getOutletCode());
        } catch (Exception e) {
            // A PgwSdkException from the details call keeps its HTTP status; any other exception
            // becomes code 500.
            if (e instanceof PgwSdkException)
                throw (PgwSdkException) e;
            throw new PgwSdkException(e.getMessage(), 500);
        }
    }

    /**
     * Posts the order and returns the parsed OrderResponse. Each public call below repeats the
     * same sequence of login check, execute and status mapping.
     */
    public OrderResponse createBill(CreateOrder createOrder) throws PgwSdkException {
        checkLogin();
        Call<OrderResponse> responseCall = iApiService.createBill(createOrder);
        Response<OrderResponse> response;
        try {
            // execute blocks the calling thread until the reply arrives or the client's timeouts
            // fail it with an IOException.
            response = responseCall.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }
        // Status codes outside 200 to 299 count as failures: the body is not read, and the reason
        // phrase and code go into the exception.
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        return response.body();
    }

    /**
     * Looks up a bill by the reference placed in the URL path.
     */
    public BillQueryResp queryBill(String ref) throws PgwSdkException{
        checkLogin();
        Call<BillQueryResp> responseCall = iApiService.queryBill(ref);
        Response<BillQueryResp> response;
        try {
            response = responseCall.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        return response.body();
    }

    /**
     * Posts a payment update body and returns the server's reply.
     */
    public PaymentUpdateResponse updatePayment(PaymentUpdate paymentUpdate) throws PgwSdkException{
        checkLogin();
        Call<PaymentUpdateResponse> responseCall = iApiService.updatePayment(paymentUpdate);
        Response<PaymentUpdateResponse> response;
        try {
            response = responseCall.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        return response.body();
    }

    /**
     * Queries payments by bill reference sent as a query parameter, so a null reference sends the
     * request without that parameter.
     */
    public PaymentQueryResp queryPayment(String billReference) throws PgwSdkException{
        checkLogin();
        Call<PaymentQueryResp> responseCall = iApiService.queryPayment(billReference);
        Response<PaymentQueryResp> response;
        try {
            response = responseCall.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        return response.body();
    }

    /**
     * Posts a card query to its own path on the same token-bearing service.
     */
    public QueryCardResponse queryCard(QueryCardRequest queryCardRequest) throws PgwSdkException{
        checkLogin();
        Call<QueryCardResponse> responseCall= iApiService.queryCard(queryCardRequest);
        Response<QueryCardResponse> response;
        try {
            response = responseCall.execute();
        } catch (IOException e) {
            throw new PgwSdkException(e.getMessage(), 500);
        }
        if (!response.isSuccessful()) {
            throw new PgwSdkException(response.message(), response.code());
        }
        return response.body();

    }
}
