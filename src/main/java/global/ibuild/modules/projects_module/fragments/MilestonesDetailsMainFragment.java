/*
 * Shows one milestone, read from the server by the milestone id held in the shared session, and
 * lets the user act on it by its status, the user type and whether the logged-in business owns it.
 * getMilestoneData and fetchImages send GETs to the same milestone URL. processMilestonesData
 * turns the reply into a Milestones_Model, rebuilds its BOQ and falls back to summed product costs
 * for the material cost; setUpDetails then fills the rows, picks the action buttons and has
 * categoryClick wire their handlers. Adding and editing go through a sliding panel whose state
 * follows the session's store action string, which a one-second CountDownTimer polls, with "data"
 * meaning idle. Approve, reject, start, complete and delete each confirm in a dialog, send a
 * Volley request, and update the buttons in place from the reply.
 */
package global.ibuild.modules.projects_module.fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import global.ibuild.R;
import global.ibuild.libraries.Camera.MilestoneCamera;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.MilestoneStatus;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneCreationActivity;
import global.ibuild.modules.plans_module.adapters.ProductImagesAdapter;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.projects_module.activities.CreatingMilestoneBOQActivity;
import global.ibuild.modules.projects_module.models.Milestone_Incoming_BOQ2;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.shared_files.models.WalletModel;
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model2;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly every view field is assigned in CreateView, setUpSlideUpLayout or
 * setUpSlideUpEditingAddingView, so methods that touch the views, including the Volley reply
 * handlers, depend on those having run first.
 */
public class MilestonesDetailsMainFragment extends IbuildFragment {

    private static final String TAG = "MilestonesDetailsMainFragment";

    /**
     * Kept between CreateView calls: a view left from an earlier call is first detached from
     * whatever parent holds it, then replaced by a fresh inflation of fragment_milestone_main.
     */
    public View mView;

    /**
     * Builds the screen and starts its loading. The order matters: setUpSlideUpEditingAddingView
     * reads mSlideUpLayout and mlinearlayoutSlideUpWITHRECYCLERVIEW, which setUpSlideUpLayout
     * assigns, and the timer started after both touches mLayout, btnSave and
     * mSlideUpLayoutMainTitle on its ticks. getMilestoneData may be sent before the panel is bound
     * because Volley delivers its reply later on the main thread, after this method has returned
     * and the whole view is in place.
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
            mView = inflater.inflate(R.layout.fragment_milestone_main, container, false);
        } catch (InflateException e) {
			Utils.ignoreException(e);
        }
        FragmentActivity activity = getActivity();
        session = SessionManager.session();
        // Resets the shared store action to the idle value "data", so the polling timer started
        // below does not reopen the panel or relaunch milestone creation for an action already
        // held in the session.
        session.setStoreAction("data");
        pDialog = new ProgressDialog(activity);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.fragment_list_progressbar);
        wholeLayoutSession = (LinearLayout) mView.findViewById(R.id.wholelayoutsession);
        milestoneTitle = (iBUILDTextView) mView.findViewById(R.id.milestone_title);
        addMilestoneBOQ = (iBUILDButton) mView.findViewById(R.id.add_milestone_boq);
        milestoneDescription = (iBUILDTextView) mView.findViewById(R.id.therapy_preferences);
        milestoneLaborCost = (iBUILDTextView) mView.findViewById(R.id.therapy_request_date);
        milestoneMaterialsCost = (iBUILDTextView) mView.findViewById(R.id.therapy_preferred_date);
        milestoneTotalCost = (iBUILDTextView) mView.findViewById(R.id.milestone_total_cost);
        expectedCompletionDate = (iBUILDTextView) mView.findViewById(R.id.therapy_assigned_therapist_name);
        milestoneStatus = (iBUILDTextView) mView.findViewById(R.id.therapist_mobile);
        completeMilestoneButton = (iBUILDButton) mView.findViewById(R.id.complete_milestone);
        expectedStartDate = (iBUILDTextView) mView.findViewById(R.id.therapist_email);
        therapistStatus = (iBUILDTextView) mView.findViewById(R.id.therapy_status);
        cancelRequestButton = (iBUILDButton) mView.findViewById(R.id.callbutton);
        editRequestButton = (iBUILDButton) mView.findViewById(R.id.assignorderbtn);
        userMobile = (iBUILDTextView) mView.findViewById(R.id.user_mobile);
        userName = (iBUILDTextView) mView.findViewById(R.id.user_name);
        userEmail = (iBUILDTextView) mView.findViewById(R.id.user_email);

        edit = (ImageView) mView.findViewById(R.id.edit_button);
        delete = (ImageView) mView.findViewById(R.id.delete_item);

        recyclerViewImages = (RecyclerView) mView.findViewById(R.id.recyclerView);
        progressBarImages = (ProgressBar) mView.findViewById(R.id.progressBar);
        // The image list stays hidden until a reply has been parsed; navigateOnResponseImages
        // makes it visible, and the layout manager lays it out sideways.
        recyclerViewImages.setVisibility(View.GONE);
        recyclerViewImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewImages.setNestedScrollingEnabled(true);
        previewImagesTitle = (iBUILDTextView) mView.findViewById(R.id.morePicsTv);
        previewImagesTitle.setTypeface(AppConfig.getAppFontBold(activity));
        previewImagesTitle.setTypeface(AppConfig.getAppFontBold(activity));

        addImages = (ImageView) mView.findViewById(R.id.addImages);
        // Customers do not get the add-images control and all other user types do;
        // navigateOnResponseImages applies the same rule again after each images reply, so a
        // change here needs the same change there.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            addImages.setVisibility(View.GONE);
        }else{
            addImages.setVisibility(View.VISIBLE);
        }

        // Opens the images screen inside SharedMainActivity by passing the enum constant's name as
        // the screen name.
        addImages.setOnClickListener(new IbuildClickListener(this, addImages) {
            @Override
            public void Click(View mView) {
            openActivity(ActivityName.MILESTONE_IMAGES_DATA_ACTIVITY_NAME_MAIN.name());
            }
        });
        // uploadImageWithGeo gets its click listener in setUpDetails, once the milestone status is
        // known, not here.
        uploadImageWithGeo = (iBUILDButton) mView.findViewById(R.id.uploadImageWithGeo);

        Typeface _Typeface = AppConfig.getAppFont(activity);
        milestoneTitle.setTypeface(_Typeface);
        milestoneTitle.setTypeface(_Typeface);
        milestoneDescription.setTypeface(_Typeface);
        addMilestoneBOQ.setTypeface(_Typeface);
        milestoneLaborCost.setTypeface(_Typeface);
        milestoneMaterialsCost.setTypeface(_Typeface);
        expectedCompletionDate.setTypeface(_Typeface);
        milestoneStatus.setTypeface(_Typeface);
        expectedStartDate.setTypeface(_Typeface);
        therapistStatus.setTypeface(_Typeface);
        userMobile.setTypeface(_Typeface);
        userEmail.setTypeface(_Typeface);
        userName.setTypeface(_Typeface);
        cancelRequestButton.setTypeface(_Typeface);
        editRequestButton.setTypeface(_Typeface);
        completeMilestoneButton.setTypeface(_Typeface);
        milestoneTotalCost.setTypeface(_Typeface);

        getMilestoneData();
        setUpSlideUpLayout(mView);
        setUpSlideUpEditingAddingView(mView);
        // Starts the one-second poll of the store action; it has to follow both panel set-ups
        // because each tick can touch views they bind.
        runnableShowingSlideUpIfNecessary();
        Utils.getAndStoreCurrentWalletBalance(this.session, activity);
        AppConfig.updateInternationalizationData();
        return mView;
    }
    private ImageView addImages;
    private RecyclerView recyclerViewImages;
    private ProgressBar progressBarImages;
    private ProgressBar progressBarDocuments;
    private iBUILDTextView previewImagesTitle;
    /**
     * Replaced by a new list on each images reply before being handed to ProductImagesAdapter.
     */
    private List<Image> images;

