/*
 * Walks a worker through finding a nearby open job, opening it and applying. It then checks the
 * backend's application record and that the Jobs tab moves the job from the open list to the
 * Applied list. Before the worker's session is set, the contractor's two jobs are posted through
 * the API, one near the worker's location and one far from it.
 */
package global.ibuild.modules.jobs_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.fragments.ApplicationsListingFragment;
import global.ibuild.modules.jobs_module.fragments.JobListingFragment;
import global.ibuild.modules.jobs_module.timesheets.singleworker.JobDetailsActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class JobApplicationsTest extends JobsAppTest {

    /** The dashboard's Jobs tab, once its first list shows rows (or says it has none). */
    private DashboardActivity jobsTab() {
        // Launches a fresh dashboard and selects the Jobs tab; it returns at once, so callers wait
        // for the lists themselves.
        DashboardActivity home = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_jobs);
        return home;
    }

    /**
     * Returns null while the fragment or its view is missing, so the polled conditions at the call
     * sites stay false.
     */
    private static RecyclerView list(androidx.fragment.app.Fragment f) {
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler);
    }

    @Test
    public void workerFindsOpenJobsNearThemAppliesAndSeesTheApplication() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        // 0.01 degrees of latitude is about 1.1 km from LAT, the point useSession stores as the
        // worker's last location.
        long near = postJob(boss, "Plastering", LAT + 0.01, LNG);
        postJob(boss, "Roofing", LAT + 2, LNG); // some 220 km away
        Person worker = person("Wanjiru", AppConfig.worker, false);
        useSession(worker, AppConfig.worker);

        DashboardActivity home = jobsTab();
        // Polls until the open jobs list has at least one row.
        assertTrue(waitFor(() -> list(fragment(home, JobListingFragment.class)) != null
                && list(fragment(home, JobListingFragment.class)).getAdapter().getItemCount() > 0));
        RecyclerView jobs = list(fragment(home, JobListingFragment.class));
        // Exactly one row means the far job must not be listed.
        assertEquals(1, jobs.getAdapter().getItemCount());
        View job = row(jobs, 0).itemView;
        assertTrue(texts(job), texts(job).contains("Plastering"));

        job.performClick();
        // follow returns the activity that the tap on the job started.
        Activity details = follow(home);
        assertEquals(JobDetailsActivity.class, details.getClass());
        TextView apply = details.findViewById(R.id.btn_action);
        // The description loads asynchronously and starts with the title, because postJob builds
        // it as the title followed by more text.
        assertTrue(waitFor(() -> details.<TextView>findViewById(R.id.description).getText().toString().startsWith("Plastering")));
        assertEquals(details.getString(R.string.apply), apply.getText().toString());
        apply.performClick();
        // The apply button being hidden is the sign the application went through; after that, the
        // backend records are read once.
        assertTrue(waitFor(() -> apply.getVisibility() == View.GONE));
        List<Map<String, Object>> applications = server.records("jobapplications");
        assertEquals(1, applications.size());
        assertEquals(worker.id, applications.get(0).get("user_id"));
        assertEquals(near, applications.get(0).get("job_id"));
        // A new application is stored with status "applied".
        assertEquals("applied", applications.get(0).get("status"));

        // Back on the Jobs tab: the job left the open list and shows under Applied
        DashboardActivity again = jobsTab();
        // A second dashboard is launched so that both lists are read fresh.
        assertTrue(waitFor(() -> list(fragment(again, ApplicationsListingFragment.class)) != null
                && list(fragment(again, ApplicationsListingFragment.class)).getAdapter().getItemCount() > 0));
        RecyclerView applied = list(fragment(again, ApplicationsListingFragment.class));
        assertTrue(texts(row(applied, 0).itemView), texts(row(applied, 0).itemView).contains("Plastering"));
        // The open jobs list shows its empty layout, since the only near job has been applied to.
        assertTrue(waitFor(() -> fragment(again, JobListingFragment.class).getView().findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE));
        assertFalse(texts(fragment(again, JobListingFragment.class).getView()).contains("Plastering"));
    }
}
