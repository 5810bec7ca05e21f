/*
 * Lists the jobs whose applications for the logged-in user are approved or accepted, and refreshes
 * that list from the server. setupViews wires pull-to-refresh and the search field, then makes the
 * first call to fetchJobData. fetchJobData sends a Volley GET that carries the current search
 * query. Its response rebuilds jobsModels and the RecyclerView adapter. While the fragment is
 * resumed, a one-second CountDownTimer watches a session flag and refetches when it is set.
 * fetchJobData clears that flag first, so each change set in the session causes one refetch.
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
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.adapters.MainTimesheetAdapter;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.main_files.custom_views.SearchField;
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

public class AllTimesheetFragment extends IbuildFragment {
    static final String TAG = AllTimesheetFragment.class.getSimpleName();
    SwipeRefreshLayout mSwipeRefreshLayout;
    MainTimesheetAdapter adapter;
    /**
     * Shared by every response. It is cleared and refilled in place on each successful fetch, and
     * each adapter built in onResponse is handed this same list.
     */
    List<Jobs_Model> jobsModels = new ArrayList<>();
    SessionManager session;
    RecyclerView recyclerView;
    private View root;
    /**
     * Created in onResume and cancelled in onPause and onDestroy, so polling only runs while the
     * fragment is in the foreground.
     */
    private CountDownTimer runnableCounter;
    SearchField searchField;
    /**
     * Passed into each request built by fetchJobData. A null value, set when the search field is
     * emptied, means no search term is sent.
     */
    private String searchQuery = null;


    public static AllTimesheetFragment newInstance() {
        return new AllTimesheetFragment();
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_time_sheets_old, container, false);
        setupViews();

        return root;
    }

    private void setupViews() {
        // session must be set before the first fetchJobData call, because the URL, the headers and
        // the polling flag all read from it.
        session = SessionManager.session();

        searchField = (SearchField) root.findViewById(R.id.searchField);
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // The refresh runs only when a connection is available. Offline, the pull is ignored here.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                fetchJobData();
            } else {
                Utils.doNothing();
            }
        });

        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Each submitted query replaces the stored one and reloads the whole list from the server,
        // rather than filtering the rows already loaded.
        searchField.setOnQuery(searchQuery -> {
            this.searchQuery = searchQuery;
            fetchJobData();

            return null;
        });

        searchField.setOnEmpty(() -> {
            this.searchQuery = null;
            fetchJobData();

            return null;
        });

        // First load happens as soon as the views exist, before onResume starts the polling timer.
        fetchJobData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling each time the fragment returns to the foreground.
        // runnableHandlingRefreshability cancels any earlier timer first.
        runnableHandlingRefreshability();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
    }

    public void fetchJobData() {
        // Resetting the flag before the request means the polling timer triggers only one fetch
        // for each time the flag is set elsewhere.
        session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(false);
        mSwipeRefreshLayout.setRefreshing(false);
        // For example, user id 42 gives JOB_APPLICATIONS() +
        // "/jobs?user_id=42&jobs_applications.status=approved,accepted".
        final String url = AppConfig.JOB_APPLICATIONS() + "/jobs?user_id=" + session.getUserId() + "&jobs_applications.status=approved,accepted";
        IbuildJsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.GET, url, true, searchQuery, false, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogD("response", response);
                JSONObject responseObj;
                try {
                    Utils.LogI("RESPONSE", response);
                    responseObj = new JSONObject(response.toString());
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext())) {
                        // The old rows and adapter are dropped only after a good response, so a
                        // failed call leaves the previous list on screen.
                        jobsModels.clear();
                        recyclerView.setAdapter(null);

                        JSONArray arrayJson = responseObj.getJSONArray("data");
                        for(int i = 0;i < arrayJson.length() ; i++){
                            JSONObject attendanceItem = arrayJson.getJSONObject(i);
                            Jobs_Model jobData = Jobs_Model.fromJson(attendanceItem);
                            jobsModels.add(jobData);
                            // A new adapter over the shared list is set for each row. The one left
                            // after the loop shows every parsed row.
                            adapter = new MainTimesheetAdapter(getContext(),jobsModels,Utils.selectedWalletForContext(session,myActivity()));
                            recyclerView.setAdapter(adapter);
                        }
                        // An empty data array is still a good response, so the toast here is the
                        // only sign that nothing matched.
                        if(jobsModels.size() == 0){
                            Utils.toast(getContext(), R.string.no_active_timesheets_were_found);
                        }
                    } else {
                        // When the response is not good, its own message field is shown. A missing
                        // field throws and goes to the catch below.
                        Utils.toast(getContext(), responseObj.getString("message"));
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, this, url, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors are logged, and the user gets a generic try-again
                // toast. The list is left as it was.
                ExceptionHandler.handleAndContinue(error, this, url, error);
                Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built fresh for each request from the fragment's session.
                return AppConfig.getHeadersForJsonUSER(AllTimesheetFragment.this.session, AllTimesheetFragment.this);
            }
        };
        // Volley policy with an initial timeout of 0 ms, one retry and a backoff multiplier of
        // 1.0.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0,
                1, 1.0f));
        AppController.getInstance().addToRequestQueue(jsonReq, "placing_order");
    }

    private void runnableHandlingRefreshability() {
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }

        // 360,000,000 ms is 100 hours, ticking every 1000 ms. In practice it polls once a second
        // until onPause cancels it. onFinish does nothing.
        runnableCounter = new CountDownTimer(360000000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG, "runnableHandlingRefreshability - AllTimesheetFragment");
                // Only the session flag is checked each second. A network call is made only when
                // the flag is true.
                if (session.IsCurrentWorkerBeingViewedWorkingStatusChanged()) {
                    fetchJobData();
                }
            }

            @Override
            public void onFinish() {

            }
        };

        runnableCounter.start();
    }
}
