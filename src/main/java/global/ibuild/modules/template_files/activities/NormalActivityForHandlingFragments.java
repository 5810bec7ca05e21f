/*
 * Builds a screen with a toolbar whose custom title starts blank, a navigation drawer whose item
 * titles get the app font, and a view pager fed by SharedPagerAdapter under a hidden tab strip.
 * The drawer header shows the session's username, full name and build info. The drawer's logout
 * item leads to a confirmation dialog; confirming clears the session and the Firebase sign-in,
 * then starts LoginActivity as the root of a fresh task. The selected tab index goes into the
 * saved-state bundle and comes back in onRestoreInstanceState to reposition the pager, which
 * relies on onCreate having already set viewPager.
 */
package global.ibuild.modules.template_files.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.adapters.SharedPagerAdapter;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CustomTypefaceSpan;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;

/**
 * Make a copy of this new activity and rename it, normal activity contains
 * Toolbar
 * TabLayout
 * ViewPager
 **/
public class NormalActivityForHandlingFragments extends IbuildAppCompatActivity {

    /**
     * Bundle key shared by onSaveInstanceState and onRestoreInstanceState for the selected tab
     * index.
     */
    private static String TAB_POSITION_INSTANCE = "POSITION_INSTANCE";

    private DrawerLayout mDrawerLayout;
    private Context mContext;


    /**
     * Static, so it is shared by every instance and reassigned from SessionManager.session() on
     * each onCreate; the header setup and the logout dialog both read it.
     */
    private static SessionManager session;

    private ViewPager viewPager;
    private TabLayout tabLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, or Android
        // throws; the overlay feature lets content draw beneath the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(global.ibuild.R.layout.activity_for_fragments_template);

        session = SessionManager.session();


        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // These are custom views inside the toolbar layout; the built-in title is switched off
            // just above, so only they show.
            iBUILDTextView tvActionBarTitle = toolbar.findViewById(R.id.toolbar_custom_title);
            iBUILDTextView tvActionBarOrganizer = toolbar.findViewById(R.id.toolbar_custom_subtitle);

            tvActionBarTitle.setText("");
            tvActionBarTitle.setMaxLines(2);
            tvActionBarTitle.setTypeface(AppConfig.getAppFont(this));

