package global.ibuild.modules.projects_module.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.local_database.DAO;
import global.ibuild.local_database.DataList_Model;
import global.ibuild.modules.payments_module.models.Statement_List_Model;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.adapters.UserRolesSpinnerAdapterFile;
import global.ibuild.modules.projects_module.models.Milestone_Incoming_BOQ2;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.IbuildOnItemSelectedListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.adapters.MainAppAdapter;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps view references and filter and paging state in fields, because the click, spinner, text
 * and network callbacks registered in CreateView read and change them later. mView is kept across
 * view creations, so CreateView first detaches the previous view.
 */
public class MilestonesALLMainFragment extends IbuildFragment {

    private static String TAG = "MilestonesALLMainFragment";

    private SessionManager session;

    private RecyclerView mRecyclerView;
    private ProjectsAppAdapter mAdapterStore;
    private ProgressBar mProgressbar;
    private LinearLayout mlinearlayout;
    private iBUILDButton btnRefresh, btnSubmitPassword;
    private iBUILDButton btnShowHideFilterLayout;
    private iBUILDButton btnCancelPasswordEntering;
    private iBUILDEditText enterPassword;
    private iBUILDTextView mTextView;
    private iBUILDTextView mTextView2;
    private ImageView sadimg;
    private ImageView securityImage;
    private ImageView nointernetimg;
    private View mView;
    private iBUILDTextView mWelcomeMessage;
    private LinearLayout listSearchLayout;
    private iBUILDEditText editTextSearch;
    private LinearLayout passwordLayout;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Spinner userRolesSpinner;
    private Spinner userProjectsSpinner;
    /**
     * Raw name of the chosen status entry, including the two leading fixed entries; the filter
     * button compares it, while statusFilter holds the value actually sent to the server.
     */
    private String selectedStatusName;
    private ID.Project selectedProjectId;
    /**
     * Raw name of the chosen project entry, including the "select" and "all projects" entries; the
     * filter button compares it against the all-projects string.
     */
    private String selectedProjectName;
    private LinearLayout mSlideUpLayoutFiltering;
    private iBUILDEditText mFromDateText, mToDateText;
    private RelativeLayout mWholeLayoutWithFilterAndRecyclerView;
    private LinearLayoutManager mLayoutManager;

