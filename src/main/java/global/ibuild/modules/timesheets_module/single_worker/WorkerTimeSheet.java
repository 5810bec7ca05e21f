/*
 * Shows one worker's timesheet screen as three tabs (attendance, timesheets and payments) driven
 * by a WorkerTimeSheetViewModel. onCreate builds the view model through
 * WorkerTimesheeViewModelFactory with a weak reference to this activity and the wallet chosen for
 * the session, then reads the job and user ids from the intent. It sets up the toolbar, then the
 * pager, then the tabs bound to it, and only then asks the view model to load the job and worker
 * details and the payment statement. On back, the view model's updatesAvailable value decides
 * between reopening the dashboard and a plain back.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WorkerTimeSheet extends IbuildLocatingAppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private static ViewPager viewPager;
    long worker, jobsModel;
    SessionManager session;
    private WorkerTimeSheetViewModel workerTimeSheetViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheets_activity);
        Intent intent = getIntent();
        session = SessionManager.session();

        // The view model gets only a weak reference to this activity, so the activity can still be
        // collected after it is destroyed even if the view model lives on. ViewModelProviders
        // returns the instance already held for this activity and uses the factory only when none
        // exists yet.
        WeakReference<Activity> weakReference = new WeakReference<>(this);
        workerTimeSheetViewModel = ViewModelProviders
                .of(this, new WorkerTimesheeViewModelFactory(weakReference, Utils.selectedWalletForContext(session, this)))
                .get(WorkerTimeSheetViewModel.class);

        // Both ids fall back to -1 when the extra is absent, and they are used only by the two
        // view model calls at the end of onCreate.
        long jobId = Utils.getIntentLong(intent, ExtrasTag.job_id, -1);
        long workerId = Utils.getIntentLong(intent, ExtrasTag.user_id, -1);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(Utils.getIntentString(intent, ExtrasTag.name));
            // The navigation icon finishes this activity directly instead of relying on the action
            // bar's up handling.
            Utils.setNavigationOnClickListener((Toolbar) findViewById(R.id.toolbar), view -> finish());
        }

        // The pager and tabs are built on every creation, including when the activity is recreated
        // from saved state.
        {
            viewPager = findViewById(R.id.viewpager);
            // The adapter must be set on the pager before setupWithViewPager, because the tabs are
            // built from the adapter's pages. setupTabIcons then needs all three tabs to exist,
            // since getTabAt returns null for a missing index.
            setupViewPager(viewPager);

            tabLayout = findViewById(R.id.tabs);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setupWithViewPager(viewPager); //Here the ViewPager is bind with Tablayout
            setupTabIcons();
        }

        workerTimeSheetViewModel.loadingJobAndWorkerDetails(jobId, workerId);
        workerTimeSheetViewModel.fetchPaymentStatement();
    }

    private void setupViewPager(ViewPager viewPager) {


        Fragment fragment1 = WorkerAttendance.newInstance(this.worker, this.jobsModel);
        Bundle args1 = new Bundle();
        fragment1.setArguments(args1);

        Fragment worker_currentAndPastTimeSheet = WorkerCurrentAndPastTimeSheets.newInstance(this.worker, this.jobsModel);
        worker_currentAndPastTimeSheet.setArguments(args1);

        Fragment fragment3 = WorkerPayments.newInstance(this.worker, this.jobsModel);
        fragment3.setArguments(args1);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(fragment1, getString(R.string.attendance));
        adapter.addFragment(worker_currentAndPastTimeSheet, getString(R.string.timesheets));
        adapter.addFragment(fragment3, getString(R.string.payments));

        // A limit of 1 keeps the pages next to the visible one alive, so moving to a neighbouring
        // tab does not rebuild it.
        viewPager.setOffscreenPageLimit(1);

        viewPager.setAdapter(adapter);
    }

    private void setupTabIcons() {
        // Tab text is set here because the adapter's getPageTitle returns null. The indices must
        // follow the addFragment order in setupViewPager.
        tabLayout.getTabAt(0).setText(getString(R.string.attendance));
        tabLayout.getTabAt(1).setText(getString(R.string.timesheets));
        tabLayout.getTabAt(2).setText(getString(R.string.payments));
    }

    /**
     * Fragments and their titles are kept in parallel lists that addFragment fills before the
     * adapter is attached. getItem returns the same prebuilt instance for a position rather than
     * creating a new one.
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
        // Each return to the foreground records the last location through the inherited method.
        recordLastLocation(null);
    }

    @Override
    public void onBackPressed() {
        // An unset value counts the same as true: the dashboard is started and this activity
        // finished. Only an explicit false falls back to the default back behaviour.
        if (workerTimeSheetViewModel.updatesAvailable.getValue() == null || workerTimeSheetViewModel.updatesAvailable.getValue()) {
            Utils.startActivity(this, Utils.Intent(this, DashboardActivity.class));
            this.finish();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false stops the options menu from being displayed.
        return false;
    }
}
