/*
 * Shows one chat conversation, picked by the session's current discussion code, and lets the user
 * send text messages to a user or a business. CreateView builds the views and calls loadDataAll,
 * which goes through loadDefault to getSpinesData. That GET response goes to processSpineData,
 * which caches the raw JSON in a per-conversation SQLite table, rebuilds reviewsList and passes
 * each parsed item to AddItemtoAdapter. Sending runs from the send-icon click through
 * processAllDataForSending and submitMessageToBusiness to spineResponseData, which either reloads
 * the list or shows the reused addSpinePost item with a Resend action. When the text box is empty,
 * the same icon opens an image picker instead, and onResume moves the picked names from shared
 * preferences into the static media strip.
 */
package global.ibuild.modules.support_modules.messages.new_messaging;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.KeyEvent;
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
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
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
import global.ibuild.modules.support_modules.messages.messaging.A_NegotiationDiscussion_Model;
import global.ibuild.modules.support_modules.messages.messaging.ReviewsAppAdapter;
import global.ibuild.modules.support_modules.messages.messaging.T_Spine_SendContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is held in fields that CreateView fills; the request callbacks, the text watcher and
 * onResume all read those views, so none of them may run before CreateView has returned.
 */
public class ChatBOXFragment extends IbuildFragment {
    private static String TAG = "ChatBOXFragment";
    private View mView;
    private iBUILDTextView mWelcomeMessage;
    /**
     * Set true by setUserVisibleHint once the fragment is visible and has a view; nothing in this
     * class sets it back to false.
     */
    private boolean fragmentOnCreated = false;
    private ProgressBar mProgressbar;
    private ReviewsAppAdapter mAdapterReviews;
    private RecyclerView mRecyclerView, mRecyclerMediaItems;
    private LinearLayout mlinearlayout;

    private iBUILDEditText chatEditText1;
    private ImageView enterChatView1;

    private String tableColumnIdKey;
    private String tableColumnNameKey;
    /**
     * Name of the per-conversation cache table, built in CreateView from the discussion code and
     * the user's full name.
     */
    private String tableName;
    private SQLiteDatabase database;

    /**
     * Backing list handed to ReviewsAppAdapter; processSpineData clears it and resets the adapter
     * before each rebuild.
     */
    private List<DisplayableItem> reviewsList = new ArrayList<>();

    /**
     * Load type codes for getSpinesData and AddItemtoAdapter: 0 appends and scrolls, 1 inserts at
     * the top; AddItemtoAdapter also accepts the literal 2 (insert at top) and LOAD_REFRESH_SEND,
     * which is 3 (append only).
     */
    private int LOAD_DEFAULT = 0;
    private int LOAD_REFRESH = 1;
    /**
     * Text of the last sent message; processAllDataForSending reads it as the message field, so it
     * must be set before that call.
     */
    private String reviewMessage = "";

    /**
     * One reused model for the outgoing message; processSpineData and spineResponseData remove it
     * from the adapter by this reference, so each send overwrites its fields rather than creating
     * a new item.
     */
    private T_Spine_SendContent addSpinePost = new T_Spine_SendContent();
    private int LOAD_REFRESH_SEND = 3;

    private SessionManager session;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Static, so the picked media names and their adapter are shared by every instance of this
     * fragment; CreateView replaces the adapter but keeps the list.
     */
    public static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
    public static MediaSingleItemAdapter mediaSingleItemAdapter;

