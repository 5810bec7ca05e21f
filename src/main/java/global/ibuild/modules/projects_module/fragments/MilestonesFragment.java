/*
 * Shows the milestones of the project held in the session as a paged, searchable list, and offers
 * a slide-up form plus a button that opens MilestoneCreationActivity. CreateView wires
 * swipe-to-refresh, a refresh button, a search box debounced by 500 ms and an adapter whose
 * load-more callback advances currentPageNumber; each path ends in getMilestonesList.
 * getMilestonesList sends a Volley GET for the session's project and passes the JSON reply to
 * processMilestonesData, which builds Milestones_Model entries with their BOQ sections and
 * products. These paths share itemsListMain, currentPageNumber, searchQuery and moreAvailable.
 * setUpSlideUpLayout must run before setUpSlideUpEditingAddingView, because the second hides views
 * that the first looks up.
 */
package global.ibuild.modules.projects_module.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneCreationActivity;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Milestone_Incoming_BOQ2;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model2;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its view in CreateView, the creation hook it overrides from IbuildFragment; everything
 * else here is driven from that method, the lifecycle callbacks and network replies.
 */
public class MilestonesFragment extends IbuildFragment {

    /**
     * Log tag used by getMilestonesList and processMilestonesData.
     */
    private static String TAG = "MilestonesFragment";

    /**
     * Set to true by setUserVisibleHint whenever the fragment becomes visible while its view
     * exists.
     */
    private boolean fragmentOnCreated = false;

    private View mView;
    /**
     * Found in setUpSlideUpEditingAddingView; the panel listener shows it only in the EXPANDED
     * state and hides it on COLLAPSED or HIDDEN.
     */
    private NestedScrollView mEDITINGwholeNEstedLAyout;

    private LinearLayout mlinearlayout, mlinearlayoutSlideUpWITHRECYCLERVIEW;
    private iBUILDTextView mWelcomeMessage, mTextView, mTextView2;
    private iBUILDButton btnRefresh;

    private SessionManager session;

    /**
     * Static, so every instance shares these fields and each inflation overwrites them;
     * setUpSlideUpEditingAddingView assigns them to reused form fields, and pickDate writes into
     * expectedDateText.
     */
    public static iBUILDEditText amountText, milestoneTitleText, expectedDateText, descriptionText;
    private ProgressBar mProgressbar;

    private ImageView nointernetimg, sadimg;
    private RecyclerView mRecyclerView;

    private ProjectsAppAdapter mAdapterMilestones;
    /**
     * Backing list handed to the adapter at construction; cleared on default loads and searches,
     * and appended to by processMilestonesData.
     */
    private List<DisplayableItem> itemsListMain = new ArrayList<>();
    /**
     * Cancelled in onPause whenever it is non-null.
     */
    private CountDownTimer runnableCounter;

    /**
     * A load of this type resets currentPageNumber to 1, clears the list and re-attaches the
     * adapter.
     */
    private int LOAD_DEFAULT = 0;
    /**
     * A load of this type keeps the current page number and appends, then refreshes the adapter
     * with notifyDataSetChanged.
     */
    private int LOAD_MORE = 2;
    /**
     * One-based page sent with each request; only the adapter's load-more callback increments it.
     */
    private int currentPageNumber = 1;
    private LinearLayout listSearchLayout;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Search task posted by the text watcher; each new keystroke removes the pending one before
     * posting a fresh one.
     */
    private Runnable workRunnable = null;
    private iBUILDEditText editTextSearch;
    /**
     * Null until the first search; afterwards holds the search box text, which may be empty, and
     * is sent with every request.
     */
    private String searchQuery = null;
    /**
     * Null before the first reply, so the first load-more is allowed; after each reply it is true
     * only when the server returned more rows than the per-page limit.
     */
    private Boolean moreAvailable = null; //we need to know whether more pages are available

    /**
     * Static panel reference, so the most recent inflation's panel is the one every instance
     * controls.
     */
    private static SlidingUpPanelLayout mLayout;
    private LinearLayout mSlideUpLayout, addStoreCATEGORYLayout, addStoreISSUELayout, addStoreRECEIPTLayout, addStoreITEMLayout, addStoreUOMLayout;
    /**
     * Last date chosen in pickDate, in the same unpadded form written into expectedDateText.
     */
    private String requestDateString;

