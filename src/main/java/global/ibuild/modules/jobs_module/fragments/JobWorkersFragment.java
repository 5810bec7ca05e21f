/*
 * Shows the workers whose applications to the job held in the session were accepted, as a vertical
 * list, with a sliding panel for event lists below it. CreateView builds and wires every view,
 * reads cached users from the session with processUsersData, then calls loadData. loadData sends a
 * Volley GET through getJobApplications, and its response goes to processDefaultDataItems, which
 * rebuilds discoverList and the adapter entry by entry. When the list ends up empty, or the
 * request fails, showMLinearInfoRefresh shows the message and refresh block instead. The view
 * fields are shared by all methods, so CreateView must run before any of them.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DefaultItemAnimator;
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
import global.ibuild.modules.jobs_module.models.Job_Applications_Model;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobWorkersFragment extends IbuildFragment {

    /**
     * Static, so it is shared by every instance of this fragment; it is handed as the item list to
     * the slide-up events adapter.
     */
    private static List<DisplayableItem> eventsListSlideUp;
    /**
     * Static and replaced with a new reversed manager each time loadEventsListDataInSlideUp runs.
     */
    private static LinearLayoutManager mLayoutManagerSlideUp;
    private iBUILDTextView   mTextView, mTextView2;
    private ImageView sadimg, nointernetimg,sadImageSlideUp,noInternetImageSlideUp;
    private ProgressBar mProgressbar,mProgressBarSlideUp;
    private LinearLayout mlinearlayout,mLinearLayoutSlideUp;
    private iBUILDButton btnRefresh;
    private iBUILDButton btnRefreshSlideUp;

    private static final String TAG = "JobWorkersFragment";

    private View mView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView,mRecyclerViewSlideUp;
    /**
     * Cleared and refilled on every response; its size after parsing decides whether the list or
     * the empty block is shown.
     */
    private List<DisplayableItem> discoverList = new ArrayList<>();//single list  data type that we pass in our RecyclerView

    /**
     * Backs the main list; items are pushed in one by one from AddAllQuotationstoAdapter.
     */
    private ProjectsAppAdapter mAdapterQuotations;

    /**
     * Appended to by processUsersData, one entry per user in the session JSON, and never cleared
     * here.
     */
    private ArrayList<A_Contractors_Model> arraylistUsersData = new ArrayList<A_Contractors_Model>();
    private ArrayList<A_Contractors_Model> arraylistArtistsData = new ArrayList<A_Contractors_Model>();

    /**
     * Static, so it points at the panel from the most recently created view.
     */
    private static SlidingUpPanelLayout mLayout;
    private LinearLayout mSlideUpLayoutMainTitleLayout;
    private iBUILDButton mSlideUpLayoutMainTitle;
    private SessionManager session;
    /**
     * The only load type passed in this fragment; AddAllQuotationstoAdapter adds items only when
     * loadType equals it.
     */
    private int LOAD_DEFAULT = 0;
    private iBUILDTextView messageSlideUp;

    public JobWorkersFragment() {
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_list_shared, container, false);
        // Keeps this fragment instance across configuration changes, so fields such as
        // discoverList outlive a recreated view.
        setRetainInstance(true);
        session = SessionManager.session();

        mProgressbar             = (ProgressBar) mView.findViewById(R.id.fragment_list_progressbar);
        // Initial spinner visibility follows connectivity, but loadData, called at the end of this
        // method, makes it visible again either way.
        if (!RssConnectionDetector.isConnectingToInternet(mView.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }
        // MULTIPLY with black tints the indeterminate spinner drawable dark.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
        btnRefresh               = (iBUILDButton) mView.findViewById(R.id.fragment_list_refresh);
        sadimg             = (ImageView) mView.findViewById(R.id.sadimage);
        nointernetimg           = (ImageView) mView.findViewById(R.id.nointernetimg);
        mTextView                = (iBUILDTextView) mView.findViewById(R.id.fragment_list_inf);
        mTextView2               = (iBUILDTextView) mView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout            = (LinearLayout) mView.findViewById(R.id.fragment_list_emptyln);
        // The empty/refresh block starts hidden and becomes visible only through
        // showMLinearInfoRefresh.
        btnRefresh.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.GONE);
        // Loaded once from assets and applied to every text view and button of both the main list
        // and the slide-up panel.
        final Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(font);
        mTextView.setTypeface(font);
        mTextView2.setTypeface(font);
        mRecyclerView            = (RecyclerView) mView.findViewById(R.id.my_recycler_view);

        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {

            @Override
            public void Click(View view) {
                loadData();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // When online, the swipe indicator is stopped at once and loadData's own progress bar
        // shows the reload; when offline, no reload is started.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if(AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                loadData();
            }else{
                Utils.doNothing();
            }
        });

        mRecyclerView            = (RecyclerView) mView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager mLayoutmanagerQuotations         = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        RecyclerView.LayoutManager        mLayoutManager       = new LinearLayoutManager(mView.getContext());
        // One-column vertical list; this is the layout manager the main RecyclerView actually
        // uses.
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Created over discoverList but attached to the RecyclerView only when the first item
        // arrives in AddAllQuotationstoAdapter.
        mAdapterQuotations       = new ProjectsAppAdapter(mRecyclerView, discoverList, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            } else {
                Utils.doNothing();
            }
        }, getContext());

        mLayout = (SlidingUpPanelLayout) mView.findViewById(R.id.sliding_layout);
        mProgressBarSlideUp             = (ProgressBar) mView.findViewById(R.id.slide_up_progressbar);

        final LinearLayout dragView                = (LinearLayout) mView.findViewById(R.id.dragView);
        mSlideUpLayoutMainTitleLayout   = (LinearLayout) mView.findViewById(R.id.main_title_layout);
        mSlideUpLayoutMainTitle         = (iBUILDButton) mView.findViewById(R.id.main_title);
        iBUILDButton open_all_Button   = (iBUILDButton) mView.findViewById(R.id.open_all_Button);
        mRecyclerViewSlideUp            = (RecyclerView) mView.findViewById(R.id.my_recycler_view_slideup);
        // Sets the resting position of the ANCHORED state, which both loadEventsListDataInSlideUp
        // and showMLinearSlideUpLayout open the panel to.
        mLayout.setAnchorPoint(0.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel,
                                            SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
            }
        });
        // Tapping the faded area over the content collapses the panel.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {

            @Override
            public void Click(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        dragView.setVisibility(View.VISIBLE);
        mSlideUpLayoutMainTitle.setText(R.string.events);
        mSlideUpLayoutMainTitleLayout.setVisibility(View.VISIBLE);

        // The slide-up list starts with no adapter.
        mRecyclerViewSlideUp.setAdapter(null);
        mRecyclerViewSlideUp.setHasFixedSize(true);

        mLayoutManagerSlideUp        = new LinearLayoutManager(mView.getContext());
        mRecyclerViewSlideUp.setLayoutManager(mLayoutManagerSlideUp);
        mLinearLayoutSlideUp           = (LinearLayout) mView.findViewById(R.id.slide_up_empty);
        btnRefreshSlideUp          = (iBUILDButton) mView.findViewById(R.id.refresh_button_slideup);
        sadImageSlideUp             = (ImageView) mView.findViewById(R.id.sadimage_slideup);
        noInternetImageSlideUp           = (ImageView) mView.findViewById(R.id.nointernetimg_slideup);
        messageSlideUp                = (iBUILDTextView) mView.findViewById(R.id.message_one_slideup);
        messageSlideUp.setTypeface(font);
        btnRefreshSlideUp.setTypeface(font);
        mSlideUpLayoutMainTitle.setTypeface(font);
        open_all_Button.setTypeface(font);

        // Users are read from the session before the first request is sent.
        processUsersData();
        loadData();
        return mView;
    }

    /**
     * Hides any earlier empty message and shows the spinner, then requests only accepted
     * applications for the job id stored in the session.
     */
    private void loadData() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);

        // For example, with job id 42 the URL becomes the JOB_APPLICATIONS base followed by
        // "/?job_id=42&jobs_applications.status=" and the ACCEPTED key.
        String job_applications = AppConfig.JOB_APPLICATIONS() + "/?job_id=" + session.getJobBeingViewed_ID() + "&jobs_applications.status=" + JobApplicationStatus.ACCEPTED.toKey();
        getJobApplications(job_applications);
    }

    /**
     * Prepares the slide-up events list for the given category.
     */
    public void loadEventsListDataInSlideUp(final View view, final String category_id_passed, final String category_name, Context mContext) {
        // Retitles the panel with the category name and gives the slide-up list a vertical manager
        // with reverse layout and stack-from-end, which draws items in reverse order.
        mSlideUpLayoutMainTitleLayout.setVisibility(View.VISIBLE);
        mSlideUpLayoutMainTitle.setText(getString(R.string.category_name_events_with_arg,category_name));
        mLayoutManagerSlideUp        = new LinearLayoutManager(view.getContext());
        mLayoutManagerSlideUp.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManagerSlideUp.setStackFromEnd(true);
        mLayoutManagerSlideUp.setReverseLayout(true);
        mRecyclerViewSlideUp.setLayoutManager(mLayoutManagerSlideUp);
        EventsAppAdapter mEventsAdapterQuotations = new EventsAppAdapter(mRecyclerViewSlideUp, eventsListSlideUp,
                () -> {
                }, mContext);
        mRecyclerViewSlideUp.setAdapter(null);
        mRecyclerViewSlideUp.setItemAnimator(new DefaultItemAnimator());
        // Online, the spinner shows and the panel opens to its anchor; offline, the no-internet
        // message is shown, and showMLinearSlideUpLayout also anchors the panel, so the panel
        // opens in both cases.
        if (AppConfig.hasActiveInternetConnection(mView.getContext())) {
            mProgressBarSlideUp.setVisibility(View.VISIBLE);
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        } else {
            mProgressBarSlideUp.setVisibility(View.GONE);
            showMLinearSlideUpLayout(true,false,R.string.no_internet_connection_found);

        }
    }

    /**
     * Turns a job-applications response into list items; it always hides the main spinner first
     * and always ends by choosing between the list and the empty block.
     */
    private void processDefaultDataItems( JSONObject rawdata, final int loadType ) {

        mProgressbar.setVisibility(View.GONE);
        try {
            // Only when the helper accepts the response is the old list cleared and the
            // RecyclerView hidden while it is rebuilt; otherwise the empty message is shown.
            if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata,AppController.getAppContext())) {
                discoverList.clear();
                mAdapterQuotations.resetItems(discoverList);
                mRecyclerView.setVisibility(View.GONE);
                JSONArray localjsonArray = rawdata.getJSONArray("data");
                // Each entry is parsed in its own try, so one bad entry is reported and skipped
                // while the remaining entries are still added.
                for (int i = 0; i < localjsonArray.length(); i++) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = localjsonArray.getJSONObject(i);
                        final Job_Applications_Model addItem = Job_Applications_Model.fromJson(jsonObj);

                        // For 8 hours the label is hours_with_arg formatted with "8"; when the
                        // helper returns null, hours_none is used.
                        Integer hoursWorked = Utils.getHoursWorked(jsonObj);
                        if(hoursWorked != null) {
                            addItem.setSkillHoursWorked(getString(R.string.hours_with_arg, Integer.toString(hoursWorked)));
                        }else{
                            addItem.setSkillHoursWorked(getString(R.string.hours_none));
                        }
                        discoverList.add(addItem);
                        AddAllQuotationstoAdapter(addItem,loadType);
                    } catch(Exception je) {
                        ExceptionHandler.handleAndContinue( je, AppController.getAppContext(), this, rawdata, loadType, i, jsonObj);
                        hidePDialog();
                    }
                }
            }else{
                showMLinearInfoRefresh(R.string.no_workers_found_accept_some_applications,true);
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, loadType );
            hidePDialog();
        }
        // Runs even after an outer exception, so entries added before the failure stay visible,
        // and a failure with nothing added still ends in the empty message.
        if(discoverList.size() == 0){
            showMLinearInfoRefresh(R.string.no_workers_found_accept_some_applications,true);
        }else{
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the session's users JSON of the form {"data":[...]} into A_Contractors_Model objects,
     * taking the id from "uid" plus the name, email and phone fields. Any exception ends the loop,
     * keeping the users parsed before it.
     */
    private void processUsersData(){
        //Session Manager data for applications Users
        Boolean hasUsersData = false;
        if((!session.getAllUsersData().equals("") && !session.getAllUsersData().equals(""))){
            hasUsersData = true;
        }
        if (hasUsersData) {

            String jsonString = session.getAllUsersData();
            try {
                JSONObject obj = new JSONObject(jsonString);
                JSONArray arrayData = obj.getJSONArray("data");
                for (int i = 0; i < arrayData.length(); i++) {
                    JSONObject objData = arrayData.getJSONObject(i);
                    A_Contractors_Model addUser = new A_Contractors_Model();

                    addUser.setId(Utils.getBusinessID(objData,"uid"));
                    // First and last name are joined with one space, e.g. "Ann" and "Lee" give
                    // "Ann Lee".
                    addUser.setName(objData.getString("first_name") + " " + objData.getString("last_name"));
                    addUser.setEmail(objData.getString("email"));
                    addUser.setphoneNumber(objData.getString("phone_no"));

                    arraylistUsersData.add(addUser);
                }
            } catch (Exception e) {
                Utils.ignoreException(e);
            }
        }
    }

    /**
     * Hides the empty block for each added item; items with any other load type are dropped.
     */
    private void AddAllQuotationstoAdapter( final DisplayableItem addItem,int loadType) {
        mlinearlayout.setVisibility(View.GONE);
        if (loadType == LOAD_DEFAULT) {
            mAdapterQuotations.addItem(addItem);
            mRecyclerView.setAdapter(mAdapterQuotations);
        }
    }

    /**
     * With info true it shows the sad image, the given message and the refresh button; with info
     * false it replaces the message with the no-internet text and hides refresh. Every call in
     * this fragment passes true.
     */
    private void showMLinearInfoRefresh(final int msg,final boolean info) {

        mTextView.setText(msg);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);
        if(!info){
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
     * Hides both the main spinner and the empty block; it is called on destroy and after parse
     * failures.
     */
    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Sends a GET with no body and no extra headers; Volley delivers both callbacks on the main
     * thread, so they update views directly.
     */
    private void getJobApplications(final String url) {

        Utils.LogI("APPLICATIONS URL",url);
        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url,
                (Boolean)false,(String)null,(Boolean)false,(Integer)null,//leaving the body and headers empty.
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject rawdata) {
                        Utils.LogI(TAG, "Response: ", rawdata);
                        try {
                            processDefaultDataItems(rawdata, LOAD_DEFAULT);
                        } catch (Exception e) {
                            // Here this refers to the anonymous listener, not the fragment.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, rawdata);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error is shown as the no-internet message, with the refresh button
                // available.
                mProgressbar.setVisibility(View.GONE);
                showMLinearInfoRefresh(R.string.no_internet_connection_found, true);
            }
        }) {
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is added to the app-wide queue held by AppController.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private void showMLinearSlideUpLayout(final boolean showNoInternetImage, final boolean showSadImage,final int resid ) {
        showMLinearSlideUpLayout(showNoInternetImage,showSadImage, this.getContext().getResources().getText(resid).toString());
    }

    /**
     * Hides the slide-up list and both images, then shows only the images requested. The message
     * is parsed as HTML so that any markup it contains is rendered, and the panel is then opened
     * to its anchor.
     */
    private void showMLinearSlideUpLayout(final boolean showNoInternetImage, final boolean showSadImage, final String message ) {

        mRecyclerViewSlideUp.setVisibility(View.GONE);
        mLinearLayoutSlideUp.setVisibility(View.VISIBLE);
        messageSlideUp.setText(Html.fromHtml(message));
        messageSlideUp.setVisibility(View.VISIBLE);
        sadImageSlideUp.setVisibility(View.GONE);
        noInternetImageSlideUp.setVisibility(View.GONE);
        btnRefreshSlideUp.setVisibility(View.VISIBLE);

        if(showNoInternetImage) {
            noInternetImageSlideUp.setVisibility(View.VISIBLE);
        }

        if(showSadImage) {
            sadImageSlideUp.setVisibility(View.VISIBLE);
        }

        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);

    }
}
