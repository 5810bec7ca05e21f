/*
 * Shows a worker's payable timesheets for one job with rate, hours or lots, amount paid and
 * balance due, all read from a WorkerTimeSheetViewModel that is shared with the host activity.
 * onActivityCreated binds the views and then registers one observer per LiveData, so the screen
 * fills in as the view model publishes values. When the pay toggle ends up checked after a click,
 * the payable segment ids, hours, lots and amount are packed into an intent for
 * WorkerRatePayActivity. An OK result from that activity makes the view model reload the job,
 * worker and payment statement, which runs the observers again.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.jobs_module.adapters.TimesheetItemsAdapter;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.payments_module.models.Statement_List_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class WorkerPayments extends BaseFragment {

    private ToggleButton  groupRatePay;
    private TextView jobName;
    private TextView locationName;
    private TextView companyName;
    private TextView ratePer;
    private TextView paymentReceived;
    private TextView paymentBalance;
    private EditText amountToPay;
    private CheckBox partialPayment;
    private TextView subTotalHours;
    private TextView subTotalPayment;
    private LinearLayout progress;
    private ConstraintLayout paymentBoard;
    private Button viewPastPayments;

    private RecyclerView timeSheetRecyclerView;

    private RecyclerView recyclerViewPastPayments;

    public WorkerTimeSheetViewModel workerTimeSheetViewModel;
    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * WorkerRatePayActivity.
     */
    private int PAYMENT_REQUEST = 10;
    private TimesheetItemsAdapter adapter;
    private PastPaymentAdapter pastPaymentAdapter;
    /**
     * One list instance is kept for the whole fragment: each new adapter is built on it, and the
     * observer clears and refills it in place.
     */
    private List<TimeSheet> timeSheetList = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    SessionManager session;

    /**
     * Filled by setTotalLotsDeliveredForPieceWorkJobs. It is read both for the lots subtotal and
     * for the lotsDelivered extra, and stays 0.0 until piecework timesheets arrive.
     */
    private Double lotsDeliveredForPieceWorkJobs = 0.0;

    private List<Statement_List_Model> statementListModelList = new ArrayList<>();

    long workerId;
    long jobId;

    public static WorkerPayments newInstance(long workerId, long JobId) {
        WorkerPayments fragment = new WorkerPayments();
        fragment.setWorkerId(workerId);
        fragment.setJobId(JobId);
        return fragment;
    }


    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setWorkerId(long workerId) {
        this.workerId = workerId;
    }


    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = SessionManager.session();

        // Scoping the view model to the activity, not the fragment, means any other fragment of
        // the same activity gets this same instance and its LiveData. The factory receives a weak
        // reference to the activity and the wallet selected for this session and context.
        workerTimeSheetViewModel = ViewModelProviders.of(myActivity(),new WorkerTimesheeViewModelFactory(new WeakReference<>(myActivity()), Utils.selectedWalletForContext(session, myActivity())) )
                .get(WorkerTimeSheetViewModel.class);
        return inflater.inflate(R.layout.fragment_worker_payments, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound only when a view exists, but the observers further down are registered
        // in either case.
        if (getView() != null){
            groupRatePay = getView().findViewById(R.id.groupRatePay);
            companyName = getView().findViewById(R.id.companyName);
            jobName = getView().findViewById(R.id.jobName);
            locationName = getView().findViewById(R.id.jobLocation);
            ratePer = getView().findViewById(R.id.ratePer);
            paymentReceived = getView().findViewById(R.id.receivedPayment);
            paymentBalance = getView().findViewById(R.id.totalbalance);
            subTotalHours = getView().findViewById(R.id.subTotalHours);
            subTotalPayment = getView().findViewById(R.id.subTotalHoursAmount);
            amountToPay = getView().findViewById(R.id.amount_to_pay);
            viewPastPayments = getView().findViewById(R.id.view_paymnents_btn);
            recyclerViewPastPayments = getView().findViewById(R.id.payments_list);
            timeSheetRecyclerView = getView().findViewById(R.id.recyclerView);
            partialPayment = getView().findViewById(R.id.partial_payment);
            progress = getView().findViewById(R.id.progressBar_loading);
            paymentBoard = getView().findViewById(R.id.paymentBoard);


            // Only a click that leaves the toggle checked starts the payment flow. The balance and
            // fully-paid observers also set the toggle's checked state, so it reflects whether
            // anything is owed.
            groupRatePay.setOnClickListener(new IbuildClickListener(groupRatePay) {
                @Override
                protected void Click(View view) {
                    if (groupRatePay.isChecked()){
                        validatePartialPaymentSelected();
                    }
                }
            });

            // Each press flips the past-payments list between shown and gone.
            viewPastPayments.setOnClickListener(IbuildClickListener.wrap( view -> {
                if (recyclerViewPastPayments.isShown()){
                    recyclerViewPastPayments.setVisibility(View.GONE);
                }else {
                    recyclerViewPastPayments.setVisibility(View.VISIBLE);
                }
            }, this, savedInstanceState));


            recyclerViewPastPayments.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Hides the pay toggle on any vertical movement: downward scrolls always, and
                    // upward scrolls whenever the toggle is visible.
                    if (dy > 0 || (dy < 0 && groupRatePay.getVisibility() == View.VISIBLE))
                    {
                        // Hide the button when rv is scrolled
                        groupRatePay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Show the button on scrollStop
                    if (newState == 0) {
                        groupRatePay.setVisibility(View.VISIBLE);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

            timeSheetRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0 || (dy < 0 && groupRatePay.getVisibility() == View.VISIBLE))
                    {
                        // Hide the button when rv is scrolled
                        groupRatePay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Show the button on scrollStop
                    if (newState == 0) {
                        groupRatePay.setVisibility(View.VISIBLE);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });


        }


        // observeLoading is registered first, so the progress overlay responds before the data
        // observers start writing into the board.
        observeLoading();
        observeFetchJob();
        observeWorkerTimeSheetList();
        observeAmountBalanceToBePaid();
        observeWorkerHasBeenPaidFully();
        observeTotalAmountForWork();
        observeTotalHoursForWork();
        observeAmountPaid();
        observeStatementList();

    }



    private void showProgressBar(){
        progress.setVisibility(View.VISIBLE);
        paymentBoard.setVisibility(View.GONE);
        groupRatePay.setVisibility(View.GONE);
    }

    private void hideProgressBar(){
        progress.setVisibility(View.GONE);
        paymentBoard.setVisibility(View.VISIBLE);
        groupRatePay.setVisibility(View.VISIBLE);
    }



    private void observeLoading() {
        workerTimeSheetViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // A null loading value matches neither branch and leaves the current visibility
            // unchanged.
            if (isLoading != null && isLoading)   {
                showProgressBar();
            }
            if (isLoading != null && !isLoading) {
                hideProgressBar();
                // Once loading finishes, these four observers are registered again. LiveData sends
                // the latest value to a newly added observer, so the totals are redrawn from the
                // freshly loaded data.
                observeTotalAmountForWork();
                observeTotalHoursForWork();
                observeAmountBalanceToBePaid();
                observeAmountPaid();
            }
        });
    }


    private void observeFetchJob(){
        workerTimeSheetViewModel.job.observe(getViewLifecycleOwner(), job -> {
            if (job != null) {
                jobName.setText(job.getTitle());
                companyName.setText(myActivity().getString(R.string.job_company, job.getBusinessName()));
                // The rate reads as the formatted interval amount followed by the payment scheme's
                // string form, with a space between them.
                String rate = CurrencyQuantity.prettyString(job.getPayment_interval_amount_quantity()) + " " + job.getPayment_scheme() ;

                ratePer.setText(rate);
                locationName.setText(job.getLocationDescription());
                // When a sub-county is present, the "sub-county, county, country" string replaces
                // the location description that was set just above it.
                if (job.getLocationSubCounty() != null && !job.getLocationSubCounty().equals("")) {
                    String location = job.getLocationSubCounty() + ", " + job.getLocationCounty() + ", " + job.getLocationCountry();
                    locationName.setText(location);
                }
            }

        });
    }

    private void observeWorkerTimeSheetList(){
        workerTimeSheetViewModel.workerTodayTimeSheets.observe(getViewLifecycleOwner(), timeSheets -> {
            if (timeSheets != null){
                // A new adapter is built on every emission, using whatever job value the view
                // model holds at that moment, which may still be null.
                adapter = new TimesheetItemsAdapter(myActivity(), timeSheetList, workerTimeSheetViewModel.job.getValue());

                // clearList calls adapter.notifyDataSetChanged, so it has to run after the adapter
                // is assigned. On the first emission adapter would otherwise still be null.
                clearList();

                linearLayoutManager = new LinearLayoutManager(myActivity());
                timeSheetRecyclerView.setLayoutManager(linearLayoutManager);
                timeSheetRecyclerView.setAdapter(adapter);

                List<TimeSheet> payableTimeSheet = filterPayableTimeSheets(timeSheets);

                timeSheetList.addAll(payableTimeSheet);
                adapter.notifyDataSetChanged();

                // Lots are summed only for piecework jobs, and only after timeSheetList has been
                // refilled, because the hours observer and the payment intent read the result.
                if (workerTimeSheetViewModel.job.getValue() != null && workerTimeSheetViewModel.job.getValue().getPayment_scheme() == PaymentScheme.piecework){
                    setTotalLotsDeliveredForPieceWorkJobs(timeSheetList);
                }

            }

        });
    }

    /**
     * Changes the given TimeSheet objects themselves: each sheet's segment list is swapped for one
     * holding only the segments that have a clock-out time and are validated. Example: a sheet
     * with three segments, one without a clock-out and one not validated, keeps one segment. A
     * sheet left with no segments is dropped from the returned list.
     */
    private List<TimeSheet> filterPayableTimeSheets(List<TimeSheet> timeSheets) {
        List<TimeSheet> payableTimesheets = new ArrayList<>();

            for (TimeSheet timeSheet:timeSheets){
                List<TimeSheetSegment> timeSheetSegments = new ArrayList<>();
                for (TimeSheetSegment segment : timeSheet.getTimeSheetSegments()){
                    if (segment.getClockOutDateTime() != null
                            && segment.isValidated()){
                        timeSheetSegments.add(segment);
                    }
                }
                timeSheet.setTimeSheetSegments(timeSheetSegments);
                if (!timeSheet.getTimeSheetSegments().isEmpty()) {
                    payableTimesheets.add(timeSheet);
                }
            }

        return  payableTimesheets;
    }

    /**
     * Only the first segment of each non-empty sheet is counted, and a null lot count counts as
     * zero. Example: first segments with 3.0 and null lots across two sheets give 3.0.
     */
    private void setTotalLotsDeliveredForPieceWorkJobs(List<TimeSheet> timeSheets) {
        double lotsDelivered = 0.0;

        for (TimeSheet timeSheet: timeSheets){
            if (!timeSheet.getTimeSheetSegments().isEmpty()) {
                Double numberOfLots = (timeSheet.getTimeSheetSegments().get(0).getNumberOfLotsDelivered() == null) ? 00.00 : timeSheet.getTimeSheetSegments().get(0).getNumberOfLotsDelivered();
                lotsDelivered = lotsDelivered + numberOfLots;
            }
        }

        lotsDeliveredForPieceWorkJobs = lotsDelivered;

    }

    private void observeStatementList() {
        workerTimeSheetViewModel.pastPayement.observe(getViewLifecycleOwner(), past -> {

            if (past != null){
                // The same list instance is cleared and then refilled, so the new
                // PastPaymentAdapter built on it shows exactly the latest statement list.
                if (!statementListModelList.isEmpty()) {
                    statementListModelList.clear();
                }

                pastPaymentAdapter = new PastPaymentAdapter(myActivity(), statementListModelList);

                linearLayoutManager = new LinearLayoutManager(myActivity());
                recyclerViewPastPayments.setLayoutManager(linearLayoutManager);
                recyclerViewPastPayments.setAdapter(pastPaymentAdapter);

                statementListModelList.addAll(past);
                pastPaymentAdapter.notifyDataSetChanged();
            }
        });
    }

    private void clearList()
    {
        if (!timeSheetList.isEmpty()) {
            timeSheetList.clear();
        }
        adapter.notifyDataSetChanged();
    }


    private void observeTotalAmountForWork(){
        workerTimeSheetViewModel.totalAmountForWork.observe(getViewLifecycleOwner(), quantity -> {
            // Reads the LiveData's current value instead of the lambda argument. Null values leave
            // the previous subtotal text on screen.
            if (workerTimeSheetViewModel.totalAmountForWork.getValue() != null){
                String totalAmount = CurrencyQuantity.prettyString(workerTimeSheetViewModel.totalAmountForWork.getValue());
               subTotalPayment.setText(totalAmount);
            }
        });
    }


    private void observeTotalHoursForWork(){
        workerTimeSheetViewModel.totalHoursForWork.observe(getViewLifecycleOwner(), hours -> {
            // For piecework jobs the subtotal shows lots instead of hours, taken from the field
            // set by the timesheet observer. If that observer has not yet run, it shows 0.0. Hours
            // are formatted with AppConfig.format3SF.
            if (workerTimeSheetViewModel.job.getValue() != null && workerTimeSheetViewModel.job.getValue().getPayment_scheme() == PaymentScheme.piecework){
                subTotalHours.setText(myActivity().getString(R.string.lots_total_with_args, lotsDeliveredForPieceWorkJobs.toString()));
            }else {
                if (workerTimeSheetViewModel.totalHoursForWork.getValue() != null) {
                    subTotalHours.setText(myActivity().getString(R.string.hours_total_with_string_args, AppConfig.format3SF(workerTimeSheetViewModel.totalHoursForWork.getValue())));
                }
            }
        });
    }

    private void observeAmountBalanceToBePaid(){
        // The balance text is written only when GT0() holds on the balance, which also checks the
        // toggle. A null balance or one that fails GT0() unchecks the toggle and leaves the old
        // balance text in place.
        workerTimeSheetViewModel.amountBalanceToBePaid.observe(getViewLifecycleOwner(), quantity  -> {
            if (workerTimeSheetViewModel.amountBalanceToBePaid.getValue() != null){
                if (workerTimeSheetViewModel.amountBalanceToBePaid.getValue().GT0()) {
                    String balanceDue = CurrencyQuantity.prettyString(workerTimeSheetViewModel.amountBalanceToBePaid.getValue());
                    paymentBalance.setText(balanceDue);
                    groupRatePay.setChecked(true);
                }else {
                    groupRatePay.setChecked(false);
                }
            }else {
                groupRatePay.setChecked(false);
            }
        });
    }

    private void observeAmountPaid(){
        workerTimeSheetViewModel.amountPaidThusFar.observe(getViewLifecycleOwner(), quantity -> {
            if (workerTimeSheetViewModel.amountPaidThusFar.getValue() != null){
                String paidAmount = CurrencyQuantity.prettyString(workerTimeSheetViewModel.amountPaidThusFar.getValue());
                paymentReceived.setText(paidAmount);
            }
        });
    }

    private void observeWorkerHasBeenPaidFully(){
        // Setting fully paid makes the amount field read-only for the life of this view by
        // removing its key listener, and disables the partial-payment box. A null or false value
        // checks the toggle. Since the balance observer also sets the toggle, whichever of the two
        // fires last decides its state.
        workerTimeSheetViewModel.workerHasBeenPaidFully.observe(getViewLifecycleOwner(), fullyPaid -> {
            if (fullyPaid != null && fullyPaid){
                groupRatePay.setChecked(false);
                amountToPay.setFocusable(false);
                amountToPay.setEnabled(false);
                amountToPay.setCursorVisible(false);
                amountToPay.setKeyListener(null);
                partialPayment.setEnabled(false);
            }else {
                groupRatePay.setChecked(true);
            }
        });
    }


    /**
     * Does nothing unless both the worker and the job have loaded. The segment ids come from
     * timeSheetList, so only segments that passed filterPayableTimeSheets are sent.
     */
    private void validatePartialPaymentSelected() {
        if (workerTimeSheetViewModel.worker.getValue() != null && workerTimeSheetViewModel.job.getValue() != null)   {

            List<String> timeSegmentIds = new ArrayList<>();
            for (TimeSheet timeSheet: timeSheetList){
                for (TimeSheetSegment segment :  timeSheet.getTimeSheetSegments()) {
                    timeSegmentIds.add(segment.getId().toString());
                }
            }

            // toArray fills the pre-sized array, which yields a String[] for the intent extra.
            String[] segmentsIds = new String[timeSegmentIds.size()];
            segmentsIds = timeSegmentIds.toArray(segmentsIds);

            Intent intent = Utils.Intent(myActivity(), WorkerRatePayActivity.class);
            Utils.putIntentExtra(intent, ExtrasTag.job_id,  workerTimeSheetViewModel.job.getValue().getId().val());
            String workerName = workerTimeSheetViewModel.worker.getValue().getFirst_name() + " " + workerTimeSheetViewModel.worker.getValue().getLast_name();
            Utils.putIntentExtra(intent, ExtrasTag.name, workerName);

            // Both branches send hours formatted to three decimals, such as 7.5 becoming "7.500".
            // Only piecework jobs also send the lots total.
            if (workerTimeSheetViewModel.job.getValue().getPayment_scheme() == PaymentScheme.piecework) {
                Utils.putIntentExtra(intent, ExtrasTag.lotsDelivered,  lotsDeliveredForPieceWorkJobs  );
                Utils.putIntentExtra(intent, ExtrasTag.hours_worked, AppConfig.format("%.3f", workerTimeSheetViewModel.totalHoursForWork.getValue()));
            }else {
                Utils.putIntentExtra(intent, ExtrasTag.hours_worked, AppConfig.format("%.3f", workerTimeSheetViewModel.totalHoursForWork.getValue()));
            }

            Utils.putIntentExtra(intent, ExtrasTag.jobType, workerTimeSheetViewModel.job.getValue().getPayment_scheme().toKey());
            Utils.putIntentExtra(intent, ExtrasTag.worker, workerTimeSheetViewModel.worker.getValue().getUser_id().val());
            Utils.putIntentExtra(intent, ExtrasTag.timeSegments, segmentsIds);

            // amountBalanceToBePaid must hold a value at this point, because getQuantity is called
            // on it directly.
            BigDecimal BigAmountToBePaid = workerTimeSheetViewModel.amountBalanceToBePaid.getValue().getQuantity();

            // A partial payment goes ahead only when the entered amount passes K.validated and is
            // strictly below the balance. Example: with a balance of 500, entering 200 starts the
            // activity, while 500 or 600 shows the exceeds-balance toast.
            if (partialPayment.isChecked()) {
                if (K.validated(amountToPay)) {
                    Utils.putIntentExtra(intent, ExtrasTag.amount, amountToPay.getText().toString());
                    BigDecimal BigAmountToPay = Utils.toBigDecimal(amountToPay.getText().toString());
                    if (BigAmountToPay.compareTo(BigAmountToBePaid) < 0) {
                        Utils.startActivityForResult(this, intent, PAYMENT_REQUEST);
                    }else{
                        Utils.toast(myActivity(), myActivity().getString(R.string.partial_payment_exceeds_balance_owed), Toast.LENGTH_SHORT);
                    }
                }
            }else{
                // Without a partial payment, the whole balance is sent as a three-decimal string,
                // such as 1250.5 becoming "1250.500".
                Utils.putIntentExtra(intent, ExtrasTag.amount, AppConfig.format("%.3f", BigAmountToBePaid));
                Utils.startActivityForResult(this, intent, PAYMENT_REQUEST);
            }


        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the superclass. A PAYMENT_REQUEST result with any
        // code other than RESULT_OK is ignored.
        if (requestCode == PAYMENT_REQUEST){
            if (resultCode == Activity.RESULT_OK){
                if (workerTimeSheetViewModel.job.getValue() != null && workerTimeSheetViewModel.worker.getValue() != null){

                    // The view model is flagged as updated before the reload. The reload then
                    // drives the loading, timesheet, totals and statement observers again.
                    workerTimeSheetViewModel.setUpdatesAvailable(true);

                    workerTimeSheetViewModel.loadingJobAndWorkerDetails(workerTimeSheetViewModel.job.getValue().getId().val(), workerTimeSheetViewModel.worker.getValue().getUser_id().val());
                    workerTimeSheetViewModel.fetchPaymentStatement();
                }
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
