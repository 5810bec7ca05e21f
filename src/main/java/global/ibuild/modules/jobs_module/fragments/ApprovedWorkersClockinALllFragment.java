/*
 * Shows the job applications whose status is accepted as a list, with an empty or no-connection
 * state and a slide-up panel. CreateView wires the views, reads cached user data from the session
 * and calls loadData. loadData picks a job-applications URL from the session's list type and hands
 * it to getJobApplications. That Volley response goes to processDefaultDataItems, which rebuilds
 * discoverList and adds each accepted row to ProjectsAppAdapter through AddAllQuotationstoAdapter.
 * When the response is bad or has no accepted rows, it shows the empty view through
 * showMLinearInfoRefresh. Pull-to-refresh reruns loadData while online.
 */
package global.ibuild.modules.jobs_module.fragments;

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

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.modules.jobs_module.models.Approved_Workers_Model_Clocking;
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

public class ApprovedWorkersClockinALllFragment extends IbuildFragment {
    private static final String TAG = ApprovedWorkersClockinALllFragment.class.getSimpleName();
    /**
     * Static, so the panel reference is shared by all instances of this fragment and is replaced
     * on each CreateView.
     */
    private static SlidingUpPanelLayout mLayout;
    private iBUILDTextView mTextView;
    private iBUILDTextView mTextView2;
    private LinearLayout mlinearlayout;
    private ProgressBar mProgressbar;
    private RecyclerView mRecyclerView;
    private ProjectsAppAdapter mAdapterQuotations;
    /**
     * Holds the rows parsed from the latest response. Its size decides whether the empty view is
     * shown after parsing.
     */
    private List<DisplayableItem> discoverList = new ArrayList<DisplayableItem>();
    private SessionManager session;
    private iBUILDButton btnRefresh;
    private ImageView sadimg;
    private ImageView nointernetimg;
    /**
     * Filled only by processUsersData from the users JSON cached in the session.
     */
    private ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<A_Contractors_Model>();
    private ArrayList<A_Contractors_Model> arraylistArtistsData = new ArrayList<A_Contractors_Model>();
    /**
     * loadType value for a normal load. The javadoc on processDefaultDataItems gives 2 for load
     * more.
     */
    private int LOAD_DEFAULT = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private static EventsAppAdapter mAdapterEventsSlideUp;


