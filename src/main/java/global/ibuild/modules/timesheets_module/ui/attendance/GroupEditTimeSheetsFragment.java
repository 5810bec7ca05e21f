/*
 * Shows a dialog that applies one timesheet value to a group of workers across the selected jobs.
 * newInstance stores the jobs, payment scheme, worker count and listener in fields, and
 * onCreateDialog reads them to label the submit button and to show either the number field with
 * plus and minus buttons (time, piecework) or one of two spinners (days, lumpsum), prefilled from
 * the largest value found among the workers. Plus and minus step the number field, and submit
 * passes the field text or the spinner position to the listener as a string, then dismisses the
 * dialog.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import global.ibuild.R;
import global.ibuild.libraries.enums.LumpsumJobStatus;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.IbuildImageView;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupEditTimeSheetsFragment extends IbuildDialogFragment {


    private TextView submit_validated_time;

    private IbuildImageView plus, minus;

    private EditText timeSheet;

    private Spinner lumpsum_pay_rate;

    private Spinner days_pay_rate;

    private TextView validate_title;

    /**
     * Decides which input is shown, prefilled and read on submit; when null, the layout stays as
     * inflated and submit does nothing because no branch matches.
     */
    String jobTypePaymentScheme;

    int numberOfWorkers;

    /**
     * Every job and each of its workers' attendance records is scanned by the three upper-bound
     * helpers to pick the initial value.
     */
    List<Jobs_Model> selectedJobs;

    /**
     * validateGroupEdit matches these exactly and the switch in hideShowTimeSheetView uses the
     * same literals, while handlePlusClick and handleMinusClick ignore case, so a differently
     * cased scheme enables stepping but is neither set up nor submitted.
     */
    private final String LUMPSUM = "lumpsum";

    private final String TIME = "time";

    private final String DAYS = "days";

    private final String PIECEWORK = "piecework";


    /**
     * Must be set before submit is tapped, since validateGroupEdit calls it directly.
     */
    private ValidatedTimeListener callback;

    public GroupEditTimeSheetsFragment() {
    }

    /**
     * Values go through setters rather than fragment arguments, so they are held only in this
     * instance's fields.
     */
    public static GroupEditTimeSheetsFragment newInstance(List<Jobs_Model> selectedJobs,
                                                          String jobTypePaymentScheme,int numberOfWorkers, ValidatedTimeListener mCallback ) {
        GroupEditTimeSheetsFragment groupEditTimeSheetsFragment = new GroupEditTimeSheetsFragment();
        groupEditTimeSheetsFragment.setSelectedJobs(selectedJobs);
        groupEditTimeSheetsFragment.setJobTypePaymentScheme(jobTypePaymentScheme);
        groupEditTimeSheetsFragment.setNumberOfWorkers(numberOfWorkers);
        groupEditTimeSheetsFragment.setCallback(mCallback);
        return groupEditTimeSheetsFragment;
    }

    public void setSelectedJobs(List<Jobs_Model> selectedJobs) {
        this.selectedJobs = selectedJobs;
    }

    public void setJobTypePaymentScheme(String jobTypePaymentScheme) {
        this.jobTypePaymentScheme = jobTypePaymentScheme;
    }

    public void setNumberOfWorkers(int numberOfWorkers) {
        this.numberOfWorkers = numberOfWorkers;
    }

    public void setCallback(ValidatedTimeListener callback) {
        this.callback = callback;
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Inflated with a null parent because the view is handed to the AlertDialog below, which
        // attaches it.
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.validate_timesheet_fragment, null, false);

        timeSheet = (EditText) view.findViewById(R.id.job_pay_rate);

        submit_validated_time = (TextView) view.findViewById(R.id.submit_validated_time);

        lumpsum_pay_rate = (Spinner) view.findViewById(R.id.lumpsum_pay_rate);

        days_pay_rate = (Spinner) view.findViewById(R.id.days_pay_rate);

        validate_title = (TextView) view.findViewById(R.id.validate_title);

        plus = (IbuildImageView) view.findViewById(R.id.plus);

        minus = (IbuildImageView) view.findViewById(R.id.minus);
        // The worker count becomes a string to fill the apply_timesheets format, e.g. 4 gives the
        // argument "4".
        String numberofWourkersToBeshown = numberOfWorkers + "";
        submit_validated_time.setText(getActivity().getString(R.string.apply_timesheets, numberofWourkersToBeshown));

        // Visibility, title and prefill are set only for a non-null scheme.
        if (jobTypePaymentScheme != null) {
            hideShowTimeSheetView(jobTypePaymentScheme);
        }

        // Each lambda reads the scheme field at click time, not at setup.
        Utils.setOnClickListener(submit_validated_time, v -> validateGroupEdit(jobTypePaymentScheme), this, savedInstanceState);
        Utils.setOnClickListener(plus, v -> handlePlusClick(jobTypePaymentScheme), this, savedInstanceState);
        Utils.setOnClickListener(minus, v -> handleMinusClick(jobTypePaymentScheme), this, savedInstanceState);

        // The dialog has no built-in buttons; validateGroupEdit closes it with dismiss once a
        // value is sent.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Without a dialog, finish the hosting activity if there is one; otherwise show as a plain fragment.
        if (getDialog() == null) {
            Context context = getContext();

            // Unwraps ContextWrapper layers until a FragmentActivity is found or the chain ends,
            // since the context may wrap the activity.
            while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }

            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                activity.finish();
                // super must still run before returning, as the Fragment lifecycle requires the
                // super call.
                super.onActivityCreated(savedInstanceState);
                return;
            }

            // Keeps DialogFragment from trying to show a dialog when none was created.
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    private String getUpperBoundHoursForWorkers() {
        // Starts at zero, so with no jobs or no workers the result is "0".
        Double bounded_hours_today = 0.0;

        for (Jobs_Model jobs_model : selectedJobs) {
            for (Worker_Attendance worker_attendance : jobs_model.getWorkerAttendanceList()) {
                if (worker_attendance.getHours_today() > bounded_hours_today) {
                    bounded_hours_today = worker_attendance.getHours_today();
                }
            }
        }
        // intValue truncates, e.g. a maximum of 8.9 hours yields "8"; the string prefills the
        // number field and, once parsed, drives the days spinner choice.
        return bounded_hours_today.intValue() + "";
    }

    private String getUpperBoundLotsDelivered() {

        int lots = 0;
        for (Jobs_Model model : selectedJobs) {
            for (Worker_Attendance worker_attendance : model.getWorkerAttendanceList()) {

                if (worker_attendance.getTimeSheet() != null) {

                    if (worker_attendance.getTimeSheet().getTimeSheetSegments() != null && !worker_attendance.getTimeSheet().getTimeSheetSegments().isEmpty()) {
                        // Only the first segment of each worker's timesheet counts; workers
                        // lacking a timesheet, segments or a lot count are skipped.
                        if (worker_attendance.getTimeSheet().getTimeSheetSegments().get(0).getNumberOfLotsDelivered() != null) {
                            if (worker_attendance.getTimeSheet().getTimeSheetSegments().get(0).getNumberOfLotsDelivered() > lots) {
                                // Keeps the maximum, e.g. first segments with 3 and 5 lots give
                                // "5".
                                lots = worker_attendance.getTimeSheet().getTimeSheetSegments().get(0).getNumberOfLotsDelivered().intValue();
                            }
                        }
                    }
                }
            }
        }

        return lots + "";
    }

    // Spinner position: 2 when nothing is completed, 1 when nothing is in progress, else 0.
    private int getUpperBoundStatusLumpums() {
        // Only whether the completed and in_progress lists are empty decides the result.
        int job_status = 0;

        List<LumpsumJobStatus> notStarted = new ArrayList<>();
        List<LumpsumJobStatus> inProgress = new ArrayList<>();
        List<LumpsumJobStatus> completed = new ArrayList<>();

        for (Jobs_Model jobs_model : selectedJobs) {
            for (Worker_Attendance worker_attendance : jobs_model.getWorkerAttendanceList()) {

                if (worker_attendance.getTimeSheet() != null) {

                    if (worker_attendance.getTimeSheet().getTimeSheetSegments() != null && !worker_attendance.getTimeSheet().getTimeSheetSegments().isEmpty()) {
                        if (worker_attendance.getTimeSheet().getTimeSheetSegments().get(0).getLumpsumWorkCompletionStatus() != null) {
                            LumpsumJobStatus status = worker_attendance.getTimeSheet().getTimeSheetSegments().get(0).getLumpsumWorkCompletionStatus();

                            if (status == LumpsumJobStatus.not_started) {
                                notStarted.add(LumpsumJobStatus.not_started);
                            } else if (status == LumpsumJobStatus.in_progress) {
                                inProgress.add(LumpsumJobStatus.in_progress);
                            } else if (status == LumpsumJobStatus.completed) {
                                completed.add(LumpsumJobStatus.completed);
                            }
                        }
                    }
                }
            }
        }

        // Example: statuses {not_started} give 2, {completed} gives 1, {in_progress, completed}
        // gives 0; with no statuses at all the result is 2.
        if (completed.isEmpty()) {
            job_status = 2;
        } else if (inProgress.isEmpty()) {
            job_status = 1;
        }

        return job_status;
    }

    private void handlePlusClick(String jobTypePaymentScheme) {
        int newValue = 0;
        // Only time and piecework use the number field; for days and lumpsum the buttons are
        // hidden and this does nothing.
        if (TIME.equalsIgnoreCase(jobTypePaymentScheme) ||
                PIECEWORK.equalsIgnoreCase(jobTypePaymentScheme)) {
            newValue = 0;
            if (!timeSheet.getText().toString().trim().isEmpty()) {
                // An empty or blank field counts as 0, so the first tap shows "1"; otherwise the
                // text is parsed as a whole number, e.g. "7" becomes "8".
                newValue = Integer.parseInt(timeSheet.getText().toString());
            }
            newValue = newValue + 1;
            timeSheet.setText(newValue + "");

        }

    }

    private void handleMinusClick(String jobTypePaymentScheme) {
        int newValue = 0;
        if (TIME.equalsIgnoreCase(jobTypePaymentScheme) ||
                PIECEWORK.equalsIgnoreCase(jobTypePaymentScheme)) {
            newValue = 0;
            if (!timeSheet.getText().toString().trim().isEmpty()) {
                newValue = Integer.parseInt(timeSheet.getText().toString());
            }
            // The value floors at zero: "0" stays "0", "3" becomes "2".
            if(!(newValue == 0))
            newValue = newValue - 1;
            timeSheet.setText(newValue + "");
        }
    }

    private void validateGroupEdit(String jobTypePaymentScheme) {
        // Each branch sends the value and dismisses only when input is present; otherwise the
        // dialog stays open.
        if (TIME.equals(jobTypePaymentScheme)) {
            if (!timeSheet.getText().toString().isEmpty()) {
                callback.onValidatedTimeConfirmed(timeSheet.getText().toString());
                dismiss();

            }
        } else if (LUMPSUM.equals(jobTypePaymentScheme)) {
            // Position 0 counts as no choice and blocks submission; the position itself is sent,
            // e.g. position 2 sends "2". When both completed and in_progress statuses were found
            // the prefill is 0, so the user must pick another item first.
            if (lumpsum_pay_rate.getSelectedItemPosition() != 0) {
                callback.onValidatedTimeConfirmed(lumpsum_pay_rate.getSelectedItemPosition() + "");
                dismiss();
            }
        } else if (DAYS.equals(jobTypePaymentScheme)) {
            if (days_pay_rate.getSelectedItemPosition() != 0) {
                callback.onValidatedTimeConfirmed(days_pay_rate.getSelectedItemPosition() + "");
                dismiss();
            }
        } else if (PIECEWORK.equals(jobTypePaymentScheme)) {
            if (!timeSheet.getText().toString().isEmpty()) {
                callback.onValidatedTimeConfirmed(timeSheet.getText().toString());
                dismiss();
            }
        }
    }


    private void hideShowTimeSheetView(String jobTypePaymentScheme) {
        // Each case shows one input, hides the others, sets the title and prefills from the
        // workers' largest recorded value.
        switch (jobTypePaymentScheme) {
            case "time":
                timeSheet.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_hours_worked));
                lumpsum_pay_rate.setVisibility(View.GONE);
                days_pay_rate.setVisibility(View.GONE);
                timeSheet.setText(getUpperBoundHoursForWorkers());
                timeSheet.requestFocus();
                break;

            case "piecework":
                timeSheet.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_pieceworks_delivered));
                lumpsum_pay_rate.setVisibility(View.GONE);
                days_pay_rate.setVisibility(View.GONE);
                timeSheet.setText(getUpperBoundLotsDelivered());
                timeSheet.requestFocus();
                break;

            case "days":
                timeSheet.setVisibility(View.GONE);
                lumpsum_pay_rate.setVisibility(View.GONE);
                days_pay_rate.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_days_worked));
                // The hours upper bound, parsed back to an int, goes to
                // TimeSheetUtils.determineDayToBeSelected to choose the spinner position.
                days_pay_rate.setSelection(TimeSheetUtils.determineDayToBeSelected(Integer.parseInt(getUpperBoundHoursForWorkers())));
                hidePlusMinusButtons();
                break;

            case "lumpsum":
                timeSheet.setVisibility(View.GONE);
                lumpsum_pay_rate.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_lumpsum_status));
                // The value from getUpperBoundStatusLumpums is used directly as the spinner index.
                lumpsum_pay_rate.setSelection(getUpperBoundStatusLumpums());
                days_pay_rate.setVisibility(View.GONE);
                hidePlusMinusButtons();
                break;
        }
    }

    /**
     * Called only for the spinner schemes, where there is no number to step.
     */
    private void hidePlusMinusButtons(){
        plus.setVisibility(View.GONE);
        minus.setVisibility(View.GONE);
    }

    /**
     * The value is the field text for time and piecework and the spinner position for days and
     * lumpsum.
     */
    public interface ValidatedTimeListener {
        void onValidatedTimeConfirmed( String validatedTime);
    }
}
