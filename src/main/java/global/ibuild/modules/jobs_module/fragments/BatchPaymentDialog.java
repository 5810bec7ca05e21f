/*
 * A dialog that pays a job's workers for their timesheets in one batch, then approves the
 * timesheet segments and sends a star rating for each worker. newInstance must set the job, items
 * and callback before the dialog is built, and onCreateDialog assigns the session that later
 * requests use. A tap on pay runs three server calls in a chain: a POST of one payment per
 * timesheet, then, only if that succeeds, a PUT of all remaining segment IDs for approval. Only if
 * the approval succeeds does it send the ratings as one batch list query, call the callback and
 * close the dialog. The adapter built over items holds the stars each worker was given, which are
 * read back when the ratings are built.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.adapters.BatchPaymentAdapter;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchPaymentDialog extends IbuildDialogFragment {

    //region Fields...
    private Jobs_Model job;
    /**
     * Timesheets whose segment lists setItems has cut down to unapproved segments; these are the
     * objects passed in, not copies.
     */
    private List<TimeSheet> items;
    private SessionManager session;
    private Button pay;
    private View progressView;
    /**
     * Kept so processedRatingData can reach the adapter and read the stars chosen for each worker.
     */
    private RecyclerView recyclerView;
    private BatchPaymentCallBack callBack;
    /**
     * Formatted total pay, built once in onCreateDialog and reused in the insufficient-funds
     * message.
     */
    private String totalPayCur;
    //endregion


    //region Functions...
    public static BatchPaymentDialog newInstance(Jobs_Model job, List<TimeSheet> items,
                                                 BatchPaymentCallBack callBack) {
        BatchPaymentDialog dialog = new BatchPaymentDialog();
        dialog.setCallBack(callBack);
        dialog.setItems(items);
        dialog.setJob(job);
        return dialog;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system restores (rotation, process restore) has lost what newInstance set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is built here rather than in onCreateView because the AlertDialog below takes
        // it as its content.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_approve_batch_payment,
                null, false);
        // Set here and used by every later request; payWorkers cannot run before this because the
        // button only exists after this method.
        session = SessionManager.session();
        BatchPaymentAdapter adapter = new BatchPaymentAdapter(getActivity(), items);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressView = view.findViewById(R.id.progressView);
        pay = (Button) view.findViewById(R.id.pay);

        // Sums each timesheet's total pay quantity, so two sheets of 120.50 and 80 give 200.50,
        // shown with the current user's currency on the button.
        BigDecimal totalWorkedHours = Utils.BD_ZERO;
        for (TimeSheet sheet : items) {
            totalWorkedHours = totalWorkedHours.add(sheet.getTotalPay().getQuantity());
        }
        CurrencyQuantity quantity = new CurrencyQuantity(totalWorkedHours,
                SessionManager.session().getCurrentUserCurrency());
        totalPayCur = quantity.prettyString();
        pay.setText(getString(R.string.pay_with_args,
                totalPayCur));

        pay.setOnClickListener(new IbuildClickListener(this, pay) {
            @Override protected void Click(View view) {
                try {
                    // JSON errors while building the body are reported and the dialog stays open
                    // with no request sent.
                    payWorkers();
                } catch (JSONException e) {
                    ExceptionHandler.handleAndContinue(e, this);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(view);
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Sends one payment entry per timesheet; on success it moves on to approval, on failure it
     * shows a message and leaves the dialog open for another try.
     */
    private void payWorkers() throws JSONException {
        // Path is jobs/{jobId}/payments, with the sender wallet chosen for this context and a
        // large limit as query parameters.
        String urlEndPoint =
                AppConfig.JOBS() + "/" + job.getId() + "/payments" +
                        "?sender_wallet_id=" + Utils.selectedWalletForContext(session, getActivity())
                        + "&limit=1000000000";
        Currency currencyFromCurUser = session.getCurrentUserCurrency();
        // Without a currency no body can be built, so it reports, tells the user and returns
        // before any progress is shown.
        if(currencyFromCurUser == null) {
            ExceptionHandler.handleAndContinue(new IllegalArgumentException(
                    "Missing user currency"), this, urlEndPoint);
            Utils.toast(getContext(), getString(R.string.you_do_nothave_a_currency_registered));
            return;
        }
        String currency = currencyFromCurUser.getId();
        JSONArray array = new JSONArray();
        JSONObject obj;
        // Body is an array like [{"user_id":…, "amount":200.50, "currency":…}], one object per
        // timesheet, all in the user's currency.
        for (TimeSheet sheet : items) {
            obj = new JSONObject();
            obj.put("user_id", sheet.getUser_id());
            obj.put("amount", sheet.getTotalPay().getQuantity());
            obj.put("currency", currency);
            array.put(obj);
        }
        Utils.LogI("BODY", array);
        // Locks the dialog and the pay button so the payment cannot be sent twice while this
        // request is pending.
        showProgress();
        IbuildJsonArrayRequest req =
                new IbuildJsonArrayRequest(Request.Method.POST, urlEndPoint, false, null, false, null, array,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Progress is hidden first in every case; approveTimesheetSegments
                                // shows it again when the chain continues.
                                hideProgress();
                                Object statusCode = null;
                                JSONObject resp = null;
                                try {
                                    Utils.LogI("RESPONSE", response);
                                    resp = new JSONObject(response.toString());
                                    statusCode = Utils.getStatusCode(resp);
                                    // optString gives an empty string when no message is present,
                                    // so the checks below never fail on a missing key.
                                    String message = resp.optString("message");
                                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                            response, AppController.getAppContext())) {
                                        approveTimesheetSegments();
                                    } else if(message.contains("insufficient funds")) {
                                        Utils.toast(getContext(),
                                                getString(R.string.you_do_not_have_sufficient_funds_with_currency_arg,
                                                        totalPayCur));
                                    } else {
                                        Utils.toast(getContext(), message);
                                    }
                                } catch (Exception e) {
                                    ExceptionHandler.handleAndContinue(e, BatchPaymentDialog.this, urlEndPoint, array,
                                            response, resp, statusCode);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        ExceptionHandler.handleAndContinue(error, BatchPaymentDialog.this, urlEndPoint, array);
                        Utils.toast(getContext(), AppController.getAppContext().getString
                                (R.string.error_encountered_please_try_again));
                    }
                }
                ) {
                    @Override public Map<String, String> getHeaders() {
                        return AppConfig.getHeadersForJsonUSER(session, getActivity());
                    }
                };
        // Volley's DefaultRetryPolicy arguments are initial timeout 0 ms, at most one retry,
        // backoff multiplier 1.
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Collects the IDs of every segment left after setItems, skipping timesheets with no segment
     * list, and sends them in one PUT to jobs/{jobId}/timesheetapproval.
     */
    private void approveTimesheetSegments() {
        String urlEndPoint = AppConfig.JOBS() + "/" + job.getId() + "/timesheetapproval";
        JSONArray array = new JSONArray();
        for (TimeSheet sheet : items) {
            if (sheet.getTimeSheetSegments() == null) continue;
            for (TimeSheetSegment segment : sheet.getTimeSheetSegments()) {
                array.put(segment.getId());
            }
        }
        Utils.LogI("BODY", array);
        showProgress();
        IbuildJsonArrayRequest req =
                new IbuildJsonArrayRequest(Request.Method.PUT, urlEndPoint, false, null, false, null, array,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                hideProgress();
                                Object statusCode = null;
                                JSONObject resp = null;
                                try {
                                    Utils.LogI("RESPONSE", response);
                                    resp = new JSONObject(response.toString());
                                    statusCode = Utils.getStatusCode(resp);
                                    // getString throws when the message key is absent; the catch
                                    // below then reports it and none of the success steps run.
                                    String message = resp.getString("message");

                                    Utils.toast(getContext(), message);
                                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                            response, AppController.getAppContext())) {
                                        // Ratings are sent without waiting for their reply; the
                                        // callback fires and the dialog closes right away.
                                        rateWorkers(processedRatingData());
                                        callBack.onPaymentSuccess();
                                        hideProgress();
                                        dismiss();
                                    }
                                } catch (Exception e) {
                                    ExceptionHandler.handleAndContinue(e, BatchPaymentDialog.this, urlEndPoint, array,
                                            response, resp, statusCode);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        ExceptionHandler.handleAndContinue(error, BatchPaymentDialog.this, urlEndPoint, array);
                        Utils.toast(getContext(), AppController.getAppContext().getString
                                (R.string.error_encountered_please_try_again));
                    }
                }
                ) {
                    @Override public Map<String, String> getHeaders() {
                        return AppConfig.getHeadersForJsonUSER(session, getActivity());
                    }
                };
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Builds one review object per timesheet using the same star value for all six categories and
     * an empty review text.
     */
    private List<JSONObject> processedRatingData() {
        List<JSONObject> processedRatings = new ArrayList<>();
        for (TimeSheet sheet : items) {
            ID.User workerId = sheet.getUser_id();
            double workerStarRating = 0;
            try {
                // The adapter keeps each worker's stars, also for rows scrolled off screen
                workerStarRating = ((BatchPaymentAdapter) recyclerView.getAdapter()).getRating(workerId);
                JSONObject workerRating = new JSONObject();
                workerRating.put("user_id", workerId);
                workerRating.put("type", "job");
                workerRating.put("type_id", job.getId());
                workerRating.put("professionalism", workerStarRating);
                workerRating.put("quality", workerStarRating);
                workerRating.put("speed", workerStarRating);
                workerRating.put("responsiveness", workerStarRating);
                workerRating.put("courtesy", workerStarRating);
                workerRating.put("reliability", workerStarRating);
                workerRating.put("review", "");
                processedRatings.add(workerRating);
            } catch (JSONException e) {
                ExceptionHandler.handleAndContinue(e, this, processedRatings);
            }
        }
        return processedRatings;
    }

    /**
     * Wraps each review in a POST request spec aimed at the reviews URL with stop_on_error false,
     * so one failing review does not stop the rest.
     */
    private JSONArray ratingSpecs(List<JSONObject> processedData) {
        Object[] list = new Object[processedData.size()];
        for (int i = 0; i < processedData.size(); i++) {
            list[i] = Utils.toJsonObject("method", "POST", "url", AppConfig.REVIEWS_URL(), "body",
                    processedData.get(i), "stop_on_error", false);
        }

        return Utils.makeSimpleListQueryBody(session, list);
    }

    /**
     * The reply is only logged; errors here do not reach the user or the callback.
     */
    private void rateWorkers(List<JSONObject> processedData) {
        JSONArray listSpecs = ratingSpecs(processedData);
        Utils.LogI("LIST_SPECS", listSpecs);
        IbuildJsonArrayRequest req = Utils.makeSimpleListQuery(session, this, new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject response) {
                Utils.LogE("RESPONSE", "Response: ", response);
            }
        }, listSpecs);
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * setCancelable runs even before the view exists; the null check only guards the view changes,
     * since progressView and pay are set together in onCreateDialog.
     */
    private void showProgress() {
        setCancelable(false);
        if (progressView == null) {
            return;
        }
        pay.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors showProgress: lets the user close the dialog and tap pay again.
     */
    private void hideProgress() {
        setCancelable(true);
        if (progressView == null) {
            return;
        }
        pay.setEnabled(true);
        progressView.setVisibility(View.GONE);
    }

    private void setJob(Jobs_Model job) {
        this.job = job;
    }

    /**
     * Keeps only unapproved segments per timesheet by replacing the caller's segment list, so the
     * approval PUT sends only those; a timesheet with none left stays in the list and is still
     * paid.
     */
    private void setItems(List<TimeSheet> items) {
        this.items = new ArrayList<>();
        List<TimeSheetSegment> lineItems;
        for(TimeSheet tm : items) {
            lineItems = new ArrayList<>();
            for(TimeSheetSegment segment : tm.getTimeSheetSegments()) {
                if(!segment.isApproved()) {
                    lineItems.add(segment);
                }
            }
            tm.setTimeSheetSegments(lineItems);
            this.items.add(tm);
        }
    }

    private void setCallBack(BatchPaymentCallBack callBack) {
        this.callBack = callBack;
    }
    //endregion


    //region Inner classes...
    public interface BatchPaymentCallBack {
        void onPaymentSuccess();
    }
    //endregion
}
