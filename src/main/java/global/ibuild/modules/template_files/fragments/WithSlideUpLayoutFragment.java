/*
 * Builds a list screen with a swipe-to-refresh RecyclerView, empty-state views, a transient
 * message banner and a sliding-up panel. CreateView detaches any earlier view, inflates the
 * layout, wires the list and its load-more callback, and puts the screen in its loading state. It
 * then configures the panel through setUpSlideUpLayout, starts a long ticking timer and calls
 * loadData. The timer lives in runnableCounter, which onPause cancels, and the panel sits in a
 * static field that its click listener reads. onDestroy resets the loading indicators through
 * views found in CreateView, so CreateView must have run first.
 */
package global.ibuild.modules.template_files.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.SlidingUpPanelLayout;
import global.ibuild.modules.template_files.adapters.AppAdapterTemplate;

import java.util.ArrayList;
import java.util.List;

public class WithSlideUpLayoutFragment extends IbuildFragment {

    /**
     * Class simple name, used as the log tag on every timer tick.
     */
    private static final String TAG = WithSlideUpLayoutFragment.class.getSimpleName();
    private LinearLayout mlinearlayout;
    private View mView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private iBUILDTextView mWelcomeMessage;
    private CountDownTimer runnableCounter;

    /**
     * Static, so every instance shares it; each setUpSlideUpLayout call replaces it, and the
     * collapse click listener acts on whichever panel was stored last.
     */
    private static SlidingUpPanelLayout mLayout;

    /**
     * Backing list handed to the adapter; it starts empty.
     */
    private List<DisplayableItem> itemsListMain = new ArrayList<>();
    private ProgressBar mProgressbar;

    /**
     * Page counter for load-more: it starts at 1 and rises by one each time the adapter's callback
     * runs with a connection, so after two such calls it is 3.
     */
    private int loadMoreItems = 1;


