/*
 * Covers clocking from a job's timesheet tab as a contractor. Workers selected on the tab are
 * carried into the clock screen, whose clock-in posts a segment with the device location and whose
 * clock-out closes it and records hours worked. With no known location, clock-in is refused with a
 * toast and nothing is posted.
 */
package global.ibuild.modules.jobs_module.timesheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.JobsAppTest;
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class ClockingTest extends JobsAppTest {


    @Test
    public void contractorClocksAHiredWorkerInAndOutOnSite() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        useSession(boss, AppConfig.contractor);
        locationOn();

        JobTimeSheetFragment sheet = timesheetTab(boss, job);
        // Select-all is tapped first so that the clock screen opens with the hired worker.
        sheet.getView().findViewById(R.id.select_all_chk).performClick();
        sheet.getView().findViewById(R.id.btn_action_clock_in).performClick();
        Activity clock = follow(sheet.getActivity());
        assertEquals(TimecardClockInOutActivity.class, clock.getClass());
        // Clock-in is tapped only after the loader is GONE, once the screen has its workers.
        assertTrue(waitFor(() -> clock.findViewById(R.id.loader).getVisibility() == View.GONE));

        clock.findViewById(R.id.clockIn).performClick();
        assertTrue(waitFor(() -> server.records("timesheet").size() == 1));
        Map<String, Object> segment = server.records("timesheet").get(0);
        assertEquals(worker.id, segment.get("user_id"));
        assertEquals(job, segment.get("job_id"));
        assertEquals(LAT, ((Number) segment.get("latitude")).doubleValue(), 1e-9);
        // The segment is still open right after clock-in.
        assertNull(segment.get("clock_out_datetime"));
        // (the segment is moved to midnight before the screen reloads: a 12-hour clock shows hour 0 as 12)
        long midnight = global.ibuild.modules.shared_files.Utils.beginningOfDay(new java.util.Date()).getTime();
        // The offset passed to at is midnight minus now, a negative number: at 10:00 it is
        // -36,000,000 ms, which puts the clock-in at the start of today.
        call("PUT", "timesheet/" + segment.get("id"), new org.json.JSONObject().put("clock_in_datetime", at(midnight - System.currentTimeMillis())), boss.token);

        // the screen reloads and now offers clocking out, with the clock-in time
        assertTrue(waitFor(() -> clock.findViewById(R.id.clockOut).getVisibility() == View.VISIBLE));
        // Hour 0 on a 12-hour clock reads "12:00:00 ", the trailing space coming before the
        // day-half marker.
        assertTrue(((android.widget.TextView) clock.findViewById(R.id.clockInTime)).getText().toString().startsWith("12:00:00 "));
        clock.findViewById(R.id.clockOut).performClick();
        assertTrue(waitFor(() -> server.records("timesheet").get(0).get("clock_out_datetime") != null));
        // Clock-out must also fill hours_worked, not only the clock-out time.
        assertNotNull(server.records("timesheet").get(0).get("hours_worked"));
    }

    @Test
    public void noClockInWithoutALocationFix() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        hire(person("Wanjiru", AppConfig.worker, false), boss, job);
        useSession(boss, AppConfig.contractor);
        // The last known location is cleared before location is turned on, so location is enabled
        // but has no reading.
        SessionManager.session().setUserLastKnownLocation(null); // the device has no fix yet
        locationOn();

        JobTimeSheetFragment sheet = timesheetTab(boss, job);
        sheet.getView().findViewById(R.id.select_all_chk).performClick();
        sheet.getView().findViewById(R.id.btn_action_clock_in).performClick();
        Activity clock = follow(sheet.getActivity());
        assertTrue(waitFor(() -> clock.findViewById(R.id.loader).getVisibility() == View.GONE));
        clock.findViewById(R.id.clockIn).performClick();
        // The toast must be exactly the enable-location message.
        assertEquals(clock.getString(R.string.please_enable_location_to_continue), ShadowToast.getTextOfLatestToast());
        // No segment was posted.
        assertTrue(server.records("timesheet").isEmpty());
    }
}
