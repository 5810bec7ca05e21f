/*
 * Drives the contractor's hiring screens under Robolectric and checks the backend records they
 * produce. The tests cover approving an applicant, hiring a previous hire straight onto a new job,
 * refusing a hire once the open positions are filled, favouriting and un-favouriting a previous
 * hire, and rebuilding the worker lists after the screen is recreated. Each test first builds
 * people, jobs and applications through JobsAppTest's API helpers, then calls useSession for the
 * contractor before launching any screen. The list, hasRows and application helpers turn fragments
 * and the server's jobapplications table into values that the waitFor conditions can poll.
 */
package global.ibuild.modules.jobs_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.activities.WorkersActivity;
import global.ibuild.modules.jobs_module.fragments.ApplicationsListingFragment;
import global.ibuild.modules.jobs_module.fragments.JobListingFragment;
import global.ibuild.modules.jobs_module.fragments.ListWorkersFragment;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class HiringTest extends JobsAppTest {

    /**
     * Returns null while the fragment is missing or its view is not yet created, so a caller
     * polling inside waitFor gets a false condition instead of a NullPointerException.
     */
    private static RecyclerView list(androidx.fragment.app.Fragment f) {
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler);
    }

    /**
     * True only once the fragment's recycler exists, has an adapter and holds at least one item;
     * any missing piece gives false.
     */
    private static boolean hasRows(androidx.fragment.app.Fragment f) {
        return list(f) != null && list(f).getAdapter() != null && list(f).getAdapter().getItemCount() > 0;
    }

    /**
     * Finds the backend's application of this user to this job, or null if there is none; if there
     * are duplicates, the first record found wins.
     */
    private Map<String, Object> application(long job, long user) {
        // job and user are boxed to Long, so equals matches only records whose ids are stored as
        // Long values.
        return server.records("jobapplications").stream()
                .filter(a -> a.get("job_id").equals(job) && a.get("user_id").equals(user)).findFirst().orElse(null);
    }

    @Test
    public void contractorSeesTheApplicantsOfAJobAndHiresOne() throws Exception {
        // Only the contractor gets a business (third argument true), which postJob needs for its
        // business_id.
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        // The worker applies through the API with just the job id, so the job already has one
        // application before the app is opened.
        call("POST", "jobapplications", new org.json.JSONObject().put("job_id", job), worker.token);
        // Comes after the API setup; the session is filled from the contractor's stored log-in
        // answer, which was made after the business was created.
        useSession(boss, AppConfig.contractor);

        DashboardActivity home = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_jobs);
        // The job list loads asynchronously, so the row is read only after the adapter reports
        // items.
        assertTrue(waitFor(() -> hasRows(fragment(home, JobListingFragment.class))));
        // row measures and lays the recycler out at 1080 by 1920 before asking for the holder,
        // because a recycler that has not been laid out has no bound holders.
        View row = row(list(fragment(home, JobListingFragment.class)), 0).itemView;
        TextView action = row.findViewById(R.id.btn_action);
        // texts(row) is the failure message, so a mismatch prints every visible text in the row.
        assertTrue(texts(row), texts(row).contains("Plastering"));
        action.performClick(); // view applications

        assertTrue(waitFor(() -> hasRows(fragment(home, ApplicationsListingFragment.class))));
        View applicant = row(list(fragment(home, ApplicationsListingFragment.class)), 0).itemView;
        // "Tester" is the last name that person gives every signed-up person.
        assertTrue(texts(applicant), texts(applicant).contains("Wanjiru Tester"));
        // The row must offer the approve/reject action before it is clicked.
        assertTrue(texts(applicant), texts(applicant).contains(home.getString(R.string.approve_reject)));
        // Clicking the action opens a dialog; ShadowAlertDialog.getLatestDialog returns the most
        // recently shown one, cast to the androidx AlertDialog.
        applicant.findViewById(R.id.btn_action).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // approve
        // Success is judged on the backend record rather than the UI: the application's status
        // must become accepted.
        assertTrue(waitFor(() -> "accepted".equals(application(job, worker.id).get("status"))));
    }

    @Test
    public void contractorHiresAWorkerTheyHiredBeforeStraightOntoANewJob() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        // Hiring her on Plastering first makes Wanjiru one of the contractor's previous hires.
        hire(worker, boss, postJob(boss, "Plastering", LAT, LNG));
        // The new Tiling job keeps postJob's three open positions, which matches the extra passed
        // below.
        long job = postJob(boss, "Tiling", LAT, LNG);
        useSession(boss, AppConfig.contractor);

        // JobCreationActivity's next screen once a job is posted
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkersActivity.class)
                .putExtra(ExtrasTag.FROM.name(), "hire").putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.job_positionsOpen.name(), 3);
        // The extras set above point the screen at the Tiling job, and the click below hires onto
        // it.
        WorkersActivity workers = launch(WorkersActivity.class, intent);
        // The pager's adapter is set asynchronously, so the tab is switched only once the adapter
        // exists.
        assertTrue(waitFor(() -> workers.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        // With smoothScroll false, the tab switches immediately, with no animation to wait for.
        workers.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2, false); // previous hires
        // PagerAdapter.get(2) gives the fragment at tab 2, and its rows are polled until the
        // previous hires load.
        assertTrue(waitFor(() -> {
            ListWorkersFragment local = (ListWorkersFragment) ((global.ibuild.modules.fundimjanja.Commoners.PagerAdapter)
                    workers.<ViewPager>findViewById(R.id.viewpager).getAdapter()).get(2);
            return hasRows(local);
        }));
        ListWorkersFragment local = (ListWorkersFragment) ((global.ibuild.modules.fundimjanja.Commoners.PagerAdapter)
                workers.<ViewPager>findViewById(R.id.viewpager).getAdapter()).get(2);
        // Only one previous hire exists, so row 0 is Wanjiru.
        View known = row(list(local), 0).itemView;
        assertTrue(texts(known), texts(known).contains("Wanjiru"));
        known.findViewById(R.id.btn_action).performClick(); // hire
        // The click creates the application for this job directly, and it is already accepted,
        // with no pending step.
        assertTrue(waitFor(() -> application(job, worker.id) != null));
        assertEquals("accepted", application(job, worker.id).get("status"));
    }

    /** A new job's one position, filled by an applicant approved meanwhile: a previous hire is not hired beyond it. */
    @Test
    public void hiringStopsOnceTheOpenPositionsAreFilled() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, postJob(boss, "Plastering", LAT, LNG));
        long job = postJob(boss, "Tiling", LAT, LNG);
        // Lowers the job's positions_open from postJob's 3 to 1 through the API.
        call("PUT", "jobs/" + job, new org.json.JSONObject().put("positions_open", 1), boss.token);
        // Hiring Kamau onto Tiling fills its single position before the screen opens.
        hire(person("Kamau", AppConfig.worker, false), boss, job); // approved on the applicants tab
        useSession(boss, AppConfig.contractor);

        // The job_positionsOpen extra of 1 matches the backend value set above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkersActivity.class)
                .putExtra(ExtrasTag.FROM.name(), "hire").putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.job_positionsOpen.name(), 1);
        WorkersActivity workers = launch(WorkersActivity.class, intent);
        assertTrue(waitFor(() -> workers.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        workers.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2, false); // previous hires
        // Two previous hires now exist, Wanjiru from Plastering and Kamau from Tiling, so the list
        // must hold exactly two rows before one is picked.
        assertTrue(waitFor(() -> hasRows(page(workers, 2)) && list(page(workers, 2)).getAdapter().getItemCount() == 2));
        View known = row(list(page(workers, 2)), 0).itemView;
        // The test does not fix the order of the two hires, so Wanjiru is taken from row 1 when
        // row 0 is not hers.
        if (!texts(known).contains("Wanjiru")) known = row(list(page(workers, 2)), 1).itemView;
        known.findViewById(R.id.btn_action).performClick(); // hire
        // The refusal is shown on successLayout, whose message must be the worker_not_hired
        // string.
        assertTrue(waitFor(() -> workers.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertEquals(workers.getString(R.string.worker_not_hired), ((TextView) workers.findViewById(R.id.success_message)).getText().toString());
        // No application is created for Wanjiru on the full job.
        assertEquals(null, application(job, worker.id));
    }

    /**
     * The adapter is cast and then asked for the page, so a null adapter throws here; callers wait
     * for a non-null adapter first.
     */
    private static ListWorkersFragment page(WorkersActivity workers, int tab) {
        return (ListWorkersFragment) ((global.ibuild.modules.fundimjanja.Commoners.PagerAdapter) workers.<ViewPager>findViewById(R.id.viewpager).getAdapter()).get(tab);
    }

    @Test
    public void contractorFavouritesAPreviousHireWhoIsThenListedUnderFavourites() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        // The Plastering hire makes Wanjiru the contractor's only previous hire.
        hire(person("Wanjiru", AppConfig.worker, false), boss, postJob(boss, "Plastering", LAT, LNG));
        useSession(boss, AppConfig.contractor);

        // the dashboard's "view all workers"
        WorkersActivity workers = launch(WorkersActivity.class, new Intent(RuntimeEnvironment.getApplication(), WorkersActivity.class));
        assertTrue(waitFor(() -> workers.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        workers.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2, false); // previous hires
        assertTrue(waitFor(() -> hasRows(page(workers, 2))));
        // Tapping the heart on her previous-hires row favourites her, and the test waits for
        // exactly one favoriteusers record.
        row(list(page(workers, 2)), 0).itemView.findViewById(R.id.heart).performClick();
        assertTrue(waitFor(() -> server.records("favoriteusers").size() == 1));

        // Tab 1 is favourites, and its list must now show her.
        workers.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1, false); // favourites, loaded again
        assertTrue(waitFor(() -> hasRows(page(workers, 1))));
        assertTrue(texts(row(list(page(workers, 1)), 0).itemView).contains("Wanjiru"));

        // opened again (its favourites now hold her), her heart on the favourites tab un-favourites her
        WorkersActivity again = launch(WorkersActivity.class, new Intent(RuntimeEnvironment.getApplication(), WorkersActivity.class));
        // This second launch is a new activity that reads the favourites afresh.
        assertTrue(waitFor(() -> again.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        again.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1, false);
        assertTrue(waitFor(() -> hasRows(page(again, 1))));
        // Tapping the heart on the favourites tab removes her.
        row(list(page(again, 1)), 0).itemView.findViewById(R.id.heart).performClick();
        assertTrue(waitFor(() -> page(again, 1).getView().findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE));
        // After removal, the tab has no rows and the backend's favoriteusers table is empty.
        assertTrue(!hasRows(page(again, 1)) && server.records("favoriteusers").isEmpty());
    }

    /** The worker lists of the screen recreated (rotation) are built again and list the workers. */
    @Test
    public void workerListsAreBuiltAgainWhenTheScreenIsRecreated() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        hire(person("Wanjiru", AppConfig.worker, false), boss, postJob(boss, "Plastering", LAT, LNG));
        useSession(boss, AppConfig.contractor);

        // Built through an ActivityController rather than launch, so the same activity can be
        // recreated below.
        ActivityController<WorkersActivity> screen = Robolectric.buildActivity(WorkersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkersActivity.class)).setup();
        // Waits until page 1 has a view before recreating, so recreation starts from pages that
        // are already built.
        assertTrue(waitFor(() -> screen.get().<ViewPager>findViewById(R.id.viewpager).getAdapter() != null && page(screen.get(), 1).getView() != null));

        // recreate rebuilds the activity from its saved state, and screen.get() then returns the
        // new instance.
        screen.recreate();
        WorkersActivity workers = screen.get();
        assertTrue(waitFor(() -> workers.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        // Tab 1 must get a list with an adapter without being selected.
        assertTrue(waitFor(() -> list(page(workers, 1)) != null && list(page(workers, 1)).getAdapter() != null)); // favourites, on screen beside the first page
        workers.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2, false); // previous hires
        assertTrue(waitFor(() -> hasRows(page(workers, 2))));
        // The rebuilt previous-hires tab still lists Wanjiru.
        assertTrue(texts(row(list(page(workers, 2)), 0).itemView).contains("Wanjiru"));
    }
}
