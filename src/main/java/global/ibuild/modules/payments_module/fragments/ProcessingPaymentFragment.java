/*
 * Sends the session's current transaction to its chosen payment gateway and shows the result in
 * one of three panels: processing, result, or withdrawal code. CreateView binds the panels and two
 * buttons, sets the toolbar title, and calls showProcessingLayout, which shows the processing text
 * and calls processPayment. processPayment picks an endpoint from substrings of the gateway name
 * and posts through initiatingPayment. The reply goes to processPaymentsData, which shows success,
 * failure or the code panel. Gateway, transaction type and amount are all read from
 * SessionManager. Each button reads its own label to decide between restarting at SplashActivity
 * and sending the payment again.
 */
package global.ibuild.modules.payments_module.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * A simple {@link Fragment} subclass.
 * <p>
 * This is the "Payments Processing View".
 * It sends the current transaction to the selected payment gateway and
 * shows the progress and the outcome of the request.
 */
public class ProcessingPaymentFragment extends IbuildFragment {
    /**
     * Log tag for the payment request and response.
     */
    private static final String TAG = "ProcessingPaymentFragment";

    /**
     * Only one of these three panels is visible at a time: each show* method sets all three.
     */
    private LinearLayout codeViewLayout;
    private LinearLayout successMessageLayout;
    private LinearLayout processingRequestLayout;

    private iBUILDTextView success;
    private iBUILDTextView successMessageText;
    private iBUILDTextView processingRequestText;
    private iBUILDTextView codeValueTV;
    private iBUILDTextView codeMessageTV;
    private iBUILDTextView amountTV;
    private iBUILDButton btnTryAgain;
    private iBUILDButton btnCancelTransaction;
    private ImageView successImage;


    /**
     * Source of the current gateway name, transaction type, amount and user id used in every
     * request.
     */
    private SessionManager session;

