/*
 * Lists job names as rows in a dialog, with one button that reports approval to a listener and
 * then closes the dialog. newInstance stores the listener and the list in fields, not in
 * arguments. onCreateDialog inflates the layout, fills in one bold, centred row per job and sets
 * the button text, then wires the button. If no dialog exists when the activity is created, the
 * fragment finishes its host activity, or else shows its view inline.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildDialogFragment;

import java.util.List;

public class SubmitValidatedTimeSheetsFragment extends IbuildDialogFragment {

    /**
     * Called only from the approve button, and always with true.
     */
    private SubmitValidatedTimeSheetListener callback;
    /**
     * Must be set before onCreateDialog runs, because each entry becomes one TextView row.
     */
    private List<String> jobsToValidate;
    private TextView approveSheets;
    private LinearLayout jobWorkersToBeValidated;

    public interface SubmitValidatedTimeSheetListener {
        void onSubmitApproved(Boolean sheetsApproved);
    }

    public void setJobsToValidate(List<String> jobsToValidate) {
        this.jobsToValidate = jobsToValidate;
    }

    public static SubmitValidatedTimeSheetsFragment newInstance(List<String> jobsToValidate, SubmitValidatedTimeSheetListener callback) {
        SubmitValidatedTimeSheetsFragment fragment = new SubmitValidatedTimeSheetsFragment();
        fragment.setCallback(callback);
        fragment.setJobsToValidate(jobsToValidate);
        return fragment;
    }

    public void setCallback(SubmitValidatedTimeSheetListener callback){
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // No parent is passed because the AlertDialog supplies the container for the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.validate_workers_time_fragment, null, false);

        jobWorkersToBeValidated = view.findViewById(R.id.jobs_workers_to_be_validated);
        approveSheets = view.findViewById(R.id.approve_timesheets);

        // Runs after both view lookups because it writes into the row container and the button.
        addValidationDetails();

        approveSheets.setOnClickListener(IbuildClickListener.wrap((v) -> {
            // The listener runs before dismiss, so it gets the result while the fragment is still
            // attached.
            callback.onSubmitApproved(true);
            dismiss();
        }, this, savedInstanceState));

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //1. Access the root context
        if (getDialog() == null) {
            Context context = getContext();
            // Unwraps nested wrappers until a FragmentActivity or a context that is not a wrapper
            // is reached.
            while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
                ContextWrapper wrapper = (ContextWrapper) context;
                context = wrapper.getBaseContext();
            }
            //2. Finish the hosting activity if one was found
            if (context instanceof FragmentActivity){
                FragmentActivity activity = (FragmentActivity) context;
                activity.finish();
                // Only super runs before returning, so nothing more is set up for an activity that
                // is closing.
                super.onActivityCreated(savedInstanceState);
                return;
            }
            //3. Otherwise show the fragment without a dialog
            setShowsDialog(false);
        }

        super.onActivityCreated(savedInstanceState);
    }



    private void addValidationDetails() {
        for (int i = 0; i < jobsToValidate.size(); i++) {
            TextView textView = new TextView(getActivity());
            textView.setText(jobsToValidate.get(i));
            // Ids start at 1, so the third job gets id 3 and no row gets id 0.
            textView.setId(i + 1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setGravity(Gravity.CENTER);
            // These values are raw pixels, giving 2px above and below each row.
            textView.setPadding(0,2,0,2);
            jobWorkersToBeValidated.addView(textView);
        }
        // The count fills the format string, so three jobs pass 3.
        approveSheets.setText(getActivity().getString(R.string.validate_timesheets,jobsToValidate.size()));
    }
}