    @Override
    public View CreateView( LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        // When CreateView runs again, the view from the last call may still be attached, so it is
        // removed from its parent before a new one is inflated, because a view can belong to only
        // one parent.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        // An InflateException is swallowed, which leaves mView at its earlier value (null on the
        // first call) for the lookups below.
        try {
            mView = inflater.inflate(R.layout.fragment_list_with_slideup_template, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }


        SessionManager.session();

        //fragment welcome message
        mWelcomeMessage = mView.findViewById(R.id.fragment_list_wlcome);

        // recycler view progressbar
        mProgressbar = mView.findViewById(R.id.fragment_list_progressbar);
        iBUILDButton mrefresh = mView.findViewById(R.id.fragment_list_refresh);
        ImageView mSadImage = mView.findViewById(R.id.sadimage);
        ImageView mInternetImage = mView.findViewById(R.id.nointernetimg);
        iBUILDTextView mInfo = mView.findViewById(R.id.fragment_list_inf);
        iBUILDTextView mInfo_two = mView.findViewById(R.id.fragment_list_inf_two);
        mlinearlayout = mView.findViewById(R.id.fragment_list_emptyln);
        // The empty-state block and its refresh button start hidden.
        mlinearlayout.setVisibility(View.GONE);
        mrefresh.setVisibility(View.GONE);

        RecyclerView recyclerView = mView.findViewById(R.id.my_recycler_view);

        //swipe refresh layout
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mainview_fragment_list_layout);
        // The spinner colours alternate between the primary colour and maroon.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_white);
        Utils.setOnRefreshListener(mSwipeRefreshLayout, () -> {

        });


        mrefresh.setOnClickListener(new IbuildClickListener(this, mrefresh) {
            @Override
            public void Click(View v) {

            }
        });

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mView.getContext()));

            // The adapter gets the RecyclerView, the item list and a load-more callback. With a
            // connection the callback only bumps the page counter; without one it shows the
            // connection message with the timer flag set, so the banner hides itself 1500 ms
            // later.
            new AppAdapterTemplate(recyclerView, itemsListMain, () -> {

                if (AppConfig.hasActiveInternetConnection(getContext())) {


                    loadMoreItems++;

                } else {
                    showRefreshErrorMessage("Kindly check your internet connection..", true);
                }
            }, getContext(), getActivity());

        // Loading state: spinner visible, empty state hidden, list visible; hidePDialog later
        // hides the spinner.
        mProgressbar.setVisibility(View.VISIBLE);
        mlinearlayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        //set up slide up layout
        setUpSlideUpLayout(mView);

        // Restarts the ticking timer on each CreateView; onPause cancels it.
        runnableShowingSlideUpIfNecessary();


        loadData();

        return mView;
    }
    // **********************************************
    //                              SETTING UP THE SLIDE UP LAYOUT
    // **********************************************
    private void setUpSlideUpLayout(View v){
            // Kept in the static field, which the click listener below reads at click time.
            mLayout = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);
            ProgressBar ProgressbarSlideUp = v.findViewById(R.id.orders_slideup_progressbar);
            LinearLayout dragView = (LinearLayout) v.findViewById(R.id.dragView);
            LinearLayout main_title_layout = (LinearLayout) v.findViewById(R.id.main_title_layout);
            LinearLayout subtitles_layout = (LinearLayout) v.findViewById(R.id.subtitles_layout);
            iBUILDButton main_title = (iBUILDButton) v.findViewById(R.id.main_title);
            iBUILDButton main_title_two = (iBUILDButton) v.findViewById(R.id.main_title_two);
            // The second title, the orders block and the panel's empty-state views all start
            // hidden.
            main_title_two.setVisibility(View.GONE);
            iBUILDButton view_orders = v.findViewById(R.id.view_orders);
            iBUILDButton viewmore = v.findViewById(R.id.viewmore);
            LinearLayout slide_up_orders_layout = v.findViewById(R.id.orders_slideup_layout);
            slide_up_orders_layout.setVisibility(View.GONE);

            LinearLayout mlinearlayoutSlideUp = v.findViewById(R.id.slideup_fragment_list_emptyln);
            iBUILDButton mrefreshSlideUpEmpty = v.findViewById(R.id.slideup_fragment_list_refresh);
            ImageView SadImageSlideUp = v.findViewById(R.id.slideup_sadimage);
            ImageView InternetImageSlideUp = v.findViewById(R.id.slideup_nointernetimg);
            iBUILDTextView InfoSlideUp = v.findViewById(R.id.slideup_fragment_list_inf);
            iBUILDTextView InfoSlideUp_two = v.findViewById(R.id.slideup_fragment_list_inf_two);

            mlinearlayoutSlideUp.setVisibility(View.GONE);
            mrefreshSlideUpEmpty.setVisibility(View.GONE);

            mLayout.setAnchorPoint(0.8F);

            // The three state checks are independent ifs; any state other than COLLAPSED, HIDDEN
            // or EXPANDED matches none of them.
            mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    if(newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)){
                        Utils.doNothing();
                    }
                    if(newState.equals(SlidingUpPanelLayout.PanelState.HIDDEN)){
                        Utils.doNothing();
                    }
                    if(newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
                        Utils.doNothing();
                    }
                }
            });

            // A click delivered through setFadeOnClickListener collapses the panel held in the
            // static mLayout, which is the one set by the latest setUpSlideUpLayout call.
            mLayout.setFadeOnClickListener(new IbuildClickListener(this, mLayout) {
                @Override
                public void Click(View v) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            });

            // Shows the drag handle and the single main title, while the subtitle row stays
            // hidden.
            dragView.setVisibility(View.VISIBLE);
            //SET TITLES
            main_title.setText(R.string.set_the_title_of_the_slide_up_layout_here);
            main_title.setVisibility(View.VISIBLE);
            main_title_layout.setVisibility(View.VISIBLE);
            subtitles_layout.setVisibility(View.GONE);

            //set fonts
            Typeface font = AppConfig.getAppFont(getActivity());
            mrefreshSlideUpEmpty.setTypeface(font);
            view_orders.setTypeface(font);
            viewmore.setTypeface(font);
            main_title.setTypeface(font);
            main_title_two.setTypeface(font);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    // **********************************************
    //                              PAUSE
    // **********************************************
    @Override
    public void onPause() {

        // Stops the timer while paused; the null check covers a pause before CreateView has
        // started it.
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
        super.onPause();
    }


    // **********************************************
    //                              SHOWING ERROR MESSAGES
    // **********************************************

    private void showRefreshErrorMessage(final String msg, final boolean timer) {

        // The message is parsed as HTML, so tags in msg render as styling rather than as text.
        mWelcomeMessage.setText(Html.fromHtml(msg));

            mWelcomeMessage.setVisibility(View.VISIBLE);
        // hide the message again after a short delay
        if (timer) {
            new Handler().postDelayed(
                    () -> {
                        Utils.LogE("Ptah", "hide error");
                        mWelcomeMessage.setVisibility(View.GONE);

                    }, 1500);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the refresh spinner, empty state and progress bar; these fields are assigned in
        // CreateView.
        hidePDialog();
    }

    private void hidePDialog() {

        mSwipeRefreshLayout.setRefreshing(false);
        mlinearlayout.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);

    }
    // **********************************************
    //                              RUNNABLE
    // **********************************************
    // SHOW SLIDE UP LAYOUT
    private void  runnableShowingSlideUpIfNecessary(){

        // Cancels any earlier timer so repeated calls never leave two running.
        if(runnableCounter != null) {runnableCounter.cancel();}
        // 360,000,000 ms is 100 hours (360,000,000 / 3,600,000), ticking every 1000 ms; each tick
        // only logs, and onFinish does nothing.
        runnableCounter = new CountDownTimer(360000000L, 1000) {

            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG,"runnableShowingSlideUpIfNecessary - " + TAG);

            }

            public void onFinish() {
            }

        }.start();
    }

    // LOAD THE DATA
    private void loadData(){


    }

}
