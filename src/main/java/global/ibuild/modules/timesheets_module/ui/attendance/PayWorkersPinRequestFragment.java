/*
 * Drives a payment flow from a PIN prompt: submit leads to verifyPassword, then
 * triggerPayingWorkers, then payWorkers for each job, then approveTimesheetSegments, and finally
 * rateWorkers, each step started from the previous step's success callback. The shared jobs list
 * is the progress record, since a job leaves it only after its segments are approved, and an empty
 * list ends the dialog. The progress view and the PIN form views are toggled by every step, so the
 * visible state always reflects the last response handled. All requests go through the application
 * request queue with the same retry policy and session-based headers.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.material.textfield.TextInputEditText;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static global.ibuild.libraries.crush_tracker.ExceptionHandler.handleAndContinue;
import static global.ibuild.modules.shared_files.Utils.getStatusCode;
import static global.ibuild.modules.shared_files.Utils.toJsonObject;
import static global.ibuild.modules.support_modules.helpers.AppController.getAppContext;

/**
 * Dialog that asks for the user's PIN, checks it against the login endpoint, then for each job
 * posts worker payments, approves the paid timesheet segments and posts worker ratings; once every
 * job is approved it notifies the callback and closes.
 */
public class PayWorkersPinRequestFragment extends IbuildDialogFragment {
    private static final String TAG = PayWorkersPinRequestFragment.class.getSimpleName();
    Bundle bundle;

    SessionManager session;
    TextInputEditText ibuildPin;
    Button cancel;
    Button submit;
    LinearLayout titles;
    private View progressView;
    private PayRateListener mCallback;
    /**
     * Formatted total of every timesheet pay across the jobs given at creation; it is computed
     * once in onCreateDialog and is not recomputed when approved jobs are removed from the list.
     */
    private String totalPayCur;
    /**
     * Held by reference from setJobs, so removals in approveTimesheetSegments change the same list
     * object the caller passed in.
     */
    private List<Jobs_Model> jobs;
    TextView payRateProgressTitle;

    public PayWorkersPinRequestFragment() {
    }

    /**
     * Jobs and callback go through setters rather than the arguments Bundle, so both must be set
     * before onCreateDialog runs; a null jobs list would fail in getTotalAmountToPay.
     */
    public static PayWorkersPinRequestFragment newInstance(List<Jobs_Model> jobs, PayRateListener callback) {
        PayWorkersPinRequestFragment fragment = new PayWorkersPinRequestFragment();
        fragment.setJobs(jobs);
        fragment.setmCallback(callback);
        return fragment;
    }

    public void setJobs(List<Jobs_Model> jobs) {
        this.jobs = jobs;
    }

    public void setmCallback(PayRateListener callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated with no parent because the AlertDialog built below takes the view through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.pay_workers_pin_request_fragment, null, false);
        bundle = getArguments();

        session = SessionManager.session();

        ibuildPin = view.findViewById(R.id.ibuild_pin_input_field);
        cancel = view.findViewById(R.id.cancel);
        submit = view.findViewById(R.id.submit);
        titles = view.findViewById(R.id.titles);
        progressView = view.findViewById(R.id.progress_view);
        payRateProgressTitle = view.findViewById(R.id.payrate_progress_title);

        Utils.setOnClickListener(submit, (view1) -> validatePinAndPayWorkers(), this, savedInstanceState);
        Utils.setOnClickListener(cancel, (view1) -> dismiss(), this, savedInstanceState);

