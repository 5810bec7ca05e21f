/*
 * Shows jobs as timesheet entries in a RecyclerView, loading them with a Volley GET from the jobs
 * endpoint. When the view is created, optional job and worker IDs from the fragment arguments are
 * written into the SessionManager, which later decides which URL is built. Each resume, and each
 * pull-to-refresh while online, attaches a new adapter over the shared jobsModels list and sends
 * the request. The response handler refills that list and attaches a fresh adapter. A
 * CountDownTimer, once started, polls a session flag every second and reloads when that flag is
 * set.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.adapters.MainTimesheetAdapter;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobTimesheetFragment extends IbuildFragment {

    private static final String TAG = "JobTimesheetFragment";

    private MainTimesheetAdapter adapter;
    private RecyclerView recyclerView;
    private View root;
    /**
     * Keeps the running poll timer so that starting a new one can cancel it first.
     */
    private CountDownTimer runnableCounter;
    private SessionManager session;
    /**
     * The fragment owns this list and hands it to every adapter it builds; fetchJobData clears and
     * refills it.
     */
    private List<Jobs_Model> jobsModels = new ArrayList<>();
    private String searchQuery = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public JobTimesheetFragment() {}

    public static JobTimesheetFragment newInstance() {
        return new JobTimesheetFragment();
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_sheets_old, container, false);
    }

    @Override
    protected void ViewCreated(View ContainerView, Bundle savedInstanceState) {
        super.ViewCreated(ContainerView, savedInstanceState);
        root = ContainerView;

        session = SessionManager.session();
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ExtrasTag.job_id.name()))
                session.setJobBeingViewed_ID(ID.Job.wrap(args.getLong(ExtrasTag.job_id.name())));
            if (args.containsKey(ExtrasTag.worker.name()))
                session.setWorkerProfileToViewId(ID.User.wrap(args.getLong(ExtrasTag.worker.name())));
        }

        setupViews();
    }

    private void setupViews() {
        // Only recyclerView is filled here, so the layout's active-jobs list is hidden.
        root.findViewById(R.id.active_jobs_recycler_view).setVisibility(View.GONE);
        mSwipeRefreshLayout = root.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            // The spinner stops at once because the request never reports back to the swipe
            // layout. Without a connection a refresh does nothing.
            mSwipeRefreshLayout.setRefreshing(false);
            if (AppConfig.hasActiveInternetConnection(getContext())) { //Prevent wasted effort if there's no connection
                loadData();
            } else {
                Utils.doNothing();
            }
        });

        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Attaches an adapter over the list before fetching, so the list is shown while the request
     * runs. It also clears the status-changed flag, so the timer reloads only after the flag is
     * set again.
     */
    private void loadData() {
        session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(false);
        ID.Wallet walletId = Utils.selectedWalletForContext(session, myActivity());
        adapter = new MainTimesheetAdapter(getContext(), jobsModels, walletId);
        recyclerView.setAdapter(adapter);
        fetchJobData();
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs every time the fragment returns to the foreground, and this includes the first
        // display after ViewCreated.
        loadData();
    }

    private void runnableHandlingRefreshability() {
        // Cancelling first means at most one timer started here keeps polling.
        if (runnableCounter != null) runnableCounter.cancel();
        // 360,000,000 ms with a 1,000 ms interval gives about 100 hours of ticks, one each second.
        runnableCounter = new CountDownTimer(360000000, 1000) {

            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG, "runnableHandlingRefreshability - JobTimesheetFragment");

                // loadData clears this flag, so one change causes one reload, not a reload on
                // every tick.
                if (session.IsCurrentWorkerBeingViewedWorkingStatusChanged()) {
                    loadData();
                }
            }

            public void onFinish() { }

        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Load the viewed job, or all jobs for the worker's radius or the logged-in business
    private void fetchJobData() {
        session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(false);
        ID.Wallet walletId = Utils.selectedWalletForContext(session, myActivity());
        // Clearing the list here leaves the current adapter showing nothing until the response
        // arrives.
        jobsModels.clear();

        ID.Job jId = session.getJobBeingViewed_ID();
        // A job ID in the session wins and gives JOBS() plus "/" plus that ID. Without one, a
        // logged-in worker gets the radius arguments. Any other user type gets a business_id
        // query.
        String url = jId != null ? AppConfig.JOBS() + "/" + jId :
                session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker ?
                        AppConfig.JOBS() + "/" + Utils.radiusArgs(session, getActivity()) :
                        AppConfig.JOBS() + "/?business_id=" + session.getBusinessLoggedInId();

        JsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.GET, url, true, searchQuery, false, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Utils.LogI("ALL JOBS", response);
                    JSONObject o = new JSONObject(response.toString());
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                        JSONArray data;
                        // An array is used as it is. A single object is passed to Utils.ja, and
                        // any other value falls back to Utils.ja().
                        Object dataObj = o.get("data");
                        if (dataObj instanceof JSONArray)
                            data = (JSONArray) dataObj;
                        else if (dataObj instanceof JSONObject)
                            data = Utils.ja(dataObj);
                        else
                            data = Utils.ja();

                        // Cleared again so the list holds only this response's jobs, even if
                        // another reload added items while the request ran.
                        jobsModels.clear();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jobsObj = null;
                            Object busIdObj = null;
                            try {
                                jobsObj = data.getJSONObject(i);
                                try {
                                    busIdObj = jobsObj.opt("business_id");
                                    // Entries with no business_id, or with a JSON null there, are
                                    // skipped.
                                    if (busIdObj != null && busIdObj != JSONObject.NULL) {
                                        Jobs_Model tjm = Jobs_Model.fromJson(jobsObj);
                                        // When a job is being viewed, only the entry whose ID
                                        // matches it is kept.
                                        if (jId == null || jId.equals(tjm.getId()))
                                            jobsModels.add(tjm);
                                    } else {
                                        Utils.doNothing();
                                    }
                                } catch (Exception e) {
                                    // A bad entry is reported and the loop moves on to the next
                                    // index, so one malformed job does not drop the rest.
                                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response, o, jobsObj, data, i, busIdObj);
                                }

                            } catch (Exception e) {
                                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response, o, jobsObj, data, i, busIdObj);
                            }

                        }

                        // A new adapter is attached so the view shows the refilled list.
                        adapter = new MainTimesheetAdapter(getContext(), jobsModels, walletId);
                        recyclerView.setAdapter(adapter);
                    } else {
                        // If the response has no "message", getString throws and the outer catch
                        // handles it.
                        Utils.toast(getContext(), o.getString("message"));
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, this, url, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are reported and the user gets a generic retry
                // message.
                ExceptionHandler.handleAndContinue(error, this, url);
                Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
            }
        }) {
            // Headers are rebuilt from the session for each request.
            @Override
            public Map<String, String> getHeaders() {
                // HEADERS
                return AppConfig.getHeadersForJsonUSER(session, JobTimesheetFragment.this);
            }
        };

        //retry policy
        int socketTimeout = 0;
        // Only the initial timeout is set, to 0 ms. Volley's default retry count and backoff
        // multiplier are kept.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "placing_order");
    }
}
