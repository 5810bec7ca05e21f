/*
 * Shows a dialog that edits one timesheet value, in a form chosen by the payment scheme string.
 * For time or piecework it shows a number field with plus and minus buttons; for days or lumpsum
 * it shows a spinner. newInstance stores the job, scheme, worker count, starting value and
 * listener in fields, and onCreateDialog reads them to build the view, preset it and wire the
 * buttons. On submit a qualifying value is handed to the listener as a string and the dialog
 * closes; otherwise it stays open.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.IbuildImageView;
import global.ibuild.modules.shared_files.Utils;

public class EditSingleTimeSheetFragment extends IbuildDialogFragment {

    private ValidatedTimeListener callback;
    private IbuildImageView minus;
    private IbuildImageView plus;
    /**
     * The four scheme keys are final fields with literal values, which makes them constant
     * expressions usable as case labels in hideShowTimeSheetView.
     */
    private final String LUMPSUM = "lumpsum";
    private final String TIME = "time";
    private final String DAYS = "days";
    private final String PIECEWORK = "piecework";
    private EditText timeSheet;
    private TextView submit_validated_time;
    private Spinner lumpsum_pay_rate;
    private Spinner days_pay_rate;
    private TextView validate_title;
    private AlertDialog alertDialog;
    Jobs_Model selectedJob;
    String jobTypePaymentScheme;
    int numberOfWorkers;
    /**
     * Starting value: the number shown in the text field for time and piecework, or the spinner
     * position to preselect for days and lumpsum.
     */
    int selectedValue;

    /**
     * Each argument goes through its setter into a field; onCreateDialog reads these fields, so
     * they must all be set before the dialog is shown.
     */
    public static EditSingleTimeSheetFragment newInstance(Jobs_Model selectedJob, String jobTypePaymentScheme, int numberOfWorkers, int selectedValue, ValidatedTimeListener mCallback) {
        EditSingleTimeSheetFragment editTimeSheetFragment = new EditSingleTimeSheetFragment();

        editTimeSheetFragment.setSelectedJob(selectedJob);

        editTimeSheetFragment.setJobTypePaymentScheme(jobTypePaymentScheme);

        editTimeSheetFragment.setNumberOfWorkers(numberOfWorkers);

        editTimeSheetFragment.setCallback(mCallback);

        editTimeSheetFragment.setSelectedValue(selectedValue);

        return editTimeSheetFragment;
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void setSelectedJob(Jobs_Model job) {
        this.selectedJob = job;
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.pay_workers_pin_request_fragment, null, false);

        timeSheet = (EditText) dialogView.findViewById(R.id.job_pay_rate);
        submit_validated_time = (TextView) dialogView.findViewById(R.id.submit_validated_time);
        lumpsum_pay_rate = (Spinner) dialogView.findViewById(R.id.lumpsum_pay_rate);
        days_pay_rate = (Spinner) dialogView.findViewById(R.id.days_pay_rate);
        validate_title = (TextView) dialogView.findViewById(R.id.validate_time_title);
        plus = (IbuildImageView) dialogView.findViewById(R.id.search_plus_input);
        minus = (IbuildImageView) dialogView.findViewById(R.id.search_minus_input);

        submit_validated_time.setText(getActivity().getString(R.string.apply_timesheets, "" + numberOfWorkers));

        // The dialog has to exist before hideShowTimeSheetView runs, because the time and
        // piecework branches set the soft input mode on its window.
        alertDialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        // A switch on a null string throws, so when no scheme is given the inflated layout is left
        // unchanged.
        if (jobTypePaymentScheme != null) {
            hideShowTimeSheetView(jobTypePaymentScheme);
        }

        submit_validated_time.setOnClickListener(IbuildClickListener.wrap((v) -> {
            validateGroupEdit(jobTypePaymentScheme);
        }, this, savedInstanceState));



        Utils.setOnClickListener(plus, (v) -> {
            handlePlusClick(jobTypePaymentScheme);
        }, this, savedInstanceState);

        Utils.setOnClickListener(minus, (v) -> {
            handleMinusClick(jobTypePaymentScheme);
        }, this, savedInstanceState);

        return alertDialog;
    }

    /**
     * Acts only for time and piecework, matched ignoring case, and treats the field as an integer.
     * Empty or blank text counts as 0, so "" becomes "1" and "7" becomes "8". Text that is not a
     * plain integer makes Integer.parseInt throw NumberFormatException.
     */
    private void handlePlusClick(String jobTypePaymentScheme) {

        if (this.TIME.equalsIgnoreCase(jobTypePaymentScheme) || this.PIECEWORK.equalsIgnoreCase(jobTypePaymentScheme)) {

            String time = timeSheet.getText().toString().trim().isEmpty() ? "0" : timeSheet.getText().toString();

            int timeInt = Integer.parseInt(time);

            timeInt += 1;

            String timeIntToStr = "" + timeInt;
            timeSheet.setText(timeIntToStr);
        }
    }

    private void handleMinusClick(String jobTypePaymentScheme) {

        if (this.TIME.equalsIgnoreCase(jobTypePaymentScheme) || this.PIECEWORK.equalsIgnoreCase(jobTypePaymentScheme)) {

            String time = timeSheet.getText().toString().trim().isEmpty() ? "0" : timeSheet.getText().toString();

            int timeInt = Integer.parseInt(time);

            // The value never drops below zero: "3" becomes "2", while "0" stays "0".
            if (timeInt != 0) timeInt -= 1;

            String timeIntToStr = "" + timeInt;
            timeSheet.setText(timeIntToStr);
        }
    }

    /**
     * Matches the scheme with equals, so unlike the plus and minus handlers the case must match
     * exactly. Time and piecework submit the raw field text when it is not empty. Days and lumpsum
     * submit the spinner position, with position 0 treated as no choice; for example, position 2
     * is sent as "2". When no branch matches, nothing is sent and the dialog stays open.
     */
    private void validateGroupEdit(String jobTypePaymentScheme) {
        if (this.TIME.equals(jobTypePaymentScheme) && !timeSheet.getText().toString().isEmpty()) {
            callback.onValidatedTimeConfirmed(timeSheet.getText().toString());
            dismiss();
        } else if (this.LUMPSUM.equals(jobTypePaymentScheme) && (lumpsum_pay_rate.getSelectedItemPosition() != 0)) {
            callback.onValidatedTimeConfirmed("" + lumpsum_pay_rate.getSelectedItemPosition());
            dismiss();
        } else if (this.DAYS.equals(jobTypePaymentScheme) && (days_pay_rate.getSelectedItemPosition() != 0)) {
            callback.onValidatedTimeConfirmed("" + days_pay_rate.getSelectedItemPosition());
            dismiss();
        } else if (this.PIECEWORK.equals(jobTypePaymentScheme) && !timeSheet.getText().toString().isEmpty()) {
            callback.onValidatedTimeConfirmed(timeSheet.getText().toString());
            dismiss();
        }
    }

    /**
     * Case labels compare exactly. Time and piecework show the text field prefilled with
     * selectedValue and ask for the soft keyboard. Days and lumpsum show their spinner at position
     * selectedValue and hide the plus and minus buttons, whose handlers do nothing for those
     * schemes anyway. Any other scheme leaves every view as inflated.
     */
    private void hideShowTimeSheetView(String jobTypePaymentScheme) {

        switch (jobTypePaymentScheme) {

            case TIME:
                timeSheet.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_hours_worked));
                lumpsum_pay_rate.setVisibility(View.GONE);
                days_pay_rate.setVisibility(View.GONE);
                timeSheet.setText("" + selectedValue);
                timeSheet.requestFocus();
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
            case PIECEWORK:
                timeSheet.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_pieceworks_delivered));
                lumpsum_pay_rate.setVisibility(View.GONE);
                days_pay_rate.setVisibility(View.GONE);
                timeSheet.setText("" + selectedValue);
                timeSheet.requestFocus();
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;

            case DAYS:
                timeSheet.setVisibility(View.GONE);
                lumpsum_pay_rate.setVisibility(View.GONE);
                days_pay_rate.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_days_worked));
                days_pay_rate.setSelection(selectedValue);
                hidePlusMinusButtons();
                break;

            case LUMPSUM:
                timeSheet.setVisibility(View.GONE);
                lumpsum_pay_rate.setVisibility(View.VISIBLE);
                validate_title.setText(getActivity().getString(R.string.enter_lumpsum_status));
                lumpsum_pay_rate.setSelection(selectedValue);
                days_pay_rate.setVisibility(View.GONE);
                hidePlusMinusButtons();
                break;

            default:
                break;
        }
    }

    private void hidePlusMinusButtons() {
        plus.setVisibility(View.GONE);
        minus.setVisibility(View.GONE);
    }

    /**
     * Receives the confirmed value as text: the typed number for time and piecework, or the
     * spinner index for days and lumpsum.
     */
    public interface ValidatedTimeListener {
        void onValidatedTimeConfirmed(String editedValue);
    }
}
