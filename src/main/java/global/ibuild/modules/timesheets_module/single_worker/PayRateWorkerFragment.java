/*
 * Runs a single-worker payment behind a PIN check. The dialog takes the user's PIN and posts it
 * with the session username to the login endpoint. Only when that reply's error field is 0 does it
 * pay the worker, and only after the payment reply passes does it approve the timesheet segments.
 * Each step is started from the previous request's success callback, so login, payment and
 * approval always run in that order. A failed step stops the chain; rating and onCompletePayRate
 * follow only a good approval. The job, worker, segments, amount, rating and listener are fields
 * filled by newInstance and read by the later callbacks, while showProgress and hideProgress
 * bracket every request.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.material.textfield.TextInputEditText;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.attendance.PayRateListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRateWorkerFragment extends IbuildDialogFragment {

    private static final String TAG = "PayRateWorkerFragment";

    private TextInputEditText ibuildPin;
    /**
     * Job, worker, segment ids, amount, rating and listener live only in these fields, set through
     * newInstance's setters; nothing here puts them into the fragment's arguments.
     */
    private ID.Job jobID;
    private ID.User workerID;
    private String[] timeSegments;
    private PayRateListener mCallback;
    /**
     * Sent as the payment amount and also formatted into the insufficient-funds message.
     */
    private BigDecimal totalAmount;
    private Button cancel;
    private Button submit;
    /**
     * Progress panel shown in place of the PIN views while a request runs; showProgress and
     * hideProgress check it for null before touching it.
     */
    private View progressView;
    private TextView payRateProgressTitle;
    private LinearLayout titles;
    private Rating workerRating;
    /**
     * Fetched in onCreateDialog; the payment, approval and rating requests read this field, so
     * they rely on the dialog having been created first.
     */
    SessionManager session;

    public PayRateWorkerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PayRateWorkerFragment.
     */

    public static PayRateWorkerFragment newInstance(ID.Job jobID, ID.User workerId, String[] timeSegmentsId,
                                                    BigDecimal totalAmount, Rating workerRating, PayRateListener callbacks) {
        // callbacks is stored as mCallback and is only called after the timesheet approval reply
        // passes its check.
        PayRateWorkerFragment workerPayRate = new PayRateWorkerFragment();
        workerPayRate.setJobID(jobID);
        workerPayRate.setWorkerID(workerId);
        workerPayRate.setTimeSegments(timeSegmentsId);
        workerPayRate.setmCallback(callbacks);
        workerPayRate.setTotalAmount(totalAmount);
        workerPayRate.setWorkerRating(workerRating);
        return workerPayRate;
    }

    /*Setter Methods*/

    public void setJobID(ID.Job jobID) {
        this.jobID = jobID;
    }

    public void setWorkerID(ID.User workerId) {
        this.workerID = workerId;
    }

    public void setTimeSegments(String[] timeSegments) {
        this.timeSegments = timeSegments;
    }

    public void setmCallback(PayRateListener mCallback) {
        this.mCallback = mCallback;
    }


    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setWorkerRating(Rating workerRating) {
        this.workerRating = workerRating;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.pay_workers_pin_request_fragment, null, false);

        session = SessionManager.session();

        ibuildPin = contentView.findViewById(R.id.ibuild_pin);
        cancel = contentView.findViewById(R.id.cancel);
        submit = contentView.findViewById(R.id.submit);
        titles = contentView.findViewById(R.id.titles);
        progressView = contentView.findViewById(R.id.pay_workers_progress);
        payRateProgressTitle = contentView.findViewById(R.id.pay_rate_progress_title);

        // Submit runs the local PIN check through K.validated and only then the network
        // verification; cancel just dismisses.
        Utils.setOnClickListener(submit, v -> validatePinAndPayWorker(), this, savedInstanceState);


        Utils.setOnClickListener(cancel, v -> dismiss(), this, savedInstanceState);

        return new AlertDialog.Builder(getContext())
                .setView(contentView)
                .create();
    }

    private void validatePinAndPayWorker() {
        if (K.validated(ibuildPin)) {
            verifyPassword();
        }
    }

    /**
     * Blocks back-press and outside-touch dismissal while a request is in flight, so the dialog
     * can't be closed mid-payment; hideProgress restores it. The title is only set when
     * progressView was found.
     */
    private void showProgress(final String message) {
        setCancelable(false);
        if (progressView != null) {
            payRateProgressTitle.setText(message);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With cancel hidden too, closing the dialog during the flow depends on hideProgress having
     * made it cancelable again.
     */
    private void hidePinRequestViews() {
        cancel.setVisibility(View.GONE);
        submit.setVisibility(View.GONE);
        ibuildPin.setVisibility(View.GONE);
        titles.setVisibility(View.GONE);
    }

    private void showPinRequestViews() {
        cancel.setVisibility(View.VISIBLE);
        submit.setVisibility(View.VISIBLE);
        ibuildPin.setVisibility(View.VISIBLE);
        titles.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        setCancelable(true);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-authenticates by posting the session username and the typed PIN as password, plus build
     * date and app version, to the login URL; the PIN is judged by the server's reply, not
     * locally.
     */
    private void verifyPassword() {
        final String password = ibuildPin.getText().toString();

        final JSONObject requestBodyAsObject = new JSONObject();
        try {
            requestBodyAsObject.put("username", session.getUsername());
            requestBodyAsObject.put("password", password);
            requestBodyAsObject.put("build_date", Utils.toMySqlDateString(ExceptionHandler.getBuildDate()));
            requestBodyAsObject.put("app_version", Utils.getAppVersion(getContext()));

            // Progress is shown only after every put succeeded; a JSONException from the body goes
            // to the outer catch with nothing sent and the dialog still cancelable.
            showProgress(getActivity().getString(R.string.verifying_password));
            final String LOGIN_URL = AppConfig.LOGIN_URL();
            IbuildJsonObjectRequest jsonVerifyPinAuthenticationReq =
                    new IbuildJsonObjectRequest(
                            Request.Method.POST,
                            LOGIN_URL,
                            requestBodyAsObject,
                            response -> {
                                // Hidden before parsing so every branch below, including the
                                // exception path, leaves the dialog cancelable; payWorkers shows
                                // progress again itself.
                                hideProgress();
                                Log.e(TAG, "VERIFY PASSWORD. Response: $response");
                                try {
                                    if (AppConfig.isResponseGoodToProceed(response.toString(), getActivity())) {
                                        // The error field decides the outcome: an empty value gets
                                        // the generic toast, otherwise it is read as an int where
                                        // 0 starts payWorkers and, for example, 1 shows the
                                        // wrong-PIN toast. A missing or non-numeric field throws
                                        // JSONException into the catch below.
                                        String error = response.getString("error");
                                        if (error.equals("")) {
                                            Utils.toast(getActivity(), getActivity().getString(R.string.error_encountered_please_try_again));
                                        } else {
                                            int pinVerified = response.getInt("error");
                                            if (pinVerified == 0) {
                                                // payWorkers can throw JSONException while building
                                                // its body; that also lands in this catch.
                                                payWorkers(jobID);
                                            } else {
                                                Utils.toast(getActivity(), getActivity().getString(R.string.wrong_pin_entered__please_try_again_));
                                            }
                                        }
                                    } else {
                                        Utils.toast(getActivity(), getActivity().getString(R.string.error_encountered_please_try_again));
                                    }
                                } catch (JSONException e) {
                                    // Reported only when Utils.unattached returns false for the
                                    // exception; either way no toast is shown.
                                    if (!Utils.unattached(e)) {
                                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, requestBodyAsObject, LOGIN_URL, response);
                                    }
                                }
                            },
                            error -> {
                                // The PIN views were never hidden on this path, so the user can
                                // retype the PIN and submit again.
                                hideProgress();
                                Utils.LogD(TAG, "Error: " + error.getMessage());
                                Utils.toast(getActivity(), R.string.error_encountered_verifying_pin);
                            }) {
                        /**
                         * Passing some request headers
                         * */
                        @Override
                        public Map<String, String> getHeaders() {
                            // Headers come from a fresh SessionManager.session() call here, while
                            // the later requests use the session field.
                            return AppConfig.getHeadersForJsonUSER(SessionManager.session(), PayRateWorkerFragment.this);
                        }
                    };
            // Adding request to request queue
            jsonVerifyPinAuthenticationReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queued under the tag verifying_pin; the payment, approval and rating requests are
            // queued without a tag.
            AppController.getInstance().addToRequestQueue(jsonVerifyPinAuthenticationReq, "verifying_pin");
        } catch (JSONException e) {
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
            }
        }

    }

    /**
     * Runs only after the PIN is accepted. The PIN views stay hidden for the whole payment and
     * approval flow and come back only on a missing currency or an "insufficient funds" reply.
     */
    private void payWorkers(ID.Job jobId) throws JSONException {
        hidePinRequestViews();
        showProgress(getActivity().getString(R.string.wait__processing_approval));

        // The URL carries the job id, the wallet chosen by Utils.selectedWalletForContext as
        // sender and a fixed large limit; it is built before the currency check so the failure
        // report below can include it.
        String PAY_WORKERS_JOB_URL = AppConfig.JOBS() + "/" + jobId + "/payments?sender_wallet_id=" + Utils.selectedWalletForContext(session, getActivity()) + "&limit=" + 1000000000;
        Currency userCurrencyObject = session.getCurrentUserCurrency();
        // Without a user currency nothing is sent: the failure is reported, the user is told, and
        // the PIN views return so the dialog doesn't stay blank.
        if (userCurrencyObject == null) {
            ExceptionHandler.handleAndContinue(new IllegalArgumentException("Missing user currency"), this, PAY_WORKERS_JOB_URL);
            Utils.toast(getContext(), getString(R.string.you_do_nothave_a_currency_registered));
            hideProgress();
            showPinRequestViews();
            return;
        }

        String userCurrency = userCurrencyObject.getId();
        // The body is a JSON array holding a single payee object with workerID, totalAmount and
        // the user's currency id.
        JSONArray body = new JSONArray();
        JSONObject workerPayDetail = new JSONObject();
        workerPayDetail.put("user_id", workerID);
        workerPayDetail.put("amount", totalAmount);
        workerPayDetail.put("currency", userCurrency);
        body.put(workerPayDetail);
        Utils.LogI("BODY", body);
        IbuildJsonArrayRequest reqPayJob = new IbuildJsonArrayRequest(Request.Method.POST, PAY_WORKERS_JOB_URL, false, null, false, null,
                body,
                response -> {
                    hideProgress();
                    // Declared outside the try so the catch can pass whatever was parsed so far to
                    // the error report.
                    Object statusCode = null;
                    String message = null;
                    JSONObject jsonResponse = null;

                    try {
                        Utils.LogI("RESPONSE", response);
                        jsonResponse = new JSONObject(response.toString());
                        statusCode = Utils.getStatusCode(jsonResponse);
                        // optString gives an empty string when message is absent, so the contains
                        // test below never sees null.
                        message = jsonResponse.optString("message");

                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            // Shown again because the first line of this callback hid it; the
                            // dialog stays non-cancelable until the approval reply arrives.
                            showProgress(getString(R.string.wait__processing_approval));
                            approveTimesheetSegments();
                        } else {
                            // A plain substring test on the server's message text; on any other
                            // failure that message is toasted as it stands.
                            if (message.contains("insufficient funds")) {
                                showPinRequestViews();
                                Utils.toast(getContext(), getString(R.string.you_do_not_have_sufficient_funds_with_currency_arg, totalAmount));
                            } else {
                                Utils.toast(getContext(), message);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or UI exception, including one thrown while starting the
                        // approval request, is reported with the raw response and status code; no
                        // toast follows.
                        ExceptionHandler.handleAndContinue(e, this, PAY_WORKERS_JOB_URL, body, response, jsonResponse, statusCode);
                    }
                },
                error -> {
                    // On a transport failure progress is hidden without restoring the PIN views,
                    // so the dialog shows neither, but hideProgress has made it cancelable.
                    hideProgress();
                    ExceptionHandler.handleAndContinue(error, this, PAY_WORKERS_JOB_URL, body);
                    Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, PayRateWorkerFragment.this);
            }
        };

        reqPayJob.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(reqPayJob);
    }

    /**
     * Approves the paid time segments by sending their ids as a JSON array in a PUT to the job's
     * timesheetapproval endpoint; reached only after the payment reply passed its check.
     */
    private void approveTimesheetSegments() {
        final String APPROVE_WORKER_WORKING_HOURS_URL = AppConfig.JOBS() + "/" + jobID + "/timesheetapproval";

        JSONArray approveWorkerWorkingHoursBodyJSONArray = new JSONArray();
        // Ids keep their array order; an empty timeSegments array sends an empty list.
        for (String timeSegmentId : timeSegments) {
            approveWorkerWorkingHoursBodyJSONArray.put(timeSegmentId);
        }

        IbuildJsonArrayRequest approveWorkerWorkingHoursJSONArrayReq = new IbuildJsonArrayRequest(
                Request.Method.PUT,
                APPROVE_WORKER_WORKING_HOURS_URL,
                false,
                null,
                false,
                null,
                approveWorkerWorkingHoursBodyJSONArray,
                response -> {
                    hideProgress();
                    Object statusCode = null, message = null;
                    JSONObject jsonResponse = null;
                    try {
                        Utils.LogI("RESPONSE", response);
                        jsonResponse = new JSONObject(response.toString());
                        statusCode = Utils.getStatusCode(jsonResponse);
                        // getString throws when the reply has no message, which skips the toast
                        // and the completion steps and goes to the catch.
                        message = jsonResponse.getString("message");

                        // The server message is toasted on success and failure alike; on failure
                        // nothing else happens and the dialog stays open without the PIN views.
                        Utils.toast(getContext(), (String) message);
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            // The rating request is queued before the dialog is dismissed and the
                            // listener runs, and its outcome has no effect on either: its reply is
                            // only logged.
                            rateWorkers(processedRatingData(jobID));
                            hideProgress();
                            this.getDialog().dismiss();
                            mCallback.onCompletePayRate();
                        }

                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, this, APPROVE_WORKER_WORKING_HOURS_URL, approveWorkerWorkingHoursBodyJSONArray, response, jsonResponse, statusCode);
                    }
                },
                error -> {
                    hideProgress();
                    ExceptionHandler.handleAndContinue(error, this, APPROVE_WORKER_WORKING_HOURS_URL, approveWorkerWorkingHoursBodyJSONArray);
                    Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, PayRateWorkerFragment.this);
            }
        };
        approveWorkerWorkingHoursJSONArrayReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(approveWorkerWorkingHoursJSONArrayReq);
    }

    /**
     * Builds at most one review for workerID on this job from workerRating's professionalism,
     * quality and speed sums and its text; a null rating gives an empty list.
     */
    private List<JSONObject> processedRatingData(final ID.Job jobId) {

        List<JSONObject> data = new ArrayList<>();

        ID.User workerId = this.workerID;
        try {
            Rating rating = this.workerRating;
            if (rating != null) {
                JSONObject review = new JSONObject();
                review.put("user_id", workerId);
                review.put("type", "job");
                review.put("type_id", jobId);
                review.put("professionalism", rating.getSum_professionalism());
                review.put("quality", rating.getSum_quality());
                review.put("speed", rating.getSum_speed());

                // These three criteria are sent as empty strings; only the three sums above carry
                // values from the Rating.
                review.put("responsiveness", "");
                review.put("courtesy", "");
                review.put("reliability", "");

                review.put("review", rating.getReview());
                // Added only after every put succeeded, so a JSONException leaves the list empty
                // and that empty list is returned.
                data.add(review);
            }
        } catch (JSONException ex) {
            ExceptionHandler.handleAndContinue(ex, this, data);

        }

        return data;
    }


    /**
     * Wraps each review in a batch entry describing a POST to REVIEWS_URL with stop_on_error
     * false, then Utils.makeSimpleListQueryBody turns the entries into the request body. One
     * review gives one entry; none gives an empty entry array.
     */
    private JSONArray ratingSpecs(List<JSONObject> ratingData) {

        Object[] jsonData = new Object[ratingData.size()];

        for (int i = 0; i < ratingData.size(); i++) {
            JSONObject ratings = ratingData.get(i);
            jsonData[i] = Utils.toJsonObject(

                    "method", "POST", "url", AppConfig.REVIEWS_URL(), "body", ratings,
                    "stop_on_error", false);
        }

        return Utils.makeSimpleListQueryBody(session, jsonData);
    }

    /**
     * Sends all specs in one request built by Utils.makeSimpleListQuery; the listener given here
     * only logs the reply. The request is queued even when ratingData is empty.
     */
    private void rateWorkers(List<JSONObject> ratingData) {

        JSONArray specs = ratingSpecs(ratingData);

        Utils.LogI("LIST_SPECS", specs);

        Response.Listener<JSONObject> responseListener = response -> Utils.LogE("RESPONSE", "Response: ", response);

        IbuildJsonArrayRequest ratingReq = Utils.makeSimpleListQuery(session, this, responseListener, specs);

        ratingReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(ratingReq);
    }
}
