/*
 * End-to-end Robolectric tests of how timesheets left clocked in on a past day are resolved. Each
 * test seeds a contractor, a job and a hired worker, then writes timesheet records directly
 * through call(): a POST creates each record and returns its id in data, and a PUT back-dates its
 * times. The screens are then driven by clicks, and the outcome is read back from the server's
 * stored records through segment(), polled with waitFor until the screens' requests have landed.
 * utc() turns the tests' local calendars into the UTC strings the stored records are compared
 * against.
 */
package global.ibuild.modules.jobs_module.timesheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.JobsAppTest;
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity;
import global.ibuild.modules.jobs_module.activities.ZombieResolutionActivity;
import global.ibuild.modules.jobs_module.fragments.ZombieTimesheetsFragment;
import global.ibuild.modules.jobs_module.timesheets.singleworker.BottomSheetZombieResolution;
import global.ibuild.modules.jobs_module.timesheets.singleworker.SingleJobWorkerViewTimeSheetFragment;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class ZombiesTest extends JobsAppTest {

    @Test
    public void aTimesheetNeverClockedOutIsResolvedBeforeTheNextClockIn() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        // clocked in yesterday morning and never out
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 8);
        yesterday.set(Calendar.MINUTE, 0);
        // Seconds and milliseconds are zeroed so that the expected clock-out string, built later
        // from this same calendar, matches the stored one to the second.
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        long open = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", worker.id)
                .put("latitude", LAT).put("longitude", LNG), boss.token).getLong("data");
        // Back-dates the new record to yesterday 08:00, with day_start set to yesterday's local
        // date, so it becomes an open past day.
        call("PUT", "timesheet/" + open, new JSONObject().put("clock_in_datetime", utc(yesterday))
                .put("day_start", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(yesterday.getTime())), boss.token);
        useSession(boss, AppConfig.contractor);
        locationOn();

        JobTimeSheetFragment sheet = timesheetTab(boss, job);
        Activity details = sheet.requireActivity();
        // Select-all includes the worker with the open past day, so the clock-in tap is expected
        // to divert to the resolution screen instead of clocking in.
        sheet.getView().findViewById(R.id.select_all_chk).performClick();
        sheet.getView().findViewById(R.id.btn_action_clock_in).performClick();
        Intent toResolve = nextStarted(details);
        assertEquals(ZombieResolutionActivity.class.getName(), toResolve.getComponent().getClassName());
        // nextStarted only yields the intent, so the resolution screen is built and set up from it
        // by hand.
        ActivityController<ZombieResolutionActivity> screen = Robolectric.buildActivity(ZombieResolutionActivity.class, toResolve).setup();
        assertTrue(waitFor(() -> fragment(screen.get(), ZombieTimesheetsFragment.class) != null));
        screen.recreate(); // rotated: the day's page lists the worker again
        Activity resolve = screen.get();
        ShadowDialog.getLatestDialog().dismiss(); // "you have past timesheets"

        assertTrue(waitFor(() -> fragment(resolve, ZombieTimesheetsFragment.class) != null
                && fragment(resolve, ZombieTimesheetsFragment.class).getView() != null));
        fragment(resolve, ZombieTimesheetsFragment.class).getView().findViewById(R.id.select_all).performClick();
        resolve.findViewById(R.id.btn_clockout).performClick(); // no clock-out time yet: refused
        assertEquals(resolve.getString(R.string.please_set_time_to_clock_out), ShadowToast.getTextOfLatestToast());

        resolve.findViewById(R.id.timePicker).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time is applied on yesterday's date, which is why the expected calendar below
        // only changes its hour and minute.
        time.updateTime(17, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        resolve.findViewById(R.id.btn_clockout).performClick();
        // 08:00 to 17:30 on the same day gives 9.5 hours, and hours_worked is matched within 0.01.
        yesterday.set(Calendar.HOUR_OF_DAY, 17);
        yesterday.set(Calendar.MINUTE, 30);
        assertTrue(waitFor(() -> segment(open).get("clock_out_datetime") != null));
        assertEquals(utc(yesterday), segment(open).get("clock_out_datetime"));
        assertEquals(9.5, ((Number) segment(open).get("hours_worked")).doubleValue(), 0.01);
    }

    /** A worker left two past days open: clocking out the later day's zombie closes the earlier day too. */
    @Test
    public void zombieClockOutClosesEveryOpenPastDay() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        long[] open = new long[2];
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 2; i++) { // clocked in at 08:00 two days ago and yesterday, never out
            day = Calendar.getInstance();
            // i - 2 gives two days ago, then yesterday, so after the loop day still holds
            // yesterday, which is used below for timeSheetDate.
            day.add(Calendar.DAY_OF_MONTH, i - 2);
            day.set(Calendar.HOUR_OF_DAY, 8);
            day.set(Calendar.MINUTE, 0);
            open[i] = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", worker.id)
                    .put("latitude", LAT).put("longitude", LNG), boss.token).getLong("data");
            // The first day's record is given a clock-out equal to its clock-in, and yesterday's
            // an explicit JSON null.
            call("PUT", "timesheet/" + open[i], new JSONObject().put("clock_in_datetime", utc(day)).put("clock_out_datetime", i == 0 ? utc(day) : JSONObject.NULL)
                    .put("day_start", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day.getTime())), boss.token);
        }
        // Clears the first day's clock-out again, so both past days are left without one.
        call("PUT", "timesheet/" + open[0], new JSONObject().put("clock_out_datetime", JSONObject.NULL), boss.token);
        useSession(boss, AppConfig.contractor);
        locationOn();
        timesheetTab(boss, job); // the job's workers, loaded

        // the worker's jobs list resolves yesterday's zombie (WorkerJobsTimeSheetsFragment.promptGroupClockIn)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimecardClockInOutActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.business_id.name(), boss.businessId)
                .putExtra(ExtrasTag.date.name(), "Yesterday").putExtra(ExtrasTag.name.name(), "Yesterday")
                .putExtra(ExtrasTag.timeSheetDate.name(), global.ibuild.modules.shared_files.Utils.beginningOfDay(day.getTime()))
                .putExtra(ExtrasTag.zombies.name(), true).putExtra(ExtrasTag.status.name(), false)
                .putExtra(ExtrasTag.worker.name(), new String[]{String.valueOf(worker.id)});
        TimecardClockInOutActivity clock = launch(TimecardClockInOutActivity.class, intent);
        ShadowDialog.getLatestDialog().dismiss(); // "you have past timesheets"
        // Waits for the loader to be hidden, meaning the worker's data has loaded, before tapping
        // clock out.
        assertTrue(waitFor(() -> clock.findViewById(R.id.loader).getVisibility() == android.view.View.GONE));
        clock.findViewById(R.id.clockOut).performClick();
        assertTrue(waitFor(() -> segment(open[1]).get("clock_out_datetime") != null));
        // Read once without waiting, after yesterday's record already shows its clock-out.
        assertTrue(segment(open[0]).get("clock_out_datetime") != null);
    }

    private Map<String, Object> segment(long id) {
        // Linear search over the stored records. equals compares with the boxed Long id, so it
        // matches only ids stored as Long, and orElseThrow throws NoSuchElementException when none
        // matches.
        return server.records("timesheet").stream().filter(t -> t.get("id").equals(id)).findFirst().orElseThrow();
    }

    private static String utc(Calendar c) {
        // Locale.ROOT keeps the digits and separators fixed, and the UTC zone converts the
        // calendar's instant, so 08:00 local becomes whatever UTC hour that instant falls on.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    /** The clock-out time sheet of a worker's past timesheet open when the screen is recreated (rotation) closes. */
    @Test
    public void clockOutTimeSheetClosesWhenTheScreenIsRecreated() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        // yesterday: in at 08:00 and out at 10:00, then in again at 11:00 and never out
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Only the hour changes per record inside the loop; minutes and seconds stay zero.
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(yesterday.getTime());
        // Each pair is clock-in and clock-out hour; -1 marks a record left open, so it skips the
        // clock-out branch.
        for (int[] hours : new int[][]{{8, 10}, {11, -1}}) {
            long segment = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", worker.id)
                    .put("latitude", LAT).put("longitude", LNG), boss.token).getLong("data");
            yesterday.set(Calendar.HOUR_OF_DAY, hours[0]);
            JSONObject times = new JSONObject().put("clock_in_datetime", utc(yesterday)).put("day_start", day);
            if (hours[1] > 0) {
                // The record is clocked out through the clockout endpoint first; the PUT that
                // follows then sets the 10:00 clock-out and hours_worked of 10 - 8 = 2.
                call("PUT", "timesheet/clockout", new JSONObject().put("timesheet_id", new org.json.JSONArray().put(segment)), boss.token);
                yesterday.set(Calendar.HOUR_OF_DAY, hours[1]);
                times.put("clock_out_datetime", utc(yesterday)).put("hours_worked", hours[1] - hours[0]);
            }
            call("PUT", "timesheet/" + segment, times, boss.token);
        }
        useSession(boss, AppConfig.contractor);

        ActivityController<DashboardActivity> screen = workerTimesheet();
        // One row, for yesterday, which groups both records.
        assertTrue(waitFor(() -> ((RecyclerView) fragment(screen.get(), SingleJobWorkerViewTimeSheetFragment.class).requireView()
                .findViewById(R.id.recycler)).getAdapter().getItemCount() == 1)); // yesterday
        RecyclerView past = fragment(screen.get(), SingleJobWorkerViewTimeSheetFragment.class).requireView().findViewById(R.id.recycler);
        ((SeekBar) row(past, 0).itemView.findViewById(R.id.seekbar)).setProgress(0); // dragged back from "clocked in"
        // Polled, since the sheet is shown after the slider change is handled.
        assertTrue(waitFor(() -> fragment(screen.get(), BottomSheetZombieResolution.class) != null));

        // Recreating the activity rebuilds its fragments, so the sheet must be absent from the new
        // instance.
        screen.recreate();
        assertNull(fragment(screen.get(), BottomSheetZombieResolution.class));
    }
}
