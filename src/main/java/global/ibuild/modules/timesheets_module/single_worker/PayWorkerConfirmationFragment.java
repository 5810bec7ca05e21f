/*
 * Shows a confirmation dialog summarising one worker's payment and, when the user agrees, hands
 * the same data on to PayRateWorkerFragment for the PIN check and payment. newInstance stores
 * everything in fields, onCreate fetches the session that onCreateDialog needs to format the
 * amount in the user's currency, and initViews builds the message and wires both buttons.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.attendance.PayRateListener;

import java.math.BigDecimal;

public class PayWorkerConfirmationFragment extends IbuildDialogFragment {

    private BigDecimal amountToPay;
    private String name;
    private String hoursWorked;
    /**
     * Null means the work is shown as hours; a value switches the message to piecework lots.
     */
    private Double pieceWorkLots;
    /**
     * Plain ids here; they are wrapped into ID.Job and ID.User only when the PIN dialog is
     * created.
     */
    private long jobID;
    private Long workerID;
    private String[] timeSegments;
    private TextView confirmationMessage;
    private Button payWorkers, goBack;
    private PayRateListener mListener;
    private Rating workerRating;
    SessionManager session;

    public PayWorkerConfirmationFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into fields, not a Bundle; rating, segments and listener are only passed through
     * to the PIN dialog.
     */
    public static PayWorkerConfirmationFragment newInstance(String name, String hourWorked,
                                                            BigDecimal amountToPay, Double pieceWorkLots, long jobId,
                                                            Long workerId, String[] timeSegmentsId,
                                                            Rating rating, PayRateListener mListener) {
        PayWorkerConfirmationFragment fragment = new PayWorkerConfirmationFragment();

        fragment.setAmountToPay(amountToPay);
        fragment.setHoursWorked(hourWorked);
        fragment.setJobID(jobId);
        fragment.setName(name);
        fragment.setWorkerID(workerId);
        fragment.setPieceWorkLots(pieceWorkLots);
        fragment.setWorkerRating(rating);
        fragment.setTimeSegments(timeSegmentsId);
        fragment.setmListener(mListener);

        return fragment;
    }

    private void setPieceWorkLots(Double pieceWorkLots) {
        this.pieceWorkLots = pieceWorkLots;
    }

    /*Setter Methods*/
    public void setmListener(PayRateListener mListener) {
        this.mListener = mListener;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public void setAmountToPay(BigDecimal amountToPay) {
        this.amountToPay = amountToPay;
    }

    public void setName(String name) {
        this.name = name;
    }

    private void setHoursWorked(String hoursWorked) {
        this.hoursWorked = hoursWorked;
    }

    private void setWorkerID(Long workerID) {
        this.workerID = workerID;
    }

    public void setWorkerRating(Rating workerRating) {
        this.workerRating = workerRating;
    }

    private void setTimeSegments(String[] timeSegments) {
        this.timeSegments = timeSegments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate so it is ready before onCreateDialog, which runs later in the
        // fragment lifecycle and formats the amount with the session's currency.
        session = SessionManager.session();
    }

    @Override
    public Dialog onCreateDialog( final Bundle savedInstanceState) {
        View contentView = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.fragment_dialog_confirm_pay_worker, null, false);
        initViews(contentView);
        return new AlertDialog.Builder(getContext())
                .setView(contentView)
                .create();
    }

    private void initViews(final View contentView) {
        confirmationMessage = contentView.findViewById(R.id.confirmation_message);
        payWorkers = contentView.findViewById(R.id.pay_workers);
        goBack = contentView.findViewById(R.id.go_back);

        // Formatted with the current user's currency, the same currency the PIN dialog later sends
        // with the payment.
        final String jobAmount = CurrencyQuantity.prettyString(this.amountToPay, session.getCurrentUserCurrency());
        final String jobIdString = this.jobID + "";
        // Example: pieceWorkLots null and hoursWorked "8" gives the hours string with 8;
        // pieceWorkLots 3.5 gives the piecework string with "3.5", and hoursWorked is then
        // ignored.
        final String hoursOrPieceworks = this.pieceWorkLots == null
                ? getActivity().getString(R.string.hours_worked_with_args, this.hoursWorked)
                : getActivity().getString(R.string.pieceworks_with_args, this.pieceWorkLots.toString());
        confirmationMessage.setText(getActivity().getString(R.string.pay_single_worker_confirmation_message, jobAmount, this.name, jobIdString, hoursOrPieceworks));

        // The PIN dialog is shown while this fragment is still attached, so getFragmentManager
        // still returns its manager; only then does this dialog dismiss itself. The listener is
        // passed on unchanged, so the caller hears completion from the PIN dialog.
        payWorkers.setOnClickListener(IbuildClickListener.wrap(v -> {
            PayRateWorkerFragment.newInstance(ID.Job.wrap(jobID), ID.User.wrap(workerID), timeSegments, amountToPay, workerRating, this.mListener)
                    .show(getFragmentManager(), "pin_request_pay_rate_worker");
            dismiss();
        }, this, contentView));

        // Going back only closes this dialog; no request is sent.
        Utils.setOnClickListener(goBack, v -> dismiss(), this, contentView);
    }
}