        // Needs jobs to be set already; the result is only used in the insufficient-funds message.
        totalPayCur = getTotalAmountToPay();

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }


    /**
     * The empty CurrencyQuantity has no currency, so the first timesheet's pay replaces it and
     * later pays are combined with Utils.add; for two workers paid 100 and 50, the total goes from
     * 100 to 150. With no attendances at all, the empty quantity's prettyString is returned.
     */
    private String getTotalAmountToPay() {
        CurrencyQuantity totalAmount = new CurrencyQuantity();
        for (Jobs_Model job : jobs) {
            for (Worker_Attendance attendance : job.getWorkerAttendanceList()) {
                if (totalAmount.getCurrency() != null)
                    totalAmount = Utils.add(totalAmount, attendance.getTimeSheet().getTotalPay());
                else
                    totalAmount = attendance.getTimeSheet().getTotalPay();
            }
        }
        return totalAmount.prettyString();
    }

    private void validatePinAndPayWorkers() {
        // The network check starts only when K.validated returns true for the PIN field; otherwise
        // nothing is sent.
        if (K.validated(ibuildPin)) {
            verifyPassword();
        }
    }

    /**
     * Blocks cancelling while a request is in flight; the title is set only when the progress view
     * was found in the layout.
     */
    private void showProgress(String withTitle) {
        setCancelable(false);
        if (progressView != null) {
            payRateProgressTitle.setText(withTitle);
            progressView.setVisibility(View.VISIBLE);
        }
    }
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
        // Restores cancelling; every response and error path calls this before deciding what to
        // show next.
        setCancelable(true);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the entered PIN as the password for the session's username, along with build date and
     * app version, to the login endpoint, and moves on to payment only when the response allows
     * it.
     */
    private void verifyPassword() {
        final String pin = ibuildPin.getText().toString();

        JSONObject paramsInvolved = new JSONObject();
        try {
            paramsInvolved.put("username", session.getUsername());
            paramsInvolved.put("password", pin);
            paramsInvolved.put("build_date", Utils.toMySqlDateString(ExceptionHandler.getBuildDate()));
            paramsInvolved.put("app_version", Utils.getAppVersion(getContext()));

            showProgress(getActivity().getString(R.string.verifying_password));
            String url = AppConfig.LOGIN_URL();

            IbuildJsonObjectRequest loginReq = new IbuildJsonObjectRequest(Request.Method.POST,
                    url, paramsInvolved, response -> {

//                removing the login-loader

                hideProgress();

                Log.e(TAG, "VERIFY PASSWORD. Response: $response");
                try {
                    // The response first has to pass AppConfig.isResponseGoodToProceed; after that
                    // the "error" field decides the outcome.
                    if (AppConfig.isResponseGoodToProceed(response.toString(), getActivity())) {

                        // An empty "error" string is treated as a failure, a numeric 0 means the
                        // PIN matched, and any other value counts as a wrong PIN. For example,
                        // "error":0 reads as "0" here, so it passes this check, and getInt then
                        // returns 0. A non-numeric value makes getInt throw, which lands in the
                        // catch below.
                        if (response.getString("error").equals("")) {
                            Utils.toast(getActivity(), getActivity().getString(R.string.error_encountered_please_try_again));

                        } else if (response.getInt("error") == 0) {

                            triggerPayingWorkers();

                        } else {
                            Utils.toast(getActivity(), getActivity().getString(R.string.wrong_pin_entered__please_try_again_));
                        }
                    } else {
                        Utils.toast(getActivity(), getActivity().getString(R.string.error_encountered_please_try_again));
                    }

                } catch (JSONException jException) {
                    if (!Utils.unattached(jException)) {
                        ExceptionHandler.handleAndContinue(jException, AppController.getAppContext(), this, paramsInvolved, url, response);
                    }
                }


            }, error -> {
                hideProgress();
                Utils.LogD(TAG, "Error: " + error.getMessage());
                Utils.toast(getActivity(), R.string.error_encountered_verifying_pin);
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    // Headers are built from the current session at send time, not when the
                    // request was created.
                    return AppConfig.getHeadersForJsonUSER(SessionManager.session(), getActivity());
                }
            };
            // Zero initial timeout, at most one retry and a backoff multiplier of 1; every request
            // in this class uses the same policy.
            loginReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
            AppController.getInstance().addToRequestQueue(loginReq, "verifying_pin");
        } catch (JSONException e) {
            if (!Utils.unattached(e))
                handleAndContinue(e, AppController.getAppContext());
        }

    }

    /**
     * Starts one payment request per job without waiting for earlier ones, so the jobs' chains run
     * independently and can finish in any order. A JSONException while building one job's request
     * is reported, and the loop moves on to the next job.
     */
    private void triggerPayingWorkers() {
        for (Jobs_Model job : jobs) {
            // logic for paying job worker here
            List<TimeSheet> timesheets = new ArrayList<>();
            // Only the timesheet of each attendance is kept; workers, ratings and segments are
            // read again from these timesheets and from the jobs list later.
            for (Worker_Attendance attendance: job.getWorkerAttendanceList()) {
                timesheets.add(attendance.getTimeSheet());
            }
            try {
                payWorkers(job, timesheets);
            } catch (JSONException e) {
                handleAndContinue(e, this);
            }
        }
    }

    private void payWorkers(Jobs_Model job, List<TimeSheet> timesheets) throws JSONException {
        // The PIN form is hidden for good from here; only the missing-currency and
        // insufficient-funds branches bring it back.
        hidePinRequestViews();
        showProgress(getActivity().getString(R.string.wait__processing_approval));
        // The sender wallet is read from the session for this context on each call, so every job
        // is paid from whichever wallet is selected at that moment.
        String URL = AppConfig.JOBS() + "/" + job.getId() + "/payments?sender_wallet_id="+Utils.selectedWalletForContext(session, getActivity())+"&limit=1000000000";
        Currency currentCurrency = session.getCurrentUserCurrency();

        // With no user currency, no request is sent. The error is reported, and the PIN form is
        // shown again so the user can retry after fixing it.
        if (currentCurrency == null) {
            handleAndContinue(new IllegalArgumentException("Missing user currency"), this, URL);
            hideProgress();
            showPinRequestViews();
            Utils.toast(getContext(), getString(R.string.you_do_nothave_a_currency_registered));
        } else {

            String currCode = currentCurrency.getId();

            // One entry per timesheet, with the worker id, the numeric quantity of its total pay
            // and the user's currency code, not the timesheet's own currency. Two timesheets give
            // a two-element array.
            JSONArray paymentSpecs = new JSONArray();
            for (TimeSheet timeSheet : timesheets) {
                JSONObject specs = new JSONObject();
                specs.put("user_id", timeSheet.getUser_id());
                specs.put("amount", timeSheet.getTotalPay().getQuantity());
                specs.put("currency", currCode);
                paymentSpecs.put(specs);
            }

            Utils.LogI("BODY", paymentSpecs);

            IbuildJsonArrayRequest approvalRequest = new IbuildJsonArrayRequest(Request.Method.POST,
                    URL, false, null, false, null, paymentSpecs, response -> {
                hideProgress();

                JSONObject jsonRes = null;
                Object responseStatus = null;
                try {
                    Utils.LogI("RESPONSE", response);

                    jsonRes = new JSONObject(response.toString());
                    responseStatus = getStatusCode(jsonRes);
                    String message = jsonRes.optString("message");

                    // A good response moves this job on to approval. A message containing
                    // "insufficient funds" brings the form back with the overall total. Any other
                    // message is shown to the user as the server sent it.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, getAppContext())) {

//  Transfer to Job owner has been successful

                        approveTimesheetSegments(job, timesheets);

                    } else if (message.contains("insufficient funds")) {

                        showPinRequestViews();
                        Utils.toast(getContext(), getString(R.string.you_do_not_have_sufficient_funds_with_currency_arg, totalPayCur));

                    } else {

//  Display json error value to the customer.
                        Utils.toast(getContext(), message);

                    }

                } catch (Exception rae) {
                    // Catches any exception, including a response that can't be parsed as a JSON
                    // object, and reports it with the URL, body and whatever was parsed so far.
                    handleAndContinue(rae, this, URL, paymentSpecs, response, jsonRes, responseStatus);
                }

            }, error -> {
                hideProgress();
                // A network or server error ends this job's chain. The job stays in the list, and
                // the progress view is hidden.
                handleAndContinue(error, this, URL, paymentSpecs);
                Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
            }){

                @Override
                public Map<String, String> getHeaders() {
                    return AppConfig.getHeadersForJsonUSER(session, PayWorkersPinRequestFragment.this);
                }
            };

            approvalRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
            AppController.getInstance().addToRequestQueue(approvalRequest);
        }

    }

    /**
     * Marks the paid work as approved by sending a PUT with the ids of every segment in the job's
     * timesheets. Timesheets whose segment list is null add nothing, so timesheets with 2 and 3
     * segments send 5 ids.
     */
    private void approveTimesheetSegments(Jobs_Model job, List<TimeSheet> timesheets) {
        String saveApprovedJobsUrl = AppConfig.JOBS() + "/" + job.getId() + "/timesheetapproval";
        JSONArray segmentIds = new JSONArray();
        for (TimeSheet timesheet: timesheets) {
            if (timesheet.getTimeSheetSegments() != null)
                for (TimeSheetSegment segment: timesheet.getTimeSheetSegments()) {
                    segmentIds.put(segment.getId());
                }
        }
        IbuildJsonArrayRequest jsonReq = new IbuildJsonArrayRequest(Request.Method.PUT,
                saveApprovedJobsUrl, false, null, false, null, segmentIds, response -> {

            hideProgress();

            JSONObject jsonRes = null;
            Object responseStatus = null;
            try {
                Utils.LogI("RESPONSE", response);

                 jsonRes = new JSONObject(response.toString());
                responseStatus = getStatusCode(jsonRes);
                // The server message is shown whatever the outcome; if "message" is missing,
                // getString throws and the catch below reports it.
                Utils.toast(getContext(), jsonRes.getString("message"));

                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, getAppContext())) {

                    // Runs before the job is removed, because processedRatingData looks the job up
                    // in the jobs list by id and would find no workers afterwards.
                    rateWorkers(processedRatingData(job.getId()));

                    // An approved job leaves the list, so a retry pays only the jobs still unpaid;
                    // the dialog closes once the last one is approved.
                    jobs.remove(job);
                    if (jobs.isEmpty()) {
                        // The callback runs before dismiss, and only when the job approved last
                        // empties the list.
                        mCallback.onCompletePayRate();
                        hideProgress();
                        dismiss();
                    }
                }

            } catch (Exception rae) {
                // Errors here leave the job in the list, so a later submission pays it again.
                handleAndContinue(rae, this, saveApprovedJobsUrl, segmentIds, response, jsonRes, responseStatus);
            }

            }, error -> {
            hideProgress();
            handleAndContinue(error, this, saveApprovedJobsUrl, segmentIds);
            Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
        }){

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, PayWorkersPinRequestFragment.this);
            }
        };

        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * Gathers the attendances of every job in the list whose id equals the given one, so duplicate
     * entries for the same job are all included. Only attendances with a non-null rating produce
     * an entry. Each entry sends the summed professionalism, quality and speed, with the remaining
     * fields as empty strings. A JSONException drops only that worker's entry.
     */
    private List<JSONObject> processedRatingData(ID.Job worker_Attendance_Job_id) {
        List<Worker_Attendance> jobsWorkers = new ArrayList<>();
        for (Jobs_Model job: this.jobs) {
            if (job.getId().equals(worker_Attendance_Job_id))
                jobsWorkers.addAll(job.getWorkerAttendanceList());
        }
        List<JSONObject> ratingData = new ArrayList<>();
        for (Worker_Attendance attendance: jobsWorkers) {
            ID.User workerId = attendance.getUser_id();

            try {
                Rating rating = attendance.getRating();
                if (rating != null) {
                    JSONObject ratingDatum = new JSONObject();
                    ratingDatum.put("user_id", workerId);
                    ratingDatum.put("type", "job");
                    ratingDatum.put("type_id", worker_Attendance_Job_id);
                    ratingDatum.put("professionalism", rating.getSum_professionalism());
                    ratingDatum.put("quality", rating.getSum_quality());
                    ratingDatum.put("speed", rating.getSum_speed());
                    ratingDatum.put("responsiveness", "");
                    ratingDatum.put("courtesy", "");
                    ratingDatum.put("reliability", "");
                    ratingDatum.put("review", "");

                    ratingData.add(ratingDatum);
                }

            } catch (JSONException e) {
                handleAndContinue(e, this, ratingData);
            }

        }

        return ratingData;

    }

    /**
     * Wraps each rating body in a sub-request that POSTs to the reviews URL with stop_on_error
     * false, then hands the array of sub-requests to Utils.makeSimpleListQueryBody. An empty
     * rating list gives a zero-length array of bodies.
     */
    private JSONArray ratingSpecs(List<JSONObject> ratingData) {
        Object[] bodies = new Object[ratingData.size()];

        for (int i = 0; i < bodies.length; i++) {
            JSONObject body = ratingData.get(i);
            bodies[i] = toJsonObject("method", "POST", "url", AppConfig.REVIEWS_URL(), "body", body, "stop_on_error", false);
        }

        return Utils.makeSimpleListQueryBody(session, bodies);
    }

    /**
     * The rating response is only logged, so its outcome never changes the dialog's state or the
     * jobs list.
     */
    private void rateWorkers(List<JSONObject> data) {
        JSONArray ratings = ratingSpecs(data);
        Utils.LogI("LIST_SPECS", ratings);

        // Declared with the raw Listener type so it can be passed to Utils.makeSimpleListQuery.
        Response.Listener Listener = (Response.Listener<JSONObject>) response -> {
            Utils.LogE("RESPONSE", "Response: ", response);
        };
        IbuildJsonArrayRequest postRating = Utils.makeSimpleListQuery(session, this, Listener, ratings);
        postRating.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(postRating);

    }

}
