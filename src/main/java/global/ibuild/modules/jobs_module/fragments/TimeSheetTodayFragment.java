/*
 * Shows the session user's time sheets for today in a list. setupViews seeds the shared timeSheets
 * list with one locally built entry, attaches an adapter over that same list, and then calls
 * fetchJobs. fetchJobs asks the server for the user's accepted job applications and appends one
 * TimeSheet per returned item, notifying the adapter of each insert. CreateView must run before
 * fetchJobs because it sets root and session, which the request and its callbacks read.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.modules.jobs_module.adapters.TodaysTimeSheetsAdapter;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSheetTodayFragment extends IbuildFragment {
    private View root;
    private SessionManager session;
    private List<TimeSheet> timeSheets = new ArrayList<>();

    public static TimeSheetTodayFragment newInstance() {
        return new TimeSheetTodayFragment();
    }

    /**
     * Inflates the layout into root first, because setupViews looks up the RecyclerView through
     * root.
     */
    @Override public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_time_sheet_today, container, false);
        setupViews();
        return root;
    }

    /**
     * The adapter is attached before fetchJobs runs, so the response callback always finds an
     * adapter to notify.
     */
    private void setupViews() {
        session = SessionManager.session();
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Placeholder entry with a null id, so the list has one row before the request returns.
        Jobs_Model jobsModel = new Jobs_Model();
        jobsModel.setId(null);
        jobsModel.setTitle(getString(R.string.apprentice_masion));
        jobsModel.setBusinessName("Sample Builders Ltd");
        jobsModel.setLocationDescription("Nairobi County, Nairobi");
        jobsModel.setPaymentRatePerHour(Utils.toBigDecimal(50.00));
        timeSheets.add(new TimeSheet(Utils.toDate("2017-07-12"), "0", jobsModel));
        TodaysTimeSheetsAdapter todaysTimeSheetsAdapter = new TodaysTimeSheetsAdapter(getContext(), timeSheets);
        recyclerView.setAdapter(todaysTimeSheetsAdapter);
        fetchJobs();
    }

    private void fetchJobs() {
        // Only the session user's applications with ACCEPTED status are requested. toKey() supplies the query value.
        String url = AppConfig.SERVER() + "users/" + session.getUserId() + "/jobapplications/" + "?status=" + JobApplicationStatus.ACCEPTED.toKey();
        JSONObject jsonObject = new JSONObject();
        IbuildJsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(
                Request.Method.GET,
                url,
                jsonObject,
                response -> {
                    Utils.LogD("response", response);
                    JSONObject respo;
                    try {
                        Utils.LogI("RESPONSE", response);
                        respo = new JSONObject(response.toString());

                        // On a failed check, the server's "message" field is shown as a toast and
                        // no rows are added.
                        if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())){
                            JSONArray resultAR = respo.getJSONArray("data");
                            // Each element becomes a row appended after the existing ones. With
                            // the seeded entry and a data array of 2 items, the list grows to 2
                            // and then 3, and positions 1 and 2 are notified.
                            for (int i = 0; i < resultAR.length(); i++) {
                                JSONObject jsonObject1 = resultAR.getJSONObject(i);
                                Jobs_Model jobsModel = new Jobs_Model();
                                jobsModel.setId(Utils.getJobID(jsonObject1, "id"));
                                jobsModel.setTitle(jsonObject1.getString("title"));
                                jobsModel.setBusinessName(jsonObject1.getString("business_name"));
                                jobsModel.setLocationDescription(jsonObject1.getString("location_description"));
                                jobsModel.setPaymentRatePerHour(Utils.getBigDecimal(jsonObject1, "rate_per_hour"));
                                // Each fetched row is stamped with the time of the response, not a
                                // date from the server.
                                timeSheets.add(new TimeSheet(new Date(), "0", jobsModel));
                                ((RecyclerView) root.findViewById(R.id.recyclerView)).getAdapter().notifyItemInserted(timeSheets.size() - 1);
                            }
                        }else {
                            Utils.toast(getContext(), respo.getString("message"));
                        }
                    } catch (Exception e) {
                        // Any parse failure, such as a missing key, lands here. Rows appended
                        // before the failing element stay in the list.
                        ExceptionHandler.handleAndContinue(e, this, url, jsonObject, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Inside this anonymous listener, this is the listener object, not the fragment.
                ExceptionHandler.handleAndContinue(error, this, url, jsonObject);
                Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Headers are rebuilt from the session each time Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session, TimeSheetTodayFragment.this);
            }
        };
        // Passes an initial timeout of 0 ms and a maximum of one retry, with Volley's default
        // backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued under this tag, so it can be cancelled along with others that
        // share the tag.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "placing_order");
    }
}