    /**
     * Loads the milestone's images with a GET to the milestone URL, the same one getMilestoneData
     * reads, and passes the reply to navigateOnResponseImages, which takes data.images from it.
     * The spinner shows and the list hides until the reply arrives; a network error goes to
     * ExceptionHandler together with the URL. No retry policy or queue tag is set here, unlike the
     * details request.
     */
    private void fetchImages(){
        progressBarImages.setVisibility(View.VISIBLE);
        recyclerViewImages.setVisibility(View.GONE);
        final ID.Milestone sReqId = session.getMilestoneBeingViewed_ID();
        // Without a milestone selected in the session there is no URL to build, so nothing is
        // sent.
        if(sReqId == null){
            Utils.doNothing(this); return;
        }
        final String url = AppConfig.MILESTONES_URL() + "/" + sReqId;
        IbuildJsonObjectRequest imageResponse = new IbuildJsonObjectRequest(
                Request.Method.GET, url,
                response -> {
                    progressBarImages.setVisibility(View.GONE);
                    navigateOnResponseImages(response);
                }, (VolleyError e) -> {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url);
        }) {
            // Volley asks for headers at send time, so the user headers from AppConfig reflect the
            // session as it is when the request goes out, not when it was built.
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }
        };
        AppController.getInstance().addToRequestQueue(imageResponse);
    }

    /**
     * Starts SharedMainActivity with the given screen name in the ExtrasTag.name extra; the
     * add-images control uses it for the milestone images screen.
     */
    public void openActivity(String activityNameMainActivity) {
        Intent startSharedMainActivity = Utils.Intent(getActivity(), SharedMainActivity.class);
        Utils.putIntentExtra(startSharedMainActivity, ExtrasTag.name, activityNameMainActivity);
        Utils.startActivity(this, startSharedMainActivity);
    }


    /**
     * Parses data.images into Image objects and shows them in the horizontal list. It is fed both
     * by fetchImages and, with the full details reply, by processMilestonesData, so both replies
     * must carry data.images. The adapter is cleared before parsing, so a bad or failed reply
     * leaves an empty list instead of the earlier images; a reply failing AppConfig's check only
     * hides the spinner, and a null reply only shows a toast.
     */
    private void navigateOnResponseImages(JSONObject rawdata) {
        recyclerViewImages.setAdapter(null);
        images = new ArrayList<>();
        if (rawdata != null) {
            try {
                boolean responseisGoodToProcess = AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext());
                if (responseisGoodToProcess) {
                    // A missing data object or images array throws JSONException, which lands in
                    // the catch below; an empty array gives an empty list, and the section is
                    // still made visible.
                    JSONArray data = rawdata.getJSONObject("data").getJSONArray("images");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        Image image = new Image(jsonObject);
                        images.add(image);
                    }
                    // The adapter is attached only while the shared host activity is visible; the
                    // list is made visible either way and stays empty if the adapter was skipped.
                    if (AppController.issharedActivityVisible()) {
                        ProductImagesAdapter productImagesAdapter = new ProductImagesAdapter(getActivity(), images);
                        recyclerViewImages.setAdapter(productImagesAdapter);
                    }

                    progressBarImages.setVisibility(View.GONE);
                    recyclerViewImages.setVisibility(View.VISIBLE);
                    previewImagesTitle.setVisibility(View.VISIBLE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                           addImages.setVisibility(View.GONE);
                    }else{
                        addImages.setVisibility(View.VISIBLE);
                    }

                } else {
                    progressBarImages.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Parse errors are reported with the raw reply; images added before the failure
                // are not shown, since the adapter is attached only after the loop completes.
                ExceptionHandler.handleAndContinue(e, this, rawdata);
            }
        } else {
            Utils.toast(getActivity(), R.string.null_response);
        }
    }
    private iBUILDTextView mTextViewSlideUp;
    private iBUILDTextView mTextView2SlideUp;
    private LinearLayout mlinearlayoutSlideUp;
    public iBUILDButton btnRefreshSlideUp;
    private LinearLayout mlinearlayoutSlideUpWITHRECYCLERVIEW;
    private ImageView sadimgSlideUp;
    private ImageView nointernetimgSlideUp;

    /**
     * Shared session store; besides ids and costs it holds the store action string through which
     * the Add button, the Save button, the panel listener and the timer coordinate.
     */
    private SessionManager session;
    /**
     * Sliding panel holding the milestone edit form; the timer, the panel listener, the Edit
     * action and a successful save all set its state.
     */
    public SlidingUpPanelLayout mLayout;
    private ProgressBar mProgressBar;
    public ProgressBar mProgressBarSlideUp;
    public LinearLayout mlinearlayout;
    protected int postChannelPosition;
    protected String channel;
    protected String group_id;
    String kraPinString;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView mRecyclerView;
    public iBUILDTextView mTextView;
    public iBUILDTextView mTextView2;
    public ImageView sadimg;
    public ImageView nointernetimg;
    public iBUILDButton btnRefresh;
    public LinearLayout mSlideUpLayout;
    public LinearLayout mSlideUpLayoutMainTitleLayout;
    public iBUILDButton mSlideUpLayoutMainTitle;
    private iBUILDButton mSlideUpLayoutMainTitleTwo;
    private iBUILDButton slidePaneTitle;
    private iBUILDButton slidePaneButton;
    private LinearLayout mSlideUpLayoutSubtitles;
    private LinearLayout assignmentLinearLayout;
    private int LOAD_DEFAULT = 0;
    public static int LOAD_DEFAULT_ASSIGNEES=1;
    public static int LOAD_MORE_ASSIGNEES=2;
    public static int loadMoreAssignees = 0;
    protected int loadMoreItems = 1;
    public static List<DisplayableItem> assigneesList = new ArrayList<>();
    private LinearLayoutManager mLayoutManager;
    String tableNameAssignees,tableColumnIdKeyAssignees,tableColumnNameKeyAssignees;
    String dataStringAssignees;
    /**
     * Created in CreateView, then replaced by a new dialog each time showPDialog(String) runs, so
     * a reply that hides pDialog hides whichever dialog was assigned last.
     */
    private ProgressDialog pDialog;
    private RecyclerView mRecyclerViewAssignees;
    private LinearLayout wholeLayoutSession;
    private iBUILDTextView milestoneTitle;
    private iBUILDTextView milestoneDescription,milestoneLaborCost,milestoneMaterialsCost,expectedCompletionDate;
    private iBUILDTextView milestoneStatus,milestoneTotalCost,expectedStartDate,therapistStatus;
    private NestedScrollView loadClientDetailsNestedView;
    private iBUILDTextView loadClientTitle;
    private NestedScrollView mEDITINGwholeNEstedLAyout;
    private ImageView edit,delete;
    private LinearLayout processingRequestLayout;
    private iBUILDTextView processingRequestText;
    private iBUILDButton cancelRequestButton,editingAdddingButton,btnSave,editRequestButton,completeMilestoneButton,addMilestoneBOQ,uploadImageWithGeo;
    private iBUILDTextView userMobile,userName,userEmail;
    private iBUILDTextView categoryNameTag;
    private iBUILDEditText categoryName;
    private iBUILDTextView uomNameTag, uomShortNameTag;
    private iBUILDEditText uomName, uomShortName;
    private iBUILDTextView amountTag;
    public iBUILDEditText amountText;
    private LinearLayout addStoreCATEGORYLayout,addStoreISSUELayout,addStoreRECEIPTLayout,addStoreITEMLayout;
    private LinearLayout addStoreUOMLayout;
    private iBUILDTextView firstNameTag;
    private iBUILDEditText firstNameText;
    private iBUILDTextView secondNameTag;
    private iBUILDEditText secondNameText;
    private iBUILDTextView mobileNumberTag;
    private iBUILDEditText mobileNumberText;
    private iBUILDTextView milestoneTitleTag;
    private iBUILDEditText milestoneTitleText;
    private iBUILDTextView expectedEndDateTag;
    private iBUILDEditText expectedEndDateText;
    private iBUILDTextView expectedStartDateTag;
    private iBUILDEditText expectedStartDateText;
    private iBUILDTextView descriptionTag;
    private iBUILDEditText descriptionText;

    private iBUILDTextView receiveItemReceivedByTag;
    private iBUILDTextView issueItemIssuedByTag,issueItemReceivedByTag;
    private iBUILDTextView receivedItemUnitPriceTag,receivedItemDiscountTag,receivedItemQuantityTag,issuesItemQuantityTag;
    private iBUILDEditText receiveItemReceivedBy, issueItemIssuedBy,issueItemReceivedBy;
    private iBUILDEditText receivedItemUnitPrice,receivedItemDiscount,receivedItemQuantity, issuesItemQuantity;
    private Parcelable recyclerViewState;

    /**
     * Tick length in milliseconds for the store-action timer, set to 1000 when the timer starts.
     */
    private int countdownInterval;
    private iBUILDTextView mWelcomeMessage;


    /**
     * Finds the platform action bar container by name at run time through getIdentifier, because
     * that framework id is not in the app's R class, and looks it up on the activity window's
     * decor view.
     */
    public View getActionBarView() {
        Window window = getActivity().getWindow();
        View v = window.getDecorView();
        int resId = getResources().getIdentifier("action_bar_container", "id", "android");
        return v.findViewById(resId);
    }

    public void showMLinearInfoFollowTopics(final String message, final boolean isInternetPresent, final String messageMain, final boolean isInternetPresent2) {
        mRecyclerView.setVisibility(View.GONE);
        mTextView.setText(Html.fromHtml(messageMain));
        mTextView2.setText(Html.fromHtml(message));
        mTextView.setVisibility(View.GONE);
        mTextView2.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setText(R.string.check_again);
        btnRefresh.setVisibility(View.VISIBLE);

    }

    private void showMLinearInfoRefresh(final int message, final boolean isInternetPresent) {
        mTextView.setText(message);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (!isInternetPresent) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    private void showEmptyPage(String message, boolean isProblemInternet) {
        mSlideUpLayoutMainTitleTwo.setVisibility(View.VISIBLE);
        processingRequestLayout.setVisibility(View.GONE);
        assignmentLinearLayout.setVisibility(View.GONE);
        mProgressBarSlideUp.setVisibility(View.GONE);
        mSlideUpLayoutMainTitle.setText(R.string.assign_to_);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        mRecyclerViewAssignees.setVisibility(View.GONE);
        btnRefreshSlideUp.setVisibility(View.VISIBLE);
        mTextViewSlideUp.setText(message);
        mTextViewSlideUp.setVisibility(View.VISIBLE);
        mTextView2SlideUp.setVisibility(View.GONE);
        mlinearlayoutSlideUpWITHRECYCLERVIEW.setVisibility(View.GONE);
        mlinearlayoutSlideUp.setVisibility(View.VISIBLE);
        if (isProblemInternet) {
            sadimgSlideUp.setVisibility(View.GONE);
            nointernetimgSlideUp.setVisibility(View.VISIBLE);
            btnRefreshSlideUp.setText(R.string.try_again);
        } else {
            sadimgSlideUp.setVisibility(View.VISIBLE);
            nointernetimgSlideUp.setVisibility(View.GONE);
            btnRefreshSlideUp.setText(R.string.check_again);
        }
    }


    /**
     * Records how the fragment became visible. With no view yet it only clears isViewShown.
     * Visible while resumed sets fragmentResume, visible before resume sets fragmentVisible, and
     * both set fragmentOnCreated; becoming hidden clears fragmentResume and fragmentVisible only
     * once fragmentOnCreated is set, so a hide before any show leaves the flags as they were.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() == null) {
            isViewShown = false;
            return;
        }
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
    }

    /**
     * Reloads both details and images on every resume, so changes made in screens started from
     * here, such as the BOQ editor, the creation screen or the validation flow, show on return. On
     * first display CreateView has already sent a details request, so a second one follows; each
     * details reply also refreshes the images through navigateOnResponseImages.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMilestoneData();
        fetchImages();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getUserVisibleHint()) {Utils.doNothing();
        }
    }



    @Override
    public void onStop() {
        if (getUserVisibleHint()) {Utils.doNothing();
        }
        super.onStop();
    }

    /**
     * Cancels the store-action poll so it stops ticking while the fragment is paused; CreateView
     * is where it is started.
     */
    @Override
    public void onPause() {
        if(runnableCounter != null) {
            runnableCounter.cancel();
        };
        if (getUserVisibleHint()) {Utils.doNothing();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Despite its name it only hides the in-layout progress bar; the ProgressDialog in pDialog is
     * not touched, including when onDestroy calls this.
     */
    private void hidePDialog() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showPDialog(final int loadingMode) {
        mWelcomeMessage.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.GONE);
        if (loadingMode == LOAD_DEFAULT) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
    private boolean isViewShown = false;

    private void loadDefault(final boolean showLoadingIndicator) {

    }

    /**
     * Binds the sliding panel and its parts and installs the listener that keeps the store action
     * in step with the panel. The empty-state, processing and client-detail parts start hidden.
     * The listener is what returns the action to "data" when the user dismisses the panel; without
     * it the timer would expand the panel again on its next tick during an edit.
     */
    private void setUpSlideUpLayout(View mView) {

        mLayout = (SlidingUpPanelLayout) mView.findViewById(R.id.sliding_layout);
        mProgressBarSlideUp = (ProgressBar) mView.findViewById(R.id.orders_slideup_progressbar);
        mSlideUpLayout = (LinearLayout) mView.findViewById(R.id.dragView);
        mSlideUpLayoutMainTitleLayout = (LinearLayout) mView.findViewById(R.id.main_title_layout);
        mSlideUpLayoutSubtitles = (LinearLayout) mView.findViewById(R.id.subtitles_layout);
        mSlideUpLayoutMainTitle = (iBUILDButton) mView.findViewById(R.id.main_title);
        mSlideUpLayoutMainTitleTwo = (iBUILDButton) mView.findViewById(R.id.main_title_two);
        mSlideUpLayoutMainTitleTwo.setVisibility(View.GONE);
        slidePaneTitle = (iBUILDButton) mView.findViewById(R.id.slidePaneTitle);
        slidePaneButton = (iBUILDButton) mView.findViewById(R.id.viewmore);
        mlinearlayoutSlideUpWITHRECYCLERVIEW = (LinearLayout) mView.findViewById(R.id.orders_slideup_layout);
        mlinearlayoutSlideUpWITHRECYCLERVIEW.setVisibility(View.GONE);

        mlinearlayoutSlideUp = (LinearLayout) mView.findViewById(R.id.slideup_fragment_list_emptyln);
        btnRefreshSlideUp = (iBUILDButton) mView.findViewById(R.id.slideup_fragment_list_refresh);
        sadimgSlideUp = (ImageView) mView.findViewById(R.id.slideup_sadimage);
        nointernetimgSlideUp = (ImageView) mView.findViewById(R.id.slideup_nointernetimg);
        mTextViewSlideUp = (iBUILDTextView) mView.findViewById(R.id.slideup_fragment_list_inf);
        mTextView2SlideUp = (iBUILDTextView) mView.findViewById(R.id.slideup_fragment_list_inf_two);
        mlinearlayoutSlideUp.setVisibility(View.GONE);
        btnRefreshSlideUp.setVisibility(View.GONE);

        processingRequestLayout = (LinearLayout) mView.findViewById(R.id.processingrequest_layout);
        processingRequestText = (iBUILDTextView) mView.findViewById(R.id.processingrequest_text);
        processingRequestLayout.setVisibility(View.GONE);


        mLayout.setAnchorPoint(0.8f);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // A collapse is turned into HIDDEN at once, and both states reset the action to
                // "data" and hide the form, so the panel cannot rest collapsed with a live edit
                // action.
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
                // Expanding shows both the form and the drag view, which the editing set-up leaves
                // hidden.
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    mEDITINGwholeNEstedLAyout.setVisibility(View.VISIBLE);
                    mSlideUpLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping the dimmed area outside the panel collapses it, which the listener above turns
        // into HIDDEN with the action back at "data".
        mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
            @Override
            public void Click(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // The title row shows a hint that tapping hides the panel; the subtitles row is hidden on
        // this screen.
        mSlideUpLayout.setVisibility(View.VISIBLE);
        mSlideUpLayoutMainTitle.setText(R.string.click_to_hide_this);
        mSlideUpLayoutMainTitle.setVisibility(View.VISIBLE);
        mSlideUpLayoutMainTitleLayout.setVisibility(View.VISIBLE);
        mSlideUpLayoutSubtitles.setVisibility(View.GONE);
        assignmentLinearLayout = (LinearLayout) mView.findViewById(R.id.assignment_linear_layout);

        mRecyclerViewAssignees = (RecyclerView) mView.findViewById(R.id.my_recycler_view_slideuplist);


        loadClientDetailsNestedView = (NestedScrollView) mView.findViewById(R.id.nestedview_clientdetails);
        loadClientTitle = (iBUILDTextView) mView.findViewById(R.id.client_title);
        loadClientDetailsNestedView.setVisibility(View.GONE);

        // The refresh and pane buttons use AppConfig's button text style; the two title buttons
        // take the plain app typeface.
        Typeface _Typeface = AppConfig.getAppFont(getActivity());
        AppConfig.setAppFontStyleButtonText(getActivity(), btnRefreshSlideUp);
        AppConfig.setAppFontStyleButtonText(getActivity(), slidePaneTitle);
        AppConfig.setAppFontStyleButtonText(getActivity(), slidePaneButton);

        mSlideUpLayoutMainTitle.setTypeface(_Typeface);
        mSlideUpLayoutMainTitleTwo.setTypeface(_Typeface);
    }


    /**
     * Shows at most one editor block of the panel form by code: 1 the item block, 2 receipt, 3
     * issue, 4 and 5 both show the category block, 6 hides all five, and any other value leaves
     * them as they are. This class passes only 1 and 6.
     */
    private void slideupEditorsVisibilities(int itemCode) {
        switch (itemCode) {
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

            default:
                break;
        }
    }

    /**
     * Binds the edit form inside the panel and gives its generic fields milestone roles: the
     * id_number field holds the title, address_text the expected end date, address_text_one the
     * start date, email_text the description and pin_number the labour cost. The name and mobile
     * fields are hidden, the Add button starts hidden, and the form and drag view start closed. It
     * must run after setUpSlideUpLayout, which assigns two of the layouts read at the top.
     */
    private void setUpSlideUpEditingAddingView(View mView) {
        mEDITINGwholeNEstedLAyout = (NestedScrollView) mView.findViewById(R.id.nestedview_editing);
        mEDITINGwholeNEstedLAyout.setVisibility(View.GONE);
        mSlideUpLayout.setVisibility(View.GONE);

        addStoreCATEGORYLayout = (LinearLayout) mView.findViewById(R.id.category_layout);
        addStoreISSUELayout = (LinearLayout) mView.findViewById(R.id.issueitem_layout);
        addStoreRECEIPTLayout = (LinearLayout) mView.findViewById(R.id.receiveitems_layout);
        addStoreITEMLayout = (LinearLayout) mView.findViewById(R.id.addstore_items_layout);
        addStoreUOMLayout = (LinearLayout) mView.findViewById(R.id.uom_layout);
        mlinearlayoutSlideUpWITHRECYCLERVIEW.setVisibility(View.GONE);
        // Starts on code 1, so the item block is the one shown when the panel first opens.
        slideupEditorsVisibilities(1);

        categoryNameTag = (iBUILDTextView) mView.findViewById(R.id.nametag_category);
        uomNameTag = (iBUILDTextView) mView.findViewById(R.id.nametag_uom);
        uomShortNameTag = (iBUILDTextView) mView.findViewById(R.id.shortnametag);
        amountTag = (iBUILDTextView) mView.findViewById(R.id.pin_number_tag);
        amountText = (iBUILDEditText) mView.findViewById(R.id.pin_number);
        amountTag.setVisibility(View.VISIBLE);
        amountText.setVisibility(View.VISIBLE);
        firstNameTag = (iBUILDTextView) mView.findViewById(R.id.nametag);
        firstNameText = (iBUILDEditText) mView.findViewById(R.id.name_additem);
        secondNameTag = (iBUILDTextView) mView.findViewById(R.id.secondnametag);
        secondNameText = (iBUILDEditText) mView.findViewById(R.id.second_name_additem);
        mobileNumberTag = (iBUILDTextView) mView.findViewById(R.id.mobile_number_tag);
        mobileNumberText = (iBUILDEditText) mView.findViewById(R.id.mobilenumber_text);
        milestoneTitleTag = (iBUILDTextView) mView.findViewById(R.id.id_number_tag);
        milestoneTitleText = (iBUILDEditText) mView.findViewById(R.id.id_number_text);
        expectedEndDateTag = (iBUILDTextView) mView.findViewById(R.id.address_tag);
        expectedEndDateText = (iBUILDEditText) mView.findViewById(R.id.address_text);
        expectedStartDateTag = (iBUILDTextView) mView.findViewById(R.id.address_tag_one);
        expectedStartDateText = (iBUILDEditText) mView.findViewById(R.id.address_text_one);
        descriptionTag = (iBUILDTextView) mView.findViewById(R.id.email_tag);
        descriptionText = (iBUILDEditText) mView.findViewById(R.id.email_text);
        editingAdddingButton = (iBUILDButton) mView.findViewById(R.id.additem_btn);
        // Labelled for adding but hidden; if shown and tapped it only sets the store action, and
        // the timer does the rest.
        editingAdddingButton.setText(R.string.add_milestone);
        editingAdddingButton.setVisibility(View.GONE);
        btnSave = (iBUILDButton) mView.findViewById(R.id.btn_save);

        expectedEndDateTag.setText(R.string.expected_completion_date_);
        expectedStartDate.setText(R.string.expected_start_date_);
        amountTag.setText(R.string.labour_cost_);
        amountText.setHint(R.string.i_e_50000);
        expectedEndDateText.setHint(R.string.i_e__2018_08_31);
        expectedStartDateText.setHint(R.string.i_e__2018_08_31);
        milestoneTitleText.setHint(R.string.i_e__milestone_1___flooring);
        firstNameTag.setVisibility(View.GONE);
        firstNameText.setVisibility(View.GONE);
        secondNameTag.setVisibility(View.GONE);
        secondNameText.setVisibility(View.GONE);
        mobileNumberTag.setVisibility(View.GONE);
        mobileNumberText.setVisibility(View.GONE);

        receiveItemReceivedByTag = (iBUILDTextView) mView.findViewById(R.id.receivedby_tag);
        issueItemIssuedByTag = (iBUILDTextView) mView.findViewById(R.id.issuedby_tag);
        issueItemReceivedByTag = (iBUILDTextView) mView.findViewById(R.id.receivedby_tag_issue);
        receivedItemUnitPriceTag = (iBUILDTextView) mView.findViewById(R.id.unitprice_tag);
        receivedItemDiscountTag = (iBUILDTextView) mView.findViewById(R.id.discount_tag);
        receivedItemQuantityTag = (iBUILDTextView) mView.findViewById(R.id.quantity_recepts_tag);
        issuesItemQuantityTag = (iBUILDTextView) mView.findViewById(R.id.quantity_tag_issue);

        categoryName = (iBUILDEditText) mView.findViewById(R.id.name_category);
        uomName = (iBUILDEditText) mView.findViewById(R.id.name_uom);
        uomShortName = (iBUILDEditText) mView.findViewById(R.id.shortname);

        receiveItemReceivedBy = (iBUILDEditText) mView.findViewById(R.id.receivedby);
        issueItemIssuedBy = (iBUILDEditText) mView.findViewById(R.id.issuedby);
        issueItemReceivedBy = (iBUILDEditText) mView.findViewById(R.id.receivedby_issue);
        receivedItemUnitPrice = (iBUILDEditText) mView.findViewById(R.id.unitprice);
        receivedItemDiscount = (iBUILDEditText) mView.findViewById(R.id.discount);
        receivedItemQuantity = (iBUILDEditText) mView.findViewById(R.id.quantity_recepts);
        issuesItemQuantity = (iBUILDEditText) mView.findViewById(R.id.quantity_issue);

        // The app typeface goes to most form fields; descriptionText, milestoneTitleText and their
        // tags keep the layout's own typeface.
        Typeface _Typeface = AppConfig.getAppFont(getActivity());
        categoryName.setTypeface(_Typeface);
        uomName.setTypeface(_Typeface);
        amountTag.setTypeface(_Typeface);
        amountText.setTypeface(_Typeface);
        secondNameText.setTypeface(_Typeface);
        secondNameTag.setTypeface(_Typeface);
        uomShortName.setTypeface(_Typeface);
        firstNameText.setTypeface(_Typeface);

        mobileNumberText.setTypeface(_Typeface);

        receiveItemReceivedBy.setTypeface(_Typeface);
        issueItemIssuedBy.setTypeface(_Typeface);
        issueItemReceivedBy.setTypeface(_Typeface);
        receivedItemUnitPrice.setTypeface(_Typeface);
        receivedItemDiscount.setTypeface(_Typeface);
        receivedItemQuantity.setTypeface(_Typeface);
        issuesItemQuantity.setTypeface(_Typeface);

        categoryNameTag.setTypeface(_Typeface);
        uomNameTag.setTypeface(_Typeface);
        expectedStartDateTag.setTypeface(_Typeface);
        expectedStartDateText.setTypeface(_Typeface);
        uomShortNameTag.setTypeface(_Typeface);
        firstNameTag.setTypeface(_Typeface);

        mobileNumberTag.setTypeface(_Typeface);

        receiveItemReceivedByTag.setTypeface(_Typeface);
        issueItemIssuedByTag.setTypeface(_Typeface);
        issueItemReceivedByTag.setTypeface(_Typeface);
        receivedItemUnitPriceTag.setTypeface(_Typeface);
        receivedItemDiscountTag.setTypeface(_Typeface);
        receivedItemQuantityTag.setTypeface(_Typeface);
        issuesItemQuantityTag.setTypeface(_Typeface);

        expectedEndDateTag.setTypeface(_Typeface);
        expectedEndDateText.setTypeface(_Typeface);
        btnSave.setTypeface(_Typeface);

        // The Save and Add listeners are attached once here and read the store action when
        // clicked, not at set-up.
        submitDataBtnClick();

        // Not focusable, so a tap opens the date picker instead of the keyboard; the field holds
        // only a picked date or text set from code, such as the Edit action's formatted end date.
        expectedEndDateText.setFocusable(false);
        expectedEndDateText.setOnClickListener(new IbuildClickListener(this, expectedEndDateText) {

            @Override
            public void Click(View v) {
                pickDate();
            }
        });

        // Tapping the label opens the same picker.
        expectedEndDateTag.setOnClickListener(new IbuildClickListener(this, expectedEndDateTag) {
            @Override
            public void Click(View v) {
                pickDate();
            }
        });


    }
    private void clearAllInputFields() {
        categoryName.setText("");
        uomName.setText("");
        uomShortName.setText("");
        firstNameText.setText("");
        mobileNumberText.setText("");
        receiveItemReceivedBy.setText("");
        issueItemIssuedBy.setText("");
        issueItemReceivedBy.setText("");
        receivedItemUnitPrice.setText("");
        receivedItemDiscount.setText("");
        receivedItemQuantity.setText("");
        issuesItemQuantity.setText("");
    }

    private String selectedStoreCategoryId, selectedStoreUoMId, selectedStoreItemId, selectedSupplierId;
    protected String selectedStoreCategoryName, selectedStoreUoMName, selectedStoreSupplierName, selectedStoreItemName;

    /**
     * Polls the session's store action once a second, using CountDownTimer as a repeating timer;
     * any earlier timer is cancelled first so at most one poll runs. The ticks arrive on the main
     * thread that created the timer and call handleEdtingDataSlideUp, which may launch a screen or
     * move the panel. Nothing happens when the timer runs out.
     */
    private void runnableShowingSlideUpIfNecessary() {
        if(runnableCounter != null) {
            runnableCounter.cancel();
        };
        countdownInterval = 1000;
        final int interval = countdownInterval;
        // The length is computed in int before widening to long: 360000 × 1000 = 360,000,000 ms,
        // about 100 hours and below the int limit of 2,147,483,647, so in practice only onPause's
        // cancel stops the ticks; an interval above 5965 would overflow.
        this.runnableCounter = new CountDownTimer(360000 * interval, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
               // Logged on every tick, so once a second while the timer runs.
               Utils.LogI(TAG, "runnableShowingSlideUpIfNecessary - MilestoneDetailsMainFragment");
                handleEdtingDataSlideUp();
            }

            @Override
            public void onFinish() {
            }
        };
        this.runnableCounter.start();
    }
    private CountDownTimer runnableCounter;

    /**
     * Maps the store action to panel state on each tick. "addreference", set by the Add button,
     * launches MilestoneCreationActivity for the project in the session, and this method does not
     * reset the action. "editreference", set by the Edit action, keeps the panel expanded with
     * edit labels and the first editor block; any other non-idle value hides all blocks and the
     * panel; "data" hides the panel. Because this runs every second, a panel state set elsewhere
     * is overridden within a second unless the action agrees with it.
     */
    private void handleEdtingDataSlideUp() {
        if (!session.getStoreAction().equals("data")) {
            switch (session.getStoreAction()) {
                case "addreference":

                    Intent createMilestoneintent = Utils.Intent(getActivity(), MilestoneCreationActivity.class);
                    // The project id is taken from the session's wrapped id and passed as a Long
                    // extra.
                    Utils.putIntentExtra(createMilestoneintent, ExtrasTag.projectId, Long.valueOf(session.getProjectBeingViewedID().val()));
                    Utils.startActivity(this, createMilestoneintent);

                    break;
                case "editreference":
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    btnSave.setText(R.string.edit_milestone);
                    mSlideUpLayoutMainTitle.setText(R.string.edit_milestone);
                    slideupEditorsVisibilities(1);
                    break;
                default:
                    slideupEditorsVisibilities(6);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    break;
            }
        } else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    //Submit Button Click and Implementations of method
    private void submitDataBtnClick() {
        // Tapping Add only records "addreference"; the timer's next tick does the launch.
        editingAdddingButton.setOnClickListener(new IbuildClickListener(this, editingAdddingButton) {
            @Override
            public void Click(View v) {
                session.setStoreAction("addreference");
            }
        });
        // Save picks the request from the store action: "addreference" POSTs to the base
        // milestones URL, "editreference" PUTs to the milestone whose id the Edit action stored as
        // the active editing id. Both need a non-empty title; the other fields go as typed, empty
        // or not. With the action at "data" Save only shows an error toast, and any other value
        // does nothing.
        btnSave.setOnClickListener(new IbuildClickListener(this, btnSave) {
            @Override
            public void Click(View v) {
                if (!session.getStoreAction().equals("data")) {
                    switch (session.getStoreAction()) {
                        case "addreference":
                            if (isDataEntered(milestoneTitleText.getText().toString(), " the name")) {
                                String url = AppConfig.MILESTONES_URL();
                                String name = milestoneTitleText.getText().toString();
                                String description = descriptionText.getText().toString();
                                String expecteddate = expectedEndDateText.getText().toString();
                                String expectedstartdate = expectedStartDateText.getText().toString();
                                String amount = amountText.getText().toString();
                                submitMilestoneDetails(url, name, description, expectedstartdate, expecteddate, amount, true);
                            }
                            break;
                        case "editreference":
                            if (isDataEntered(milestoneTitleText.getText().toString(), " session")) {
                                String url = AppConfig.MILESTONES_URL() + "/" + session.getSettingsItemOnActiveEditingID();
                                String name = milestoneTitleText.getText().toString();
                                String description = descriptionText.getText().toString();
                                String expecteddate = expectedEndDateText.getText().toString();
                                String expectedstartdate = expectedStartDateText.getText().toString();
                                String amount = amountText.getText().toString();
                                submitMilestoneDetails(url, name, description, expectedstartdate, expecteddate, amount, false);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    Utils.toast(getActivity(), R.string.error_encountered);
                }
            }
        });
    }

    /**
     * Null or empty text fails with a toast built from forMSG; text of only spaces passes, since
     * TextUtils.isEmpty does not trim.
     */
    private boolean isDataEntered(String data, String forMSG) {
        if (TextUtils.isEmpty(data)) {
            Utils.toast(getActivity(), getString(R.string.please_enter_with_arg, forMSG));
            return false;
        } else {
            return true;
        }
    }


    /**
     * Sends the panel form and, on an accepted reply, hides the panel, returns the action to
     * "data", hides the keyboard and reloads the details. The body nests the fields under the key
     * "0", for example
     * {"0":{"name":"Flooring","description":"","expected_end_date":"2018-8-31","expected_start_date":"","labor_cost":"50000"}},
     * with labor_cost kept as the typed string. addMode picks POST or PUT and the dialog message.
     */
    public void submitMilestoneDetails(final String url, final String name,final String description,final String expectedDateStart, final String expectedDate, final String amount, final Boolean addMode) {
        // The dialog is shown before its message is set; for an edit the add message is replaced
        // before the request is sent.
        pDialog.show();
        pDialog.setMessage(getString(R.string.adding_milestone___));
        int requestMethod = Request.Method.POST;
        if (!addMode) {
            pDialog.setMessage(getString(R.string.editing_milestone___));
            requestMethod = Request.Method.PUT;
        }
        JSONObject milestonesJSONNotifies = new JSONObject();
        JSONObject mycontractorsJSONNotifies = new JSONObject();
        try {
            milestonesJSONNotifies.put("name", name);
            milestonesJSONNotifies.put("description", description);
            milestonesJSONNotifies.put("expected_end_date", expectedDate);
            milestonesJSONNotifies.put("expected_start_date", expectedDateStart);
            milestonesJSONNotifies.put("labor_cost", amount);
            mycontractorsJSONNotifies.put("0", milestonesJSONNotifies);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, name, description, expectedDateStart, expectedDate, amount, addMode);
        }
        Utils.LogI("DATA MILSTONE==>", mycontractorsJSONNotifies);
        JsonObjectRequest jsonAddmycontractorsRequest = new IbuildJsonObjectRequest(requestMethod,
                url, mycontractorsJSONNotifies,
                response -> {
                    // The reply is copied through its string form into a new JSONObject before
                    // AppConfig checks it.
                    final String strNew = response.toString();
                    pDialog.hide();
                    try {
                        JSONObject jsonResponse = new JSONObject(strNew);
                        boolean isGenerallyGood = AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonResponse, AppController.getAppContext());
                        if (isGenerallyGood) {
                            // Hiding the panel and resetting the action go together, so the
                            // timer's next tick does not expand it again.
                            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                            session.setStoreAction("data");
                            hideKeyboard();
                            getMilestoneData();
                            if (addMode) {
                                Utils.toast(getActivity(), R.string.milestone_created_successfully);
                            } else {
                                Utils.toast(getActivity(), R.string.milestone_edited_successfully);
                            }
                        } else {
                            // status_message is read as text and shown as the toast message.
                            Utils.toast(getActivity(), jsonResponse.getString("status_message"));
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, name, description, expectedDateStart, expectedDate, amount, addMode, response);
                    }
                },
                error -> Utils.toastException(getActivity(), error)) {
            /**
             * Passing some request headers.
             **/
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }

        };
        // Volley retry policy with a 0 ms initial timeout, one retry and backoff multiplier 1; the
        // details GET and all write requests here use it, each also tagged "re_login_social" in
        // the queue.
        jsonAddmycontractorsRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(jsonAddmycontractorsRequest, "re_login_social");
    }

    /**
     * Hides the soft keyboard for the view focused in the host activity; with nothing focused it
     * does nothing.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }


    private Map<String, String> getAddUoMParam(String uomNameString, String uomShortNameString) {
        Map<String, String> paramUoM = new HashMap<>();
        paramUoM.put("name", uomNameString);
        paramUoM.put("shortname", uomShortNameString);
        return paramUoM;
    }

    private Map<String, String> getAddCategoryParam(String categoryNameString) {
        Map<String, String> paramsCategory = new HashMap<>();
        paramsCategory.put("name", categoryNameString);
        return paramsCategory;
    }

    private Map<String, String> getAddItemParams(String itemName, String itemDescription, String categoryId, String uomId) {
        Map<String, String> paramsItem = new HashMap<>();
        paramsItem.put("name", itemName);
        paramsItem.put("category", categoryId);
        paramsItem.put("uom", uomId);
        paramsItem.put("description", itemDescription);
        return paramsItem;
    }

    private Map<String, String> getReceiptParams(String itemId, String supplierId, String quantity, String unitPrice, String discount, String receivedby) {
        Map<String, String> paramsReceipt = new HashMap<>();
        paramsReceipt.put("item", itemId);
        paramsReceipt.put("supplier", supplierId);
        paramsReceipt.put("quantity", quantity);
        paramsReceipt.put("unitprice", unitPrice);
        paramsReceipt.put("discount", discount);
        paramsReceipt.put("receivedby", receivedby);
        return paramsReceipt;
    }

    private Map<String, String> getIssueParams(String itemId, String kitchenId, String quantity, String issuedBy, String receivedBy) {
        Map<String, String> paramsIssue = new HashMap<>();
        paramsIssue.put("item", itemId);
        paramsIssue.put("kitchen", kitchenId);
        paramsIssue.put("quantity", quantity);
        paramsIssue.put("receivedby", receivedBy);
        paramsIssue.put("issuedby", issuedBy);

        return paramsIssue;
    }


    private void showPDialogALERT(String msg) {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(true);
        pDialog.setMessage(msg);
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidePDialogALERT() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }


    /**
     * Opens a date picker on today's date and writes the pick into the expected end date field as
     * year-month-day with no zero padding, adding 1 because the picker's month is zero-based: 5
     * August 2018 gives "2018-8-5". The same text is kept in requestDateString; dismissing without
     * a pick changes nothing.
     */
    private void pickDate() {
        final Calendar cldr = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {
            requestDateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            expectedEndDateText.setText(requestDateString);
        }, cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH), cldr.get(Calendar.DAY_OF_MONTH));
        picker.setOnDismissListener(dialog -> {
        });
        picker.show();
    }

    private void pickDate(final String monthlyDaily) {
        final Calendar cldr = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {
            String requestDateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            expectedEndDateText.setText(requestDateString);
        }, cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH), cldr.get(Calendar.DAY_OF_MONTH));
        picker.setOnDismissListener(dialog -> {
        });
        picker.show();
    }


    private void pickTime() {
        final Calendar cldr = Calendar.getInstance();
        int currentHour = cldr.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cldr.get(Calendar.MINUTE);
        TimePickerDialog picker = new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
            requestTimeString = hourOfDay + ":" + minute + ":00";
            cldr.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cldr.set(Calendar.MINUTE, minute);
            cldr.set(Calendar.SECOND, 0);

            milestoneTitleText.setText(AppConfig.formatYMDHMS(cldr));
        }, currentHour, currentMinute, true);
        picker.setTitle(getString(R.string.select_event_time));
        picker.show();
    }

    /**
     * requestDateString holds the last text pickDate wrote into the end date field.
     */
    private String requestDateString, requestTimeString;

    /**
     * Set only by setUserVisibleHint.
     */
    private boolean fragmentResume = false;
    private boolean fragmentVisible = false;
    private boolean fragmentOnCreated = false;

    /**
     * Fetches the milestone named by the session id with a GET and hands the reply to
     * processMilestonesData. The body is an empty JSON object built from an empty map. The
     * in-layout progress bar shows from the send until a reply; with no id in the session it logs
     * an error and sends nothing, and a network error only shows a toast.
     */
    public void getMilestoneData() {
        Utils.LogI(TAG,"Getting milestone data...");
        mProgressBar.setVisibility(View.VISIBLE);
        final Map<String, String> jsonParams = new HashMap<>();
        final ID.Milestone sReqId = session.getMilestoneBeingViewed_ID();
        if(sReqId == null){Utils.LogE("Null ID in URl and getMilestoneData"); return;}
        final String url = AppConfig.MILESTONES_URL() + "/" + sReqId;
        JsonObjectRequest postChannelsRequestMilestone = new IbuildJsonObjectRequest(Request.Method.GET,
                url, new JSONObject(jsonParams),
                response -> {
                    mProgressBar.setVisibility(View.GONE);
                    Utils.LogI(TAG,"Response data: ",response);
                    // Also hides whichever ProgressDialog pDialog refers to at that moment.
                    pDialog.hide();
                    processMilestonesData(response);
                }, error -> {
            Utils.toastException(this.getActivity(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }

        };
        postChannelsRequestMilestone.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        /* Adding request to request AppController. */
        AppController.getInstance().addToRequestQueue(postChannelsRequestMilestone, "re_login_social");
    }


    /**
     * Turns the details reply into a Milestones_Model, copies the ids it implies into the session,
     * rebuilds the BOQ list with its products, settles the material cost, then refreshes the
     * images and the view. A reply that fails AppConfig's check changes nothing but the progress
     * bar. Exceptions for which Utils.unattached returns true are dropped silently; others go to
     * ExceptionHandler with the raw reply.
     */
    private void processMilestonesData(JSONObject rawData) {
        mProgressBar.setVisibility(View.GONE);
        try {
            boolean isGenerallyGood = AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawData, AppController.getAppContext());
            if (isGenerallyGood) {
                JSONObject jsonData = null;
                try {
                    jsonData = rawData.getJSONObject("data");
                    Milestones_Model itemBeingViewed = Milestones_Model.fromJson(jsonData);

                    // These session writes switch the project, business, owner flag and quotation
                    // request to this milestone's, so screens started from here read them; the
                    // owner flag is true when the milestone's business_id equals the logged-in
                    // business.
                    session.setProjectBeingViewedID(itemBeingViewed.getProjectId());
                    session.setBusinessBeingViewedId(Utils.getBusinessID(jsonData, "business_id"));
                    session.setIsCurrentContractorOwnerOfThisMilestone(Utils.getBusinessID(jsonData, "business_id").equals(session.getBusinessLoggedInId()));
                    session.setBusinessBeingViewedName(jsonData.getString("business_name"));

                    session.setQuotationRequestbeingViewedID(Utils.getQuotationRequestID(jsonData, "project_quotation_request_id"));
                    // Running BOQ material cost, starting from Utils.getCurrencyQuantity(session)
                    // and increased by each product below.
                    CurrencyQuantity boqCost = Utils.getCurrencyQuantity(session);
                    ArrayList<Milestone_Incoming_BOQ2> boqssList = new ArrayList<>();
                    JSONArray products = jsonData.getJSONArray("boq");
                    // Each BOQ entry's section and service names are read with getString, which
                    // throws on a missing key and aborts the whole parse; a missing products array
                    // only gives an empty product list.
                    for (int w = 0; w < products.length(); w++) {
                        JSONObject productObject = products.getJSONObject(w);


                        Milestone_Incoming_BOQ2 milestonesItems = new Milestone_Incoming_BOQ2();

                        milestonesItems.setId(Utils.getMilestoneBoqID(productObject, "id"));
                        milestonesItems.setMilestoneId(Utils.getMilestoneID(productObject, "milestone_id"));
                        milestonesItems.setProjectSectionId(Utils.getProjectSectionID(productObject, "project_section_id"));
                        milestonesItems.setProjectSectionName(productObject.getString("project_section_name"));
                        milestonesItems.setProjectServiceId(Utils.getProjectServiceID(productObject, "project_service_id"));
                        milestonesItems.setProjectServiceName(productObject.getString("project_service_name"));
                        ArrayList<GlobalProduct_Model2> addItemsList = new ArrayList<GlobalProduct_Model2>();
                        JSONArray productsArray = productObject.optJSONArray("products");
                        if (productsArray != null) {
                            for (int q = 0; q < productsArray.length(); q++) {
                                JSONObject product = productsArray.getJSONObject(q);
                                // Each product keeps its unit cost three ways: as BigDecimal, as a
                                // canonical Double, and as a CurrencyQuantity, which is the one
                                // that feeds the running total.
                                GlobalProduct_Model2 productsObject = new GlobalProduct_Model2();
                                productsObject.setId(ID.ProductOption.wrap(Utils.getLong(product,"product_id")));
                                productsObject.setName(product.getString("product_name"));
                                productsObject.setQuantity(Utils.getDouble(product,"quantity"));
                                // Every product gets the unit of measurement "unit" rather than a
                                // value from the reply.
                                productsObject.setUnitOfMeasurement("unit");
                                productsObject.setCurrency(Utils.getCurrency(product, "currency"));
                                productsObject.setUnitCost(Utils.toBigDecimal(product.get("unit_cost")));
                                productsObject.setCanonicalUnitCost(Utils.toDouble(product.get("canonical_unit_cost")));
                                productsObject.setUnitCostQuantity(Utils.getCurrencyQuantity(product,"unit_cost",
                                        "currency", "canonical_unit_cost"));

                                // Adds unit cost times quantity: products of 2 at 150 and 4 at 25
                                // add 300 and 100, 400 in all.
                                boqCost = Utils.add(boqCost, Utils.times(productsObject.getUnitCostQuantity(), Utils.toDouble(productsObject.getQuantity())));

                                addItemsList.add(productsObject);
                            }
                        }
                        milestonesItems.setProducts(addItemsList);
                        boqssList.add(milestonesItems);

                    }
                    itemBeingViewed.setBoq(boqssList);
                    // material_cost from the reply takes precedence; the BOQ sum is used only when
                    // the model still has no material cost quantity after it is set, and a zero in
                    // the session currency only when even that leaves it null.
                    itemBeingViewed.setMaterialCost(Utils.numberGet(jsonData,"material_cost"));
                    if(itemBeingViewed.getMaterialCostQuantity() == null){
                        itemBeingViewed.setMaterialCost(boqCost.getQuantity());
                        itemBeingViewed.setMaterialCostQuantity(boqCost);
                    }

                    if (itemBeingViewed.getMaterialCostQuantity() == null) {
                        itemBeingViewed.setMaterialCost(0);
                        itemBeingViewed.setMaterialCostQuantity(Utils.getCurrencyQuantity(session));
                    }
                    // The details reply carries data.images too, so the gallery refreshes from it
                    // without waiting for fetchImages.
                    navigateOnResponseImages(rawData);
                    setUpDetails(itemBeingViewed);

                } catch (Exception e) {
                    if(!Utils.unattached(e)){
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawData, jsonData);
                    }
                }
            } else {
                Utils.doNothing();
            }
        } catch (Exception e) {
            if(!Utils.unattached(e)){
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
            }
        }
    }

    /**
     * Renders a milestone and decides which action buttons appear. Every row and button is hidden
     * first, then each row is shown only when its value is present, so nothing from an earlier
     * render survives. Buttons depend on status, user type and whether the logged-in business owns
     * the milestone; a contractor viewing a sub-project owned by another business gets the
     * customer's approval role. Permission checks may then hide buttons, and categoryClick
     * attaches handlers bound to this model.
     */
    public void setUpDetails(Milestones_Model currentlySelectedItem) {
        milestoneDescription.setVisibility(View.GONE);
        userName.setVisibility(View.GONE);
        userEmail.setVisibility(View.GONE);
        userMobile.setVisibility(View.GONE);
        expectedCompletionDate.setVisibility(View.GONE);
        expectedStartDate.setVisibility(View.GONE);
        milestoneStatus.setVisibility(View.GONE);
        cancelRequestButton.setVisibility(View.GONE);
        editRequestButton.setVisibility(View.GONE);
        completeMilestoneButton.setVisibility(View.GONE);
        completeMilestoneButton.setText(R.string.complete_milestone);

        // Checked after the reset, so a detached fragment keeps everything hidden instead of
        // reaching getString, which needs an attached fragment.
        if(getActivity() == null) return;
        // The bold title font is applied only while the shared host activity is visible.
        if (AppController.issharedActivityVisible()) {
            milestoneTitle.setTypeface(AppConfig.getAppFontBold(getActivity()));
        }
        // The title shows only when it is neither null nor empty, and is parsed as HTML.
        if (currentlySelectedItem.getMilestoneName() != null) {
            if (!TextUtils.isEmpty(currentlySelectedItem.getMilestoneName())) {
                milestoneTitle.setText(Html.fromHtml(currentlySelectedItem.getMilestoneName()));
                milestoneTitle.setVisibility(View.VISIBLE);
            } else {
                milestoneTitle.setVisibility(View.GONE);
            }
        } else {
            milestoneTitle.setVisibility(View.GONE);
        }

        // Each row wraps its value in a font tag, inserts it into a string resource and parses the
        // result as HTML, so the resource text frames the value.
        if (currentlySelectedItem.getDescription() != null) {
            String numberMilestone = "<font color='#10345C'>" + currentlySelectedItem.getDescription() + "</font>";
            milestoneDescription.setText(Html.fromHtml(getString(R.string.description_with_arg, numberMilestone)));
            milestoneDescription.setVisibility(View.VISIBLE);
        } else {
            milestoneDescription.setVisibility(View.GONE);
        }


        // The end date is printed in Utils' COZY style.
        if (currentlySelectedItem.getExpectedEndDate() != null) {
            String numberCompletion = "<font color='#10345C'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getExpectedEndDate(), Utils.PrettyDateType.COZY) + "</font>";
            expectedCompletionDate.setText(Html.fromHtml(getString(R.string.expected_completion_date_with_arg, numberCompletion)));
            expectedCompletionDate.setVisibility(View.VISIBLE);
        } else {
            expectedCompletionDate.setVisibility(View.GONE);
        }

        if (currentlySelectedItem.getExpectedEndDate() != null) {
            String numberStart = "<font color='#10345C'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getExpectedStartDate(), Utils.PrettyDateType.COZY) + "</font>";
            expectedStartDate.setText(Html.fromHtml(getString(R.string.expected_start_date_with_arg, numberStart)));
            expectedStartDate.setVisibility(View.VISIBLE);
        } else {
            expectedStartDate.setVisibility(View.GONE);
        }

        if (currentlySelectedItem.getLaborCostQuantity() != null) {
            String numberLabor = "<font color='#10345C'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getLaborCostQuantity()) + "</font>";
            milestoneLaborCost.setText(Html.fromHtml(getString(R.string.labor_cost_with_arg, numberLabor)));
            milestoneLaborCost.setVisibility(View.VISIBLE);
        } else {
            milestoneLaborCost.setVisibility(View.GONE);
        }


        if (currentlySelectedItem.getMaterialCostQuantity() != null) {
            String numberMaterial = "<font color='#10345C'>" + CurrencyQuantity.prettyString(currentlySelectedItem.getMaterialCostQuantity()) + "</font>";
            milestoneMaterialsCost.setText(Html.fromHtml(getString(R.string.materials_cost_with_arg, numberMaterial)));
            milestoneMaterialsCost.setVisibility(View.VISIBLE);
        } else {
            milestoneMaterialsCost.setVisibility(View.GONE);
        }

        // The total row needs both parts and shows their sum from Utils.add; for example 50,000
        // labour and 400 materials give 50,400.
        if (currentlySelectedItem.getLaborCostQuantity() != null && currentlySelectedItem.getMaterialCostQuantity() != null) {
            String numberTotal = "<font color='#cc002b'>" + CurrencyQuantity.prettyString(Utils.add(
                    currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity()
            )) + "</font>";
            milestoneTotalCost.setText(Html.fromHtml(getString(R.string.total_cost_with_arg, numberTotal)));
            milestoneTotalCost.setVisibility(View.VISIBLE);
        } else {
            milestoneTotalCost.setVisibility(View.GONE);
        }

        // The switch below replaces this text in every branch, so the localized status name stays
        // only in its default branch; this visibility is overridden later too, since
        // milestoneStatus is forced visible near the end.
        if (currentlySelectedItem.getStatus() != null) {
            String numberStatus = "<font color='#10345C'>" + currentlySelectedItem.getStatus().localize(AppController.getAppContext()) + "</font>";
            milestoneStatus.setText(Html.fromHtml(getString(R.string.status_with_arg, numberStatus)));
            milestoneStatus.setVisibility(View.VISIBLE);
        } else {
            milestoneStatus.setVisibility(View.GONE);
        }
        MilestoneStatus status = currentlySelectedItem.getStatus();
        // A missing status is shown as approved. Completion is then offered to contractors, except
        // on a sub-project owned by another business, where it is hidden as for customers;
        // customers and all other user types get no button.
        if (status == null) {
            milestoneStatus.setText(R.string.approved_1);
            cancelRequestButton.setVisibility(View.GONE);
            editRequestButton.setVisibility(View.GONE);
            completeMilestoneButton.setVisibility(View.VISIBLE);
            UserRoleModel userType = session.getUserTypeCurrentlyLoggedIn();
            if (userType == AppConfig.customer) {
                completeMilestoneButton.setText(R.string.validate_completion);
                completeMilestoneButton.setVisibility(View.GONE);
            } else if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor
                    && (session.isProjectBeingViewedASubProject()
                    && !currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId()))){
                completeMilestoneButton.setText(R.string.validate_completion);
                completeMilestoneButton.setVisibility(View.GONE);
            } else if (userType == AppConfig.contractor) {
                completeMilestoneButton.setText(R.string.confirm_completion);
            } else {
                completeMilestoneButton.setVisibility(View.GONE);
            }
            milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
        } else {
            switch (status) {
                // The approver is the customer on a top-level project or a contractor on a
                // sub-project owned by another business; that user sees Reject and Approve,
                // everyone else Edit and Delete. Both buttons are shown here and the permission
                // checks after the switch may hide them; completion stays hidden from the reset.
                case PENDING:
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer && !session.isProjectBeingViewedASubProject()) {
                        milestoneStatus.setText(R.string.pending_your_approval);
                    }else if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor && (session.isProjectBeingViewedASubProject()
                            && !currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId()))){
                        milestoneStatus.setText(R.string.pending_your_approval);
                    } else {
                        milestoneStatus.setText(R.string.pending_customer_approval);
                    }

                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer && !session.isProjectBeingViewedASubProject()) {
                        cancelRequestButton.setText(R.string.reject);
                        editRequestButton.setText(R.string.approve);
                    }else if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor && (session.isProjectBeingViewedASubProject()
                            && !currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId()))){
                        cancelRequestButton.setText(R.string.reject);
                        editRequestButton.setText(R.string.approve);
                    }
                    else {
                        cancelRequestButton.setText(R.string.edit);
                        editRequestButton.setText(R.string.delete);
                    }
                    cancelRequestButton.setVisibility(View.VISIBLE);
                    editRequestButton.setVisibility(View.VISIBLE);
                    milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_real);
                    break;
                // Under review no user gets an action.
                case PENDING_REVIEW:
                    milestoneStatus.setText(R.string.milestone_status_pending_review);
                    cancelRequestButton.setVisibility(View.GONE);
                    editRequestButton.setVisibility(View.GONE);
                    completeMilestoneButton.setVisibility(View.GONE);
                    milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                    break;
                // The text is the same for every user; only the button differs, with Validate
                // Completion for customers and for contractors on a sub-project owned by another
                // business, and nothing for the rest.
                case COMPLETED:
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        milestoneStatus.setText(R.string.completed__pending_validation);
                    }  else if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor && (session.isProjectBeingViewedASubProject()
                            && !currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId()))){
                        milestoneStatus.setText(R.string.completed__pending_validation);
                    }
                    else {
                        milestoneStatus.setText(R.string.completed__pending_validation);
                    }
                    cancelRequestButton.setVisibility(View.GONE);
                    editRequestButton.setVisibility(View.GONE);
                    completeMilestoneButton.setVisibility(View.GONE);

                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        completeMilestoneButton.setVisibility(View.VISIBLE);
                        completeMilestoneButton.setText(R.string.validate_completion);
                    } else if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor && (session.isProjectBeingViewedASubProject()
                            && !currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId()))){
                        completeMilestoneButton.setText(R.string.validate_completion);
                        completeMilestoneButton.setVisibility(View.VISIBLE);
                    }
                    milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_real);
                    break;
                // Customers get no action; any other user type gets Confirm Completion.
                case ONGOING:
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        milestoneStatus.setText(R.string.ongoing__pending_completion);
                    } else if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor && (session.isProjectBeingViewedASubProject()
                            && !currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId()))){
                        milestoneStatus.setText(R.string.ongoing__pending_completion);
                    }
                    else {
                        milestoneStatus.setText(R.string.ongoing__pending_completion);
                    }

                    cancelRequestButton.setVisibility(View.GONE);
                    editRequestButton.setVisibility(View.GONE);
                    completeMilestoneButton.setVisibility(View.GONE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        completeMilestoneButton.setVisibility(View.GONE);
                        completeMilestoneButton.setText(R.string.validate_completion);
                    }
                    else {
                        completeMilestoneButton.setVisibility(View.VISIBLE);
                        completeMilestoneButton.setText(R.string.confirm_completion);
                    }
                    milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                    break;
                // Only the contractor whose business owns the milestone may start it; the complete
                // button's handler recognises this label through the start_miletone_on_button
                // string.
                case APPROVED:
                    milestoneStatus.setText(R.string.approved_1);
                    cancelRequestButton.setVisibility(View.GONE);
                    editRequestButton.setVisibility(View.GONE);
                    completeMilestoneButton.setVisibility(View.GONE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor
                            && currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId())) {
                        completeMilestoneButton.setVisibility(View.VISIBLE);
                        completeMilestoneButton.setText(R.string.start_milestone);
                    }

                    milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                    break;
                // Rejected and closed milestones offer no actions and use the inactive background.
                case REJECTED:
                    milestoneStatus.setText(R.string.rejected_1);
                    cancelRequestButton.setVisibility(View.GONE);
                    editRequestButton.setVisibility(View.GONE);
                    completeMilestoneButton.setVisibility(View.GONE);
                    milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_inactive);
                    break;
                case CLOSED:
                    milestoneStatus.setText(R.string.closed___paid);
                    cancelRequestButton.setVisibility(View.GONE);
                    editRequestButton.setVisibility(View.GONE);
                    completeMilestoneButton.setVisibility(View.GONE);
                    milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple_inactive);
                    break;
                // Any other status shows its localized name; the owning contractor gets Edit,
                // Delete and Confirm Completion, everyone else nothing.
                default:
                    milestoneStatus.setText(currentlySelectedItem.getStatus().localize(AppController.getAppContext()));
                    cancelRequestButton.setText(R.string.edit);
                    editRequestButton.setText(R.string.delete);
                    cancelRequestButton.setVisibility(View.GONE);
                    editRequestButton.setVisibility(View.GONE);
                    completeMilestoneButton.setVisibility(View.VISIBLE);
                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor && currentlySelectedItem.getBusinessId().equals(session.getBusinessLoggedInId())) {
                        cancelRequestButton.setVisibility(View.VISIBLE);
                        editRequestButton.setVisibility(View.VISIBLE);
                        completeMilestoneButton.setText(R.string.confirm_completion);
                    } else {
                        completeMilestoneButton.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // A closed milestone hides the geo-tagged upload; otherwise the button's visibility is
        // left as the layout has it and a listener is attached that starts location and camera
        // capture.
        if(currentlySelectedItem.getStatus() == MilestoneStatus.CLOSED){

            uploadImageWithGeo.setVisibility(View.GONE);
        }else {
            uploadImageWithGeo.setOnClickListener(new IbuildClickListener(this, uploadImageWithGeo) {
                @Override
                public void Click(View mView) {
                    processEvidenceCapturing(true);
                }
            });
        }
        // These checks run after the status switch and can only hide buttons, never show them.
        // cancelRequestButton carries Edit or Reject, both gated by update_milestone.
        // editRequestButton carries Delete, gated by delete_milestone, or Approve, gated by
        // update_milestone.
        if (cancelRequestButton.getVisibility() == View.VISIBLE) {
            if (!AppConfig.isUserHavingPermissionTo("update_milestone")) {
                cancelRequestButton.setVisibility(View.GONE);
            }
        }
        if (editRequestButton.getVisibility() == View.VISIBLE) {
            // The permission is picked by comparing the button's text with the approve string, so
            // the label must already be set by the switch above.
            if (!AppConfig.isUserHavingPermissionTo(editRequestButton.getText().toString().equals(getString(R.string.approve)) ? "update_milestone" : "delete_milestone")) {
                editRequestButton.setVisibility(View.GONE);
            }
        }
        if (completeMilestoneButton.getVisibility() == View.VISIBLE) {
            if (!AppConfig.isUserHavingPermissionTo("update_milestone")) {
                completeMilestoneButton.setVisibility(View.GONE);
            }
        }
        // Hides any of these views whose whole text is the word null in any case, the form a
        // missing value takes when printed as a string; labelled rows contain more text and are
        // not caught.
        iBUILDTextView [] elements = new iBUILDTextView [] {
          milestoneTitle,   milestoneDescription,   milestoneLaborCost,   milestoneMaterialsCost,   expectedCompletionDate,   milestoneStatus,   expectedStartDate,   userMobile,   userEmail,   userName,   therapistStatus
        };
        for (int i = 0; i < elements.length; i++) {
            iBUILDTextView element = elements[i];
            if (element.getText().toString().toLowerCase().equals("null")) {
                element.setVisibility(View.GONE);
            }
        }

        // These two rows are forced visible after all earlier hiding, whatever their content.
        milestoneStatus.setVisibility(View.VISIBLE);
        expectedCompletionDate.setVisibility(View.VISIBLE);

        // Hidden by default. The owning contractor gets Add BOQ or View / Edit BOQ while the
        // milestone is PENDING, and View BOQ later if a BOQ exists; anyone else gets View BOQ only
        // for a non-empty BOQ. The handler in categoryClick tells editing from viewing by this
        // label.
        addMilestoneBOQ.setVisibility(View.GONE);

        if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor
        && session.getBusinessLoggedInId().equals(currentlySelectedItem.getBusinessId())){

                 if(currentlySelectedItem.getStatus() == MilestoneStatus.PENDING){
                     if(currentlySelectedItem.getBoq().size() == 0){
                         addMilestoneBOQ.setText(R.string.add_boq);
                     }else{
                         addMilestoneBOQ.setText(R.string.view___edit_boq);
                     }
                     addMilestoneBOQ.setVisibility(View.VISIBLE);
                 }else{
                     if (currentlySelectedItem.getBoq().size() > 0) {
                         addMilestoneBOQ.setText(R.string.view_boq);
                         addMilestoneBOQ.setVisibility(View.VISIBLE);
                     }else{
                         addMilestoneBOQ.setVisibility(View.GONE);
                     }
                 }

        }else if (currentlySelectedItem.getBoq().size() > 0) {
            addMilestoneBOQ.setText(R.string.view_boq);
            addMilestoneBOQ.setVisibility(View.VISIBLE);
        }

        // Handlers are reattached on every render so they act on this model rather than one from
        // an earlier load.
        categoryClick(currentlySelectedItem);
        mProgressBar.setVisibility(View.GONE);
        // The details block appears only at the end, once every row and button is settled.
        wholeLayoutSession.setVisibility(View.VISIBLE);
    }

    /**
     * Starts geo-tagged evidence capture. With both fine and coarse location already granted it
     * shows a cancelable dialog, asks the fused location client for the last known location,
     * passes it, possibly null, to Utils.handleFoundLocation with the session, and then opens
     * MilestoneCamera when camera is true. Without both permissions nothing happens, and no
     * permission request is made here.
     */
    private void processEvidenceCapturing(final Boolean camera) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            pDialog.setMessage(getString(R.string.initializing___));
            pDialog.show();
            pDialog.setCancelable(true);
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // The success listener is bound to the activity, so it is removed if the activity
            // stops before the location arrives.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), location -> {
                pDialog.hide();
                Utils.handleFoundLocation(session, location, null, getActivity(), null);
                if(camera) {
                    new MilestoneCamera().open(getActivity(), MilestoneCamera.class);
                }
            });

        }
    }

    /**
     * Attaches the click handlers for the rendered milestone. Each one first stores labour plus
     * material cost in the session as the milestone total, so whatever screen or request follows
     * sees the current sum. The two action buttons dispatch on their visible label through
     * processOnClickFunctions, so the label setUpDetails gave a button decides its action.
     */
    private void categoryClick(final Milestones_Model currentlySelectedItem) {
        // Tapping the details block only selects this milestone in the session; it opens nothing.
        wholeLayoutSession.setOnClickListener(new IbuildClickListener(this, wholeLayoutSession) {
            @Override
            public void Click(View v) {
                session.setMilestoneBeingViewed_TOTAL(
                            Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity())
                );
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());
            }
        });

        editRequestButton.setOnClickListener(new IbuildClickListener(this, editRequestButton) {
            @Override
            public void Click(View v) {
                session.setMilestoneBeingViewed_TOTAL(
                            Utils.add (currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity())
                );
                processOnClickFunctions(currentlySelectedItem, editRequestButton.getText().toString());
            }
        });

        cancelRequestButton.setOnClickListener(new IbuildClickListener(this, cancelRequestButton) {
            @Override
            public void Click(View v) {
                session.setMilestoneBeingViewed_TOTAL(
                            Utils.add (currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity())
                );
                processOnClickFunctions(currentlySelectedItem, cancelRequestButton.getText().toString());
            }
        });

        // One button with three meanings, told apart by its label in lower case: containing the
        // validate_completion_two string starts validation, containing start_miletone_on_button
        // asks to start the milestone, and anything else, such as Confirm Completion, starts
        // completion. Both resource strings must be lower case for contains to match. Validation
        // and completion open the same shared screen and differ only in the process name stored in
        // the session.
        completeMilestoneButton.setOnClickListener(new IbuildClickListener(this, completeMilestoneButton) {
            @Override
            public void Click(View v) {
                session.setMilestoneBeingViewed_TOTAL(
                            Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity())
                );
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());

                if (completeMilestoneButton.getText().toString().toLowerCase().contains(getString(R.string.validate_completion_two))) {
                    session.setMilestoneCurrentProcess("validation");
                    Intent startSharedMainActivity = Utils.Intent(getActivity(), SharedMainActivity.class);
                    Utils.putIntentExtra(startSharedMainActivity, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME);
                    Utils.startActivity(MilestonesDetailsMainFragment.this, startSharedMainActivity);
                }
                else if (completeMilestoneButton.getText().toString().toLowerCase().contains(getString(R.string.start_miletone_on_button))) {
                    session.setMilestoneCurrentProcess("ongoing");
                    // The label is passed in lower case, which is why processOnClickFunctions
                    // matches "start milestone" in lower case.
                    processOnClickFunctions(currentlySelectedItem, completeMilestoneButton.getText().toString().toLowerCase());
                }else {
                    session.setMilestoneCurrentProcess("completion");
                    Intent startSharedMainActivity = Utils.Intent(getActivity(), SharedMainActivity.class);
                    Utils.putIntentExtra(startSharedMainActivity, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME);
                    Utils.startActivity(MilestonesDetailsMainFragment.this, startSharedMainActivity);
                }
            }
        });


        // Builds a BOQ snapshot with processMilestonesBoQData, stores it with the milestone id and
        // name in the session and opens CreatingMilestoneBOQActivity. The session's BOQ-viewing
        // flag is set false when the label contains "add" or "edit" in lower case and true
        // otherwise, so the label text alone decides the flag.
        addMilestoneBOQ.setOnClickListener(new IbuildClickListener(this, addMilestoneBOQ) {
            @Override
            public void Click(View v) {
                session.setMilestoneBeingViewed_TOTAL(
                        Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity())
                );
                session.setDetailedMilestoneBOQ(null);
                session.setDetailedMilestoneBOQ(processMilestonesBoQData(currentlySelectedItem));
                session.setMilestoneBeingViewed_ID(currentlySelectedItem.getMilestoneId());
                session.setMilestoneBeingViewed_NAME(currentlySelectedItem.getMilestoneName());
                if (addMilestoneBOQ.getText().toString().toLowerCase().contains("add")
                        || addMilestoneBOQ.getText().toString().toLowerCase().contains("edit")) {
                    session.setIsBOQCurrentlyBeingViewed(false);
                    Intent startSharedMainActivity = Utils.Intent(getActivity(), CreatingMilestoneBOQActivity.class);
                    Utils.startActivity(MilestonesDetailsMainFragment.this, startSharedMainActivity);

                } else {
                    session.setIsBOQCurrentlyBeingViewed(true);
                    Intent startSharedMainActivity = Utils.Intent(getActivity(), CreatingMilestoneBOQActivity.class);
                    Utils.startActivity(MilestonesDetailsMainFragment.this, startSharedMainActivity);
                }
            }
        });
    }
    /**
     * Builds the JSON snapshot of the BOQ that the BOQ button stores in the session. Entries go
     * under "sections" or "services" by the session's section type, with "data" counting as
     * sections, and each carries the generic section_name and section_id keys plus the typed ones.
     * Each product gets total_cost = unit_cost × quantity and its canonical counterpart, summed
     * per entry and for the milestone: products of 3 at 100 and 2 at 50 give 300 and 100, an entry
     * total of 400. On a JSON failure it reports and returns what was built so far.
     */
    private JSONObject processMilestonesBoQData(Milestones_Model currentlySelectedItem) {
        ArrayList<Milestone_Incoming_BOQ2> boq = currentlySelectedItem.getBoq();
        JSONObject detailedBoQ = new JSONObject();
        JSONArray boqJSONArray = new JSONArray();
        String sectionStringTag = "sections";
        String serviceStringTag = "services";
        String type;
        if (session.getTypeOfSectionsAProjectIsHaving().equals(sectionStringTag)
                || session.getTypeOfSectionsAProjectIsHaving().equals("data")) {
            type = sectionStringTag;
        } else {
            type = serviceStringTag;
        }
        try {
            detailedBoQ.put("milestone_name", currentlySelectedItem.getMilestoneName());
            detailedBoQ.put("milestone_id", currentlySelectedItem.getMilestoneId());
            // Starts as the user's currency; each product overwrites it, so the currency written
            // is the last product's, falling back to the user's only when that is null. With no
            // BOQ entries the user's currency id is written.
            Currency currCanonical = session.getCurrentUserCurrency();
            BigDecimal sumTotalCost = Utils.BD_ZERO;
            // Canonical sums are kept as Double and written as strings, while total_cost sums use
            // BigDecimal.
            Double sumTotalCostCanonical = 0d;

            for (int cc = 0; cc < boq.size(); cc++) {
                Milestone_Incoming_BOQ2 boqItem = boq.get(cc);
                JSONObject boqItemParent = new JSONObject();
                if (type.equals(sectionStringTag)) {
                    boqItemParent.put("section_name", boqItem.getProjectSectionName());
                    boqItemParent.put("section_id", boqItem.getProjectSectionId());
                    boqItemParent.put("project_section_name", boqItem.getProjectSectionName());
                    boqItemParent.put("project_section_id", boqItem.getProjectSectionId());

                } else  {
                    boqItemParent.put("section_name", boqItem.getProjectServiceName());
                    boqItemParent.put("section_id", boqItem.getProjectServiceId());
                    boqItemParent.put("project_service_name", boqItem.getProjectServiceName());
                    boqItemParent.put("project_service_id", boqItem.getProjectServiceId());
                }
                BigDecimal totalCostPerBoQ = Utils.BD_ZERO;
                Double totalCostPerBoQCanonical = 0d;
                JSONArray addedProducts = new JSONArray();
                for (int oo = 0; oo < boqItem.getProducts().size(); oo++) {
                    JSONObject addedProduct = new JSONObject();
                    addedProduct.put("product_name", boqItem.getProducts().get(oo).getName());
                    addedProduct.put("unit_of_measurement", boqItem.getProducts().get(oo).getUnitOfMeasurement());
                    addedProduct.put("product_id", boqItem.getProducts().get(oo).getId());
                    addedProduct.put("currency", boqItem.getProducts().get(oo).getCurrency().getId());
                    addedProduct.put("quantity", boqItem.getProducts().get(oo).getQuantity());
                    addedProduct.put("unit_cost", boqItem.getProducts().get(oo).getUnitCost());
                    addedProduct.put("canonical_unit_cost", boqItem.getProducts().get(oo).getCanonicalUnitCost());
                    currCanonical = boqItem.getProducts().get(oo).getCurrency();

                    // For 3 at 100 this writes a total_cost of 300.
                    BigDecimal tempMultiply = Utils.toBigDecimal(boqItem.getProducts().get(oo).getUnitCost()).multiply(Utils.toBigDecimal(boqItem.getProducts().get(oo).getQuantity()));
                    addedProduct.put("total_cost", tempMultiply);

                    BigDecimal tempMultiplyCanonical = Utils.toBigDecimal(boqItem.getProducts().get(oo).getCanonicalUnitCost()).multiply(Utils.toBigDecimal(boqItem.getProducts().get(oo).getQuantity()));
                    addedProduct.put("canonical_total_cost", tempMultiplyCanonical);
                    totalCostPerBoQ = totalCostPerBoQ.add(boqItem.getProducts().get(oo).getUnitCost().multiply(Utils.toBigDecimal(boqItem.getProducts().get(oo).getQuantity())));
                    totalCostPerBoQCanonical = totalCostPerBoQCanonical + Utils.times(boqItem.getProducts().get(oo).getCanonicalUnitCost(), boqItem.getProducts().get(oo).getQuantity());

                    addedProducts.put(addedProduct);
                }

                if(currCanonical == null){
                    currCanonical = session.getCurrentUserCurrency();
                }

                boqItemParent.put("products", addedProducts);
                boqItemParent.put("total_cost", totalCostPerBoQ);
                boqItemParent.put("canonical_total_cost", String.valueOf(totalCostPerBoQCanonical));
                boqItemParent.put("currency", currCanonical.getId());
                // The whole Currency object put here is replaced by its id after the loop.
                detailedBoQ.put("currency", currCanonical);

                sumTotalCost = sumTotalCost.add(totalCostPerBoQ);
                sumTotalCostCanonical += totalCostPerBoQCanonical;
                boqJSONArray.put(boqItemParent);

            }
            detailedBoQ.put("currency", currCanonical.getId());
            detailedBoQ.put("total_cost", sumTotalCost);
            detailedBoQ.put("canonical_total_cost", String.valueOf(sumTotalCostCanonical));
            detailedBoQ.put(type, boqJSONArray);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, detailedBoQ, boqJSONArray);
        }
        Utils.LogI("DETAILED BOQ", detailedBoQ);
        return detailedBoQ;
    }

    /**
     * Turns a button label into an action by comparing it with fixed English text: "Edit",
     * "Delete", "Approve", "Reject", "start milestone", or anything containing "Confirm
     * Completion"; the string resources must render exactly these for a click to act. Every action
     * except Edit asks for confirmation in a dialog built on SharedMainActivity.mContext, and
     * returns without a dialog when the shared activity is not visible or that context is null.
     */
    private void processOnClickFunctions(final Milestones_Model currentlySelectedItem, String matchedValue) {
        // Edit fills the panel form from the model, sets the action to "editreference" with the
        // milestone id as the active editing id, which Save uses for the PUT URL, and expands the
        // panel right away rather than waiting for the timer. Of the dates only the end date is
        // filled, in AppConfig.formatYMD form; labour cost comes from its pretty string, or stays
        // empty when absent.
        if (matchedValue.equals("Edit")) {
            session.setStoreAction("editreference");
            session.setSettingsItemOnActiveEditingID(currentlySelectedItem.getMilestoneId().val());
            milestoneTitleText.setText(currentlySelectedItem.getMilestoneName());
            descriptionText.setText(currentlySelectedItem.getDescription());
            expectedEndDateText.setText(AppConfig.formatYMD(currentlySelectedItem.getExpectedEndDate()));
            amountText.setText(currentlySelectedItem.getLaborCostQuantity() != null ? currentlySelectedItem.getLaborCostQuantity().prettyString() : "");
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            btnSave.setText(R.string.edit_milestone);
            mSlideUpLayoutMainTitle.setText(R.string.edit_milestone);
            slideupEditorsVisibilities(1);
        }
        // On confirmation deleteMilestone removes it and closes the host activity.
        if (matchedValue.equals("Delete")) {
            Context c = null;
            if (AppController.issharedActivityVisible()) {
                c = SharedMainActivity.mContext;
            }
            if(c == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(getString(R.string.delete_milestone))
                    .setMessage(getString(R.string.are_you_sure_you_want_to_delete_as_a_milestone_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.delete, (dialog, id) -> deleteMilestone(currentlySelectedItem));
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Reached from the complete button, whose label arrives in lower case.
        if (matchedValue.equals("start milestone")) {
            Context c = null;
            if (AppController.issharedActivityVisible()) {
                c = SharedMainActivity.mContext;
            }
            if(c == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(getString(R.string.start_milestone_1))
                    .setMessage(getString(R.string.are_you_sure_you_want_to_start_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.start, (dialog, id) -> startMilestone(currentlySelectedItem));
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Approval pays out labour plus material cost. Users whose country is a monopoly funder
        // skip the funds check; others need enough for that amount plus the transaction charge
        // AppConfig adds, or get the load-wallet dialog instead of the payment confirmation.
        if (matchedValue.equals("Approve")) {
            Context c = null;
            if (AppController.issharedActivityVisible()) {
                c = SharedMainActivity.mContext;
            }
            if(c == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(getString(R.string.approve_milestone))
                    .setMessage(getString(R.string.are_you_sure_you_want_to_approve_as_a_milestone_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.approve, (dialog, id) ->{
                        // The same labour plus material sum the click handlers store in the
                        // session as the milestone total.
                        CurrencyQuantity amountToBeSentWithTransactionCharge  = Utils.add(currentlySelectedItem.getLaborCostQuantity(), currentlySelectedItem.getMaterialCostQuantity());
                        if(session.getUserCountry().isMonopolyFunder()){
                            displayDialogueForPaymentConfirmationFinal(amountToBeSentWithTransactionCharge, TransactionType.PAYMENT_FOR_COMPLETED_MILESTONE, currentlySelectedItem);
                        }else {
                            if (AppConfig.isUserHavingEnoughFunds(AppConfig.getAmountPlusApplicableTransactionCharge(TransactionType.PAYMENT_FOR_COMPLETED_MILESTONE, amountToBeSentWithTransactionCharge, Utils.MC_LIABILITIES))) {
                                displayDialogueForPaymentConfirmationFinal(amountToBeSentWithTransactionCharge, TransactionType.PAYMENT_FOR_COMPLETED_MILESTONE, currentlySelectedItem);
                            } else {
                                displayAlertDialogue(getString(R.string.insufficient_funds), getString(R.string.kindly_load_your_wallet_to_proceed));
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Matched with contains rather than equals, so a longer label still counts.
        if (matchedValue.contains("Confirm Completion")) {
            Context c = null;
            if (AppController.issharedActivityVisible()) {
                c = SharedMainActivity.mContext;
            }
            if(c == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(getString(R.string.complete_milestone_1))
                    .setMessage(getString(R.string.are_you_sure_you_want_to_mark_as_complete_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.complete, (dialog, id) -> completeMilestone(currentlySelectedItem));
            AlertDialog alert = builder.create();
            alert.show();
        }
        // On confirmation rejectMilestone sends the rejection.
        if (matchedValue.equals("Reject")) {
            Context c = null;
            if (AppController.issharedActivityVisible()) {
                c = SharedMainActivity.mContext;
            }
            if(c == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(getString(R.string.reject_milestone))
                    .setMessage(getString(R.string.are_you_sure_you_want_to_reject_as_a_milestone_with_arg, currentlySelectedItem.getMilestoneName()))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    })
                    .setPositiveButton(R.string.reject, (dialog, id) -> rejectMilestone(currentlySelectedItem));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Makes a new cancelable ProgressDialog on each call and stores it in pDialog, so
     * Utils.hideDialog(pDialog) in a later reply hides the most recently created one.
     */
    private void showPDialog(String message) {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(true);
        pDialog.setMessage(message);
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Deletes with DELETE on the milestone URL. Any reply Volley passes to the success listener
     * counts as done: the body is not checked, a toast confirms and the host activity finishes,
     * closing this screen. An error hides the dialog and shows AppConfig's message for it.
     */
    private void deleteMilestone(final Milestones_Model currentlySelectedItem) {
        showPDialog("Deleting Milestone...");
        final Map<String, String> jsonParams = new HashMap<>();
        final String url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId();
        JsonObjectRequest deleteMilestone = new IbuildJsonObjectRequest(Request.Method.DELETE,
                url, new JSONObject(jsonParams),
                response -> {
                    response.toString();
                    Utils.hideDialog(pDialog);
                    Utils.toast(getActivity(), R.string.milestone_deleted_successfully);
                    getActivity().finish();
                }, error -> {
                    Utils.LogD(TAG, "Error: " + error.getMessage());
                    Utils.hideDialog(pDialog);
                    Utils.toast(getActivity(), AppConfig.getVolleyErrorMessageToDisplay(error));
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }

        };

        deleteMilestone.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(deleteMilestone, "re_login_social");
    }

    /**
     * Marks the milestone completed with a PUT of {"status":"completed"}. An accepted reply hides
     * all three action buttons without reloading, so the status row keeps its old text until the
     * next load, such as on the next resume; a refused reply shows its "message" field.
     */
    private void completeMilestone(final Milestones_Model currentlySelectedItem) {
        showPDialog("Completing Milestone..");
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("status", "completed");
        final String url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId();
        JsonObjectRequest completeMilestone = new IbuildJsonObjectRequest(Request.Method.PUT,
                url, new JSONObject(jsonParams),
                response -> {
                    final String strNew = response.toString();
                    Utils.hideDialog(pDialog);
                    try {
                        JSONObject jsonResponse = new JSONObject(strNew);
                        boolean isGenerallyGood = AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonResponse, AppController.getAppContext());
                        if (isGenerallyGood) {
                            Utils.toast(getActivity(), R.string.milestone_completed_successfully);
                            cancelRequestButton.setVisibility(View.GONE);
                            editRequestButton.setVisibility(View.GONE);
                            completeMilestoneButton.setVisibility(View.GONE);
                        } else {
                            Utils.toast(getActivity(), (jsonResponse.getString("message")));
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, url, response);
                    }
                }, error -> Utils.toastException(getActivity(), error)) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }
        };
        completeMilestone.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(completeMilestone, "re_login_social");
    }

    /**
     * Moves the milestone to ongoing with a PUT of {"status":"ongoing"}. An accepted reply
     * switches the screen locally to what setUpDetails shows a contractor for ONGOING: status
     * text, green background and Confirm Completion, with no reload. A refused reply shows its
     * "message" field.
     */
    private void startMilestone(final Milestones_Model currentlySelectedItem) {
        showPDialog("Starting Milestone..");
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("status", "ongoing");
        final String url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId();
        JsonObjectRequest startMilestone = new IbuildJsonObjectRequest(Request.Method.PUT,
                url, new JSONObject(jsonParams),
                response -> {
                    final String strNew = response.toString();
                    Utils.hideDialog(pDialog);
                    try {
                        JSONObject jsonResponse = new JSONObject(strNew);
                        boolean isGenerallyGood = AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonResponse, AppController.getAppContext());
                        if (isGenerallyGood) {
                            Utils.toast(getActivity(), R.string.milestone_started_successfully);
                            cancelRequestButton.setVisibility(View.GONE);
                            editRequestButton.setVisibility(View.GONE);
                            completeMilestoneButton.setVisibility(View.GONE);

                            cancelRequestButton.setText(R.string.edit);
                            editRequestButton.setText(R.string.delete);
                            milestoneStatus.setText(R.string.ongoing__pending_completion);
                            cancelRequestButton.setVisibility(View.GONE);
                            editRequestButton.setVisibility(View.GONE);
                            completeMilestoneButton.setVisibility(View.VISIBLE);
                            completeMilestoneButton.setText(R.string.confirm_completion);
                            milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);

                        } else {
                            Utils.toast(getActivity(), (jsonResponse.getString("message")));
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, url, response);
                    }
                }, error -> Utils.toastException(getActivity(), error)) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }
        };
        startMilestone.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(startMilestone, "re_login_social");
    }

    /**
     * Approves with a PUT to the milestone's approval URL, naming as sender the wallet Utils picks
     * for this context with the default strategy; the body also carries status "approved". The
     * reply goes through AppConfig's thorough check, and on success the screen moves locally to
     * the approved state with no action buttons.
     */
    private void approveMilestone(final Milestones_Model currentlySelectedItem) {
        showPDialog("Approving Milestone..");
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("status", "approved");
        final String url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId()
                + "/approval?sender_wallet_id=" +
                Utils.selectedWalletForContext(session, myActivity(), true, WalletModel.SelectionStrategy.USE_DEFAULT);
        JsonObjectRequest completeMilestone = new IbuildJsonObjectRequest(Request.Method.PUT,
                url, new JSONObject(jsonParams),
                response -> {
                    Utils.hideDialog(pDialog);
                    try {
                        if(AppConfig.isResponseGoodToProceed_THOROUGH(response, getActivity())){
                            cancelRequestButton.setText(R.string.edit);
                            editRequestButton.setText(R.string.delete);
                            milestoneStatus.setText(R.string.approved);
                            cancelRequestButton.setVisibility(View.GONE);
                            editRequestButton.setVisibility(View.GONE);
                            completeMilestoneButton.setVisibility(View.GONE);
                            completeMilestoneButton.setText(R.string.validate_completion);
                            milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, url, response);
                    }
                }, error -> Utils.toastException(getActivity(), error)) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }
        };
        completeMilestone.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(completeMilestone, "re_login_social");
    }
    /**
     * Rejects with a PUT to the milestone's rejection URL carrying status "rejected". A reply
     * passing AppConfig's string check moves the screen locally to the rejected state with no
     * action buttons; a network error hides the dialog and shows a toast.
     */
    private void rejectMilestone(final Milestones_Model currentlySelectedItem) {
        showPDialog("Rejecting Milestone..");
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("status", "rejected");
        final String url = AppConfig.MILESTONES_URL() + "/" + currentlySelectedItem.getMilestoneId() + "/rejection";
        JsonObjectRequest completeMilestone = new IbuildJsonObjectRequest(Request.Method.PUT,
                url, new JSONObject(jsonParams),
                response -> {
                    final String strNew = response.toString();
                    Utils.hideDialog(pDialog);
                    try {
                        // Parsing first means a reply that is not valid JSON goes to
                        // ExceptionHandler before the check runs; the parsed object is not used
                        // otherwise.
                        JSONObject jsonResponse = new JSONObject(strNew);
                        boolean isGenerallyGood = AppConfig.isResponseGoodToProceed(strNew, getActivity());
                        if (isGenerallyGood) {
                            cancelRequestButton.setText(R.string.edit);
                            editRequestButton.setText(R.string.delete);
                            milestoneStatus.setText(R.string.rejected);
                            cancelRequestButton.setVisibility(View.GONE);
                            editRequestButton.setVisibility(View.GONE);
                            completeMilestoneButton.setVisibility(View.GONE);
                            milestoneStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, url, response);
                    }
                }, error -> {
                    Utils.hideDialog(pDialog);
                    Utils.toastException(getActivity(), error);
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(
                        session, MilestonesDetailsMainFragment.this);
            }
        };
        completeMilestone.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(completeMilestone, "re_login_social");
    }

    /**
     * Shows the last check before approval with the amount, the transaction charge and the total.
     * The charge is derived as total minus amount: a 1,000 amount whose charged total is 1,020
     * shows 20. Proceed dismisses and calls approveMilestone; Cancel only dismisses. The dialog is
     * built on SharedMainActivity.mContext, so it appears over that activity.
     */
    private void displayDialogueForPaymentConfirmationFinal(final CurrencyQuantity amountToPay, final TransactionType transType, final Milestones_Model currentlySelectedItem){
        final String dialogConfirmation = getString(R.string.confirmation);
        final BigDecimal rawAmount = amountToPay.getQuantity();
        // Uses the same transaction type and MC_LIABILITIES as the funds check before it, so the
        // total shown is the amount that check was made against.
        final CurrencyQuantity amountTopayWithTransactionCharge = AppConfig.getAmountPlusApplicableTransactionCharge(transType, amountToPay, Utils.MC_LIABILITIES);
        final CurrencyQuantity transactionCharge = Utils.subtract(amountTopayWithTransactionCharge, rawAmount);
        Dialog dialog = new Dialog(SharedMainActivity.mContext);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_transaction_final_check);

        iBUILDTextView dialogTitle         = (iBUILDTextView) dialog.findViewById(R.id.dialog_title);
        iBUILDTextView amountToPayText     = (iBUILDTextView) dialog.findViewById(R.id.amount_to_pay_text);
        iBUILDTextView transactionChargeText = (iBUILDTextView) dialog.findViewById(R.id.transaction_charge_text);
        iBUILDTextView totalAmountText      = (iBUILDTextView) dialog.findViewById(R.id.total_amount_text);


        dialogTitle.setText(dialogConfirmation);
        amountToPayText.setText(getString(R.string.amount_to_be_held_with_currency_arg, CurrencyQuantity.prettyString(amountToPay)));
        getString(R.string.transaction_charge_with_currency_arg, AppConfig.getCommisionsWithCurrencyAdded(transactionCharge));
        // The charge line is parsed as HTML, unlike the amount and total lines.
        transactionChargeText.setText(Html.fromHtml(getString(R.string.transaction_charge_with_currency_arg, AppConfig.getCommisionsWithCurrencyAdded(transactionCharge))));
        totalAmountText.setText(getString(R.string.total_amount_with_currency_arg,CurrencyQuantity.prettyString(amountTopayWithTransactionCharge)));

        iBUILDButton submitButton = (iBUILDButton) dialog.findViewById(R.id.submit_dialog);
        iBUILDButton cancelDialogButton = (iBUILDButton) dialog.findViewById(R.id.cancel_dialog);
        submitButton.setText(R.string.proceed);
        cancelDialogButton.setText(R.string.cancel);
        submitButton.setOnClickListener(new IbuildClickListener(this, submitButton) {
            @Override
            public void Click(View mView) {
                dialog.dismiss();
                approveMilestone(currentlySelectedItem);
            }
        });

        cancelDialogButton.setOnClickListener(new IbuildClickListener(this, cancelDialogButton) {
            @Override
            public void Click(View mView) {
                dialog.dismiss();
            }
        });
        Typeface _Typeface = AppConfig.getAppFont(SharedMainActivity.mContext);
        cancelDialogButton.setTypeface(_Typeface);
        submitButton.setTypeface(_Typeface);
        amountToPayText.setTypeface(_Typeface);
        transactionChargeText.setTypeface(_Typeface);
        totalAmountText.setTypeface(_Typeface);
        dialogTitle.setTypeface(_Typeface);
        dialog.show();
    }


    /**
     * Two-button notice, here used for insufficient funds: it shows the given title and text,
     * relabels submit to Load Wallet, which opens the wallet screen in SharedMainActivity, and
     * lets cancel just dismiss.
     */
    private void displayAlertDialogue(final String mesaageTitle, final String mesaages){
        Dialog dialog = new Dialog(SharedMainActivity.mContext);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_wallet_check);

        iBUILDTextView dialogTitle = (iBUILDTextView) dialog.findViewById(R.id.dialog_title);
        iBUILDTextView dialogExplanation = (iBUILDTextView) dialog.findViewById(R.id.explanation);

        dialogTitle.setText(mesaageTitle);
        dialogExplanation.setText(mesaages);


        iBUILDButton submitButton = (iBUILDButton) dialog.findViewById(R.id.submit_dialog);
        iBUILDButton cancelDialogButton = (iBUILDButton) dialog.findViewById(R.id.cancel_dialog);
        submitButton.setText(R.string.load_wallet);
        cancelDialogButton.setText(R.string.cancel);
        submitButton.setOnClickListener(new IbuildClickListener(this, submitButton) {
            @Override
            public void Click(View mView) {
                dialog.dismiss();
                Intent startSharedMainActivity = Utils.Intent(getActivity(), SharedMainActivity.class);
                Utils.putIntentExtra(startSharedMainActivity, ExtrasTag.name, ActivityName.WALLET_ACTIVITY_NAME);
                getActivity().startActivity(startSharedMainActivity);
            }
        });

        cancelDialogButton.setOnClickListener(new IbuildClickListener(this, cancelDialogButton) {
            @Override
            public void Click(View mView) {
                dialog.dismiss();
            }
        });
        Typeface _Typeface = AppConfig.getAppFont(getActivity());
        cancelDialogButton.setTypeface(_Typeface);
        submitButton.setTypeface(_Typeface);
        dialogExplanation.setTypeface(_Typeface);
        dialogTitle.setTypeface(_Typeface);
        dialog.show();
    }




    private void editCategory(Milestones_Model currentlySelectedItem) {

    }

    /**
     * LinearLayoutManager that catches IndexOutOfBoundsException during child layout, logs it and
     * drops that layout pass instead of crashing. As an inner class each instance holds a
     * reference to this fragment.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Utils.LogE("Error", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }
    }
}
