/*
 * Helpers for timesheet screens. They check the approval and validation state of segments, map UI
 * selections to status strings and day fractions, collect the dates of unvalidated segments, and
 * handle device location. Thirteen methods are static; the three instance methods read no fields
 * either, so any TimeSheetUtils instance behaves the same. The data runs Jobs_Model to
 * Worker_Attendance to TimeSheet to TimeSheetSegment. getWorkerPastTimeSheetSegment flattens that
 * chain into the List<TimeSheetSegment> that verifyAllTimeSheetsValidated and
 * getDatesOfUnvalidatedTimeSheets take.
 */
package global.ibuild.modules.timesheets_module.ui.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSheetUtils {

    /**
     * Returns true only when every segment is approved. An empty segment list therefore gives
     * true, while a null timesheet or a null segment list gives false.
     */
    public boolean isBulkApproved(TimeSheet selectedTimeSheet) {
        if (selectedTimeSheet != null && selectedTimeSheet.getTimeSheetSegments() != null) {
            for (TimeSheetSegment timeSheetSegment : selectedTimeSheet.getTimeSheetSegments()) {
                if (!timeSheetSegment.isApproved()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Collects one entry per validated segment, then returns whether none were found. It gives
     * true for a null timesheet or an empty list, and false as soon as one segment is validated. A
     * non-null timesheet must have a non-null segment list, or the loop throws.
     */
    public boolean isBulkValidated(TimeSheet selectedTimeSheet) {
        List<Boolean> validatedSegLis = new ArrayList<>();
        if (selectedTimeSheet != null) {
            for (TimeSheetSegment timeSheetSegment : selectedTimeSheet.getTimeSheetSegments()) {
                if (timeSheetSegment.isValidated()) {
                    validatedSegLis.add(true);
                }
            }
        }
        return validatedSegLis.isEmpty();

    }


    /**
     * Linear search that returns the first model whose ID matches by is(). It returns null when
     * none match, and the list itself must be non-null.
     */
    public Jobs_Model getWorkerJobModel(ID.Job jobId, List<Jobs_Model> jobsModelList) {
        Jobs_Model jobModel = null;
        for (Jobs_Model jobs_model : jobsModelList) {
            if (jobs_model.getId().is(jobId)) {
                jobModel = jobs_model;
                break;
            }
        }

        return jobModel;
    }

    /**
     * Maps "0" to not_started and "1" to in_progress. Any other value, "2" for instance, maps to
     * completed. A null argument throws.
     */
    public static String determineLumpsumStatusEdited(String selectedLumpSumStatus) {
        String status;
        if (selectedLumpSumStatus.equalsIgnoreCase("0")) {
            status = "not_started";
        } else if (selectedLumpSumStatus.equalsIgnoreCase("1")) {
            status = "in_progress";
        } else {
            status = "completed";
        }
        return status;
    }

    /**
     * Compares the selection, ignoring case, with the localized labels for not started and in
     * progress. Any unmatched text, including a different-language label, becomes completed.
     */
    public static String determineLumpsumStatus(String selectDays, Context context) {
        String days;
        if (selectDays.equalsIgnoreCase(context.getString(R.string.not_started))) {
            days = "not_started";
        } else if (selectDays.equalsIgnoreCase(context.getString(R.string.job_application_status_in_progress_upper))) {
            days = "in_progress";
        } else {
            days = "completed";
        }
        return days;
    }

    /**
     * "1" gives a quarter and "2" a half of days, and anything else returns days unchanged. For
     * example, 8.0 with "1" gives "2.0" and with "2" gives "4.0". A null days throws on unboxing
     * or toString.
     */
    public static String determineDaysEdited(String selectDays, Double days) {
        String days_ret;
        if (selectDays.equalsIgnoreCase("1")) {
            days_ret = String.valueOf(days / 4);
        } else if (selectDays.equalsIgnoreCase("2")) {
            days_ret = String.valueOf(days / 2);
        } else {
            days_ret = days.toString();
        }
        return days_ret;
    }

    /**
     * Same mapping as determineDaysEdited but returning the Double, so the two must stay in step.
     */
    public static Double determineDaysEditedDouble(String selectDays, Double days) {
        Double days_ret;
        if (selectDays.equalsIgnoreCase("1")) {
            days_ret = days / 4;
        } else if (selectDays.equalsIgnoreCase("2")) {
            days_ret = days / 2;
        } else {
            days_ret = days;
        }
        return days_ret;
    }

    /**
     * Returns true when no non-null segment is unvalidated. Null entries count as validated, and
     * an empty list gives true.
     */
    public static Boolean verifyAllTimeSheetsValidated(List<TimeSheetSegment> pastTimeSheetSegments) {
        List<Boolean> validateSegments = new ArrayList<>();
        List<Boolean> unvalidatedSegments = new ArrayList<>();
        for (TimeSheetSegment segment : pastTimeSheetSegments) {
            if (segment == null || segment.isValidated()) validateSegments.add(true);
            if (segment != null && !segment.isValidated()) unvalidatedSegments.add(true);
        }
        return unvalidatedSegments.isEmpty();
    }

    /**
     * Flattens the past timesheets of every attendance into one list, in order. Attendances with a
     * null or empty past list are skipped. Each timesheet's segment list must be non-null, because
     * addAll rejects null.
     */
    public static List<TimeSheetSegment> getWorkerPastTimeSheetSegment(List<Worker_Attendance> workerAttendanceList) {
        List<TimeSheetSegment> segments = new ArrayList<>();
        for (Worker_Attendance workerAttendance : workerAttendanceList) {
            if (workerAttendance.getPastTimeSheets() != null && !workerAttendance.getPastTimeSheets().isEmpty()) {
                for (TimeSheet timeSheet : workerAttendance.getPastTimeSheets()) {
                    segments.addAll(timeSheet.getTimeSheetSegments());
                }
            }
        }
        return segments;
    }

    /**
     * Appends one date header per non-null unvalidated segment, in list order, with no separator
     * between them. The result is "" when every segment is validated.
     */
    public static String getDatesOfUnvalidatedTimeSheets(List<TimeSheetSegment> pastTimeSheetSegments, Context context) {
        StringBuilder dates = new StringBuilder();
        for (TimeSheetSegment segment : pastTimeSheetSegments) {
            if (segment != null && !segment.isValidated())
                dates.append(Utils.getTimeSheetDateHeaders(context, segment.getClockOutDateTime()));
        }
        return dates.toString();
    }

    /**
     * Same selection as the overload above, but returns the raw clock-out dates instead of
     * formatted text.
     */
    public static List<Date> getDatesOfUnvalidatedTimeSheets(List<TimeSheetSegment> pastTimeSheetSegments) {
        List<Date> unvalidatedTimeSheetsDates = new ArrayList<>();
        for (TimeSheetSegment segment : pastTimeSheetSegments) {
            if (segment != null && !segment.isValidated())
                unvalidatedTimeSheetsDates.add(segment.getClockOutDateTime());
        }

        return unvalidatedTimeSheetsDates;
    }

    /**
     * Returns false at the first attendance, in any job, whose past timesheets are not all
     * validated. With no jobs or no attendances it returns true.
     */
    public static Boolean verifyWorkerHaveValidatedTimeSheets(List<Jobs_Model> selectedWorkerJobs) {
        for (Jobs_Model jobsModel : selectedWorkerJobs) {
            for (Worker_Attendance workerAttendance : jobsModel.getWorkerAttendanceList()) {
                if (!workerAttendance.getAllPastTimeSheetsValidated())
                    return false;
            }
        }
        return true;
    }

    /**
     * From API 28 it asks LocationManager directly. Earlier versions read
     * Settings.Secure.LOCATION_MODE, where an unset value defaults to OFF and so reports false.
     */
    public static Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = context.getSystemService(LocationManager.class);
            return locationManager.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    /**
     * Same check as verifyWorkerHaveValidatedTimeSheets, but over a single attendance list.
     */
    public static Boolean verifyValidatedTimeSheets(List<Worker_Attendance> workerAttendanceList) {
        for (Worker_Attendance workerAttendance : workerAttendanceList) {
            if (!workerAttendance.getAllPastTimeSheetsValidated())
                return false;
        }
        return true;
    }

    /**
     * The context both hosts the dialog and starts the settings screen. OK opens the location
     * source settings, then dismisses; Cancel only cancels.
     */
    public static void displayPromptForEnablingGPS(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = context.getString(R.string.enable_location);

        builder.setMessage(message)
                .setPositiveButton(context.getString(R.string.okay),
                        (d, id) -> {
                            context.startActivity(Utils.Intent(action));
                            d.dismiss();
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        (d, id) -> d.cancel());
        builder.create().show();
    }


    /**
     * Buckets the value: 1–3 gives 1, 4–6 gives 2, 7 and above gives 3, and zero or below gives 0.
     * For example, 5 gives 2.
     */
    public static int determineDayToBeSelected(int dayValue){
        int dayType;
        if (dayValue>0 && dayValue<=3) dayType = 1;//Quarter Day
        else if (dayValue>3 && dayValue<=6) dayType = 2;//half Day
        else if (dayValue>6) dayType = 3;//Full Day
        else dayType = 0;
        return dayType;
    }

}
