/*
 * Shows a paged, searchable list of contractors fetched from the backend with Volley, above an
 * events slide-up panel that gets a title and fonts. CreateView wires the views and listeners,
 * then calls loadData, which builds the URL. getBusinessesList sends it with the current page
 * number and search query. Each response goes to processDefaultDataItems, which turns every JSON
 * entry into a Contractor_Model and passes it to AddAllQuotationstoAdapter. discoverList,
 * currentPageNumber, moreAvailable and searchQuery are shared by these steps: a default load
 * resets the page to 1 and replaces the list, while a load-more bumps the page first and rolls it
 * back if the request fails.
 */
package global.ibuild.modules.projects_module.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import global.ibuild.modules.projects_module.adapters.EventsAppAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Contractor_Model;
import global.ibuild.modules.shared_files.Constants;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractorsFragment extends IbuildFragment {



    private SessionManager session;


    private iBUILDTextView mTextView, mTextView2;
    private iBUILDButton btnRefresh;
    private LinearLayout mlinearlayout;
    private List<DisplayableItem> discoverList = new ArrayList<>();
    /**
     * Load-type codes passed through the whole load chain: LOAD_DEFAULT resets to page 1, clears
     * discoverList and attaches the adapter, while LOAD_MORE appends the next page and only
     * notifies the adapter.
     */
    private int LOAD_DEFAULT = 0, LOAD_MORE = 2;
    /**
     * One-based page sent with each request; loadData sets it to 1 for a default load, the
     * load-more callback increments it, and the error handler decrements it after a failed
     * load-more.
     */
    private int currentPageNumber = 1;
    private ImageView nointernetimg, sadimg;
    private LinearLayout listSearchLayout;

    private static final String TAG = "ContractorsFragment";
    private RecyclerView mRecyclerView;
    private ProjectsAppAdapter mAdapterContractors;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private static EventsAppAdapter mAdapterEventsSlideUp;
    private ProgressBar mProgressbar;
    private static SlidingUpPanelLayout mLayout;
    /**
     * Holds the pending debounced search so the next text change can cancel it before it runs.
     */
    private Runnable workRunnable = null;
    /**
     * Null until the first search; once non-empty, an empty result shows a toast and keeps the
     * search bar instead of the full empty-state panel.
     */
    private String searchQuery = null;
    private iBUILDEditText editTextSearch;




    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_shared, container, false);
        // Keeps this fragment instance, and with it fields such as discoverList and
        // currentPageNumber, across configuration changes.
        setRetainInstance(true);
        session = SessionManager.session();

        mProgressbar = (ProgressBar) rootView.findViewById(R.id.fragment_list_progressbar);

        if (RssConnectionDetector.isConnectingToInternet(rootView.getContext())) {
            mProgressbar.setVisibility(View.VISIBLE);
        } else {
            mProgressbar.setVisibility(View.GONE);
        }
        mProgressbar.getIndeterminateDrawable().
                setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);


        btnRefresh = (iBUILDButton) rootView.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) rootView.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) rootView.findViewById(R.id.nointernetimg);

        mTextView = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) rootView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = (LinearLayout) rootView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);

        btnRefresh.setVisibility(View.GONE);
        Typeface mFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        btnRefresh.setTypeface(mFont);
        mTextView.setTypeface(mFont);
        mTextView2.setTypeface(mFont);

        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                // Refresh reloads from page 1 and replaces the list.
                loadData(LOAD_DEFAULT);
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);

        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // A pull only reloads when a connection is active; otherwise the spinner is stopped at
        // once, because only the response and error paths would otherwise call dismissSwipeLoader.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                loadData(LOAD_DEFAULT);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                Utils.doNothing();
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        LinearLayoutManager mLayoutManager
                = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);


        // The lambda is the adapter's load-more hook. The null check runs first so the Boolean is
        // never unboxed while null; before any response, null counts as more pages available.
        mAdapterContractors = new ProjectsAppAdapter(mRecyclerView, discoverList, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                if(moreAvailable == null || moreAvailable == true) {
                    currentPageNumber++;
                    loadData(LOAD_MORE);
                }
            } else {
                Utils.doNothing();
            }
        },getContext());

        //Event list on slideup
        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout_businesses);
        ProgressBar mProgressbarSlideUp = (ProgressBar) rootView.findViewById(R.id.slide_up_progressbar);

        LinearLayout dragViewLayout = (LinearLayout) rootView.findViewById(R.id.dragView);
        LinearLayout mainTitleLayout = (LinearLayout) rootView.findViewById(R.id.main_title_layout);
        iBUILDButton mainTitle = (iBUILDButton) rootView.findViewById(R.id.main_title);

        iBUILDButton openAllButton = (iBUILDButton) rootView.findViewById(R.id.open_all_Button);


        RecyclerView mRecyclerViewSlideUp = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_slideup);
        mLayout.setAnchorPoint(0.9f);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

        });

        // Tapping the faded area outside the panel collapses it.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        dragViewLayout.setVisibility(View.VISIBLE);
        mainTitle.setText(R.string.events);
        mainTitleLayout.setVisibility(View.VISIBLE);

        mRecyclerViewSlideUp.setAdapter(null);
        mRecyclerViewSlideUp.setHasFixedSize(true);

        LinearLayoutManager mLayoutManagerSlide = new LinearLayoutManager(rootView.getContext());

        mRecyclerViewSlideUp.setLayoutManager(mLayoutManagerSlide);

        LinearLayout mLinearInfoSlide = (LinearLayout) rootView.findViewById(R.id.slide_up_empty);
        iBUILDButton btnRefreshSlide = (iBUILDButton) rootView.findViewById(R.id.refresh_button_slideup);
        ImageView mImageViewSlide = (ImageView) rootView.findViewById(R.id.sadimage_slideup);
        ImageView mImageViewNoWifiSlide = (ImageView) rootView.findViewById(R.id.nointernetimg_slideup);
        iBUILDTextView mTextViewSlide2 = (iBUILDTextView) rootView.findViewById(R.id.message_one_slideup);
        mlinearlayout.setVisibility(View.GONE);
        editTextSearch = rootView.findViewById(R.id.editTextSearch);
        ImageView buttonSearch = rootView.findViewById(R.id.buttonSearch);
        listSearchLayout = rootView.findViewById(R.id.searchlayout);

        //END Event list on slideup
        mTextViewSlide2.setTypeface(mFont);
        btnRefreshSlide.setTypeface(mFont);
        mainTitle.setTypeface(mFont);
        openAllButton.setTypeface(mFont);

        buttonSearch.setOnClickListener(new IbuildClickListener(this, buttonSearch) {
            @Override
            public void Click(View v) {
                triggerSearch();
            }
        });


        // Bound to the main looper so the delayed search runs on the UI thread, since
        // triggerSearch touches views.
        Handler handler = new Handler(Looper.getMainLooper());

        this.editTextSearch.addTextChangedListener(new TextWatcher() {
            private final long DELAY = 500; // Milliseconds

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Cancel the pending search
                handler.removeCallbacks(workRunnable);

                // Debounce: typing "abc" quickly cancels and reposts the runnable on each change,
                // so only one search runs, 500 ms after the last keystroke.
                workRunnable = () ->   triggerSearch();

                // Run the search after the delay
                handler.postDelayed(workRunnable, DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

        });


        // Starts the first page load as soon as the view is built.
        loadData(LOAD_DEFAULT);
        return rootView;
    }


    /**
     * Empties the list and detaches the adapter, so the LOAD_DEFAULT response reattaches it in
     * AddAllQuotationstoAdapter. An empty field gives an empty string rather than null, which
     * showMLinearInfoRefresh treats as no search.
     */
    private void triggerSearch(){
        discoverList.clear();
        mAdapterContractors.resetItems(discoverList);
        mRecyclerView.setAdapter(null);
        searchQuery = editTextSearch.getText().toString();
        loadData(LOAD_DEFAULT);
    }
    /**
     * Page and query are not part of the URL; getBusinessesList hands them to the request
     * constructor. The URL carries the radius arguments built from the session, the role filter
     * contractor and shallow=true.
     */
    private void loadData(int LOAD_TYPE) {
        if (LOAD_TYPE == LOAD_DEFAULT) {
            currentPageNumber = 1;
        }
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        // The value 150000 is passed as it stands to Utils.radiusArgs.
        String BUSINESSES_URL = AppConfig.BUSINESSES_URL() + Utils.radiusArgs(session, getActivity(), 150000)+"&roles.name=contractor&shallow=true";
        getBusinessesList(BUSINESSES_URL, LOAD_TYPE);
    }

    //Parses a page of contractors into the list
    private void processDefaultDataItems(JSONObject jObj, final int LOAD_TYPE) {
        // Hidden before parsing, so a response that fails to parse still leaves no spinner.
        mProgressbar.setVisibility(View.GONE);
        try {

            listSearchLayout.setVisibility(View.VISIBLE);

            // A default load replaces the list, so stale rows from an earlier query or page are
            // dropped before the first page is added.
            if (LOAD_TYPE == LOAD_DEFAULT) {
                discoverList.clear();
            }
            // Drops a null item from the adapter before the new page is appended; the error
            // handler does the same after a failed load-more.
            if (LOAD_TYPE == LOAD_MORE) {
                mAdapterContractors.removeItem(null);
            }

            JSONArray jsonArrayItems = jObj.optJSONArray("data");
            if (jsonArrayItems != null) {
                // Only up to the per-page limit is shown, and moreAvailable is true only when the
                // server sent more than that. If the limit were 20, a reply of 21 shows 20 rows
                // and allows another page, while a reply of exactly 20 ends paging.
                for (int i = 0; i < Math.min(jsonArrayItems.length(), Constants.getItemsLimitPerPage()); i++) {
                    JSONObject dataJsonObject = null;
                    // Per-item try: getString or getJSONObject throws when a key such as name or
                    // ratings is missing, which skips only that contractor and lets the loop go
                    // on.
                    try {
                        dataJsonObject = jsonArrayItems.getJSONObject(i);
                        Contractor_Model addItem = new Contractor_Model();
                        addItem.setContractorId(Utils.getBusinessID(dataJsonObject,"id"));
                        addItem.setContractorName(dataJsonObject.getString("name"));
                        addItem.setContractorMobile(dataJsonObject.getString("phone_no"));
                        addItem.setContractorAvatar(dataJsonObject.getString("featured_image_url"));
                        addItem.setContractorEmail(dataJsonObject.getString("email_address"));
                        // Placeholder values; the rating is replaced from the ratings object
                        // further down.
                        addItem.setContractorRatersNumber("0");
                        addItem.setContractorRating("0");
                        addItem.setContractorSkills(dataJsonObject.getString("description"));
                        addItem.setRatings_count(Utils.getInteger(dataJsonObject,"ratings_count"));
                        addItem.setRatings_sum(Utils.getDouble(dataJsonObject,"ratings_sum"));
                        addItem.setDistance(Utils.getDouble(dataJsonObject,"distance"));
                        addItem.setIsKFMBVerified(AppConfig.getBooleanDataIfKeyExists(dataJsonObject, "is_rfmb_verified", false));
                        addItem.setIsNCAVerified(AppConfig.getBooleanDataIfKeyExists(dataJsonObject, "is_nca_verified", false));

                        // The codes start at 0 and become 1 only when the matching flag is true.
                        // Both flags default to false when their key is absent.
                        addItem.setVerificationCode(0);
                        addItem.setVerificationCodeKFMB(0);
                        if (addItem.getIsNCAVerified()) {
                            addItem.setVerificationCode(1);
                        }
                        if (addItem.getIsKFMBVerified()) {
                            addItem.setVerificationCodeKFMB(1);
                        }

                        // getJSONObject throws if ratings is missing, so such an entry is skipped
                        // after its fields were set but before it is added.
                        addItem.setContractorRating(AppConfig.getContractorRatingForList(true, "overral", "overral", "contractor", dataJsonObject.getJSONObject("ratings")));
                        AddAllQuotationstoAdapter(addItem, LOAD_TYPE);

                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,jObj,LOAD_TYPE,0,jsonArrayItems,i,dataJsonObject);
                        hidePDialog();
                    }
                }
                // moreAvailable is set after the loop, so it still updates when some items failed
                // to parse.
                moreAvailable = jsonArrayItems.length() > Constants.getItemsLimitPerPage() ? true: false;
            } else {
                // A reply without a data array stops further load-more requests.
                moreAvailable = false;
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),this, jObj,LOAD_TYPE);
            hidePDialog();
        }

        // Checked after every response, so an empty first page, or a page where every item failed
        // to parse, shows the empty state.
        if (discoverList.size() == 0) {
            showMLinearInfoRefresh(R.string.no_contractors_found, true);
        }

    }


    /**
     * Three states: null before any response, then true or false from the latest page.
     */
    private Boolean moreAvailable = null;

    /**
     * Called once per parsed item. On a default load the adapter is set on the RecyclerView for
     * each item. On a load-more notifyDataSetChanged redraws the whole list rather than only the
     * new range.
     */
    private void AddAllQuotationstoAdapter(DisplayableItem addItem, int LOAD_TYPE) {
        mlinearlayout.setVisibility(View.GONE);
        mAdapterContractors.addItem(addItem);
        if (LOAD_TYPE == LOAD_DEFAULT) {
            mRecyclerView.setAdapter(mAdapterContractors);
        }
        if (LOAD_TYPE == LOAD_MORE) {
            mAdapterContractors.notifyDataSetChanged();
        }
    }

    //When no data
    private void showMLinearInfoFollowTopics(final int msg, final boolean isNet, final String msg2, final boolean isNet2) {

        // msg2 goes through Html.fromHtml, so markup in that string is rendered rather than shown
        // as text.
        mTextView.setText(msg);
        mTextView2.setText(Html.fromHtml(msg2));

        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);

        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        // When both flags are false, the second assignment wins, and the refresh button stays
        // hidden in every branch.
        if (!isNet) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (!isNet2) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }
    }

   //When no data
    private void showMLinearInfoRefresh(final int msg, final boolean isNet) {
        // With an active search, only a toast is shown and the search bar stays visible, so the
        // user can edit the query; the empty-state panel stays hidden.
        if (searchQuery != null && searchQuery.length() > 0){
            Utils.toast(getActivity(), R.string.sorry__no_search_item_found_);
            listSearchLayout.setVisibility(View.VISIBLE);
            mlinearlayout.setVisibility(View.GONE);
        }else {
            // Without a search, the search bar is hidden and the message, sad image and refresh
            // button are shown; isNet false swaps in the no-connection text and hides the refresh
            // button.
            listSearchLayout.setVisibility(View.GONE);
            mTextView.setText(msg);
            mTextView.setVisibility(View.VISIBLE);
            mTextView2.setVisibility(View.GONE);
            mlinearlayout.setVisibility(View.VISIBLE);
            sadimg.setVisibility(View.VISIBLE);
            nointernetimg.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
            if (!isNet) {
                mTextView.setText(R.string.too_bad_no_internet_connection_found___);
                btnRefresh.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the spinner and the empty-state panel when the fragment is destroyed.
        hidePDialog();
    }

    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    private void dismissSwipeLoader(){
        // Stops the pull-to-refresh spinner only when it is running, so it is called on every
        // response and error.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
    //URLS
    private void getBusinessesList(final String url, final int LOAD_TYPE) {
        final Boolean addPage = true;
        // currentPageNumber and searchQuery are read once here, so later changes to the fields
        // don't alter a request already in flight.
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET,
                url, addPage, searchQuery, addPage, currentPageNumber, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                Utils.LogI(TAG, "Response: ",jObj);
                if (getActivity() != null) {
                    // Only runs while the fragment is attached; when detached, the spinner call is
                    // skipped but parsing still runs.
                    getActivity().runOnUiThread(() -> dismissSwipeLoader());
                }
                try {
                    processDefaultDataItems(jObj, LOAD_TYPE);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),this, url, jObj);
                }
            }
        }, error -> {
            // Rolling the page back means the next load-more asks for the same page again instead
            // of skipping it.
            if (LOAD_TYPE == LOAD_MORE) {
                currentPageNumber--;
                mAdapterContractors.removeItem(null);
            }
            dismissSwipeLoader();
            hidePDialog();
            if (discoverList.size() == 0) {
                // Passes true when the fragment is detached or a connection exists, so the
                // no-connection message appears only when attached and offline.
                showMLinearInfoRefresh(R.string.no_contractors_found, getActivity() == null || RssConnectionDetector.isConnectingToInternet(getActivity()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session each time Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session,ContractorsFragment.this);
            }
        };

        // Allows one retry, with Volley's default backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(Request.Method.GET,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Queued on the app-wide request queue held by AppController; both callbacks above run
        // when it completes.
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