    public ApprovedWorkersClockinALllFragment() {
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View new_view = inflater.inflate(R.layout.fragment_list_shared,
                container, false);
        // Keeps this fragment instance across configuration changes, so fields such as
        // discoverList survive while the views are inflated again.
        setRetainInstance(true);

        session = SessionManager.session();
        // Clears any business id left in the session by an earlier screen before this list is
        // loaded.
        session.setBusinessBeingViewedId(null);
        mProgressbar = (ProgressBar) new_view
                .findViewById(R.id.fragment_list_progressbar);
        // The spinner shows at once only when a connection is found. Offline it stays hidden, and
        // loadData shows it again later.
        if (!RssConnectionDetector.isConnectingToInternet(new_view.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }
        // Tints the indeterminate spinner black by multiplying its colours with 0xFF000000.
        mProgressbar.getIndeterminateDrawable().setColorFilter(
                0xFF000000, PorterDuff.Mode.MULTIPLY);

        btnRefresh = (iBUILDButton) new_view
                .findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) new_view.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) new_view.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) new_view
                .findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) new_view
                .findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) new_view
                .findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        Typeface myFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(myFont);
        mTextView.setTypeface(myFont);
        mTextView2.setTypeface(myFont);
        mRecyclerView = (RecyclerView) new_view
                .findViewById(R.id.my_recycler_view);

        btnRefresh.setOnClickListener(new IbuildClickListener(this,btnRefresh) {
            @Override
            public void Click(View v) {
            }
        });

        mRecyclerView = (RecyclerView) new_view
                .findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        final StaggeredGridLayoutManager gaggeredGridLayoutManager = new StaggeredGridLayoutManager(
                2, StaggeredGridLayoutManager.VERTICAL);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                new_view.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is built once here but attached to the RecyclerView only when the first
        // accepted row is added.
        mAdapterQuotations = new ProjectsAppAdapter(mRecyclerView,
                discoverList, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            } else {
                Utils.doNothing();
            }
        }, getContext());

        mSwipeRefreshLayout = (SwipeRefreshLayout) new_view.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // Online pulls stop the spinner and reload through loadData. Offline pulls are ignored.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                loadData();
            } else {
                Utils.doNothing();
            }
        });


        //region [Slide Up Panel Code Area]
        mLayout = (SlidingUpPanelLayout) new_view.findViewById(R.id.sliding_layout);
        RecyclerView my_recycler_view_slidup = (RecyclerView) new_view.findViewById(R.id.my_recycler_view_slideup);
        LinearLayout dragView = (LinearLayout) new_view.findViewById(R.id.dragView);
        LinearLayout main_linear_layout = (LinearLayout) new_view.findViewById(R.id.main_title_layout);
        iBUILDButton event_title = (iBUILDButton) new_view.findViewById(R.id.main_title);

        // The panel's anchor point is set at 0.9 of its height.
        mLayout.setAnchorPoint(0.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        // Tapping the faded area behind an open panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this,mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        dragView.setVisibility(View.VISIBLE);
        event_title.setText(R.string.events);
        main_linear_layout.setVisibility(View.VISIBLE);

        my_recycler_view_slidup.setAdapter(null);
        my_recycler_view_slidup.setHasFixedSize(true);

        final LinearLayoutManager mLayoutManager_slideup = new LinearLayoutManager(
                new_view.getContext());
        my_recycler_view_slidup.setLayoutManager(mLayoutManager_slideup);

        // These locals shadow the btnRefresh and mTextView fields. They are the slide-up panel's
        // own button and message, and the fields keep the main list's views.
        iBUILDButton btnRefresh = new_view
                .findViewById(R.id.refresh_button_slideup);
        iBUILDTextView mTextView = new_view
                .findViewById(R.id.message_one_slideup);
        mlinearlayout.setVisibility(View.GONE);

        mTextView.setTypeface(myFont);
        btnRefresh.setTypeface(myFont);
        event_title.setTypeface(myFont);
        iBUILDButton open_Button = (iBUILDButton) new_view.findViewById(R.id.open_all_Button);
        open_Button.setTypeface(myFont);
        //endregion

        processUsersData();
        // processUsersData runs first, so the cached user list is parsed before the applications
        // request is sent.
        loadData();
        return new_view;

    }


    /**
     * Method to load data based on settings chosen
     */
    private void loadData() {
        // The empty view is hidden and the spinner shown until the response or error handler
        // decides what to display.
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        String url = AppConfig.JOBS();
        // The list type stored in the session picks the filter. For example, BYPROJECT with
        // project id 12 gives JOB_APPLICATIONS() + "/?project_id=12". ALL and UNKNOWN both use the
        // unfiltered endpoint, and any other value keeps AppConfig.JOBS().
        switch (session.getTypeOfJobApplicationsListToShow()) {
            case ALL:
                url = AppConfig.JOB_APPLICATIONS();
                break;
            case UNKNOWN:
                url = AppConfig.JOB_APPLICATIONS();
                break;
            case BYPROJECT:
                url = AppConfig.JOB_APPLICATIONS() + "/?project_id=" + session.getProjectBeingViewedID();
                break;
            case BYUSER:
                url = AppConfig.JOB_APPLICATIONS() + "/?user_id=" + session.getUserId();
                break;
            case BYJOB:
                url = AppConfig.JOB_APPLICATIONS() + "/?job_id=" + session.getJobBeingViewed_ID();
                break;
            case BYBUSINESS:
                url = AppConfig.JOB_APPLICATIONS() + "/?jobs.business_id=" + session.getBusinessLoggedInId();
                break;
        }

        getJobApplications(url);
    }

    /**
     * loadType - 0 default load, 2 - load more
     * Method to parse the JSON returned and clear the discoverList, and populate
     * with the accepted workers from the array
     */
    private void processDefaultDataItems(JSONObject rawdata, int loadType) {
        // The spinner is hidden first, so every path below, good, bad or failing, ends without it.
        mProgressbar.setVisibility(View.GONE);
        JSONArray array = null;
        try {
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {
                if (loadType == LOAD_DEFAULT) {
                    discoverList.clear();
                }
                // For a load of type 2, the adapter's null entry is removed before new rows
                // arrive.
                if (loadType == 2) {
                    mAdapterQuotations.removeItem(null);
                }

                // discoverList is cleared again here whatever loadType is, so it only ever holds
                // the rows from this response.
                discoverList.clear();
                array = rawdata.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject adJSON = null;
                    // Each row has its own try, so a row with a missing or bad field is logged and
                    // skipped while later rows are still parsed.
                    try {
                        adJSON = array.getJSONObject(i);

                        Approved_Workers_Model_Clocking clocking = new Approved_Workers_Model_Clocking();
                        clocking.setId(Utils.getJobApplicationID(adJSON, "id"));
                        clocking.setUserId(Utils.getUserID(adJSON, "user_id"));
                        clocking.setFirstName(adJSON.getString("first_name"));
                        clocking.setCreatedAt(Utils.getDate(adJSON, "created_at"));
                        clocking.setJobId(Utils.getJobID(adJSON, "job_id"));
                        clocking.setJobTitle(adJSON.getString("job_title"));
                        clocking.setLastName(adJSON.getString("last_name"));
                        clocking.setStatus(JobApplicationStatus.get(adJSON.getString("status")));
                        clocking.setSurname(adJSON.getString("surname"));
                        // Defaults the avatar URL, then overwrites it only when the key exists, so
                        // a missing avatar_url does not throw like the other getString calls.
                        clocking.setAvatar_url("");
                        if (AppConfig.isKeyInJsonObject("avatar_url", adJSON))
                            clocking.setAvatar_url(adJSON.getString("avatar_url"));

                        clocking.setAvatar_default(Utils.getString(adJSON, "avatar_default"));
                        final String status = Utils.getString(adJSON, "status");


                        //region [Add only accepted workers]
                        if (JobApplicationStatus.get(status) == JobApplicationStatus.ACCEPTED) {
                            discoverList.add(clocking);
                            AddAllQuotationstoAdapter(clocking, loadType);
                        }
                        //endregion [Add only accepted workers]
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, loadType, array, i, adJSON);
                        hidePDialog();
                    }
                }
            } else {
                // A response that is not good shows the no-applications view with the refresh
                // button.
                mProgressbar.setVisibility(View.GONE);
                mlinearlayout.setVisibility(View.VISIBLE);
                showMLinearInfoRefresh(R.string.no_applications_found, true);
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, loadType);
            hidePDialog();
        }

        // Runs after every path, including exceptions. If no accepted row was added, the empty
        // view is shown even when hidePDialog has just hidden it.
        if (discoverList.size() == 0) {
            mProgressbar.setVisibility(View.GONE);
            mlinearlayout.setVisibility(View.VISIBLE);
            showMLinearInfoRefresh(R.string.no_applications_found, true);
        }
    }


    private void processUsersData() {

        boolean gotUserData = false;

        // Parsing only starts when the session holds non-empty cached user data.
        if (!session.getAllUsersData().equals("")
                && !session.getAllUsersData().equals("")) {
            gotUserData = true;
        }

        if (gotUserData) {
            JSONObject adJSON = null;
            try {
                JSONObject obj = new JSONObject(session.getAllUsersData());
                JSONArray journeysArray = obj.getJSONArray("data");
                for (int i = 0; i < journeysArray.length(); i++) {

                    adJSON = journeysArray.getJSONObject(i);

                    A_Contractors_Model contractorsOBJ = new A_Contractors_Model();
                    contractorsOBJ.setId(Utils.getBusinessID(adJSON, "uid"));
                    // The display name is first_name and last_name joined by one space. A row
                    // missing either key throws and ends the loop.
                    contractorsOBJ.setName(adJSON.getString("first_name") + " " + adJSON.getString("last_name"));
                    contractorsOBJ.setEmail(adJSON.getString("email"));
                    contractorsOBJ.setphoneNumber(adJSON.getString("phone_no"));

                    arraylistUsersData.add(contractorsOBJ);
                }

            } catch (Exception e) {
                // Any failure stops parsing at that row. Rows added before it stay in
                // arraylistUsersData.
                Utils.ignoreException(e);
            }
        }
    }


    private void AddAllQuotationstoAdapter(DisplayableItem addItem,
                                           int loadType) {
        mlinearlayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // Each call makes the list visible. The item is added and the adapter attached only for a
        // default load, so other load types just change visibility.
        if (loadType == LOAD_DEFAULT) {
            mAdapterQuotations.addItem(addItem);
            mRecyclerView.setAdapter(mAdapterQuotations);
        }

    }

    /**
     * With info true, the given message and the refresh button are shown. With info false, the
     * text becomes the no-internet message and the button is hidden. In both cases the list is
     * hidden and the sad image shown.
     */
    private void showMLinearInfoRefresh(final int msg, final boolean info) {
        mTextView.setText(msg);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        if (!info) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the empty view and spinner as the fragment is destroyed.
        hidePDialog();
    }


    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }



    private void getJobApplications(final String url) {
        // Sent without a search term. The error listener shows the empty or no-connection state.
        IbuildJsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.GET, url, false, null, false, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "Response: ", response);
                try {
                    processDefaultDataItems(response, LOAD_DEFAULT);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this,url, response);
                }
            }
        }, error -> {
            mProgressbar.setVisibility(View.GONE);
            showMLinearInfoRefresh(R.string.no_applications_found,
                    RssConnectionDetector.isConnectingToInternet(AppController.getAppContext()));
        }) {

        };

        // Same Volley policy as the other fragments: initial timeout of 0 ms, one retry, backoff
        // multiplier 1.0. The request is queued with no tag.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0,
                1, 1.0f));
        AppController.getInstance().addToRequestQueue(jsonReq);
    }
}