    /**
     * Static copy of the last sent text; ReviewsAppAdapter receives the value current when
     * CreateView builds it, so a later assignment in the click handler does not reach an adapter
     * that already exists.
     */
    private static String postingString = "";

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaches a view kept from an earlier CreateView call from its old parent before a new
        // layout is inflated.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        try {
            mView = inflater.inflate(R.layout.fragment_list_negotiation_box_business, container, false);
        } catch (InflateException e) {
                        Utils.ignoreException(e);
        }

        setHasOptionsMenu(false);

        session = SessionManager.session();

        // Clears the picked-images flag, so the onResume after a fresh view does not treat old
        // preference data as a new selection.
        session.setIsUserFromPickingImages(false);

        ProgressDialog customDialog = new ProgressDialog(getActivity());

        // Only letters survive from each part, so a code of "ab-12c" and a full name of "x y" give
        // the table "abcNEGOTIATIONSxy"; codes that differ only in digits or symbols map to the
        // same table.
        tableName = session.getCurrentDiscussionSessionCode()
                .replaceAll("[^a-zA-Z]", "") + "NEGOTIATIONS" + session.getFullname().replaceAll("[^a-zA-Z]", "");
        tableColumnNameKey = "realData";
        tableColumnIdKey = "_id";

        // The cache table is only checked or created when external storage permission is granted;
        // processSpineData applies the same condition before it writes.
        if (session.isExternalStoragePermissionGranted()) {
            if (AppConfig.isTableExisting(database, getActivity(), tableName)) {
                Utils.doNothing();
            } else {
                AppConfig.createTable(getActivity(), tableName, tableColumnIdKey, tableColumnNameKey);
            }
        }

        mWelcomeMessage = mView.findViewById(R.id.fragment_list_wlcome);

        if (!RssConnectionDetector.isConnectingToInternet(mView.getContext())) {
            Utils.doNothing();
        }

        mRecyclerMediaItems = mView.findViewById(R.id.my_recycler_view_mealtypes);
        mRecyclerMediaItems.setVisibility(View.GONE);

        mProgressbar =  mView.findViewById(R.id.fragment_list_progressbar);

        // The spinner is shown only when a connection is present, but loadDefault shows it again
        // unconditionally when loadDataAll runs below.
        if (!RssConnectionDetector.isConnectingToInternet(mView.getContext())) {
            mProgressbar.setVisibility(View.GONE);
        } else {
            mProgressbar.setVisibility(View.VISIBLE);
        }

        final LinearLayout chatInputLayout = mView.findViewById(R.id.chatinput_wholelayout);
        chatInputLayout.setVisibility(View.VISIBLE);

        iBUILDButton refreshButton = mView.findViewById(R.id.fragment_list_refresh);
        iBUILDButton introButton = mView.findViewById(R.id.fragment_list_intro);

        ImageView sadimage = mView.findViewById(R.id.sadimage);
        ImageView nointernetimg = mView.findViewById(R.id.nointernetimg);
        iBUILDTextView inf = mView.findViewById(R.id.fragment_list_inf);
        iBUILDTextView fragment_list_inf_two = mView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = mView.findViewById(R.id.fragment_list_emptyln);
        mlinearlayout.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);

        mRecyclerView = mView.findViewById(R.id.my_recycler_view);

        //MEDIA LIST RECYCLERVIEW DECLARATION
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(mView.getContext());
        // Picked media appear side by side in a horizontal strip, which stays hidden until
        // processIncomingMediaItems has more than its placeholder entry.
        mLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);

        mediaSingleItemAdapter = new MediaSingleItemAdapter(getActivity(), mediaItemsList, getActivity());

        mRecyclerMediaItems.setHasFixedSize(true);

        mRecyclerMediaItems.setLayoutManager(mLayoutManager2);

        //assign the adapter to the list
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);

        mSwipeRefreshLayout =  mView.findViewById(R.id.swipe_mainview_fragment_list_layout);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon,
                R.color.colorPrimary, R.color.color_maroon);

        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);

        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);

        // The pull-to-refresh gesture requests no data; it hides the welcome text and stops the
        // spinner at once.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            Utils.LogI("Start events update", "Start to Refresh");
            mWelcomeMessage.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        });

        // Kept hidden until a response arrives or processSpineData makes it visible.
        mSwipeRefreshLayout.setVisibility(View.GONE);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mView.getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.setStackFromEnd(true);
        // Reverse layout places adapter position 0 at the bottom, with higher positions stacking
        // upward.
        mLayoutManager.setReverseLayout(true);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // Built before loadDataAll, so processSpineData always has an adapter to reset;
        // AddItemtoAdapter attaches it to the RecyclerView as items are added.
        mAdapterReviews = new ReviewsAppAdapter(mRecyclerView, reviewsList, mView.getContext(), postingString);

        //call the function to load the data
        loadDataAll();

        chatEditText1 = mView.findViewById(R.id.chat_edit_text1);
        LinearLayout thelayout = mView.findViewById(R.id.chatinput_wholelayout);
        thelayout.setVisibility(View.VISIBLE);

        chatEditText1.setTypeface(AppConfig.getAppFont(getActivity()));

        chatEditText1.setOnKeyListener(keyListener);

        // The watcher switches the icon between the attach and send images as the text changes.
        chatEditText1.addTextChangedListener(watcher1);

        enterChatView1 = mView.findViewById(R.id.enter_chat1);
        // One listener serves both roles: it opens the image picker when the box is empty and
        // sends otherwise.
        enterChatView1.setOnClickListener(clickListener);

        refreshButton.setOnClickListener(new IbuildClickListener(this, refreshButton) {
            @Override
            public void Click(View v) {
                // Only brings the list back over the empty-state layout; no data is fetched.
                mRecyclerView.setVisibility(View.VISIBLE);
                mlinearlayout.setVisibility(View.GONE);
            }
        });
        introButton.setOnClickListener(new IbuildClickListener(this, introButton) {
            @Override
            public void Click(View v) {
                //clear the list and the recyclerView adapter
                mlinearlayout.setVisibility(View.GONE);
                // Empties the shared list and hands it back to the adapter, so the view clears.
                reviewsList.clear();
                mAdapterReviews.resetItems(reviewsList);
                mRecyclerView.setVisibility(View.VISIBLE);

                new Handler().postDelayed(() -> {

                }, 500L);
            }
        });

        chatEditText1.setOnClickListener(new IbuildClickListener(this, chatEditText1) {
            @Override
            public void Click(View v) {
                // Tapping the text box while logged out asks for the login prompt before any
                // typing.
                if (!session.isLoggedIn()) {
                    showLoginDialog("Let me quickly help you login or register before you add your review");
                }
            }
        });


        //set fonts
        AppConfig.setAppFontStyleTextView(getActivity(), fragment_list_inf_two);
        AppConfig.setAppFontStyleTextView(getActivity(), inf);

        AppConfig.setAppFontStyleButtonText(getActivity(), introButton);
        AppConfig.setAppFontStyleButtonText(getActivity(), refreshButton);

        AppConfig.setAppFontStyleEditText(getActivity(), chatEditText1);

        hideKeyboard();

        return mView;
    }

    /**
     * Hides the soft keyboard using the focused view's window token; when no view holds focus, the
     * keyboard is left as it is.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private IbuildClickListener clickListener = new IbuildClickListener(this) {
        @Override
        public void Click(View v) {
            // An empty box turns the icon into an attach button: it opens the Gallery picker for
            // up to 5 images with request code 7686, the code onActivityResult checks.
            if (chatEditText1.getText().toString().equals("")) {

                //pick images for posting
                Intent intent = Utils.Intent(getActivity(), Gallery.class);

                Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
                Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
                Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);

                Utils.startActivityForResult(ChatBOXFragment.this, intent, 7686);
            } else if(v == enterChatView1){
                addSpinePost.setOwnerId(session.getUserId());
                addSpinePost.setOwnerDisplayName(session.getFullname());
                addSpinePost.setOwnerAvatar(session.getOwnerAvatar());
                addSpinePost.setCampaigntype("");
                addSpinePost.setTime("now");
                ClientCountry clientCountry = session.getUserCountry();
                // Location is only updated when a country is known, so the value from a previous
                // send can remain on the reused model.
                if(clientCountry != null) {
                    addSpinePost.setLocation("~"+clientCountry.englishName(getContext()));
                }
                addSpinePost.setContenttype("");
                addSpinePost.setDescription(chatEditText1.getText().toString());
                addSpinePost.setLink("");
                addSpinePost.setFile("");
                addSpinePost.setCalltoaction("");
                addSpinePost.setIsAd("");
                // Marks the outgoing item as pending; spineResponseData turns this off when it
                // shows the Resend state.
                addSpinePost.setProgressBar(true);

                // Offline sends stop here with a toast, and the typed text stays in the box.
                if (RssConnectionDetector.isConnectingToInternet(getActivity())) {
                    postingString = chatEditText1.getText().toString();
                    reviewMessage = chatEditText1.getText().toString();
                    // No media are attached: an empty array goes into the media field of the
                    // request body.
                    final JSONArray data = new JSONArray();

                    mRecyclerMediaItems.setVisibility(View.GONE);
                    processAllDataForSending(data);
                    // Clearing the box fires watcher1, which switches the icon back to the attach
                    // image.
                    chatEditText1.setText("");
                } else {
                    Utils.toast(getActivity(), R.string.ooops__ncheck_your_internet_connection_and_try_again);
                }
            }
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning false leaves every key event to the text box's default handling.
            return false;
        }
    };

    private final TextWatcher watcher1 = new TextWatcher() {
        // Runs after onTextChanged for the same edit, so for non-empty text the active send icon
        // set here replaces the one set there.
        public void afterTextChanged(Editable s) {

            if (s.length() == 0) {
                enterChatView1.setImageResource(R.drawable.attachicon);
            } else {
                enterChatView1.setImageResource(R.drawable.ic_chat_send_active);
            }
        }

        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {
            // With text present and no login, the icon is not changed and the login prompt is
            // requested again on every edit.
            if (chatEditText1.getText().toString().equals("")) {
                enterChatView1.setImageResource(R.drawable.attachicon);
                enterChatView1.setVisibility(View.VISIBLE);
            } else {
                if (!session.isLoggedIn()) {
                    showLoginDialog("Let me quickly help you login or register before you add your review");
                } else {
                    enterChatView1.setImageResource(R.drawable.ic_chat_send);
                    enterChatView1.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Always passes false, so getSpinesData is told that no cached table exists.
     */
    private void loadDataAll() {

        //just loads the data
        loadDefault(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() == null) {
            return;
        }

        // Both branches set the flag, so it becomes true whenever the fragment turns visible after
        // its view exists, whether or not it is resumed.
        if (isVisibleToUser && isResumed()) {
            fragmentOnCreated = true;

        } else if (isVisibleToUser) {
            fragmentOnCreated = true;
        }
    }

    /**
     * Shows the spinner and starts attempt 1 for page 1 with LOAD_DEFAULT.
     */
    private void loadDefault(final boolean isDatabaseExisting) {
        //display progress bar
        mProgressbar.setVisibility(View.VISIBLE);

        //reset current_page
        getSpinesData(1, LOAD_DEFAULT, null, isDatabaseExisting, 1);

    }

    /* Refresh contents */
    private void getSpinesData(int current_page, final int loadType,
                               final Integer group_id, final boolean isDBExisting, final int localtry) {

        // Attempt counter: each failed request calls this method again with localtry + 1, so at
        // most three requests are made (tries 1, 2 and 3); after the third error's toast, nothing
        // more happens.
        if (localtry < 4) {

            // Retries arrive as LOAD_REFRESH, which hides the spinner; the response itself is
            // always processed as LOAD_DEFAULT, whatever loadType is.
            if (loadType == LOAD_DEFAULT) {
                mProgressbar.setVisibility(View.VISIBLE);
            } else if (loadType == LOAD_REFRESH) {
                mProgressbar.setVisibility(View.GONE);
            }

            // The conversation is selected by the session code, and the very large limit asks for
            // all its messages in one response.
            String url = AppConfig.SERVER() + "messages/" + "?session=" +
                    session.getCurrentDiscussionSessionCode() + "&limit=100000000000";

            // Without a discussion code, no request is sent and only the spinner is hidden.
            if (!session.getCurrentDiscussionSessionCode().equals("")) {

                Utils.LogI(TAG, "RELOADING data Received: ", url );

                // The empty map becomes an empty JSON body; the real request headers come from
                // getHeaders.
                final Map<String, String> headers = new HashMap<>();

                JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET,
                        url, new JSONObject(headers), response -> {

                    String responseStringz = response.toString();
                    Utils.LogI(TAG, "CHAT data Received: ", responseStringz );

                    //hide loading layers and indications
                    hideLoadingViews();

                    mProgressbar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                    // Only a response that AppConfig accepts reaches processSpineData; otherwise
                    // the list is left as it was.
                    if (AppConfig.isResponseGoodToProceed(responseStringz, getActivity())) {
                        //all parameters available
                        processSpineData(response, LOAD_DEFAULT);
                    }

                }, error -> {
                    Utils.LogE(TAG, "ERROR data Received: ", error);
                    Utils.LogD(TAG, "Error: " + error.getMessage());
                    Utils.toast(getActivity(), AppConfig.getVolleyErrorMessageToDisplay(error));
                    // Retries with the next attempt number and LOAD_REFRESH, after showing the
                    // error toast.
                    getSpinesData(1, LOAD_REFRESH, null, false, localtry + 1);
                }) {

                    /**
                     * Passing some request headers
                     */
                    @Override
                    public Map<String, String> getHeaders() {

                        return AppConfig.getHeadersForJsonUSER(session, ChatBOXFragment.this);
                    }

                };

                // Sets Volley's own retry count to 1 with backoff multiplier 1, in addition to the
                // manual retries in the error listener.
                strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

                // Adding request to request queue
                AppController.getInstance(

                ).addToRequestQueue(strReq, "re_login_social");

            } else {
                mProgressbar.setVisibility(View.GONE);
            }
        }
    }

    /* Process the JSON data, update the SQLite database as well*/
    private void processSpineData(JSONObject rawdata, final int loadType) {
        JSONArray dataArray;
        JSONObject dataObj = null;
        Utils.LogI("PROCESSMG", "CHATS");
        // The pending outgoing item is removed first, so a reload after sending does not show it
        // twice.
        mAdapterReviews.removeItem(addSpinePost);

        if (session.isExternalStoragePermissionGranted()) {
            // The table is emptied, and then the whole raw response is stored as one value, so the
            // cache holds only the latest fetch.
            AppConfig.resetTable(getActivity(), tableName, tableColumnIdKey, tableColumnNameKey);
            AppConfig.addDataToDatabase(getActivity(), tableName, tableColumnNameKey, rawdata.toString());
        }

        mProgressbar.setVisibility(View.GONE);
        // The adapter is detached and its list emptied; AddItemtoAdapter reattaches it as each
        // item is added.
        mRecyclerView.setAdapter(null);
        reviewsList.clear();
        mAdapterReviews.resetItems(reviewsList);

        try {
            // True for any non-null rawdata, so the else branch is reached only when rawdata is
            // null.
            if (rawdata instanceof JSONObject) {
                // This JSON is an object
                //SECOND STAGE OF PROCESSING DATA

                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {
                    A_NegotiationDiscussion_Model event = null;

                    dataArray = rawdata.getJSONArray("data");

                    // Each element is parsed on its own; a bad element is reported to
                    // ExceptionHandler and the loop moves on to the next one.
                    for (int m1 = 0; m1 < dataArray.length(); m1++) {

                        try {
                            dataObj = dataArray.getJSONObject(m1);
                            event = processAbstractSpine(dataObj);

                            int length = dataArray.length();
                            AddItemtoAdapter(event, loadType);

                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, loadType, rawdata, rawdata, dataArray, m1, dataObj, event);
                        }
                    }

                } else {
                    //Display error message , if any
                    if (!session.getCurrentDiscussionSessionCode().equals("")) {
                        // Shown when the server reports no usable data for a conversation that has
                        // a code.
                        Utils.toast(getActivity(), R.string.no_chats_found);
                    }
                }
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);

            } else {
                // This JSON is something else
                Utils.doNothing();
            }

        } catch (Exception ex) {
            // A failure outside the per-item loop, such as a missing data array, is reported and
            // the loading indicators are cleared; the swipe layout is still made visible below.
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, loadType);
            hideLoadingViews();
        }
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    /* Add contents to adapter*/
    private void AddItemtoAdapter(DisplayableItem mEvent,
                                  int typeOfLoad) {

        DisplayableItem event = mEvent;

        mlinearlayout.setVisibility(View.GONE);
        // Value 2 inserts at the top and reattaches the adapter; no named constant holds this
        // value.
        if (typeOfLoad == 2) {
            mAdapterReviews.addItem(0, event);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
            mRecyclerView.setAdapter(mAdapterReviews);
        }
        // Initial and reloaded results are appended in response order, and then the list is shown
        // and scrolled to its last position.
        if (typeOfLoad == LOAD_DEFAULT) {
            mAdapterReviews.addItem(event);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
            mRecyclerView.setAdapter(mAdapterReviews);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
        }
        if (typeOfLoad == LOAD_REFRESH) {
            mAdapterReviews.addItem(0, event);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
            mRecyclerView.setAdapter(mAdapterReviews);
        }
        // Used for a failed send: the item is appended without reattaching the adapter or
        // scrolling.
        if (typeOfLoad == LOAD_REFRESH_SEND) {
            mAdapterReviews.addItem(event);
            mAdapterReviews.notifyItemChanged(mAdapterReviews.getItemCount());
        }

    }

    /**
     * Stops any running pull-to-refresh animation and hides the spinner; both the response path
     * and the error path in processSpineData call it.
     */
    private void hideLoadingViews() {
        //stop animation view for pull to refresh
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mProgressbar.setVisibility(View.GONE);
    }

    private A_NegotiationDiscussion_Model processAbstractSpine(JSONObject mJsonObject) {
        // The base model comes from fromJSON and attachments are added afterwards; if reading them
        // fails, the model is still returned without files set by this method.
        A_NegotiationDiscussion_Model event = A_NegotiationDiscussion_Model.fromJSON(mJsonObject);
        try {
            // A missing documents key falls back to an empty array, which gives no attachments.
            JSONArray jsonArrayAttachments = new JSONArray(AppConfig.getJsonObjectDataIfKeyExists(mJsonObject, "documents", new JSONArray()));

            ArrayList<A_Simple_Name_Model> mediaItems = new ArrayList<>();

            for (int a = 0; a < jsonArrayAttachments.length(); a++) {
                JSONObject jsonObjectURLDocument = jsonArrayAttachments.getJSONObject(a);
                A_Simple_Name_Model mediaObject = new A_Simple_Name_Model();

                // Each document's link passes through reformatMediaUrls and is stored as the name
                // of a simple model.
                mediaObject.setName(AppConfig.reformatMediaUrls(jsonObjectURLDocument.getString("link")));
                mediaItems.add(mediaObject);
            }

            event.setFiles(mediaItems);

        }catch (Exception e) {
                        Utils.ignoreException(e);
        }
        return event;
    }

    /**
     * Posts the payload once to the messages endpoint; errors are only shown as a toast, with no
     * retry here.
     */
    private void submitMessageToBusiness(final JSONObject dataPayLoad) {
        String urlJsonObj = AppConfig.SERVER() + "messages";

        Utils.LogI("SUBMITTING URL", urlJsonObj);

        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                urlJsonObj, dataPayLoad, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                String responseString = response.toString();
                Utils.LogI(TAG, "Response: ", response);
                Utils.LogI(TAG, response, "**********");
                try {
                    //send to the messaging view
                    if (session.getCurrentDiscussionSessionCode().equals("")) {
                        Intent viewSpecificGetStarted = Utils.Intent(getActivity(), SharedMainActivity.class);
                        Utils.putIntentExtra(viewSpecificGetStarted, ExtrasTag.name,
                                ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME
                        );
                        Utils.startActivity(ChatBOXFragment.this, viewSpecificGetStarted);
                    } else {
                        //process and show the message if good reply is got
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            spineResponseData(responseString);
                        } else {

                            // A rejected post shows the server's message field; if that field is
                            // absent, getString throws and the catch reports it.
                            Utils.toast(getActivity(), response.getString("message"));
                        }
                    }

                } catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, dataPayLoad, response);
                }

            }
        }, error -> {
            Utils.toastException(getActivity(), error);
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {

                return AppConfig.getHeadersForJsonUSER(session, ChatBOXFragment.this);
            }
        };

        jsonObjReq
                .setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");

    }

    /**
     * Parses the response string again, then either reloads the conversation or turns the pending
     * item into a Resend item.
     */
    private void spineResponseData(String response) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(response);

            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jObj, AppController.getAppContext())) {

                //removed from adapter and reload
                reviewsList.remove(addSpinePost);
                mAdapterReviews.removeItem(addSpinePost);
                //then load
                getSpinesData(1, LOAD_REFRESH, null, false, 1);

            } else {

                //display the resubmit options
                reviewsList.remove(addSpinePost);
                mAdapterReviews.removeItem(addSpinePost);

                // The reused model is marked as no longer in progress, given a Resend action and
                // appended with LOAD_REFRESH_SEND.
                addSpinePost.setProgressBar(false);
                addSpinePost.setCalltoaction("Resend");
                AddItemtoAdapter(addSpinePost, LOAD_REFRESH_SEND);
            }

        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, response, jObj);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

