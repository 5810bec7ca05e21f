/*
 * Shows a dialog with two toggles for choosing how workers are paid, individually or by job, plus
 * a next button. The toggle listeners keep the two in opposite states, and next opens the matching
 * follow-up dialog with the same jobs and listener, then dismisses this one.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Utils;

import java.util.List;

public class HowToPayRateFragment extends IbuildDialogFragment {
    ToggleButton individually, byJob;

    List<Jobs_Model> jobs;

    ImageView next;
    /**
     * Passed unchanged to whichever follow-up dialog opens.
     */
    PayRateListener mCallback;

    public static HowToPayRateFragment newInstance(List<Jobs_Model> jobs, PayRateListener mCallback) {

        HowToPayRateFragment fragment = new HowToPayRateFragment();

        fragment.setJobs(jobs);
        fragment.setmCallback(mCallback);

        return fragment;

    }

    public void setmCallback(PayRateListener mCallback) {
        this.mCallback = mCallback;
    }

    public void setJobs(List<Jobs_Model> jobs) {
        this.jobs = jobs;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.pay_workers_start, null, false);

        individually = (ToggleButton) view.findViewById(R.id.toggle_individually);
        byJob = (ToggleButton) view.findViewById(R.id.toggle_by_job);

        next = (ImageView) view.findViewById(R.id.pay_rate_next);

        // Whatever checked state is seen here, the handler sets the two toggles opposite to each
        // other, so after a tap exactly one is checked; the byJob handler does the same.
        individually.setOnClickListener(new IbuildClickListener(this, individually) {
            @Override
            protected void Click(View v) {
                if (individually.isChecked()) {
                    individually.setChecked(false);
                    byJob.setChecked(true);
                } else {
                    byJob.setChecked(false);
                    individually.setChecked(true);
                }
            }
        });

        byJob.setOnClickListener(new IbuildClickListener(this, byJob) {
            @Override
            protected void Click(View v) {

                if (byJob.isChecked()) {
                    byJob.setChecked(false);
                    individually.setChecked(true);

                } else {
                    byJob.setChecked(true);
                    individually.setChecked(false);
                }

            }
        });

        Utils.setOnClickListener(next, v -> startPayRate(), this, byJob);

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }

    /**
     * The two checks are separate ifs; when neither toggle is checked nothing opens and the dialog
     * stays.
     */
    public void startPayRate() {
        if (byJob.isChecked()) {
            triggerPayRateByJob();
            dismiss();

        }

        if (individually.isChecked()) {
            triggerPayRateIndividually();
            dismiss();
        }
    }

    private void triggerPayRateIndividually() {
        PayRateIndividuallyFragment individuallyFragment = PayRateIndividuallyFragment.newInstance(jobs, mCallback);
        // Makes this fragment the follow-up dialog's target, with request code 0, before it is
        // shown under the pay_rate_individually tag.
        individuallyFragment.setTargetFragment(this, 0);
        individuallyFragment.show(getFragmentManager(), "pay_rate_individually");
    }

    /**
     * Same steps as triggerPayRateIndividually, but opens the by-job dialog under the
     * pay_rate_by_job tag.
     */
    private void triggerPayRateByJob() {
        PayRateByJobFragment payRateByJobFragment = PayRateByJobFragment.newInstance(jobs, mCallback);
        payRateByJobFragment.setTargetFragment(this, 0);
        payRateByJobFragment.show(getFragmentManager(), "pay_rate_by_job");
    }

}