    /**
     * Detaches any earlier view from its parent, then inflates a fresh layout; if inflation throws
     * InflateException the exception is swallowed and mView keeps whatever it held before. Every
     * later lookup depends on mView.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        try {
            mView = inflater.inflate(R.layout.fragment_list_storeitems, container, false);
        } catch (InflateException ignored) {
            Utils.ignoreException(ignored);
        }

        session = SessionManager.session();
        // The same "data" value the panel listener restores whenever the panel collapses or hides.
        session.setStoreAction("data");

        ProgressDialog pDialog = new ProgressDialog(getActivity());

        mWelcomeMessage = mView.findViewById(R.id.fragment_list_wlcome);
        mProgressbar = mView.findViewById(R.id.fragment_list_progressbar);
        btnRefresh = mView.findViewById(R.id.fragment_list_refresh);
        sadimg = mView.findViewById(R.id.sadimage);
        nointernetimg = mView.findViewById(R.id.nointernetimg);

        mlinearlayout = mView.findViewById(R.id.fragment_list_emptyln);
        mTextView = mView.findViewById(R.id.fragment_list_inf);
        mTextView2 = mView.findViewById(R.id.fragment_list_inf_two);
        // The empty-state block and refresh button stay hidden until showMLinearInfoFollowTopics
        // reveals them.
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        mRecyclerView = mView.findViewById(R.id.my_recycler_view);

        mSwipeRefreshLayout = mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.color_maroon,
                R.color.colorPrimary,
                R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // The spinner is stopped at once in both branches; only with a connection is page one
        // requested again, and offline the pull does nothing else.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                loadDefault(false);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                Utils.doNothing();
            }
        });

        editTextSearch = mView.findViewById(R.id.editTextSearch);
        ImageView searchButton = mView.findViewById(R.id.buttonSearch);
        listSearchLayout = mView.findViewById(R.id.searchlayout);

        // Visible only in the empty state; with a connection it re-requests page one, otherwise it
        // hands the no-connection text to showRefreshErrorMessage.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                mWelcomeMessage.setVisibility(View.GONE);
                if (AppConfig.hasActiveInternetConnection(getContext())) {
                    getMilestonesList(LOAD_DEFAULT);
                } else {
                    showRefreshErrorMessage(getString(R.string.no_internet_connection_found), false);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Load-more callback: with a connection and moreAvailable null or true, the page goes up
        // by one and loadData(LOAD_MORE) keeps that value, so after the first page the next
        // request asks for page 2. With moreAvailable false, or offline, nothing is requested.
        mAdapterMilestones = new ProjectsAppAdapter(mRecyclerView, itemsListMain, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                if (moreAvailable == null || moreAvailable) {
                    currentPageNumber++;
                    loadData(LOAD_MORE);
                }
            } else {
                Utils.doNothing();
            }
        }, getContext());

        mProgressbar.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.GONE);

        // Placeholder texts for the empty-state block, which is still hidden at this point.
        mTextView.setText(R.string.we_value_your_data_security);
        mTextView2.setText(R.string.please_enter_your_mealtime_password_to_view_the_active_mealcards_);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);

        searchButton.setOnClickListener(new IbuildClickListener(this, searchButton) {
            @Override
            public void Click(View v) {
                triggerSearch();
            }
        });

        // Bound to the main looper so the delayed search touches views on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        int DELAY = 500;

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Debounce: typing three characters within 500 ms of each other cancels the first two
            // tasks, so one search runs 500 ms after the last character.
            @Override
            public void afterTextChanged(final Editable s) {
                handler.removeCallbacks(workRunnable);
                workRunnable = () -> {
                    //the user is done typing!
                    triggerSearch();
                };
                handler.postDelayed(workRunnable, DELAY);
            }
        });

        // First request for page one; onResume requests page one again when the fragment resumes.
        loadDefault(false);

        mRecyclerView.setVisibility(View.VISIBLE);

        // Order matters: the editing setup hides mSlideUpLayout and
        // mlinearlayoutSlideUpWITHRECYCLERVIEW, which setUpSlideUpLayout assigns.
        setUpSlideUpLayout(mView);
        setUpSlideUpEditingAddingView(mView);

        return mView;
    }

    /**
     * Clears the list and detaches the adapter, then stores the box text and loads with
     * LOAD_DEFAULT, which resets the page to 1. AddAllItemstoAdapter re-attaches the adapter when
     * the first matching item arrives. An empty box stores "", which showMLinearInfoFollowTopics
     * treats the same as no search.
     */
    private void triggerSearch() {
        itemsListMain.clear();
        mAdapterMilestones.resetItems(itemsListMain);
        mRecyclerView.setAdapter(null);
        searchQuery = editTextSearch.getText().toString();
        loadData(LOAD_DEFAULT);
    }

    /**
     * Resets the page for default loads, hides the empty state and shows the progress bar before
     * requesting; getMilestonesList resets the page again for LOAD_DEFAULT.
     */
    private void loadData(final int loadingType) {
        if (loadingType == LOAD_DEFAULT) {
            currentPageNumber = 1;
        }
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        getMilestonesList(loadingType);
    }

