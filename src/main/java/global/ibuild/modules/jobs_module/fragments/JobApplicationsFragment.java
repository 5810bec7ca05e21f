/*
 * Fetches the job applications selected by the session's list type and shows them in a list, with
 * a debounced search box and pull-to-refresh. onResume and search both go through loadData, which
 * builds a URL from the session. getJobApplications then sends one Volley GET that carries the
 * current searchQuery. The response goes to processDefaultDataItems, which turns each JSON entry
 * into a Job_Applications_Model, adds it to discoverList and the adapter, and then stamps the
 * total number of accepted applications onto every entry's job. An empty or failed result shows an
 * info panel, or a toast instead while a search query is active, through showMLinearInfoRefresh.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.modules.jobs_module.models.Job_Applications_Model;
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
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

public class JobApplicationsFragment extends IbuildFragment {

    private static final String TAG = "JobApplicationsFragment";
    private SessionManager session;
    private LinearLayout mlinearlayout;
    private ProgressBar mProgressbar;
    private RecyclerView mRecyclerView;
    /**
     * Backing list handed to the adapter; it is cleared before each default load and before each
     * search, so a reload replaces the entries rather than appending to them.
     */
    private List<DisplayableItem> discoverList = new ArrayList<>();

    private ProjectsAppAdapter mAdapterQuotations;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView sadimg, nointernetimg;
    private iBUILDTextView mTextView, mTextView2;
    private iBUILDButton btnRefresh;
    /**
     * Static fields are shared by every instance of this fragment; mLayout is reassigned each time
     * a view is created, so it points at the newest view's panel.
     */
    private static EventsAppAdapter mAdapterEventsSlideUp;
    private static SlidingUpPanelLayout mLayout;

    /**
     * Number of ACCEPTED applications in the last processed response; it is reset to 0 at the
     * start of each processing pass.
     */
    private int acceptedApplications = 0;

    private iBUILDEditText editTextSearch;
    private LinearLayout listSearchLayout;

    /**
     * The search that is currently waiting on the handler; each text change cancels it and
     * schedules a new one.
     */
    private Runnable workRunnable = null;

    /**
     * Load type meaning "replace the list"; it is the only type this class passes to loadData and
     * processDefaultDataItems.
     */
    private int LOAD_DEFAULT=0;
    /**
     * Stays null until the first search and then keeps the last typed text, so later refreshes and
     * onResume reloads still send that query.
     */
    private String searchQuery =null;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_shared, container, false);

        // Keeps this fragment instance across configuration changes, so fields such as
        // discoverList and searchQuery survive a rotation.
        setRetainInstance(true);
        session = SessionManager.session();
        // The session flag is reset to false every time this view is created.
        session.setIsHideSensitiveWorkerTimesheetDetails(false);

        mProgressbar = view.findViewById(R.id.fragment_list_progressbar);

        // The spinner is shown up front only when a connection is detected, but loadData shows it
        // again unconditionally once a load starts.
        if (RssConnectionDetector.isConnectingToInternet(view.getContext())) {
            mProgressbar.setVisibility(View.VISIBLE);
        } else {
            mProgressbar.setVisibility(View.GONE);
        }


        // Multiplying by black tints the indeterminate spinner black.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);

        btnRefresh = view.findViewById(R.id.fragment_list_refresh);
        sadimg = view.findViewById(R.id.sadimage);
        nointernetimg = view.findViewById(R.id.nointernetimg);
        mTextView = view.findViewById(R.id.fragment_list_inf);
        mTextView2 = view.findViewById(R.id.fragment_list_inf_two);

        editTextSearch = view.findViewById(R.id.editTextSearch);
        ImageView buttonSearch = view.findViewById(R.id.buttonSearch);
        listSearchLayout =  view.findViewById(R.id.searchlayout);

        mlinearlayout = view.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        Typeface myfontstyle = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");

        btnRefresh.setTypeface(myfontstyle);
        mTextView.setTypeface(myfontstyle);
        mTextView2.setTypeface(myfontstyle);

        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_mainview_fragment_list_layout);

        // Configure the refreshing colors
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // A pull triggers a default reload only when the connection check passes; in that case the
        // spinner is stopped before the request goes out. With no connection, no reload happens.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {

            // If there is an internet connection
            if(AppConfig.hasActiveInternetConnection(getContext())){
                // Turn off the refresh icon
                mSwipeRefreshLayout.setRefreshing(false);

                loadData(LOAD_DEFAULT, false, true);
                return;
            }

            // When there is no internet connection
            Utils.doNothing();
        });

        // Initialising the recycler view
        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter is built here but not attached to the RecyclerView; it is attached in
        // triggerSearch and in AddAllQuotationstoAdapter.
        mAdapterQuotations = new ProjectsAppAdapter(mRecyclerView, discoverList,() -> {
            if(AppConfig.hasActiveInternetConnection(getContext())){
                Utils.doNothing();
                return;
            }

            Utils.doNothing();
        },getContext());


        mLayout =  view.findViewById(R.id.sliding_layout);

        LinearLayout dragView =  view.findViewById(R.id.dragView);
        LinearLayout mainTitleLayout = view.findViewById(R.id.main_title_layout);
        iBUILDButton mainTitle = view.findViewById(R.id.main_title);
        iBUILDButton openAllButton = view.findViewById(R.id.open_all_Button);

        // initialization for recyclerview slideup
        RecyclerView recyclerViewSlideUp =  view.findViewById(R.id.my_recycler_view_slideup);

        // Sliding layout configuration
        mLayout.setAnchorPoint(0.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            public void onPanelSlide(View panel, float slideOffset) {

            }


            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {


            }


        });
        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });


        dragView.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.events);
        mainTitleLayout.setVisibility(View.VISIBLE);

        // The slide-up list gets a layout manager but no adapter, so it shows no rows.
        recyclerViewSlideUp.setAdapter(null);
        recyclerViewSlideUp.setHasFixedSize(true);
        recyclerViewSlideUp.setLayoutManager(new LinearLayoutManager(view.getContext()));
        iBUILDButton refreshButtonSlideUp =  view.findViewById(R.id.refresh_button_slideup);
        // Initialising text views
        iBUILDTextView messageOneSlideUp =  view.findViewById(R.id.message_one_slideup);
        mlinearlayout.setVisibility(View.GONE);
        messageOneSlideUp.setTypeface(myfontstyle);
        refreshButtonSlideUp.setTypeface(myfontstyle);
        mainTitle.setTypeface(myfontstyle);
        openAllButton.setTypeface(myfontstyle);

        buttonSearch.setOnClickListener(new IbuildClickListener(this, buttonSearch) {
            @Override
            public void Click(View v) {
                triggerSearch();
            }
        });

        // Bound to the main looper, so the delayed triggerSearch runs on the UI thread and can
        // touch views.
        Handler handler = new Handler(Looper.getMainLooper());
        editTextSearch.addTextChangedListener(new TextWatcher() {

            private final long DELAY = 500; // milliseconds

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Cancelling the pending search before posting a new one debounces typing. For
                // example, if "abc" is typed within 500 ms, only one search runs, 500 ms after the
                // "c".
                handler.removeCallbacks(workRunnable);

                workRunnable = JobApplicationsFragment.this::triggerSearch;
                handler.postDelayed(workRunnable, DELAY);
            }
        });


        return view;

    }

    /// Triggers search
    private void triggerSearch(){

        // Empties the list and the adapter before the query is read, so results from the previous
        // query don't stay visible while the new request is in flight.
        discoverList.clear();
        mAdapterQuotations.resetItems(discoverList);
        mRecyclerView.setAdapter(mAdapterQuotations);
        searchQuery = editTextSearch.getText().toString();

        loadData(LOAD_DEFAULT, true, true);
    }

    private void loadData( final int loadType, Boolean isSearch, Boolean isLoadedPriorData) {

        // Hides any earlier empty-state panel and shows the spinner for the new request.
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);

        // JOBS is only a fallback; each listed session type replaces it. For example, BYJOB with
        // job id 42 gives JOB_APPLICATIONS() +
        // "/?job_id=42&return_joined=Jobs&offset=0&limit=1000000", which asks for everything in a
        // single page starting at offset 0.
        String jobsURL = AppConfig.JOBS();
        switch(session.getTypeOfJobApplicationsListToShow()){
            case ALL:{
                jobsURL=AppConfig.JOB_APPLICATIONS();
                break;
            }
            case BYPROJECT:{
                jobsURL=AppConfig.JOB_APPLICATIONS()+"/?project_id="+session.getProjectBeingViewedID()+"&return_joined=Jobs&offset=0&limit=1000000";
                break;
            }
            case BYUSER:{
                jobsURL=AppConfig.JOB_APPLICATIONS()+"/?user_id="+session.getUserId()+"&return_joined=Jobs&offset=0&limit=1000000";
                break;
            }
            case BYJOB:{
                jobsURL=AppConfig.JOB_APPLICATIONS()+"/?job_id="+session.getJobBeingViewed_ID()+"&return_joined=Jobs&offset=0&limit=1000000";
                break;
            }
            case BYBUSINESS:{
                jobsURL = AppConfig.JOB_APPLICATIONS() + "/?jobs.business_id=" + session.getBusinessLoggedInId() + "&return_joined=Jobs&offset=0&limit=1000000";
                break;
            }

            case UNKNOWN:{
                jobsURL=AppConfig.JOB_APPLICATIONS();
                break;
            }
        }



        getJobApplications(jobsURL);


    }

    //Process
    private void processDefaultDataItems(JSONObject rawdata, final int loadType) {

        // Resetting the counter here keeps totals from building up across reloads and searches.
        acceptedApplications = 0;
        mProgressbar.setVisibility(View.GONE);

        try {

            // If the response check fails, no entries are added, and the empty-state panel (or the
            // search toast) is shown.
            if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())){
                listSearchLayout.setVisibility(View.VISIBLE);

                // Checking the load type
                if(loadType==LOAD_DEFAULT) {
                    discoverList.clear();
                }

                if(loadType==2) {
                    mAdapterQuotations.removeItem(null);
                }

                JSONArray array = rawdata.getJSONArray("data");

                for (int i = 0; i < array.length(); i++) {

                    // Current application item
                    JSONObject current_item = null;
                    // Each entry is parsed in its own try block, so one bad entry is reported and
                    // the loop moves on. If Utils.unattached reports the error, the method returns
                    // at once and skips the accepted-count pass and the empty check.
                    try {

                        current_item = array.getJSONObject(i);
                        Job_Applications_Model r = Job_Applications_Model.fromJson(current_item);

                        if(r.getStatus() == JobApplicationStatus.ACCEPTED)
                            acceptedApplications++;

                        // Hours worked for this application
                        Integer hoursWorked = Utils.getHoursWorked(current_item);
                        if(hoursWorked != null){
                            r.setSkillHoursWorked(getString(R.string.hours_with_arg, Integer.toString(hoursWorked)));
                        }else{
                            r.setSkillHoursWorked(getString(R.string.hours_none));
                        }

                        discoverList.add(r);
                        AddAllQuotationstoAdapter(r, loadType);
                    }  catch (Exception e) {
                        hidePDialog();
                        if(Utils.unattached(e)) return;
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, loadType, array, i, current_item);
                    }

                }

                // This runs as a second pass because the total is known only after the whole array
                // has been counted. Every application's job gets the same number; for example, 3
                // entries with 2 accepted set each job's value to 2.
                for(DisplayableItem item: discoverList){
                    if(item instanceof Job_Applications_Model){
                        ((Job_Applications_Model) item).getJob().setAcceptedApplications(acceptedApplications);
                    }
                }
            }else{
                showMLinearInfoRefresh(R.string.no_applications_found, true);
            }

        } catch (Exception e) {
            hidePDialog();
            if(Utils.unattached(e)) return;
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, loadType);
        }


        // This also covers the case where the outer catch fired before any entry was added.
        if(discoverList.size()==0) {
            showMLinearInfoRefresh(R.string.no_applications_found, true);
        }

    }

    /**
     * Adds data to the adapter
     * @param addItem
     * @param loadType
     */
    private void AddAllQuotationstoAdapter(DisplayableItem addItem, int loadType){

        // Only default loads push into the adapter, and the adapter is set on the RecyclerView
        // again after each added item.
        mlinearlayout.setVisibility(View.GONE);

        if (loadType==LOAD_DEFAULT) {
            mAdapterQuotations.addItem(addItem);
            mRecyclerView.setAdapter(mAdapterQuotations);
        }

    }



    //empty list
    private void showMLinearInfoRefresh(final int msg, final boolean info) {

        // While a search is active, an empty result shows a toast and keeps the search bar visible
        // instead of replacing the screen with the panel, so the user can change the query.
        if(searchQuery!=null &&searchQuery.length()>0){
            Utils.toast(getActivity(), R.string.sorry__no_search_item_found_);
            listSearchLayout.setVisibility(View.VISIBLE);
            mlinearlayout.setVisibility(View.GONE);
            return;
        }
        // With no active search, the search bar is hidden, and the sad image, the message and the
        // refresh button are shown.
        listSearchLayout.setVisibility(View.GONE);
        mTextView.setText(msg);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);

        // With info set to false, the message becomes the no-internet text and the refresh button
        // is hidden; every call in this class passes true.
        if (info== false) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the spinner and the info panel when the fragment is destroyed.
        hidePDialog();
    }

    //hidedialog
    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    private void getJobApplications(final String url) {

        Utils.LogI("APPLICATIONS URL", url);

        // Sends the URL together with searchQuery. A success goes to processDefaultDataItems as a
        // default load, and an error hides the spinner and shows the empty-state handling.
        IbuildJsonObjectRequest mJsonObjectRequest = new IbuildJsonObjectRequest(com.android.volley.Request.Method.GET,
                url,
                true,
                searchQuery,
                false,
                null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogI(TAG, "Response: ", response);
                        try {
                            processDefaultDataItems(response, LOAD_DEFAULT);
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response);
                        }
                    }
                }, error -> {
                    hidePDialog();
                    showMLinearInfoRefresh(R.string.no_applications_found, true);
                }) {
        };
        // The retry policy uses an initial timeout of 0 ms, at most one retry and Volley's default
        // backoff multiplier.
        mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(mJsonObjectRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the screen refreshes the list with the last
        // query still applied.
        loadData(LOAD_DEFAULT, false, false);
    }
}
