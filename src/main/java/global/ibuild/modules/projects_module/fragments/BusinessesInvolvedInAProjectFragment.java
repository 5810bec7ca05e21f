/*
 * Loads the businesses involved in the project currently viewed and lists them in a one-column
 * RecyclerView, with an info panel for empty or failed results and both a refresh button and
 * pull-to-refresh to reload. CreateView binds the views, sets up the list and a slide-up panel
 * titled with the events string, then calls loadData. loadData builds the URL from the session's
 * project id and queues a Volley GET through getBusinessesList. A successful response goes to
 * processDefaultDataItems, which turns each JSON entry into a Businesses_Involved_Model and hands
 * it to the adapter. A failed request shows the info panel instead.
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
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Businesses_Involved_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserRoleModel;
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

public class BusinessesInvolvedInAProjectFragment extends IbuildFragment {
    /**
     * Log tag used when the raw response is logged in getBusinessesList.
     */
    private static final String TAG = "BusinessesInvolvedInAProjectFragment";
    private RecyclerView mRecyclerView;
    private SessionManager session;
    /**
     * Passed to the adapter's constructor; cleared at the start of each default load and checked
     * for size afterwards to decide whether the "no contractors" message appears.
     */
    private List<DisplayableItem> discoverList = new ArrayList<>();
    private iBUILDTextView mTextView, mTextView2;
    private ProgressBar mProgressbar;
    private ImageView nointernetimg, sadimg;
    private LinearLayout mlinearlayout;
    private iBUILDButton btnRefresh;
    private ProjectsAppAdapter mAdapterLenders;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Load-type code 0, meaning a full reload. getBusinessesList always passes this value, so the
     * list is cleared and items go to the adapter.
     */
    private int LOAD_DEFAULT = 0;

    //Slide-up panel
    private static SlidingUpPanelLayout mLayout;
    private static EventsAppAdapter mAdapterEventsSlideUp;

    /**
     * Every call ends with loadData, so a request is queued each time the view is created.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_shared, container, false);
        // Keeps the fragment instance across configuration changes. The view is still rebuilt and
        // loadData clears discoverList, so the list is refilled from the server each time.
        setRetainInstance(true);
        session = SessionManager.session();
        this.mProgressbar = rootView.findViewById(R.id.fragment_list_progressbar);
        // The spinner starts visible only when a connection is detected; loadData at the end of
        // this method sets it visible either way.
        if (!RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            this.mProgressbar.setVisibility(View.GONE);
        } else {
            this.mProgressbar.setVisibility(View.VISIBLE);
        }


        // Multiplying the indeterminate drawable by black darkens the spinner.
        this.mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        this.btnRefresh = rootView.findViewById(R.id.fragment_list_refresh);
        this.sadimg = rootView.findViewById(R.id.sadimage);
        this.nointernetimg = rootView.findViewById(R.id.nointernetimg);
        this.mTextView = rootView.findViewById(R.id.fragment_list_inf);
        this.mTextView2 = rootView.findViewById(R.id.fragment_list_inf_two);
        this.mlinearlayout = rootView.findViewById(R.id.fragment_list_emptyln);
        // The info panel and refresh button start hidden and appear only through the
        // showMLinearInfo methods.
        this.mlinearlayout.setVisibility(View.GONE);
        this.btnRefresh.setVisibility(View.GONE);
        // Typeface.createFromAsset throws if the font file is not in the assets, so renaming that
        // file breaks view creation.
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        this.btnRefresh.setTypeface(type);
        this.mTextView.setTypeface(type);
        this.mTextView2.setTypeface(type);
        this.mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        // The refresh button reruns the full load, which clears and rebuilds the list.
        this.btnRefresh.setOnClickListener(new IbuildClickListener(this, this.btnRefresh){
            public void Click(View button) {
                loadData();
            }
        });
        this.mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        this.mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        // 0 is the SwipeRefreshLayout.LARGE size constant.
        this.mSwipeRefreshLayout.setSize(0);
        this.mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // The swipe spinner is stopped at once in both branches; loading progress is shown by
        // mProgressbar instead. When offline, nothing is reloaded.
        Utils.setOnRefreshListener(this.mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                BusinessesInvolvedInAProjectFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                loadData();
            } else {
                BusinessesInvolvedInAProjectFragment.this.mSwipeRefreshLayout.setRefreshing(false);
                Utils.doNothing();
            }
        });

        // Looks up the same view id again and reassigns the same RecyclerView.
        this.mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        this.mRecyclerView.setHasFixedSize(true);
        // The grid manager is built but only the linear manager is installed, so businesses stack
        // in a single column.
        StaggeredGridLayoutManager mGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        this.mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is not attached here; AddAllQuotationstoAdapter attaches it when the first
        // item arrives. The callback given to it takes no action in either connectivity branch.
        this.mAdapterLenders = new ProjectsAppAdapter(this.mRecyclerView, this.discoverList, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            } else {
                Utils.doNothing();
            }
        }, getContext());



        /**
         * SLIDE UP PANEL
         *
         * **/
        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        final LinearLayout dragView = (LinearLayout) rootView.findViewById(R.id.dragView);
        final LinearLayout main_title_layout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        final iBUILDButton main_title = (iBUILDButton) rootView.findViewById(R.id.main_title);
        final iBUILDButton open_all_Button = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);
        RecyclerView my_recycler_view_slideup = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);
        mLayout.setAnchorPoint(0.9f);
        // Both slide callbacks are empty, so panel movement triggers no extra work.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });
        // Tapping the faded area collapses the panel.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout){
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        dragView.setVisibility(View.VISIBLE);
        main_title.setText(R.string.events);
        main_title_layout.setVisibility(View.VISIBLE);
        // The slide-up list gets no adapter in this code, so it shows no rows from here.
        my_recycler_view_slideup.setAdapter(null);
        my_recycler_view_slideup.setHasFixedSize(true);
        LinearLayoutManager my_recycler_view_slideup_LayoutManager = new LinearLayoutManager(rootView.getContext());
        my_recycler_view_slideup.setLayoutManager(my_recycler_view_slideup_LayoutManager);


        final iBUILDButton refresh_button_slideup = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        final iBUILDTextView message_one_slideup = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);
        mlinearlayout.setVisibility(View.GONE);
        message_one_slideup.setTypeface(type);
        refresh_button_slideup.setTypeface(type);
        main_title.setTypeface(type);
        open_all_Button.setTypeface(type);

        loadData();

        return rootView;
    }

    /**
     * Example: if the viewed project id is 42, the request goes to PROJECTS_URL() +
     * "/42/involvedbusinesses".
     */
    private void loadData() {
        mProgressbar.setVisibility(View.VISIBLE);
        String url = AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/involvedbusinesses";
        getBusinessesList(url);
    }
    /**
     * Hides the spinner, then walks the "data" array. Each failing entry is reported and skipped
     * so later entries still load. A failure outside the loop, such as a missing "data" key,
     * abandons the remaining parsing. Both catch paths call hidePDialog, which also hides the info
     * panel.
     */
    private void processDefaultDataItems(JSONObject discoverDataResponse, final int type) {
        this.mProgressbar.setVisibility(View.GONE);
        try {
            if (type == LOAD_DEFAULT) {
                this.discoverList.clear();
            }
            // Type 2 removes a null item from the adapter before adding; the default load does not
            // take this branch.
            if (type == 2) {
                mAdapterLenders.removeItem(null);
            }
            JSONArray data = discoverDataResponse.getJSONArray("data");
            JSONObject filter = null;
            for (int j = 0; j < data.length(); j++) {
                try {
                    filter = data.getJSONObject(j);
                    JSONArray roleArray = filter.getJSONArray("roles");
                    // A match against the contractor role leads only to Utils.doNothing, so every
                    // role name is appended whatever it is.
                    UserRoleModel role = AppConfig.contractor;
                    StringBuilder userRole = new StringBuilder();
                    for (int i = 0; roleArray.length() > i; i++) {
                        JSONObject modRole = roleArray.getJSONObject(i);
                        UserRoleModel role_sel = Roles_Model.find(modRole.getString("role_name"));
                        if (role_sel == role) Utils.doNothing();
                        // Role names are joined with a trailing separator, e.g. roles "owner" and
                        // "builder" give "owner, builder, ".
                        userRole.append(modRole.getString("role_name"));
                        userRole.append(", ");
                    }

                    // Only id, name and roles come from the response; avatar, email and skills are
                    // set to empty strings, and rating and rater count to "0".
                    Businesses_Involved_Model quotes = new Businesses_Involved_Model();
                    quotes.setContractorId(Utils.getBusinessID(filter, "id"));
                    quotes.setContractorName(filter.getString("name"));
                    quotes.setContractorAvatar("");
                    quotes.setContractorEmail("");
                    quotes.setContractorRatersNumber("0");
                    quotes.setContractorRating("0");
                    quotes.setContractorSkills("");
                    quotes.setRoleInProject(userRole.toString());

                    this.discoverList.add(quotes);
                    AddAllQuotationstoAdapter(quotes, type);
                } catch (Exception e) {
                    // Passes the index and current entry along with the exception, so the report
                    // identifies which element failed.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, discoverDataResponse, type, 0, data, j, filter);
                    hidePDialog();
                }
            }
        } catch (Exception e2) {
            ExceptionHandler.handleAndContinue(e2, AppController.getAppContext(), this, discoverDataResponse, type);
            hidePDialog();
        }
        // Runs after both catches, so a response that yields no items shows the empty message with
        // a refresh button, even when parsing failed.
        if (this.discoverList.size() == 0) {
            showMLinearInfoRefresh(R.string.no_contractors_found, true);
        }
    }

    /**
     * Adds items only for LOAD_DEFAULT. setAdapter is called again for every item, reattaching the
     * same adapter each time.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem addItem, int loadData) {
        this.mlinearlayout.setVisibility(View.GONE);
        if (loadData == LOAD_DEFAULT) {
            this.mAdapterLenders.addItem(addItem);
            this.mRecyclerView.setAdapter(this.mAdapterLenders);
            this.mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a two-line message with the second line rendered from HTML. The refresh button stays
     * hidden in every case. If both flags are false, the isThread text wins because it is set
     * last.
     */
    private void showMLinearInfoFollowTopics(int primary, boolean success, String link, boolean isThread) {
        this.mTextView.setText(primary);
        this.mTextView2.setText(Html.fromHtml(link));
        this.mTextView.setVisibility(View.VISIBLE);
        this.mTextView2.setVisibility(View.VISIBLE);
        this.mlinearlayout.setVisibility(View.VISIBLE);
        this.sadimg.setVisibility(View.VISIBLE);
        this.nointernetimg.setVisibility(View.GONE);
        this.btnRefresh.setVisibility(View.GONE);
        if (!success) {
            this.mTextView.setText(R.string.no_eating_joins_found);
            this.btnRefresh.setVisibility(View.GONE);
        }
        if (!isThread) {
            this.mTextView.setText(R.string.or_start_a_new_thread_);
            this.btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the info layout with a message and a refresh button
     */
    private void showMLinearInfoRefresh(int primary, boolean success) {
        // With success false, the text is replaced by the no-internet message and refresh is
        // hidden. Every call in this code passes true.
        this.mTextView.setText(primary);
        this.mTextView.setVisibility(View.VISIBLE);
        this.mTextView2.setVisibility(View.GONE);
        this.mlinearlayout.setVisibility(View.VISIBLE);
        this.sadimg.setVisibility(View.VISIBLE);
        this.nointernetimg.setVisibility(View.GONE);
        this.btnRefresh.setVisibility(View.VISIBLE);
        if (!success) {
            this.mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            this.btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the spinner and info panel as the fragment is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Hides both the info panel and the spinner, so a parse error also clears any message already
     * on screen.
     */
    private void hidePDialog() {
        this.mlinearlayout.setVisibility(View.GONE);
        this.mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Method to make json object request where json response starts with {
     */
    private void getBusinessesList(final String get_Url) {

        // Volley delivers both callbacks on the main thread, so they can touch views directly.
        IbuildJsonObjectRequest formdataRequest = new IbuildJsonObjectRequest(Request.Method.GET, get_Url, false, null, false, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Utils.LogI(TAG, "Response: ", response);
                        try {
                            processDefaultDataItems(response, LOAD_DEFAULT);
                        } catch (Exception e) {
                            // Inside the anonymous listener, this refers to the listener, not the
                            // fragment, so the listener object is what gets reported.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, get_Url, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error shows the same "no contractors" message and refresh
                        // button as an empty result, so the two cases look alike to the user.
                        hidePDialog();
                        showMLinearInfoRefresh(R.string.no_contractors_found, true);
                    }
                }) {
            /**
             * Passing request headers
             * */
            @Override public Map<String, String> getHeaders() {
                // Headers are rebuilt from the session for each request attempt.
                return AppConfig.getHeadersForJsonUSER(session, BusinessesInvolvedInAProjectFragment.this);
            }
        };

        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        formdataRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs asynchronously on the shared queue, so loadData returns before any
        // items are added.
        AppController.getInstance().addToRequestQueue(formdataRequest);
    }
}
