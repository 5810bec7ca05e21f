/*
 * Shows a user's payment statement as a scrolling list and lets the user narrow it to a date
 * range. The list is filled from the network through two abstract methods a subclass supplies, or
 * from a per-user SQLite table that holds a whole statement response as one JSON string.
 * CreateView inflates the layout, makes sure that table exists, wires the password panel, swipe
 * refresh, refresh button and filter controls, and then calls loadData. AllTransactionsList is
 * cleared by loadData and only read here. To filter, each model in it is rebuilt as a JSONObject
 * and wrapped in a response-shaped object with an "error" flag, held in two reused fields.
 * processFilteredTransactions then parses that object back into models for the shared
 * MainAppAdapter.
 */
package global.ibuild.modules.payments_module.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.local_database.DAO;
import global.ibuild.local_database.DataList_Model;
import global.ibuild.local_database.SQLiteHelper;
import global.ibuild.modules.payments_module.models.Statement_List_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.adapters.MainAppAdapter;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainOrJobStatementFragment extends IbuildFragment {

    private iBUILDTextView mTextView, mTextView2;
    private iBUILDEditText enterPassword;
    private iBUILDButton btnSubmitPassword, btnCancelPasswordEntering;
    private LinearLayout passwordLayout;
    private ImageView securityImage;
    private View mView;

    private ImageView sadimg;
    private ImageView nointernetimg;
    private iBUILDTextView mWelcomeMessage;
    protected SQLiteDatabase database;
    private DAO dao;
    protected SQLiteHelper sqLiteHelper;
    private String tableName;
    private String tableColumnNameKey;
    private String tableColumnIdKey;
    // defining list related variables
    ArrayList<DisplayableItem> statementList = new ArrayList<>();
    /**
     * The list handed to the MainAppAdapter constructor.
     */
    List<DisplayableItem> mealcardsList = new ArrayList<>();
    ProgressBar mProgressbar;
    /**
     * Load modes for AddStatementToAdapter: LOAD_DEFAULT appends and attaches the adapter, while
     * LOAD_MORE appends and keeps the scroll position.
     */
    int LOAD_DEFAULT = 0;
    int LOAD_MORE = 2;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Reused buffers for building a statement-shaped response. The array is emptied in place at
     * the start of each placing pass rather than replaced, so the "data" key keeps pointing at the
     * same array object.
     */
    private JSONArray allFilteredItemsArray = new JSONArray();
    private JSONObject allFilteredItemsObj = new JSONObject();
    SessionManager session;

    RecyclerView mRecyclerView;
    MainAppAdapter mAdapterStatement;
    private iBUILDButton btnRefresh;
    private iBUILDButton btnShowHideFilterLayout;
    private LinearLayout mSlideUpLayoutFiltering;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set only by setUserVisibleHint, which records how the fragment was last shown.
     */
    protected boolean fragmentResume = false;
    protected boolean fragmentVisible = false;
    private boolean fragmentOnCreated = false;
    protected boolean isViewShown = false;
    /**
     * Parsed transactions that both the date filter and the show-all pass read by index; loadData
     * clears the list before each load.
     */
    List<Statement_List_Model> AllTransactionsList = new ArrayList<>();
    private iBUILDEditText mFromDateText, mToDateText;
    /**
     * Both dates stay null until picked in the date dialog, and opening the filter panel sets them
     * back to null. The Get button needs both of them set.
     */
    private Date filterStartDate = null;
    private Date filterEndDate = null;
    private RelativeLayout mWholeLayoutWithFilterAndRecyclerView;
    private LinearLayout mlinearlayout;

    /**
     * Turns one statement JSON object into a model through Statement_List_Model.fromJson, using
     * the current session. It is called for every object that processFilteredTransactions places.
     */
    Statement_List_Model getProcessedStatementsData(JSONObject StatementResponse) {
        return Statement_List_Model.fromJson(StatementResponse, session);
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If a view kept from an earlier call is still attached, it is detached from its old
        // parent; mView is then replaced by a fresh inflation.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        // An inflation failure is swallowed, so mView keeps its earlier value, which may be null,
        // and the findViewById calls below then act on it.
        try {
            mView = inflater.inflate(R.layout.fragment_list_statement, container, false);

        } catch (InflateException e) {
            Utils.ignoreException(e);
        }

        session = SessionManager.session();
        dao = new DAO(myActivity());
        sqLiteHelper = new SQLiteHelper(myActivity());
        // Builds the cache table name from the letters of the full name, then "STATEMENT", then
        // the user id. For example, a name of "Al B-2" with id 7 gives "AlBSTATEMENT7", so each
        // user gets a separate table.
        tableName = session.getFullname().replaceAll("[^a-zA-Z]", "") + "STATEMENT" + session.getUserId();
        tableColumnNameKey = "realData";
        tableColumnIdKey = "_id";
        // Creates the cache table, with an "_id" column and a "realData" column, only when it
        // doesn't exist yet.
        if (AppConfig.isTableExisting(database, myActivity(), tableName)) {
            Utils.doNothing();
        } else {
            AppConfig.createTable(myActivity(), tableName, tableColumnIdKey, tableColumnNameKey);
        }
        mWelcomeMessage = mView.findViewById(R.id.fragment_list_wlcome);
        // When there is no connection at creation, the message goes through
        // showRefreshErrorMessage with autoClose on.
        if (!RssConnectionDetector.isConnectingToInternet(mView.getContext())) {
            String text = "Too bad no internet connection found..";
            showRefreshErrorMessage(text, true);
        }

        mProgressbar = mView.findViewById(R.id.fragment_list_progressbar);
        btnRefresh = mView.findViewById(R.id.fragment_list_refresh);
        sadimg = mView.findViewById(R.id.sadimage);
        securityImage = (ImageView) mView.findViewById(R.id.security_image);
        nointernetimg = mView.findViewById(R.id.nointernetimg);
        mTextView = mView.findViewById(R.id.fragment_list_inf);
        mTextView2 = mView.findViewById(R.id.fragment_list_inf_two);
        enterPassword = mView.findViewById(R.id.password_input);
        enterPassword.addTextChangedListener(new MainOrJobStatementFragment.MyTextWatcher(enterPassword));
        btnSubmitPassword = (iBUILDButton) mView.findViewById(R.id.submit_password);
        btnCancelPasswordEntering = (iBUILDButton) mView.findViewById(R.id.cancel_passwordinput);
        passwordLayout = (LinearLayout) mView.findViewById(R.id.password_layout);
        mlinearlayout = mView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        // Filter layout
        mWholeLayoutWithFilterAndRecyclerView = (RelativeLayout) mView.findViewById(R.id.filter_layout_whole_relativelayout);
        mSlideUpLayoutFiltering = (LinearLayout) mView.findViewById(R.id.filter_layout);
        btnShowHideFilterLayout = (iBUILDButton) mView.findViewById(R.id.show_hide_filter_layout);
        mFromDateText = (iBUILDEditText) mView.findViewById(R.id.from_date_edittext);
        mToDateText = (iBUILDEditText) mView.findViewById(R.id.to_date_edittext);
        iBUILDButton btnFromDate = (iBUILDButton) mView.findViewById(R.id.btn_from_date);
        // Neither date field can take focus, so a tap opens the date picker through its click
        // listener instead of showing the keyboard.
        mToDateText.setFocusable(false);
        mFromDateText.setFocusable(false);
        iBUILDButton btnToDate = (iBUILDButton) mView.findViewById(R.id.btn_to_date);
        iBUILDButton btnCancelFilter = (iBUILDButton) mView.findViewById(R.id.cancel_filter);
        iBUILDButton btnGetFilteredStatement = (iBUILDButton) mView.findViewById(R.id.get_filtered_statement);

        btnShowHideFilterLayout.setVisibility(View.VISIBLE);
        mSlideUpLayoutFiltering.setVisibility(View.GONE);

        AppConfig.setAppFontStyleTextView(myActivity(), mTextView);
        AppConfig.setAppFontStyleTextView(myActivity(), mTextView2);
        AppConfig.setAppFontStyleButtonText(myActivity(), btnRefresh);
        AppConfig.setAppFontStyleButtonText(myActivity(), btnCancelPasswordEntering);
        AppConfig.setAppFontStyleButtonText(myActivity(), btnSubmitPassword);

        Typeface tf = AppConfig.getAppFont(myActivity());
        btnShowHideFilterLayout.setTypeface(tf);

        mFromDateText.setTypeface(tf);
        mToDateText.setTypeface(tf);
        btnFromDate.setTypeface(tf);
        btnToDate.setTypeface(tf);
        btnCancelFilter.setTypeface(tf);
        btnGetFilteredStatement.setTypeface(tf);

        mRecyclerView = mView.findViewById(R.id.my_recycler_view);
        mSwipeRefreshLayout = mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        //implement onRefresh Listener
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            // Refresh items
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                // When online, this stops the swipe spinner and reloads. The offline branch leaves
                // the spinner state as it is.
                mSwipeRefreshLayout.setRefreshing(false);
                loadData();
            } else {
                Utils.doNothing();
            }
        });

        // The refresh button hides the welcome message and reloads when online. Otherwise it shows
        // the no-internet panel with the refresh button kept visible.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                mWelcomeMessage.setVisibility(View.GONE);
                if (AppConfig.hasActiveInternetConnection(getContext())) {
                    loadData();
                }else {
                    showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
                }
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mView.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is built over mealcardsList. The callback passed to it does nothing when
        // online and shows an error message when offline.
        mAdapterStatement = new MainAppAdapter(mRecyclerView, mealcardsList, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            } else {
                showRefreshErrorMessage("Kindly check your internet connection..", true);
            }
        }, getContext(), myActivity());
        // Only the key-down of Enter or D-pad centre submits the password and consumes the event.
        // Every other key, and every key-up, returns false so normal handling goes on.
        enterPassword.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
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

        //LoadItems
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

        btnSubmitPassword.setOnClickListener(new IbuildClickListener(this, btnSubmitPassword) {
            @Override
            public void Click(View v) {
                submitEnteredPassword();

            }
        });

        // Both branches do nothing, so a click has no effect whether the button reads "Cancel" or
        // was relabelled after a wrong password.
        btnCancelPasswordEntering.setOnClickListener(new IbuildClickListener(this, btnCancelPasswordEntering) {
            @Override
            public void Click(View v) {
                if(btnCancelPasswordEntering.getText().equals("Cancel")){
                   Utils.doNothing();
                }else {
                    Utils.doNothing();
                }
            }
        });

        // Opening the filter panel clears any earlier dates and their texts, so both dates must be
        // picked again before filtering works.
        btnShowHideFilterLayout.setOnClickListener(new IbuildClickListener(this, btnShowHideFilterLayout) {
            @Override
            public void Click(View v) {
                Utils.beginDelayedTransition(mWholeLayoutWithFilterAndRecyclerView);
                mSlideUpLayoutFiltering.setVisibility(View.VISIBLE);
                btnShowHideFilterLayout.setVisibility(View.GONE);
                filterStartDate = null;
                filterEndDate = null;
                mFromDateText.setText("");
                mToDateText.setText("");
            }
        });

        mFromDateText.setOnClickListener(new IbuildClickListener(this, mFromDateText) {
            @Override
            public void Click(View v) {
                getFilterDate("start");
            }
        });


        mToDateText.setOnClickListener(new IbuildClickListener(this, mToDateText) {
            @Override
            public void Click(View v) {
                getFilterDate("end");
            }
        });

        btnFromDate.setOnClickListener(new IbuildClickListener(this, btnFromDate) {
            @Override
            public void Click(View v) {
                getFilterDate("start");
            }
        });

        btnToDate.setOnClickListener(new IbuildClickListener(this, btnToDate) {
            @Override
            public void Click(View v) {
                getFilterDate("end");
            }
        });

        // Closing the filter shows the cached statement first and then asks the subclass for a
        // fresh page through loadDataDynamically.
        btnCancelFilter.setOnClickListener(new IbuildClickListener(this, btnCancelFilter) {
            @Override
            public void Click(View v) {
                Utils.beginDelayedTransition(mWholeLayoutWithFilterAndRecyclerView);
                mSlideUpLayoutFiltering.setVisibility(View.GONE);
                btnShowHideFilterLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                loadDataDynamically();
            }
        });

        btnGetFilteredStatement.setOnClickListener(new IbuildClickListener(this, btnGetFilteredStatement) {
            @Override
            public void Click(View v) {
                // Filtering runs only when both dates are set. With one missing, a toast appears
                // and the panel stays open.
                if (filterStartDate != null && filterEndDate != null) {
                    Utils.beginDelayedTransition(mWholeLayoutWithFilterAndRecyclerView);
                    mSlideUpLayoutFiltering.setVisibility(View.GONE);
                    btnShowHideFilterLayout.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // if filter date are valid, call the filtering function
                    handleStatementFiltering(filterStartDate, filterEndDate);
                } else {
                    Utils.toast(myActivity(), R.string.enter_start_and_end_dates);
                }
            }
        });
        // The list starts loading as soon as the view is built. A correct password later calls
        // loadData again.
        loadData();
        return mView;
    }


    /**
     * Rebuilds the model at the given position as a JSONObject with the keys a statement response
     * uses, so it can go back through getProcessedStatementsData. Any exception from a getter is
     * swallowed and the partly filled object is returned. JSONObject.put overwrites, so a key
     * written twice keeps its last value.
     */
    private JSONObject getRecreatedJSONOBject(int position) {
        JSONObject jObjectToBuild = new JSONObject();
        try {
            jObjectToBuild.put("payment_id", AllTransactionsList.get(position).getPaymentId());
            jObjectToBuild.put("amount", AllTransactionsList.get(position).getAmount().getQuantity());
            jObjectToBuild.put("balance", AllTransactionsList.get(position).getBalance());
            jObjectToBuild.put("currency", AllTransactionsList.get(position).getCurrency());
            jObjectToBuild.put("transaction_description", AllTransactionsList.get(position).getDescription());
            jObjectToBuild.put("direction", AllTransactionsList.get(position).getDirection());
            // The transaction date is written as a MySQL-style date string so that fromJson can
            // read it back.
            jObjectToBuild.put("transactionDate", Utils.toMySqlDateString(AllTransactionsList.get(position).getTransactionDate()));
            jObjectToBuild.put("type", AllTransactionsList.get(position).getType());
            // The enum-like transaction type and the sender wallet id are stored as their key and
            // raw value, not as objects.
            jObjectToBuild.put("transaction_type", AllTransactionsList.get(position).getTransactionType().toKey());
            jObjectToBuild.put("transaction_code", AllTransactionsList.get(position).getTransactionCode());
            jObjectToBuild.put("sender_wallet_id", AllTransactionsList.get(position).getSenderWalletId().val());
            jObjectToBuild.put("receiver_wallet_id", AllTransactionsList.get(position).getReceiverWalletId());
            jObjectToBuild.put("status", AllTransactionsList.get(position).getStatus());
            jObjectToBuild.put("payment_gateway", AllTransactionsList.get(position).getPaymentGateway());
            jObjectToBuild.put("gateway_code", AllTransactionsList.get(position).getGatewayCode());
            jObjectToBuild.put("created_at", AllTransactionsList.get(position).getCreatedAt());
            jObjectToBuild.put("created_by", AllTransactionsList.get(position).getCreatedBy());
            jObjectToBuild.put("receiver_business_id", AllTransactionsList.get(position).getReceiverBusinessId());

            jObjectToBuild.put("sender_business_name", AllTransactionsList.get(position).getReceiverBusinessName());
            jObjectToBuild.put("sender_first_name", AllTransactionsList.get(position).getSenderFirstName());
            jObjectToBuild.put("sender_middle_name", AllTransactionsList.get(position).getSenderMiddleName());
            jObjectToBuild.put("sender_last_name", AllTransactionsList.get(position).getSenderLastName());
            jObjectToBuild.put("sender_user_id", AllTransactionsList.get(position).getSenderUserId());

            jObjectToBuild.put("receiver_business_id", AllTransactionsList.get(position).getReceiverBusinessId());
            jObjectToBuild.put("receiver_business_name", AllTransactionsList.get(position).getReceiverBusinessName());
            jObjectToBuild.put("receiver_first_name", AllTransactionsList.get(position).getReceiverFirstName());
            jObjectToBuild.put("receiver_middle_name", AllTransactionsList.get(position).getReceiverMiddleName());
            jObjectToBuild.put("receiver_last_name", AllTransactionsList.get(position).getReceiverLastName());
            jObjectToBuild.put("receiver_user_id", AllTransactionsList.get(position).getReceiverUserId());

            jObjectToBuild.put("is_sender_business", AllTransactionsList.get(position).getIsSenderTypeBusiness());
            jObjectToBuild.put("is_sender_user", AllTransactionsList.get(position).getIsSenderTypeUser());
            jObjectToBuild.put("is_receiver_business", AllTransactionsList.get(position).getIsReceiverTypeBusiness());
            jObjectToBuild.put("is_receiver_user", AllTransactionsList.get(position).getIsReceiverTypeUser());
            jObjectToBuild.put("commission", AllTransactionsList.get(position).getTransactionCharge().getQuantity());

        } catch (Exception ex) {
            Utils.ignoreException(ex);
        }
        return jObjectToBuild;
    }

    /**
     * Keeps the transactions whose time falls inside the picked range and sends the result to
     * processFilteredTransactions. If nothing matches, the object still carries "error" "1", which
     * shows the empty-filter message.
     */
    private void handleStatementFiltering(Date from_date, Date to_date) {
        // start filtering and placing items to show in adapter
        int len = allFilteredItemsArray.length();
        // Elements are removed from the last index down, so each removal leaves the indices still
        // to be removed in place.
        for (int i = len - 1; i >= 0; i--) {
            allFilteredItemsArray.remove(i);
        }
        try {
            allFilteredItemsObj.put("error", "1"); //initialize as empty so even if there are no filtered data, it should still count as filtered data but empty
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, from_date, to_date, len);
        }

        long start_date_in_milliseconds;
        long end_date_in_milliseconds;
        // check if the dates are the same
        if (AppConfig.getDateInMilliseconds(from_date, false) == AppConfig.getDateInMilliseconds(to_date, false)) {
            // same dates
            start_date_in_milliseconds = AppConfig.getDateInMilliseconds(from_date, false);
            end_date_in_milliseconds = AppConfig.getDateInMilliseconds(to_date, false) + DateUtils.DAY_IN_MILLIS; // a single date would equal the next day
        } else {
            // different dates
            start_date_in_milliseconds = AppConfig.getDateInMilliseconds(from_date, false);
            end_date_in_milliseconds = AppConfig.getDateInMilliseconds(to_date, false) + DateUtils.DAY_IN_MILLIS; // include the whole end day
        }
        for (int i = 0; i < AllTransactionsList.size(); i++) {
            // Transaction times use the true flag, while the range ends use false.
            long this_meal_date_in_milliseconds = AppConfig.getDateInMilliseconds(AllTransactionsList.get(i).getTransactionDate(), true);
            // This keeps t when S < t < E, or when t equals either end. That makes both ends
            // inclusive: S ≤ t ≤ E.
            if ((this_meal_date_in_milliseconds < end_date_in_milliseconds && this_meal_date_in_milliseconds > start_date_in_milliseconds) || (this_meal_date_in_milliseconds == end_date_in_milliseconds) || (this_meal_date_in_milliseconds == start_date_in_milliseconds)) {
                JSONObject recreatedObject = getRecreatedJSONOBject(i);
                allFilteredItemsArray.put(recreatedObject);
            }
        }
        //put the jsona array in jsono obj
        if (allFilteredItemsArray.length() > 0) {
            try {
                allFilteredItemsObj.put("data", allFilteredItemsArray);
                allFilteredItemsObj.put("error", "0"); //error 0 shows that the report was filtered
            } catch (Exception ex) {
                Utils.ignoreException(ex);
            }
        } else {
            // no data to put to object, so the it remains at "error": "1"
            try {
                allFilteredItemsObj.put("error", "1");
            } catch (Exception ex) {
                Utils.ignoreException(ex);
            }
        }
        // set to adapter
        processFilteredTransactions(allFilteredItemsObj, from_date, to_date);
    }

    /**
     * Replaces the list contents with the models in a response-shaped object. When the error code
     * is 1, the list is emptied and hidden, the filter panel is reopened, and a toast is shown: it
     * includes both dates when from_date is given, and is generic when it is null, as in the
     * show-all pass.
     */
    private void processFilteredTransactions(JSONObject StatementResponse, Date from_date, Date to_date) {

        try {
            if (Utils.getErrorCode(StatementResponse) == 1) {
                // The adapter is detached before its items are reset. AddStatementToAdapter
                // attaches it again when the first item is placed.
                mRecyclerView.setAdapter(null);
                mAdapterStatement.resetItems(statementList);
                mRecyclerView.setVisibility(View.GONE);
                btnShowHideFilterLayout.setVisibility(View.GONE);
                mSlideUpLayoutFiltering.setVisibility(View.VISIBLE);
                if (from_date != null) {
                    Utils.toast(myActivity(), getString(R.string.no_transactions_found_with_args, Utils.getShortDateFormattedString(from_date), Utils.getShortDateFormattedString(to_date)));
                } else {
                    Utils.toast(myActivity(), getString(R.string.no_transactions_found));
                }
            } else {
                mRecyclerView.setAdapter(null);
                mAdapterStatement.resetItems(statementList);
                JSONArray statements = StatementResponse.getJSONArray("data");
                // A failure on one element is reported with its index and object, and the loop
                // goes on to place the rest.
                for (int i = 0; i < statements.length(); i++) {
                    JSONObject statement = null;
                    try {
                        statement = statements.getJSONObject(i);
                        // call all properties by the model
                        Statement_List_Model processedMealCardData = getProcessedStatementsData(statement);
                        //LOAD Items
                        AddStatementToAdapter(processedMealCardData, LOAD_DEFAULT);
                    } catch (Exception ex) {
                        ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, from_date, to_date, StatementResponse, i, statement);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, from_date, to_date);
        }
    }

    /**
     * Appends one item to the adapter. LOAD_MORE keeps the view at the same spot, and LOAD_DEFAULT
     * attaches the adapter and shows the list. Any other mode value adds nothing.
     */
    private void AddStatementToAdapter(DisplayableItem JSONObjecttoshow, int typeLoadMoreOrDefault) {
        if (typeLoadMoreOrDefault == LOAD_MORE) {
            mAdapterStatement.addItem(JSONObjecttoshow);
            int visibilePosition = 0;
            int top = 0;
            if (mLayoutManager != null) {
                // Records the first visible position and its pixel offset so the list can be
                // scrolled back there after the insert.
                visibilePosition = mLayoutManager.findFirstVisibleItemPosition();
                View vi = mLayoutManager.getChildAt(0);
                // The offset is the child's top minus the top padding. For example, a top of 30 px
                // with 10 px padding gives 20; with no child attached it is 0.
                top = (vi == null) ? 0 : vi.getTop() - mLayoutManager.getPaddingTop();
                Utils.LogD("TAG", "visible position ", " ", visibilePosition);
            }
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPositionWithOffset(visibilePosition, top);
            }
        }
        if (typeLoadMoreOrDefault == LOAD_DEFAULT) {
            mAdapterStatement.addItem(JSONObjecttoshow);
            mRecyclerView.setAdapter(mAdapterStatement);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens a date picker that starts at today's date. The string "start" sets the from-date text
     * and filterStartDate, and any other value sets the end pair.
     */
    private void getFilterDate(final String from_type) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(myActivity(), (view12, year1, monthOfYear, dayOfMonth) -> {
            // The calendar came from getInstance, so it keeps the current time of day. Only year,
            // month and day are replaced, so the stored Date carries that time.
            cal.set(year1, monthOfYear, dayOfMonth);
            if (from_type.equals("start")) {
                mFromDateText.setText(AppConfig.formatYMD(cal));
                filterStartDate = cal.getTime();
            } else {
                mToDateText.setText(AppConfig.formatYMD(cal));
                filterEndDate = cal.getTime();
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Does nothing when no view in the activity has focus, because the window token comes from the
     * focused view.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = myActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) myActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Compares the trimmed input with the session password. On a match it hides the password UI
     * and loads the data. On a mismatch it shows the wrong-password texts, relabels the cancel
     * button and opens the info panel.
     */
    private void submitEnteredPassword() {
        String enteredPassword = enterPassword.getText().toString().trim();
        String sessionPassword = session.getPassword();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // An empty entry only shows a toast, and only on KitKat or later. The comparison below
            // still runs on the empty string.
            if (Objects.equals(enteredPassword, "")) {
                Utils.toast(getContext(), R.string.kindly_enter_your_password);
            }
        }
        if (enteredPassword.equals(sessionPassword)) {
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
            // try to load other data
            loadData();
        } else {
            //Password is incorrect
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
     * Shows the cached response first, then starts a network load for page 1. loadDefault makes
     * the progress bar visible again after both hide calls.
     */
    private void loadDataDynamically() {
        mProgressbar.setVisibility(View.GONE);
        loadPreviousDataFromDatabase();
        mProgressbar.setVisibility(View.GONE);
        loadDefault(true);
    }

    /**
     * Places every loaded transaction with no date test, using the same rebuild-and-parse path as
     * the filter. Null dates are passed so that an empty result gives the generic no-transactions
     * toast.
     */
    void handleAllStatementsPlacingOnAdapter() {
        // start filtering and placing items to show in adapter
        int len = allFilteredItemsArray.length();
        // Same reverse-order emptying of the shared array as in handleStatementFiltering.
        for (int i = len - 1; i >= 0; i--) {
            allFilteredItemsArray.remove(i);
        }
        try {
            allFilteredItemsObj.put("error", "1"); //initialize as empty so even if there are no filtered data, it should still count as filtered data but empty
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, len);
        }

        for (int i = 0; i < AllTransactionsList.size(); i++) {
            JSONObject recreatedObject = getRecreatedJSONOBject(i);
            allFilteredItemsArray.put(recreatedObject);
        }
        //put the jsona array in jsono obj
        if (allFilteredItemsArray.length() > 0) {
            try {
                allFilteredItemsObj.put("data", allFilteredItemsArray);
                allFilteredItemsObj.put("error", "0"); //error 0 shows that the report was filtered
            } catch (Exception ex) {
                Utils.ignoreException(ex);
            }
        } else {
            // no data to put to object, so the it remains at "error": "1"
            try {
                allFilteredItemsObj.put("error", "1");
            } catch (Exception ex) {
                Utils.ignoreException(ex);
            }
        }
        // set to adapter
        processFilteredTransactions(allFilteredItemsObj, null, null);
    }

    /**
     * Implemented by a subclass to fetch one page of statement data. This class always calls it
     * with page 1, LOAD_DEFAULT and runFast false.
     */
    protected abstract void getStatementData(final int pageNumber, final int type, boolean runFast);

    /**
     * Implemented by a subclass to place a full statement response. This class passes it the
     * cached JSON with LOAD_DEFAULT and page 1.
     */
    protected abstract void processDefaultStatementData(JSONObject StatementResponse, final int typeLoadMoreOrDefault, int pagenumber);


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The flags change only once the view exists. Visible and resumed sets fragmentResume.
        // Visible but not resumed sets fragmentVisible. Becoming hidden after having been shown
        // clears both. Without a view, only isViewShown is set to false.
        super.setUserVisibleHint(isVisibleToUser);
        // track visibility state only once the view exists
        if (getView() != null) {
            isViewShown = true;
            if (isVisibleToUser && isResumed()) {
                fragmentResume = true;
                fragmentVisible = false;
                fragmentOnCreated = true;
            } else if (isVisibleToUser) {
                fragmentResume = false;
                fragmentVisible = true;
                fragmentOnCreated = true;
            } else if (!isVisibleToUser && fragmentOnCreated) {
                fragmentVisible = false;
                fragmentResume = false;
            }
        } else {
            isViewShown = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint()) {
            Utils.doNothing();
        }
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
     * Shows the progress bar and asks the subclass for the first page in default mode with runFast
     * false.
     */
    private void loadDefault(boolean dataExistsLocally) {
        mProgressbar.setVisibility(View.VISIBLE);
        // get all the data
        int page = 1;
        int loadType = LOAD_DEFAULT;
        getStatementData(page, loadType, false);
    }

    /**
     * Sets the welcome message text, parsed as HTML. With autoClose, a Handler on the current
     * thread's looper sets it to GONE after 1500 ms.
     */
    private void showRefreshErrorMessage(final String error, final boolean autoClose) {
        mWelcomeMessage.setText(Html.fromHtml(error));
        mWelcomeMessage.setVisibility(View.GONE);
        if (autoClose) {
            new Handler().postDelayed(() -> {
                Utils.LogE("Ptah", "hide error");
                mWelcomeMessage.setVisibility(View.GONE);
            }, 1500);
        }
    }

    /**
     * Reads the cache table, and only the realData string of the first row returned is parsed as a
     * complete statement response. That response goes to the subclass as page 1. Invalid JSON is
     * reported and nothing is shown. An empty table gives a "no data stored" toast.
     */
    private void loadPreviousDataFromDatabase() {
        mProgressbar.setVisibility(View.GONE);//by default
        String[] columns = {tableColumnIdKey, tableColumnNameKey};
        ArrayList<DataList_Model> data_return = dao.getDataStrings(tableName, columns);
        if (data_return.size() > 0) {
            String allData = data_return.get(0).getDataString();
            try {
                JSONObject StatementResponseObj = new JSONObject(allData);
                processDefaultStatementData(StatementResponseObj, LOAD_DEFAULT, 1);
            } catch (JSONException ex) {
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this);
            }
        } else {
            Utils.toast(myActivity(), R.string.no_data_stored);
        }
    }

    /**
     * Clears the transactions and attaches the adapter again before loading. Offline with a
     * non-empty cache, it shows the cached data and a check-connection toast. Offline with an
     * empty cache, and whenever online, it asks the subclass for page 1.
     */
    private void loadData() {
        AllTransactionsList.clear();
        mRecyclerView.setAdapter(mAdapterStatement);
        if (!RssConnectionDetector.isConnectingToInternet(mView.getContext())) {
            if (AppConfig.isTableEmpty(myActivity(), tableName)) {
                // no data stored locally
                loadDefault(false);
            } else {
                loadPreviousDataFromDatabase();

                Utils.toast(myActivity(), AppController.getAppContext().getString(R.string.check_internet_connection));
            }
        } else {
            loadDefault(false);
        }
    }

    /**
     * Shows the info panel with the given message and the no-internet image. When refreshbutton is
     * false, the text is replaced with the no-internet string and the refresh button is hidden.
     */
    private void showMLinearInfoRefresh(final int error, final boolean refreshbutton) {
        mTextView.setText(error);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (!refreshbutton) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * On destroy, the info panel and the progress bar are hidden.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    private void hidePDialog() {
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Text watcher attached to the password field. It keeps the watched view, and none of its
     * callbacks changes the text or any other state.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence editable, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            view.getId();
            Utils.doNothing();
        }
    }
}
