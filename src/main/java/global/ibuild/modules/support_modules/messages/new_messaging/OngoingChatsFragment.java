/*
 * Shows the signed-in user's ongoing chats, fetched from the server. CreateView binds the views,
 * builds two adapters over two lists and at once requests page 1 with LOAD_DEFAULT;
 * swipe-to-refresh and setUserVisibleHint issue the same request. The first adapter's load-more
 * callback asks again with LOAD_MORE. Each response goes to processBusinessesInNegotiation, which
 * turns every "data" entry into a ChatListModel, routes it through AddAllMessagesToAdapter by load
 * type, and then shows either the second list or an empty-state panel. onResume starts a logging
 * countdown timer and onPause cancels it.
 */
package global.ibuild.modules.support_modules.messages.new_messaging;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.messages.messageslist.MessagesListAppAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OngoingChatsFragment extends IbuildFragment {
    /**
     * Log tag passed to Utils logging and to the timer's tick message.
     */
    private static String TAG = "OngoingChatsFragment";
    private iBUILDTextView mWelcomeMessage, mTextView, mTextView2;
    private ProgressBar mProgressbar;
    private SessionManager session;
    private iBUILDButton btnRefresh;
    private LinearLayout mlinearlayout, overralLayout;
    private ImageView sadimg, nointernetimg;
    /**
     * The single live timer: runnableCheckingListToShow cancels any previous one before starting a
     * new one, and onPause cancels it.
     */
    private CountDownTimer runnableCounter;
    private boolean fragmentOnCreated = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * mRecyclerView is fed by mAdapterMessages and mRecyclerViewTwo by mAdapterNegotiationsTwo;
     * after each response only mRecyclerViewTwo is made visible, and only when it has items.
     */
    private RecyclerView mRecyclerView, mRecyclerViewTwo;
    private LinearLayoutManager mLayoutManager;
    private MessagesListAppAdapter mAdapterMessages, mAdapterNegotiationsTwo;

    /**
     * Backs mAdapterMessages, which receives items for load types 1 and LOAD_MORE.
     */
    private List<DisplayableItem> messagesList = new ArrayList<>();
    /**
     * Backs mAdapterNegotiationsTwo; every parsed chat is appended here, and a good LOAD_DEFAULT
     * response clears it first.
     */
    private List<DisplayableItem> negotiationsTwoList = new ArrayList<>();

    /**
     * Load types: LOAD_DEFAULT (0) replaces the second list, LOAD_MORE (2) appends to the first
     * adapter, and AddAllMessagesToAdapter also handles a literal 1 that inserts at the top.
     */
    private int LOAD_DEFAULT = 0;
    private int LOAD_MORE = 2;
    /**
     * Page counter for load-more, starting at 1 and raised before each request, so the first
     * load-more asks for page 2.
     */
    private int loadMoreNotifications = 1;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_notifications, container, false);

        // The session decides both the endpoint and the request headers in getNegotiations.
        session = SessionManager.session();
        // Bound before the connectivity check below, because showRefreshErrorMessage writes into
        // this view.
        mWelcomeMessage = view.findViewById(R.id.fragment_list_wlcome);

        /*NET CONNECTION DECTECTOR *********************************************/
        // Check if Internet present
        if (!RssConnectionDetector.isConnectingToInternet(view.getContext())) {
            // Internet Connection is not present
            showRefreshErrorMessage("Too bad no internet connection found..", true);
        }
        mProgressbar = view.findViewById(R.id.fragment_list_progressbar);
        btnRefresh = view.findViewById(R.id.fragment_list_refresh);
        sadimg = view.findViewById(R.id.sadimage);
        nointernetimg = view.findViewById(R.id.nointernetimg);
        mTextView = view.findViewById(R.id.fragment_list_inf);
        mTextView2 = view.findViewById(R.id.fragment_list_inf_two);
        overralLayout = view.findViewById(R.id.overrallayout);


        /******************************************************************************************************************/
        //hiding group

        mlinearlayout = view.findViewById(R.id.fragment_list_emptyln);
        // The empty-state panel and refresh button start hidden; the showMLinearInfo helpers
        // reveal them when there is nothing to show or no connection.
        mlinearlayout.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);

        /*set font*/
        Typeface courseFonts = Typeface.createFromAsset(getContext().getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
        // The font is created from the app assets once and shared by the button and both info
        // texts.
        btnRefresh.setTypeface(courseFonts);
        mTextView.setTypeface(courseFonts);
        mTextView2.setTypeface(courseFonts);

        //getting the recycler view
        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        mRecyclerViewTwo = view.findViewById(R.id.my_recycler_view_second_view);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_mainview_fragment_list_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        // A swipe reloads page 1 with LOAD_DEFAULT. The spinner stops as soon as the request is
        // queued, not when it answers, because the call returns before the network reply. Offline,
        // only a toast is shown.
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                getNegotiations(1, LOAD_DEFAULT);
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                Utils.toast(getActivity(), R.string.no_internet_connection_found);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //second view
        mRecyclerViewTwo.setHasFixedSize(true);
        LinearLayoutManager mLayoutManagerTwo = new LinearLayoutManager(view.getContext());
        mRecyclerViewTwo.setLayoutManager(mLayoutManagerTwo);

        // The load-more callback bumps the page counter and requests LOAD_MORE. When offline, the
        // counter is left unchanged, so the next attempt asks for the same page.
        mAdapterMessages = new MessagesListAppAdapter(mRecyclerView, messagesList, () -> {
            if (AppConfig.hasActiveInternetConnection(getContext())) {
                loadMoreNotifications++;
                getNegotiations(loadMoreNotifications, LOAD_MORE);
            } else {
                Utils.toast(getActivity(), R.string.no_internet_connection_found);
            }
        }, getContext());

        // Given an empty callback, so reaching the end of the second list fetches nothing.
        mAdapterNegotiationsTwo = new MessagesListAppAdapter(mRecyclerViewTwo, negotiationsTwoList, () -> {
        }, getContext());

        mProgressbar.setVisibility(View.GONE);
        mlinearlayout.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);

        // The first fetch runs while the view is being created, before the fragment is shown.
        navigateToPageTwo();

        return view;
    }

    private void navigateToPageTwo() {
        getNegotiations(1, LOAD_DEFAULT);
    }

    /**
     * Restarts the timer: it runs for 360,000,000 ms (100 hours) and ticks every 1000 ms. Its only
     * effect is one log line per tick.
     */
    private void runnableCheckingListToShow() {
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
        runnableCounter = new CountDownTimer(360000000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG, "runnableCheckingListToShow - OngoingChatsFragment");
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Acts only once the view exists. When visible and already resumed it only sets the flag; when
     * visible but not resumed it calls loadDefault, which shows the progress bar and fetches page
     * 1. Becoming invisible does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.getView() != null) {
            if (isVisibleToUser && isResumed()) {
                fragmentOnCreated = true;
            } else if (isVisibleToUser) {
                fragmentOnCreated = true;
                loadDefault();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces the timer, so resuming twice never leaves two timers ticking.
        runnableCheckingListToShow();
        if (getUserVisibleHint()) {
        } else {
            Utils.doNothing();
        }
    }

    @Override
    public void onPause() {
        // Cancelled before super.onPause so the tick logging stops while the fragment is not in
        // the foreground.
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
        super.onPause();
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
     * With a connection, the progress bar is shown and page 1 is requested. Offline, the
     * no-internet panel appears with its refresh button, since info is true.
     */
    private void loadDefault() {
        if (AppConfig.hasActiveInternetConnection(getContext())) {
            mProgressbar.setVisibility(View.VISIBLE);
            getNegotiations(1, LOAD_DEFAULT);
        } else {
            mProgressbar.setVisibility(View.GONE);
            showMLinearInfoRefresh(R.string.too_bad_no_internet_connection_found, true);
        }
    }

    /**
     * Builds a GET request with an empty JSON body; the URL depends only on the user type.
     * current_page is used only in the exception report. The response is handed to
     * processBusinessesInNegotiation, while errors are only logged, so the views keep their
     * current state.
     */
    private void getNegotiations(final int current_page, final int loadtype) {
        Map<String, String> params = new HashMap<>();
        // Tag used to cancel the request
        String tag_json_obj = "re_login_social";
        String action_url;

        // Workers and customers get the "userchats" list; every other user type gets
        // "businesschats".
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker || session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            action_url = AppConfig.SERVER() + "messages/?option=userchats";
        } else {
            action_url = AppConfig.SERVER() + "messages/?option=businesschats";
        }

        Utils.LogI("ACTION URL==> ", action_url);
        try {
            // Only the header names are logged, the values may carry credentials
            Utils.LogI("HEADERS==> ", AppConfig.getHeadersForJsonUSER(session, this).keySet());
        } catch (Exception e) {
            // A failure while building headers for the log is reported and skipped, and the
            // request is still sent.
            ExceptionHandler.handleAndContinue(e, this, current_page, loadtype, action_url);
        }
        IbuildJsonObjectRequest relogin = new IbuildJsonObjectRequest(Request.Method.GET, action_url, new JSONObject(params),
                response -> {
                    Utils.LogI(TAG, "Chats data Received: ", response);
                    processBusinessesInNegotiation(response, loadtype);
                }, error -> {
            Utils.LogD(TAG, "Error: " + error.getMessage());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are computed again when Volley asks for them, so they reflect the
                // session at send time.
                return AppConfig.getHeadersForJsonUSER(session, OngoingChatsFragment.this);
            }
        };

        // Adding request to request queue
        relogin.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1f));
        // The tag lets the queue cancel this request by name. The retry policy above uses a 0 ms
        // initial timeout, at most one retry and a backoff multiplier of 1.
        AppController.getInstance().addToRequestQueue(relogin, tag_json_obj);
    }

    /**
     * Only a response that AppConfig accepts is parsed; otherwise the empty-state panel is shown.
     * Visibility is settled at the end from negotiationsTwoList's size, so after a rejected
     * response any items from earlier loads are still counted.
     */
    private void processBusinessesInNegotiation(JSONObject rawdata, final int loadType) {
        Exception exc = null;
        try {
            if (AppConfig.isResponseGoodToProceed(rawdata.toString(), getActivity())) {
                /*-------------------------------------------------------------
                 * -  here we flush only if loadtype is zero
                 * ------------------------------------------------------------*/
                if (loadType == LOAD_DEFAULT) {
                    // LOAD_DEFAULT clears both the list and the adapter and hides the view until
                    // items arrive, so a refresh replaces rather than duplicates.
                    negotiationsTwoList.clear();
                    mAdapterNegotiationsTwo.resetItems(negotiationsTwoList);
                    mRecyclerViewTwo.setVisibility(View.GONE);
                }
                if (loadType == LOAD_MORE) {
                    // For LOAD_MORE a null entry is removed from the second adapter before new
                    // items are added.
                    mAdapterNegotiationsTwo.removeItem(null);
                }
                /*-------------------------------------------------------------
                 * -  here we decode the data if any found
                 * ------------------------------------------------------------*/
                JSONArray highlightsarray = rawdata.optJSONArray("data");
                // A missing or non-array "data" parses nothing, which leads to the empty-state
                // branch below when the list is empty.
                if (highlightsarray != null) {
                    /*i represents each chat*/
                    for (int i = 0; i < highlightsarray.length(); i++) {
                        JSONObject datum = null;
                        try {
                            datum = highlightsarray.getJSONObject(i);
                            ChatListModel added = new ChatListModel();
                            // Absent string keys become "" and absent ids become null before
                            // wrapping, so partial entries still produce a model.
                            added.setBusiness_avatar(AppConfig.getStringDataIfKeyExists(datum, "business_avatar", ""));
                            added.setBusiness_id(ID.Business.wrap(AppConfig.getIntegerDataIfKeyExists(datum, "business_id", null)));
                            added.setBusiness_name(AppConfig.getStringDataIfKeyExists(datum, "business_name", ""));

                            added.setUser_avatar(AppConfig.getStringDataIfKeyExists(datum, "user_avatar", ""));
                            added.setUser_first_name(AppConfig.getStringDataIfKeyExists(datum, "user_first_name", ""));
                            added.setUser_id(ID.User.wrap(AppConfig.getIntegerDataIfKeyExists(datum, "user_id", null)));
                            added.setUser_last_name(AppConfig.getStringDataIfKeyExists(datum, "user_last_name", ""));
                            added.setUser_surname(AppConfig.getStringDataIfKeyExists(datum, "user_surname", ""));

                            added.setSession(AppConfig.getStringDataIfKeyExists(datum, "session", ""));
                            negotiationsTwoList.add(added);
                            // Each model goes both into negotiationsTwoList and through the
                            // load-type router. For example, three entries under LOAD_DEFAULT add
                            // three items to the second adapter, and the size check below then
                            // shows mRecyclerViewTwo.
                            AddAllMessagesToAdapter(added, loadType);

                            Utils.LogI("ADDING=> ", added + "-- " + i);
                        } catch (Exception e) {
                            // A bad entry is reported and skipped, and the loop continues with the
                            // next index. hidePDialog also hides the empty panel and the spinners.
                            exc = e;
                            ExceptionHandler.handleAndContinue(exc, AppController.getAppContext(),
                                    this, loadType, rawdata, highlightsarray, i, datum);
                            hidePDialog();
                        }
                    }
                }
            } else {
                showMLinearInfoFollowTopics(R.string.no_requests_found, true, "", true);
            }
        } catch (Exception e) {
            exc = e;
            ExceptionHandler.handleAndContinue(exc, AppController.getAppContext(), this, loadType);
            hidePDialog();
        }

        // With items, the second list is shown (animated on capable devices) and the first is
        // hidden. With none, both are hidden and the "no requests" panel appears.
        if (negotiationsTwoList.size() > 0) {
            //Animation
            if (AppConfig.isDeviceStrongEnough()) {
                Utils.beginDelayedTransition(overralLayout);
            }
            mRecyclerViewTwo.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mRecyclerViewTwo.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            showMLinearInfoFollowTopics(R.string.no_requests_found, true, "", true);
        }
    }


    /**
     * Routes one item by load type and hides the empty panel first, since any item means there is
     * content. LOAD_MORE appends to the first adapter; the scroll position it reads there is only
     * logged.
     */
    private void AddAllMessagesToAdapter(DisplayableItem addItem, int loadType) {
        //Add data to the adapter
        mlinearlayout.setVisibility(View.GONE);
        if (loadType == LOAD_MORE) {
            int position = 0;
            mAdapterMessages.addItem(addItem);
            if (mLayoutManager != null) {
                position = mLayoutManager.findFirstVisibleItemPosition();
                View firstItemView = mLayoutManager.getChildAt(0);
                int top = (firstItemView == null) ? 0 : (firstItemView.getTop() - mLayoutManager.getPaddingTop());
                Utils.LogD("TAG", "visible position ", " ", position);
            }
        }

        if (loadType == LOAD_DEFAULT) {
            // The adapter is re-attached for every item. This is harmless for an adapter already
            // attached and makes sure the view is bound on the first item.
            mAdapterNegotiationsTwo.addItem(addItem);
            mRecyclerViewTwo.setAdapter(mAdapterNegotiationsTwo);
            mRecyclerViewTwo.setVisibility(View.VISIBLE);
        }

        // Type 1 inserts at the top of the first list and keeps the view anchored. It reads the
        // first visible position and that row's top minus padding; for example, row 4 sitting 30
        // px above the padding gives scrollToPositionWithOffset(4, -30).
        if (loadType == 1) { //here the get top section is waht matters
            /** Here we set the position to retain when loading more data **/
            int position = 0;
            int top = 0;
            mAdapterMessages.addItem(0, addItem);
            mRecyclerView.setAdapter(mAdapterMessages);
            mRecyclerView.setVisibility(View.VISIBLE);
            if (mLayoutManager != null) {
                position = mLayoutManager.findFirstVisibleItemPosition();
                View firstItemView = mLayoutManager.getChildAt(0);
                top = (firstItemView == null) ? 0 : (firstItemView.getTop() - mLayoutManager.getPaddingTop());
                Utils.LogD("TAG", "visible position ", " ", position);
            }
            mLayoutManager.scrollToPositionWithOffset(position, top);
        }
    }

    /**
     * Renders msg as HTML in the welcome banner. With timer set, a Handler on the calling thread's
     * looper hides it again 1500 ms later.
     */
    private void showRefreshErrorMessage(final String msg, final boolean timer) {

        mWelcomeMessage.setText(Html.fromHtml(msg));
        mWelcomeMessage.setVisibility(View.VISIBLE);
        if (timer) {
            new Handler().postDelayed(() -> {
                // This method will be executed once the timer is over
                Utils.LogE("Ptah", "hide error");
                mWelcomeMessage.setVisibility(View.GONE);

            }, 1500);
        }
    }

    /**
     * Shows the empty-state panel with the sad image and no refresh button. info false swaps the
     * main text, and info2 false swaps it again, so info2's text wins when both are false. The
     * callers shown pass true and "", leaving the second text blank.
     */
    @SuppressWarnings("SameParameterValue")
    private void showMLinearInfoFollowTopics(final int msg, final boolean info, final String msg2, final boolean info2) {
        mTextView.setText(msg);
        mTextView2.setText(Html.fromHtml(msg2));
        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.VISIBLE);

        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.VISIBLE);
        nointernetimg.setVisibility(View.GONE);
        btnRefresh.setVisibility(View.GONE);
        if (!info) {
            mTextView.setText(R.string.no_eating_joins_found);
            btnRefresh.setVisibility(View.GONE);
        }
        if (!info2) {
            mTextView.setText(R.string.or_start_a_new_thread_);
            btnRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the no-connection panel with the refresh button and hides the second text. With info
     * false the text changes and the button is hidden again.
     */
    @SuppressWarnings("SameParameterValue")
    private void showMLinearInfoRefresh(final int msg, final boolean info) {
        mTextView.setText(msg);

        mTextView.setVisibility(View.VISIBLE);
        mTextView2.setVisibility(View.GONE);

        mlinearlayout.setVisibility(View.VISIBLE);
        sadimg.setVisibility(View.GONE);
        nointernetimg.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        if (!info) {
            mTextView.setText(R.string.too_bad_no_internet_connection_found___);
            btnRefresh.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the spinner, empty panel and progress bar as the fragment is destroyed.
        hidePDialog();

    }

    /**
     * Shared reset used after parse failures and on destroy. It touches only views, so those views
     * must already be bound.
     */
    private void hidePDialog() {
        mSwipeRefreshLayout.setRefreshing(false);
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }
}
