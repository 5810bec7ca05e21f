/*
 * Shows the payment statement of one worker on the job being viewed. getStatementData shows the
 * progress bar and GETs the job's worker list with session-based headers. It passes the response,
 * load type and offset to processDefaultStatementData. That method resets the list views for a
 * default load and walks the "data" array. It keeps the entry whose user_id matches the logged-in
 * worker, or for other users the worker profile being viewed. Each item of that entry's
 * payments.statement array becomes a model in AllTransactionsList, which then goes to the adapter.
 * The progress bar, lists, recycler view and adapter are state shared with
 * MainOrJobStatementFragment.
 */
package global.ibuild.modules.payments_module.fragments;

import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.payments_module.models.Statement_List_Model;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobStatementFragment extends MainOrJobStatementFragment {

    @Override
    protected void getStatementData(final int mOffset, final int loadType, final boolean shouldStoreDataLocallyFromResponse) {

        mProgressbar.setVisibility(View.VISIBLE);

        String URL;

        // mOffset is not sent and only the limit differs: workers and customers send a larger
        // limit than other user types.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker || session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            URL = AppConfig.JOBS() + "/" + session.getJobBeingViewed_ID() +
                    "/workers/?limit=1000000000000000"
            ;

        } else {

            URL = AppConfig.JOBS() + "/" + session.getJobBeingViewed_ID() +
                    "/workers/?limit=1000000000000"
            ;
        }


        // An empty JSON object is passed as the request body of this GET.
        JSONObject jsonObject = new JSONObject();

        IbuildJsonObjectRequest object_request = new IbuildJsonObjectRequest(Request.Method.GET,
                URL,
                jsonObject,
                response_ -> {

                    Utils.LogD("response", response_);

                    processDefaultStatementData(response_, loadType, mOffset);
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is logged with the request arguments and a generic retry
                        // toast is shown. The progress bar stays visible, since only
                        // processDefaultStatementData hides it.
                        ExceptionHandler.handleAndContinue(error, this, mOffset, loadType, shouldStoreDataLocallyFromResponse, URL);
                        Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, JobStatementFragment.this);
            }
        };

        object_request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // The tag is the key used to cancel requests in the shared queue.
        AppController.getInstance().addToRequestQueue(object_request, "placing_order");

    }

    @Override
    protected void processDefaultStatementData(JSONObject response, final int loadType, final int mOffset ) {

        // The bar is hidden before parsing, so it is gone even if parsing throws.
        mProgressbar.setVisibility(View.GONE);

        AppConfig.showLogMessage("JOB WORKERS=> " + response.toString());


        try {

            int error_code = Utils.getErrorCode(response);

            // An error code of 1 leaves the current list and adapter untouched; any other code,
            // including 0, rebuilds from "data".
            if (error_code == 1) {
                Utils.doNothing();

            } else {
                // statementList is cleared here, again for a default load, and at the start of
                // each entry. Statement models accumulate in AllTransactionsList instead, which
                // this method never clears.
                statementList.clear();

                // A default load hides and detaches the recycler view and empties the adapter and
                // mealcardsList before new rows arrive.
                if (loadType == LOAD_DEFAULT) {
                    mRecyclerView.setVisibility(View.GONE);
                    mRecyclerView.setAdapter(null);
                    statementList.clear();
                    mAdapterStatement.resetItems(statementList);

                    mealcardsList.clear();

                }


                // For a load-more, the adapter's null item is removed; default loads have already
                // reset the adapter instead.
                if (loadType == LOAD_MORE) {
                    mAdapterStatement.removeItem(null);
                }


                JSONArray mJTransaction = response.getJSONArray("data");

                AppConfig.showLogMessage(" CURRENT WORKER=> " + session.getWorkerProfileToViewId());


                for (int x = 0; x < mJTransaction.length(); x++) {

                    statementList.clear();

                    JSONObject mJTransactionObj = null;

                    // Each worker entry is parsed in its own try, so a malformed entry is logged
                    // and the loop moves on to the next one.
                    try {

                        mJTransactionObj = mJTransaction.getJSONObject(x);


                        boolean takeStatement = false;

                        AppConfig.showLogMessage("FOUND CURRENT WORKER -- USER=> " + Utils.getUserID(mJTransactionObj, "user_id"));


                        // Workers see their own statement; others see the worker profile being viewed
                        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {

                            if (session.getUserId().equals(Utils.getUserID(mJTransactionObj, "user_id"))) {

                                takeStatement = true;

                            }
                        } else {
                            // The null check means a non-worker with no profile selected matches
                            // no entry, and nothing is added.
                            if (session.getWorkerProfileToViewId() != null &&
                                    session.getWorkerProfileToViewId().equals(Utils.getUserID(mJTransactionObj, "user_id"))) {

                                takeStatement = true;
                            }
                        }

                        if (takeStatement) {
                            AppConfig.showLogMessage("FOUND CURRENT WORKER=> " + Utils.getUserID(mJTransactionObj, "user_id"));

                            // A missing payments object or statement array throws into the
                            // per-entry catch and skips that worker. For example, with data
                            // [{user_id 7, statement [a, b]}, {user_id 9, …}] and worker 7 logged
                            // in, two models are added.
                            JSONObject orders_payment = mJTransactionObj.getJSONObject("payments");
                            JSONArray mJStatement = orders_payment.getJSONArray("statement");


                            for (int y = 0; y < mJStatement.length(); y++) {

                                JSONObject jsonObject = mJStatement.getJSONObject(y);

                                Statement_List_Model s = getProcessedStatementsData(jsonObject);

                                AllTransactionsList.add(s);

                            }


                        }



                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadType, mOffset, mJTransaction, x, mJTransactionObj);
                    }


                }


                // The adapter is only fed when at least one model exists; after a default load
                // with none, the recycler stays hidden.
                if (AllTransactionsList.size() > 0) {


                    handleAllStatementsPlacingOnAdapter();


                } else {
                    Utils.doNothing();
                }
            }
        } catch (Exception e) {
            // Catches a missing or non-array "data" field and any other failure outside the
            // per-entry try.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
        }
    }
}
