/*
 * Builds the inbox screen: a toolbar with a custom title, a navigation drawer and a tab strip. The
 * drawer header shows the session username and the build info. Drawer items toggle their checked
 * state and close the drawer. The invite item opens a share chooser with fixed text; any other
 * item shows a toast with its title. When a connection is available, background count tasks run,
 * and their results reset the badge counters and rebuild the options menu. Back first closes an
 * open drawer, and the selected tab position is saved across recreation.
 */
package global.ibuild.modules.support_modules.messages.messageslist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;

public class MessagesMainListActivity extends IbuildAppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Log tag used when a color string cannot be parsed.
     */
    private static String TAG = "MessagesMainListActivity";
    /**
     * Badge counts written by updateNotificationsBadge and updateMessagesBadge.
     */
    private int mNotificationsCount;
    private int mMessagesCount;
    /**
     * Bundle key under which the selected tab position is saved and read back.
     */
    private static String TAB_POSITION_INSTANCE = "POSITION_INSTANCE";
    private DrawerLayout mDrawerLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before any content is set, so this runs ahead of
        // setContentView and even ahead of super.onCreate.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_notifications_activity);
        SessionManager mSessionManager = SessionManager.session();
        String name = mSessionManager.getUsername();
        String title_ = mSessionManager.getPassword();

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // After setSupportActionBar with a non-null toolbar, getSupportActionBar returns that
        // toolbar's action bar, so no null check is needed here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        iBUILDTextView title = toolbar.findViewById(R.id.toolbar_custom_title);
        iBUILDTextView subtitle = toolbar.findViewById(R.id.toolbar_custom_subtitle);
        title.setText(R.string.inbox);
        title.setMaxLines(2);
        title.setTypeface(AppConfig.getAppFont(this));
        subtitle.setVisibility(View.GONE);

        final ProgressDialog ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(false);

        // Initializing Drawer Layout

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Without a connection, no task runs and the badge counters keep their default of 0. With
        // one, both counters are zeroed at once, and each FetchCountTask later passes its result
        // to updateNotificationsBadge on the main thread.
        if(RssConnectionDetector.isConnectingToInternet(getApplicationContext())) {
            new FetchCountTask().execute();
            mNotificationsCount = 0;
            updateNotificationsBadge(0);

            new FetchCountTask().execute();
            mMessagesCount = 0;
            updateMessagesBadge(0);
            new FetchMessagesCountTask().execute();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Returning true from this listener marks the item as handled and keeps it selected in the
        // drawer.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            if (menuItem.isChecked())
                menuItem.setChecked(false);
            else
                menuItem.setChecked(true);

            // Closing drawer on item click
            mDrawerLayout.closeDrawers();

            // The invite item is found by comparing its trimmed title with the string resource, so
            // renaming either one breaks the match.
            if (menuItem.getTitle().toString().trim().equals(getString(R.string.invite_associates))) {
                try {
                    Intent intent = Utils.Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String shareBodyText = "I never explored my interests better till I joined the incredible Meetline community.\nIt connects you with people you share interests with across the world. You can also access/ share opportunities & events & meet mentors around your interests.\nJoin at"+ " http://meetline.example"+"\nDownload the app: https://play.google.com/store/apps/details?id=com.meetline.app\n\nMeetline\n|Learn. Grow. Inspire|";
                    intent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                    // The transition override is applied right after the launch so that the
                    // chooser opens with the fade animations.
                    Utils.startActivity(this, Intent.createChooser(intent, "choose one"));
                    overridePendingTransition(R.anim.fadein_activity_animation, R.anim.fadeout_activity_animation);
                } catch (Exception e) {
                }

            } else Utils.toast(this, menuItem.getTitle());
            return true;
        });

        // Index 0 is the first header declared on the NavigationView; the following lookups assume
        // that header holds these ids.
        View header_view = navigationView.getHeaderView(0);
        ImageView photo = (ImageView) header_view.findViewById(R.id.photo);
        iBUILDTextView name_textview = (iBUILDTextView) header_view.findViewById(R.id.name);
        name_textview.setText(mSessionManager.getUsername());
        iBUILDTextView build_info = (iBUILDTextView) header_view.findViewById(R.id.build_info);
        build_info.setText(ExceptionHandler.getBuildInfo(this));
        build_info.setVisibility(View.VISIBLE);

        iBUILDTextView email = (iBUILDTextView) header_view.findViewById(com.akexorcist.googledirection.R.id.email);
        email.setText(mSessionManager.getUsername());

        ArrayList<String> tabs  = new ArrayList<>();
        tabs.add("Messages");

        // Must be assigned by the end of onCreate, because onSaveInstanceState reads the selected
        // position from it.
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back only closes it; otherwise it falls through to the default
        // handling.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    private void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // TabLayout reports -1 when no tab is selected, so -1 can be what gets saved.
        savedInstanceState.putInt(TAB_POSITION_INSTANCE, tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The pager is never set up in this screen
        if (viewPager != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt(TAB_POSITION_INSTANCE));
        }
    }

    @Override
    public boolean OptionsItemSelected(MenuItem item) {
        // The home button opens the drawer here instead of navigating up; returning true consumes
        // the event.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.START);
            return true;
        }

        return super.OptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }



    private void updateNotificationsBadge(int count) {
        mNotificationsCount = count;

        // force the ActionBar to relayout its MenuItems.
        // onCreateOptionsMenu(Menu) will be called again.
        invalidateOptionsMenu();
    }

    private void updateMessagesBadge(int count) {
        mMessagesCount= count;

        // force the ActionBar to relayout its MenuItems.
        // onCreateOptionsMenu(Menu) will be called again.
        invalidateOptionsMenu();
    }

    /**
     * Accepts "#RRGGBB", "#AARRGGBB" or a color name; a NumberFormatException is logged and mapped
     * to light gray.
     */
    private int getColor(String colorcode) {
        try {
            return Color.parseColor(colorcode);
        } catch (NumberFormatException e) {
            Utils.LogI(TAG, "Unable to parse Color: ", colorcode);

            return Color.LTGRAY;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu, though no items are added to it.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves query changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets the SearchView carry out its default submit action.
        return false;
    }

    /**
     * Static nested task: its background step returns 0 and its result is ignored.
     */
    static class FetchMessagesCountTask extends AsyncTask<Void, Void, Integer> {
        @Override protected Integer doInBackground(Void... params) { return 0; }

        @Override public void onPostExecute(Integer result)
        {
        }
    }

    /**
     * Inner (non-static) class, so onPostExecute, which runs on the main thread, can update the
     * enclosing activity's badge.
     */
    class FetchCountTask extends AsyncTask<Void, Void, Integer> {
        @Override protected Integer doInBackground(Void... params) {
            return 0;
        }

        @Override public void onPostExecute(Integer result)
        {
            updateNotificationsBadge(result);
            new FetchMessagesCountTask();
        }
    }
}