            tvActionBarOrganizer.setVisibility(View.GONE);
        }


        ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);

        //style side menu
        final Menu menu = navigationView.getMenu();
        // Walks each top-level drawer item, styling its sub-items first and then the item itself,
        // so titles on both menu levels get the app font.
        for (int i=0; i<menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu!=null && subMenu.size() >0 ) {
                for (int j=0; j <subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, AppConfig.getAppFont(AppController.getAppContext()));

                }
            }
            applyFontToMenuItem(mi, AppConfig.getAppFont(AppController.getAppContext()));

        }

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        //Checking if the item is in checked state or not, if not make it in checked state
                        if (menuItem.isChecked()) menuItem.setChecked(false);
                        else menuItem.setChecked(true);

                        //Closing drawer on item click
                        mDrawerLayout.closeDrawers();

                        String menuData = menuItem.getTitle().toString();

                        // Items are told apart by comparing their title text with localized
                        // strings: about-us and empty titles do nothing, logout opens the
                        // confirmation dialog, and any other item only toasts its title.
                        if (menuData.equals(mContext.getString(R.string.about_us)) || menuData.equals("")) {
                            // nothing to do for these items
                        } else if (menuData.equals(mContext.getString(R.string.logout))) {
                            initiateLogout();
                        } else {
                            Utils.toast(NormalActivityForHandlingFragments.this, menuItem.getTitle());
                        }


                        // Returning true tells NavigationView the click was handled, so the item
                        // is shown as selected.
                        return true;
                    }
                });


        View headerLayout = navigationView.getHeaderView(0); // 0-index header
        ImageView profileImage = (ImageView) headerLayout.findViewById(R.id.profile_image);

        iBUILDTextView tvUsername = (iBUILDTextView) headerLayout.findViewById(R.id.name);
        tvUsername.setText(session.getUsername());

        iBUILDTextView tvFullname = (iBUILDTextView) headerLayout.findViewById(R.id.email);
        iBUILDTextView tvBuildInfo = (iBUILDTextView) headerLayout.findViewById(R.id.build_info);


        tvUsername.setTypeface(AppConfig.getAppFont(this));
        tvFullname.setTypeface(AppConfig.getAppFont(this));


        String buildInfo = ExceptionHandler.getBuildInfo(this);
        tvBuildInfo.setText(buildInfo);
        tvBuildInfo.setVisibility(View.VISIBLE);


        // Any literal "null" text inside the stored full name is removed before display, and an
        // empty name leaves the field blank.
        if ((!(session.getFullname().equals("") || session.getFullname().equals(null)))) {
            tvFullname.setText(session.getFullname().replace("null", ""));
        } else {
            tvFullname.setText("");
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_home);
        AppBarLayout.LayoutParams btoolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Scroll flags of 0 pin the toolbar so it does not scroll away with the content.
        btoolbarParams.setScrollFlags(0);

        ArrayList<String> tabTitles = new ArrayList<>();
        // A single title means the adapter serves one page; the tab strip is hidden below, so no
        // tab shows.
        tabTitles.add("Tab Title");


        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one alive when off screen.
        viewPager.setOffscreenPageLimit(1);


        SharedPagerAdapter adapter = new SharedPagerAdapter(getSupportFragmentManager(), tabTitles, getApplicationContext(), "pass any string you need to pass to the adapter here");
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(1, true);

        // Builds the tabs from the adapter's page titles and keeps tab selection and pager
        // position in step, which getSelectedTabPosition in onSaveInstanceState relies on.
        tabLayout.setupWithViewPager(viewPager);
        //todo set profile image

    }


    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        outBundle.putInt(TAB_POSITION_INSTANCE, tabLayout.getSelectedTabPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated gives an options menu with no items.
        return true;
    }


    /**
     * Two-button dialog: cancel only dismisses it, and yes signs out and leaves for the login
     * screen.
     */
    private void initiateLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.logout))
                .setMessage(getString(R.string.are_you_sure_you_want_to_logout_))
                .setCancelable(true)
                .setNegativeButton(R.string.cancel,
                        (dialog, id) -> {
                        }).setPositiveButton(R.string.yes_1,
                (dialog, id) -> {
                    ProgressDialog mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setMessage(getString(R.string.logging_out___));
                    mProgressDialog.show();
                    // The session is cleared before the Firebase sign-out; the progress dialog is
                    // shown and hidden inside the same click handler.
                    session.unsetUser();
                    FirebaseAuth.getInstance().signOut();

                    mProgressDialog.hide();
                    Intent intent = Utils.Intent(this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the current
                    // task, so the login screen becomes the root; NO_HISTORY keeps it off the back
                    // stack once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Utils.startActivity(this, intent);
                    // Applies the fade to the transition just started, then finish closes this
                    // screen.
                    overridePendingTransition(R.anim.fadein_activity_animation, R.anim.fadeout_activity_animation);
                    finish();
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean OptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
            default:
                return super.OptionsItemSelected(item);
        }

    }

    /**
     * Without a call to super, pressing back does nothing and the activity stays open.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 if the key is missing, which moves the pager to its first page.
        int currenTabPosition = savedInstanceState.getInt(TAB_POSITION_INSTANCE);
        viewPager.setCurrentItem(currenTabPosition);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Wraps the item's whole title, from index 0 to its length, in a span carrying the given
     * typeface, then sets it back as the title; an empty title yields a zero-length span.
     */
    private void applyFontToMenuItem(MenuItem mi, Typeface font) {
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }



}
