/*
 * Exercises the contractor's group check-in screen under Robolectric: each test builds a
 * contractor, a job tied to a skill and hired workers through backend calls, opens
 * GroupCheckInActivity with the job and skill ids, and drives the check-in and timesheet fragments
 * with clicks. Assertions read the backend's timesheet and payments records, because what matters
 * is which rows the batch actions create or change. The tests cover checking a crew in and out
 * together, a batch payment that leaves approved timesheets out, and the payment dialog being
 * dropped when the activity is recreated.
 */
package global.ibuild.modules.jobs_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.activities.GroupCheckInActivity;
import global.ibuild.modules.jobs_module.fragments.BatchPaymentDialog;
import global.ibuild.modules.jobs_module.fragments.GroupCheckinFragment;
import global.ibuild.modules.jobs_module.fragments.GroupTimesheetFragment;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class GroupCheckInTest extends JobsAppTest {

    /**
     * Returns null while the fragment or its view does not exist yet, so the waitFor conditions
     * can poll without throwing.
     */
    private static RecyclerView list(androidx.fragment.app.Fragment f, int id) {
        return f == null || f.getView() == null ? null : f.getView().findViewById(id);
    }

    @Test
    public void contractorChecksACrewInAndOutTogetherAndPaysThemInOneBatch() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long skill = call("POST", "skills", new JSONObject().put("name", "Plastering"), boss.token).getLong("data");
        long job = postJob(boss, "Plastering", LAT, LNG);
        // The skill is attached to the job after posting, and the same skill id is later passed to
        // the screen.
        call("PUT", "jobs/" + job, new JSONObject().put("skill_id", skill), boss.token);
        Person wanjiru = person("Wanjiru", AppConfig.worker, false), kamau = person("Kamau", AppConfig.worker, false);
        hire(wanjiru, boss, job);
        hire(kamau, boss, job);
        // The contractor's session is put in place after the hires, so the screen opens as the
        // job's owner.
        useSession(boss, AppConfig.contractor);

        // JobsListAdapter's check-in button
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCheckInActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.skill_id.name(), skill);
        GroupCheckInActivity checkIn = launch(GroupCheckInActivity.class, intent);
        // Both hired workers must be listed before select all is clicked.
        assertTrue(waitFor(() -> list(fragment(checkIn, GroupCheckinFragment.class), R.id.checkinRecyclerView) != null
                && list(fragment(checkIn, GroupCheckinFragment.class), R.id.checkinRecyclerView).getAdapter().getItemCount() == 2));
        View crew = fragment(checkIn, GroupCheckinFragment.class).getView();
        crew.findViewById(R.id.select_all).performClick();
        crew.findViewById(R.id.btn_group_checkin).performClick();
        // Check-in creates two timesheets, one per worker, neither with a clock-out time yet.
        assertTrue(waitFor(() -> server.records("timesheet").size() == 2));
        assertTrue(server.records("timesheet").stream().allMatch(t -> t.get("clock_out_datetime") == null));

        // selecting the crew again now checks them out
        CompoundButton all = crew.findViewById(R.id.select_all);
        // The list reloads after check-in and may reset the checkbox, so each poll clears it if
        // checked and checks it again until the toggle's on text reads group check-out.
        assertTrue(waitFor(() -> { // once the list has reloaded
            if (all.isChecked()) all.performClick();
            all.performClick();
            return checkIn.getString(R.string.group_check_out).equals(((ToggleButton) crew.findViewById(R.id.btn_group_checkin)).getTextOn().toString());
        }));
        crew.findViewById(R.id.btn_group_checkin).performClick();
        // The second press sets a clock-out time on every timesheet.
        assertTrue(waitFor(() -> server.records("timesheet").stream().allMatch(t -> t.get("clock_out_datetime") != null)));

        crew.findViewById(R.id.btn_view_timesheets).performClick();
        assertTrue(waitFor(() -> list(fragment(checkIn, GroupTimesheetFragment.class), R.id.recycler_view) != null
                && list(fragment(checkIn, GroupTimesheetFragment.class), R.id.recycler_view).getAdapter().getItemCount() == 2));
        View sheets = fragment(checkIn, GroupTimesheetFragment.class).getView();
        sheets.findViewById(R.id.select_all).performClick();
        sheets.findViewById(R.id.btn_batch_payment).performClick();
        // The batch dialog is a fragment found by class, and its pay button lives in the dialog
        // window rather than in the fragment's view.
        assertTrue(waitFor(() -> fragment(checkIn, BatchPaymentDialog.class) != null));
        BatchPaymentDialog batch = fragment(checkIn, BatchPaymentDialog.class);
        batch.getDialog().findViewById(R.id.pay).performClick();
        assertTrue(waitFor(() -> server.records("payments").size() == 2));
        List<Map<String, Object>> payments = server.records("payments");
        // There is one payment per worker, in hiring order, Wanjiru then Kamau.
        assertEquals(List.of(wanjiru.id, kamau.id), List.of(payments.get(0).get("user_id"), payments.get(1).get("user_id")));
        // Each payment is pending and tied to the job; the cast unboxes the stored job_id for the
        // comparison.
        assertTrue(payments.stream().allMatch(p -> "pending".equals(p.get("status")) && job == (long) p.get("job_id")));
        // an unpaid batch approves no timesheet
        assertTrue(server.records("timesheet").stream().noneMatch(t -> Boolean.TRUE.equals(t.get("is_approved"))));
    }

    @Test
    public void selectingTheWholeCrewLeavesOutTimesheetsAlreadyPaid() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long skill = call("POST", "skills", new JSONObject().put("name", "Plastering"), boss.token).getLong("data");
        long job = postJob(boss, "Plastering", LAT, LNG);
        // Opens 6 positions, enough for the four hires below.
        call("PUT", "jobs/" + job, new JSONObject().put("skill_id", skill).put("positions_open", 6), boss.token);
        List<Long> crew = new ArrayList<>();
        for (String name : List.of("Wanjiru", "Kamau", "Achieng", "Mutua")) {
            Person worker = person(name, AppConfig.worker, false);
            hire(worker, boss, job);
            crew.add(worker.id);
        }
        // today's timesheets of all four; the last two (below the screen) were paid already
        JSONArray sheets = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", new JSONArray(crew))
                .put("latitude", LAT).put("longitude", LNG), boss.token).getJSONArray("data");
        // The whole id array is clocked out in one request.
        call("PUT", "timesheet/clockout", new JSONObject().put("timesheet_id", sheets), boss.token);
        // Indices 2 and 3, Achieng's and Mutua's sheets, are approved, and the test treats them as
        // already paid.
        for (int i = 2; i < 4; i++) call("PUT", "timesheet/" + sheets.getLong(i), new JSONObject().put("is_approved", true), boss.token);
        useSession(boss, AppConfig.contractor);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCheckInActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.skill_id.name(), skill);
        GroupCheckInActivity checkIn = launch(GroupCheckInActivity.class, intent);
        assertTrue(waitFor(() -> fragment(checkIn, GroupCheckinFragment.class) != null && fragment(checkIn, GroupCheckinFragment.class).getView() != null));
        fragment(checkIn, GroupCheckinFragment.class).getView().findViewById(R.id.btn_view_timesheets).performClick();
        assertTrue(waitFor(() -> list(fragment(checkIn, GroupTimesheetFragment.class), R.id.recycler_view) != null
                && list(fragment(checkIn, GroupTimesheetFragment.class), R.id.recycler_view).getAdapter().getItemCount() == 4));
        View timesheets = fragment(checkIn, GroupTimesheetFragment.class).getView();
        timesheets.findViewById(R.id.select_all).performClick();
        timesheets.findViewById(R.id.btn_batch_payment).performClick();
        assertTrue(waitFor(() -> fragment(checkIn, BatchPaymentDialog.class) != null));
        fragment(checkIn, BatchPaymentDialog.class).getDialog().findViewById(R.id.pay).performClick();
        // Waiting for at least two payments and then comparing the full list shows that exactly
        // Wanjiru and Kamau, crew 0 and 1, were paid.
        assertTrue(waitFor(() -> server.records("payments").size() >= 2));
        assertEquals(crew.subList(0, 2), server.records("payments").stream().map(p -> p.get("user_id")).collect(Collectors.toList()));
    }

    /** The batch payment dialog open when the screen is recreated (rotation) closes, and the screen loads again. */
    @Test
    public void batchPaymentDialogClosesWhenTheScreenIsRecreated() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long skill = call("POST", "skills", new JSONObject().put("name", "Plastering"), boss.token).getLong("data");
        long job = postJob(boss, "Plastering", LAT, LNG);
        call("PUT", "jobs/" + job, new JSONObject().put("skill_id", skill), boss.token);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        // A single clocked-out timesheet gives the list exactly one row to select.
        long sheet = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", worker.id)
                .put("latitude", LAT).put("longitude", LNG), boss.token).getLong("data");
        call("PUT", "timesheet/clockout", new JSONObject().put("timesheet_id", new JSONArray().put(sheet)), boss.token);
        useSession(boss, AppConfig.contractor);

        // Built with a controller so that the activity can be recreated while the dialog is open.
        ActivityController<GroupCheckInActivity> screen = Robolectric.buildActivity(GroupCheckInActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GroupCheckInActivity.class).putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.skill_id.name(), skill)).setup();
        GroupCheckInActivity checkIn = screen.get();
        assertTrue(waitFor(() -> fragment(checkIn, GroupCheckinFragment.class) != null && fragment(checkIn, GroupCheckinFragment.class).getView() != null));
        fragment(checkIn, GroupCheckinFragment.class).getView().findViewById(R.id.btn_view_timesheets).performClick();
        assertTrue(waitFor(() -> list(fragment(checkIn, GroupTimesheetFragment.class), R.id.recycler_view) != null
                && list(fragment(checkIn, GroupTimesheetFragment.class), R.id.recycler_view).getAdapter().getItemCount() == 1));
        fragment(checkIn, GroupTimesheetFragment.class).getView().findViewById(R.id.select_all).performClick();
        fragment(checkIn, GroupTimesheetFragment.class).getView().findViewById(R.id.btn_batch_payment).performClick();
        assertTrue(waitFor(() -> fragment(checkIn, BatchPaymentDialog.class) != null));

        screen.recreate();
        // Right after recreation the dialog fragment is gone, and the check-in fragment then
        // returns with a view.
        assertNull(fragment(screen.get(), BatchPaymentDialog.class));
        assertTrue(waitFor(() -> fragment(screen.get(), GroupCheckinFragment.class) != null && fragment(screen.get(), GroupCheckinFragment.class).getView() != null));
    }
}
