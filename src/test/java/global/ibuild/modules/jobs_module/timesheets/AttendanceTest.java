/*
 * Drives the foreman's timesheet screens end to end. Fixtures are built with the same HTTP calls
 * the app makes (call with the boss's token), then screens are launched, tapped and polled with
 * waitFor until the views or the backend records in server show the expected state.
 * foremanWithAWorker fills the shared boss, worker and job fields and must run first wherever they
 * are used, because worked, workerSheetIntent and the tab helpers all read job. Every expected
 * amount follows from a rate of 250 an hour, so 3 hours gives 750.
 */
package global.ibuild.modules.jobs_module.timesheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.smilerating.SmileRating;
import global.ibuild.modules.jobs_module.JobsAppTest;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.timesheets_module.single_worker.WorkerAttendance;
import global.ibuild.modules.timesheets_module.single_worker.WorkerPayments;
import global.ibuild.modules.timesheets_module.single_worker.WorkerRatePayActivity;
import global.ibuild.modules.timesheets_module.single_worker.WorkerTimeSheet;
import global.ibuild.modules.timesheets_module.single_worker.WorkerTimesheets;
import global.ibuild.modules.timesheets_module.ui.attendance.AttendanceFragment;
import global.ibuild.modules.timesheets_module.ui.attendance.PaymentsFragment;
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetFragment;

/**
 * The v1 timesheet screens a foreman reaches from the dashboard's "Workers" tab (SupervisorTimeSheets:
 * attendance and timesheets tabs over the business's jobs), and the worker's timesheet screen a worker
 * row opens (WorkerTimeSheet: attendance and payments tabs, then WorkerRatePayActivity).
 */
public class AttendanceTest extends JobsAppTest {
    /**
     * Set by foremanWithAWorker and read by the later helpers; the by-job payment test reads them
     * again after adding a second job.
     */
    private Person boss, worker;
    /**
     * The job that worked and workerSheetIntent use; a test may assign a later job here so that
     * the worked calls after it land on that job.
     */
    private long job;

    /** A foreman's business with a hired worker on an hourly job; the foreman is logged in. */
    private void foremanWithAWorker() throws Exception {
        boss = person("Otieno", AppConfig.foreman, true);
        job = postJob(boss, "Plastering", LAT, LNG);
        worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        // The session switches to the foreman only after both people and the hire exist, so the
        // screens launched next load the foreman's business and its hired worker.
        useSession(boss, AppConfig.foreman);
        // Clocking in sends the device's coordinates, which the tests compare with LAT, so
        // location is on before any screen opens.
        locationOn();
    }

