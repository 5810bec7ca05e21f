/*
 * Drives a payment-processing screen. As soon as the view is built, it either sends a deposit,
 * withdrawal or group withdrawal request, using the amount, gateway and transaction type held in
 * the session, or submits the funder approvals passed in the arguments. One screen holds three
 * layouts (processing, result and code), and the show methods switch between them. Each server
 * reply goes through processPaymentsData, which ends the flow, shows a code or result, or starts a
 * one-minute countdown while a pushNotification broadcast brings the final outcome. A SIM toolkit
 * path asks for overlay permission, fetches an account reference and hands it to a service before
 * launching the toolkit.
 */
package global.ibuild.modules.payments_module.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.MpesaResponseStatus;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.libraries.enums.WalletType;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.payments_module.services.MpesaClipCarrier;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.WalletModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Daraja
public class ProcessingPaymentFragmentMPESA extends IbuildFragment {

    private static final String TAG = "ProcessingPaymentFragmentMPESA";
    private SessionManager session;
    /**
     * Set to true when initiatingPayment sends a request and never reset here; onResume replays
     * the stored reply only once this is true.
     */
    private Boolean isCalledMpesaAPI = false;
    /**
     * Request code for the overlay-permission settings screen; onActivityResult matches it to
     * retry opening the SIM toolkit.
     */
    private final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 90;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_processing_payments_one, container, false);
        session = SessionManager.session();
        // getArguments() is dereferenced without a null check, so the fragment must be created
        // with an arguments bundle; processPayment and approvePendingMilestoneRequests also read
        // it later.
        arguments = getArguments();
        // The session's selected wallet is the default. A walletID argument, converted through
        // Utils.toLong and wrapped, replaces it. The final id picks the WalletModel used for the
        // loan-wallet check and is sent with the payment and SIM toolkit requests.
        walletID = Utils.selectedWalletForContext(session, myActivity());
        if (arguments.containsKey(ExtrasTag.walletID.name())) {
            walletID = ID.Wallet.wrap(Utils.toLong(arguments.get(ExtrasTag.walletID.name())));
        }
        wallet = session.getUser().getWallet(walletID);

        codeViewLayout = view.findViewById(R.id.code_layout);
        successMessageLayout = view.findViewById(R.id.successfulrequest_layout);
        processingRequestLayout = view.findViewById(R.id.processingrequest_layout);
        // Only the processing layout starts visible; showProcessingLayout sets the same state
        // again before sending the request.
        codeViewLayout.setVisibility(View.GONE);
        successMessageLayout.setVisibility(View.GONE);
        processingRequestLayout.setVisibility(View.VISIBLE);

        processingRequestText = view.findViewById(R.id.processingrequest_text);
        countDownText = view.findViewById(R.id.processingrequest_timer);

        success = view.findViewById(R.id.successful);
        success.setText(R.string.success);
        successMessageText = view.findViewById(R.id.successfulrequest_message);
        successImage = view.findViewById(R.id.statusimage);
        btnTryAgain = view.findViewById(R.id.button_tryagain);
        btnSimToolkit = view.findViewById(R.id.button_toolkit);
        backToWallet2 = view.findViewById(R.id.backToWallet);


        codeMessageTV = view.findViewById(R.id.code_message);
        codeValueTV = view.findViewById(R.id.code_text);
        btnCancelTransaction = view.findViewById(R.id.button_code);
        amountTV = view.findViewById(R.id.amount_text);

        AppConfig.setAppFontStyleTextView(getActivity(), successMessageText);
        AppConfig.setAppFontStyleTextView(getActivity(), processingRequestText);
        AppConfig.setAppFontStyleTextView(getActivity(), btnTryAgain);
        AppConfig.setAppFontStyleTextView(getActivity(), success);
        AppConfig.setAppFontStyleTextView(getActivity(), codeMessageTV);
        AppConfig.setAppFontStyleTextView(getActivity(), btnCancelTransaction);
        AppConfig.setAppFontStyleTextView(getActivity(), amountTV);
        // The title is written through a static view field of SharedMainActivity, localized from
        // the session's transaction type.
        SharedMainActivity.toolBarCustomTitle.setText(session.getCurrentUserTransactionType().localize(getContext()));

        // Entering the screen sends the payment at once, because showProcessingLayout ends by
        // calling processPayment.
        showProcessingLayout();

        btnCancelTransaction.setOnClickListener(new IbuildClickListener(this, btnCancelTransaction) {
            @Override
            public void Click(View v) {
                // A label containing "cancel" in any letter case leaves for the wallet dashboard.
                // Any other label calls showProcessingLayout, which sends the payment request
                // again.
                if (btnCancelTransaction.getText().toString().toLowerCase().contains("cancel")) {
                    clearTransactionData();
                    openActivity();
                } else if (btnCancelTransaction.getText().toString().toLowerCase().contains("cancel")) {
                    clearTransactionData();
                    openActivity();
                } else {
                    showProcessingLayout();
                }
            }

        });
        btnTryAgain.setOnClickListener(new IbuildClickListener(this, btnTryAgain) {
            @Override
            public void Click(View v) {
                // The "cancel" label and the go-back-to-wallet label both return to the dashboard.
                // Any other label retries by calling showProcessingLayout, which posts a new
                // request.
                if (btnTryAgain.getText().toString().toLowerCase().contains("cancel")) {
                    clearTransactionData();
                    openActivity();
                } else if (btnTryAgain.getText().toString().toLowerCase().contains(getString(R.string.go_back_to_wallet).toLowerCase())) {
                    clearTransactionData();
                    openActivity();
                } else {
                    showProcessingLayout();
                }
            }
        });

        backToWallet2.setOnClickListener(new IbuildClickListener(this, backToWallet2) {
            @Override
            protected void Click(View view) {
                // Opens the dashboard on its wallet tab but, unlike openActivity, leaves this
                // activity running.
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), DashboardActivity.class).putExtra(ExtrasTag.direction.name(), R.id.navigation_wallet));
            }
        });

        btnSimToolkit.setOnClickListener(new IbuildClickListener(this, btnSimToolkit) {
            @Override
            protected void Click(View view) {
                openSimToolkit();
            }
        });
        // Only builds the receiver; it is registered in onResume and unregistered in onPause.
        initReceiver();

        return view;
    }

    /**
     * Runs in up to three passes. Without overlay permission it opens the settings screen and
     * returns, and onActivityResult calls it again. Without an account reference it fetches one,
     * and the response calls it again. With both, it launches the toolkit app and starts
     * MpesaClipCarrier with the reference as the accountNo extra. If the com.android.stk package
     * has no launch intent, only a toast is shown.
     */
    private void openSimToolkit() {
        if (hasOverlayPermissionWithCheck() && getActivity() != null) {
            Intent launchIntent = myActivity().getPackageManager().getLaunchIntentForPackage("com.android.stk");
            if (launchIntent != null) {

                if (accountRef != null) {
                    Utils.startActivity(this, launchIntent);
                    Intent mpesaClipCarrier = Utils.Intent(getContext(), MpesaClipCarrier.class);
                    mpesaClipCarrier.putExtra(ExtrasTag.accountNo.name(), accountRef);
                    myActivity().startService(mpesaClipCarrier);
                } else {
                    getAccountRef();
                }
            } else {
                Utils.toast(getContext(), getString(R.string.sim_toolkit_not_available));
            }
        }
    }

    /**
     * Cached for the fragment's lifetime once getAccountRef succeeds, so later toolkit taps skip
     * the request.
     */
    private String accountRef = null;

    private void getAccountRef() {

        // GET on the payments service's simtoolkit path for the current wallet; the reference
        // comes back in the response's data field.
        String url = AppConfig.PAYMENTS_URL() + "/simtoolkit/" + walletID;
        showProgress(getString(R.string.please_wait__));

        JsonObjectRequest jsonObReq = new IbuildJsonObjectRequest(Request.Method.GET, url,
                new JSONObject(),
                response -> {
                    hideProgress();

                    try {

                        Utils.LogI("RESPONSE", response);

                        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {

                            // A null data field leaves accountRef null and ends the flow without a
                            // message. A value re-enters openSimToolkit, which now launches the
                            // toolkit.
                            accountRef = Utils.getString(response, "data");
                            if (accountRef != null) {
                                openSimToolkit();
                            }
                        } else {
                            Utils.toast(getContext(), response.getString("status_message"));
                        }
                    } catch (Exception e) {

                        // Failures while reading a reply are wrapped with the response and
                        // rethrown as a runtime exception from the callback. The network error
                        // branch instead reports and toasts.
                        throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response));
                    }
                },
                error -> {
                    hideProgress();
                    ExceptionHandler.handleAndContinue(error, this, url, walletID);
                    Utils.toast(getContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProcessingPaymentFragmentMPESA.this);
            }
        };

        // Adding request to request queue
        jsonObReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        // The policy above gives Volley timeout 0, one retry and backoff multiplier 1; the request
        // is queued under the account_ref tag.
        AppController.getInstance().addToRequestQueue(jsonObReq, "account_ref");
    }

    public boolean hasOverlayPermissionWithCheck()
    {
        // Below API 23 no runtime grant is needed, so the method returns true. On newer versions
        // without the grant, it opens the system overlay settings for this package and returns
        // false, leaving the retry to onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
            Utils.startActivityForResult(this, Utils.Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())), ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored. The permission is re-checked by calling openSimToolkit again, and
        // if it is still not granted, the settings screen opens once more.
        if(requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)  {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                openSimToolkit();
            }
        }
    }

    private void clearTransactionData() {
        Utils.doNothing();
    }

    private LinearLayout codeViewLayout, processingRequestLayout;
    private LinearLayout successMessageLayout;
    private iBUILDTextView processingRequestText, success, amountTV;
    private iBUILDTextView countDownText;
    private ImageView successImage;
    private iBUILDTextView codeValueTV, codeMessageTV, successMessageText;
    private iBUILDButton btnCancelTransaction, btnTryAgain, btnSimToolkit, backToWallet2;
    private Bundle arguments;

    private void showProcessingLayout() {

        codeViewLayout.setVisibility(View.GONE);
        successMessageLayout.setVisibility(View.GONE);
        processingRequestLayout.setVisibility(View.VISIBLE);

        // Only the exact, case-sensitive gateway value "data" gets the plain processing text; any
        // other value is named in the message. Example: gateway "MPesa" uses
        // processing_arg_using_arg with the localized type and "MPesa".
        String message = !"data".equals(session.getCurrentUserPaymentGateway())
                ? getString(R.string.processing_arg_using_arg,
                session.getCurrentUserTransactionType().localize(myActivity()), session.getCurrentUserPaymentGateway())
                : getString(R.string.processing_arg, session.getCurrentUserTransactionType().localize(myActivity()));

        processingRequestText.setText(message);

        processPayment();
    }

    /**
     * Used for both success and failure: status is a drawable id, and heading decides whether the
     * SIM toolkit button is shown again.
     */
    private void showSuccessLayout(int status, String heading, String message) {
        codeViewLayout.setVisibility(View.GONE);
        successMessageLayout.setVisibility(View.VISIBLE);
        processingRequestLayout.setVisibility(View.GONE);
        successImage.setImageResource(status);
        success.setText(heading);
        successMessageText.setText(message);
        successMessageText.setVisibility(View.VISIBLE);
        btnSimToolkit.setVisibility(View.GONE);
        // The new label matches the go-back branch of the CreateView listener. The listener set
        // below also clears data and returns to the dashboard, so from this layout the button does
        // not retry.
        btnTryAgain.setText(getString(R.string.go_back_to_wallet));
        btnTryAgain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_btn));

        Utils.setOnClickListener(btnTryAgain, view -> {
            clearTransactionData();
            openActivity();
        });

        // The toolkit button reappears only for a deposit whose heading differs from the success
        // string, for example after a timeout, cancellation or failed callback.
        if (!heading.equals(getString(R.string.mpesa_status_success)) && session.getCurrentUserTransactionType() == TransactionType.DEPOSIT) {
            btnSimToolkit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the token returned for a group withdrawal, the server message, and the session amount
     * formatted through amount_with_currency_arg.
     */
    private void showCodeLayout(String value, String time, String message) {
        successMessageLayout.setVisibility(View.GONE);
        processingRequestLayout.setVisibility(View.GONE);
        codeViewLayout.setVisibility(View.VISIBLE);
        codeValueTV.setText(value);
        codeMessageTV.setText(message);
        amountTV.setText(getString(R.string.amount_with_currency_arg, session.getAmountBeingTransactedCurrently()));
    }

    private void processPayment() {
        String paymentGateWay = session.getCurrentUserPaymentGateway().toLowerCase();
        CurrencyQuantity amountQuantity = session.getAmountBeingTransactedCurrently();

        // Funder approval takes precedence. For a monopoly-funder country or a loan wallet, no
        // payment is sent, and approvals go out only when the milestones_or_supply_orders argument
        // is present; without it the screen stays on the processing layout.
        boolean approvingMilestonesOrSupplyOrders = ClientCountry.get(session.getUser().getCountry_id()).isMonopolyFunder()
                || WalletType.isLoanWallet(wallet);

        if (approvingMilestonesOrSupplyOrders) {

            if (arguments.containsKey(ExtrasTag.milestones_or_supply_orders.name())) {
                try {
                    approvePendingMilestoneRequests();
                } catch (JSONException e) {
                    // A malformed choices string is reported, and the screen stays on the
                    // processing layout.
                    ExceptionHandler.handleAndContinue(e, arguments);
                }
            }
        } else if (amountQuantity == null) {

            // With no amount in the session, nothing is sent and the processing layout stays up
            // behind the toast.
            Utils.toast(getContext(), R.string.no_payment_amount_specified);
        } else if (paymentGateWay.equals("data") || paymentGateWay.contains("pesa")) {

            // The gateway was lowercased above, so "MPesa" and "mpesa" both pass contains("pesa").
            // The transaction type picks the endpoint; any type other than DEPOSIT is posted to
            // the withdrawal path.
            if (session.getCurrentUserTransactionType() == TransactionType.DEPOSIT) {
                String depositUrl = AppConfig.PAYMENTS_URL() + "/mpesadaraja/deposit";
                initiatingPayment(depositUrl, session.getCurrentUserTransactionType(), amountQuantity);
            } else {
                String withdrawalUrl = AppConfig.PAYMENTS_URL() + "/mpesadaraja/withdrawal";
                initiatingPayment(withdrawalUrl, session.getCurrentUserTransactionType(), amountQuantity);
            }
        } else if (paymentGateWay.contains("group")) {
            // Group gateways always use the withdraw endpoint, though the session transaction type
            // is still passed on. A gateway matching none of the keys sends nothing.
            String groupUrl = AppConfig.PAYMENTS_URL() + "/wigroup/withdraw";
            initiatingPayment(groupUrl, session.getCurrentUserTransactionType(), amountQuantity);
        }
    }

    private void processPaymentsData(JSONObject response) {

        try {

            // getString throws JSONException when either key is missing, which lands in the catch
            // below before any layout change. Example: message "Failed" (6 chars) and
            // status_message "Insufficient funds" (18 chars) pick status_message; on equal length
            // status_message also wins.
            String message2 = response.getString("message");
            String message3 = response.getString("status_message");
            // The longer of the two messages is shown on failure
            String message = message2 != null && (message3 == null
                    || message2.length() > message3.length()) ? message2 : message3;

            // The gateway checks below are independent ifs, so a gateway string containing several
            // keys runs every matching branch.
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,
                    AppController.getAppContext())) {

                String paymentGateWay = session.getCurrentUserPaymentGateway().toLowerCase();
                CurrencyQuantity amountQuantity = session.getAmountBeingTransactedCurrently();
                boolean mpesa = paymentGateWay.equals("data") || paymentGateWay.contains("pesa");

                if (mpesa) {
                    // A successful withdrawal waits for no broadcast. It opens the success page
                    // with the amount and the WITHDRAW action, clears the stored reply so onResume
                    // cannot replay it, and finishes the host activity.
                    if (session.getCurrentUserTransactionType() == TransactionType.WITHDRAWAL) {

                        FragmentActivity act = getActivity();
                        if (act != null) {
                            Utils.startActivity(act, Utils.Intent(act, SharedMainActivity.class)
                                    .putExtra("name", ActivityName.SUCCESS_PAGE)
                                    .putExtra("amount", amountQuantity.getQuantity())
                                    .putExtra("action", BottomSheetWallet.Action.WITHDRAW));
                        }
                        responseFromServerOnCallingMPESA = null;

                        requireActivity().finish();
                    } else {
                        // A deposit is only accepted at this point; the countdown runs while the
                        // outcome arrives as a pushNotification broadcast.
                        startTimer();
                    }
                }

                if (paymentGateWay.contains("group")) {
                    // Group replies must carry a data object with token and time strings; a
                    // missing one throws and is reported by the catch.
                    showCodeLayout(response.getJSONObject("data").getString("token"),
                            response.getJSONObject("data").getString("time"),
                            message2);
                }

                if (paymentGateWay.contains("payu")) {
                    showSuccessLayout(R.drawable.success_icon, getString(R.string.mpesa_status_success), message2);
                }

                if (paymentGateWay.contains("citrus")) {
                    showSuccessLayout(R.drawable.success_icon, getString(R.string.mpesa_status_success), message2);
                }
            } else {
                // Any reply that is not good is reported and shown as a failure, prefixed with
                // "Error encountered:" and using the longer message chosen above.
                ExceptionHandler.handleAndContinue(new IllegalStateException("Non good response"), AppController.getAppContext(), this, response);
                message = "Error encountered:\n\n" + message;
                showSuccessLayout(R.drawable.failure_icon, getString(R.string.mpesa_status_failed), message);
            }
        } catch (Exception e) {

            // Exceptions for which Utils.unattached is true are dropped without a report.
            if (Utils.unattached(e)) return;

            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response);
        }
    }

    private ID.Wallet walletID = null;
    private WalletModel wallet;
    /**
     * Holds the single active countdown so startTimer, cancelTimer, onPause and the receiver can
     * stop it.
     */
    CountDownTimer mTimer = null;

    /**
     * Builds a JSON body from the session and posts it to pay_url. Each reply is stored in
     * responseFromServerOnCallingMPESA, so onResume can process it again.
     */
    private void initiatingPayment(final String pay_url, final TransactionType type, final CurrencyQuantity value) {

        isCalledMpesaAPI = true;
        String log = "PAYMENT REQUEST...:";
        Utils.LogI(TAG, log);
        Utils.LogD(TAG, log + pay_url);

        // When registering another user, the request is made for that user: the user id and the
        // contractor check come from the UserX session values instead of the logged-in user.
        final String USERID = session.isRegisteringAnotherUser()
                ? session.getUserIdUserX().toString()
                : session.getUserId().toString();

        Map<String, String> paramsFinal = new HashMap<>();
        paramsFinal.put("amount", value.getQuantity().toString());
        paramsFinal.put("currency", value.getCurrency().getId());
        paramsFinal.put("user_id", USERID);

        if (session.isRegisteringAnotherUser()) {

            // business_id is sent only for contractor accounts, taken from the business of the
            // user chosen above.
            if (session.getUserTypeUserX() == AppConfig.contractor) {
                paramsFinal.put("business_id", String.valueOf(session.getBusinessXCurrentlyLoggedIn_ID()));
            }


        } else {

            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                paramsFinal.put("business_id", String.valueOf(session.getBusinessLoggedInId()));
            }

        }

        paramsFinal.put("type", type.toKey());
        // The gateway is sent as stored in the session, not lowercased as in processPayment.
        paramsFinal.put("gateway", session.getCurrentUserPaymentGateway());
        paramsFinal.put("wallet_id", walletID.toString());

        JsonObjectRequest jsonObReq = new IbuildJsonObjectRequest(Request.Method.POST, pay_url, new JSONObject(paramsFinal), responseFromServerOnCallingMPESA -> {
            Utils.LogI(TAG, "PAYMENT REQUEST REPONSE: ", responseFromServerOnCallingMPESA);
            this.responseFromServerOnCallingMPESA = responseFromServerOnCallingMPESA;
            // Withdrawals always go to processPaymentsData. Other types call it only for a reply
            // that is not good, which shows the failure. A good deposit reply is only stored here,
            // and a later onResume processes it, which starts the countdown.
            if (session.getCurrentUserTransactionType() == TransactionType.WITHDRAWAL) {
                processPaymentsData(responseFromServerOnCallingMPESA);
            } else if (!AppConfig.isResponseGoodToProceed_Without_Message(this.responseFromServerOnCallingMPESA, getActivity())) {
                processPaymentsData(responseFromServerOnCallingMPESA);
            }
        }, e -> {
        // Any network error shows a failure result and stops the countdown before the unattached
        // check. The toast and the report follow only when Utils.unattached is false.
        String mgs = getString(R.string.mpesa_status_failed);
        showSuccessLayout(R.drawable.failure_icon, mgs, getString(R.string.error_encountered_please_try_again));
        cancelTimer();
        if(Utils.unattached(e)) return;
        Utils.toast(getContext(), getContext().getString(R.string.unable_to_initiate_transaction));
        ExceptionHandler.handleAndContinue(e, this, pay_url, paramsFinal);
    }){
        /**
         * Passing some request headers
         * */
        @Override
        public Map<String, String> getHeaders() {
            return AppConfig.getHeadersForJsonUSER(session, ProcessingPaymentFragmentMPESA.this);
        }
    };

    // Adding request to request queue
    jsonObReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        // The request gets timeout 0, one retry and backoff multiplier 1, and is queued under the
        // re_login_social tag.
        AppController.getInstance().addToRequestQueue(jsonObReq, "re_login_social");
}

    /**
     * Last reply from initiatingPayment. It is cleared only after a successful withdrawal, so any
     * other reply stays and is processed again on every resume.
     */
    private JSONObject responseFromServerOnCallingMPESA;

    /**
     * Posts the JSON array from the milestones_or_supply_orders argument to the funder service's
     * fundswithdrawalrequests path. A good reply shows the submitted message and sets RESULT_OK
     * without finishing the activity. A reply that is not good changes nothing, and a network
     * error only shows a toast.
     */
    private void approvePendingMilestoneRequests() throws JSONException {

        String url = AppConfig.FUNDER_URL() + "/fundswithdrawalrequests";
        // The argument must be JSON array text; a parse failure throws JSONException back to
        // processPayment.
        String data = arguments.getString(ExtrasTag.milestones_or_supply_orders.name());
        JSONArray choicesArray = new JSONArray(data);
        Utils.LogI("approvePendingMilestonesOrSupplyOrders", "Selected choices are: " + choicesArray);

        IbuildJsonArrayRequest jsonArrayRequest = new IbuildJsonArrayRequest(Request.Method.POST, url, false, null, false, null, choicesArray, response -> {

            if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                String msg = getString(R.string.mpesa_status_success);
                String message = getString(R.string.your_approval_request_has_been_submitted);
                showSuccessLayout(R.drawable.success_icon, msg, message);
                myActivity().setResult(Activity.RESULT_OK);
            }
        }, error -> Utils.toast(myActivity(), AppConfig.getVolleyErrorMessageToDisplay(error))) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProcessingPaymentFragmentMPESA.this);
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-process a response that is still pending from an earlier call
        if (isCalledMpesaAPI) {
            // Replaying a stored good deposit reply restarts the countdown at 60 seconds each
            // time, and replaying a stored failure shows the failure layout again.
            if (responseFromServerOnCallingMPESA != null) {
                processPaymentsData(responseFromServerOnCallingMPESA);
            }
        }
        // The receiver listens on the local broadcast manager for the pushNotification action only
        // while the fragment is resumed, matching the unregister in onPause.
        Utils.registerReceiver(LocalBroadcastManager.getInstance(myActivity()), this.broadcastReceiver, new IntentFilter("pushNotification"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the countdown; onResume restarts it only if a stored reply is replayed.
        cancelTimer();
        Utils.unregisterReceiver(LocalBroadcastManager.getInstance(myActivity()), this.broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver;

    private void initReceiver() {

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {

                // Every outcome stops the countdown first. A success extra of true finishes the
                // activity with RESULT_OK; otherwise the mpesa_status extra is mapped to a failure
                // message.
                if ("pushNotification".equals(intent.getAction())) {
                    cancelTimer();

                    if (Utils.getIntentBoolean(intent, ExtrasTag.success, false)) {
                        myActivity().setResult(Activity.RESULT_OK);
                        myActivity().finish();
                    } else {
                        String type = Utils.getIntentString(intent, ExtrasTag.mpesa_status);
                        Utils.LogI(TAG, "Response: ", type);
                        String message;
                        // A missing status counts as _OTHER. A present one must equal a
                        // MpesaResponseStatus constant name exactly, since valueOf throws
                        // IllegalArgumentException for any other string. Only TIMEOUT and
                        // CANCELLED get their own text; every other status, _OTHER included, uses
                        // the callback-failed message.
                        MpesaResponseStatus status = type == null ? MpesaResponseStatus._OTHER : MpesaResponseStatus.valueOf(type);

                        if (status == MpesaResponseStatus.TIMEOUT) {

                            message = getString(R.string.mpesa_status_timeout);
                        } else if (status == MpesaResponseStatus.CANCELLED) {

                            message = getString(R.string.mpesa_status_cancelled);
                        } else {

                            message = getString(R.string.mpesa_status_callback_failed);
                        }
                        showSuccessLayout(R.drawable.failure_icon, getString(R.string.mpesa_status_failed), message);
                        Utils.doNothing(intent);
                    }
                }
            }
        };
    }


    /**
     * Returns to the wallet tab of the dashboard and finishes this activity, so back navigation
     * does not land on the payment screen again.
     */
    private void openActivity() {
        Utils.startActivity(myActivity(), Utils.Intent(myActivity(), DashboardActivity.class).putExtra(ExtrasTag.direction.name(), R.id.navigation_wallet));
        myActivity().finish();
    }

    private void startTimer() {
        // Cancelling first keeps a single countdown running when a reply is replayed.
        if (mTimer != null) mTimer.cancel();
        countDownText.setVisibility(View.VISIBLE);
        processingRequestLayout.setVisibility(View.VISIBLE);
        processingRequestText.setText(getString(R.string.waiting_for_mpesa_to_respond));
        // Counts down 60000 ms with a tick about every 1000 ms, so the text starts near 00:01:00
        // and falls toward 00:00:00. If no broadcast, pause or error cancels it first, onFinish
        // shows the took-too-long failure.
        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG, "startTimer - ProcessingPaymentFragmentMPESA");
                countDownText.setText(formatMillis(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                String message = getString(R.string.m_pesa_took_too_long_to_respond);
                showSuccessLayout(R.drawable.failure_icon, getString(R.string.failed), message);
            }
        }.start();
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Splits milliseconds into hours, minutes within the hour and seconds within the minute.
     * Example: 61500 ms gives 0 h, 1 - 0 = 1 min and 61 - 60 = 1 s, formatted as 00:01:01;
     * fractions of a second are truncated.
     */
    private String formatMillis(long millis) {
        return String.format(AppConfig.locale(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    @Override
    public void onStop() {
        super.onStop();

    }

}
