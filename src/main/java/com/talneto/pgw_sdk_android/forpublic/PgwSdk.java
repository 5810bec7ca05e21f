/*
 * Entry point for a merchant app. getSDK authorises the merchant in a task on the networkIO
 * executor and, on success, passes a new PgwSdk to SetUpResp.onConnected. Context, outlet code,
 * merchant details and the connection flag are static, so every instance shares the result of the
 * latest getSDK call. queryBill and queryPayment submit their network calls to the same executor
 * and report through callbacks invoked from that task. createOrder builds the checkout intent from
 * the stored context and merchant details, so getSDK must run and succeed first.
 */
package com.talneto.pgw_sdk_android.forpublic;

import android.content.Context;
import android.content.Intent;

import com.talneto.pgw_sdk_android.api.billCreation.CreateOrder;
import com.talneto.pgw_sdk_android.api.billCreation.OrderResponse;
import com.talneto.pgw_sdk_android.api.network.AppExecutors;
import com.talneto.pgw_sdk_android.api.network.PgwNetworkSource;
import com.talneto.pgw_sdk_android.api.paymentUpdate.PaymentUpdate;
import com.talneto.pgw_sdk_android.forpublic.auth.AuthData;
import com.talneto.pgw_sdk_android.forpublic.merchantdet.MerchantDetails;
import com.talneto.pgw_sdk_android.getstarted.PgwMainActivity;

import java.util.Date;

/**
 * This class allows merchant to perform several tasks that are used to connect mobile app with PGW SDK.
 *
 */

public class PgwSdk {

    /**
     * Set by getSDK and read by createOrder to build the checkout intent.
     */
    private static Context context;

    /**
     * Null until an authorisation succeeds; a createOrder call before that passes null merchant
     * details into the checkout intent.
     */
    private static MerchantDetails merchantDetails;

    public final static int CREATE_ORDER = 1024;
    public final static int MAKE_PAYMENT = 1025;

    private static String outletCode;
    /**
     * Becomes true only after authoriseMerchant returns. A later failed getSDK does not reset it,
     * so an earlier success stays true.
     */
    private static boolean isConnected;

    private String logo;
    /**
     * Overwritten on this instance by each createOrder call with the requested currency.
     */
    private String currency;

    /*
     * Empty constructor.
     */
    private PgwSdk(){

    }

    private PgwSdk pgwSdk = this;

    /**
     * @return {@link MerchantDetails}
     */
    public MerchantDetails getMerchantDetails(){
        return merchantDetails;
    }

    public boolean isConnected() {
        return isConnected;
    }


    /*
     * Registers the merchant based on the AuthData passed and if success, return PgwSdk object
     * related to the auth object.
     * @param response which is used to communicate with the client,
     * when a call is successful or error has occurred.
     */
    public static void getSDK(final AuthData authData, final SetUpResp response, Context context){

        // Stored before the network task is submitted, so context and outlet code change even if
        // authorisation then fails.
        PgwSdk.context = context;
        outletCode = authData.getOutletCode();

        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // A PgwSdkException thrown here skips both the flag and onConnected and goes
                    // straight to onError.
                    merchantDetails = PgwNetworkSource.getInstance().authoriseMerchant(authData);
                    isConnected = true;

                    // A fresh instance each time; because state is static, it sees the
                    // merchantDetails just stored.
                    response.onConnected(new PgwSdk());

                } catch (PgwSdkException e) {

                    // Copies the exception's code and message into an ErrorResponse for the
                    // caller.
                    response.onError(new ErrorResponse(e.getCode(), e.getMessage()));
                }
            }
        });
    }


    /**
     * Private overload that creates a bill from a CreateOrder through the network source and
     * reports through CreatOrderResponse. The public createOrder instead returns a checkout
     * intent.
     */
    private void createOrder(final CreateOrder createOrder, final CreatOrderResponse response){
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    OrderResponse data = PgwNetworkSource.getInstance()
                            .createBill(createOrder);

                    response.onOrderCreated(data);

                } catch (PgwSdkException e) {
                    response.onError(new ErrorResponse(e.getCode(), e.getMessage()));

                }
            }
        });
    }


    /**
     * Looks up a bill by reference in an executor task; the result or the error reaches the
     * callback from that task, not from the calling thread.
     */
    public void queryBill(final String ref, final PGWBillQueryResponse response){
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    BillQueryResp data = PgwNetworkSource.getInstance().queryBill(ref);
                    response.onBillQuery(data);
                } catch (PgwSdkException e) {
                    // Printed before onError, so the failure reaches the log even if the callback
                    // ignores it.
                    e.printStackTrace();

                    response.onError(new ErrorResponse(e.getCode(), e.getMessage()));
                }
            }
        });
    }


    /**
     * Follows queryBill's pattern but queries payment details for a bill reference and answers
     * through onPaymentQuery.
     */
    public void queryPayment(final String billReference, final PGWPaymentQueryResponse response){
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    PaymentQueryResp data = PgwNetworkSource.getInstance().queryPayment(billReference);
                    response.onPaymentQuery(data);
                } catch (PgwSdkException e) {
                    e.printStackTrace();

                    response.onError(new ErrorResponse(e.getCode(), e.getMessage()));
                }
            }
        });
    }


    /*
     * This method allows merchant to use the complete checkout process.
     * Returns the intent that starts the checkout screen for the given order.
     */
    public Intent createOrder(float amount, String billRef, String billName, final String customerRef, final String docType, final Date expDate, String customerName, String currency, String customerEmailAddress, String customerMobile, String customerAddress, String customerCity, String customerState, String customerZip, String customerCountry) {

        this.currency = currency;

        // Argument order differs from this method's parameters: the static context and
        // merchantDetails lead, outletCode follows billRef, and currency moves ahead of expDate.
        return PgwMainActivity.newInstance(context, merchantDetails, amount, billRef, outletCode, billName, customerRef, docType, currency, expDate, customerName, customerEmailAddress, customerMobile, customerAddress, customerCity, customerState, customerZip, customerCountry);
    }


    public void updatePayment(final PaymentUpdate paymentUpdate, final PGWBillQueryResponse response){

    }
}
