/*
 * Shows the sub-projects of the project currently open in the session as a single-column list,
 * fetched with one GET request, plus an empty-state panel and a slide-up panel titled with the
 * events string. CreateView wires the views and listeners, then calls loadData, which shows the
 * spinner and queues the request built in getProjects. The response goes to processProjectsData,
 * which turns each "data" entry into a Projects_Model and adds it to discoverList and the adapter
 * through AddAllQuotationstoAdapter. Request errors and error code 1 both end in
 * showMLinearInfoFollowTopics. processUsersData separately fills arraylistUsersData from cached
 * user JSON held by the session.
 */
package global.ibuild.modules.projects_module.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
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
import global.ibuild.local_database.DAO;
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.projects_module.models.Projects_Model;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectsFragmentSUBPROJECTS extends IbuildFragment {

    /**
     * Log tag used when getProjects logs each raw response.
     */
    private static final String TAG = ProjectsFragmentSUBPROJECTS.class.getSimpleName();

    private ProjectsAppAdapter mAdapterProjects;


    private RecyclerView mRecyclerView;
    private ProgressBar mProgressbar;

    /**
     * Holds the parsed sub-projects. It is passed to the adapter's constructor and cleared on
     * every LOAD_DEFAULT response so a reload replaces the items instead of adding to them.
     */
    private List<DisplayableItem> discoverList = new ArrayList<DisplayableItem>();
    /**
     * Filled only by processUsersData from the session's cached user JSON, one entry per user
     * object.
     */
    private ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<A_Contractors_Model>();
    private ArrayList<A_Contractors_Model> arraylistArtistsData = new ArrayList<A_Contractors_Model>();


    private SessionManager session;

    private iBUILDTextView mTextView, mTextView2;
    private iBUILDButton btnRefresh;
    private LinearLayout mlinearlayout;
    private ImageView sadimg;
    private ImageView nointernetimg;

    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Load type 0 means a full reload: clear the list, then add each item to the adapter.
     * getProjects always passes this value, so the other branches in processProjectsData are never
     * reached from this class.
     */
    private int LOAD_DEFAULT = 0;


    /**
     * Static, so each CreateView overwrites it with the newest layout. The fade click listener
     * reads it when collapsing the panel.
     */
    private static SlidingUpPanelLayout mLayout;

    private static List<DisplayableItem> eventsListSlideUp = new ArrayList<DisplayableItem>();
    private static EventsAppAdapter mAdapterEventsSlideUp;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // The shared list layout holds the main list, the empty-state panel, the swipe container
        // and the slide-up panel, all looked up below.
        View rootView = inflater.inflate(R.layout.fragment_list_shared, container, false);
        // Keeps this fragment instance, and the fields it holds, across activity re-creation such
        // as rotation.
        setRetainInstance(true);

        DAO dao = new DAO(getActivity());

        session = SessionManager.session();

        mProgressbar = (ProgressBar) rootView.findViewById(R.id.fragment_list_progressbar);

        boolean isWifi = RssConnectionDetector.isConnectingToInternet(rootView.getContext());
        if (!isWifi) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }
        // A MULTIPLY filter with black tints the indeterminate spinner drawable dark.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);

        btnRefresh = (iBUILDButton) rootView.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) rootView.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) rootView.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) rootView.findViewById(R.id.fragment_list_emptyln);
        // Empty panel and refresh button start hidden; only showMLinearInfoFollowTopics makes the
        // panel visible.
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        // The typeface is loaded from assets once and reused for every text view and button here,
        // including those in the slide-up panel.
        String customFont = "fonts/ITC Franklin Gothic Book Cyrillic.ttf";
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), customFont);
        btnRefresh.setTypeface(typeface);
        mTextView.setTypeface(typeface);
        mTextView2.setTypeface(typeface);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);


        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                loadData();

            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
        // The list uses a single-column LinearLayoutManager.
        mRecyclerView.setLayoutManager(llm);

        // The adapter is built here but not attached. AddAllQuotationstoAdapter sets it on the
        // RecyclerView when the first item is added, so a response with no items leaves the list
        // without an adapter.
        mAdapterProjects = new ProjectsAppAdapter(mRecyclerView, discoverList, () -> {

            if (AppConfig.hasActiveInternetConnection(getContext())) {

            } else {
                Utils.doNothing();
            }
        }, getContext());


        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // The swipe spinner is stopped at once in both branches. A reload runs only when the
        // connection check passes, and loadData's own progress bar shows its progress.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {

            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);

                loadData();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                Utils.doNothing();
            }


        });