    /**
     * Always requests the first page; the flag is not read.
     */
    private void loadDefault(boolean couldLoadData) {
        getMilestonesList(LOAD_DEFAULT);
    }

    /**
     * Looks up the slide-up panel and its header, hides the panel's inner list, empty-state and
     * processing views, and sets fonts on the header buttons.
     */
    private void setUpSlideUpLayout(View v) {

        mLayout = v.findViewById(R.id.sliding_layout);

        ProgressBar progressBar = v.findViewById(R.id.orders_slideup_progressbar);

        mSlideUpLayout = v.findViewById(R.id.dragView);

        LinearLayout mdragview_layout_main_title = v.findViewById(R.id.main_title_layout);
        LinearLayout mdragview_layout_subtitles = v.findViewById(R.id.subtitles_layout);
        iBUILDButton mdragview_text_main_title = v.findViewById(R.id.main_title);
        iBUILDButton mdragview_text_main_title_two = v.findViewById(R.id.main_title_two);
        mdragview_text_main_title_two.setVisibility(View.GONE);
        iBUILDButton mdragview_text_location_title = v.findViewById(R.id.orders_location);
        iBUILDButton mdragview_text_view_more_button = v.findViewById(R.id.viewmore);

        mlinearlayoutSlideUpWITHRECYCLERVIEW = v.findViewById(R.id.orders_slideup_layout);
        mlinearlayoutSlideUpWITHRECYCLERVIEW.setVisibility(View.GONE);

        LinearLayout linearLayout_infofollow_topic = v.findViewById(R.id.slideup_fragment_list_emptyln);
        iBUILDButton mbtnRefresh = v.findViewById(R.id.slideup_fragment_list_refresh);
        ImageView nointernetimg = v.findViewById(R.id.slideup_nointernetimg);
        ImageView mImageView = v.findViewById(R.id.slideup_sadimage);
        iBUILDTextView mtextView_max = v.findViewById(R.id.slideup_fragment_list_inf);
        iBUILDTextView mtextView_stand_together = v.findViewById(R.id.slideup_fragment_list_inf_two);

        linearLayout_infofollow_topic.setVisibility(View.GONE);
        mbtnRefresh.setVisibility(View.GONE);

        iBUILDTextView mtextview_proceesingrequest = v.findViewById(R.id.processingrequest_text);
        LinearLayout mlinearlayout_proceesingrequest = v.findViewById(R.id.processingrequest_layout);
        mlinearlayout_proceesingrequest.setVisibility(View.GONE);

        // Lets the panel rest at 80% of its range as well as fully open or closed.
        mLayout.setAnchorPoint(0.8f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            // COLLAPSED is turned straight into HIDDEN; COLLAPSED and HIDDEN both restore store
            // action "data" and hide the editor, and EXPANDED shows it. No other state changes
            // visibility.
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    session.setStoreAction("data");
                    mEDITINGwholeNEstedLAyout.setVisibility(View.GONE);
                    mSlideUpLayout.setVisibility(View.GONE);

                }
                if (newState.equals(SlidingUpPanelLayout.PanelState.HIDDEN)) {
                    session.setStoreAction("data");
                    mEDITINGwholeNEstedLAyout.setVisibility(View.GONE);
                    mSlideUpLayout.setVisibility(View.GONE);
                }
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    mEDITINGwholeNEstedLAyout.setVisibility(View.VISIBLE);
                    mSlideUpLayout.setVisibility(View.VISIBLE);

                }
            }
        });

        // Tapping the faded area behind the panel collapses it, which the listener above then
        // turns into HIDDEN.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        mSlideUpLayout.setVisibility(View.VISIBLE);
        mdragview_text_main_title.setText(R.string.click_to_hide_this);
        mdragview_text_main_title.setVisibility(View.VISIBLE);
        mdragview_layout_main_title.setVisibility(View.VISIBLE);
        mdragview_layout_subtitles.setVisibility(View.GONE);

        // Looked up through mView rather than v; CreateView passes mView, so both are the same
        // view.
        LinearLayout assignment_layout_slideuplist = mView.findViewById(R.id.assignment_linear_layout);
        RecyclerView mRecyclerView = mView.findViewById(R.id.my_recycler_view_slideuplist);
        NestedScrollView nestedviewClientDetails = mView.findViewById(R.id.nestedview_clientdetails);
        iBUILDTextView textViewClientDetails = mView.findViewById(R.id.client_title);

        nestedviewClientDetails.setVisibility(View.GONE);

        Typeface face = AppConfig.getAppFont(getActivity());

        AppConfig.setAppFontStyleButtonText(getActivity(), mbtnRefresh);
        AppConfig.setAppFontStyleButtonText(getActivity(), mdragview_text_location_title);
        AppConfig.setAppFontStyleButtonText(getActivity(), mdragview_text_view_more_button);
        mdragview_text_main_title.setTypeface(face);
        mdragview_text_main_title_two.setTypeface(face);
    }


    /**
     * Opens a date dialog set to today. Months arrive zero-based and nothing is zero-padded, so
     * month index 2 and day 5 give a string ending in "-3-5", not "-03-05"; the string goes both
     * to requestDateString and to the field.
     */
    private void pickDate() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                (datePicker, year, month, day) -> {
                    // the picker reports months starting at 0
                    String date = year + "-" + (month + 1) + "-" + day;
                    requestDateString = date;
                    expectedDateText.setText(date);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dialog.setOnDismissListener(dialogInterface -> {
        });

        dialog.show();
    }

    /**
     * Both branches set the same flag, so whenever the view exists and the fragment becomes
     * visible, resumed or not, fragmentOnCreated becomes true.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (getView() != null) {
            if (isVisibleToUser && isResumed()) {
                fragmentOnCreated = true;
            } else if (isVisibleToUser) {
                // fragment is visible but not resumed yet, onResume will trigger the request
                fragmentOnCreated = true;
            }
        }
    }

    /**
     * Requests page one every time the fragment resumes, including straight after its view is
     * created.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMilestonesList(LOAD_DEFAULT);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getUserVisibleHint()) {
            Utils.doNothing();
        }
    }

    @Override
    public void onStop() {
        if (getUserVisibleHint()) {
            Utils.doNothing();
        }
        super.onStop();
    }

    /**
     * Stops the countdown before the fragment pauses so it cannot fire while paused.
     */
    @Override
    public void onPause() {
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
        if (getUserVisibleHint()) {
            Utils.doNothing();
        }
        super.onPause();
    }

    /**
     * Resets the page for LOAD_DEFAULT, shows the progress bar and builds the URL from the
     * session's project ID. Without an ID it only logs, and the progress bar stays as just set.
     */
    private void getMilestonesList(final int loadingType) {
        Utils.LogI(TAG, "Getting milestones...");
        // A default load always requests the first page.
        if (loadingType == LOAD_DEFAULT) {
            currentPageNumber = 1;
        }
        mProgressbar.setVisibility(View.VISIBLE);


        Map<String, String> params = new HashMap<>();
        ID.Project projectBeingViewedID = session.getProjectBeingViewedID();
        if (projectBeingViewedID != null) {
            String url = AppConfig.MILESTONES_URL() + "/?project_id=" + projectBeingViewedID;
            // A contractor who does not own the sub-project also sends the logged-in business id
            // with offset 0 and a limit of 10000000.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor & !session.isCurrentContractorOwnerOfThisSubProject()) {
                url = AppConfig.MILESTONES_URL() + "/?project_id=" + projectBeingViewedID + "&business_id="+session.getBusinessLoggedInId()+"&offset=0&limit=10000000";
            }

            // Sends searchQuery and currentPageNumber with the request. On success it hides the
            // progress views and hands off to processMilestonesData; on error it only shows a
            // toast, leaving the progress bar and refresh spinner as they were.
            JsonObjectRequest strReq_projects = new IbuildJsonObjectRequest(Request.Method.GET, url, true, searchQuery, true, currentPageNumber, new JSONObject(params), response -> {
                mProgressbar.setVisibility(View.GONE);
                Utils.LogI(TAG, "Response data: ", response);
                hidePDialog();
                processMilestonesData(response, loadingType);
            }, error -> {
                Utils.toastException(getActivity(), error);
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Each send takes its headers from the session at that moment.
                    return AppConfig.getHeadersForJsonUSER(session, MilestonesFragment.this);
                }
            };
            // Zero initial timeout, one retry and a backoff multiplier of 1.
            strReq_projects.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1F));
            // Queued under the tag "re_login_social", which is the key for cancelling it through
            // Volley's tag cancel.
            AppController.getInstance().addToRequestQueue(strReq_projects, "re_login_social");
        } else {
            Utils.LogI(TAG, "Missing ID for getMilestonesList");
        }

    }

    /**
     * Turns one page of the reply into list items. A reply rejected by AppConfig shows the empty
     * state and stops. A default load clears the old items first. A missing or non-array "data"
     * counts as an empty page.
     */
    private void processMilestonesData(JSONObject response, final int loadingType) {
        mSwipeRefreshLayout.setRefreshing(false);
        Utils.LogI(TAG, "Processing milestones data");
        try {
            mProgressbar.setVisibility(View.GONE);

            mWelcomeMessage.setVisibility(View.GONE);

            boolean outcome = AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext());
            if (!outcome) {
                mProgressbar.setVisibility(View.GONE);
                showMLinearInfoFollowTopics(R.string.no_milestones_found, true, null, true);
                return;
            }

            listSearchLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

            if (loadingType == LOAD_DEFAULT) {
                mRecyclerView.setAdapter(null);
                itemsListMain.clear();
                mAdapterMilestones.resetItems(itemsListMain);
            }
            // opt avoids an exception when "data" is absent; getJSONArray runs only once the type
            // is confirmed.
            JSONArray milestonesArray = response.opt("data") instanceof JSONArray ? response.getJSONArray("data") : new JSONArray();

            // Processes at most the per-page limit. With a limit of 10, a reply of 11 rows adds 10
            // and sets moreAvailable to true; a reply of exactly 10 sets it to false.
            for (int i = 0; i < Math.min(milestonesArray.length(), Constants.getItemsLimitPerPage()); i++) {
                JSONObject objectJSON = null;
                try {
                    objectJSON = milestonesArray.getJSONObject(i);
                    Milestones_Model model = Milestones_Model.fromJson(objectJSON);
                    model.setRequest_id(Utils.getQuotationRequestID(objectJSON, "project_quotation_request_id"));
                    // Running material total for this milestone, starting from the value
                    // Utils.getCurrencyQuantity(session) returns.
                    CurrencyQuantity materialCost = Utils.getCurrencyQuantity(session);
                    ArrayList<Milestone_Incoming_BOQ2> boqs = new ArrayList<>();
                    // "boq" is required: if it is missing, getJSONArray throws and the catch below
                    // skips this milestone.
                    for (int j = 0, len = objectJSON.getJSONArray("boq").length(); j < len; j++) {
                        JSONObject boqJSON = objectJSON.getJSONArray("boq").getJSONObject(j);
                        Milestone_Incoming_BOQ2 boq = new Milestone_Incoming_BOQ2();
                        boq.setId(Utils.getMilestoneBoqID(boqJSON, "id"));
                        boq.setMilestoneId(Utils.getMilestoneID(boqJSON, "milestone_id"));
                        boq.setProjectSectionId(Utils.getProjectSectionID(boqJSON, "project_section_id"));
                        boq.setProjectSectionName(boqJSON.getString("project_section_name"));
                        boq.setProjectServiceId(Utils.getProjectServiceID(boqJSON, "project_service_id"));
                        boq.setProjectServiceName(boqJSON.getString("project_service_name"));

                        ArrayList<GlobalProduct_Model2> products = new ArrayList<>();
                        // Products are optional; a BOQ without them gets an empty list.
                        JSONArray productsJSON = boqJSON.optJSONArray("products");
                        if (productsJSON != null) {
                            for (int k = 0, klen = productsJSON.length(); k < klen; k++) {
                                JSONObject productJSON = productsJSON.getJSONObject(k);

                                GlobalProduct_Model2 product = new GlobalProduct_Model2();
                                product.setId(ID.ProductOption.wrap(Utils.getLong(productJSON, "product_id")));
                                product.setName(productJSON.getString("product_name"));
                                product.setQuantity( Utils.getDouble(productJSON, "quantity"));
                                // Every product gets the fixed unit "unit", whatever the reply
                                // says.
                                product.setUnitOfMeasurement("unit");
                                product.setCurrency(Utils.getCurrency(productJSON, "currency"));
                                product.setUnitCost(Utils.getBigDecimal(productJSON, "unit_cost"));
                                product.setCanonicalUnitCost(Utils.toDouble(productJSON.get("canonical_unit_cost")));
                                product.setUnitCostQuantity(Utils.getCurrencyQuantity(productJSON, "unit_cost", "currency", "canonical_unit_cost"));
                                // Adds unit cost times quantity. Products at 100 × 3 and 50 × 2
                                // across any of the milestone's BOQs add 400 to the total.
                                materialCost = Utils.add(materialCost, Utils.times(product.getUnitCostQuantity(), Utils.toDouble(product.getQuantity())));
                                products.add(product);
                            }
                        }
                        boq.setProducts(products);
                        boqs.add(boq);
                    }
                    model.setBoq((boqs));
                    // The server's material_cost comes first; the computed total fills in only
                    // when that leaves the cost quantity null.
                    model.setMaterialCost(Utils.toNumber(objectJSON.get("material_cost")));
                    if (model.getMaterialCostQuantity() == null) {
                        model.setMaterialCost(materialCost.getQuantity());
                        model.setMaterialCostQuantity(materialCost);
                    }

                    // Last fallback: zero in the session's currency quantity.
                    if (model.getMaterialCostQuantity() == null) {
                        model.setMaterialCost(0);
                        model.setMaterialCostQuantity(Utils.getCurrencyQuantity(session));

                    }

                    // Only milestones whose project_id matches the viewed project are shown;
                    // others are parsed but dropped.
                    if (session.getProjectBeingViewedID().is(Utils.getProjectID(objectJSON, "project_id"))) {
                        itemsListMain.add(model);
                        AddAllItemstoAdapter(model, loadingType);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadingType, response, milestonesArray, i, objectJSON);
                    hidePDialog();
                }

            }

            moreAvailable = milestonesArray.length() > Constants.getItemsLimitPerPage();
            // The empty state is shown only for an empty first page, so an empty later page leaves
            // the rows already shown.
            if (milestonesArray.length() == 0 && loadingType == LOAD_DEFAULT) {
                showMLinearInfoFollowTopics(R.string.no_milestones_found, true, null, true);
            }

            mWelcomeMessage.setVisibility(View.GONE);

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadingType);
            hidePDialog();
        }
    }

    /**
     * Runs once per added milestone. Default loads attach the adapter again each time, which
     * undoes the detach done by searches and clears; appended pages only notify the adapter.
     * Either way the empty state is hidden and the list shown.
     */
    private void AddAllItemstoAdapter(DisplayableItem color, int loadingType) {
        mlinearlayout.setVisibility(View.GONE);
        mAdapterMilestones.addItem(color);

        if (loadingType == LOAD_DEFAULT) {
            mRecyclerView.setAdapter(mAdapterMilestones);
        }
        if (loadingType == LOAD_MORE) {
            mAdapterMilestones.notifyDataSetChanged();
        }
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the HTML-parsed text but leaves the label hidden; with visible true it also posts a
     * hide after 1500 ms on a Handler of the current thread's looper.
     */
    private void showRefreshErrorMessage(final String message, final boolean visible) {
        mWelcomeMessage.setText(Html.fromHtml(message));
        mWelcomeMessage.setVisibility(View.GONE);
        if (visible) {
            new Handler().postDelayed(() -> {
                Utils.LogE("Ptah", "hide error");
                mWelcomeMessage.setVisibility(View.GONE);
            }, 1500);
        }
    }

    /**
     * During a non-empty search it only toasts and keeps the search bar; otherwise it hides the
     * search bar and list and shows the sad image, the STR message and a "check again" refresh
     * button. strFollowCollection goes into mTextView, which stays hidden; isVisible and MLinear
     * are not read.
     */
    private void showMLinearInfoFollowTopics(final int STR, final boolean isVisible, final Integer strFollowCollection, final boolean MLinear) {
        if (searchQuery != null && searchQuery.length() > 0) {
            Utils.toast(getActivity(), R.string.sorry__no_search_item_found_);
            listSearchLayout.setVisibility(View.VISIBLE);
            mlinearlayout.setVisibility(View.GONE);
            return;
        }
        listSearchLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        if (strFollowCollection != null) {
            mTextView.setText(strFollowCollection);
        } else {
            mTextView.setText("");
        }

        mTextView2.setText(STR);
        mTextView.setVisibility(View.GONE);
        mTextView2.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setText(R.string.check_again);
        btnRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the spinner and hides the progress and empty-state views as the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Also hides the empty state, so a success reply clears an earlier empty state before
     * processMilestonesData decides whether to show it again.
     */
    private void hidePDialog() {
        mSwipeRefreshLayout.setRefreshing(false);

        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Selects which of the five editor sub-forms shows. Cases 1 to 4 show item, receipt, issue and
     * category; case 5 shows category with UOM hidden; case 6 hides all five. Any other value
     * changes nothing.
     */
    private void slideupEditorsVisibilities(int sideUpEdit) {
        switch (sideUpEdit) {
            case 1:
                addStoreITEMLayout.setVisibility(View.VISIBLE);
                addStoreCATEGORYLayout.setVisibility(View.GONE);
                addStoreISSUELayout.setVisibility(View.GONE);
                addStoreRECEIPTLayout.setVisibility(View.GONE);
                addStoreUOMLayout.setVisibility(View.GONE);
                break;
            case 2:
                addStoreRECEIPTLayout.setVisibility(View.VISIBLE);
                addStoreCATEGORYLayout.setVisibility(View.GONE);
                addStoreISSUELayout.setVisibility(View.GONE);
                addStoreITEMLayout.setVisibility(View.GONE);
                addStoreUOMLayout.setVisibility(View.GONE);
                break;
            case 3:
                addStoreISSUELayout.setVisibility(View.VISIBLE);
                addStoreCATEGORYLayout.setVisibility(View.GONE);
                addStoreRECEIPTLayout.setVisibility(View.GONE);
                addStoreITEMLayout.setVisibility(View.GONE);
                addStoreUOMLayout.setVisibility(View.GONE);
                break;
            case 4:
                addStoreCATEGORYLayout.setVisibility(View.VISIBLE);
                addStoreISSUELayout.setVisibility(View.GONE);
                addStoreRECEIPTLayout.setVisibility(View.GONE);
                addStoreITEMLayout.setVisibility(View.GONE);
                addStoreUOMLayout.setVisibility(View.GONE);
                break;
            case 5:
                addStoreUOMLayout.setVisibility(View.GONE);
                addStoreCATEGORYLayout.setVisibility(View.VISIBLE);
                addStoreISSUELayout.setVisibility(View.GONE);
                addStoreRECEIPTLayout.setVisibility(View.GONE);
                addStoreITEMLayout.setVisibility(View.GONE);
                break;
            case 6:
                addStoreCATEGORYLayout.setVisibility(View.GONE);
                addStoreISSUELayout.setVisibility(View.GONE);
                addStoreRECEIPTLayout.setVisibility(View.GONE);
                addStoreITEMLayout.setVisibility(View.GONE);
                addStoreUOMLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reuses the add-item sub-form (case 1) as the milestone form: the pin field holds the amount,
     * the id field the title, the address field the expected date and the email field the
     * description. The name and mobile fields are hidden.
     */
    private void setUpSlideUpEditingAddingView(View v) {
        mEDITINGwholeNEstedLAyout = v.findViewById(R.id.nestedview_editing);
        mEDITINGwholeNEstedLAyout.setVisibility(View.GONE);
        mSlideUpLayout.setVisibility(View.GONE);

        addStoreCATEGORYLayout = v.findViewById(R.id.category_layout);
        addStoreISSUELayout = v.findViewById(R.id.issueitem_layout);
        addStoreRECEIPTLayout = v.findViewById(R.id.receiveitems_layout);
        addStoreITEMLayout = v.findViewById(R.id.addstore_items_layout);
        addStoreUOMLayout = v.findViewById(R.id.uom_layout);

        mlinearlayoutSlideUpWITHRECYCLERVIEW.setVisibility(View.GONE);


        // Requires the five layouts found just above.
        slideupEditorsVisibilities(1);

        iBUILDTextView categorynametag = v.findViewById(R.id.nametag_category);
        iBUILDTextView uomnametag = v.findViewById(R.id.nametag_uom);
        iBUILDTextView shortnametag = v.findViewById(R.id.shortnametag);
        iBUILDTextView pinnumbertag = v.findViewById(R.id.pin_number_tag);
        amountText = v.findViewById(R.id.pin_number);
        pinnumbertag.setVisibility(View.VISIBLE);
        amountText.setVisibility(View.VISIBLE);
        iBUILDTextView namenametag = v.findViewById(R.id.nametag);
        iBUILDEditText namenameaddItem = v.findViewById(R.id.name_additem);
        iBUILDTextView secondnametag = v.findViewById(R.id.secondnametag);
        iBUILDEditText secondnameaddItem = v.findViewById(R.id.second_name_additem);
        iBUILDTextView mobilenumbernametag = v.findViewById(R.id.mobile_number_tag);
        iBUILDEditText mobilenumberadditem = v.findViewById(R.id.mobilenumber_text);
        iBUILDTextView idnumbertag = v.findViewById(R.id.id_number_tag);
        milestoneTitleText = v.findViewById(R.id.id_number_text);
        iBUILDTextView addresstag = v.findViewById(R.id.address_tag);
        expectedDateText = v.findViewById(R.id.address_text);
        iBUILDTextView emailtag = v.findViewById(R.id.email_tag);
        descriptionText = v.findViewById(R.id.email_text);
        iBUILDButton mButtonCancelOrder = v.findViewById(R.id.additem_btn);
        mButtonCancelOrder.setText(R.string.add_milestone);
        mButtonCancelOrder.setVisibility(View.GONE);
        // The add button shows only for a contractor holding the "create_milestone" permission;
        // everyone else keeps it hidden.
        if (AppConfig.isUserHavingPermissionTo("create_milestone")) {
            if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) mButtonCancelOrder.setVisibility(View.VISIBLE);
        } else {
            mButtonCancelOrder.setVisibility(View.GONE);
        }

        // Opens MilestoneCreationActivity with the viewed project's id as the projectId extra.
        mButtonCancelOrder.setOnClickListener(new IbuildClickListener(this, mButtonCancelOrder) {
            @Override
            public void Click(View v) {
                Intent intent = Utils.Intent(getActivity(), MilestoneCreationActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.projectId, session.getProjectBeingViewedID().val());
                Utils.startActivity(MilestonesFragment.this, intent);
            }
        });
        iBUILDButton makeRequestMainButton = v.findViewById(R.id.requestservice_btn);


        addresstag.setText(R.string.expected_completion_date_);
        pinnumbertag.setText(R.string.payable_amount_);
        amountText.setHint(R.string.i_e_50000);
        expectedDateText.setHint(R.string.i_e__2018_08_31);
        milestoneTitleText.setHint(R.string.i_e__milestone_1___flooring);
        namenametag.setVisibility(View.GONE);
        namenameaddItem.setVisibility(View.GONE);
        secondnametag.setVisibility(View.GONE);
        secondnameaddItem.setVisibility(View.GONE);
        mobilenumbernametag.setVisibility(View.GONE);
        mobilenumberadditem.setVisibility(View.GONE);

        iBUILDTextView receivedbyTag = v.findViewById(R.id.receivedby_tag);
        iBUILDTextView issuedbyTag = v.findViewById(R.id.issuedby_tag);
        iBUILDTextView receivedbyTagIssue = v.findViewById(R.id.receivedby_tag_issue);
        iBUILDTextView unitPriceTag = v.findViewById(R.id.unitprice_tag);
        iBUILDTextView discountTag = v.findViewById(R.id.discount_tag);
        iBUILDTextView quantityReceiptsTag = v.findViewById(R.id.quantity_recepts_tag);
        iBUILDTextView quantityIssueTag = v.findViewById(R.id.quantity_tag_issue);

        iBUILDEditText nameCategory = v.findViewById(R.id.name_category);
        iBUILDEditText nameUOM = v.findViewById(R.id.name_uom);
        iBUILDEditText shortNameCategory = v.findViewById(R.id.shortname);

        iBUILDEditText receivedBy = v.findViewById(R.id.receivedby);
        iBUILDEditText issuedBy = v.findViewById(R.id.issuedby);
        iBUILDEditText receivedByIsue = v.findViewById(R.id.receivedby_issue);
        iBUILDEditText unitPriceEdit = v.findViewById(R.id.unitprice);
        iBUILDEditText discount = v.findViewById(R.id.discount);
        iBUILDEditText quantityRecepts = v.findViewById(R.id.quantity_recepts);
        iBUILDEditText quantity = v.findViewById(R.id.quantity_issue);

        Typeface face = AppConfig.getAppFont(getActivity());
        nameCategory.setTypeface(face);
        nameUOM.setTypeface(face);
        pinnumbertag.setTypeface(face);
        amountText.setTypeface(face);
        secondnameaddItem.setTypeface(face);
        secondnametag.setTypeface(face);
        shortNameCategory.setTypeface(face);
        namenameaddItem.setTypeface(face);
        mobilenumberadditem.setTypeface(face);
        receivedBy.setTypeface(face);
        issuedBy.setTypeface(face);
        receivedByIsue.setTypeface(face);
        unitPriceEdit.setTypeface(face);
        discount.setTypeface(face);
        quantityRecepts.setTypeface(face);
        quantity.setTypeface(face);

        categorynametag.setTypeface(face);
        uomnametag.setTypeface(face);
        shortnametag.setTypeface(face);
        namenametag.setTypeface(face);
        mobilenumbernametag.setTypeface(face);
        receivedbyTag.setTypeface(face);
        issuedbyTag.setTypeface(face);
        receivedbyTagIssue.setTypeface(face);
        unitPriceTag.setTypeface(face);
        discountTag.setTypeface(face);
        quantityReceiptsTag.setTypeface(face);
        quantityIssueTag.setTypeface(face);

        addresstag.setTypeface(face);
        expectedDateText.setTypeface(face);
        makeRequestMainButton.setTypeface(face);
        mButtonCancelOrder.setTypeface(AppConfig.getAppFontBold(getActivity()));

        // Not focusable, so a tap opens the date picker instead of the keyboard; tapping its label
        // does the same.
        expectedDateText.setFocusable(false);
        expectedDateText.setOnClickListener(new IbuildClickListener(this, expectedDateText) {
            @Override
            public void Click(View v) {
                pickDate();
            }
        });
        addresstag.setOnClickListener(new IbuildClickListener(this, addresstag) {
            @Override
            public void Click(View v) {
                pickDate();
            }
        });

    }

}
