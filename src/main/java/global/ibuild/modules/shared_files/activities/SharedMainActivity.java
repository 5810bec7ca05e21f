/*
 * Hosts many app screens in one activity: an ActivityName read from the launching intent picks the
 * screen, and that value drives the toolbar title, whether a two-tab ViewPager or a single page
 * with a hidden tab strip is built through SharedPagerAdapter, the label and target of the
 * floating button, and what the back key does. onCreate wires the toolbar, navigation drawer and
 * pager, then calls handleVisibilityAndOnClickForFloatingButton. onResume starts a CountDownTimer
 * that repeats that call every five seconds, so the button follows the page the user has swiped
 * to, and onPause cancels it. Most navigation goes through openActivity, which starts a fresh
 * instance of this same activity with a different name extra, so screens stack as separate
 * instances. Several fields are static and are pointed at the front instance in onCreate and
 * onResume.
 */
package global.ibuild.modules.shared_files.activities;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.libraries.enums.WalletAccessPurpose;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.main_files.forms.job_creation.JobCreationActivity;
import global.ibuild.modules.main_files.general.AboutUsActivity;
import global.ibuild.modules.main_files.general.ConfigDialog;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.adapters.SharedPagerAdapter;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;

/**
 * Extends IbuildLocatingAppCompatActivity, from which it uses members not declared here: the
 * context field, displayDialogueShareReferralCode and genericOnKeyDown.
 */
public class SharedMainActivity extends IbuildLocatingAppCompatActivity {
    private static final String TAG = SharedMainActivity.class.getSimpleName();

    /**
     * Static, so it holds the title view of whichever instance ran onCreate last; onResume does
     * not reassign it, unlike the floating button layouts.
     */
    public static iBUILDTextView toolBarCustomTitle;

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab index and
     * onRestoreInstanceState reads it back.
     */
    private static String TAB_POSITION_INSTANCE = "POSITION_INSTANCE";
    /**
     * Static reference to an instance of this activity; set in onCreate and again in onResume so
     * the drawer listener and openActivity use the instance currently in front.
     */
    public static Context mContext;
    private DrawerLayout mDrawerLayout;
    private SessionManager session;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Static handles to the primary and secondary floating button rows; onResume finds them again
     * so they point at the resumed instance's views rather than an older instance's.
     */
    public static LinearLayout floatingButtonLayout;
    public static LinearLayout floatingButtonLayoutTwoLeft;
    private TimePickerDialog timePicker;
    private ActivityName nameOfActivity;
    private iBUILDTextView floatingButtonText;
    /**
     * The running refresh timer, kept so a new start in onResume or a pause can cancel the
     * previous one.
     */
    private CountDownTimer runnableCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws; the overlay feature lets the action bar draw over the layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        AppCrashTracker.init(this, SharedMainActivity.class);
        setContentView(R.layout.activity_shared);
        // ADJUST_PAN shifts the window to keep the focused field visible when the keyboard opens,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        session = SessionManager.session();
        Intent intent = getIntent();
        mContext = this;
        // nameOfActivity belongs to this instance and decides what the title, tabs, floating
        // button and back key do for it. Almost every branch below reads it.
        nameOfActivity = Utils.getIntentActivityName(intent, ExtrasTag.name);

        try{
            // When pre-release feature 1 is off, the screen name is written under
            // sharedActivity/<name> in the Firebase Realtime Database; any exception, including
            // one from a null name, is swallowed so it cannot stop the screen from opening.
            if(session.enablePreReleaseFeature(1) == false) {
                FirebaseDatabase.getInstance().getReference().child("sharedActivity").child(nameOfActivity.toString()).setValue(nameOfActivity);
            }
        } catch (Exception e){
            Utils.ignoreException(e);
        }

