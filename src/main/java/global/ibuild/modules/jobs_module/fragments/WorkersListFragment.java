/*
 * Shows a list of worker users from a cached JSON string in the session, then refreshes it from a
 * GET request. CreateView wires the views and calls loadData. loadData draws any cached response
 * through processDefaultDataItems and then calls getUsersList. A successful response goes back
 * through processDefaultDataItems, which saves it as the new cache, rebuilds discoverList with
 * entries whose roles include AppConfig.worker, and feeds each one to the adapter. When no worker
 * is shown after a load or a failed request, the empty panel appears with a refresh button that
 * repeats the cycle.
 */
package global.ibuild.modules.jobs_module.fragments;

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
import global.ibuild.modules.projects_module.models.Worker_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserModel;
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
import org.json.JSONException;
import org.json.JSONObject;

public class WorkersListFragment extends IbuildFragment {

    private static final String TAG = "WorkersListFragment";

    private RecyclerView mRecyclerView;

    /**
     * Holds the workers accepted by the last parse and is handed to the adapter's constructor; its
     * size decides whether the empty panel is shown.
     */
    private List<DisplayableItem> discoverList = new ArrayList<>();
    private iBUILDTextView mTextView, mTextView2;
    private LinearLayout mlinearlayout;
    /**
     * Load type meaning "replace": processDefaultDataItems clears the list for it, and
     * AddAllQuotationstoAdapter only adds items for it.
     */
    private int LOAD_DEFAULT = 0;
    private ProgressBar mProgressbar;
    private iBUILDButton btnRefresh;
    private ProjectsAppAdapter mAdapterLenders;
    private SessionManager session;
    private ImageView sadimg, nointernetimg;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static, so all instances of this fragment share whichever panel CreateView assigned last.
     */
    private static SlidingUpPanelLayout mLayout;
    private static EventsAppAdapter mAdapterEventsSlideUp;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mview = inflater.inflate(R.layout.fragment_list_shared, container, false);
        // The fragment instance is kept across configuration changes, so fields such as
        // discoverList survive when the activity is recreated.
        this.setRetainInstance(true);
        new DAO(getActivity());
        session = SessionManager.session();
        mProgressbar = (ProgressBar) mview.findViewById(R.id.fragment_list_progressbar);
        if (!RssConnectionDetector.isConnectingToInternet(mview.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }
        // MULTIPLY with black tints the indeterminate spinner dark.
        mProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        btnRefresh = (iBUILDButton) mview.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) mview.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) mview.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) mview.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) mview.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) mview.findViewById(R.id.fragment_list_emptyln);
        // The empty panel and the refresh button stay hidden until a load finds no workers or the
        // request fails.
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        // createFromAsset throws if the font asset cannot be found, so view creation depends on
        // that file being present.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(font);
        mTextView.setTypeface(font);
        mTextView2.setTypeface(font);
        mRecyclerView = (RecyclerView) mview.findViewById(R.id.my_recycler_view);
        // Tapping refresh runs the full loadData cycle again: the cached list is drawn first, then
        // a new request is sent.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                loadData();
            }
        });
        mRecyclerView = (RecyclerView) mview.findViewById(R.id.my_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mview.getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The callback given to the adapter only checks connectivity and calls Utils.doNothing
        // when offline.
        mAdapterLenders = new ProjectsAppAdapter(mRecyclerView, discoverList, () -> {
            if (!AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            }
        }, getContext());
        mSwipeRefreshLayout = (SwipeRefreshLayout) mview.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // When online, the swipe indicator is stopped at once and loadData takes over progress
        // display with mProgressbar.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false); // Disables the refresh icon
                loadData();
            } else {
                Utils.doNothing();
            }
        });

        mLayout = (SlidingUpPanelLayout) mview.findViewById(R.id.sliding_layout);
        ProgressBar progressbar = (ProgressBar) mview.findViewById(R.id.slide_up_progressbar);
        LinearLayout dragView = (LinearLayout) mview.findViewById(R.id.dragView);
        LinearLayout mainTitleLayout = (LinearLayout) mview.findViewById(R.id.main_title_layout);
        iBUILDButton mainTitle = (iBUILDButton) mview.findViewById(R.id.main_title);
        iBUILDButton openAllButton = (iBUILDButton) mview.findViewById(R.id.open_all_Button);
        RecyclerView mRecyclerView = (RecyclerView) mview.findViewById(R.id.my_recycler_view_slideup);
        // The panel can open to 90% of the layout's height.
        mLayout.setAnchorPoint(0.9f);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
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
        // The panel's list starts with no adapter.
        mRecyclerView.setAdapter(null);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mview.getContext()));
        LinearLayout emptySlideUp = (LinearLayout) mview.findViewById(R.id.slide_up_empty);
        iBUILDButton btnRefreshSlideUp = (iBUILDButton) mview.findViewById(R.id.refresh_button_slideup);
        ImageView sadimage = (ImageView) mview.findViewById(R.id.sadimage_slideup);
        ImageView nointernetimgSlideUp = (ImageView) mview.findViewById(R.id.nointernetimg_slideup);
        iBUILDTextView mTextViewSlideUp = (iBUILDTextView) mview.findViewById(R.id.message_one_slideup);
        mlinearlayout.setVisibility(View.GONE);
        mTextViewSlideUp.setTypeface(font);
        btnRefreshSlideUp.setTypeface(font);
        mainTitle.setTypeface(font);
        openAllButton.setTypeface(font);
        // Must run after mAdapterLenders and the field mRecyclerView are assigned, because
        // processDefaultDataItems and AddAllQuotationstoAdapter use both.
        loadData();
        return mview;
    }

    /**
     * Shows the cached worker list if there is one, then fetches the list from the server.
     */
    private void loadData() {
        // An empty string or the literal "data" counts as "no cache", so only the network request
        // runs.
        if (session.getWorkersListData().equals("") || session.getWorkersListData().equals("data")) {
            mProgressbar.setVisibility(View.VISIBLE);
            getUsersList(AppConfig.USERS_LISTS());
        } else {
            try {
                // The cached response is drawn first so the list appears before the request
                // returns. A cache that fails to parse is reported, and the fetch below still
                // runs.
                processDefaultDataItems(new JSONObject(session.getWorkersListData()), LOAD_DEFAULT);
            } catch (JSONException e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
            }
            mProgressbar.setVisibility(View.VISIBLE);
            // The fetch is sent even when the cache was drawn. Its response uses LOAD_DEFAULT, so
            // it replaces the cached list rather than adding to it.
            getUsersList(AppConfig.USERS_LISTS());
        }
    }

    /**
     * Parses a response of the form {"message", "data": [users]} into Worker_Model items.
     * LOAD_DEFAULT replaces the list, and load type 2 removes the adapter's null item first.
     */
    private void processDefaultDataItems(final JSONObject rawdata, final int loadType) {
        // The raw response is stored before parsing, so even a response that yields no workers
        // becomes the cache for the next loadData.
        session.setWorkersListData(rawdata.toString());
        //hide loading indicator
        mProgressbar.setVisibility(View.GONE);
        String message = "NO MESSAGE";
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        try {
            // getString throws when "message" is missing, jumping to the outer catch before the
            // list is cleared, so the previous items stay.
            message = rawdata.getString("message");
            if (loadType == LOAD_DEFAULT) {
                discoverList.clear();
            }
            // load type 2 appends to the list: drop the trailing placeholder item
            if (loadType == 2) {
                mAdapterLenders.removeItem(null);
            }
            jsonArray = rawdata.getJSONArray("data");
            int length = jsonArray.length();
            // Each item has its own try. One malformed user is reported and skipped, and
            // hidePDialog hides the spinner and empty panel, while the loop moves on to the next
            // index.
            for (int i = 0; i < length; i++) {
                jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    // Users with an empty first_name are skipped. A missing first_name key makes
                    // getString throw, and the per-item catch handles it.
                    if (!jsonObject.getString("first_name").equals("")) {
                        Worker_Model model = new Worker_Model();
                        model.setWorkerId(Utils.getUserID(jsonObject, "uuid"));
                        model.setFirst_name(Utils.getString(jsonObject, "first_name"));
                        model.setSurname(Utils.getString(jsonObject, "surname"));
                        model.setLast_name(Utils.getString(jsonObject, "last_name"));
                        // Parts are joined with single spaces, e.g. "Ann", "B", "Lee" gives "Ann B
                        // Lee".
                        model.setWorkerName(model.getFirst_name() + " " + model.getSurname() + " " + model.getLast_name());
                        // Plain JSONObject.getString throws when phone_no, avatar_url or
                        // email_address is absent, so such a user is dropped through the per-item
                        // catch.
                        model.setWorkerMobile(jsonObject.getString("phone_no"));
                        model.setWorkerAvatar(jsonObject.getString("avatar_url"));
                        model.setAvatar_default(Utils.getString(jsonObject, "avatar_default"));
                        model.setWorkerEmail(jsonObject.getString("email_address"));
                        // Every worker gets the same fixed rater count and rating and empty
                        // skills; none of these come from the response.
                        model.setWorkerRatersNumber("20");
                        model.setWorkerRating("4");
                        model.setWorkerSkills("");
                        JSONArray userRoles = jsonObject.getJSONArray("roles");
                        // Users with an empty roles array are never added.
                        if (userRoles.length() > 0) {
                            boolean isWorker = false;
                            for (int k = 0; k < userRoles.length(); k++) {
                                final UserRoleModel userRole = UserRoleModel.find(userRoles.getJSONObject(k));
                                // Roles are compared by reference, so UserRoleModel.find must
                                // return the same object as AppConfig.worker for a match.
                                if (userRole == AppConfig.worker) {
                                    isWorker = true;
                                }
                            }
                            // A user holding several roles is still added once, because the flag
                            // is checked only after all roles are scanned.
                            if (isWorker) {
                                discoverList.add(model);
                                AddAllQuotationstoAdapter(model, loadType);
                            }
                        }
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadType, rawdata, rawdata, message, 0, jsonArray, i, jsonObject);
                    hidePDialog();
                }
            }
        } catch (Exception e) {
            // Errors before or while reading "data" end the whole parse; items added so far stay
            // in the list.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadType);
            hidePDialog();
        }
        // After any parse that leaves the list empty, the "no workers" message is shown with the
        // refresh button visible.
        if (discoverList.size() == 0) {
            showMLinearInfoRefresh(R.string.no_workers_found, true);
        }
    }

    /**
     * Hides the empty panel for every accepted worker. Only for LOAD_DEFAULT does it add the item
     * and set the adapter again, which keeps the list visible.
     */
    private void AddAllQuotationstoAdapter(final DisplayableItem addItem, final int loadType) {

        mlinearlayout.setVisibility(View.GONE);
        if (loadType == LOAD_DEFAULT) {
            mAdapterLenders.addItem(addItem);
            mRecyclerView.setAdapter(mAdapterLenders);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the two-line message panel with the refresh button always hidden. A false ShowNoEating
     * replaces the first line, and a false StartThreadShow then replaces it again, so when both
     * are false the second text wins.
     */
    private void showMLinearInfoFollowTopics(final int resMsg, final boolean ShowNoEating, final String StartThread, final boolean StartThreadShow) {
        mTextView.setText(resMsg);
        // StartThread is rendered as HTML markup rather than shown as raw text.
        mTextView2.setText(Html.fromHtml(StartThread));
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        if (ShowNoEating == false) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (StartThreadShow == false) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * With CanSeeRefresh false, resMsg is replaced by the no-connection text and the button is
     * hidden. resMsg itself is only shown when the flag is true.
     */
    private void showMLinearInfoRefresh(final int resMsg, final boolean CanSeeRefresh) {
        mTextView.setText(resMsg);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (CanSeeRefresh == false) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the spinner and empty panel as the fragment is destroyed.
        hidePDialog();
    }

    private void hidePDialog() {
        mlinearlayout.setVisibility(LinearLayout.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Method to make json object request where json response starts with {
     */
    private void getUsersList(final String url) {
        // GET request; the null arguments and false flags are passed as they stand to
        // IbuildJsonObjectRequest.
        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url, false, null, false, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "Response: ", response);
                try {
                    // UserModel.fromJson runs before the list is built; if it throws, the response
                    // is reported and not rendered, and its result is not kept.
                    UserModel.fromJson(response,true);
                    processDefaultDataItems(response, LOAD_DEFAULT);
                }catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),
                                this, url, response);
                }
            }
        }, error -> {
            // On failure the spinner is hidden. The empty panel appears only if nothing is listed,
            // and the refresh button is offered only when a connection is reported.
            mProgressbar.setVisibility(View.GONE);
            if (discoverList.size() == 0) {
                showMLinearInfoRefresh(R.string.no_workers_found,
                        RssConnectionDetector.isConnectingToInternet(AppController.getAppContext()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session on each send, so they reflect the current
                // session state.
                return AppConfig.getHeadersForJsonUSER(session, WorkersListFragment.this);
            }
        };
        // Initial timeout 0 ms with a backoff multiplier of 1.0: Volley adds timeout × multiplier
        // on each retry, and 0 + 0 × 1.0 = 0, so every retry keeps the same 0 ms timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        // The request is queued asynchronously, and the listeners above run when it completes.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

}