    /** The dashboard's Workers tab, once the tab fragment lists the job. */
    private <T extends Fragment> T workersTab(Class<T> tab) {
        DashboardActivity dash = launch(DashboardActivity.class, new Intent());
        ((BottomNavigationView) dash.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_manage_workers);
        // The tab counts as ready only when the first job row exists and its nested worker list
        // has rows; a tap before that would find an empty list.
        assertTrue(waitFor(() -> {
            T f = fragment(dash, tab);
            RecyclerView jobs = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler_view_sheets);
            if (jobs == null || jobs.getAdapter().getItemCount() == 0 || row(jobs, 0) == null) return false;
            // The nested list may still have no adapter while the job row is already bound, hence
            // the null check on the line after.
            RecyclerView workers = row(jobs, 0).itemView.findViewById(R.id.recycler); // the job's workers load after it
            return workers.getAdapter() != null && workers.getAdapter().getItemCount() > 0;
        }));
        // Looked up again after the wait, since the fragment found inside the lambda cannot leave
        // it.
        return fragment(dash, tab);
    }

    /** A closed segment of today for the worker, clocked in hours ago, validated or not. */
    private long worked(Person who, int hours, boolean validated) throws Exception {
        // The new segment's id comes back in the response's "data" field and is returned so that
        // tests can match it against server.records.
        long segment = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", who.id)
                .put("latitude", LAT).put("longitude", LNG), boss.token).getLong("data");
        // Backdating the clock-in before the clock-out makes the closed segment span the given
        // hours: for 3 the offset is -10,800,000 ms.
        call("PUT", "timesheet/" + segment, new JSONObject().put("clock_in_datetime", at(-hours * 3_600_000L)), boss.token);
        // Clock-out names the job and user rather than the segment id, so it closes that worker's
        // open segment on the job.
        call("PUT", "timesheet/clockout", new JSONObject().put("job_id", job).put("user_id", who.id), boss.token);
        // Left unvalidated, the segment is what the Timesheets-tab tests validate or edit;
        // validated, it is what the payment tests pay.
        if (validated) call("PUT", "timesheet/" + segment + "/validate", new JSONObject().put("is_validated", true), boss.token);
        return segment;
    }

    /** The Payments tab of the worker's timesheet screen, once the amounts are loaded. */
    private static View paymentsTab(Activity sheet) {
        ((TabLayout) sheet.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab index 2 holds WorkerPayments; the rate-and-pay group turning visible is taken as the
        // sign that the amounts have loaded.
        assertTrue(waitFor(() -> fragment(sheet, WorkerPayments.class) != null && fragment(sheet, WorkerPayments.class).getView() != null
                && fragment(sheet, WorkerPayments.class).requireView().findViewById(R.id.groupRatePay).getVisibility() == View.VISIBLE));
        // Returned as the fragment's view so callers can read the totals and tap the rate-and-pay
        // group.
        return fragment(sheet, WorkerPayments.class).requireView();
    }

    /** The intent a worker row of the Workers tab opens the worker's timesheet screen with. */
    private Intent workerSheetIntent(Person who) {
        // Built once so that a direct launch and a recreatable controller both get the same job,
        // user and name extras.
        return new Intent(RuntimeEnvironment.getApplication(), WorkerTimeSheet.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.user_id.name(), who.id).putExtra(ExtrasTag.name.name(), "Wanjiru Tester");
    }

    /** The worker's timesheet screen as a worker row of the Workers tab opens it. */
    private WorkerTimeSheet workerSheet(Person who) {
        return launch(WorkerTimeSheet.class, workerSheetIntent(who));
    }

    /** The first worker row under the first job row of the tab. */
    private static View workerRow(Fragment tab) {
        // Both lookups take row 0 and assume workersTab has already waited for the job row and its
        // nested worker list to fill.
        View jobRow = row(tab.requireView().findViewById(R.id.recycler_view_sheets), 0).itemView;
        return row(jobRow.findViewById(R.id.recycler), 0).itemView;
    }

    /**
     * The row's button posts a segment for that worker; the check covers the stored user, job and
     * latitude, the last within 1e-9.
     */
    @Test
    public void foremanClocksAWorkerInFromTheAttendanceTab() throws Exception {
        foremanWithAWorker();
        AttendanceFragment attendance = workersTab(AttendanceFragment.class);
        View row = workerRow(attendance);
        // The row's text is the failure message, so a mismatch shows what the row listed.
        assertTrue(texts(row), texts(row).contains("Wanjiru Tester"));

        row.findViewById(R.id.button).performClick();
        // Exactly one record shows that one tap posts one segment.
        assertTrue(waitFor(() -> server.records("timesheet").size() == 1));
        Map<String, Object> segment = server.records("timesheet").get(0);
        assertEquals(worker.id, segment.get("user_id"));
        assertEquals(job, segment.get("job_id"));
        assertEquals(LAT, ((Number) segment.get("latitude")).doubleValue(), 1e-9);
    }

    @Test
    public void workersTabOfABusinessWithNoJobsSaysSoAndStopsLoading() throws Exception {
        // No job is posted, so the business has nothing for the tab to list.
        boss = person("Otieno", AppConfig.foreman, true);
        useSession(boss, AppConfig.foreman);
        DashboardActivity dash = launch(DashboardActivity.class, new Intent());
        ((BottomNavigationView) dash.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_manage_workers);

        // The noJobs view appearing is the end of loading for an empty business.
        assertTrue(waitFor(() -> {
            AttendanceFragment f = fragment(dash, AttendanceFragment.class);
            return f != null && f.getView() != null && f.requireView().findViewById(R.id.noJobs).getVisibility() == View.VISIBLE;
        }));
        // Loading must be GONE as well, so an empty result does not leave the spinner running.
        assertEquals(View.GONE, fragment(dash, AttendanceFragment.class).requireView().findViewById(R.id.loading_job_with_workers).getVisibility());
    }

    @Test
    public void foremanEditsTheHoursOfTodaysTimesheet() throws Exception {
        foremanWithAWorker();
        // An unvalidated three-hour segment, so the edit starts from three hours and the result of
        // 6 can only come from the typed value.
        long segment = worked(worker, 3, false);

        TimeSheetFragment sheets = workersTab(TimeSheetFragment.class);
        // The select control is tapped first so that the edit group acts on the day's segment.
        sheets.requireView().findViewById(R.id.attendance_fragment_select).performClick();
        sheets.requireView().findViewById(R.id.groupEdit).performClick();
        // The edit dialog lives in the tab fragment's child manager under the tag
        // "validate_time_sheet".
        assertTrue(waitFor(() -> sheets.getChildFragmentManager().findFragmentByTag("validate_time_sheet") != null));
        DialogFragment edit = (DialogFragment) sheets.getChildFragmentManager().findFragmentByTag("validate_time_sheet");
        View dialog = edit.getDialog().getWindow().getDecorView();
        EditText hours = dialog.findViewById(R.id.job_pay_rate);
        // Cleared so that the typed keys are the field's only content.
        hours.setText("");
        // Typed on the keys: the field takes whole hours, as the code reads them, so the decimal point is refused.
        for (int key : new int[] {KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_PERIOD})
            hours.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        // With the period refused, the field holds "6" when submitted.
        dialog.findViewById(R.id.submit_validated_time).performClick();

        // The stored segment must carry validated_hours equal to 6; the instanceof check keeps a
        // missing or text value from passing.
        assertTrue(waitFor(() -> server.records("timesheet").stream()
                .anyMatch(t -> t.get("id").equals(segment) && t.get("validated_hours") instanceof Number && ((Number) t.get("validated_hours")).doubleValue() == 6)));
    }

    @Test
    public void foremanValidatesTheDaysTimesheetsFromTheTimesheetsTab() throws Exception {
        foremanWithAWorker();
        // Left unvalidated so that the dialog's approve action is what sets is_validated.
        long segment = worked(worker, 3, false);

        TimeSheetFragment sheets = workersTab(TimeSheetFragment.class);
        sheets.requireView().findViewById(R.id.attendance_fragment_select).performClick();
        sheets.requireView().findViewById(R.id.validate_time_sheets).performClick();
        // The approve dialog is looked up in the child manager under
        // "submit_validated_time_sheet".
        assertTrue(waitFor(() -> sheets.getChildFragmentManager().findFragmentByTag("submit_validated_time_sheet") != null));
        ((DialogFragment) sheets.getChildFragmentManager().findFragmentByTag("submit_validated_time_sheet"))
                .getDialog().getWindow().getDecorView().findViewById(R.id.approve_timesheets).performClick();

        // Boolean.TRUE.equals also fails when is_validated is absent.
        assertTrue(waitFor(() -> server.records("timesheet").stream().anyMatch(t -> t.get("id").equals(segment) && Boolean.TRUE.equals(t.get("is_validated")))));
    }

    @Test
    public void workersAttendanceTabClocksTheWorkerInAndOut() throws Exception {
        foremanWithAWorker();
        WorkerTimeSheet sheet = workerSheet(worker);
        // The clock toggle becoming visible marks the attendance tab as loaded for this worker.
        assertTrue(waitFor(() -> fragment(sheet, WorkerAttendance.class) != null && fragment(sheet, WorkerAttendance.class).getView() != null
                && fragment(sheet, WorkerAttendance.class).requireView().findViewById(R.id.clockInOut).getVisibility() == View.VISIBLE));
        ToggleButton clock = fragment(sheet, WorkerAttendance.class).requireView().findViewById(R.id.clockInOut);

        // First tap clocks in: one record appears and the toggle shows checked while staying
        // visible.
        clock.performClick();
        assertTrue(waitFor(() -> server.records("timesheet").size() == 1 && clock.isChecked() && clock.getVisibility() == View.VISIBLE));
        assertEquals(worker.id, server.records("timesheet").get(0).get("user_id"));
        // Second tap clocks out the same record, the only one, so record 0 must gain a clock-out
        // time.
        clock.performClick();
        assertTrue(waitFor(() -> server.records("timesheet").get(0).get("clock_out_datetime") != null));
    }

    @Test
    public void workersTimesheetScreenKeepsItsTabsWhenRotated() throws Exception {
        foremanWithAWorker();
        // Validated so the payments tab has an amount to show after recreation.
        worked(worker, 3, true);
        // Built through a controller because recreate needs it; launch alone would not allow it.
        ActivityController<WorkerTimeSheet> screen = Robolectric.buildActivity(WorkerTimeSheet.class, workerSheetIntent(worker)).setup();
        screen.recreate(); // as a rotation does

        // The payments tab must still be reachable and loaded on the recreated activity, which
        // screen.get() now returns.
        View payments = paymentsTab(screen.get());
        assertTrue(texts(payments), waitFor(() -> texts(payments).contains("750"))); // 3 hours at 250 an hour
    }

    @Test
    public void workersTimesheetsTabValidatesTheDaysTime() throws Exception {
        foremanWithAWorker();
        // One unvalidated segment, so the timesheets list has exactly one row.
        long segment = worked(worker, 3, false);
        WorkerTimeSheet sheet = workerSheet(worker);
        ((TabLayout) sheet.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab index 1 holds WorkerTimesheets; one row in its list means today's segment has
        // loaded.
        assertTrue(waitFor(() -> {
            WorkerTimesheets f = fragment(sheet, WorkerTimesheets.class);
            RecyclerView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler_view_sheets);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        }));
        View today = fragment(sheet, WorkerTimesheets.class).requireView(); // "current timesheets", the first sub-tab

        today.findViewById(R.id.validate_time_sheets).performClick();
        // The fragment's validate button marks that segment validated on the backend.
        assertTrue(waitFor(() -> server.records("timesheet").stream().anyMatch(t -> t.get("id").equals(segment) && Boolean.TRUE.equals(t.get("is_validated")))));
    }

    @Test
    public void foremanRatesAndPaysAWorkerFromTheWorkersPaymentsTab() throws Exception {
        foremanWithAWorker();
        // Validated, since only validated time shows as pay.
        worked(worker, 3, true);

        AttendanceFragment attendance = workersTab(AttendanceFragment.class);
        workerRow(attendance).performClick();
        // next returns the activity the row tap started; it must be the worker's timesheet screen.
        Activity sheet = next(attendance.requireActivity());
        assertEquals(WorkerTimeSheet.class, sheet.getClass());
        View payments = paymentsTab(sheet);
        assertTrue(texts(payments), waitFor(() -> texts(payments).contains("750"))); // 3 hours at 250 an hour

        // The rate-and-pay group then starts WorkerRatePayActivity from the timesheet screen.
        payments.findViewById(R.id.groupRatePay).performClick();
        Activity pay = next(sheet);
        assertEquals(WorkerRatePayActivity.class, pay.getClass());
        for (int id : new int[]{R.id.quality_rating, R.id.speed_rating, R.id.pumanry_rating})
            pay.<SmileRating>findViewById(id).setSelectedSmile(SmileRating.GREAT);
        // All three ratings are set to GREAT before payment is asked for.
        pay.findViewById(R.id.makePayment).performClick();
        FragmentManager fm = ((FragmentActivity) pay).getSupportFragmentManager();
        // The confirmation dialog and then the PIN dialog are both found in the pay activity's own
        // fragment manager.
        assertTrue(waitFor(() -> fm.findFragmentByTag("worker_pay_rate_confirmation") != null));
        ((DialogFragment) fm.findFragmentByTag("worker_pay_rate_confirmation")).getDialog().findViewById(R.id.pay_workers).performClick();
        assertTrue(waitFor(() -> fm.findFragmentByTag("pin_request_pay_rate_worker") != null));
        View pin = ((DialogFragment) fm.findFragmentByTag("pin_request_pay_rate_worker")).getDialog().getWindow().getDecorView();
        ((EditText) pin.findViewById(R.id.ibuild_pin)).setText(PIN);
        pin.findViewById(R.id.submit).performClick();

        // the PIN is right; the business wallet is empty, so the payment is refused and nothing is paid
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("750")));
        // No payment record exists, so the refusal happened before any payment was stored.
        assertTrue(server.records("payments").isEmpty());
    }

    /**
     * The Payments tab of the Workers page (where the dashboard goes after a worker's payment, WorkerPayRateFragment)
     * once it lists that many jobs with their workers, every worker selected and its group rate-and-pay tapped: the
     * how-to-pay dialog.
     */
    private DialogFragment howToPay(int jobs) {
        DashboardActivity dash = launch(DashboardActivity.class, new Intent());
        // Navigates straight to the workers destination instead of tapping through the dashboard.
        Navigation.findNavController(dash, R.id.navHostFragment).navigate(R.id.viewWorkers);
        // Ready only when the list has exactly the given number of job rows and each row's nested
        // worker list has rows.
        assertTrue(waitFor(() -> {
            PaymentsFragment f = fragment(dash, PaymentsFragment.class);
            RecyclerView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler_view_sheets);
            if (list == null || list.getAdapter().getItemCount() != jobs) return false;
            for (int i = 0; i < jobs; i++) {
                RecyclerView workers = row(list, i) == null ? null : row(list, i).itemView.findViewById(R.id.recycler);
                if (workers == null || workers.getAdapter() == null || workers.getAdapter().getItemCount() == 0) return false;
            }
            return true;
        }));
        PaymentsFragment payments = fragment(dash, PaymentsFragment.class);
        // Select-all comes before rate-and-pay, so every listed worker is included.
        payments.requireView().findViewById(R.id.select_all).performClick();
        ToggleButton ratePay = payments.requireView().findViewById(R.id.groupRatePay);
        ratePay.performClick();
        // The how-to-pay dialog is looked up in the payments fragment's parent manager, not its
        // child manager.
        FragmentManager fm = payments.getParentFragmentManager();
        assertTrue(waitFor(() -> fm.findFragmentByTag("validate_time_sheet") != null));
        return (DialogFragment) fm.findFragmentByTag("validate_time_sheet");
    }

    /** Choosing "individually" on the how-to-pay dialog opens the per-worker rating. */
    @Test
    public void howToPayPerWorkerOpensThePerWorkerRating() throws Exception {
        foremanWithAWorker();
        worked(worker, 3, true);
        // One job, so the list holds a single job row.
        DialogFragment howToPay = howToPay(1);
        FragmentManager fm = howToPay.getParentFragmentManager();

        // The individually toggle must be chosen before next; the by-job dialog must then be
        // absent.
        howToPay.getDialog().findViewById(R.id.toggle_individually).performClick();
        howToPay.getDialog().findViewById(R.id.pay_rate_next).performClick();
        assertTrue(waitFor(() -> fm.findFragmentByTag("pay_rate_individually") != null));
        assertEquals(null, fm.findFragmentByTag("pay_rate_by_job"));
    }

    /** Paying by job over two jobs: going back to the first job shows the ratings it was given. */
    @Test
    public void payingByJobShowsAJobsRatingsWhenGoneBackTo() throws Exception {
        foremanWithAWorker();
        worked(worker, 3, true);
        // The field now points to the second job, so worked(second) below records time there.
        job = postJob(boss, "Tiling", LAT, LNG);
        Person second = person("Akinyi", AppConfig.worker, false);
        hire(second, boss, job);
        worked(second, 3, true);
        // Two jobs, each with one validated worker, make two job rows.
        DialogFragment howToPay = howToPay(2);
        FragmentManager fm = howToPay.getParentFragmentManager();
        howToPay.getDialog().findViewById(R.id.toggle_by_job).performClick();
        howToPay.getDialog().findViewById(R.id.pay_rate_next).performClick();
        assertTrue(waitFor(() -> fm.findFragmentByTag("pay_rate_by_job") != null));
        View byJob = ((DialogFragment) fm.findFragmentByTag("pay_rate_by_job")).getDialog().getWindow().getDecorView();
        int[] smiles = {R.id.smile_rating_quality, R.id.smile_rating_speed, R.id.smile_rating_professionalism};
        int[] given = {SmileRating.GREAT, SmileRating.OKAY, SmileRating.TERRIBLE};
        // The first job's ratings are set to three different levels so each can be told apart when
        // read back.
        for (int i = 0; i < 3; i++) byJob.<SmileRating>findViewById(smiles[i]).setSelectedSmile(given[i]);

        // Moving on to the second job resets the dialog; a quality rating of 0 shows it starts
        // unrated.
        byJob.findViewById(R.id.pay_workers).performClick(); // the second job
        assertEquals(0, byJob.<SmileRating>findViewById(R.id.smile_rating_quality).getRating());
        // Going back must restore the first job's three ratings in order.
        byJob.findViewById(R.id.goBackPayRate).performClick();
        for (int i = 0; i < 3; i++) assertEquals(given[i] + 1, byJob.<SmileRating>findViewById(smiles[i]).getRating()); // levels 5, 3 and 1
    }

    /** Tapping the "All" chip of the Attendance tab shows every job with that chip selected. */
    @Test
    public void attendanceTabsAllChipStaysSelectedWhenTapped() throws Exception {
        foremanWithAWorker();
        AttendanceFragment attendance = workersTab(AttendanceFragment.class);
        RecyclerView chips = attendance.requireView().findViewById(R.id.recycler_view_chips);
        // The chips list is filled after the tab loads, so its first row is waited for.
        assertTrue(waitFor(() -> row(chips, 0) != null));

        row(chips, 0).itemView.performClick();
        // Selection is checked after the tap, so the tap must not clear the chip.
        assertTrue(waitFor(() -> row(chips, 0).itemView.isSelected()));
    }

    /** The Payments tab pays validated time only, an edited day by its edited hours, and no day beyond the job's hours a day. */
    @Test
    public void paymentsTabPaysValidatedHoursCappedAtTheJobsHoursPerDay() throws Exception {
        foremanWithAWorker();
        Person second = person("Akinyi", AppConfig.worker, false), third = person("Njeri", AppConfig.worker, false);
        hire(second, boss, job);
        hire(third, boss, job);
        // Validated 12 hours on a job paying 8 hours a day pay 8 × 250 = 2,000.
        worked(worker, 12, true); // 12 hours on an 8-hours-a-day job
        long edited = worked(second, 3, true);
        // The PATCH sets validated_hours to 5, so the pay is 5 × 250 = 1,250 instead of 3 × 250.
        call("PATCH", "timesheet/" + edited, new JSONObject().put("validated_hours", 5), boss.token); // as the Timesheets tab edits it
        // Unvalidated, so the third worker's pay is 0.
        worked(third, 3, false);

        // Amounts are written with a thousands comma, matching the subtotal's text.
        String[] expected = {"2,000", "1,250", "0"};
        Person[] workers = {worker, second, third};
        for (int i = 0; i < 3; i++) {
            // Each worker's screen is launched on its own, with that worker's user id in the
            // intent.
            View payments = paymentsTab(workerSheet(workers[i]));
            TextView total = payments.findViewById(R.id.subTotalHoursAmount);
            String pay = "Kshs." + expected[i];
            // The subtotal must match exactly, prefix included, so 2,000 cannot pass as 12 hours'
            // worth.
            assertTrue(texts(payments), waitFor(() -> total.getText().toString().equals(pay)));
        }
    }
}