////////////////// SLIDE UP //////////////////////////////////
        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        ProgressBar mProgressbarSlideUp = (ProgressBar) rootView.findViewById(R.id.slide_up_progressbar);
        LinearLayout dragView = (LinearLayout) rootView.findViewById(R.id.dragView);
        LinearLayout mainTitleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        iBUILDButton mainTitle = (iBUILDButton) rootView.findViewById(R.id.main_title);
        iBUILDButton openAll_Button = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        RecyclerView mRecyclerViewSlideUpEMPLOYEES = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);


        mLayout.setAnchorPoint(.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });
        // Tapping the faded area outside the panel collapses it, using the static layout
        // reference.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });


        // The drag handle and header are shown with the events title.
        dragView.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.events);
        mainTitleLayout.setVisibility(View.VISIBLE);

        // The slide-up list gets only a layout manager here; no adapter is set on it in this
        // class.
        mRecyclerViewSlideUpEMPLOYEES.setAdapter(null);
        mRecyclerViewSlideUpEMPLOYEES.setHasFixedSize(true);

        LinearLayoutManager llmSlideUp = new LinearLayoutManager(rootView.getContext());
        mRecyclerViewSlideUpEMPLOYEES.setLayoutManager(llmSlideUp);

        ///    empty message show

        LinearLayout mLinearlayoutSlideUp = (LinearLayout) rootView.findViewById(R.id.slide_up_empty);
        iBUILDButton btnRefreshSlideUp = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        ImageView sadimageSlideUp = (ImageView) rootView.findViewById(R.id.sadimage_slideup);
        ImageView nointernetimgSlideUp = (ImageView) rootView.findViewById(R.id.nointernetimg_slideup);

        iBUILDTextView mTextViewSlideUp = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);

        mlinearlayout.setVisibility(View.GONE);

        mTextViewSlideUp.setTypeface(typeface);
        btnRefreshSlideUp.setTypeface(typeface);
        mainTitle.setTypeface(typeface);
        openAll_Button.setTypeface(typeface);

        //      CALLS //////////////////////////////////////////////////////////////////////

        loadData();

        // loadData only queues the request, so this parsing of cached users runs right away, on
        // the same call, before any response arrives.
        processUsersData();


        return rootView;
    }

    @SuppressWarnings("unchecked")
    private void loadData() {
        // Clearing the empty panel and showing the spinner first means a repeated load hides the
        // previous error message while it waits.
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        // One page with offset 0 and limit 10000. For a viewed project id 42 the URL is
        // PROJECTS_URL() + "/42/subprojects/?offset=0&limit=10000".
        getProjects(AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/subprojects" + "/?offset=0&limit=" + "10000");
    }

    @SuppressWarnings("unchecked")
    private void processProjectsData(JSONObject jObj, final int loadType) {


        // The spinner is hidden before any branch, so it is gone whether parsing succeeds, finds
        // nothing or throws.
        mProgressbar.setVisibility(View.GONE);

        try {

            int failureCode = Utils.getErrorCode(jObj);

            // Error code 1 shows the "no sub-projects" panel and skips parsing entirely. Any other
            // code goes on to read the "data" array.
            if (failureCode == 1) {

                showMLinearInfoFollowTopics(R.string.no_sub_projects_found, true, "", true);

            } else {

                if (loadType == LOAD_DEFAULT) {

                    discoverList.clear();

                }


                // Load type 2 asks the adapter to remove its null entry; nothing in this class
                // passes 2.
                if (loadType == 2) {
                    mAdapterProjects.removeItem(null);
                }


                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {

                    Utils.doNothing();

                }

                // Throws if "data" is missing or not an array. The outer catch then reports it and
                // hides both the spinner and the empty panel.
                JSONArray feedArray = jObj.getJSONArray("data");
                int currentModelCount = 0;

                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject jsonObject = null;
                    Projects_Model projects_Model = null;

                    // Per-item try: a malformed entry is reported with the loop state, including
                    // how many items were added so far, and skipped, and the loop goes on with the
                    // next index.
                    try {

                        jsonObject = feedArray.getJSONObject(i);

                        projects_Model = Projects_Model.fromJson(jsonObject, session);
                        discoverList.add(projects_Model);

                        AddAllQuotationstoAdapter(projects_Model, loadType);


                        currentModelCount++;

                    } catch (Exception e) {

                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, loadType,
                                failureCode, feedArray, currentModelCount, i,
                                jsonObject, projects_Model);

                        hidePDialog();

                    }

                }
            }


        } catch (Exception e) {

            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, loadType);

            hidePDialog();
        }

    }
    /**
     * Reads the session's cached user JSON. An empty string means there is nothing to parse. Any
     * exception, such as bad JSON or a missing key, stops the loop, and users added before the
     * failure stay in the list.
     */
    private void processUsersData() {

        boolean test = false;

        /*
         * checks if user data is empty or not
         */
        if (session.getAllUsersData().equals("") || session.getAllUsersData().equals("")) {
            test = false;
        } else {
            test = true;
        }

        /*
         * fetches data from the session & stores it into the list
         */
        if (test) {
            try {
                JSONArray feedArray = new JSONObject(session.getAllUsersData()).getJSONArray("data");

                for (int i = 0; i < feedArray.length(); i++) {

                    JSONObject jsonObject = feedArray.getJSONObject(i);
                    A_Contractors_Model aContractors_Model = new A_Contractors_Model();
                    // The id is read from the "uid" key through Utils.getBusinessID.
                    aContractors_Model.setId(Utils.getBusinessID(jsonObject, "uid"));
                    // Joins the two name parts with one space; values "A" and "B" give "A B".
                    // getString throws if either key is absent, which ends parsing.
                    aContractors_Model.setName(jsonObject.getString("first_name") + " " + jsonObject.getString("last_name"));
                    aContractors_Model.setEmail(jsonObject.getString("email"));
                    aContractors_Model.setphoneNumber(jsonObject.getString("phone_no"));

                    arraylistUsersData.add(aContractors_Model);

                }

            } catch (Exception ignored) {
                Utils.ignoreException(ignored);
            }

        }
    }

    /**
     * Only LOAD_DEFAULT adds to the adapter, and it hides the empty panel in case an earlier
     * failure had shown it.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem addMe, int loadType) {

        mlinearlayout.setVisibility(View.GONE);
        if (loadType == LOAD_DEFAULT) {
            mAdapterProjects.addItem(addMe);

            // Runs once per added item, so the RecyclerView is re-attached to the same adapter on
            // every item, not just the first.
            mRecyclerView.setAdapter(mAdapterProjects);

        }


    }

    /**
     * Fills and shows the empty-state panel with the sad image, hiding the no-internet image and
     * the refresh button. moreInfo is parsed as HTML, so an empty string leaves the second line
     * blank. Both callers pass true for both flags, so the first message stays as given.
     */
    private void showMLinearInfoFollowTopics(final int mString, final boolean mAddCloseButton,
                                             final String moreInfo, final boolean needsRefresh) {


        mTextView.setText(mString);
        mTextView2.setText(Html.fromHtml(moreInfo));
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);


        mlinearlayout.setVisibility(View.VISIBLE);

        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);


        if (!mAddCloseButton) {

            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }

        // This check runs last, so if both flags were false this text would replace the one set by
        // the previous branch.
        if (!needsRefresh) {

            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);

        }

    }

    /**
     * Hides the spinner and empty panel when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Hides the empty panel as well as the spinner, so calling it after a parse failure leaves the
     * screen with neither a message nor a spinner.
     */
    private void hidePDialog() {

        mlinearlayout.setVisibility(View.GONE);

        mProgressbar.setVisibility(View.GONE);

    }

    private void getProjects(final String endpoint) {

        // A GET with no body. Headers come from getHeaders on each send, so they use the session
        // state at that moment.
        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                endpoint, false, null, false, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Utils.LogI(TAG, "Response: ", response);

                try {

                    processProjectsData(response, LOAD_DEFAULT);

                } catch (Exception e) {
                    // Any exception thrown while processing is reported along with the endpoint
                    // and the raw response.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, endpoint, response);
                }
            }
        }, error -> {
            // A network or server error shows the same "no sub-projects" panel as error code 1, so
            // a failed request and an empty result look the same to the user.
            mProgressbar.setVisibility(View.GONE);
            showMLinearInfoFollowTopics(R.string.no_sub_projects_found, true, "", true);
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProjectsFragmentSUBPROJECTS.this);
            }

        };

        // Volley retry policy with a timeout argument of 0 and Volley's default retry count and
        // backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }


}
