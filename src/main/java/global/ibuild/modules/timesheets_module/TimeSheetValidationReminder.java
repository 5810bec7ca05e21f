package global.ibuild.modules.timesheets_module;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import global.ibuild.R;

/**
 * Shown after a clock-out: reminds that the time worked still has to be validated before it can be
 * paid.
 */
public class TimeSheetValidationReminder extends DialogFragment {

    public static TimeSheetValidationReminder newInstance() {
        return new TimeSheetValidationReminder();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.validate_timesheet)
                .setMessage(R.string.please_validate_time_worked)
                .setPositiveButton(R.string.ok, (dialog, which) -> dismiss())
                .create();
    }
}
