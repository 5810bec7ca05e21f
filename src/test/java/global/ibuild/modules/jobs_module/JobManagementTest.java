/*
 * Tests contractor job management on real screens: extending a job's end date through
 * JobExpirationExtension, assigning a foreman from the supervisor list, and filtering open jobs by
 * positions. Jobs, hires and business memberships are created through the API first. After the UI
 * actions, each test checks the backend's jobs or jobs_supervisor records. The job and jobsListed
 * helpers read a job's backend row and the row count of the Jobs tab list.
 */
package global.ibuild.modules.jobs_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity;
import global.ibuild.modules.jobs_module.fragments.JobListingFragment;
import global.ibuild.modules.jobs_module.fragments.SupervisorListingFragment;
import global.ibuild.modules.jobs_module.timesheets.JobDetailsFragment;
import global.ibuild.modules.jobs_module.timesheets.JobExpirationExtension;
import global.ibuild.modules.jobs_module.timesheets.TimeSheetSuccessActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class JobManagementTest extends JobsAppTest {

    private Map<String, Object> job(long id) {
        // id is boxed to Long for equals; orElseThrow throws NoSuchElementException when no job
        // row matches.
        return server.records("jobs").stream().filter(j -> j.get("id").equals(id)).findFirst().orElseThrow();
    }

    @Test
    public void contractorOpensAJobAndExtendsItsEndDate() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long id = postJob(boss, "Plastering", LAT, LNG);
        hire(person("Wanjiru", AppConfig.worker, false), boss, id);
        useSession(boss, AppConfig.contractor);
        // Keeps the end date string as the backend stores it, to detect the change later.
        String end = (String) job(id).get("end_date");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetailsActivity.class)
                .putExtra(ExtrasTag.job_id.name(), id).putExtra(ExtrasTag.business_id.name(), boss.businessId)
                .putExtra(ExtrasTag.name.name(), "Plastering").putExtra(ExtrasTag.date.name(), Utils.toDate(end))
                .putExtra(ExtrasTag.viewContext.name(), JobDetailsFragment.ViewContext.TIMESHEETS);
        JobDetailsActivity details = launch(JobDetailsActivity.class, intent);
        JobDetailsFragment about = fragment(details, JobDetailsFragment.class);
        // Waits for the description postJob wrote, which is the title followed by " for a block of
        // flats".
        assertTrue(waitFor(() -> texts(about.getView()).contains("Plastering for a block of flats")));

        details.findViewById(R.id.btn_extend_job).performClick();
        // The screen the extend button started is cast, so it must be a JobExpirationExtension.
        JobExpirationExtension extend = (JobExpirationExtension) follow(details);
        Calendar day = Calendar.getInstance();
        day.setTime(Utils.toDate(end));
        extend.onFirstDateSelected(day); // the calendar's tap on the current end day: not later, refused
        extend.findViewById(R.id.btn_action).performClick();
        // The refusal appears only as a toast carrying the selected_date_is_before_end_date
        // message.
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains(extend.getString(R.string.selected_date_is_before_end_date)));

        // Five days after the current end day; with postJob's end ten days ahead, that is fifteen
        // days from now.
        day.add(Calendar.DAY_OF_MONTH, 5);
        extend.onFirstDateSelected(day);
        extend.findViewById(R.id.btn_action).performClick();
        // Polls until the backend end_date differs from the saved string.
        assertTrue(waitFor(() -> !end.equals(job(id).get("end_date"))));
        // The stored value must equal the picked day as formatted by Utils.userStringFromDate.
        assertEquals(Utils.userStringFromDate(day.getTime()), job(id).get("end_date"));
        // The extended job's status is ongoing.
        assertEquals("ongoing", job(id).get("status"));
        // After the extension, the next started activity must be the success screen.
        assertEquals(TimeSheetSuccessActivity.class.getName(), nextStarted(extend).getComponent().getClassName());
    }

    @Test
    public void contractorAssignsAForemanToSuperviseAJob() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long id = postJob(boss, "Plastering", LAT, LNG);
        Person foreman = person("Kamau", AppConfig.foreman, false);
        // Joins Kamau to the contractor's business with the foreman role id, so he can appear in
        // the supervisor list.
        call("POST", "usersbusinesses", new JSONObject().put("user_id", foreman.id).put("business_id", boss.businessId)
                .put("role_id", AppConfig.foreman.getId().val()), boss.token);
        useSession(boss, AppConfig.contractor);

        DashboardActivity home = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_jobs);
        // The recycler is cast directly, so the condition first checks that the fragment and its
        // view exist.
        assertTrue(waitFor(() -> {
            JobListingFragment f = fragment(home, JobListingFragment.class);
            return f != null && f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.recycler)).getAdapter().getItemCount() > 0;
        }));
        View row = row(fragment(home, JobListingFragment.class).getView().findViewById(R.id.recycler), 0).itemView;
        // The supervisor list opens inside the dashboard, where fragment's search of child
        // managers finds it.
        row.findViewById(R.id.manageSups).performClick();

        assertTrue(waitFor(() -> {
            SupervisorListingFragment f = fragment(home, SupervisorListingFragment.class);
            return f != null && f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.recycler)).getAdapter().getItemCount() > 0;
        }));
        View kamau = row(fragment(home, SupervisorListingFragment.class).getView().findViewById(R.id.recycler), 0).itemView;
        assertTrue(texts(kamau), texts(kamau).contains("Kamau"));
        kamau.findViewById(R.id.assign).performClick();
        // Exactly one jobs_supervisor record must appear, and it must carry the foreman's user id.
        assertTrue(waitFor(() -> server.records("jobs_supervisor").size() == 1));
        assertEquals(foreman.id, server.records("jobs_supervisor").get(0).get("user_id"));
        // The row view held from before the click must relabel its button to unassign_supervisor.
        assertTrue(waitFor(() -> kamau.<TextView>findViewById(R.id.assign).getText().toString().equals(home.getString(R.string.unassign_supervisor))));
    }

    /**
     * Returns -1 while the fragment or its view is missing, so comparisons with real counts such
     * as 3 stay false until the list exists.
     */
    private static int jobsListed(DashboardActivity home) {
        JobListingFragment f = fragment(home, JobListingFragment.class);
        return f == null || f.getView() == null ? -1 : ((RecyclerView) f.getView().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void contractorFiltersOpenJobsByPositions() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        // Posts jobs with 1, 3 and 6 open positions, each set by PUT over postJob's default of 3.
        for (Object[] j : new Object[][]{{"Roofing", 1}, {"Tiling", 3}, {"Painting", 6}})
            call("PUT", "jobs/" + postJob(boss, (String) j[0], LAT, LNG), new JSONObject().put("positions_open", j[1]), boss.token);
        useSession(boss, AppConfig.contractor);
        // Built through a controller, because filterRange takes it along with the filter screen's
        // intent.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup();
        DashboardActivity home = screen.get();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_jobs);
        assertTrue(waitFor(() -> jobsListed(home) == 3));

        fragment(home, JobListingFragment.class).getView().findViewById(R.id.btn_filter).performClick();
        // Filters open positions to the range 2 to 4: of 1, 3 and 6, only Tiling's 3 falls inside,
        // so one row should remain.
        filterRange(screen, nextStarted(home), R.id.open_positions, 2, 4);
        assertTrue(waitFor(() -> jobsListed(home) == 1));
        // The remaining row must be Tiling.
        assertTrue(texts(row(fragment(home, JobListingFragment.class).getView().findViewById(R.id.recycler), 0).itemView).contains("Tiling"));
    }
}