    public ProcessingPaymentFragment() {
    }


    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_processing_payments_one, container, false);
        session = SessionManager.session();

        codeViewLayout = (LinearLayout) view.findViewById(R.id.code_layout);
        successMessageLayout = (LinearLayout) view.findViewById(R.id.successfulrequest_layout);
        processingRequestLayout = (LinearLayout) view.findViewById(R.id.processingrequest_layout);

        // The screen opens in the processing state.
        codeViewLayout.setVisibility(View.GONE);
        successMessageLayout.setVisibility(View.GONE);
        processingRequestLayout.setVisibility(View.VISIBLE);

        processingRequestText = (iBUILDTextView) view.findViewById(R.id.processingrequest_text);

        success = (iBUILDTextView) view.findViewById(R.id.successful);
        // Starts with the success text that showSuccessLayout compares against.
        success.setText(R.string.success);
        successMessageText = (iBUILDTextView) view.findViewById(R.id.successfulrequest_message);
        successImage = (ImageView) view.findViewById(R.id.statusimage);

        //noinspection SpellCheckingInspection
        btnTryAgain = (iBUILDButton) view.findViewById(R.id.button_tryagain);
        codeMessageTV = (iBUILDTextView) view.findViewById(R.id.code_message);
        codeValueTV = (iBUILDTextView) view.findViewById(R.id.code_text);
        btnCancelTransaction = (iBUILDButton) view.findViewById(R.id.button_code);
        amountTV = (iBUILDTextView) view.findViewById(R.id.amount_text);

        AppConfig.setAppFontStyleTextView(getActivity(), successMessageText);
        AppConfig.setAppFontStyleTextView(getActivity(), processingRequestText);
        AppConfig.setAppFontStyleTextView(getActivity(), btnTryAgain);
        AppConfig.setAppFontStyleTextView(getActivity(), success);
        AppConfig.setAppFontStyleTextView(getActivity(), codeMessageTV);
        AppConfig.setAppFontStyleTextView(getActivity(), btnCancelTransaction);
        AppConfig.setAppFontStyleTextView(getActivity(), amountTV);

        // The toolbar title, held in a static field of SharedMainActivity, becomes the localized
        // transaction type.
        SharedMainActivity.toolBarCustomTitle.setText(session.getCurrentUserTransactionType().localize(getContext()));

        // Starts the first payment request while the view is still being created.
        showProcessingLayout();

        btnCancelTransaction.setOnClickListener(new IbuildClickListener(this, btnCancelTransaction) {
            @Override
            public void Click(View v) {
                // Both buttons act on their current label, lowercased. A label containing "cancel"
                // or the go-back-to-wallet text restarts at SplashActivity and closes this activity;
                // any other label sends the payment again.
                if (btnCancelTransaction.getText().toString().toLowerCase().contains("cancel")) {
                    Intent intent = Utils.Intent(getActivity(), SplashActivity.class);
                    Utils.startActivity(ProcessingPaymentFragment.this, intent);
                    getActivity().finish();
                } else if (btnCancelTransaction.getText().toString().toLowerCase().contains(getString(R.string.go_back_to_wallet).toLowerCase())) {
                    Intent intent = Utils.Intent(getActivity(), SplashActivity.class);
                    Utils.startActivity(ProcessingPaymentFragment.this, intent);
                    getActivity().finish();
                } else {
                    // Any other label resends: showProcessingLayout calls processPayment, so each
                    // tap posts a new request.
                    showProcessingLayout();
                }
            }
        });

        btnTryAgain.setOnClickListener(new IbuildClickListener(this, btnTryAgain) {
            @Override
            public void Click(View v) {
                // Example: after a success both labels read the go-back-to-wallet text, so a tap
                // leaves; after a failure the label is unchanged, so a tap retries unless it
                // contains "cancel".
                if (btnTryAgain.getText().toString().toLowerCase().contains("cancel")) {
                    Intent intent = Utils.Intent(getActivity(), SplashActivity.class);
                    Utils.startActivity(ProcessingPaymentFragment.this, intent);
                    getActivity().finish();
                } else if (btnTryAgain.getText().toString().toLowerCase().contains(getString(R.string.go_back_to_wallet).toLowerCase())) {
                    Intent intent = Utils.Intent(getActivity(), SplashActivity.class);
                    Utils.startActivity(ProcessingPaymentFragment.this, intent);
                    getActivity().finish();
                } else {
                    showProcessingLayout();
                }
            }
        });
        return view;
    }

    private void showProcessingLayout() {
        codeViewLayout.setVisibility(View.GONE);
        successMessageLayout.setVisibility(View.GONE);
        processingRequestLayout.setVisibility(View.VISIBLE);

        String processingText;

        // When the stored gateway is the literal "data", the message names only the transaction
        // type; otherwise it also names the gateway.
        if (!"data".equals(session.getCurrentUserPaymentGateway())) {
             processingText = getString(R.string.processing_arg_using_arg,
                     session.getCurrentUserTransactionType().localize(myActivity()),
                     session.getCurrentUserPaymentGateway());
        } else {
            processingText = getString(R.string.processing_arg, session.getCurrentUserTransactionType().localize(myActivity()));
        }
        processingRequestText.setText(processingText);
        // process after viewing
        processPayment();
    }

    private void showSuccessLayout(int drawable, String successString, String successMessage) {
        codeViewLayout.setVisibility(View.GONE);
        successMessageLayout.setVisibility(View.VISIBLE);
        processingRequestLayout.setVisibility(View.GONE);

        // Shared by success and failure: callers pass the icon, title and message.
        successImage.setImageResource(drawable);
        success.setText(successString);
        successMessageText.setText(successMessage);
        successMessageText.setVisibility(View.VISIBLE);

        // Only a title equal to the success string switches both buttons to go back to the wallet;
        // the failure title "Failure" leaves their labels unchanged.
        if (successString.equals(getString(R.string.success))) {
            btnCancelTransaction.setText(R.string.go_back_to_wallet);
            btnTryAgain.setText(R.string.go_back_to_wallet);
        }
    }

    private void showCodeLayout(String code, String time, String message) {
        successMessageLayout.setVisibility(View.GONE);
        processingRequestLayout.setVisibility(View.GONE);
        codeViewLayout.setVisibility(View.VISIBLE);

        codeValueTV.setText(code);
        codeMessageTV.setText(message);
        // The amount shown comes from the session, formatted by a string resource, not from the
        // server reply.
        amountTV.setText(getString(R.string.amount_with_currency_arg, session.getAmountBeingTransactedCurrently()));
    }

    private void processPayment() {

        //process based on the "gateway".
        String current_gateway = session.getCurrentUserPaymentGateway().toLowerCase();


        // These checks are separate ifs, not else-if, so a name matching several substrings sends
        // several requests; "data" or a name containing "pesa" posts to the deposit endpoint.
        if (current_gateway.equals("data") || current_gateway.contains("pesa")) {
            initiatingPayment(AppConfig.PAYMENTS_URL() + "/mpesadaraja/deposit", session.getCurrentUserTransactionType(), session.getAmountBeingTransactedCurrently());
        }

        if (current_gateway.contains("group")) {
            // A name containing "group" posts to the withdraw endpoint, whose reply carries the
            // code shown by showCodeLayout.
            initiatingPayment(AppConfig.PAYMENTS_URL() + "/wigroup/withdraw", session.getCurrentUserTransactionType(), session.getAmountBeingTransactedCurrently());
        }

        if (current_gateway.contains("payu")) {
            // For "payu" and "citrus" no request is sent, so the processing panel stays up.
            Utils.doNothing();
        }

        if (current_gateway.contains("citrus")) {
            Utils.doNothing();
        }


    }

    private void processPaymentsData(String response) {
        try {
            //FIRST GET THE INFORMATION
            JSONObject jObj = new JSONObject(response);

            String message;
            String statusMessage;

            // Both keys are required; if either is missing getString throws into the catch, and
            // the screen stays on the processing panel.
            statusMessage = jObj.getString("status_message");
            message = jObj.getString("message");

            // Good responses are routed by the same gateway substrings that processPayment used.
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext())) {
                // A good response for a gateway whose name contains "group" must carry data.token
                // and data.time, otherwise getJSONObject or getString throws into the catch below.
                String current_gateway = session.getCurrentUserPaymentGateway().toLowerCase();

                if (current_gateway.equals("data") || current_gateway.contains("pesa")) {
                    showSuccessLayout(R.drawable.success_icon, getString(R.string.success), message);
                }

                if (current_gateway.contains("group")) {
                    showCodeLayout(jObj.getJSONObject("data").getString("token"),
                            jObj.getJSONObject("data").getString("time"), message);
                }

                if (current_gateway.contains("payu")) {
                    showSuccessLayout(R.drawable.success_icon, getString(R.string.success), message);
                }

                if (current_gateway.contains("citrus")) {
                    showSuccessLayout(R.drawable.success_icon, getString(R.string.success), message);
                }

            } else {
                String displayableErrorMessage;

                if (message != null) {
                    // The longer of the two texts is shown, and a tie goes to statusMessage;
                    // example: "Failed" (6 chars) against "Insufficient balance" (20 chars) shows
                    // the latter.
                    if (statusMessage == null || message.length() > statusMessage.length()) {
                        displayableErrorMessage = message;
                    } else {
                        displayableErrorMessage = statusMessage;
                    }
                } else {
                    displayableErrorMessage = statusMessage;
                }

                // Reported together with the JSON before the failure panel is shown.
                ExceptionHandler.handleAndContinue(new IllegalStateException("Non good response"), AppController.getAppContext(), this, jObj);

                // The "Failure" title does not match the success string, so the buttons keep their
                // labels and can retry.
                showSuccessLayout(R.drawable.failure_icon, "Failure", "Error encountered:\n\n" + displayableErrorMessage);
            }
        } catch (Exception pp) {
            // A parse failure is only reported; no panel change follows.
            ExceptionHandler.handleAndContinue(pp, AppController.getAppContext(), this, response);
        }
    }

    //HIT INITIATION ENDPOINT
    private void initiatingPayment(final String url,final TransactionType type, final CurrencyQuantity amount) {
        // Tag under which the request is queued in AppController.
        String tag_string_req = "re_login_social";

        Utils.LogI(TAG, "PAYMENT REQUEST...:");
        Utils.LogD(TAG, "PAYMENT REQUEST...:" + url);

        // Body fields: amount and currency come from the CurrencyQuantity, the type from its key,
        // and the gateway is the stored name without lowercasing.
        final Map<String, String> params = new HashMap<>();
        params.put("amount", amount.getQuantity().toString());
        params.put("currency", amount.getCurrency().getId());
        params.put("user_id", session.getUserId().toString());
        params.put("type", type.toKey());
        params.put("gateway", session.getCurrentUserPaymentGateway());

        // The POST body is the params map as JSON; the reply is turned back into a string for
        // processPaymentsData, which parses it again.
        JsonObjectRequest all_urls_req = new IbuildJsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
                response -> {
                    Utils.LogI(TAG, "PAYMENT REQUEST REPONSE: ", response);
                    processPaymentsData(response.toString());
                },
                error -> showSuccessLayout(R.drawable.failure_icon, "Failure", "Error encountered:\n\n" + error.toString())
        ) {
            // Headers come from AppConfig for the current session user.
            @Override
            public Map<String, String> getHeaders() {
                //pass the headers to our request object
                return AppConfig.getHeadersForJsonUSER(session, ProcessingPaymentFragment.this);
            }
        };

        //set long timeout
        all_urls_req.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above allows one retry with a 0 ms initial timeout, which Volley's
        // URL-connection stack treats as no timeout.
        AppController.getInstance().addToRequestQueue(all_urls_req, tag_string_req);
    }
}
