/*
 * Confirms a payment by showing the total pay summed over every worker of the given jobs and a
 * time-card count supplied by the caller. The pay button opens PayWorkersPinRequestFragment with
 * the same jobs and callback, then dismisses this dialog. The back button opens
 * HowToPayRateFragment with this as target and leaves this dialog open. jobsList, mCallback and
 * timeCardCount are set through newInstance and must be in place before onCreateDialog, which
 * reads them.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildDialogFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class PayWorkersConfirmationFragment extends IbuildDialogFragment {


    List<Jobs_Model> jobsList = new ArrayList<>();

    SessionManager session;

    TextView amountToPay;
    TextView numberOfCards;
    Button payWorkers;
    Button goBack;

    private PayRateListener mCallback;
    /**
     * Taken from the caller rather than counted here; PayRateIndividuallyFragment passes its
     * flattened worker count.
     */
    private int timeCardCount;


    public PayWorkersConfirmationFragment(){
        session =  SessionManager.session();

    }

    public static PayWorkersConfirmationFragment newInstance(List<Jobs_Model> jobsList,int timeCardCount,PayRateListener listener) {

        PayWorkersConfirmationFragment fragment = new PayWorkersConfirmationFragment();
        fragment.setJobsList(jobsList);
        fragment.setmCallback(listener);
        fragment.setTimeCardCount(timeCardCount);
        return fragment;
    }

    public void setJobsList(List<Jobs_Model> jobsList) {
        this.jobsList = jobsList;
    }

    public void setmCallback(PayRateListener mCallback) {
        this.mCallback = mCallback;
    }

    public void setTimeCardCount(int timeCardCount) {
        this.timeCardCount = timeCardCount;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.pay_workers_confirmation,null,false);
        initViews(v);
        // The total is computed after initViews because it writes into the amountToPay view bound
        // there.
        getTotalAmountToPay();

        return new AlertDialog.Builder(getContext())
                .setView(v)
                .create();
    }

    /**
     * Starts from an empty CurrencyQuantity; while its currency is null, the next worker's pay
     * replaces it, and after that Utils.add accumulates. For example, pays of 10, 15 and 5 give
     * 10, then 25, then 30. With no workers, the empty quantity is what gets printed.
     */
    private void getTotalAmountToPay() {
        CurrencyQuantity amount = new CurrencyQuantity();

        for(Jobs_Model job : jobsList){
            for(Worker_Attendance worker : job.getWorkerAttendanceList()){
                if(amount.getCurrency() != null) {
                    amount = Utils.add(amount, worker.getTimeSheet().getTotalPay());
                }else{
                    amount = worker.getTimeSheet().getTotalPay();
                }
            }
        }

        amountToPay.setText(amount.prettyString());
    }


    private void initViews(View v) {

        amountToPay = v.findViewById(R.id.amount_to_pay);
        numberOfCards = v.findViewById(R.id.time_cards);
        payWorkers = v.findViewById(R.id.pay_workers);
        goBack = v.findViewById(R.id.goBack);

        numberOfCards.setText(getActivity().getString(R.string.number_of_timecards,timeCardCount));

        payWorkers.setOnClickListener(IbuildClickListener.wrap(view -> {

            // The PIN dialog is shown before this one is dismissed; the same jobs and callback are
            // passed on.
            PayWorkersPinRequestFragment pinRequest = PayWorkersPinRequestFragment.newInstance(jobsList,mCallback);
            pinRequest.show(getFragmentManager(),"pin_request_pay_rate_workers");
            dismiss();

        },this,v));

        // Unlike the pay button, this one does not dismiss, so the confirmation stays open beneath
        // HowToPayRateFragment.
        goBack.setOnClickListener(IbuildClickListener.wrap( view -> {

            HowToPayRateFragment howToPayRate = HowToPayRateFragment.newInstance(jobsList,mCallback);
            howToPayRate.setTargetFragment(this,0);
            howToPayRate.show(getFragmentManager(),"validate_time_sheet");

        },this,v));


    }
}
