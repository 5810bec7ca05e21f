/*
 * Shows the staff of the logged-in business in a RecyclerView, fetched with a Volley GET and added
 * one by one to a UsersLocationsAppAdapter. CreateView inflates the layout and wires
 * pull-to-refresh, the refresh button and the adapter's load-more callback. It also prepares a
 * sliding-up panel whose add button opens the add-staff screen in SharedMainActivity. onResume
 * drives loading: loadData leads to getStaffData, whose response passes through
 * processDefaultStaffData, getProcessedStaffData and AddStaffToAdapter, steered by a load-status
 * code (0 default, 1 refresh, 2 more). A CountDownTimer, started in CreateView and onResume and
 * cancelled in onPause, forces the panel hidden on each tick; the item list, the static panel
 * field and the session are shared by these paths.
 */
package global.ibuild.modules.users_locations.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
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
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserProfile;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;
import global.ibuild.modules.users_locations.adapters.UsersLocationsAppAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view field is looked up in CreateView and its two setUp helpers, so the other methods
 * assume CreateView has already run on this instance.
 */
public class AllStaffListFragment extends IbuildFragment {
    /**
     * Root view kept between CreateView calls; on a repeat call it is detached from its old parent
     * before a new layout is inflated into it.
     */
    private View mView;
    /**
     * Tag passed to the log helpers, and used in the timer's per-tick log line.
     */
    private static String TAG = "AllStaffListFragment";
    /**
     * Backing list handed to the adapter when it is built; the default-load branch of
     * processDefaultStaffData clears it and resets the adapter with it before items are added
     * again.
     */
    private List<DisplayableItem> kitchenSettingsItemsList = new ArrayList<>();
    private iBUILDTextView mWelcomeMessage, mTextView, mTextView2;
    private ProgressBar mProgressbar;
    private RecyclerView mRecyclerView;
    private UsersLocationsAppAdapter mAdapterUsersLocations;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mlinearlayout;
    private iBUILDButton btnRefresh;
    private ImageView sadimg, nointernetimg;
    /**
     * Static, so one field is shared by every instance of this fragment; each CreateView
     * overwrites it, and the timer and panel listeners act on whichever panel it holds last.
     */
    private static SlidingUpPanelLayout mLayout;
    private LinearLayout mSlideUpLayout;
    private iBUILDButton mSlideUpLayoutMainTitle;
    private  LinearLayout  mlinearlayoutSlideUpWITHRECYCLERVIEW;
    private LinearLayout  addWorkingDayLayout, addMealTypeLayout,addIngredientsLayout, addFoodItemLayout, addMenuLayout;
    private iBUILDButton editingAdddingButton, btnSave;
    private iBUILDEditText newServicesName, newServiceShortDescription, newFoodPrice;
    private NestedScrollView mEDITINGwholeNEstedLAyout;
    private SQLiteDatabase database;
    /**
     * Table name and column keys are set in CreateView and read by onResume to check for, or
     * create, the local table.
     */
    private String tableColumnNameKey;
    private String tableColumnIdKey;
    private String tableName;
    /**
     * Becomes true once the fragment is reported visible while it has a view; it never goes back
     * to false here.
     */
    private boolean fragmentOnCreated = false;
    private SessionManager session;
    /**
     * The single live timer; runnableShowingSlideUpIfNecessary cancels any previous one before
     * starting a new one, and onPause cancels it.
     */
    private CountDownTimer runnableCounter;
    private static final String KEY_FOOD_ADD = "food", KEY_FOOD_EDIT = "foodedit";
    /**
     * Load-status codes passed through getStaffData to the response handling: 0 attaches the
     * adapter and appends, 1 inserts at the top, 2 appends while keeping the scroll position.
     */
    private int LOAD_DEFAULT = 0;
    private int LOAD_REFRESH = 1;
    private int LOAD_MORE = 2;

    /**
     * Kept so AddStaffToAdapter can read the first visible row and restore it after inserting
     * items.
     */
    private LinearLayoutManager mLayoutManager;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a reused root must be removed from its old container
        // before it can be returned again.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        // An InflateException is handed to Utils.ignoreException, and mView then keeps whatever
        // value it held before.
        try {
            mView = inflater.inflate(R.layout.fragment_list_kitchensettings, container, false);
        } catch (InflateException e) {

            Utils.ignoreException(e);
        }
        session = SessionManager.session();
        // Gives the table name "STAFFDATA"; the id column is "_id" and the data column "realData".
        tableName = "staffdata".toUpperCase();
        tableColumnNameKey = "realData";
        tableColumnIdKey = "_id";
        mWelcomeMessage = (iBUILDTextView) mView.findViewById(R.id.fragment_list_wlcome);

