/*
 * Covers a contractor's timecards: validating a day's or past days' time, then paying workers
 * through RatePayActivity's steps of timecard selection, per-worker rating and review, a
 * confirmation and a PIN sheet. Fixtures come from backend calls, and outcomes are read from
 * server.records and from toasts. The tests also check that sheets close when a screen is
 * recreated, that a wrong PIN keeps the sheet open, that an empty wallet stores no payment, and
 * that a lost connection ends loading with an error toast.
 */
package global.ibuild.modules.jobs_module.timesheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity;
import global.ibuild.modules.jobs_module.timesheets.singleworker.SingleJobWorkerViewTimeSheetFragment;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.jobs_module.timesheets.rate_pay.RatePayActivity;
import global.ibuild.modules.jobs_module.timesheets.rate_pay.TimeCardRateFragment;
import global.ibuild.modules.jobs_module.timesheets.rate_pay.TimeCardReview;
import global.ibuild.modules.jobs_module.timesheets.rate_pay.TimeCardSelectionFragment;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class TimecardsTest extends JobsAppTest {

    /** The worker's segment of today: clocked in at 07:00-ish (three hours ago) and out now. */
    private long workedThreeHours(Person boss, long job, Person worker) throws Exception {
        // The new segment's id comes back in the response's "data" field.
        long segment = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", worker.id)
                .put("latitude", LAT).put("longitude", LNG), boss.token).getLong("data");
        // The clock-in is moved to 10,800,000 ms before now, before the clock-out, so the closed
        // segment covers three hours.
        call("PUT", "timesheet/" + segment, new JSONObject().put("clock_in_datetime", at(-3 * 3_600_000L)), boss.token);
        call("PUT", "timesheet/clockout", new JSONObject().put("job_id", job).put("user_id", worker.id), boss.token);
        return segment;
    }

    /** RatePayActivity paying the workers individually, with today's timecard selected and the next step taken. */
    private RatePayActivity payIndividually(Person boss, long job, Person... workers) {
        // The workers' user ids travel as an array of strings, one per worker.
        String[] ids = java.util.Arrays.stream(workers).map(w -> String.valueOf(w.id)).toArray(String[]::new);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatePayActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.business_id.name(), boss.businessId)
                .putExtra(ExtrasTag.rate.name(), "individually").putExtra(ExtrasTag.worker.name(), ids);
        RatePayActivity pay = launch(RatePayActivity.class, intent);
        // Waits until the loader is no longer visible, then for the selection fragment's list to
        // hold one timecard, today's.
        assertTrue(waitFor(() -> pay.findViewById(R.id.loader).getVisibility() != android.view.View.VISIBLE));
        android.view.View selection = pay.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertTrue(texts(selection), waitFor(() -> ((RecyclerView) selection.findViewById(R.id.timecards)).getAdapter().getItemCount() == 1));
        // All timecards are selected before next, so every listed worker goes on to rating.
        selection.findViewById(R.id.select_all).performClick();
        pay.findViewById(R.id.btn_action_next).performClick();
        return pay;
    }

    private Map<String, Object> segment(long id) {
        // Finds the stored segment by id; orElseThrow fails the test when no such record exists.
        return server.records("timesheet").stream().filter(t -> t.get("id").equals(id)).findFirst().orElseThrow();
    }

    @Test
    public void contractorValidatesAWorkersTimecardOfTheDay() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        // A closed, unvalidated three-hour segment, so validation starts from 3 hours.
        long segment = workedThreeHours(boss, job, worker);
        useSession(boss, AppConfig.contractor);

        JobTimeSheetFragment sheet = timesheetTab(boss, job);
        Activity details = sheet.requireActivity();
        sheet.getView().findViewById(R.id.select_all_chk).performClick();
        sheet.getView().findViewById(R.id.btn_action_validate).performClick();
        // follow returns the activity the validate button started.
        Activity validate = follow(details);
        assertEquals(TimecardValidationActivity.class, validate.getClass());
        assertTrue(waitFor(() -> validate.findViewById(R.id.submit_validated_time).isEnabled()));
        // The hours field is prefilled with the worked 3.0 hours, checked within 0.01.
        assertEquals(3.0, Double.parseDouble(validate.<EditText>findViewById(R.id.value).getText().toString()), 0.01);

        validate.findViewById(R.id.submit_validated_time).performClick();
        assertTrue(waitFor(() -> Boolean.TRUE.equals(segment(segment).get("is_validated"))));
        // nextStarted gives the intent only, so the success screen is built by hand below in a
        // controller that can be recreated.
        Intent success = nextStarted(validate);
        assertEquals(TimeSheetSuccessActivity.class.getName(), success.getComponent().getClassName());

        // its "pay" opens the how-to-pay sheet, which closes when the screen is recreated (rotation)
        ActivityController<TimeSheetSuccessActivity> done = Robolectric.buildActivity(TimeSheetSuccessActivity.class, success).setup();
        done.get().findViewById(R.id.successButton).performClick();
        assertTrue(waitFor(() -> done.get().getSupportFragmentManager().findFragmentByTag("time_sheet_payment") != null));
        // Recreation must leave no "time_sheet_payment" sheet behind.
        done.recreate();
        assertNull(done.get().getSupportFragmentManager().findFragmentByTag("time_sheet_payment"));
    }

    /** The worker's past timecards of two days, both pending: validating past timecards covers both. */
    @Test
    public void contractorValidatesEveryPendingPastTimecardOfAWorker() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        long[] segments = new long[2];
        for (int i = 0; i < 2; i++) { // four hours two days ago and yesterday
            // For i = 0 the clock-in is two days and 5 hours back, for i = 1 one day and 5 hours
            // back; each is clocked out 4 hours later.
            long in = -(2 - i) * DAY - 5 * 3_600_000L;
            segments[i] = call("POST", "timesheet", new JSONObject().put("job_id", job).put("user_id", worker.id)
                    .put("latitude", LAT).put("longitude", LNG), boss.token).getLong("data");
            // day_start is that clock-in's date in yyyy-MM-dd, so each segment counts for its own
            // past day.
            call("PUT", "timesheet/" + segments[i], new JSONObject().put("clock_in_datetime", at(in)).put("clock_out_datetime", at(in + 4 * 3_600_000L))
                    .put("day_start", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date(System.currentTimeMillis() + in))), boss.token);
        }
        useSession(boss, AppConfig.contractor);

        // a past timecard's "validate" (WorkerJobsTimeSheetsFragment): status true validates the past timecards
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimecardValidationActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.business_id.name(), boss.businessId)
                .putExtra(ExtrasTag.date.name(), "Yesterday").putExtra(ExtrasTag.name.name(), "Yesterday")
                .putExtra(ExtrasTag.timeSheetDate.name(), global.ibuild.modules.shared_files.Utils.beginningOfDay(new java.util.Date(System.currentTimeMillis() - DAY)))
                .putExtra(ExtrasTag.status.name(), true).putExtra(ExtrasTag.worker.name(), new String[]{String.valueOf(worker.id)});
        TimecardValidationActivity validate = launch(TimecardValidationActivity.class, intent);
        assertTrue(waitFor(() -> validate.findViewById(R.id.loader).getVisibility() == android.view.View.GONE));
        // The hours are changed with the plus control before submitting.
        validate.findViewById(R.id.plus).performClick();
        validate.findViewById(R.id.submit_validated_time).performClick();
        // Both past segments must get validated_hours, so one submit covers both pending days.
        assertTrue(waitFor(() -> segment(segments[1]).get("validated_hours") != null && segment(segments[0]).get("validated_hours") != null));
    }

    @Test
    public void payingWorkersTakesTheContractorsPinAndRefusesAWrongOne() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        long segment = workedThreeHours(boss, job, worker);
        // Validated, so the day's three hours are payable.
        call("PUT", "timesheet/" + segment + "/validate", new JSONObject().put("is_validated", true), boss.token);
        useSession(boss, AppConfig.contractor);

        // TimeSheetSuccessActivity's "pay individually"
        RatePayActivity pay = payIndividually(boss, job, worker);

        // rating the worker: pay summary, then the three ratings
        waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof global.ibuild.modules.jobs_module.timesheets.rate_pay.TimeCardRateFragment);
        // On the rate fragment, the first next shows the pay summary and the second, after the
        // three ratings, moves on.
        android.view.View rate = pay.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        rate.findViewById(R.id.btn_action_next).performClick();
        for (int id : new int[]{R.id.ratingViewQuality, R.id.ratingViewSpeed, R.id.ratingViewProfessionalism})
            rate.<global.ibuild.libraries.smilerating.SmileRating>findViewById(id).setSelectedSmile(global.ibuild.libraries.smilerating.SmileRating.GREAT);
        rate.findViewById(R.id.btn_action_next).performClick();
        // The shared next button reading confirm_all marks the review step.
        assertTrue(waitFor(() -> pay.<TextView>findViewById(R.id.btn_action_next).getText().toString().equals(pay.getString(R.string.confirm_all))));
        // 3 × 250 = 750 appears in the review.
        assertTrue(texts(pay.getWindow().getDecorView()).contains("Kshs.750")); // 3 hours at 250 an hour
        pay.findViewById(R.id.btn_action_next).performClick();
        // Confirming opens the PIN sheet under the tag "pin_request".
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("pin_request") != null));
        BottomSheetPinRequest pin = (BottomSheetPinRequest) pay.getSupportFragmentManager().findFragmentByTag("pin_request");

        // "0000" differs from the contractor's PIN, so the wrong-PIN toast must show and the sheet
        // must stay added for another try.
        pin.requireView().<EditText>findViewById(R.id.ibuild_pin).setText("0000");
        pin.requireView().findViewById(R.id.submit).performClick();
        assertTrue(waitFor(() -> pay.getString(R.string.wrong_pin_entered__please_try_again_).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(pin.isAdded());

        pin.requireView().<EditText>findViewById(R.id.ibuild_pin).setText(PIN);
        pin.requireView().findViewById(R.id.submit).performClick();
        // The right PIN removes the sheet.
        assertTrue(waitFor(() -> !pin.isAdded()));
        // the PIN was right: the business wallet is empty, so nothing is paid
        assertTrue(waitFor(() -> pay.getString(R.string.insufficient_funds).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.records("payments").isEmpty());
    }

    /** A hired worker whose time today is all approved keeps a today sheet with no segments; rating and review still show. */
    @Test
    public void paymentReviewListsAWorkerWhoseTimeTodayIsAlreadyApproved() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false), paid = person("Akinyi", AppConfig.worker, false);
        hire(worker, boss, job);
        hire(paid, boss, job);
        // This worker's segment is validated only.
        call("PUT", "timesheet/" + workedThreeHours(boss, job, worker) + "/validate", new JSONObject().put("is_validated", true), boss.token);
        // The other worker's segment is validated and approved, which leaves that worker with no
        // open time today.
        call("PUT", "timesheet/" + workedThreeHours(boss, job, paid), new JSONObject().put("is_validated", true).put("is_approved", true), boss.token);
        useSession(boss, AppConfig.contractor);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatePayActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.business_id.name(), boss.businessId).putExtra(ExtrasTag.rate.name(), "individually")
                .putExtra(ExtrasTag.worker.name(), new String[]{String.valueOf(worker.id), String.valueOf(paid.id)});
        RatePayActivity pay = launch(RatePayActivity.class, intent);
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimeCardSelectionFragment));
        android.view.View selection = pay.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // One timecard row for the two workers: today's.
        assertTrue(waitFor(() -> ((RecyclerView) selection.findViewById(R.id.timecards)).getAdapter().getItemCount() == 1));
        selection.findViewById(R.id.select_all).performClick();
        pay.findViewById(R.id.btn_action_next).performClick();

        // The loop runs once per selected worker, so both must reach rating.
        for (int i = 0; i < 2; i++) { // each worker in turn: the pay summary, then the three ratings
            assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimeCardRateFragment));
            android.view.View rate = pay.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            rate.findViewById(R.id.btn_action_next).performClick();
            // The summary's first row is waited for, since the worker's pay row loads after the
            // first next.
            assertTrue(waitFor(() -> row(rate.findViewById(R.id.summary), 0) != null)); // the day's pay row of this worker
            for (int id : new int[]{R.id.ratingViewQuality, R.id.ratingViewSpeed, R.id.ratingViewProfessionalism})
                rate.<SmileRating>findViewById(id).setSelectedSmile(SmileRating.GREAT);
            rate.findViewById(R.id.btn_action_next).performClick();
        }
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimeCardReview));
        RecyclerView review = pay.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.timecards);
        // A second review row shows that both workers are listed.
        assertTrue(waitFor(() -> row(review, 1) != null));
        // The approved worker appears in the review with 750.
        assertTrue(texts(review), texts(review).contains("Akinyi Tester") && texts(review).contains("Kshs.750"));
    }

    /** Two workers' pay with the charge on each payment (3%) in the business wallet: both are paid. */
    @Test
    public void payingTwoWorkersNeedsTheChargeOnEachPaymentOnly() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person first = person("Wanjiru", AppConfig.worker, false), second = person("Akinyi", AppConfig.worker, false);
        for (Person worker : new Person[]{first, second}) {
            hire(worker, boss, job);
            call("PUT", "timesheet/" + workedThreeHours(boss, job, worker) + "/validate", new JSONObject().put("is_validated", true), boss.token);
        }
        // Finds the business's wallet by matching merchant_id with the business id.
        long wallet = server.records("wallet").stream().filter(w -> Long.valueOf(boss.businessId).equals(w.get("merchant_id")))
                .map(w -> (Long) w.get("id")).findFirst().orElseThrow();
        // 1,545 = 2 × 750 plus 3% of each 750, that is 22.50 twice.
        JSONObject deposit = call("POST", "payments/mpesadaraja/deposit", new JSONObject().put("amount", 1545) // 2 × 750 + 3% of each
                .put("wallet_id", wallet).put("user_id", boss.id).put("type", "deposit"), boss.token);
        // Marking the deposit's reference paid credits the wallet; markPaid must return true.
        assertTrue(stubserver.BackendServer.markPaid(deposit.getJSONObject("data").getString("reference")));
        phone = boss.phone; // logged in again, with the wallet funded
        // Logging in again loads the funded wallet into the session; phone is set first for that
        // login.
        fillSession(call("POST", "login", new JSONObject().put("username", boss.phone).put("password", PIN), null).getJSONObject("data"), AppConfig.contractor, PIN);
        timesheetTab(boss, job); // where the contractor picks the workers to pay

        // Both workers are selected, so the rate step runs twice.
        RatePayActivity pay = payIndividually(boss, job, first, second);
        waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof global.ibuild.modules.jobs_module.timesheets.rate_pay.TimeCardRateFragment);
        android.view.View rate = pay.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The rate view looked up once is reused for both workers.
        for (int worker = 0; worker < 2; worker++) {
            rate.findViewById(R.id.btn_action_next).performClick();
            for (int id : new int[]{R.id.ratingViewQuality, R.id.ratingViewSpeed, R.id.ratingViewProfessionalism})
                rate.<global.ibuild.libraries.smilerating.SmileRating>findViewById(id).setSelectedSmile(global.ibuild.libraries.smilerating.SmileRating.GREAT);
            rate.findViewById(R.id.btn_action_next).performClick();
        }
        assertTrue(waitFor(() -> pay.<TextView>findViewById(R.id.btn_action_next).getText().toString().equals(pay.getString(R.string.confirm_all))));
        pay.findViewById(R.id.btn_action_next).performClick();
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("pin_request") != null));
        BottomSheetPinRequest pin = (BottomSheetPinRequest) pay.getSupportFragmentManager().findFragmentByTag("pin_request");
        pin.requireView().<EditText>findViewById(R.id.ibuild_pin).setText(PIN);
        pin.requireView().findViewById(R.id.submit).performClick();

        // Both payments must be stored for this job; the latest toast is the failure message if
        // they are not.
        boolean paid = waitFor(() -> server.records("payments").stream().filter(p -> Long.valueOf(job).equals(p.get("job_id"))).count() == 2);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), paid);
        // Each worker's stored payments sum to exactly 750, so the 3% charge is not taken from the
        // workers' pay.
        for (Person worker : new Person[]{first, second})
            assertEquals(750, server.records("payments").stream().filter(p -> Long.valueOf(job).equals(p.get("job_id")) && Long.valueOf(worker.id).equals(p.get("user_id")))
                    .mapToDouble(p -> Double.parseDouble(String.valueOf(p.get("amount")))).sum(), 0.001);
    }

    /** The workers of the job cannot be fetched (the connection is lost after the job's answer): the loader goes and the contractor is told. */
    @Test
    public void payingWorkersSaysSoWhenTheWorkersCannotBeFetched() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        useSession(boss, AppConfig.contractor);

        // A 60-second delay holds the job's answer in flight while the URL is switched.
        server.latencyMillis = 60_000; // the job's answer is on its way ...
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatePayActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.business_id.name(), boss.businessId)
                .putExtra(ExtrasTag.rate.name(), "individually").putExtra(ExtrasTag.worker.name(), new String[]{String.valueOf(worker.id)});
        RatePayActivity pay = launch(RatePayActivity.class, intent);
        // Requests after the job's, among them the workers fetch, go to an address that cannot be
        // reached.
        SessionManager.session().setEnvironmentUrl("http://127.0.0.1:1/"); // ... when the backend can no longer be reached
        // Latency is reset so the unreachable call fails at once.
        server.latencyMillis = 0;

        // The loader must go and the error toast must show.
        assertTrue(waitFor(() -> pay.findViewById(R.id.loader).getVisibility() == android.view.View.GONE));
        assertEquals(pay.getString(R.string.error_encountered_please_try_again), ShadowToast.getTextOfLatestToast());
    }

    /** The PIN sheet open when the screen is recreated (rotation) closes; paying starts again at the timecards. */
    @Test
    public void pinSheetClosesWhenTheScreenIsRecreated() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        call("PUT", "timesheet/" + workedThreeHours(boss, job, worker) + "/validate", new JSONObject().put("is_validated", true), boss.token);
        useSession(boss, AppConfig.contractor);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatePayActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.business_id.name(), boss.businessId)
                .putExtra(ExtrasTag.rate.name(), "individually").putExtra(ExtrasTag.worker.name(), new String[]{String.valueOf(worker.id)});
        // A controller is used so that the screen can be recreated later.
        ActivityController<RatePayActivity> screen = Robolectric.buildActivity(RatePayActivity.class, intent).setup();
        RatePayActivity pay = screen.get();
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimeCardSelectionFragment));
        android.view.View selection = pay.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertTrue(waitFor(() -> ((RecyclerView) selection.findViewById(R.id.timecards)).getAdapter().getItemCount() == 1));
        selection.findViewById(R.id.select_all).performClick();
        pay.findViewById(R.id.btn_action_next).performClick();
        // After selection, the rate fragment takes the place of the selection fragment in the
        // container.
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimeCardRateFragment));
        android.view.View rate = pay.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        rate.findViewById(R.id.btn_action_next).performClick();
        for (int id : new int[]{R.id.ratingViewQuality, R.id.ratingViewSpeed, R.id.ratingViewProfessionalism})
            rate.<SmileRating>findViewById(id).setSelectedSmile(SmileRating.GREAT);
        rate.findViewById(R.id.btn_action_next).performClick();
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimeCardReview));
        pay.findViewById(R.id.btn_action_next).performClick(); // confirm all
        // The PIN sheet is open under "pin_request" when the screen is recreated.
        assertTrue(waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("pin_request") != null));

        screen.recreate();
        // No PIN sheet survives recreation.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("pin_request"));
        // The recreated screen starts again at timecard selection.
        assertTrue(waitFor(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof TimeCardSelectionFragment));
    }

    /** The validation sheet of a worker's timesheet open when the screen is recreated (rotation) closes. */
    @Test
    public void validationSheetClosesWhenTheScreenIsRecreated() throws Exception {
        Person boss = person("Otieno", AppConfig.contractor, true);
        long job = postJob(boss, "Plastering", LAT, LNG);
        Person worker = person("Wanjiru", AppConfig.worker, false);
        hire(worker, boss, job);
        // An unvalidated segment, so there is time to validate.
        workedThreeHours(boss, job, worker);
        useSession(boss, AppConfig.contractor);

        // workerTimesheet gives a dashboard controller showing the worker's timesheet fragment.
        ActivityController<DashboardActivity> screen = workerTimesheet();
        SeekBar stages = fragment(screen.get(), SingleJobWorkerViewTimeSheetFragment.class).requireView().findViewById(R.id.seekbar);
        // setProgress alone does not call onStopTrackingTouch, so the listener's release is called
        // directly to act as a let-go.
        stages.setProgress(2); // dragged to "validate" and let go
        shadowOf(stages).getOnSeekBarChangeListener().onStopTrackingTouch(stages);
        // The validate sheet is open when the screen is recreated.
        assertTrue(waitFor(() -> fragment(screen.get(), BottomSheetValidateTimeSheet.class) != null));

        screen.recreate();
        // Recreation must leave no validation sheet.
        assertNull(fragment(screen.get(), BottomSheetValidateTimeSheet.class));
    }
}
