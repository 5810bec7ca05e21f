/*
 * Hosts the timesheets screen, with a toolbar carrying an up arrow and a swipeable pager of three
 * fragments (attendance, timesheets, payments) linked to a tab strip. onCreate first gets a
 * TimeSheetsViewModel through a factory that holds this activity in a WeakReference. It then
 * builds the pager and tabs, and finally asks the view model to load jobs for today if the device
 * is online. The adapter serves fragments in the order they were added, and tab texts are set
 * afterwards by index, so the two orders must match.
 */
package global.ibuild.modules.timesheets_module;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import global.ibuild.R;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.timesheets_module.ui.attendance.AttendanceFragment;
import global.ibuild.modules.timesheets_module.ui.attendance.PaymentsFragment;
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetFragment;
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetsViewModel;
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetsViewModelFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Timesheets extends IbuildLocatingAppCompatActivity {

    /**
     * Static, so every instance of this activity shares it; each onCreate reassigns it.
     */
    private static ViewPager viewPager;
    public TimeSheetsViewModel timeSheetsViewModel;
    private Toolbar toolbar;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheets_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        Utils.setNavigationOnClickListener(toolbar, view -> Navigation.findNavController(view).navigateUp());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Initialize the ViewModel

        WeakReference<android.app.Activity> activity = new WeakReference<>(Timesheets.this);
        // ViewModelProviders scopes the view model to this activity and reuses an existing
        // instance after a configuration change, calling the factory only when none exists yet.
        timeSheetsViewModel = ViewModelProviders.of(Timesheets.this, new TimeSheetsViewModelFactory(activity)).get(TimeSheetsViewModel.class);

        // Pager and tabs are built on every creation, including after a configuration change.
        // setupTabIcons needs tabLayout, so it must stay after its assignment.
        {
            viewPager = (ViewPager) findViewById(R.id.viewpager);

            setupViewPager(viewPager);

            tabLayout = findViewById(R.id.tabs);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setupWithViewPager(viewPager);
            setupTabIcons();
        }
        // Without a connection the else branch does nothing and no jobs are requested.
        if (AppConfig.hasActiveInternetConnection(getApplicationContext())) {
            // The same date is passed as both start and end, so the requested range covers a
            // single day.
            Date currentDate = Calendar.getInstance().getTime();
            timeSheetsViewModel.loadJobs(currentDate, currentDate);
        } else {
            Utils.doNothing();
        }
    }

    /**
     * Pages are added in display order: index 0 attendance, 1 timesheets, 2 payments. All three
     * fragments receive the same empty Bundle as their arguments.
     */
    private void setupViewPager(ViewPager viewPager) {

        Fragment attendanceFragment = AttendanceFragment.newInstance();
        Bundle attendanceBundle = new Bundle();
        attendanceFragment.setArguments(attendanceBundle);

        Fragment timesheetsFragment = TimeSheetFragment.newInstance();
        timesheetsFragment.setArguments(attendanceBundle);

        Fragment paymentsFragment = PaymentsFragment.newInstance();
        paymentsFragment.setArguments(attendanceBundle);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(attendanceFragment, "Attendance");

        adapter.addFragment(timesheetsFragment, "TimeSheets");
        adapter.addFragment(paymentsFragment, "Payments");

        // A limit of 1 keeps one page on each side of the current one alive; with three pages,
        // showing the middle one keeps all three fragments created.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
    }

    /**
     * Tabs are addressed by index, so this relies on the adapter having exactly three pages in
     * this order; getTabAt returns null for a missing index and the setText call would then throw.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setText("Attendance");
        tabLayout.getTabAt(1).setText("TimeSheets");
        tabLayout.getTabAt(2).setText("Payments");
    }

    /**
     * Serves fragments from two parallel lists filled by addFragment. getPageTitle returns null,
     * so the tabs that setupWithViewPager creates start without text and setupTabIcons fills it
     * in.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        recordLastLocation(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false stops the options menu from being displayed.
        return false;
    }
}