        // An early offline notice; showRefreshErrorMessage with true also queues a delayed hide of
        // the welcome text.
        if (!RssConnectionDetector.isConnectingToInternet(mView.getContext())) {
            showRefreshErrorMessage("Too bad no internet connection found..", true);
        }
        mProgressbar = (ProgressBar) mView.findViewById(R.id.fragment_list_progressbar);
        btnRefresh = (iBUILDButton) mView.findViewById(R.id.fragment_list_refresh);
        sadimg = (ImageView) mView.findViewById(R.id.sadimage);
        nointernetimg = (ImageView) mView.findViewById(R.id.nointernetimg);

        mTextView = (iBUILDTextView) mView.findViewById(R.id.fragment_list_inf);
        mTextView2 = (iBUILDTextView) mView.findViewById(R.id.fragment_list_inf_two);

        mlinearlayout = (LinearLayout) mView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        AppConfig.setAppFontStyleTextView(getActivity(), mTextView);
        AppConfig.setAppFontStyleTextView(getActivity(), mTextView2);
        AppConfig.setAppFontStyleButtonText(getActivity(), btnRefresh);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        // Spinner colours alternate between the primary and maroon colours on a white background,
        // at the large size.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        //implement pull to refresh
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            Utils.LogI("Start events update", "Start to Refresh");
            mWelcomeMessage.setVisibility(View.GONE);
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                getStaffData(1, LOAD_DEFAULT, false);
            } else {
                showRefreshErrorMessage("Too bad no internet connection found..", false);
                mSwipeRefreshLayout.setRefreshing(false);

            }
        });
        // Only the offline branch does anything visible: it shows the message and stops the swipe
        // spinner; the online branch calls Utils.doNothing.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                Utils.LogI("Start events update", "Start to Refresh");
                mWelcomeMessage.setVisibility(View.GONE);
                if (AppConfig.hasActiveInternetConnection(getContext())) {
                    Utils.doNothing();
                } else {
                    showRefreshErrorMessage("Too bad no internet connection found..", false);
                    mSwipeRefreshLayout.setRefreshing(false);

                }
            }
        });
        //set up recyclerview
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(mView.getContext());
        // The same manager is read later in AddStaffToAdapter to save and restore the scroll
        // offset.
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is built here but not attached; AddStaffToAdapter attaches it on a default
        // load. The load-more callback's online branch calls Utils.doNothing, so only its offline
        // message has an effect.
        mAdapterUsersLocations = new UsersLocationsAppAdapter(mRecyclerView, kitchenSettingsItemsList, () -> {
            //implement load more
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                Utils.doNothing();
            } else {
                showRefreshErrorMessage("Kindly check your internet connection..", true);
            }
        }, getContext(),getActivity());
        // The progress bar stays visible until a response is processed or hidePDialog runs.
        mProgressbar.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // Order matters: setUpSlideUpLayout assigns mSlideUpLayout and
        // mlinearlayoutSlideUpWITHRECYCLERVIEW, which setUpSlideUpEditingAddingView then uses;
        // reversing the two calls would dereference null fields.
        setUpSlideUpLayout(mView);
        setUpSlideUpEditingAddingView(mView);
        // Starts the once-a-second timer that keeps the panel hidden.
        runnableShowingSlideUpIfNecessary();
        return mView;
    }



    /**
     * Picks which of the five editor sections in the panel is visible. Codes 1 to 4 show exactly
     * one section and hide the other four, code 6 hides all five, and any value outside 1 to 6
     * changes nothing.
     */
    private void slideupEditorsVisibilities(int whichTabVisible) {
        switch (whichTabVisible) {
            case 1://working day
                addWorkingDayLayout.setVisibility(View.VISIBLE);
                addMealTypeLayout.setVisibility(View.GONE);
                addIngredientsLayout.setVisibility(View.GONE);
                addFoodItemLayout.setVisibility(View.GONE);
                addMenuLayout.setVisibility(View.GONE);
                break;
            case 2://meal Type
                addFoodItemLayout.setVisibility(View.GONE);
                addMealTypeLayout.setVisibility(View.VISIBLE);
                addIngredientsLayout.setVisibility(View.GONE);
                addWorkingDayLayout.setVisibility(View.GONE);
                addMenuLayout.setVisibility(View.GONE);
                break;
            case 3: //food items
                addIngredientsLayout.setVisibility(View.GONE);
                addMealTypeLayout.setVisibility(View.GONE);
                addFoodItemLayout.setVisibility(View.VISIBLE);
                addWorkingDayLayout.setVisibility(View.GONE);
                addMenuLayout.setVisibility(View.GONE);
                break;
            case 4: //menu
                addMealTypeLayout.setVisibility(View.GONE);
                addIngredientsLayout.setVisibility(View.GONE);
                addFoodItemLayout.setVisibility(View.GONE);
                addWorkingDayLayout.setVisibility(View.GONE);
                addMenuLayout.setVisibility(View.VISIBLE);
                break;
            case 5: //ingredients
                addMenuLayout.setVisibility(View.GONE);
                addMealTypeLayout.setVisibility(View.GONE);
                addIngredientsLayout.setVisibility(View.VISIBLE);
                addFoodItemLayout.setVisibility(View.GONE);
                addWorkingDayLayout.setVisibility(View.GONE);
            case 6: //none of them
                addMenuLayout.setVisibility(View.GONE);
                addMealTypeLayout.setVisibility(View.GONE);
                addIngredientsLayout.setVisibility(View.GONE);
                addFoodItemLayout.setVisibility(View.GONE);
                addWorkingDayLayout.setVisibility(View.GONE);
                break;
            default:
                //nothing
                break;
        }
    }

    /**
     * Binds the panel's editor fields and hides the editing scroll view and the panel content
     * until the panel expands. It selects the food-item section, relabels the add button as
     * add-staff, applies the app font to every field, tag and button, and wires the button
     * listeners. It needs setUpSlideUpLayout to have run first.
     */
    private void setUpSlideUpEditingAddingView(View mView) {
        iBUILDTextView mealTypeEndingTag, priceTag, ingredientsTag, menuFoodsTag, nameTag,
                descriptionTag, longDescriptionTag, mealTypeNameTag, workingDayOpeningTag,
                workingDayClosingTag, mealTypeStartingTag;

        iBUILDEditText newLongDescription, mealTypeStartingText, mealTypeEndingText,
                workingDayOpeningText, workingDayClosingText, menuFoodsText, mealTypeNameText,
                ingredientsText;
        // Hidden here; the panel state listener makes it visible again only on EXPANDED.
        mEDITINGwholeNEstedLAyout = (NestedScrollView) mView.findViewById(R.id.nestedview_editing);
        mEDITINGwholeNEstedLAyout.setVisibility(View.GONE);
        mSlideUpLayout.setVisibility(View.GONE);
        addMealTypeLayout = (LinearLayout) mView.findViewById(R.id.mealtype_layout);
        addIngredientsLayout = (LinearLayout) mView.findViewById(R.id.ingridients_layout);
        addFoodItemLayout = (LinearLayout) mView.findViewById(R.id.food_items_layout);
        addWorkingDayLayout = (LinearLayout) mView.findViewById(R.id.workingday_layout);
        addMenuLayout = (LinearLayout) mView.findViewById(R.id.menu_layout);
        // Assigned in setUpSlideUpLayout, which is why that method must run first.
        mlinearlayoutSlideUpWITHRECYCLERVIEW.setVisibility(View.GONE);
        // Code 3 is the food-items branch of slideupEditorsVisibilities, so only that section
        // stays visible.
        slideupEditorsVisibilities(3); //set to food item
        workingDayOpeningTag = (iBUILDTextView) mView.findViewById(R.id.workingday_opening_tag);
        workingDayClosingTag = (iBUILDTextView) mView.findViewById(R.id.workingday_closing_tag);
        mealTypeNameTag = (iBUILDTextView) mView.findViewById(R.id.mealtypenametag);
        mealTypeStartingTag = (iBUILDTextView) mView.findViewById(R.id.mealtype_starting_tag);
        mealTypeEndingTag = (iBUILDTextView) mView.findViewById(R.id.mealtype_ending_tag);
        nameTag = (iBUILDTextView) mView.findViewById(R.id.nametag);
        descriptionTag = (iBUILDTextView) mView.findViewById(R.id.description_tag);
        longDescriptionTag = (iBUILDTextView) mView.findViewById(R.id.long_description_tag);
        priceTag = (iBUILDTextView) mView.findViewById(R.id.price_tag);
        menuFoodsTag = (iBUILDTextView) mView.findViewById(R.id.menu_foods_tag);
        ingredientsTag = (iBUILDTextView) mView.findViewById(R.id.ingredients_tag);
        editingAdddingButton = (iBUILDButton) mView.findViewById(R.id.additem_btn);
        // The shared add button is relabelled with the add-staff string; submitDataBtnClick makes
        // it open the add-staff screen.
        editingAdddingButton.setText(R.string.add_staff);
        btnSave = (iBUILDButton) mView.findViewById(R.id.edititem_btn);//save btn

        workingDayOpeningText = (iBUILDEditText) mView.findViewById(R.id.workingday_opening_text);
        workingDayClosingText = (iBUILDEditText) mView.findViewById(R.id.workingday_closing_text);

        mealTypeStartingText = (iBUILDEditText) mView.findViewById(R.id.mealtype_starting_text);
        mealTypeEndingText = (iBUILDEditText) mView.findViewById(R.id.mealtype_ending_text);
        mealTypeNameText = (iBUILDEditText) mView.findViewById(R.id.mealtypename_text);

        menuFoodsText = (iBUILDEditText) mView.findViewById(R.id.menu_foods_text);
        newServicesName = (iBUILDEditText) mView.findViewById(R.id.name_food);
        newServiceShortDescription = (iBUILDEditText) mView.findViewById(R.id.description_food);
        newLongDescription = (iBUILDEditText) mView.findViewById(R.id.long_description);
        newFoodPrice = (iBUILDEditText) mView.findViewById(R.id.price_food);
        ingredientsText = (iBUILDEditText) mView.findViewById(R.id.ingredients_text);
        // One Typeface is fetched once and reused for every editor field, tag and button below.
        Typeface fontNotificationsOff = AppConfig.getAppFont(getActivity());
        //set appFont to editText
        workingDayOpeningText.setTypeface(fontNotificationsOff);
        workingDayClosingText.setTypeface(fontNotificationsOff);
        mealTypeStartingText.setTypeface(fontNotificationsOff);
        mealTypeEndingText.setTypeface(fontNotificationsOff);
        mealTypeNameText.setTypeface(fontNotificationsOff);
        longDescriptionTag.setTypeface(fontNotificationsOff);
        newLongDescription.setTypeface(fontNotificationsOff);
        menuFoodsText.setTypeface(fontNotificationsOff);
        newServicesName.setTypeface(fontNotificationsOff);
        newServiceShortDescription.setTypeface(fontNotificationsOff);
        newFoodPrice.setTypeface(fontNotificationsOff);
        ingredientsText.setTypeface(fontNotificationsOff);
        //set appFont to textTags
        nameTag.setTypeface(fontNotificationsOff);
        mealTypeNameTag.setTypeface(fontNotificationsOff);
        descriptionTag.setTypeface(fontNotificationsOff);
        priceTag.setTypeface(fontNotificationsOff);
        workingDayOpeningTag.setTypeface(fontNotificationsOff);
        workingDayClosingTag.setTypeface(fontNotificationsOff);
        mealTypeStartingTag.setTypeface(fontNotificationsOff);
        mealTypeEndingTag.setTypeface(fontNotificationsOff);
        menuFoodsTag.setTypeface(fontNotificationsOff);
        ingredientsTag.setTypeface(fontNotificationsOff);
        //set appFont to buttons
        btnSave.setTypeface(fontNotificationsOff);
        editingAdddingButton.setTypeface(fontNotificationsOff);


        // setOnClickListener replaces any earlier listener, so the extra call from onResume
        // rebinds the buttons rather than stacking handlers.
        submitDataBtnClick();

    }

    /**
     * Binds the sliding panel and hides its continue button, list area, empty-state views,
     * processing layout and client details. It sets the anchor point and adds a state listener
     * that keeps the editing view's visibility in step with the panel state.
     */
    private void setUpSlideUpLayout(View mView) {

        iBUILDTextView mSlideUpLayoutTitle;

        mLayout = (SlidingUpPanelLayout) mView.findViewById(R.id.sliding_layout);
        mSlideUpLayout = (LinearLayout) mView.findViewById(R.id.dragView);
        LinearLayout mainTitleLayout = (LinearLayout) mView.findViewById(R.id.main_title_layout);
        LinearLayout subtitlesLayout = (LinearLayout) mView.findViewById(R.id.subtitles_layout);
        mSlideUpLayoutMainTitle = (iBUILDButton) mView.findViewById(R.id.main_title);
        iBUILDButton mContinue = (iBUILDButton) mView.findViewById(R.id.main_title_two);
        mContinue.setVisibility(View.GONE);
        iBUILDButton optionalSpan = (iBUILDButton) mView.findViewById(R.id.fragment_allstaffs_slidepannel_optionalspan);
        iBUILDButton mViewmore = (iBUILDButton) mView.findViewById(R.id.viewmore);
        mlinearlayoutSlideUpWITHRECYCLERVIEW = (LinearLayout) mView.findViewById(R.id.orders_slideup_layout);
        mlinearlayoutSlideUpWITHRECYCLERVIEW.setVisibility(View.GONE);
        // These locals shadow the fields of the same names and refer to the panel's own
        // empty-state views; the fragment's main empty-state fields are left untouched.
        LinearLayout mlinearlayout = (LinearLayout) mView.findViewById(R.id.slideup_fragment_list_emptyln);
        iBUILDButton btnRefresh = (iBUILDButton) mView.findViewById(R.id.slideup_fragment_list_refresh);
        iBUILDTextView mTextView = (iBUILDTextView) mView.findViewById(R.id.slideup_fragment_list_inf);
        iBUILDTextView mTextView2 = (iBUILDTextView) mView.findViewById(R.id.slideup_fragment_list_inf_two);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        LinearLayout processingorder = (LinearLayout) mView.findViewById(R.id.processingrequest_layout);
        processingorder.setVisibility(View.GONE);
        // The panel is anchored at 0.8f.
        mLayout.setAnchorPoint(0.8f);
        //add state listener
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Setting HIDDEN here fires this listener again with HIDDEN, which runs the second
                // branch.
                if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    //collapsed
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    mEDITINGwholeNEstedLAyout.setVisibility(View.GONE);
                    mSlideUpLayout.setVisibility(View.GONE);
                }
                if (newState.equals(SlidingUpPanelLayout.PanelState.HIDDEN)) {
                    mEDITINGwholeNEstedLAyout.setVisibility(View.GONE);
                    mSlideUpLayout.setVisibility(View.GONE);
                }
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    mEDITINGwholeNEstedLAyout.setVisibility(View.VISIBLE);
                    mSlideUpLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }
        });
        // Tapping the faded area collapses the panel, and the listener above then turns that into
        // hidden.
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // Made visible here, but setUpSlideUpEditingAddingView runs next in CreateView and hides
        // it again.
        mSlideUpLayout.setVisibility(View.VISIBLE);
        mSlideUpLayoutMainTitle.setVisibility(View.VISIBLE);
        mainTitleLayout.setVisibility(View.VISIBLE);
        subtitlesLayout.setVisibility(View.GONE);
        NestedScrollView mclientDetails = (NestedScrollView) mView.findViewById(R.id.nestedview_clientdetails);
        mSlideUpLayoutTitle = (iBUILDTextView) mView.findViewById(R.id.client_title);
        mclientDetails.setVisibility(View.GONE);
        Typeface appFont = AppConfig.getAppFont(getActivity());
        AppConfig.setAppFontStyleTextView(getActivity(), mTextView);
        AppConfig.setAppFontStyleTextView(getActivity(), mTextView2);
        AppConfig.setAppFontStyleButtonText(getActivity(), btnRefresh);
        AppConfig.setAppFontStyleButtonText(getActivity(), optionalSpan);
        AppConfig.setAppFontStyleButtonText(getActivity(), mViewmore);
        mSlideUpLayoutMainTitle.setTypeface(appFont);
        mContinue.setTypeface(appFont);
        AppConfig.setAppFontStyleTextView(getActivity(), mSlideUpLayoutTitle);
    }

    /**
     * Cancels any running timer first so that only one ever ticks. A total of 360000000 ms with
     * 1000 ms ticks gives 360000 ticks, about 100 hours, so in practice it fires every second
     * until onPause cancels it.
     */
    private void runnableShowingSlideUpIfNecessary() {
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
        runnableCounter = new CountDownTimer(360000000, 1000) {
            public void onTick(long millisUntilFinished) {
                // do something after 1s
                Utils.LogI(TAG, "runnableShowingSlideUpIfNecessary - " + TAG);
                // Each tick forces the panel to HIDDEN, so an expanded panel is hidden again by
                // the next tick, at most about a second later.
                handleEditingDataSlideUp();
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * The panel state listener reacts to HIDDEN by hiding the editor and the panel content.
     */
    private void handleEditingDataSlideUp() {
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * Binds the panel's two buttons. It is called from setUpSlideUpEditingAddingView and again
     * from onResume while the fragment is visible.
     */
    private void submitDataBtnClick() {

        editingAdddingButton.setOnClickListener(new IbuildClickListener(this, editingAdddingButton) {
            @Override
            public void Click(View v) {
                //start add staff activity
                Intent i = Utils.Intent(getActivity(),SharedMainActivity.class);
                Utils.putIntentExtra(i, ExtrasTag.name, ActivityName.ADD_STAFF_ACTIVITY_NAME);
                Utils.startActivity(AllStaffListFragment.this,i);
            }
        });
        btnSave.setOnClickListener(new IbuildClickListener(this, btnSave) {
            @Override
            public void Click(View v) {
                // The save button only shows the error_encountered toast.
                Utils.toast(getActivity(), R.string.error_encountered);
            }
        });
    }

    /**
     * Returns false and shows a "please enter" toast naming the section when the text is null or
     * empty, since TextUtils.isEmpty treats both as empty. For example, isDataEntered("", "Price")
     * shows the toast for Price and returns false, while isDataEntered("5", "Price") returns true
     * silently.
     */
    private boolean isDataEntered(String mText, String sectionName) {
        if (TextUtils.isEmpty(mText)) {
            //the text box is empty
            Utils.toast(getActivity(), getString(R.string.please_enter_with_arg, sectionName));
            return false;
        }
        return true;
    }


    /**
     * Always passes false, so when offline the no-internet empty state is shown instead of a
     * request being sent.
     */
    private void loadData() {
        loadDefault(false);
    }

    /**
     * Online, it shows the progress bar and requests page 1 as a default load. Offline, true still
     * sends the request and false shows the no-internet empty state with its refresh button.
     */
    private void loadDefault(boolean viewCounterIfActive) {
        if (AppConfig.hasActiveInternetConnection(getContext())) {//network id available
            mProgressbar.setVisibility(View.VISIBLE);
            getStaffData(1, LOAD_DEFAULT,false);
        } else {
            //no internetConnection, check the counter if has viewed.
            if (viewCounterIfActive) {//active counter
                mProgressbar.setVisibility(View.VISIBLE);
                getStaffData(1, LOAD_DEFAULT,false);
            } else {//inactive counter

                showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
            }
        }
    }

    /**
     * Both visible branches only set fragmentOnCreated; the hidden branch calls Utils.doNothing.
     * Nothing runs while getView() is null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (getView() != null) {
            if (isVisibleToUser && isResumed()) {
                fragmentOnCreated = true;

            } else if (isVisibleToUser) {
                fragmentOnCreated = true;

            } else if (!isVisibleToUser && fragmentOnCreated) {
                Utils.doNothing();
            }

        }
    }

    /**
     * Loads and restarts the timer on every resume, then returns early when the fragment is not
     * user-visible. When visible, it rebinds the buttons, creates the STAFFDATA table if it is
     * missing and calls loadData again, so a visible resume queues two staff requests.
     */
    @Override
    public void onResume() {
        super.onResume();
        //reload data
        loadData();
        runnableShowingSlideUpIfNecessary();
        if (!getUserVisibleHint()) {
            return;
        }
        submitDataBtnClick();

        //create table
        if (AppConfig.isTableExisting(database, getActivity(), tableName)) {
            loadData();
        } else {
            // Creates the table with the "_id" and "realData" columns set in CreateView.
            AppConfig.createTable(getActivity(), tableName, tableColumnIdKey, tableColumnNameKey);
            loadData();
        }

    }


    @Override
    public void onStart() {
        // After the visibility check nothing else runs, so both paths end the same way.
        super.onStart();

        if (!getUserVisibleHint()) {
            return;
        }

    }

    @Override
    public void onStop() {

        if (getUserVisibleHint()) {
            Utils.doNothing();
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        // Stops the panel-hiding ticks while paused; onResume starts a new timer.
        if (runnableCounter != null)
            runnableCounter.cancel();

        if (getUserVisibleHint()) {
            Utils.doNothing();
        }
        super.onPause();
    }

    /**
     * Returns the logged-in business id. When it is null, it reports an IllegalStateException
     * through ExceptionHandler.handleAndContinue, keeps running and returns null, so callers must
     * check for null.
     */
    public static ID ensureId(SessionManager sessionManager) {
        var id = sessionManager.getBusinessLoggedInId();
        if (id != null) {
            return id;
        } else {
            ExceptionHandler.handleAndContinue(new IllegalStateException("Missing ID for AllStaffListFragment"), null);
            return null;
        }
    }

    /*
    get all data
     */
    private void getStaffData(final int pageRequestNumber, final int LOADSTATUS, boolean viewCounterIfActive) {
        // Sends GET BUSINESSES_URL()/<businessId>/users?shallow=true. The response's load status
        // decides how items are added, and only LOADSTATUS reaches the response handling.
        Utils.LogI(TAG, "Getting Staff...");
        // Clears the welcome and empty-state views before the request starts.
        showPDialog(LOADSTATUS);
        HashMap<String, String> params = new HashMap<String, String>();
        var worksAtBusinessId = session.getBusinessLoggedInId();

        // Without a business id nothing is sent, and the only trace is an error log line.
        if (worksAtBusinessId != null) {
            String route = AppConfig.BUSINESSES_URL() + "/" + worksAtBusinessId + "/users?shallow=true";
            // The body is a JSONObject built from an empty map, so it has no fields.
            JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                    route,
                    new JSONObject(params), response -> {

                Utils.LogI(TAG, "Response data, getStaffData: ", response);

                // The spinners are stopped first; each of the three known statuses then hands the
                // response to processDefaultStaffData with its own code, and any other code is
                // ignored.
                hidePDialog();
                if (LOADSTATUS == LOAD_REFRESH) {
                    processDefaultStaffData(response, LOADSTATUS);
                } else if (LOADSTATUS == LOAD_MORE) {
                    processDefaultStaffData(response, LOADSTATUS);
                } else if (LOADSTATUS == LOAD_DEFAULT) {
                    //load default
                    Utils.LogI(TAG, "Processing LOAD DEFAULT DATA, getStaffData: ", response);
                    processDefaultStaffData(response, LOADSTATUS);

                }
            }, error -> Utils.toastException(getActivity(), error)) {

                @Override
                public Map<String, String> getHeaders() {
                    // Headers are built from the current session for every send of this request.
                    return AppConfig.getHeadersForJsonUSER(session, AllStaffListFragment.this);
                }
            };

            //over ride the timeout and retry method
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The retry policy uses a 0 ms timeout with Volley's default retry count and backoff;
            // the request is queued under the "re_login_social" tag.
            AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
        } else {
            Utils.LogE("Missing business ID in getStaffData");
        }

    }

    /*
     Process data
      */
    private void processDefaultStaffData(JSONObject response, final int LOADSTATUS) {
        // Stops both spinners before looking at the body. If there is no "error" entry, the
        // response only reaches Utils.doNothing; error code 1 on a default load shows the no-items
        // state; any other error value leads to the "data" array being parsed.
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressbar.setVisibility(View.GONE);
        UserProfile addItem = null;
        try {
            mWelcomeMessage.setVisibility(View.GONE);
            // The entry counts as absent when joGet returns null.
            var error = Utils.joGet(response, "error", Object.class);
            if (error == null) {

                Utils.doNothing(response);

            } else {
                // Code 1 shows the empty state only for a default load; the refresh and load-more
                // statuses leave the screen as it is.
                if (Utils.getErrorCode(response) == 1) {
                    //no categories present
                    if (LOADSTATUS == LOAD_DEFAULT) {
                        mProgressbar.setVisibility(View.GONE);
                        showMLinearInfoFollowTopics(R.string.no_items_found, true, "", true);
                    }

                } else {
                    //error exist
                    if (LOADSTATUS == LOAD_DEFAULT) {
                        // A default load detaches the adapter, empties the shared list and resets
                        // the adapter, so the items added next replace the old ones instead of
                        // following them.
                        mRecyclerView.setVisibility(View.GONE);
                        mRecyclerView.setAdapter(null);
                        kitchenSettingsItemsList.clear();
                        mAdapterUsersLocations.resetItems(kitchenSettingsItemsList);
                    }
                    if (LOADSTATUS == LOAD_MORE) {
                        mAdapterUsersLocations.removeItem(null);
                    }
                    JSONObject item = null;
                    JSONArray jsonArray = response.getJSONArray("data");
                    // Each element is handled on its own. An exception is reported with its index
                    // and the loop goes on; for example, a failure at i = 2 of 5 still adds
                    // elements 0, 1, 3 and 4.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                             item = jsonArray.getJSONObject(i);
                             addItem = getProcessedStaffData(item);
                            //add to adapter
                            AddStaffToAdapter(addItem, LOADSTATUS);
                        } catch (Exception exception) {
                            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, LOADSTATUS, response, jsonArray, i, item, addItem);
                            hidePDialog();

                        }
                    }//end of forloop
                    mWelcomeMessage.setVisibility(View.GONE);


                }

            }
        } catch (Exception exception) {
            // Catches failures outside the loop, for example the JSONException org.json throws
            // from getJSONArray when "data" is missing.
            ExceptionHandler.handleAndContinue(exception, AppController.getAppContext(), this, response, LOADSTATUS);
            hidePDialog();

        }

    }

    /**
     * Reads first_name, email_address, last_name and phone_no in that order. getString throws on a
     * missing key, so the fields after the missing one stay unset, and the partly filled profile
     * is still returned. For example, with no "last_name" only the name and email are set.
     */
    private UserProfile getProcessedStaffData(JSONObject jobs) {
        UserProfile data = new UserProfile();
        try {
            data.setName(jobs.getString("first_name"));
            data.setEmailAddress(jobs.getString("email_address"));
            data.setLastName(jobs.getString("last_name"));
            data.setPhoneNumber(jobs.getString("phone_no"));
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, jobs);

        }
        return data;
    }


    /**
     * Hides the empty state and then adds one item according to the status. Load-more appends and
     * restores the scroll position, default appends and attaches the adapter, and refresh inserts
     * at position 0 and restores the scroll position.
     */
    private void AddStaffToAdapter(DisplayableItem addItem, int LOADSTATUS) {
        mlinearlayout.setVisibility(View.GONE);
        int index = 0;
        int top = 0;
        if (LOADSTATUS == LOAD_MORE) {
            mAdapterUsersLocations.addItem(addItem);
            if (mLayoutManager != null) {
                index = mLayoutManager.findFirstVisibleItemPosition();
                View ourView = mLayoutManager.getChildAt(0);
                // The offset is the first child's top minus the list's top padding; a top of 40 px
                // with padding 16 px gives 24. The first visible row is then scrolled back to that
                // position and pixel offset.
                top = (ourView == null) ? 0 : (ourView.getTop() - mLayoutManager.getPaddingTop());
                Utils.LogD("TAG", "visible position ", " ", index);
            } else {
                index = 0;
                top = 0;
            }
            mLayoutManager.scrollToPositionWithOffset(index, top);


        }
        if (LOADSTATUS == LOAD_DEFAULT) {
            mAdapterUsersLocations.addItem(addItem);
            // setAdapter runs for every item of a default load, not once per response.
            mRecyclerView.setAdapter(mAdapterUsersLocations);
            mRecyclerView.setVisibility(View.VISIBLE);

        }
        if (LOADSTATUS == LOAD_REFRESH) {
            // Each refreshed item goes to index 0, so a data array A, B, C ends up as C, B, A
            // above the existing rows.
            mAdapterUsersLocations.addItem(0, addItem);

            if (mLayoutManager != null) {
                index = mLayoutManager.findFirstVisibleItemPosition();
                View ourView = mLayoutManager.getChildAt(0);
                top = (ourView == null) ? 0 : (ourView.getTop() - mLayoutManager.getPaddingTop());
                Utils.LogD("TAG", "visible position ", " ", index);
            } else {
                index = 0;
                top = 0;
            }
            mLayoutManager.scrollToPositionWithOffset(index, top);

        }
    }

    /*
        Methods showing error or no data found etc...
         */
    private void showRefreshErrorMessage(final String message, final boolean viewitbehind) {
        // The message is parsed as HTML and the view is set to GONE right away; with viewitbehind,
        // a second GONE is posted after 1500 ms on a Handler bound to the calling thread's Looper.
        mWelcomeMessage.setText(Html.fromHtml(message));
        mWelcomeMessage.setVisibility(View.GONE);
        if (viewitbehind) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(() -> {
                Utils.LogE("Ptah", "hide error");
                mWelcomeMessage.setVisibility(View.GONE);

            }, 1500L);

        }
    }

    /**
     * Hides the list and shows the empty state with the sad image. message2 goes, as HTML, into
     * the first text view, which is hidden; the message resource goes into the second, which is
     * shown; the refresh button is relabelled check_again and shown.
     */
    private void showMLinearInfoFollowTopics(final int message, boolean viewbtnRefresh, final String message2, boolean textVisibility2) {
        //show empty layout
        mRecyclerView.setVisibility(View.GONE);
        mTextView.setText(Html.fromHtml(message2));
        mTextView2.setText(message);
        mTextView.setVisibility(View.GONE);
        mTextView2.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setText(R.string.check_again);
        btnRefresh.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the no-internet image and the message in the first text view with the refresh button
     * visible. With viewbtnRefresh false, the text is replaced by the alternative no-connection
     * string and the button is hidden.
     */
    private void showMLinearInfoRefresh(final int message, boolean viewbtnRefresh) {
        //show empty layout

        mTextView.setText(message);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (!viewbtnRefresh) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }

    }

    /*
    fragment lifecycle
     */
    @Override
    public void onDestroy() {
        // Clears the spinners and the empty state as the fragment is destroyed.
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Resets the swipe spinner, the empty-state layout and the progress bar together; it runs
     * after every response and whenever parsing fails.
     */
    private void hidePDialog() {
        mSwipeRefreshLayout.setRefreshing(false);
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    /**
     * Clears the welcome and empty-state views; for LOAD_DEFAULT it also hides the progress bar,
     * whether or not a swipe refresh is in progress.
     */
    private void showPDialog(int LOADSTATUS) {
        mWelcomeMessage.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.GONE);
        if (LOADSTATUS == LOAD_DEFAULT) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                //not refreshing
                mProgressbar.setVisibility(View.GONE);

            } else {
                mProgressbar.setVisibility(View.GONE);
            }
        }

    }




}//end