//check file picking

        if (requestCode == 7686) {
            if (resultCode == Activity.RESULT_OK) {

                if (data == null) {
                    Utils.doNothing();
                }
            } else {
                Utils.doNothing();
            }
        }
    }

    /**
     * Function to clear Shared Prefferences
     */
    private void clearSharedPreferencesForMedias() {
        // Clears every key in the SelectedCategoriesNames preferences; commit writes synchronously
        // before it returns.
        SharedPreferences pref = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a return from picking images, the selection is applied; otherwise old selections
        // are wiped and the media strip is hidden.
        if (session.IsUserFromPickingImages()){
            //process assignment of media items to list
            processIncomingMediaItems();
        } else {
            //clear shared preferences
            clearSharedPreferencesForMedias();

            mRecyclerMediaItems.setVisibility(View.GONE);
            enterChatView1.setVisibility(View.VISIBLE);
        }

        hideKeyboard();

    }

    /**
     * Builds the POST body from reviewMessage and the given media array, addressed either to a
     * user or to a business.
     */
    private void processAllDataForSending(JSONArray allMediaData) {

        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("message", reviewMessage);
            dataObj.put("media", allMediaData);
            // The receiver depends on the viewed type: "user" sends receiver_user_id, and any
            // other value sends receiver_business_id.
            if (session.getTypeOfBusinessBeingViewed().equals("user")) {
                dataObj.put("receiver_user_id", session.getUserProfileToViewId());
            }else {
                dataObj.put("receiver_business_id", session.getBusinessBeingViewedId());
            }

        } catch (Exception e) {
            // If a put fails, the body is left partly filled and is still submitted below.
            Utils.ignoreException(e);
        }

        Utils.LogI("DATA SUBMIT==>", dataObj);

        submitMessageToBusiness(dataObj);

    }

    private void processIncomingMediaItems() {

        //put the selected items on to the UI
        session.setIsUserFromPickingImages(false);

        mediaItemsList.clear();

        String[] selectedItemsIncoming = getChannelsNamesFromPrefs();

        // The list was just cleared, so this check always passes and the "initialicon" entry
        // always sits at index 0.
        if (mediaItemsList.size() == 0) {
            A_Simple_Name_Model mediaObject = new A_Simple_Name_Model();
           mediaObject.setName("initialicon");
            mediaItemsList.add(mediaObject);
        }

        // Each picked name from preferences is appended after the placeholder, in the order
        // returned.
        for (String incomingItem : selectedItemsIncoming) {
            A_Simple_Name_Model mediaObject = new A_Simple_Name_Model();
            mediaObject.setName(incomingItem);
            mediaItemsList.add(mediaObject);
        }

        //notify change
        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();

        // Size 1 means only the placeholder is present, so the strip stays hidden; two picked
        // names, for example, give size 3 and show it.
        if (mediaItemsList.size() == 1) {
            mRecyclerMediaItems.setVisibility(View.GONE);
            enterChatView1.setVisibility(View.VISIBLE);
        } else {
            mRecyclerMediaItems.setVisibility(View.VISIBLE);
            enterChatView1.setVisibility(View.VISIBLE);
        }

    }

    private void showLoginDialog(String s) {
    }
}
