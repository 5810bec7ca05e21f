/*
 * Shows the reviews left for the user or business currently being viewed, and lets a logged-in
 * user post a new one. CreateView wires the views and calls loadDefault, which goes through
 * getSpinesData to a Volley GET; the reply is parsed by processSpineData into reviewsList and
 * pushed into the list adapter through AddItemtoAdapter. Sending goes from the send-icon click
 * listener to processAllDataForSending, then to submitMessageToBusiness, and finally to
 * spineResponseData, which either reloads the list or re-adds the pending post marked for
 * resending. SessionManager supplies all ids, names and flags. The two static fields are shared by
 * every instance and outlive any single fragment.
 */
package global.ibuild.modules.support_modules.reviews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.main_files.models.Reviews_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.messages.messaging.ReviewsAppAdapter;
import global.ibuild.modules.support_modules.messages.messaging.T_Spine_SendContent;
import global.ibuild.modules.support_modules.messages.new_messaging.MediaSingleItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ReviewsFragment extends IbuildFragment {
    private static String TAG = "ReviewsFragment";
    /**
     * One pending-post object, reused for every send: the click listener refills it, and
     * spineResponseData removes it or re-adds it with a Resend label.
     */
    private T_Spine_SendContent addSpinePost;

    /**
     * Sets the load-type codes: LOAD_DEFAULT 0, LOAD_REFRESH 1, LOAD_REFRESH_SEND 3.
     * AddItemtoAdapter also has a branch for the literal 2, which no named field holds.
     */
    public ReviewsFragment(){
        fragmentOnCreated = false;
        reviewsList = new ArrayList<>();
        LOAD_DEFAULT = 0;
        this.LOAD_REFRESH = 1;
        this.reviewMessage = "";
        this.addSpinePost = new T_Spine_SendContent();
        this.LOAD_REFRESH_SEND = 3;
        // Attached only to enterChatView1. An empty text field takes priority over which view was
        // clicked, so with no text a tap opens the image picker instead of sending.
        this.clickListener = new IbuildClickListener(this) {
            @Override
            public void Click(View view) {
                if (ReviewsFragment.this.chatEditText1.getText().toString().equals("")) {
                    Intent pickImagesIntent = Utils.Intent(ReviewsFragment.this.getActivity(), Gallery.class);
                    Utils.putIntentExtra(pickImagesIntent, ExtrasTag.title, "Select Images");
                    Utils.putIntentExtra(pickImagesIntent, ExtrasTag.mode, 2);
                    Utils.putIntentExtra(pickImagesIntent, ExtrasTag.maxSelection, 5);
                    // Up to 5 images, in picker mode 2. Request code 7686 is the one
                    // onActivityResult switches on.
                    Utils.startActivityForResult(ReviewsFragment.this, pickImagesIntent, 7686);
                } else if (view == ReviewsFragment.this.enterChatView1) {
                    // Fills the pending post from the session. The time is the literal "now", and
                    // the location is the user's country name prefixed with "~", e.g. "~France".
                    ReviewsFragment.this.addSpinePost.setOwnerId(ReviewsFragment.this.session.getUserId());
                    ReviewsFragment.this.addSpinePost.setOwnerDisplayName(ReviewsFragment.this.session.getFullname());
                    ReviewsFragment.this.addSpinePost.setOwnerAvatar(ReviewsFragment.this.session.getOwnerAvatar());
                    ReviewsFragment.this.addSpinePost.setCampaigntype("");
                    ReviewsFragment.this.addSpinePost.setTime("now");
                    ReviewsFragment.this.addSpinePost.setLocation("~" + ReviewsFragment.this.session.getUserCountry().englishName(ReviewsFragment.this.getContext()));
                    ReviewsFragment.this.addSpinePost.setContenttype("");
                    ReviewsFragment.this.addSpinePost.setDescription(ReviewsFragment.this.chatEditText1.getText().toString());
                    ReviewsFragment.this.addSpinePost.setLink("");
                    ReviewsFragment.this.addSpinePost.setFile("");
                    ReviewsFragment.this.addSpinePost.setCalltoaction("");
                    ReviewsFragment.this.addSpinePost.setIsAd("");
                    ReviewsFragment.this.addSpinePost.setProgressBar(true);
                    // When offline nothing is queued and the text is left in the field, because
                    // the field is cleared only on the online path below.
                    if (RssConnectionDetector.isConnectingToInternet(ReviewsFragment.this.getActivity())) {
                        // The adapter received postingString when it was built. A String is passed
                        // by value of its reference, so reassigning this static field later does
                        // not change what the adapter already holds.
                        ReviewsFragment.postingString = ReviewsFragment.this.chatEditText1.getText().toString();
                        ReviewsFragment.this.reviewMessage = ReviewsFragment.this.chatEditText1.getText().toString();
                        // A new, empty array is passed here, so the request built from it carries
                        // the typed text under "message" and an empty "media" list.
                        JSONArray media = new JSONArray();
                        ReviewsFragment.this.mRecyclerMediaItems.setVisibility(View.GONE);
                        ReviewsFragment.this.processAllDataForSending(media);
                        // Clearing the field fires watcher1, which switches the icon back to the
                        // attach image.
                        ReviewsFragment.this.chatEditText1.setText("");
                        return;
                    }
                    Utils.toast(ReviewsFragment.this.getActivity(), R.string.ooops__ncheck_your_internet_connection_and_try_again);
                }
            }
        };
        // Returning false lets every key event continue to the edit text's default handling.
        this.keyListener = (view, keyCode, event) -> false;
        this.watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every change. While logged out, each non-empty change calls
                // showLoginDialog again.
                if (ReviewsFragment.this.chatEditText1.getText().toString().equals("")) {
                    ReviewsFragment.this.enterChatView1.setImageResource(R.drawable.attachicon);
                    ReviewsFragment.this.enterChatView1.setVisibility(View.VISIBLE);
                } else if (!ReviewsFragment.this.session.isLoggedIn()) {
                    ReviewsFragment.this.showLoginDialog("Let me quickly help you login or register before you add your review");
                } else {
                    ReviewsFragment.this.enterChatView1.setImageResource(R.drawable.ic_chat_send);
                    ReviewsFragment.this.enterChatView1.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged runs after onTextChanged, so for non-empty text it replaces the
                // ic_chat_send image set there with ic_chat_send_active.
                if (editable.length() == 0) {
                    ReviewsFragment.this.enterChatView1.setImageResource(R.drawable.attachicon);
                } else {
                    ReviewsFragment.this.enterChatView1.setImageResource(R.drawable.ic_chat_send_active);
                }
            }
        };
    }

    /**
     * Set to true in setUserVisibleHint once the fragment is visible with a created view.
     */
    private boolean fragmentOnCreated;
    private View mView;
    private LinearLayout mChatInputLinearLayout;
    private LinearLayout mlinearlayout;
    private iBUILDTextView mTextView;
    private ProgressBar mProgressbar;
    private iBUILDTextView mWelcomeMessage;
    private iBUILDButton btnRefresh, btnAddReview;
    private ReviewsAppAdapter mAdapterReviews;
    private RecyclerView mRecyclerView, mRecyclerMediaItems;

    /**
     * The parsed reviews from the latest load. It is cleared at the start of each processSpineData
     * and also handed to the adapter.
     */
    private List<DisplayableItem> reviewsList;

    private int LOAD_DEFAULT;
    private int LOAD_REFRESH ;
    private String reviewMessage;
    private iBUILDEditText chatEditText1;
    private ImageView enterChatView1;
    private ImageView sadimg, nointernetimg;
    private SQLiteDatabase database;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Parcelable recyclerViewState;
    private SessionManager session;
    /**
     * Static, so its value is shared across fragment instances and survives recreation.
     */
    private static String postingString = "";
    /**
     * Static list of picked-media names bound to the thumbnail strip. processIncomingMediaItems
     * rebuilds it on each return from the picker.
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
    private MediaSingleItemAdapter mediaSingleItemAdapter;


    /** The clicks are recieved from the following listener.*/
    private int LOAD_REFRESH_SEND ;
    private IbuildClickListener clickListener;
    private View.OnKeyListener keyListener;


    /*-------------------------------------------
    "Media methods and watchers are below".
     -------------------------------------------*/
    private final TextWatcher watcher1;



    /*************************************************************************
     * METHOD
     * ==========================================================
     * REqUIRED INTERFACE FOR ANDROID SDK
     * ==========================================================
     * @return
     *************************************************************************/
    @Override
    public  View CreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A reused fragment may still hold a view attached to an earlier parent; it is detached
        // before a new view is inflated.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        // If inflation throws, the exception is swallowed and mView keeps its previous value,
        // which is null on first creation.
        try {
            mView = inflater.inflate(
                    R.layout.fragment_list_negotiation_box_business, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }
        setHasOptionsMenu(false);
        session = SessionManager.session();
        // Reset on every view creation; onResume reads this flag to decide whether to load picked
        // media or clear it.
        session.setIsUserFromPickingImages(false);
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        final DAO dao = new DAO(getActivity());

        // Keeps only ASCII letters from the discussion code and from the full name. For example,
        // code "ab-12c" and name "Jo Doe" give "abcNEGOTIATIONSJoDoe".
        String TABLE_NAME = session.getCurrentDiscussionSessionCode()
                .replaceAll("[^a-zA-Z]", "")  + "NEGOTIATIONS" + session.getFullname().replaceAll("[^a-zA-Z]", "");

        // The local table is checked for, and created with columns _id and realData, only when
        // storage permission is granted.
        if (session.isExternalStoragePermissionGranted()) {
            if (AppConfig.isTableExisting(database, getActivity(), TABLE_NAME)) {
                Utils.doNothing();
            } else {
                //create table
                AppConfig.createTable(getActivity(), TABLE_NAME, "_id", "realData");
            }
        }
        mWelcomeMessage = this.mView.findViewById(R.id.fragment_list_wlcome);
        if (!RssConnectionDetector.isConnectingToInternet(this.mView.getContext())) {
            Utils.doNothing();
        }
        mRecyclerMediaItems = this.mView.findViewById(R.id.my_recycler_view_mealtypes);
        mRecyclerMediaItems.setVisibility(View.GONE);
        mProgressbar = this.mView.findViewById(R.id.fragment_list_progressbar);

        // The spinner shows only when a connection exists; the request below is still queued
        // either way.
        if (!RssConnectionDetector.isConnectingToInternet(this.mView.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }
        mChatInputLinearLayout = this.mView.findViewById(R.id.chatinput_wholelayout);
        // Made visible here, but hidden again after the adapter is created, so the input starts
        // hidden.
        mChatInputLinearLayout.setVisibility(View.VISIBLE);


        btnRefresh = this.mView.findViewById(R.id.fragment_list_refresh);
        btnAddReview = this.mView.findViewById(R.id.fragment_list_intro);

        sadimg = this.mView.findViewById(R.id.sadimage);
        nointernetimg = this.mView.findViewById(R.id.nointernetimg);
        mTextView = this.mView.findViewById(R.id.fragment_list_inf);
        iBUILDTextView infoTextView2 = this.mView.findViewById(R.id.fragment_list_inf_two);

        mlinearlayout = this.mView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        mRecyclerView = this.mView.findViewById(R.id.my_recycler_view);

        // Horizontal manager for the media thumbnail strip.
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(mView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Bound to the static mediaItemsList; processIncomingMediaItems later sets its dataList
        // and notifies it.
        mediaSingleItemAdapter = new MediaSingleItemAdapter(getActivity(), mediaItemsList, getActivity());
        mRecyclerMediaItems.setHasFixedSize(true);
        mRecyclerMediaItems.setLayoutManager(layoutManager);
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);

        mSwipeRefreshLayout = this.mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // Pull-to-refresh hides the welcome text and reloads. The swipe spinner is stopped at
        // once, not when the reply arrives.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            Utils.LogI("Start events update", "Start to Refresh");
            mWelcomeMessage.setVisibility(View.GONE);
            loadDefault(false);
            mSwipeRefreshLayout.setRefreshing(false);
        });
        // Kept hidden until a reply is handled; both the response listener and processSpineData
        // make it visible.
        mSwipeRefreshLayout.setVisibility(View.GONE);

        LinearLayoutManager layoutManager2
                = new LinearLayoutManager(mView.getContext());
        layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverse layout, adapter position 0 is drawn at the bottom and higher positions
        // stack upward.
        layoutManager2.setStackFromEnd(true);
        layoutManager2.setReverseLayout(true);

        mRecyclerView.setLayoutManager(layoutManager2);
        // Built here but not attached; AddItemtoAdapter attaches it once items arrive.
        mAdapterReviews = new ReviewsAppAdapter(mRecyclerView,reviewsList, this.mView.getContext() , postingString);
        // The request is asynchronous, and Volley delivers its result on the main thread after
        // this method returns, so the views looked up below exist by the time the reply is
        // handled.
        loadDataAll();//Call loadDataAll to show latest uploaded stuff from server
        chatEditText1 = this.mView.findViewById(R.id.chat_edit_text1);
        mChatInputLinearLayout = this.mView.findViewById(R.id.chatinput_wholelayout);
        mChatInputLinearLayout.setVisibility(View.GONE);
        chatEditText1.setTypeface(AppConfig.getAppFont(getActivity()));
        chatEditText1.setOnKeyListener(keyListener);
        chatEditText1.addTextChangedListener(watcher1);
        enterChatView1 = this.mView.findViewById(R.id.enter_chat1);
        enterChatView1.setOnClickListener(clickListener);

        // Hides the empty-state panel, shows the list again and reloads.
        btnRefresh.setOnClickListener(new IbuildClickListener(this, btnRefresh) {
            @Override
            public void Click(View v) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mlinearlayout.setVisibility(View.GONE);
                loadDefault(false);
            }
        });
        // Empties the list and the adapter before reloading, so the old reviews never mix with the
        // new reply.
        btnAddReview.setOnClickListener(new IbuildClickListener(this, btnAddReview) {
            @Override
            public void Click(View v) {
                mlinearlayout.setVisibility(View.GONE);
                reviewsList.clear();
                mAdapterReviews.resetItems(reviewsList);
                mRecyclerView.setVisibility(View.VISIBLE);
                loadDefault(false);
            }
        });
        //Used when the user is not logged in
        chatEditText1.setOnClickListener(new IbuildClickListener(this, chatEditText1) {
            // Taps on the text field only matter for logged-out users, who get the login prompt.
            @Override
            public void Click(View v) {
                if (!session.isLoggedIn()) {
                    showLoginDialog("Let me quickly help you login or register before you add your review");
                }
            }
        });

        AppConfig.setAppFontStyleTextView(getActivity(), infoTextView2);
        AppConfig.setAppFontStyleTextView(getActivity(), mTextView);
        AppConfig.setAppFontStyleButtonText(getActivity(), btnAddReview);
        AppConfig.setAppFontStyleButtonText(getActivity(), btnRefresh);
        AppConfig.setAppFontStyleEditText(getActivity(), chatEditText1);

        // Called here and again in onResume, so the screen opens without the soft keyboard.
        hideKeyboard();

        return mView;
    }

    /**
     * METHOD TO HIDE THE KEYBOARD
     */
    private void hideKeyboard() {
        // Only the focused view's window token can dismiss the keyboard; with nothing focused,
        // nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Another entry point to the same default load.
     */
    private void loadDataAll(){
            //Load all data from server on default
            loadDefault(false);
    }

    /**
     * Both branches set the same flag, so it becomes true whenever the fragment is visible and its
     * view exists, resumed or not.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When `setUserVisibleHint()` is called, the `View` may not be created yet.
        if (this.getView() != null) {
            if (isVisibleToUser && this.isResumed()) {
                fragmentOnCreated = true;
            } else if (isVisibleToUser) {
                fragmentOnCreated = true;
            }
        }
    }


    /**
     * Always asks for page 1 as a default load on the first try; b is forwarded as
     * loadFromActivities.
     */
    private void loadDefault(boolean b) {

        mProgressbar.setVisibility(View.VISIBLE);
        getSpinesData
                (
                        1,
                        LOAD_DEFAULT, null,
                        b,
                        1
                );
    }


    /**
     * Rebuilds the list from a reply shaped like {"data":{key:[...]}}. Each key's array is walked
     * from last to first. For [r0,r1,r2] the items are appended as r2, r1, r0, so with the reverse
     * layout r2 sits at the bottom and r0 at the top.
     */
    private void processSpineData(JSONObject data, int loadType) {
        Utils.LogI("PROCESSMG", "CHATS");
        mProgressbar.setVisibility(View.GONE);
        //empty adpter list
        mRecyclerView.setAdapter(null);
        reviewsList.clear();
        mAdapterReviews.resetItems(reviewsList);

        try {
            // False only when data is null, because the parameter is already typed JSONObject.
            if (data instanceof JSONObject) {
                //Check response data
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(data, AppController.getAppContext())) {

                    JSONObject jsonObjectdata = data.getJSONObject("data");
                    Iterator<String> iterator = jsonObjectdata.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // A key whose value is not an array throws here. That exception reaches
                        // the outer catch, which skips all remaining keys and hides the loading
                        // views.
                        JSONArray dataSet1 = jsonObjectdata.getJSONArray(key);
                        for (int j = dataSet1.length() - 1; j >= 0; j--) {
                            JSONObject jsonObjectCurrent = null;
                            DisplayableItem addItem = null;
                            try {
                                jsonObjectCurrent = dataSet1.getJSONObject(j);
                                // A single bad item is logged and skipped; the loop then moves on
                                // to the next index.
                                addItem = processAbstractSpine(jsonObjectCurrent);
                                dataSet1.length();
                                /**We put the retrieved items into the list here*/
                                reviewsList.add(addItem);

                                try {
                                    /**We now put all these items into their recyclerView*/
                                    AddItemtoAdapter(addItem, loadType);
                                }catch (Exception e){
                                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadType,data, data, jsonObjectdata, iterator, key, dataSet1, jsonObjectCurrent, addItem);
                                }

                            } catch (Exception e) {
                                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadType,data, data, jsonObjectdata, iterator, key, dataSet1, jsonObjectCurrent, addItem);
                            }
                        }
                    }
                    // Shows the empty-state panel only when no item at all could be parsed.
                    if (reviewsList.size() == 0)
                        showMLinearRefresh("No reviews found", false);


                } else {
                    // A failed check shows a toast only when a discussion code is set.
                    if (session.getCurrentDiscussionSessionCode().equals(""))
                        Utils.doNothing();
                    else
                        Utils.toast(getActivity(), R.string.no_reviews_found);
                }

                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            else {
                Utils.doNothing();
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadType);
            hideLoadingViews();
        }
        // Runs even after an exception, so the swipe layout always ends up visible.
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private Reviews_Model processAbstractSpine(JSONObject jsonObjectCurrent) {
        return Reviews_Model.fromJson(jsonObjectCurrent);
    }

    /**
     * The branches are separate ifs, but the load codes 2, 0, 1 and 3 are distinct, so at most one
     * runs per call. In this code the reply path passes LOAD_DEFAULT and the failed-send path
     * passes LOAD_REFRESH_SEND.
     */
    private void AddItemtoAdapter(DisplayableItem addItem, int loadType) {
        mlinearlayout.setVisibility(View.GONE);
        if(loadType == 2){
            // Code 2 and LOAD_REFRESH insert at position 0, which is the bottom of the reversed
            // list, and reattach the adapter.
            mAdapterReviews.addItem(0, addItem);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
            mRecyclerView.setAdapter(mAdapterReviews);
        }
        if (loadType == LOAD_DEFAULT) {
            mAdapterReviews.addItem(addItem);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
            mRecyclerView.setAdapter(mAdapterReviews);
            mRecyclerView.setVisibility(View.VISIBLE);
            // Runs once per appended item and scrolls to the last position, which the reverse
            // layout draws at the top.
            mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() -1);
        }
        if (loadType == LOAD_REFRESH) {
            mAdapterReviews.addItem(0, addItem);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
            mRecyclerView.setAdapter(mAdapterReviews);
        }
        // Appends without setAdapter, so it relies on the adapter already being attached from an
        // earlier load.
        if (loadType == LOAD_REFRESH_SEND) {
            mAdapterReviews.addItem(addItem);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
        }
    }


    /**
     * Hides all the progressbars and loading views
     */
    private void hideLoadingViews() {
        // Stops the swipe spinner only if it is running, then hides the centre progress bar.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        mProgressbar.setVisibility(View.GONE);

    }

    /**
     * METHOD TO SHOW A LINEAR LAYOUT WITH A REFRESH BUTTON
     * Shows the refresh button
     *
     * @param message
     */
    private void showMLinearRefresh(final String message, boolean isInfo) {
        mProgressbar.setVisibility(View.GONE);
        mTextView.setText(message);
        mTextView.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        btnAddReview.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        mChatInputLinearLayout.setVisibility(View.GONE);
        Typeface iconFont = AppConfig.getAppFont(getActivity());
        mTextView.setTypeface(iconFont);
        mTextView.setTypeface(iconFont);
        btnRefresh.setTypeface(iconFont);
        btnAddReview.setTypeface(iconFont);
    }


    //Request data from server
    private void getSpinesData(int current_page, final int loadType, final Integer ibuildId,
                               final boolean loadFromActivities, final int tryNumber) {
        // LOAD_REFRESH_SEND and other codes leave the spinner as it is.
        if (loadType == LOAD_DEFAULT) {// on default, show progress bar
            mProgressbar.setVisibility(View.VISIBLE);
        } else if (loadType == LOAD_REFRESH) {// on refresh, hide progress bar
            mProgressbar.setVisibility(View.GONE);
        }
        final String TAG_REQUEST = "re_login_social";
        //get user id to on profile to view
        ID.User userProfileToViewId = session.getUserProfileToViewId();
        ID.Business businessBeingViewedId = session.getBusinessBeingViewedId();

        // With neither id set, nothing is requested and the spinner keeps whatever state it was
        // given above.
        if (userProfileToViewId == null && businessBeingViewedId == null) {
            Utils.LogI(TAG,  "No user ID found forprofile");
        }
        else {
            // The very large limit asks for every review in one reply. When viewing a user while
            // only a business id is set, string concatenation puts the text "null" into user_id.
            String urlReviews = AppConfig.REVIEWS_URL() + "/?user_id="+userProfileToViewId +"&limit=100000000";
            if (session.getUserTypeCurrentlyBeingViewed().equals("business") && businessBeingViewedId != null)
                urlReviews = AppConfig.REVIEWS_URL() + "/?business_id="+businessBeingViewedId +"&limit=100000000";

            Utils.LogI(TAG, "RELOADING data Received: ", urlReviews);
            // An empty map, so the GET carries an empty JSON object as its body.
            Map headers = new HashMap<String, String>();

            JsonObjectRequest JsonObjectRequestReLogin = new IbuildJsonObjectRequest(Request.Method.GET, urlReviews, new JSONObject(headers), response -> {

                String responseString = response.toString();
                Utils.LogI(TAG, "REVIEWS data Received: ", responseString);

                hideLoadingViews();
                mProgressbar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                // The string check decides between parsing and the empty state; processSpineData
                // then runs its own JSON check on the same reply.
                if (AppConfig.isResponseGoodToProceed(responseString, getActivity()))
                    processSpineData(response, LOAD_DEFAULT);
                else
                    showMLinearRefresh("No reviews found", false);

            }, error -> {
                Utils.LogE(TAG, "ERROR data Received: ", error);
                Utils.LogD(TAG, "Error: " + error.getMessage());
                showMLinearRefresh("No reviews found", false);
            }) {

                // Headers are built from the session on each send, not when the request is
                // created.
                @Override
                public Map<String, String> getHeaders() {
                    return AppConfig.getHeadersForJsonUSER(session, ReviewsFragment.this);
                }
            };
            // Zero initial timeout, one retry and a backoff multiplier of 1.0.
            JsonObjectRequestReLogin.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
            // Queued under the same tag as the POST in submitMessageToBusiness.
            AppController.getInstance().addToRequestQueue(JsonObjectRequestReLogin, TAG_REQUEST);
        }

    }


    /**
     * Posts the review JSON to the messages endpoint. The outcome depends on the session: with no
     * discussion code the chat list activity is opened; otherwise the reply is checked and either
     * handed to spineResponseData or its "message" is shown.
     */
    private void submitMessageToBusiness(final JSONObject resp) {
        final String URL = AppConfig.SERVER() + "messages";
        Utils.LogI("SUBMITTING URL", URL);
        JsonObjectRequest postRequest = new IbuildJsonObjectRequest(Request.Method.POST, URL, resp,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // response
                        String responseString = response.toString();
                        Utils.LogI(TAG, "Response: ", response);
                        Utils.LogI(TAG, response, "**********");
                        JSONObject data = null;
                        try {
                            // Re-parsed from the string so that data is a separate object from
                            // response.
                            data = new JSONObject(responseString);
                            if (session.getCurrentDiscussionSessionCode().equals("")){
                                Intent businessIntent = Utils.Intent(getActivity(), SharedMainActivity.class);
                                Utils.putIntentExtra(businessIntent, ExtrasTag.name, ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME);
                                Utils.startActivity(ReviewsFragment.this, businessIntent);

                            }
                            else{
                                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                                    spineResponseData(responseString);
                                }
                                else {
                                    // A reply without a "message" key makes getString throw, which
                                    // lands in the catch below.
                                    Utils.toast(getActivity(), data.getString("message"));
                                }
                            }


                        } catch (Exception e) {
                            // The error listener only shows the failure as a toast; the pending
                            // post is left as it is.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, resp, response,data);
                        }
                    }
                }, error -> Utils.toastException(getActivity(), error)) {
            /* (non-Javadoc)
             * @see com.android.volley.Request#getHeaders()
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ReviewsFragment.this);
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(postRequest, "re_login_social");
    }


    /**
     * On success the pending post is removed and the list reloaded with LOAD_REFRESH, which hides
     * the spinner, though the reply is still processed as a default load. On failure it is
     * re-added at the end without its progress bar and labelled Resend.
     */
    private void spineResponseData(String response) {
        JSONObject jsonObjectdata = null;
        try {
            jsonObjectdata = new JSONObject(response);
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonObjectdata, AppController.getAppContext())) {

                //remove the processing add
                reviewsList.remove(addSpinePost);
                mAdapterReviews.removeItem(addSpinePost);
                getSpinesData(1,LOAD_REFRESH,null,false, 1);


            } else {

                reviewsList.remove(addSpinePost);
                mAdapterReviews.removeItem(addSpinePost);
                addSpinePost.setProgressBar(false);
                addSpinePost.setCalltoaction("Resend");
                AddItemtoAdapter(addSpinePost, LOAD_REFRESH_SEND);
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, response, jsonObjectdata);

        }
    }


    /**
     * For picker code 7686 every branch does nothing. Picked media is taken up in onResume
     * instead, when the session flag is set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        switch (requestCode) {

            case (7686):
                if (resultCode == Activity.RESULT_OK) {

                    if (data == null) {

                        Utils.doNothing();

                    }
                }else {
                    Utils.doNothing();
                }
                break;
            default:
        }
    }


    /**
     * Wipes the whole "SelectedCategoriesNames" preference file. apply() writes asynchronously.
     */
    private void clearSharedPreferencesForMedias() {
        SharedPreferences preferences = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }


    /**
     * session was set in CreateView, which the lifecycle runs before onResume. When the flag is
     * not set, stale picks are cleared and the thumbnail strip is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            clearSharedPreferencesForMedias();
            mRecyclerMediaItems.setVisibility(View.GONE);
            enterChatView1.setVisibility(View.VISIBLE);
        }
        hideKeyboard();
    }

    /**
     * Builds the POST body from reviewMessage, which the click listener sets just before calling
     * this method.
     */
    private void processAllDataForSending(JSONArray images) {
        //direct reviews
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("message", reviewMessage);
            parameters.put("media", images);
            // For a viewed "user", the receiver id is the viewed user's id; otherwise
            // the viewed business id is used. A failed put leaves parameters partly filled, and it
            // is still sent.
            if (session.getTypeOfBusinessBeingViewed().equals("user"))
                parameters.put("receiver_user_id", session.getUserProfileToViewId());
            else
                parameters.put("receiver_business_id", session.getBusinessBeingViewedId());
        } catch (Exception e) {
            Utils.ignoreException(e);
        }
        Utils.LogI("DATA SUBMIT==>", parameters);

        submitMessageToBusiness(parameters);

    }


    /**
     * The flag is cleared first so a later resume does not load the same picks again. After the
     * list is cleared its size is 0, so the "initialicon" placeholder is always first. Three
     * picked names give four entries and show the strip; no picks leave one entry and hide it.
     */
    private void processIncomingMediaItems() {

        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();
        String[] mediaList = getChannelsNamesFromPrefs();
        if (mediaItemsList.size() == 0) {
            A_Simple_Name_Model addItem0 = new A_Simple_Name_Model();
            addItem0.setName("initialicon");
            mediaItemsList.add(addItem0);
        }
        for (String resultsImages : mediaList) {
            A_Simple_Name_Model addItem = new A_Simple_Name_Model();
            addItem.setName(resultsImages);
            mediaItemsList.add(addItem);
        }
        // The adapter's list field is replaced directly, then notifyDataSetChanged redraws the
        // whole strip.
        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();
        if (mediaItemsList.size() == 1) {
            mRecyclerMediaItems.setVisibility(View.GONE);
            enterChatView1.setVisibility(View.VISIBLE);
        } else {

            mRecyclerMediaItems.setVisibility(View.VISIBLE);
            enterChatView1.setVisibility(View.VISIBLE);
        }

    }

    private void showLoginDialog(String msg) {

    }
}
