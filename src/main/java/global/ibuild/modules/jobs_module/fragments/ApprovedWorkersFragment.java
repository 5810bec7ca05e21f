/*
 * Shows a list of job applications that the server reports as accepted. When the view is built,
 * the fragment first parses cached user data from the session and then picks a job-applications
 * URL from the session's list type and queues a Volley GET. The JSON response is parsed into
 * Approved_Workers_Model items, which are added to discoverList and the ProjectsAppAdapter. When
 * nothing is loaded, or the request fails, the shared empty-state layout with its message and
 * refresh button replaces the list. Swipe-to-refresh runs the same load again, and only when a
 * connection check passes.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.libraries.enums.JobStatus;
import global.ibuild.modules.jobs_module.models.Approved_Workers_Model;
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovedWorkersFragment extends IbuildFragment {
    private static final String TAG = "ApprovedWorkersFragment";
    private static SlidingUpPanelLayout mLayout;
    private static EventsAppAdapter mAdapterEventsSlideUp;
    /**
     * Backing list for the main adapter; it is cleared on every parsed response and then refilled
     * only with accepted applications.
     */
    private List<DisplayableItem> discoverList = new ArrayList<>();
    /**
     * Filled by processUsersData from the session's cached users JSON, with one entry per element
     * of its "data" array.
     */
    private ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<>();
    private ArrayList<A_Contractors_Model> arraylistArtistsData = new ArrayList<>();
    private ProjectsAppAdapter mAdapterQuotations;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private iBUILDButton btnRefresh;
    private ImageView sadimg;
    private ImageView nointernetimg;
    private iBUILDTextView mTextView;
    private iBUILDTextView mTextView2;
    private LinearLayout mlinearlayout; //Layout for retry
    private SessionManager session;
    /**
     * Load-type marker passed through the parse path; value 0 means an initial load that clears
     * the list and adds items to the adapter.
     */
    private int LOAD_DEFAULT = 0;

    @Override
    public View CreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_shared, container, false);

        // Keeps this fragment instance across configuration changes, so the lists and request
        // callbacks stay attached to the same object.
        this.setRetainInstance(true);
        session = SessionManager.session();
        // Resets the session flag each time this view is created, so these screens run with
        // sensitive timesheet details not hidden.
        session.setIsHideSensitiveWorkerTimesheetDetails(false);

        mProgressbar = rootView.findViewById(R.id.fragment_list_progressbar);

        // The spinner is shown only when a connection is detected; offline it stays hidden until
        // loadData below makes it visible again.
        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }

        mProgressbar.getIndeterminateDrawable()
                .setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        btnRefresh = rootView.findViewById(R.id.fragment_list_refresh);
        sadimg = rootView.findViewById(R.id.sadimage);
        nointernetimg = rootView.findViewById(R.id.nointernetimg);
        mTextView = rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = rootView.findViewById(R.id.fragment_list_emptyln);

        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        Typeface font =
                Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book " +
                        "Cyrillic.ttf");
        btnRefresh.setTypeface(font);
        mTextView.setTypeface(font);
        mTextView2.setTypeface(font);

        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

        // The refresh button has an empty click handler here, so tapping it does not reload;
        // reloads come from swipe-to-refresh.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {

            }
        });


        // Looks up the same recycler view again before configuring it; the earlier lookup at the
        // field assignment returns the same view.
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Created but never attached; the list uses the linear layout manager below
        StaggeredGridLayoutManager mStaggeredLayoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());

        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter's callback performs the connectivity check but does nothing in either
        // branch, so it triggers no extra loading.
        mAdapterQuotations = new ProjectsAppAdapter(mRecyclerView, discoverList,
                () -> {
                    if (AppConfig.hasActiveInternetConnection(getContext())) {
                        Utils.doNothing();
                    } else {
                        Utils.doNothing();
                    }
                },

                getContext());


        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);

        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // Swipe handler: with an active connection it stops the swipe spinner before reloading,
        // and the full-screen progress bar then shows progress instead.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {

            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);

                loadData();
            } else {
                Utils.doNothing();
            }
        });


        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        LinearLayout dragView;
        LinearLayout mainTitleLayout;
        iBUILDButton mainTitle;
        iBUILDButton opensAllButtons;
        dragView = (LinearLayout) rootView.findViewById(R.id.dragView);
        mainTitleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        mainTitle = (iBUILDButton) rootView.findViewById(R.id.main_title);
        opensAllButtons = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        RecyclerView slideUpRecyclerV = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);

        // Lets the slide-up panel anchor at 90% of the available height.
        mLayout.setAnchorPoint(0.9f);

        // set Panel slide listener
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {

            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState panelState,
                                            SlidingUpPanelLayout.PanelState panelState1) {
            }
        });

        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this,
                mLayout) {

            @Override
            public void Click(View view) {

                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

        });

        dragView.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.events);
        mainTitleLayout.setVisibility(View.VISIBLE);

        // The slide-up list gets no adapter, so it stays empty while its title is set to the
        // events string.
        slideUpRecyclerV.setAdapter(null);
        slideUpRecyclerV.setHasFixedSize(true); //Set the recycler View standard stuff.
        slideUpRecyclerV.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        iBUILDButton refreshText = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        iBUILDTextView messageText = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);

        mlinearlayout.setVisibility(View.GONE);

        messageText.setTypeface(font);
        refreshText.setTypeface(font);
        mainTitle.setTypeface(font);
        opensAllButtons.setTypeface(font);

        // Cached user data is parsed before the network request is queued; the request's response
        // comes back later on the Volley listener.
        processUsersData();
        loadData();

        return rootView;
    }

    /**
     * Resets the view to its loading state, builds the request URL from the session's list type
     * and session IDs, and starts the fetch.
     */
    private void loadData() {

        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);

        // Starting value kept only if the list type matches none of the cases below, because the
        // default branch leaves it unchanged.
        String GET_APPLICATIONS_URL = AppConfig.JOBS();

        switch (session.getTypeOfJobApplicationsListToShow()) {
            // ALL and UNKNOWN both fetch the unfiltered applications endpoint.
            case ALL: {
                GET_APPLICATIONS_URL = AppConfig.JOB_APPLICATIONS();
                break;
            }
            case UNKNOWN: {
                GET_APPLICATIONS_URL = AppConfig.JOB_APPLICATIONS();
                break;
            }


            case BYPROJECT: {
                // Filters by query parameter; for example, a viewed project ID of 42 gives
                // JOB_APPLICATIONS() + "/?project_id=42".
                GET_APPLICATIONS_URL = AppConfig.JOB_APPLICATIONS() + "/?project_id=" + session.getProjectBeingViewedID();
                break;
            }
            case BYUSER: {
                GET_APPLICATIONS_URL = AppConfig.JOB_APPLICATIONS() + "/?user_id=" + session.getUserId();
                break;
            }

            case BYJOB: {
                GET_APPLICATIONS_URL = AppConfig.JOB_APPLICATIONS() + "/?job_id=" + session.getJobBeingViewed_ID();
                break;
            }

            // Filters on the jobs' business ID, so the list covers applications to jobs of the
            // logged-in business.
            case BYBUSINESS: {
                GET_APPLICATIONS_URL =
                        AppConfig.JOB_APPLICATIONS() + "/?jobs.business_id=" + session.getBusinessLoggedInId();
                break;
            }
            default: {

                break;
            }
        }

        getJobApplications(GET_APPLICATIONS_URL);
    }


    /**
     * Parses a response: a response that fails the check shows the no-applications state;
     * otherwise the "data" array is walked and accepted entries are added to the list and adapter.
     */
    private void processDefaultDataItems(JSONObject jsonObject, final int loadType) {
        mProgressbar.setVisibility(View.GONE);
        JSONArray jsonArray;
        try {
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonObject,
                    AppController.getAppContext())) {

                // With LOAD_DEFAULT the list is cleared here, and the unconditional clear below
                // empties it for every other load type too, so earlier items never carry over.
                if (loadType == LOAD_DEFAULT) {
                    discoverList.clear();
                }

                // For load type 2 a null item is removed from the adapter before new rows are
                // added.
                if (loadType == 2) {
                    mAdapterQuotations.removeItem(null);
                }
                discoverList.clear();

                jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_data = null;

                    // Each element has its own try, so one malformed entry is reported and skipped
                    // while later entries are still parsed.
                    try {
                        json_data = jsonArray.getJSONObject(i);

                        Approved_Workers_Model item = new Approved_Workers_Model();

                        item.setId(Utils.getJobApplicationID(json_data, "id"));
                        item.setUserId(Utils.getUserID(json_data, "user_id"));
                        // A missing key in getString throws JSONException, which sends this
                        // element to the catch and drops it.
                        item.setFirstName(json_data.getString("first_name"));
                        item.setCreatedAt(Utils.getDate(json_data, "created_at"));
                        item.setJobId(Utils.getJobID(json_data, "job_id"));
                        item.setJobTitle(json_data.getString("job_title"));
                        item.setLastName(json_data.getString("last_name"));

                        // The status string is read twice: as a JobStatus stored on the model and,
                        // below, as a JobApplicationStatus used to filter.
                        item.setStatus(JobStatus.get(json_data.getString("status")));
                        item.setSurname(json_data.getString("surname"));

                        // Avatar URL defaults to the empty string and is overwritten only when the
                        // key exists in this element.
                        item.setAvatar_url("");
                        if (AppConfig.isKeyInJsonObject("avatar_url", json_data)) {
                            item.setAvatar_url(json_data.getString("avatar_url"));
                        }

                        item.setAvatar_default(Utils.getString(json_data, "avatar_url"));

                        JobApplicationStatus status = JobApplicationStatus.get(Utils.getString(json_data, "status"));

                        // Only ACCEPTED applications are kept; for example, a response of three
                        // entries where one is accepted leaves discoverList with one item.
                        if (status == JobApplicationStatus.ACCEPTED) {
                            discoverList.add(item);
                            AddAllQuotationstoAdapter(item, loadType);
                        }

                    } catch (Exception ee) {
                        // Passes the fragment, the response, the index and the element to the
                        // handler, then hides the spinner and empty layout and continues with the
                        // next index.
                        ExceptionHandler.handleAndContinue(ee, AppController.getAppContext(), this
                                , jsonObject, loadType, jsonArray, i, json_data);
                        hidePDialog();
                    }
                }
            } else {
                mProgressbar.setVisibility(View.GONE);
                mlinearlayout.setVisibility(View.VISIBLE);

                showMLinearInfoRefresh(R.string.no_applications_found, true);
            }
        } catch (Exception e) {
            // Failures outside the per-element loop, such as a missing "data" array, end up here;
            // the empty-list check below still runs afterwards.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this,
                    jsonObject, loadType);
            hidePDialog();
        }

        // Runs after success and failure alike, so zero accepted entries, a bad response or an
        // outer exception all end with the no-applications message and a visible refresh button.
        if (discoverList.size() == 0) {
            mProgressbar.setVisibility(View.GONE);
            mlinearlayout.setVisibility(View.VISIBLE);

            showMLinearInfoRefresh(R.string.no_applications_found, true);
        }

    }

    /**
     * Builds contractor entries from the session's cached users JSON; an empty cached string skips
     * parsing altogether.
     */
    private void processUsersData() {
        Boolean gotData = false;

        if (!session.getAllUsersData().equals("") && !session.getAllUsersData().equals("")) {
            gotData = true;
        }

        JSONArray jsonArray;
        if (gotData) {
            try {
                // Any parse error stops the loop, and entries added before the failure stay in the
                // list.
                jsonArray =
                        new JSONObject(session.getAllUsersData()).getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_data = jsonArray.getJSONObject(i);

                    A_Contractors_Model item = new A_Contractors_Model();

                    item.setId(Utils.getBusinessID(json_data, "uid"));
                    // Display name is first and last name joined by one space, for example "Ann"
                    // and "Lee" give "Ann Lee".
                    item.setName(json_data.getString("first_name") + " " + json_data.getString(
                            "last_name"));

                    item.setEmail(json_data.getString("email"));

                    item.setphoneNumber(json_data.getString("phone_no"));

                    arraylistUsersData.add(item);                   //Add to the master list
                }
            } catch (Exception e) {
                Utils.ignoreException(e);
            }
        }
    }

    /**
     * Hides the empty state and shows the list for every item, but adds the item to the adapter
     * only on an initial load.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem addItem, int loadType) {
        mlinearlayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        if (loadType == LOAD_DEFAULT)    //Initial load
        {
            mAdapterQuotations.addItem(addItem);
            // The adapter is set again for each added item; the recycler view is never given the
            // adapter if no accepted item arrives.
            mRecyclerView.setAdapter(mAdapterQuotations);

        }
    }

    /**
     * Switches the screen to the empty state: message, sad image and refresh button shown, list
     * hidden.
     */
    private void showMLinearInfoRefresh(final int msg_res_id,
                                        final boolean retry) {

        mTextView.setText(msg_res_id);
        mTextView.setVisibility(View.VISIBLE);

        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        // The no-internet image is hidden in both modes, including when retry is false.
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);

        // With retry false the given message is replaced by the no-internet text and the refresh
        // button is hidden again.
        if (!retry) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);

            btnRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the progress bar and empty layout when the fragment is destroyed.
        hidePDialog();
    }

    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Queues a GET for the given URL on the app-wide request queue; the response and error
     * callbacks both update the views.
     */
    private void getJobApplications(final String URL) {
        IbuildJsonObjectRequest jsArrayRequest = new IbuildJsonObjectRequest(Request.Method.GET, URL,
                false, null, false, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Utils.LogI(TAG, "Response: ", jsonObject);

                        try {
                            // Every network response is parsed as an initial load, so each reload
                            // replaces the list rather than appending.
                            processDefaultDataItems(jsonObject, LOAD_DEFAULT);
                        } catch (Exception e) {
                            // Here this refers to the anonymous listener, not the fragment, so the
                            // handler receives the listener along with the URL and response.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this
                                    , URL, jsonObject);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // On any Volley error the spinner is hidden and the no-applications message
                // appears with the refresh button shown.
                mProgressbar.setVisibility(View.GONE);
                showMLinearInfoRefresh(R.string.no_applications_found, true);
            }
        }) {
        };
        // Sets an initial timeout of zero milliseconds, with Volley's default retry count and
        // backoff multiplier.
        jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsArrayRequest);
    }

}