    //local database tables, processing data and parsing
    private SQLiteDatabase database;
    /**
     * Reads cached statement rows back from the per-user table when getStatementData is told
     * statements exist locally.
     */
    private DAO dao;
    private String dataString;
    /**
     * Per-user table that caches the raw statements response; the name is derived in CreateView
     * from the session's full name and user id.
     */
    private String tableName;
    /**
     * Column names for the cache table: the SQLite row id column and a single text column that
     * holds the whole JSON response.
     */
    private String tableColumnNameKey, tableColumnIdKey;
    private MainAppAdapter mAdapterStatement;
    private boolean fragmentOnCreated = false;
    /**
     * Project id sent as project_id; null means no project filter, and loadData adds the parameter
     * only when it is non-null.
     */
    private Long projectFilter_ID = null;
    /**
     * Project display name used in the toolbar title; the empty string means no project filter is
     * active.
     */
    private String projectFilter_NAME = "";
    /**
     * Status sent as the status parameter; the empty string means no status filter, and loadData
     * skips the parameter in that case.
     */
    private String statusFilter = "";
    /**
     * Initial backing list handed to the statement adapter when it is built.
     */
    private List<DisplayableItem> mealcardsList = new ArrayList<>();
    /**
     * Milestones shown through mAdapterStore; cleared on every default load and on search, and
     * kept across load-more pages.
     */
    private List<DisplayableItem> itemsListMain = new ArrayList<>();
    /**
     * Null until the first page arrives; the load-more callback treats null like true, so the
     * second page can be requested before the first result is known.
     */
    private Boolean moreAvailable = null;
    /**
     * Mode flag for a first-page load that replaces the list; compared by value against LOAD_MORE
     * throughout.
     */
    private int LOAD_DEFAULT = 0;
    /**
     * Mode flag for appending the next page to rows already shown.
     */
    private int LOAD_MORE = 2;
    /**
     * Reused array that handleAllStatementsPlacingOnAdapter empties and refills on each rebuild
     * instead of allocating a new one.
     */
    private JSONArray allFilteredItemsArray = new JSONArray();
    /**
     * Reused envelope with "error" and "data" keys, shaped like a server response so
     * processFilteredTransactions can read it.
     */
    private JSONObject allFilteredItemsObj = new JSONObject();
    /**
     * Parsed statements gathered across statement pages; processDefaultStatementData appends to it
     * and the rebuild step reads all of it.
     */
    private List<Statement_List_Model> AllTransactionsList = new ArrayList<>();
    /**
     * "0" marks an unset bound; opening the filter panel resets both values to "0", and the date
     * picker replaces them with day-month-year strings.
     */
    private String filterStartDate = "0", filterEndDate = "0";
    private ArrayList<Names_Id_Model> arrayListCounties = new ArrayList<>();
    private UserRolesSpinnerAdapterFile userRolesSpinnerAdapter;
    private ArrayList<Names_Id_Model> arrayListUserProjects = new ArrayList<>();
    private UserRolesSpinnerAdapterFile userProjectsSpinnerAdapter;
    /**
     * Passed to resetItems to clear the statement adapter before it is refilled.
     */
    private ArrayList<DisplayableItem> statementList = new ArrayList<>();
    /**
     * The pending delayed search; kept in a field so the next keystroke can cancel it before
     * scheduling a new one.
     */
    private Runnable workRunnable = null;
    /**
     * Null until the first search; when present it is appended to the list URL as the search
     * parameter and changes the empty-state handling.
     */
    private String searchQuery = null;
    /**
     * One-based page index; loadData resets it to 1 for default loads and the load-more callback
     * increases it before asking for the next page.
     */
    private int currentPageNumber = 1;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier creation may still sit in its old container, so it is
        // removed there before a new one is inflated and stored in mView.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        // An InflateException is swallowed here, so mView keeps its previous value and the
        // findViewById calls below depend on that.
        try {
            mView = inflater.inflate(R.layout.fragment_list_all_milestones_analysis, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }
        session = SessionManager.session();
        // Clears the viewed project and the cached project listing, so the first populatePage call
        // sees no cached projects and also requests the project list.
        session.setProjectBeingViewedID(null);
        session.setAllUserProjects(null);
        dao = new DAO(getActivity());

        // Builds the cache table name from the full name with every non-letter removed, then
        // "STATEMENT", then the user id; for example full name "Ab-c 9" and user id 7 give
        // "AbcSTATEMENT7".
        tableName = "" + session.getFullname().replaceAll("[^a-zA-Z]", "") + "STATEMENT" + session.getUserId();
        tableColumnNameKey = "realData";
        tableColumnIdKey = BaseColumns._ID;
        // Creates the cache table only when it is missing, so cached rows from earlier sessions
        // stay in place.
        if (AppConfig.isTableExisting(database, getActivity(), tableName))
            Utils.doNothing();
        else
            AppConfig.createTable(getActivity(), tableName, tableColumnIdKey, tableColumnNameKey);

        mWelcomeMessage = (iBUILDTextView) mView.findViewById(R.id.fragment_list_wlcome);
        //make sure we have internet connection!
        if (!RssConnectionDetector.isConnectingToInternet(mView.getContext())) {
            showRefreshErrorMessage("Too bad no internet connection found..", true);
        }
        mProgressbar = (ProgressBar) mView.findViewById(R.id.fragment_list_progressbar);
        btnRefresh = (iBUILDButton) mView.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) mView.findViewById(R.id.sadimage);
        securityImage = (ImageView) mView.findViewById(R.id.security_image);
        nointernetimg = (ImageView) mView.findViewById(R.id.nointernetimg);
        mTextView = (iBUILDTextView) mView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) mView.findViewById(R.id.fragment_list_inf_two);
        userRolesSpinner = (Spinner) mView.findViewById(R.id.select_status_spinner);
        userProjectsSpinner = (Spinner) mView.findViewById(R.id.select_project_spinner);
        ImageView searchButton = (ImageView) mView.findViewById(R.id.buttonSearch);
        editTextSearch = (iBUILDEditText) mView.findViewById(R.id.editTextSearch);
        listSearchLayout = (LinearLayout) mView.findViewById(R.id.searchlayout);
        enterPassword = (iBUILDEditText) mView.findViewById(R.id.password_input);
        enterPassword.addTextChangedListener(new MyTextWatcher(enterPassword));
        btnSubmitPassword = (iBUILDButton) mView.findViewById(R.id.submit_password);
        btnCancelPasswordEntering = (iBUILDButton) mView.findViewById(R.id.cancel_passwordinput);
        passwordLayout = (LinearLayout) mView.findViewById(R.id.password_layout);
        mlinearlayout = (LinearLayout) mView.findViewById(R.id.fragment_list_emptyln);
        // The empty-state panel and refresh button start hidden; showMLinearInfoFollowTopics is
        // the method that shows the panel later.
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        mWholeLayoutWithFilterAndRecyclerView = (RelativeLayout) mView.findViewById(R.id.filter_layout_whole_relativelayout);
        mSlideUpLayoutFiltering = (LinearLayout) mView.findViewById(R.id.filter_layout);
        btnShowHideFilterLayout = (iBUILDButton) mView.findViewById(R.id.show_hide_filter_layout);
        mFromDateText = (iBUILDEditText) mView.findViewById(R.id.from_date_edittext);
        mToDateText = (iBUILDEditText) mView.findViewById(R.id.to_date_edittext);
        iBUILDButton fromDateBtn = (iBUILDButton) mView.findViewById(R.id.btn_from_date);
        // The date fields are not focusable, so a tap reaches their click listeners and opens a
        // date picker instead of the keyboard.
        mToDateText.setFocusable(false);
        mFromDateText.setFocusable(false);
        iBUILDButton toDateBtn = (iBUILDButton) mView.findViewById(R.id.btn_to_date);
        iBUILDButton cancelFilterBtn = (iBUILDButton) mView.findViewById(R.id.cancel_filter);
        iBUILDButton getFilteredStatementBtn = (iBUILDButton) mView.findViewById(R.id.get_filtered_statement);
        // The filter panel starts collapsed, with only the toggle button visible.
        btnShowHideFilterLayout.setVisibility(View.VISIBLE);
        mSlideUpLayoutFiltering.setVisibility(View.GONE);


        AppConfig.setAppFontStyleTextView(getActivity(), mTextView);
        AppConfig.setAppFontStyleTextView(getActivity(), mTextView2);
        AppConfig.setAppFontStyleButtonText(getActivity(), btnRefresh);
        AppConfig.setAppFontStyleButtonText(getActivity(), btnCancelPasswordEntering);
        AppConfig.setAppFontStyleButtonText(getActivity(), btnSubmitPassword);
        // One app typeface is applied to the filter widgets, because the font helper calls above
        // cover only the text views and the three other buttons.
        Typeface tf = AppConfig.getAppFont(getActivity());
        btnShowHideFilterLayout.setTypeface(tf);
        mFromDateText.setTypeface(tf);
        mToDateText.setTypeface(tf);
        fromDateBtn.setTypeface(tf);
        toDateBtn.setTypeface(tf);
        cancelFilterBtn.setTypeface(tf);
        getFilteredStatementBtn.setTypeface(tf);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);
        // Set the color scheme of the SwipeRefreshLayout by providing 4 different color resources.
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        // The four colours cycle in the swipe spinner, alternating between the two colours given.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // A pull-to-refresh stops the spinner at once and reloads the first page only when a live
        // connection is found; offline it just stops the spinner.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                loadData(LOAD_DEFAULT);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                Utils.doNothing();
            }
        });

        // Hides the welcome banner and reloads the first page when online; offline the tap only
        // hides the banner.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                mWelcomeMessage.setVisibility(View.GONE);
                if (AppConfig.hasActiveInternetConnection(getContext())) {
                    loadData(LOAD_DEFAULT);
                    mSwipeRefreshLayout.setRefreshing(false);
                } else
                    Utils.doNothing();
            }
        });

        // The callback runs when the adapter asks for more rows. It increases the page before
        // loadData(LOAD_MORE), so the offset moves forward: with a page limit of 10, page 2 asks
        // for offset 10. Once moreAvailable is false, no further pages are requested.
        mAdapterStore = new ProjectsAppAdapter(mRecyclerView, itemsListMain, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                if (moreAvailable == null || moreAvailable) {
                    currentPageNumber++;
                    loadData(LOAD_MORE);
                }
            } else
                Utils.doNothing();
        }, getContext());
        // Row changes do not resize the RecyclerView itself, so the layout can skip remeasuring
        // it.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The statement adapter shares the same RecyclerView; its load-more callback fetches
        // nothing and only reports a missing connection.
        mAdapterStatement = new MainAppAdapter(mRecyclerView, mealcardsList, () -> {

            if (AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            } else {
                showRefreshErrorMessage("Kindly check your internet connection..", true);
            }
        }, getContext(), getActivity());


        // Only a key-down of Enter or D-pad centre submits the password and returns true to
        // consume it; every other key returns false so normal typing goes on.
        enterPassword.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        submitEnteredPassword();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });

        //initial state: hide progress and info views, show the password prompt

        mProgressbar.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        enterPassword.setVisibility(View.VISIBLE);
        btnSubmitPassword.setVisibility(View.VISIBLE);
        btnCancelPasswordEntering.setVisibility(View.VISIBLE);
        securityImage.setVisibility(View.VISIBLE);
        mTextView.setText(R.string.we_value_your_data_security);
        mTextView2.setText(R.string.please_enter_your_mealtime_password_to_view_the_active_mealcards_);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);

        // The search icon searches at once, without the typing delay used by the text watcher
        // below.
        searchButton.setOnClickListener(new IbuildClickListener(this, searchButton) {
            @Override
            public void Click(View v) {
                triggerSearch();
            }
        });

        // The handler is bound to the main looper, so delayed searches run on the UI thread where
        // they can touch views.
        final Handler handler = new Handler(Looper.getMainLooper());
        editTextSearch.addTextChangedListener(new TextWatcher() {
            private final long DELAY = 500;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each edit cancels the pending search and schedules a new one 500 ms later;
                // typing three characters 200 ms apart therefore starts a single search 500 ms
                // after the last one.
                handler.removeCallbacks(workRunnable);
                workRunnable = () -> triggerSearch();

                handler.postDelayed(workRunnable, DELAY);
            }
        });


        btnSubmitPassword.setOnClickListener(new IbuildClickListener(this, btnSubmitPassword) {
            @Override
            public void Click(View v) {
                submitEnteredPassword();
            }
        });

        btnCancelPasswordEntering.setOnClickListener(new IbuildClickListener(this, btnCancelPasswordEntering) {
            @Override
            public void Click(View v) {
                if (btnCancelPasswordEntering.getText().equals("Cancel")) {
                    Utils.doNothing();
                } else {
                    Utils.doNothing();
                }
            }
        });

        // Opening the panel resets both date bounds to "0" and clears their text fields, but
        // leaves the spinner filters as they are.
        btnShowHideFilterLayout.setOnClickListener(new IbuildClickListener(this, btnShowHideFilterLayout) {
            @Override
            public void Click(View view) {
                Utils.beginDelayedTransition(mWholeLayoutWithFilterAndRecyclerView);
                mSlideUpLayoutFiltering.setVisibility(View.VISIBLE);
                btnShowHideFilterLayout.setVisibility(View.GONE);
                filterStartDate = "0";
                filterEndDate = "0";
                mFromDateText.setText("");
                mToDateText.setText("");
            }
        });

        // The date text field and its button open the same picker; "start" writes the lower bound
        // and any other value writes the upper bound.
        mFromDateText.setOnClickListener(new IbuildClickListener(this, mFromDateText) {
            @Override
            public void Click(View view) {
                getFilterDate("start");
            }
        });

        mToDateText.setOnClickListener(new IbuildClickListener(this, mToDateText) {
            @Override
            public void Click(View view) {
                getFilterDate("end");
            }
        });

        // Same start-date picker as the text field, reached from the button.
        fromDateBtn.setOnClickListener(new IbuildClickListener(this, fromDateBtn) {
            @Override
            public void Click(View v) {
                getFilterDate("start");
            }
        });

        // Same end-date picker as the text field, reached from the button.
        toDateBtn.setOnClickListener(new IbuildClickListener(this, toDateBtn) {
            @Override
            public void Click(View v) {
                getFilterDate("end");
            }
        });

        // Cancelling clears the status and project filters and the custom title, then reloads the
        // first page without filters; the spinners keep showing their current selection.
        cancelFilterBtn.setOnClickListener(new IbuildClickListener(this, cancelFilterBtn) {
            @Override
            public void Click(View v) {
                Utils.beginDelayedTransition(mWholeLayoutWithFilterAndRecyclerView);
                mSlideUpLayoutFiltering.setVisibility(View.GONE);
                btnShowHideFilterLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                statusFilter = "";
                projectFilter_ID = null;
                projectFilter_NAME = "";
                SharedMainActivity.toolBarCustomTitle.setText(ActivityName.ACTIVE_MILESTONES_VIEW_ACTIVITY_NAME.localize(getContext()));
                loadData(LOAD_DEFAULT);
            }
        });

        getFilteredStatementBtn.setOnClickListener(new IbuildClickListener(this, getFilteredStatementBtn) {
            @Override
            public void Click(View v) {
                // Reloads either when both spinners are on their "all" entries, or when at least
                // one real filter is set; for example "all projects" with status "Pending" takes
                // the second branch because statusFilter is "Pending". The status check lowercases
                // the name and compares it with "all". With neither case, a toast asks for filters
                // and the panel stays open.
                if (getString(R.string.all_projects).equals(selectedProjectName) && selectedStatusName.toLowerCase().equals("all")) {
                    Utils.beginDelayedTransition(mWholeLayoutWithFilterAndRecyclerView);
                    mSlideUpLayoutFiltering.setVisibility(View.GONE);
                    btnShowHideFilterLayout.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    loadData(LOAD_DEFAULT);
                } else if (!statusFilter.equals("") || !projectFilter_NAME.equals("")) {
                    Utils.beginDelayedTransition(mWholeLayoutWithFilterAndRecyclerView);
                    mSlideUpLayoutFiltering.setVisibility(View.GONE);
                    btnShowHideFilterLayout.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    loadData(LOAD_DEFAULT);
                }else {
                    Utils.toast(getActivity(), R.string.select_filters);
                }


            }
        });

        // The status choices are built locally and fed through the same parser a server response
        // would use; no request is made for them.
        JSONObject filters = getDummyStatuses(getContext());
        processStatuses(filters);

        return mView;
    }

    /**
     * Builds six fixed milestone statuses, each with a localized name and the same id from
     * ID.Dummy.fake. They are wrapped in an envelope with error 0, a message and a data array,
     * which is the shape processStatuses reads.
     */
    private JSONObject getDummyStatuses(Context context) {
        long dummyId = ID.Dummy.fake;
        ArrayList<JSONObject> oo = new ArrayList<>();
        oo.add(Utils.jo("name", getString(R.string.milestone_status_pending), "id", dummyId, "url","hagahaha"));
        oo.add(Utils.jo("name", getString(R.string.milestone_status_approved), "id", dummyId, "url","hagahaha"));
        oo.add(Utils.jo("name", getString(R.string.milestone_status_ongoing), "id", dummyId, "url","hagahaha"));
        oo.add(Utils.jo("name", getString(R.string.milestone_status_rejected), "id", dummyId, "url","hagahaha"));
        oo.add(Utils.jo("name", getString(R.string.milestone_status_completed), "id", dummyId, "url","hagahaha"));
        oo.add(Utils.jo("name", getString(R.string.milestone_status_closed), "id", dummyId, "url","hagahaha"));
        // The explicit Object[] cast makes each status object a separate varargs element instead
        // of one array element.
        JSONArray ja = Utils.ja((Object[]) oo.toArray());
        JSONObject jo = Utils.jo("error",0,"message","successful","data",ja);
        return jo;
    }

    /**
     * Parsing is delegated to the model, which also receives the session.
     */
    private Statement_List_Model getProcessedStatementsData(JSONObject obj) {
        return Statement_List_Model.fromJson(obj, session);
    }

    /**
     * Rebuilds the statement at the given index of AllTransactionsList as a JSON object with
     * snake-case keys, for the filtered-list path. If any step throws, including an index out of
     * range, the exception is ignored and the object is returned with only the keys filled so far.
     */
    private JSONObject getRecreatedJSONOBject(int position) {
        JSONObject dJsonObj = new JSONObject();
        try {
            //construct data JSONObject
            dJsonObj.put("payment_id", AllTransactionsList.get(position).getPaymentId());
            // Money fields are stored as their numeric quantity, not as the quantity object.
            dJsonObj.put("amount", AllTransactionsList.get(position).getAmount().getQuantity());
            dJsonObj.put("balance", AllTransactionsList.get(position).getBalance());
            dJsonObj.put("currency", AllTransactionsList.get(position).getCurrency());
            dJsonObj.put("transaction_description", AllTransactionsList.get(position).getDescription());
            dJsonObj.put("direction", AllTransactionsList.get(position).getDirection());
            // The date is written as a MySQL-style date string.
            dJsonObj.put("transactionDate", Utils.toMySqlDateString(AllTransactionsList.get(position).getTransactionDate()));
            dJsonObj.put("type", AllTransactionsList.get(position).getType());
            dJsonObj.put("transaction_type", AllTransactionsList.get(position).getTransactionType());
            dJsonObj.put("transaction_code", AllTransactionsList.get(position).getTransactionCode());
            // The sender wallet id is unwrapped to its raw value with val().
            dJsonObj.put("sender_wallet_id", AllTransactionsList.get(position).getSenderWalletId().val());
            dJsonObj.put("receiver_wallet_id", AllTransactionsList.get(position).getReceiverWalletId());
            dJsonObj.put("status", AllTransactionsList.get(position).getStatus());
            dJsonObj.put("payment_gateway", AllTransactionsList.get(position).getPaymentGateway());
            dJsonObj.put("gateway_code", AllTransactionsList.get(position).getGatewayCode());
            dJsonObj.put("created_at", AllTransactionsList.get(position).getCreatedAt());
            dJsonObj.put("created_by", AllTransactionsList.get(position).getCreatedBy());
            dJsonObj.put("receiver_business_id", AllTransactionsList.get(position).getReceiverBusinessId());
            dJsonObj.put("sender_business_name", AllTransactionsList.get(position).getReceiverBusinessName());
            dJsonObj.put("sender_first_name", AllTransactionsList.get(position).getSenderFirstName());
            dJsonObj.put("sender_middle_name", AllTransactionsList.get(position).getSenderMiddleName());
            dJsonObj.put("sender_last_name", AllTransactionsList.get(position).getSenderLastName());
            dJsonObj.put("sender_user_id", AllTransactionsList.get(position).getSenderUserId());
            dJsonObj.put("receiver_business_id", AllTransactionsList.get(position).getReceiverBusinessId());
            dJsonObj.put("receiver_business_name", AllTransactionsList.get(position).getReceiverBusinessName());
            dJsonObj.put("receiver_first_name", AllTransactionsList.get(position).getReceiverFirstName());
            dJsonObj.put("receiver_middle_name", AllTransactionsList.get(position).getReceiverMiddleName());
            dJsonObj.put("receiver_last_name", AllTransactionsList.get(position).getReceiverLastName());
            dJsonObj.put("receiver_user_id", AllTransactionsList.get(position).getReceiverUserId());
            dJsonObj.put("is_sender_business", AllTransactionsList.get(position).getIsSenderTypeBusiness());
            dJsonObj.put("is_sender_user", AllTransactionsList.get(position).getIsSenderTypeUser());
            dJsonObj.put("is_receiver_business", AllTransactionsList.get(position).getIsReceiverTypeBusiness());
            dJsonObj.put("is_receiver_user", AllTransactionsList.get(position).getIsReceiverTypeUser());
            dJsonObj.put("commission", AllTransactionsList.get(position).getTransactionCharge().getQuantity());
        } catch (Exception e) {
            Utils.ignoreException(e);
        }
        return dJsonObj;
    }

    /**
     * Empties the reused array, marks the envelope as an error, refills the array from every entry
     * in AllTransactionsList, and flips the error flag to "0" only when at least one row was
     * rebuilt. It then hands the envelope on with empty date bounds.
     */
    private void handleAllStatementsPlacingOnAdapter() {

        int allFilteredItemsArrayLength = allFilteredItemsArray.length();
        // JSONArray.remove shifts later elements down, so removing from the last index backwards
        // deletes each element once; a length of 3 removes indexes 2, 1 and 0.
        for (int pp = allFilteredItemsArrayLength - 1; pp >= 0; pp--) {
            allFilteredItemsArray.remove(pp);
        }

        try {
            // The error flag is set before the rebuild, so an empty transaction list leaves the
            // envelope reporting "1".
            allFilteredItemsObj.put("error", "1");
        } catch (Exception e) {
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, allFilteredItemsArrayLength, allFilteredItemsObj);
            }
        }

        for (int pos = 0; pos < AllTransactionsList.size(); pos++) {
            JSONObject result = getRecreatedJSONOBject(pos);
            allFilteredItemsArray.put(result);
        }
        if (allFilteredItemsArray.length() > 0) {
            try {
                allFilteredItemsObj.put("data", allFilteredItemsArray);
                allFilteredItemsObj.put("error", "0");
            } catch (Exception e) {
                Utils.ignoreException(e);
            }
        } else {
            try {
                allFilteredItemsObj.put("error", "1");
            } catch (Exception e) {
                Utils.ignoreException(e);
            }

        }

        // Passes empty strings as bounds, so the not-found toast from this path shows blank dates.
        processFilteredTransactions(allFilteredItemsObj,"","");
    }

    /**
     * On error code 1 it clears the statement adapter, hides the list, reopens the filter panel
     * and toasts the bounds. Otherwise it clears the adapter and re-adds each parsed row as a
     * default load. A row that fails to parse is reported and skipped, so the rest still show.
     */
    private void processFilteredTransactions(JSONObject jObj, String filterStartDate, String filterEndDate) {

        try {
            if (Utils.getErrorCode(jObj) == 1) {
                mAdapterStatement.resetItems(statementList);
                mRecyclerView.setVisibility(View.GONE);
                btnShowHideFilterLayout.setVisibility(View.GONE);
                mSlideUpLayoutFiltering.setVisibility(View.VISIBLE);
                Utils.toast(getActivity(), getString(R.string.no_transaction_found_between_bounds_args, filterStartDate, filterEndDate));
            } else {
                mAdapterStatement.resetItems(statementList);
                JSONArray jsonArray = jObj.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObject = null;
                    try {
                        dataObject = jsonArray.getJSONObject(i);
                        //get constructed data and add to the recycler view
                        Statement_List_Model statement_list_Model = getProcessedStatementsData(dataObject);
                        AddStatementToAdapter(statement_list_Model, LOAD_DEFAULT);
                    } catch (Exception e) {
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, filterStartDate, filterEndDate, jObj, jsonArray, i, dataObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, filterStartDate, filterEndDate);
            }
        }
    }

    /**
     * Opens a date picker preset to today. The chosen date is shown in the field through
     * AppConfig.formatYMD, and the filter value is stored as day-month-year with a one-based,
     * unpadded month. For example, day 5 of the third month of year Y arrives as month1 2 and is
     * stored as "5-3-Y".
     */
    private void getFilterDate(final String from) {

        java.util.Calendar calendar = java.util.Calendar.getInstance(); //time now

        int year = calendar.get(java.util.Calendar.YEAR);
        int month = calendar.get(java.util.Calendar.MONTH);
        int day = calendar.get(java.util.Calendar.DATE);

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), (view, year1, month1, day1) -> {
            // Reuses the Calendar captured from the enclosing method, so formatYMD formats the
            // picked date rather than today.
            calendar.set(year1, month1, day1);
            if (from.equals("start")) {
                mFromDateText.setText(AppConfig.formatYMD(calendar));
                filterStartDate = day1 + "-" + (month1 + 1) + "-" + year1;
            } else {
                mToDateText.setText(AppConfig.formatYMD(calendar));
                filterEndDate = day1 + "-" + (month1 + 1) + "-" + year1;
            }
        }, year, month, day);

        datePicker.show();
    }

    /**
     * Hides the soft keyboard only when some view in the activity has focus, because the window
     * token comes from that view.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Watches the password field; it does not act on the entered text.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            view.getId();
            Utils.doNothing();
        }
    }

    /**
     * Trims the input and compares it with the password held in the session. A match hides every
     * prompt view and loads the first page; a mismatch shows the wrong-password texts, renames the
     * cancel button and keeps the prompt visible.
     */
    private void submitEnteredPassword() {
        String enteredPassword = enterPassword.getText().toString().trim();
        String currentPassword = session.getPassword();

        // The empty-input toast does not return, so the comparison below still runs after it.
        if (Objects.equals(enteredPassword, "")) {
            Utils.toast(getContext(), R.string.kindly_enter_your_password);
        }
        // enteredPassword is never null here, so a null session password simply compares as
        // unequal.
        if (enteredPassword.equals(currentPassword)) {
            hideKeyboard();
            mlinearlayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            enterPassword.setVisibility(View.GONE);
            btnSubmitPassword.setVisibility(View.GONE);
            btnCancelPasswordEntering.setVisibility(View.GONE);
            mTextView.setText(R.string.we_value_your_data_security);
            mTextView.setVisibility(View.GONE);
            mTextView2.setVisibility(View.GONE);
            securityImage.setVisibility(View.GONE);
            loadData(LOAD_DEFAULT);
        } else {
            mTextView.setText(R.string.wrong_password_);
            mTextView2.setText(R.string.you_can_try_again__or_click__resetpassword__to_reset_your_mealtime_password_);
            btnCancelPasswordEntering.setText(R.string.reset_password);
            mlinearlayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
            enterPassword.setVisibility(View.VISIBLE);
            btnSubmitPassword.setVisibility(View.VISIBLE);
            btnCancelPasswordEntering.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the milestone list and detaches the adapter so old rows vanish at once;
     * processMilestonesData attaches the adapter again when results arrive. The current box text
     * becomes the query, and the load restarts at page 1.
     */
    private void triggerSearch() {
        itemsListMain.clear();
        mAdapterStore.resetItems(itemsListMain);
        mRecyclerView.setAdapter(null);
        searchQuery = editTextSearch.getText().toString();
        loadData(LOAD_DEFAULT);
    }

    /**
     * A default load resets the page to 1, while load-more keeps the page already raised by the
     * adapter callback. The query always starts with the user filter and then adds the project and
     * status filters when they are set, choosing the toolbar title to match.
     */
    private void loadData(final int default_or_Loadmore) {
        if (default_or_Loadmore == LOAD_DEFAULT)
            currentPageNumber = 1;
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        String baseurl = AppConfig.MILESTONES_URL();
        StringBuilder queries = new StringBuilder();

        // Add the project name (if available) to the title bar
        String navigationTitle = ActivityName.ACTIVE_MILESTONES_VIEW_ACTIVITY_NAME.localize(getContext());
        queries.append("?projects.user_id=").append(session.getUserId());
        if (projectFilter_ID != null) {
            queries.append("&project_id=").append(projectFilter_ID);
            navigationTitle = projectFilter_NAME + " Milestones";
        }
        // View milestones in a specific status
        if (!statusFilter.equals("")) {
            // The builder holds "project_id" only when a project filter was added above, because
            // "projects.user_id" does not contain that text. For example, project "Alpha" with
            // status "Pending" gives "Alpha - Pending Milestones", and status alone gives "All
            // Pending Milestones".
            if (queries.toString().contains("project_id"))
                navigationTitle = projectFilter_NAME + " - " + statusFilter + " Milestones";
            else
                navigationTitle = "All " + statusFilter + " Milestones";
            queries.append("&status=").append(statusFilter);
        }
        try {
            // The toolbar title is a static field that may be null, so it is checked before use; a
            // failure is reported and toasted without stopping the load.
            if (SharedMainActivity.toolBarCustomTitle != null)
                SharedMainActivity.toolBarCustomTitle.setText(navigationTitle);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, default_or_Loadmore, baseurl, queries, navigationTitle, projectFilter_ID, statusFilter);
            Utils.toastException(getActivity(), e);
        }

        final int limitPerPage = Constants.getItemsLimitPerPage();
        // Asks for one row more than a page, at offset limit × (page − 1). With a limit of 10 on
        // page 3 that is offset 20 and limit 11; the eleventh row is not shown and only signals
        // that more pages exist.
        String url = baseurl + queries + "&offset=" + (limitPerPage * (currentPageNumber - 1)) + "&limit=" + (limitPerPage + 1);
        // queries always begins with "?", so the search term is joined with "&"; the term is
        // URL-encoded through Utils.urlVal.
        if (Utils.present(searchQuery))
            url += (url.contains("?") ? "&" : "?") + "search=" + Utils.urlVal(searchQuery);
        populatePage(url, default_or_Loadmore);
    }

    /**
     * Sends one list query for the milestone URL, adding the project listing URL only when the
     * session has no cached projects. The success listener expects a data array whose first
     * element is the milestones response and, when present, whose second element is the projects
     * response.
     */
    private void populatePage(String milestonesURL, final int default_or_Loadmore) {
        Utils.LogI(TAG, "Getting milestones...");
        mProgressbar.setVisibility(View.VISIBLE);

        // Prepare the request for latest projects (A listing of projects is lighter than project details)
        // This information is useful when filtering the milestones
        String latestProjectsURL = "projects/?user_id=" + session.getUserId();
        // The project listing is fetched from offset 0 with a very large limit, so one request
        // returns all of the user's projects for the filter spinner.
        latestProjectsURL += "&offset=" + 0;
        latestProjectsURL += "&limit=" + 100000000;

        // Listener: Success
        Response.Listener listener = (Response.Listener<JSONObject>) response -> {
            mProgressbar.setVisibility(View.GONE);
            String jsonNow = response.toString();
            String dataObject = jsonNow;
            Utils.LogI(TAG, "Response data: ", dataObject);
            hidePDialog();

            // Handle projects first
            JSONArray entities = response.optJSONArray("data");
            if (entities != null) {
                // Projects are processed before milestones, so isThisCurrentUsersProject checks
                // against the freshly cached project list.
                JSONObject theEntity = Utils.jaGet(entities, 0, JSONObject.class);
                JSONObject projectsObject = entities.length() > 1 ? Utils.jaGet(entities, 1, JSONObject.class) : null;
                if (projectsObject != null) {
                    processProjects(projectsObject);
                }
                processMilestonesData(theEntity, default_or_Loadmore);
            }

        };

        // The projects listing is only requested while the session holds no projects yet
        JSONObject allUserProjects = session.getAllUserProjects();
        IbuildJsonArrayRequest request = Utils.makeSimpleListQuery(session, this, listener, milestonesURL,
                allUserProjects != null ? null : latestProjectsURL);

        // Volley retry policy: initial timeout 0 ms, at most one retry, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows the search bar and attaches the store adapter. A default load empties the list first.
     * At most one page of items is parsed, each with its bill-of-quantities entries and material
     * cost, and only items whose project is in the cached projects are added. The whole call sits
     * in a try block, so any failure hides the progress views.
     */
    private void processMilestonesData(JSONObject jObj, final int default_or_Loadmore) {
        //add data
        mSwipeRefreshLayout.setRefreshing(false);
        Utils.LogI(TAG, "Processing milestones data");
        mProgressbar.setVisibility(View.GONE); //loading done, hide progress bar
        try {
            mWelcomeMessage.setVisibility(View.GONE);
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext())) {
                listSearchLayout.setVisibility(View.VISIBLE);
                // The list stays hidden until AddAllItemstoAdapter shows it for the first accepted
                // item; if no item passes the project check, it stays hidden.
                mRecyclerView.setVisibility(View.GONE);
                //we have data thus reset the adapter with the new data
                mRecyclerView.setAdapter(mAdapterStore);
                if (default_or_Loadmore == LOAD_DEFAULT) {
                    itemsListMain.clear();
                    mAdapterStore.resetItems(itemsListMain);
                }
                // A missing or non-array "data" value is treated as an empty page.
                JSONArray commentsArray = jObj.opt("data") instanceof JSONArray
                        ? jObj.getJSONArray("data") : new JSONArray();
                // Stops at the page limit, so the extra row requested in loadData is never shown.
                for (int i = 0; i < Math.min(commentsArray.length(), Constants.getItemsLimitPerPage()); i++) {
                    JSONObject dataObject = null;
                    try {
                        // Process a single Milestone object item
                        dataObject = commentsArray.getJSONObject(i);
                        Milestones_Model tempObject = Milestones_Model.fromJson(dataObject);
                        CurrencyQuantity currencyQuantity = Utils.getCurrencyQuantity(session);
                        ArrayList<Milestone_Incoming_BOQ2> boq = new ArrayList<Milestone_Incoming_BOQ2>();
                        JSONArray boqArray = dataObject.optJSONArray("boq");
                        if (boqArray != null) {
                            for (int j = 0; j < boqArray.length(); j++) {
                                // Each bill-of-quantities row is parsed with the session; a
                                // failing row throws out of the item, and the whole milestone is
                                // skipped by the catch below.
                                boq.add(Milestone_Incoming_BOQ2.fromJson(boqArray.getJSONObject(j), session));
                            }
                        }
                        tempObject.setBoq(boq);
                        // get throws when "material_cost" is absent, so such an item is reported
                        // and skipped.
                        tempObject.setMaterialCost(Utils.toNumber(dataObject.get("material_cost")));

                        // Note: The default unit cost currency might not be defined.
                        if (tempObject.getMaterialCostQuantity() == null) {
                            tempObject.setMaterialCost(currencyQuantity.getQuantity());
                            tempObject.setMaterialCostQuantity(currencyQuantity);
                        }
                        // Runs when the fallback above still leaves no quantity; the cost is then
                        // set to 0 and the quantity is read from the session again.
                        if (tempObject.getMaterialCostQuantity() == null) {
                            tempObject.setMaterialCost(0);
                            tempObject.setMaterialCostQuantity(Utils.getCurrencyQuantity(session));
                        }

                        // Display the milestones only if they belong to the current user's projects.
                        ID.Project projectId = Utils.getProjectID(dataObject, "project_id");
                        // With no cached project list this returns false, so every milestone is
                        // filtered out until projects have been loaded.
                        if (isThisCurrentUsersProject(projectId)) {
                            itemsListMain.add(tempObject);
                            //add items to the adapter
                            AddAllItemstoAdapter(tempObject);
                        }
                    } catch (Exception e) {
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, default_or_Loadmore, commentsArray, i, dataObject);
                        }
                        hidePDialog();
                    }

                } // end of for loop
                //find out if there are more items to showloadMore
                moreAvailable = commentsArray.length() > Constants.getItemsLimitPerPage();
                // The empty message appears only for a default load; an empty load-more page
                // leaves the rows already shown untouched.
                if (commentsArray.length() == 0) {
                    //nothing found so far, show the empty text message
                    if (default_or_Loadmore == LOAD_DEFAULT) {
                        showMLinearInfoFollowTopics(R.string.no_milestones_found, true, "", true);
                    }
                }
                //we are done get rid of the welcome text last seen
                mWelcomeMessage.setVisibility(View.GONE);
            } else {
                // A response the config check rejects shows the same empty state as a page with no
                // milestones.
                showMLinearInfoFollowTopics(R.string.no_milestones_found, true, "", true);
            }
        } catch (Exception e) {
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, default_or_Loadmore);
            }
            hidePDialog();
        }

    }

    /**
     * Scans the "data" array of the cached projects response for an entry whose project_id equals
     * the given id. It does not stop at the first match. It returns false when there is no cache,
     * and a bad entry is reported and skipped while the scan continues.
     */
    private Boolean isThisCurrentUsersProject(ID.Project projectId) {
        JSONObject obj = session.getAllUserProjects();
        Boolean value = false;
        if (obj != null) {
            try {
                JSONArray jsonArray = obj.getJSONArray("data");

                for (int y = 0; y < jsonArray.length(); y++) {
                    JSONObject dataObject = null;
                    try {
                        dataObject = jsonArray.getJSONObject(y);
                        ID.Project pId = Utils.getProjectID(dataObject, "project_id");
                        if (projectId.equals(pId)) {
                            value = true;
                        }
                    } catch (Exception e) {
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, projectId, value, obj, jsonArray, y, dataObject);
                        }
                    }
                }
            } catch (Exception e) {
                if (!Utils.unattached(e)) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, projectId, value, obj);
                }
            }
        }
        return value;
    }

    /**
     * Hides the empty panel, adds the item, attaches the adapter again and shows the list; this
     * runs once for each accepted milestone.
     */
    private void AddAllItemstoAdapter(DisplayableItem tempObject) {
        mlinearlayout.setVisibility(View.GONE);
        //add the retrieved item to the adapter
        mAdapterStore.addItem(tempObject);
        //reset the adapters
        mRecyclerView.setAdapter(mAdapterStore);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * fragmentOnCreated becomes true whenever the fragment is shown with a view, whether or not it
     * is resumed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            if (isVisibleToUser && this.isResumed()) {
                fragmentOnCreated = true;
            } else if (isVisibleToUser) {
                fragmentOnCreated = true;
            }
        }
    }

    /**
     * Reloads the first page on every resume, using whatever filters and search query are current
     * at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        session.getAllUserProjects();
        loadData(LOAD_DEFAULT);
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
     * The endpoint depends on the logged-in user type: a worker or customer reads the user's
     * payments, and any other type reads the business's payments, both for the selected wallet and
     * with a large limit. Load-more responses are always processed. Default loads are skipped when
     * statementsExistLocally is set and the first cached row matches the response exactly. The
     * error listener takes no action.
     */
    private void getStatementData(final int current_page, final int default_or_Loadmore, final boolean statementsExistLocally) {

        mProgressbar.setVisibility(View.VISIBLE);
        String BASEURL;

        BASEURL = session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker || session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer
                ? AppConfig.USERS_LISTS() + "/" + session.getUserId() + "/payments/?wallet_id=" + Utils.selectedWalletForContext(session, myActivity()) + "&limit=1000000000000000"
                : AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId() + "/payments/?wallet_id=" + Utils.selectedWalletForContext(session, myActivity()) + "&limit=100000000000";

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET,
                BASEURL, false, null, false, null,

                // Listener: Success
                response -> {
                    Utils.LogI(TAG, response);
                    mProgressbar.setVisibility(View.GONE);
                    if (Utils.isValidJSON(response)) {
                        if (default_or_Loadmore == LOAD_MORE) {
                            processDefaultStatementData(response, default_or_Loadmore, current_page);
                        } else {
                            if (statementsExistLocally) {
                                // If the statements already exists in our local database
                                // We switch to them ... this are statements we had before

                                String[] columns = {tableColumnIdKey, tableColumnNameKey};
                                ArrayList<DataList_Model> dataStrings = dao.getDataStrings(tableName, columns);
                                // When local statements are expected but the table is empty, no
                                // branch runs and the response is not processed.
                                if (dataStrings.size() > 0) {
                                    dataString = dataStrings.get(0).getDataString();
                                    // mine check if the incoming data response that we got matches the once in db
                                    if (dataString.equals(response.toString())) {
                                        Utils.doNothing();
                                    } else {
                                        //the stored data differs, so process the newly fetched data
                                        processDefaultStatementData(response, default_or_Loadmore, current_page);
                                    }
                                }
                            } else {
                                processDefaultStatementData(response, default_or_Loadmore, current_page);
                            }
                        }
                    }

                },

                // Listener: Error
                error -> {
                }

        ) {

            // Adding request headers
            @Override
            public Map<String, String> getHeaders() {
                // Request headers come from the user header helper, which is given the session and
                // this fragment.
                return AppConfig.getHeadersForJsonUSER(session, MilestonesALLMainFragment.this);
            }
        };

        // Same retry policy as the milestone request: 0 ms initial timeout, one retry, multiplier
        // 1.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));

        AppController.getInstance().addToRequestQueue(strReq);

    }

    /**
     * Replaces the cache table's contents with this response before parsing it, so even an error
     * response is cached. On success it parses every row into AllTransactionsList, requests
     * another page when exactly 10 rows arrived, and then rebuilds the statement adapter from
     * everything gathered so far.
     */
    private void processDefaultStatementData(JSONObject jObj, final int default_or_Loadmore, int current_page) {
        mProgressbar.setVisibility(View.GONE);
        //=============================BEGIN=DATABASE COMMANDS
        AppConfig.resetTable(getActivity(), tableName, tableColumnIdKey, tableColumnNameKey);
        AppConfig.addDataToDatabase(getActivity(), tableName, tableColumnNameKey, jObj.toString());

        //=============================END=DATABASE COMMANDS
        try {
            // Error code 1 leaves the adapter and AllTransactionsList unchanged.
            if (Utils.getErrorCode(jObj) == 1) {
                Utils.doNothing();
            } else {
                statementList.clear();
                if (default_or_Loadmore == LOAD_DEFAULT) {
                    mRecyclerView.setVisibility(View.GONE);
                    statementList.clear();
                    mAdapterStatement.resetItems(statementList);
                }
                if (default_or_Loadmore == LOAD_MORE) {
                    //remove the progress bar at the end before adding the real data
                    mAdapterStatement.removeItem(null);
                }

                JSONArray jsonArray = jObj.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObject = null;
                    try {
                        statementList.clear();
                        dataObject = jsonArray.getJSONObject(i);
                        //collect the parsed statement
                        Statement_List_Model statement_list_Model = getProcessedStatementsData(dataObject);
                        AllTransactionsList.add(statement_list_Model);
                    } catch (Exception e) {
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, default_or_Loadmore, current_page, jObj, jsonArray, i, dataObject);
                        }
                    }
                }
                // a full page of 10 items may mean there is more, so fetch the next page
                if (jsonArray.length() == 10) {
                    // For example, current_page 1 makes nextPage 2; the follow-up request is a
                    // default load that skips the local-cache comparison.
                    int nextPage = current_page += 1;
                    getStatementData(nextPage, LOAD_DEFAULT, false);
                }
                handleAllStatementsPlacingOnAdapter();

            }
        } catch (Exception e) {
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, default_or_Loadmore, current_page);
            }
        }
    }

    /**
     * For load-more it adds the item and then scrolls back to the same first visible row and
     * offset, so the list does not jump. For example, first visible row 4 with child top 30 and
     * top padding 8 restores position 4 at offset 22. A default load only adds the item and shows
     * the list.
     */
    private void AddStatementToAdapter(DisplayableItem displayedItem, int load_type) {
        if (load_type == LOAD_MORE) {
            int firstVisiblePosition = 0, top = 0;
            mAdapterStatement.addItem(displayedItem);
            if (mLayoutManager != null) {
                firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                View v = mLayoutManager.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - mLayoutManager.getPaddingTop());
                Utils.LogD("TAG", "visible position ", " ", firstVisiblePosition);
            }
            mLayoutManager.scrollToPositionWithOffset(firstVisiblePosition, top);
        }

        if (load_type == LOAD_DEFAULT) {
            mAdapterStatement.addItem(displayedItem);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the banner text parsed as HTML and hides the banner. With timer set, a task posted on
     * the calling thread's looper hides it again 1500 ms later.
     */
    private void showRefreshErrorMessage(final String message, final boolean timer) {
        mWelcomeMessage.setText(Html.fromHtml(message));
        mWelcomeMessage.setVisibility(View.GONE);
        //we need timers
        if (timer) {
            new Handler().postDelayed(() -> {
                Utils.LogE("Ptah", "hide error");
                mWelcomeMessage.setVisibility(View.GONE);
            }, 1500);
        }
    }

    //=========================================================================================================
    private void showMLinearInfoFollowTopics(final int hint, final boolean showimg, final String topics, final boolean showRefButton) {
        // While a search is active, a no-result toast is shown and the search bar stays visible
        // instead of the empty panel. Otherwise the panel shows the hint and the HTML topics with
        // the sad image, and the password input and the other images are hidden. A false showimg
        // or showRefButton overrides the hint text; the second check runs last, so when both are
        // false its text wins. The refresh button stays hidden in every branch.
        if (searchQuery != null && searchQuery.length() > 0) {
            Utils.toast(getActivity(), R.string.sorry__no_search_item_found_);
            listSearchLayout.setVisibility(View.VISIBLE);
            mlinearlayout.setVisibility(View.GONE);
        } else {
            listSearchLayout.setVisibility(View.GONE);
            mTextView.setText(hint);
            mTextView2.setText(Html.fromHtml(topics));
            mTextView.setVisibility(View.VISIBLE);
            mTextView2.setVisibility(View.VISIBLE);
            mlinearlayout.setVisibility(View.VISIBLE);
            //show the default image

            sadimg.setVisibility(View.VISIBLE);
            securityImage.setVisibility(View.GONE);
            nointernetimg.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.GONE);

            //hide the password input
            enterPassword.setVisibility(View.GONE);
            if (showimg == false) {
                mTextView.setText(R.string.no_eating_joins_found);
                btnRefresh.setVisibility(View.GONE);
            }
            if (showRefButton == false) {
                mTextView.setText(R.string.or_start_a_new_thread_);
                btnRefresh.setVisibility((View.GONE));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the empty panel and progress bar as the fragment is destroyed.
        hidePDialog();
    }

    /**
     * Hides both the empty-state panel and the progress bar, not just the progress indicator.
     */
    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Caches the whole projects response in the session before parsing it, so the ownership check
     * can use it even if building the spinner fails. The spinner list starts with a "select" entry
     * and an "all projects" entry, followed by each project with a non-null id. For example, three
     * projects with one missing id give four entries.
     */
    private void processProjects(JSONObject jObj) {
        Utils.LogI(TAG, "projects processing=> ", jObj);
        session.setAllUserProjects(jObj);
        try {
            JSONArray jsonArray = jObj.getJSONArray("data");
            arrayListUserProjects.clear();
            //create default option at first index, select project in spinner
            Names_Id_Model.NameOnlyModel defaultObject = new Names_Id_Model.NameOnlyModel();
            defaultObject.setName(getString(R.string.select_project));

            //create default option at second index, all projects in spinner

            Names_Id_Model.NameOnlyModel allProjectsObject = new Names_Id_Model.NameOnlyModel();
            allProjectsObject.setName(getString(R.string.all_projects));
            arrayListUserProjects.add(defaultObject);
            arrayListUserProjects.add(allProjectsObject);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject dataObject = null;
                try {
                    //constructing POJO
                    dataObject = jsonArray.getJSONObject(i);
                    Names_Id_Model Names_Id_Model = getProcessedProjects(dataObject);
                    // A project without an id is reported and left out of the spinner, and the
                    // loop goes on with the next one.
                    if (Names_Id_Model.getId() != null) arrayListUserProjects.add(Names_Id_Model);
                    else {
                        ExceptionHandler.handleAndContinue(new NullPointerException("Missing project_id"),
                                Names_Id_Model, dataObject, i, jObj);
                    }
                } catch (Exception e) {
                    if (!Utils.unattached(e)) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, i, dataObject);
                    }
                }
            }
            handleProjectsData(arrayListUserProjects);
            userProjectsSpinnerAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj);
            }
        }

    }

    private Names_Id_Model getProcessedProjects(JSONObject dataObject) {
        return new Names_Id_Model.Project(dataObject);
    }

    /**
     * Builds a new spinner adapter over the list each time projects arrive. A selection only
     * updates the filter fields; the filter button is what triggers a reload.
     */
    private void handleProjectsData(ArrayList<Names_Id_Model> arrayList) {
        userProjectsSpinnerAdapter = new UserRolesSpinnerAdapterFile(getActivity(), R.layout.spinner_rows, arrayList, getResources());
        userProjectsSpinner.setAdapter(userProjectsSpinnerAdapter);

        userProjectsSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, userProjectsSpinner, arrayList) {
            @Override
            public void ItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Names_Id_Model currentSelected = (Names_Id_Model) userProjectsSpinnerAdapter.getItem(position);
                selectedProjectId = ID.Project.wrap(currentSelected.getId());
                selectedProjectName = currentSelected.getName();
                projectFilter_ID = currentSelected.getId();
                projectFilter_NAME = currentSelected.getName();

                // The two fixed entries clear the project filter, so choosing them means "no
                // project filter" in loadData.
                if (selectedProjectName.equals(getString(R.string.select_project)) || selectedProjectName.equals(getString(R.string.all_projects))) {
                    projectFilter_ID = null;
                    projectFilter_NAME = "";
                }

            }

            @Override
            public void NothingSelected(AdapterView<?> parent) {


            }
        });
    }

    /**
     * Builds the status spinner list the same way as the project list: a "select" entry, an "all"
     * entry, then every parsed status. There is no id check here, because every status shares the
     * same id.
     */
    private void processStatuses(JSONObject jObj) {
        Utils.LogI(TAG, "projects processing=> " + jObj);
        try {
            JSONArray jsonArray = jObj.getJSONArray("data");
            arrayListCounties.clear();
            //create default option at first index, select status in spinner
            Names_Id_Model.NameOnlyModel defaultObject = new Names_Id_Model.NameOnlyModel();
            defaultObject.setName(getString(R.string.select_status));

            //create default option at second index, all statuses in spinner

            Names_Id_Model.NameOnlyModel allProjectsObject = new Names_Id_Model.NameOnlyModel();
            allProjectsObject.setName(getString(R.string.all_status));
            arrayListCounties.add(defaultObject);
            arrayListCounties.add(allProjectsObject);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject dataObject = null;
                try {
                    //constructing POJO
                    dataObject = jsonArray.getJSONObject(i);
                    Names_Id_Model Names_Id_Model = getProcessedStatuses(dataObject);
                    arrayListCounties.add(Names_Id_Model);
                } catch (Exception e) {
                    if (!Utils.unattached(e)) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, i, dataObject);
                    }
                }
            }
            handleStatusesData(arrayListCounties);
            userRolesSpinnerAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
            }
        }
    }

    private Names_Id_Model getProcessedStatuses(JSONObject obj) {
        return Names_Id_Model.fromJson(obj);
    }

    /**
     * Builds a new status spinner adapter. A selection stores the raw name and the filter value,
     * and nothing reloads until the filter button is pressed.
     */
    private void handleStatusesData(ArrayList<Names_Id_Model> arrayList) {
        userRolesSpinnerAdapter = new UserRolesSpinnerAdapterFile(getActivity(), R.layout.spinner_rows, arrayList, getResources());
        userRolesSpinner.setAdapter(userRolesSpinnerAdapter);

        userRolesSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, userRolesSpinner, arrayList) {
            @Override
            public void ItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Names_Id_Model currentSelected = (Names_Id_Model) userRolesSpinnerAdapter.getItem(position);
                selectedStatusName = currentSelected.getName();
                statusFilter = currentSelected.getName();

                // The two fixed entries clear the filter. Any other choice keeps its localized
                // display name in statusFilter, which loadData appends to the URL as it is.
                if (selectedStatusName.equals(getString(R.string.select_status)) || selectedStatusName.equals(getString(R.string.all_status)))
                    statusFilter = "";

            }

            @Override
            public void NothingSelected(AdapterView<?> parent) {


            }
        });
    }
}
