/*
 * Shows the signed-in user's accepted job applications as a vertical list, with swipe-to-refresh,
 * an empty-or-error panel with a refresh button, and a slide-up panel titled with the events
 * string whose list is given no adapter here. CreateView finds and styles the views, parses the
 * cached users JSON from the session, then calls loadData. loadData shows the progress bar and
 * calls getJobApplications, whose Volley response goes to processDefaultDataItems. That method
 * rebuilds discoverList from the accepted items and feeds them to the adapter. mProgressbar and
 * mlinearlayout are shared display state, toggled by nearly every method.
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

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.jobs_module.models.Approved_Jobs_Model;
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.shared_files.ID;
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

public class WorkerJobsFragment extends IbuildFragment {



    private static final String TAG = "WorkerJobsFragment";
    /**
     * Rows currently shown in the main list; cleared on each default load, then refilled with one
     * Approved_Jobs_Model per accepted application.
     */
    private List<DisplayableItem> discoverList = new ArrayList<>();
    /**
     * Filled once per view creation by processUsersData from the session's cached users JSON.
     */
    private ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<>();
    private ArrayList<A_Contractors_Model> arraylistArtistsData = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ProjectsAppAdapter mAdapterQuotations;
    private SessionManager session;
    private ProgressBar mProgressbar;
    private iBUILDButton btnRefresh;
    private ImageView sadimg, nointernetimg;
    private iBUILDTextView mTextView, mTextView2;
    private LinearLayout mlinearlayout;
    /**
     * Load state meaning a full reload: processDefaultDataItems clears discoverList, and
     * AddAllQuotationstoAdapter only adds rows in this state.
     */
    private int LOAD_DEFAULT = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static, so the panel reference is shared by every instance of this fragment and outlives any
     * single view.
     */
    private static SlidingUpPanelLayout mLayout;
    private static EventsAppAdapter mAdapterEventsSlideUp;


    @Override
    public View CreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View setRV = inflater.inflate(R.layout.fragment_list_shared, container, false);

        // Keeps this fragment instance, and so discoverList and the other fields, across
        // configuration changes such as rotation.
        setRetainInstance(true);

        DAO dao = new DAO(getActivity());

        session = SessionManager.session();

        mProgressbar = (ProgressBar) setRV.findViewById(R.id.fragment_list_progressbar);

        // The progress bar starts visible only when a connection is detected.
        if (!RssConnectionDetector.isConnectingToInternet(setRV.getContext())) {

            mProgressbar.setVisibility(View.GONE);

        } else {

            mProgressbar.setVisibility(View.VISIBLE);
        }

        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
        btnRefresh = (iBUILDButton) setRV.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) setRV.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) setRV.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) setRV.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) setRV.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) setRV.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        Typeface normalFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(normalFont);
        mTextView.setTypeface(normalFont);
        mTextView2.setTypeface(normalFont);
        mRecyclerView = (RecyclerView) setRV.findViewById(R.id.my_recycler_view);
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View view) {
                loadData();
            }
        });
        mRecyclerView = (RecyclerView) setRV.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        StaggeredGridLayoutManager StaggeredLly = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(setRV.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter is built with the same discoverList; the callback given to it only checks
        // connectivity and takes no action either way.
        mAdapterQuotations = new ProjectsAppAdapter(mRecyclerView, discoverList, () -> {
            if (!AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            }
        }, getContext());

        mSwipeRefreshLayout = (SwipeRefreshLayout) setRV.findViewById(
                R.id.swipe_mainview_fragment_list_layout);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // When online, the swipe spinner is stopped at once and loadData shows the fragment's own
        // progress bar instead; when offline, nothing is called, so the spinner state is left as
        // is.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                loadData();
            } else {
                Utils.doNothing();
            }
        });

        mLayout = (SlidingUpPanelLayout) setRV.findViewById(R.id.sliding_layout);

        ProgressBar slideUpProgressBarSlideUp = (ProgressBar) setRV.findViewById(R.id.slide_up_progressbar);


        LinearLayout dragView = (LinearLayout) setRV.findViewById(R.id.dragView);
        LinearLayout mainTitleLayout = (LinearLayout) setRV.findViewById(R.id.main_title_layout);
        iBUILDButton mainTitle = (iBUILDButton) setRV.findViewById(R.id.main_title);
        iBUILDButton openAllButton = (iBUILDButton) setRV.findViewById(R.id.open_all_Button);
        // This local variable shadows the field and holds the slide-up panel's list, not the main
        // list.
        RecyclerView mRecyclerView = (RecyclerView) setRV.findViewById(R.id.my_recycler_view_slideup);

        mLayout.setAnchorPoint(0.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });

        // Tapping the faded area outside the open panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });


        dragView.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.events);
        mainTitleLayout.setVisibility(View.VISIBLE);
        // The slide-up list starts with no adapter, so it shows nothing until one is attached.
        mRecyclerView.setAdapter(null);


        mRecyclerView.setHasFixedSize(true);


        LinearLayoutManager layoutManagerSlideUp = new LinearLayoutManager(setRV.getContext());

        mRecyclerView.setLayoutManager(layoutManagerSlideUp);

        LinearLayout mlinearlayoutSlideUp = (LinearLayout) setRV.findViewById(R.id.slide_up_empty);

        iBUILDButton btnRefreshSlideUp = (iBUILDButton) setRV.findViewById(R.id.refresh_button_slideup);
        ImageView sadimgSlideUp = (ImageView) setRV.findViewById(R.id.sadimage_slideup);
        ImageView nointernetimgSlideUp = (ImageView) setRV.findViewById(R.id.nointernetimg_slideup);
        iBUILDTextView mTextViewSlideUp = (iBUILDTextView) setRV.findViewById(R.id.message_one_slideup);
        mlinearlayout.setVisibility(View.GONE);


        mTextViewSlideUp.setTypeface(normalFont);
        btnRefreshSlideUp.setTypeface(normalFont);
        mainTitle.setTypeface(normalFont);
        openAllButton.setTypeface(normalFont);

        // Runs before loadData, so arraylistUsersData is filled before any request is sent.
        processUsersData();

        loadData();

        return setRV;

    }

    /**
     * Shared entry point for the first load, the refresh button and swipe refresh; it hides the
     * empty panel and shows progress, and the result arrives asynchronously through
     * getJobApplications' callbacks.
     */
    private void loadData() {

        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        getJobApplications();
    }

    /**
     * Parses the response's "data" array; load_state chooses between a full reload (LOAD_DEFAULT)
     * and other states, and the shown caller only passes LOAD_DEFAULT.
     */
    private void processDefaultDataItems(JSONObject mJSONObject, final int load_state) {

        // Hidden before parsing so that the progress bar goes away whether the response is good,
        // rejected or fails to parse.
        mProgressbar.setVisibility(View.GONE);
        try {
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(mJSONObject, AppController.getAppContext())) {
                if (load_state == LOAD_DEFAULT) {
                    discoverList.clear();
                }

                // State 2 first removes a null item from the adapter before appending.
                if (load_state == 2) {
                    mAdapterQuotations.removeItem(null);
                }
                JSONArray discoverDataArray = mJSONObject.getJSONArray("data");
                // Example: three items whose statuses map to ACCEPTED, another status and ACCEPTED
                // give two entries in discoverList and two adapter rows; the middle one is
                // dropped.
                for (int i = 0; i < discoverDataArray.length(); i++) {
                    JSONObject mObject = null;
                    ID.Job jobID = null;
                    try {
                        mObject = discoverDataArray.getJSONObject(i);

                        // jobID is read only so it can be passed to the error handler if this item
                        // fails.
                        jobID = Utils.getJobID(mObject, "job_id");

                        Approved_Jobs_Model mProjectsl = Approved_Jobs_Model.fromJson(mObject);
                        // Overrides any avatar set by fromJson, but only when the key is present.
                        if (AppConfig.isKeyInJsonObject("avatar_url", mObject)) {
                            mProjectsl.setAvatar_url(mObject.getString("avatar_url"));
                        }

                        JobApplicationStatus status = JobApplicationStatus.get(Utils.getString(mObject, "status"));

                        if (status == JobApplicationStatus.ACCEPTED) {
                            discoverList.add(mProjectsl);
                            AddAllQuotationstoAdapter(mProjectsl, load_state);
                        }
                    } catch (Exception e) {
                        // A bad item is reported and skipped, and the loop goes on with the next
                        // index; hidePDialog also hides the empty panel here.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, mJSONObject, load_state, discoverDataArray, i, mObject, jobID);
                        hidePDialog();
                    }
                }
            } else {
                showMLinearInfoRefresh(R.string.no_applications_found, true);
            }


        } catch (Exception e) {
            // Reached for failures outside the item loop, such as a missing "data" array; since a
            // default load has already cleared discoverList, the empty check below then shows the
            // no-applications panel.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, mJSONObject, load_state);
            hidePDialog();
        }


        // Covers both an empty array and one with no accepted items, which look the same to the
        // user.
        if (discoverList.size() == 0) {
            showMLinearInfoRefresh(R.string.no_applications_found, true);
        }
    }

    /**
     * Reads the session's users JSON, expected as {"data":[...]} with uid, first_name, last_name,
     * email and phone_no. The name is first_name and last_name joined with one space. A failing
     * item stops the loop, but models added before it are kept.
     */
    private void processUsersData() {
        boolean is_user_already_loaded = !session.getAllUsersData().equals("") && !session.getAllUsersData().equals("");


        if (is_user_already_loaded) {
            try {
                JSONObject userObject = new JSONObject(session.getAllUsersData());
                JSONArray dataArray = userObject.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); ++i) {
                    JSONObject mObject = dataArray.getJSONObject(i);
                    A_Contractors_Model mContractorlData = new A_Contractors_Model();


                    mContractorlData.setId(Utils.getBusinessID(mObject, "uid"));
                    mContractorlData.setName(mObject.getString("first_name") + " " + mObject.getString("last_name"));
                    mContractorlData.setEmail(mObject.getString("email"));
                    mContractorlData.setphoneNumber(mObject.getString("phone_no"));

                    arraylistUsersData.add(mContractorlData);
                }
            } catch (Exception e) {
                Utils.ignoreException(e);
            }

        }

    }

    /**
     * Only LOAD_DEFAULT adds to the adapter; other states leave rows only in discoverList.
     * setAdapter runs on every added item, so the same adapter is attached again each time.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem addItem, int showLoading) {

        mlinearlayout.setVisibility(View.GONE);

        if (showLoading == LOAD_DEFAULT) {
            mAdapterQuotations.addItem(addItem);
            mRecyclerView.setAdapter(mAdapterQuotations);

        }
    }


    /**
     * With even_expired true, shows textdesc with the refresh button. With false, it replaces the
     * text with the no-internet string and hides the button. The sad image stays shown and
     * nointernetimg stays hidden in both cases; every shown caller passes true.
     */
    private void showMLinearInfoRefresh(final int textdesc, final boolean even_expired) {
        mTextView.setText(textdesc);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (!even_expired) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Hides both the progress bar and the empty panel; used on teardown and after per-item or
     * whole-response parse failures.
     */
    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);

    }


    private void getJobApplications() {
        // The server is asked for accepted applications of the session user, with Jobs and Users
        // joined and a limit of 10000; processDefaultDataItems still checks each item's status.
        String endpoint = AppConfig.JOB_APPLICATIONS() + "/?user_id=" + session.getUserId()
                + "&jobs_applications.status=accepted&return_joined=Jobs,Users&limit=10000";


        Utils.LogI("APPLICATIONS URL", endpoint);

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET,
                endpoint, false, null, false, null,
                mJobsObject -> {
                    Utils.LogI(TAG, "Response: ", mJobsObject);
                    processDefaultDataItems(mJobsObject, LOAD_DEFAULT);

                }, error -> {
            // error in getting json
            mProgressbar.setVisibility(View.GONE);
            // Any request error shows the same no-applications panel with a refresh button as an
            // empty result does.
            showMLinearInfoRefresh(R.string.no_applications_found, true);
        }) {

        };


        // Sets a 0 ms initial timeout, one retry and a backoff multiplier of 1.0.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Queued on the app-wide request queue; nothing cancels it when the fragment is destroyed,
        // so callbacks may still run afterwards.
        AppController.getInstance().addToRequestQueue(strReq);

    }
}