        // Android Tool bar Support Set
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // The title starts as the localized screen name, and four screens then replace it with
            // a name held in the session, e.g. the job-specific view shows the job being viewed
            // instead of a generic label.
            toolBarCustomTitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_title);
            iBUILDTextView toolBarCustomSubtitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_subtitle);

            toolBarCustomTitle.setText(nameOfActivity.localize(context));
            if(nameOfActivity == ActivityName.MILESTONE_SPECIFIC_VIEW_ACTIVITY_NAME_ALL) {
                toolBarCustomTitle.setText(session.getMilestoneBeingViewed_NAME());
            }
            if(nameOfActivity == ActivityName.JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL) {
                toolBarCustomTitle.setText(session.getJobBeingViewed_NAME());
            }
            if(nameOfActivity == ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC) {
                toolBarCustomTitle.setText(session.getBusinessBeingViewedName());
            }
            if(nameOfActivity == ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR) {
                toolBarCustomTitle.setText(session.getBusinessBeingViewedName());
            }
            // Two lines let long session-supplied names wrap; the subtitle view is not used by
            // this activity and is hidden.
            toolBarCustomTitle.setMaxLines(2);
            toolBarCustomTitle.setTypeface(AppConfig.getAppFont(this));
            toolBarCustomSubtitle.setVisibility(View.GONE);
        }

        // central progress loader
        ProgressDialog centralPD = new ProgressDialog(this);
        centralPD.setCancelable(false);

        // navigation drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final NavigationView navItemMenu = (NavigationView) findViewById(R.id.navigation_view);

        floatingButtonLayout = (LinearLayout) SharedMainActivity.this.findViewById(R.id.proceed_layout);
        floatingButtonText = (iBUILDTextView) SharedMainActivity.this.findViewById(R.id.proceedbutton);
        floatingButtonText.setTypeface(AppConfig.getAppFont(this));

        final FrameLayout containerLayout = (FrameLayout) this.findViewById(R.id.container);

        floatingButtonLayoutTwoLeft = (LinearLayout) this.findViewById(R.id.proceed_layout_two);
        iBUILDTextView floatingButtonTextTwoLeft = (iBUILDTextView) SharedMainActivity.this.findViewById(R.id.proceedbutton_two);
        floatingButtonTextTwoLeft.setTypeface(AppConfig.getAppFont(this));

        // apply font to navbar
        Menu menu = navItemMenu.getMenu();
        // Walks each top-level navigation item and, one level down, each item of its sub-menu,
        // passing every one with the app font to applyFontToMenuItem; deeper nesting is not
        // visited.
        for (int i=0;i<menu.size();i++) {
            MenuItem mi = menu.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu!=null && subMenu.size() >0 ) {
                for (int j=0; j <subMenu.size();j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, AppConfig.getAppFont(AppController.getAppContext()));
                }
            }

            applyFontToMenuItem(mi, AppConfig.getAppFont(AppController.getAppContext()));
        }

        // Handles drawer taps by flipping the item's checked state, closing the drawer, then
        // matching the item title against string resources in order. The first matching branch
        // wins, and a title that matches none shows a coming-soon toast.
        navItemMenu.setNavigationItemSelectedListener(menuItem -> {
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
            } else {
                menuItem.setChecked(true);
            }
            mDrawerLayout.closeDrawers();

            // Matching is by the item's visible title, trimmed, rather than by its menu id.
            String menuName = menuItem.getTitle().toString().trim();
            Utils.LogD("**menuLog****", menuName);

            // Switches the session to the customer user type, restarts this activity with tab 0
            // and no name extra, then finishes so the screen opened under the old role is gone.
            if (Utils.textMatches(mContext, menuName ,R.string.view_as_customer)) {
                session.setUserTypeCurrentlyLoggedIn(AppConfig.customer);
                Intent mainActIntent = Utils.Intent(this, SharedMainActivity.class);
                Utils.putIntentExtra(mainActIntent, ExtrasTag.tabId, 0);
                Utils.startActivity(this, mainActIntent);
                finish();

            } else if (Utils.textMatches(mContext, menuName ,R.string.switch_accounts)) {
                // Opens the account switcher as a new instance and finishes this one; back from
                // the switcher goes to the dashboard, see onBackPressed.
                Intent mainActIntent = Utils.Intent(this, SharedMainActivity.class);
                Utils.putIntentExtra(mainActIntent, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                Utils.startActivity(this, mainActIntent);
                finish();

            } else if (Utils.textMatches(mContext, menuName ,R.string.start_new_project)) {
                Intent creatingProjectActivity = Utils.Intent(this, CreatingProjectActivity.class);
                Utils.putIntentShowingFragmentType(creatingProjectActivity, ShowingFragmentType.all);
                Utils.startActivity(this, creatingProjectActivity);
                finish();

            } else if (Utils.textMatches(mContext, menuName ,R.string.staff)) {
                Intent mainActIntent = Utils.Intent(this, SharedMainActivity.class);
                Utils.putIntentExtra(mainActIntent, ExtrasTag.name, ActivityName.ALL_STAFF_ACTIVITY_NAME);
                Utils.startActivity(this, mainActIntent);
                finish();

            }else if (Utils.textMatches(mContext, menuName ,R.string.switch_environment)) {
                // Opens the environment configuration screen and finishes this one.
                Intent mainActIntent = Utils.Intent(this, ConfigDialog.class);
                Utils.startActivity(this, mainActIntent);
                finish();

            } else if (Utils.textMatches(mContext, menuName ,R.string.financing)) {
                // Financing and chats open new instances without finishing, so back returns to
                // this screen.
                Intent mainActIntent = Utils.Intent(this, SharedMainActivity.class);
                Utils.putIntentExtra(mainActIntent, ExtrasTag.name, ActivityName.MAIN_LOANS_PAGE);
                Utils.startActivity(this, mainActIntent);

            } else if (Utils.textMatches(mContext, menuName ,R.string.building_plans)) {
                // Building plans, workers, open bids, quotation requests and jobs match a branch
                // that does nothing, which keeps them out of the coming-soon toast.
                Utils.doNothing(this);

            } else if (Utils.textMatches(mContext, menuName ,R.string.workers)) {
                Utils.doNothing(this);

            } else if (Utils.textMatches(mContext, menuName ,R.string.open_bids)) {
                Utils.doNothing(this);

            } else if (Utils.textMatches(mContext, menuName ,R.string.switch_accounts)) {
                Intent mainActIntent = Utils.Intent(this, SharedMainActivity.class);
                Utils.putIntentExtra(mainActIntent, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                Utils.startActivity(this, mainActIntent);
                finish();

            } else if (Utils.textMatches(mContext, menuName ,R.string.chats)) {
                Intent mainActIntent = Utils.Intent(this, SharedMainActivity.class);
                Utils.putIntentExtra(mainActIntent, ExtrasTag.name, ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME);
                Utils.startActivity(this, mainActIntent);

            } else if (Utils.textMatches(mContext, menuName ,R.string.quotation_requests)) {
                Utils.doNothing(this);

            } else if (Utils.textMatches(mContext, menuName ,R.string.jobs)) {
                Utils.doNothing(this);

            } else if (Utils.textMatches(mContext, menuName ,R.string.info)) {
                // The about screen opens with a fade transition, and this screen stays on the
                // stack.
                Utils.startActivity(this, Utils.Intent(getApplicationContext(), AboutUsActivity.class));
                overridePendingTransition(R.anim.fadein_activity_animation, R.anim.fadeout_activity_animation);

            } else if (Utils.textMatches(mContext, menuName ,R.string.share_referral_code)) {
                // Passes the welcome_back_to_ibuild string as the code and
                // share_referral_description as the text to the inherited share dialog.
                String referralCode = getString(R.string.welcome_back_to_ibuild);
                displayDialogueShareReferralCode(referralCode, getString(R.string.share_referral_description), mContext);

            } else if (Utils.textMatches(mContext, menuName ,R.string.invite_friends)) {
                try {
                    // Builds a plain-text ACTION_SEND intent wrapped in a chooser; any failure
                    // while starting it, such as no app able to share, is ignored, so the tap
                    // simply does nothing.
                    Intent shareIntent = Utils.Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey there!\nTry out the iBuild app, your number 1 marketplace for any construction needs.\n|Empowering You To Build|");
                    Utils.startActivity(this, Intent.createChooser(shareIntent, context.getString(R.string.share_through_)));
                }catch(Exception e){
                    Utils.ignoreException(e);
                }

            } else if (Utils.textMatches(mContext, menuName ,R.string.logout)) {
                // Logout asks for confirmation first; see initiateLogout.
                initiateLogout();

            } else {
                Utils.toast(this, R.string.coming_soon);
            }

            return true;
        });

        // Fills the drawer header from the session: username, full name and build info from
        // ExceptionHandler, all in the app font.
        View header = navItemMenu.getHeaderView(0);
        iBUILDTextView tv = (iBUILDTextView) header.findViewById(R.id.nav_header_username);
        tv.setText(session.getUsername());

        iBUILDTextView tv2 = (iBUILDTextView) header.findViewById(R.id.email);

        tv.setTypeface(AppConfig.getAppFont(this));
        tv2.setTypeface(AppConfig.getAppFont(this));

        iBUILDTextView buildversioninfo = (iBUILDTextView) header.findViewById(R.id.build_info);
        buildversioninfo.setText(ExceptionHandler.getBuildInfo(this));
        buildversioninfo.setVisibility(View.VISIBLE);

        // A null or empty full name shows nothing; otherwise every occurrence of the text null is
        // removed, so a stored value of "null null" shows as a single space.
        if (session.getFullname() == null || session.getFullname().equals("")) {
            tv2.setText("");
        } else {
            tv2.setText(session.getFullname().replace("null", ""));
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_home);
        // Ten screen names get a visible fixed tab strip with two tabs whose titles depend on the
        // name; every other name falls to the single-page branch below, which runs only when a
        // toolbar exists.
        if (nameOfActivity == ActivityName.QUOTATIONS_VIEW_ACTIVITY_NAME || nameOfActivity == ActivityName.BIDS_VIEW_ACTIVITY_NAME ||
                nameOfActivity == ActivityName.MAIN_LOANS_PAGE || nameOfActivity == ActivityName.SUPPLIES_VIEW_ACTIVITY_NAME ||
                nameOfActivity == ActivityName.PLANS_VIEW_ACTIVITY_NAME || nameOfActivity == ActivityName.CART_VIEW_ACTIVITY_NAME ||
                nameOfActivity == ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR || nameOfActivity == ActivityName.GALLERY_VIEW_ACTIVITY_NAME ||
                nameOfActivity == ActivityName.REQUEST_LOANS_DOUBLE_PAGE || nameOfActivity == ActivityName.BUY_PLANS_VIEW_ACTIVITY_NAME) {

            tabLayout = (TabLayout) this.findViewById(R.id.tabs);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            // Create an adapter that knows which fragment should be shown on each page
            ArrayList<String> tabTitles = new ArrayList<String>();
            // Make 2 sub taps if the required condition has been met

            if(nameOfActivity == ActivityName.QUOTATIONS_VIEW_ACTIVITY_NAME) {
                // Titles are added in page order, so the first title names the page that
                // isFragmentVisible(0) checks; e.g. on the loans page, page 0 is Requests and page
                // 1 is Current Loans.
                tabTitles.add("Requests");
                tabTitles.add(getString(R.string.quotations));

            } else if(nameOfActivity == ActivityName.BIDS_VIEW_ACTIVITY_NAME) {
                tabTitles.add("Open Bids");
                tabTitles.add(getString(R.string.quotations));

            } else if(nameOfActivity == ActivityName.MAIN_LOANS_PAGE) {
                tabTitles.add("Requests");
                tabTitles.add("Current Loans");

            } else if(nameOfActivity == ActivityName.SUPPLIES_VIEW_ACTIVITY_NAME) {
                tabTitles.add("Open Bids");
                tabTitles.add("Orders");

            } else if(nameOfActivity == ActivityName.PLANS_VIEW_ACTIVITY_NAME) {
                tabTitles.add("My Plans");
                tabTitles.add("Purchased Plans");

            } else if(nameOfActivity == ActivityName.GALLERY_VIEW_ACTIVITY_NAME) {
                tabTitles.add("Images");
                tabTitles.add("Videos");

            } else if(nameOfActivity == ActivityName.BUY_PLANS_VIEW_ACTIVITY_NAME) {
                tabTitles.add("All Plans");
                tabTitles.add("Architects");

            } else if(nameOfActivity == ActivityName.REQUEST_LOANS_DOUBLE_PAGE) {
                tabTitles.add("Products");
                tabTitles.add("Lenders");

            } else if(nameOfActivity == ActivityName.CART_VIEW_ACTIVITY_NAME) {
                tabTitles.add("Cart");
                tabTitles.add("Orders");

            } else if(nameOfActivity == ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR) {
                tabTitles.add("Today");
                tabTitles.add("Timesheet");

            } else if(nameOfActivity == ActivityName.WORKERS_VIEW_ACTIVITY_NAME) {
                tabTitles.add("Open Jobs");

            }

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // A limit of 2 keeps up to two pages on each side of the current one alive, so on
            // these two-tab screens both fragments stay created while the user swipes.
            viewPager.setOffscreenPageLimit(2);

            // The adapter gets the tab titles, the enum constant's name as a string (null when no
            // name was resolved) and the whole intent extras bundle as fragment arguments.
            final SharedPagerAdapter adapter = new SharedPagerAdapter(getSupportFragmentManager(), tabTitles, getApplicationContext(),
                    nameOfActivity != null ? nameOfActivity.name() : null, getFragmentArguments());
            viewPager.setAdapter(adapter);
            // Starts on the first tab; setupWithViewPager then builds the tabs from the adapter's
            // page titles and keeps tab selection and swiping in sync.
            viewPager.setCurrentItem(0, true);
            tabLayout.setupWithViewPager(viewPager);

        } else if (toolbar != null) {
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);
            // Screens without tabs still use the pager, with one placeholder title and a hidden
            // tab strip; the toolbar's scroll flags were just cleared so it no longer scrolls away
            // with the content.
            ArrayList<String> tabTitles = new ArrayList<String>();
            tabTitles.add("tabTitle");
            TabLayout mTabs = (TabLayout) this.findViewById(R.id.tabs);
            // Assigned to the field so onSaveInstanceState can read the selected position on these
            // screens too.
            this.tabLayout = mTabs;
            mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
            mTabs.setVisibility(View.GONE);

            // Find the view pager that will allow the user to swipe between fragments
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // One offscreen page is enough because only one title is supplied.
            viewPager.setOffscreenPageLimit(1);

            // Create an adapter that knows which fragment should be shown on each page
            final SharedPagerAdapter adapter = new SharedPagerAdapter(getSupportFragmentManager(), tabTitles, getApplicationContext(),
                    nameOfActivity != null ? nameOfActivity.name() : null, getFragmentArguments());

            // Set the adapter onto the view pager
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(1, true);
            // Give the TabLayout the ViewPager
            mTabs.setupWithViewPager(viewPager);
        }

        // hide the app bar on the success page
        if (ActivityName.SUCCESS_PAGE == nameOfActivity) {
            // The success page hides the whole app bar; the null check covers layouts without
            // appbar_home.
            if (appBarLayout != null) {
                appBarLayout.setVisibility(View.GONE);
            }
        }

        // Sets the floating button's label, visibility and click handler once now; the timer
        // started in onResume repeats this every five seconds.
        handleVisibilityAndOnClickForFloatingButton();
        Utils.upDateAuthorizationToken(session, getBaseContext(), this);

        // The wallet screen shows the container layout and hides the app bar; the funder id page
        // below hides the app bar as well.
        if (ActivityName.WALLET_ACTIVITY_NAME == nameOfActivity) {
            containerLayout.setVisibility(View.VISIBLE);
            appBarLayout.setVisibility(View.GONE);
        }

        if (ActivityName.FUNDER_ID_PAGE == nameOfActivity) {
            appBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hands every intent extra to the pager fragments, so values put on the launching intent, such
     * as the name and tab extras, reach them; getExtras returns null when the intent carried none.
     */
    private Bundle getFragmentArguments() {
        return this.getIntent().getExtras();
    }

    /**
     * Chooses the floating button's text and visibility from the screen name and the pager's
     * current page, then attaches a click handler that makes the same page check again at click
     * time. It runs from onCreate and on every timer tick, so each call also resets the session's
     * adding-a-project flag and replaces the click listener.
     */
    private void handleVisibilityAndOnClickForFloatingButton() {
        session.setIsUserCurrentlyAddingAProject(false);

        // Eleven names can show the button. For them the label is picked per page, and the row is
        // made visible, in most cases only when AppConfig reports the named permission. Nothing in
        // this branch sets GONE, so once the row is shown it stays shown for this instance even
        // when a later check fails. Every other name hides it.
        if (   nameOfActivity == ActivityName.QUOTATIONS_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.BIDS_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.MAIN_LOANS_PAGE
            || nameOfActivity == ActivityName.SUPPLIES_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.PLANS_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.WORKERS_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.MILESTONES_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.DOCUMENTS_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.PROJECT_PLANS_VIEW_ACTIVITY_NAME
            || nameOfActivity == ActivityName.MILESTONE_IMAGES_DATA_ACTIVITY_NAME_MAIN
            || nameOfActivity == ActivityName.JOB_WORKERS_VIEW_ACTIVITY_NAME)
                {

/* **********************************************************************************************************
*   // when first fragment having floatingButtonLayout button is visible
* ***********************************************************************************************************/
            if(isFragmentVisible(0)){
                // Page 0 labels: e.g. on the plans screen the text becomes upload_plan, but the
                // row is shown only with create_plan; other cases set the text inside the
                // permission check instead.
                if(nameOfActivity == ActivityName.PLANS_VIEW_ACTIVITY_NAME){
                    floatingButtonText.setText(R.string.upload_plan);
                    if(AppConfig.isUserHavingPermissionTo("create_plan")) {
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.QUOTATIONS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_project_quotation")) {
                        floatingButtonText.setText(R.string.request_quotes);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.BIDS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_project_quotation")) {
                        floatingButtonText.setText(R.string.request_bids);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.SUPPLIES_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_order")) {
                        floatingButtonText.setText(R.string.post_supplies_bid);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.MAIN_LOANS_PAGE) {
                    // Loans show the button on either page without any permission check.
                    floatingButtonText.setText(R.string.request_loan);
                    floatingButtonLayout.setVisibility(View.VISIBLE);

                }else if(nameOfActivity == ActivityName.WORKERS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_job")) {
                        floatingButtonText.setText(R.string.post_job);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.MILESTONES_VIEW_ACTIVITY_NAME) {
                    floatingButtonText.setText(R.string.add_milestone);
                    if(AppConfig.isUserHavingPermissionTo("create_milestone")) {
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.GALLERY_VIEW_ACTIVITY_NAME) {
                    floatingButtonText.setText(R.string.add_images_1);
                    floatingButtonLayout.setVisibility(View.VISIBLE);

                }else if(nameOfActivity == ActivityName.DOCUMENTS_VIEW_ACTIVITY_NAME) {
                    floatingButtonText.setText(R.string.add_documents);
                    floatingButtonLayout.setVisibility(View.VISIBLE);

                }else if(nameOfActivity == ActivityName.PROJECT_PLANS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("read_plan")) {
                        floatingButtonText.setText(R.string.add_plan);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.OPEN_JOBS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_job")) {
                        floatingButtonText.setText(R.string.post_job);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.INCOMING_APPLICATIONS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_job")) {
                        floatingButtonText.setText(R.string.post_job);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.MILESTONE_IMAGES_DATA_ACTIVITY_NAME_MAIN) {
                    if(AppConfig.isUserHavingPermissionTo("create_job")) {
                        floatingButtonText.setText(R.string.add_images_1);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.JOB_WORKERS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_job")) {
                        floatingButtonText.setText(R.string.view_all_timesheets);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }
                }

/* **********************************************************************************************************
*   // when second fragment having floatingButtonLayout button is visible
* ***********************************************************************************************************/
            } else if(isFragmentVisible(1)) {

                // Page 1 labels for the two-tab screens; e.g. supplies switches from
                // post_supplies_bid to shop_materials, and plans from upload_plan to
                // purchase_plans when read_plan is granted.
                if(nameOfActivity == ActivityName.PLANS_VIEW_ACTIVITY_NAME) {
                if(AppConfig.isUserHavingPermissionTo("read_plan")) {
                    floatingButtonText.setText(R.string.purchase_plans);
                    floatingButtonLayout.setVisibility(View.VISIBLE);
                }

                }else if(nameOfActivity == ActivityName.QUOTATIONS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_project_quotation")) {
                        floatingButtonText.setText(R.string.request_quotes);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.BIDS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_project_quotation")) {
                        floatingButtonText.setText(R.string.request_bids);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.SUPPLIES_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_order")) {
                        floatingButtonText.setText(R.string.shop_materials);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }

                }else if(nameOfActivity == ActivityName.MAIN_LOANS_PAGE) {
                    floatingButtonText.setText(R.string.request_loan);
                    floatingButtonLayout.setVisibility(View.VISIBLE);

                }else if(nameOfActivity == ActivityName.GALLERY_VIEW_ACTIVITY_NAME) {
                    floatingButtonText.setText(R.string.add_video);
                    floatingButtonLayout.setVisibility(View.VISIBLE);

                }else if(nameOfActivity == ActivityName.WORKERS_VIEW_ACTIVITY_NAME) {
                    if(AppConfig.isUserHavingPermissionTo("create_job")) {
                        floatingButtonText.setText(R.string.post_job);
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }
                }

/* **********************************************************************************************************
*   // when third fragment having floatingButtonLayout button is visible
* ***********************************************************************************************************/
            }else if(isFragmentVisible(2)) {
                if(nameOfActivity == ActivityName.WORKERS_VIEW_ACTIVITY_NAME) {
                    floatingButtonText.setText(R.string.post_job);
                    if(AppConfig.isUserHavingPermissionTo("create_job")) {
                        floatingButtonLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else {
            // Names outside the list above get no floating button.
            floatingButtonLayout.setVisibility(View.GONE);
        }

    /** open activities **/
        if(nameOfActivity == ActivityName.DOCUMENTS_VIEW_ACTIVITY_NAME) {

        } else {
            // The documents screen gets no listener from here. Every other name gets a new
            // listener on each call, and that listener reads nameOfActivity and the current page
            // only when it is tapped.
            floatingButtonLayout.setOnClickListener(new IbuildClickListener(SharedMainActivity.this, floatingButtonLayout) {
                @Override
                public void Click(View v) {
                    // Plans: page 0 opens the add-plan screen and page 1 the plan store, both as
                    // new instances of this activity.
                    if(nameOfActivity == ActivityName.PLANS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            openActivity(ActivityName.ADD_PLANS_PAGE);

                        } else if(isFragmentVisible(1)) {
                            openActivity(ActivityName.BUY_PLANS_VIEW_ACTIVITY_NAME);
                        }

                    } else if(nameOfActivity == ActivityName.QUOTATIONS_VIEW_ACTIVITY_NAME) {
                        // The request type is stored in the session before the request screen
                        // opens; both pages open the same screen.
                        session.setQuotationRequestTypeBeingSent("quote_request");
                        if(isFragmentVisible(0)) {
                            openActivity(ActivityName.REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME);

                        } else if(isFragmentVisible(1)) {
                            openActivity(ActivityName.REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME);
                        }

                    } else if(nameOfActivity == ActivityName.BIDS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            // On the first bids page a two-item chooser picks the target: position
                            // 0, a specific contractor, stores quote_request and opens the
                            // quotation request screen; position 1, the pool, stores bid and opens
                            // the add-bids screen.
                            CharSequence[] userOptionsLoan = {"Specific Contractor", "Pool Of Contractors"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(SharedMainActivity.this);
                            builder.setTitle(getString(R.string.select_target_));
                            builder.setItems(userOptionsLoan, (dialog, position) -> {
                                if (position == 0) {
                                    session.setQuotationRequestTypeBeingSent("quote_request");
                                    openActivity(ActivityName.REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME);
                                }

                                if (position == 1) {
                                    session.setQuotationRequestTypeBeingSent("bid");
                                    openActivity(ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME);
                                }

                                dialog.dismiss();
                            });

                            builder.show();

                        } else if(isFragmentVisible(1)) {
                            // The second page skips the chooser and goes straight to adding a bid,
                            // without setting the request type.
                            openActivity(ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME);
                        }

                    } else if(nameOfActivity == ActivityName.MAIN_LOANS_PAGE) {
                        if(isFragmentVisible(0)) {
                            // Both loan pages open the two-tab loan request screen, whose tabs are
                            // Products and Lenders.
                            openActivity(ActivityName.REQUEST_LOANS_DOUBLE_PAGE);

                        } else if(isFragmentVisible(1)) {
                            openActivity(ActivityName.REQUEST_LOANS_DOUBLE_PAGE);
                        }

                    }  else if(nameOfActivity == ActivityName.WORKERS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            openActivity(ActivityName.POST_NEW_JOB_VIEW_ACTIVITY_NAME);

                        }

                        if(isFragmentVisible(1)) {
                            openActivity(ActivityName.POST_NEW_JOB_VIEW_ACTIVITY_NAME);

                        }

                        if(isFragmentVisible(2)) {
                            openActivity(ActivityName.POST_NEW_JOB_VIEW_ACTIVITY_NAME);
                        }

                    } else if(nameOfActivity == ActivityName.INCOMING_APPLICATIONS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            openActivity(ActivityName.POST_NEW_JOB_VIEW_ACTIVITY_NAME);
                        }

                    } else if(nameOfActivity == ActivityName.OPEN_JOBS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            openActivity(ActivityName.POST_NEW_JOB_VIEW_ACTIVITY_NAME);
                        }

                    } else if(nameOfActivity == ActivityName.MILESTONES_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            openActivity(ActivityName.ADD_MILESTONES_PAGE);
                        }

                    } else if(nameOfActivity == ActivityName.PROJECT_PLANS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            openActivity(ActivityName.ADD_PLANS_PAGE);
                        }

                    } else if(nameOfActivity == ActivityName.GALLERY_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            // The upload type stored in the session matches the page: image for
                            // page 0 and video for page 1.
                            session.setTypeOfFileBeingCurrentlyUploaded("image");
                            openActivity(ActivityName.ADD_GALLERY_PAGE);

                        } else if(isFragmentVisible(1)) {
                            session.setTypeOfFileBeingCurrentlyUploaded("video");
                            openActivity(ActivityName.ADD_VIDEO_PAGE);
                        }

                    } else if(nameOfActivity == ActivityName.MILESTONE_IMAGES_DATA_ACTIVITY_NAME_MAIN) {
                        if(isFragmentVisible(0)) {
                            session.setTypeOfFileBeingCurrentlyUploaded("image");
                            openActivity(ActivityName.UPLOAD_MILESTONE_IMAGES_ACTIVITY_NAME_MAIN);
                        }

                    } else if(nameOfActivity == ActivityName.DOCUMENTS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            Utils.doNothing();
                       }

                    } else if(nameOfActivity == ActivityName.JOB_WORKERS_VIEW_ACTIVITY_NAME) {
                        if(isFragmentVisible(0)) {
                            // Clears the session's worker-profile and business ids before opening
                            // the all-timesheets screen.
                            session.setWorkerProfileToViewId(null);
                            session.setBusinessBeingViewedId(null);
                            openActivity(ActivityName.ALL_TIMESHEETS_TODAY_VIEW_ACTIVITY_NAME);
                        }
                    }
                }
            });
        }

    }

    /**
     * True when the pager's current index equals number. It depends on viewPager having been set
     * in onCreate, which happens only when the screen is tabbed or a toolbar exists.
     */
    private Boolean isFragmentVisible(int number){
        if(viewPager.getCurrentItem() == number){
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Runs after onCreate, so it overrides the starting tab with the one saved under
        // TAB_POSITION_INSTANCE; getInt gives 0 when the key is absent.
        viewPager.setCurrentItem(inState.getInt(TAB_POSITION_INSTANCE));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab strip's selected position, which mirrors the pager once setupWithViewPager
        // has linked the two.
        outState.putInt(TAB_POSITION_INSTANCE, tabLayout.getSelectedTabPosition());
    }

    /**
     * Both drawer helpers check for null, so they do nothing before onCreate has found the drawer;
     * START is the side the drawer is checked and closed on.
     */
    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }
    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Posting a job goes to JobCreationActivity. Any other name restarts this activity with that
     * name as the name extra, so e.g. ADD_PLANS_PAGE opens a new instance whose onCreate builds
     * the add-plan screen. This instance is not finished, so back returns here.
     */
    private void openActivity(ActivityName detail) {
        if(detail == ActivityName.POST_NEW_JOB_VIEW_ACTIVITY_NAME) {
            Intent postJobActIntent = Utils.Intent(mContext, JobCreationActivity.class);
            Utils.startActivity(mContext, postJobActIntent);

        } else {
            Intent mainActIntent = Utils.Intent(this, SharedMainActivity.class);
            Utils.putIntentExtra(mainActIntent, ExtrasTag.name, detail);
            Utils.startActivity(this, mainActIntent);
        }
    }

    /**
     * Shows a cancelable confirmation; cancel does nothing beyond the dialog's default dismissal.
     */
    private void initiateLogout() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Chain together various setter methods to set the dialog characteristics
        dialog.setTitle(getString(R.string.logout))
                .setMessage(getString(R.string.are_you_sure_you_want_to_logout_))
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialoginterface, i) -> {

                })
                .setPositiveButton(R.string.yes_1, (dialoginterface, i) -> {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.logging_out___));
                    progressDialog.show(); // show a progressdialog

                    // Clears the stored user and signs out of Firebase Auth before leaving, so the
                    // login screen starts without a session; the progress dialog is shown and
                    // hidden inside this same callback.
                    session.unsetUser();
                    FirebaseAuth.getInstance().signOut();

                    progressDialog.hide(); // stop progressdialog here before login screen comes on

                    // NEW_TASK with CLEAR_TASK empties the current task so back cannot return to
                    // signed-in screens; NO_HISTORY keeps the login screen off the stack once the
                    // user leaves it.
                    Intent mainDashboardActIntent = Utils.Intent(this, LoginActivity.class);
                    mainDashboardActIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mainDashboardActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainDashboardActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Utils.startActivity(this, mainDashboardActIntent);
                    overridePendingTransition(R.anim.fadein_activity_animation, R.anim.fadeout_activity_animation);
                    finish();
            });

        // Get the AlertDialog from create()
        AlertDialog dialogfinal = dialog.create();

        dialogfinal.show();
    }

    /**
     * Opens the dashboard and finishes this instance; used by the back key on the switch-accounts
     * screen.
     */
    private void openActivity() {
        Intent mainDashboardActIntent = Utils.Intent(this, DashboardActivity.class);
        Utils.startActivity(this, mainDashboardActIntent);
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to AppController, paired with sharedActivityPaused in onPause.
        AppController.sharedActivityResumed();
        // mContext and the floating button layouts are static, so they are reset here to point at
        // whichever instance is in front.
        mContext = this;
        floatingButtonLayout = (LinearLayout) findViewById(R.id.proceed_layout);
        floatingButtonLayoutTwoLeft = (LinearLayout) findViewById(R.id.proceed_layout_two);
        // Every screen except the add-ideas-images screen starts the five-second floating button
        // refresh.
        if (nameOfActivity != ActivityName.ADD_IDEAS_IMAGES_ACTIVITY_NAME) {
            runnableCheckingActiveFragment(); // this works to check when a fragment in main activity is active
        }
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
        Utils.LogD("REQ BIDS PROCESS", "onAttachedToWindow");
        // Runs once the window is attached, on the add-bids and single quotation request screens.
        // When the user's country is unknown or not flagged as a monopoly funder, a wallet
        // minimum-balance check for requesting a bid runs 500 ms later on the UI thread.
        // Otherwise, if the funder nag applies, the funder id page opens as a new instance.
        if(nameOfActivity == ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME || nameOfActivity == ActivityName.REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME_SINGLE) {
            if(session.getUserCountry() == null || session.getUserCountry().isMonopolyFunder() == false) {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    Utils.confirmWalletBalanceAsAMinimumOf(session, this, WalletAccessPurpose.REQUESTING_BID);
                }, 500);
            }else if(Utils.showAddFunderLoanNag(session)) {
                Utils.startActivity(this, Utils.Intent(this, SharedMainActivity.class).putExtra("name", ActivityName.FUNDER_ID_PAGE));
            }
        }
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        Utils.LogD("REQ BIDS PROCESS", "onDetachedFromWindow");
    }

    /**
     * Cancels any earlier timer so only one runs per instance, then starts a new one.
     * CountDownTimer delivers its ticks on the thread that created it, here the UI thread, so the
     * button views can be changed directly inside onTick.
     */
    private void runnableCheckingActiveFragment() {
        if (this.runnableCounter != null) {
            this.runnableCounter.cancel();
        }

        // Passed as the timer's total length in milliseconds, with the interval as the tick
        // period: 360,000,000 ms at 5,000 ms gives a tick every five seconds for 100 hours, up to
        // 72,000 refreshes, after which the empty onFinish ends it.
        final long numberOfTimesToRun = 360000000L;
        final long intervalSeconds = 5000; // interval in milliseconds
        CountDownTimer counter = new CountDownTimer(numberOfTimesToRun, intervalSeconds) {
            @Override
            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG, "runnableCheckingActiveFragment - SharedMainFragment");
                handleVisibilityAndOnClickForFloatingButton();
            }

            @Override
            public void onFinish() {
            }
        };

        this.runnableCounter = counter;
        this.runnableCounter.start();
    }

    @Override
    protected void onPause() {
        // Stops the refresh while the screen is not in front; onResume starts a new timer.
        if (this.runnableCounter != null) {
            this.runnableCounter.cancel();
        }

        AppController.sharedActivityPaused();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back on the switch-accounts screen goes to the dashboard and finishes; every other
        // screen just finishes, returning to whatever started it.
        if (nameOfActivity == ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME) {
            openActivity();

        } else {
            super.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling is passed entirely to the inherited genericOnKeyDown.
        return genericOnKeyDown(keyCode, event);
    }

    private void applyFontToMenuItem(MenuItem mi, Typeface font) {
    }
}
