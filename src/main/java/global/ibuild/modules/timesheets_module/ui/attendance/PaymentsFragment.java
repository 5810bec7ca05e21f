/*
 * Shows the payments tab of the attendance timesheets: jobs with their workers for a chosen date
 * range, filtered by skill chips, with workers selected for paying and rating as a group. Jobs,
 * chips and loading flags come from a TimeSheetsViewModel scoped to the activity, so other
 * fragments of that activity share it. Observers copy the view model's jobs into jobsList and
 * allJobsList, then refresh the adapter and the empty state. The updating flags keep the two tabs
 * from acting on each other's loads. Picking an end date, swiping to refresh, or finishing a
 * payment clears local state and asks the view model to load jobs again.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import global.ibuild.R;
import global.ibuild.libraries.enums.TimeSheetItemType;
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.OnclickRecyclerListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.adapters.JobsAdapter;
import global.ibuild.modules.timesheets_module.ui.chip.ChipAdapter;
import global.ibuild.modules.timesheets_module.ui.chip.ChipModel;
import global.ibuild.modules.timesheets_module.ui.utils.DateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**<p>Description:</p>
 * Responsible for defining ui and logic for the timesheets attendance payments tab.
 *<p>Package: global.ibuild.modules.timesheets_module.ui.attendance</p>
 */

public class PaymentsFragment extends BaseFragment implements PayRateListener {
    /**
     * Chip rows shown in the horizontal chip list; index 0 is the "all" chip and the rest are
     * skill filters matched against each job's skill name.
     */
    private List<ChipModel> chipModels;
    SessionManager session;
    TextView dateHeaderTo;
    TextView dateHeaderFrom;
    TextView date_header;
    TextView noJobs;
    TextView loadingJobsWithWorkers;
    CheckBox selectAll;
    ToggleButton groupPayAndRate;
    ToggleButton payAndRateWorkers;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayoutManager linearLayoutManager;
    LinearLayout workersProgressBar;
    RelativeLayout workersSelectionWidget;

    /**
     * Jobs currently shown; the adapter holds this same list, so it is cleared and refilled in
     * place and the adapter is notified after each change.
     */
    private List<Jobs_Model> jobsList = new ArrayList<>();
    /**
     * Every job from the last load, kept unfiltered so chip filters can rebuild jobsList from it.
     */
    private List<Jobs_Model> allJobsList = new ArrayList<>();
    /**
     * Scratch list that filterJobsByChip fills with the jobs matching the selected chips.
     */
    private List<Jobs_Model> selectedJobsList = new ArrayList<>();
    public JobsAdapter jobsAdapter;

    private RecyclerView recyclerViewchips;
    private RecyclerView recyclerViewSheets;
    private ChipAdapter chipAdapter;
    private TimeSheetsViewModel timeSheetsViewModel;

    public static PaymentsFragment newInstance() {
        return  new PaymentsFragment();
    }

    /**
     * Gets the view model through the activity rather than this fragment, so its LiveData and
     * flags are the ones the other tabs see.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = SessionManager.session();
        TimeSheetsViewModelFactory timeSheetsViewModelFactory = new TimeSheetsViewModelFactory(new WeakReference<>(myActivity()));
        timeSheetsViewModel = ViewModelProviders.of(myActivity(), timeSheetsViewModelFactory)
                .get(TimeSheetsViewModel.class);

        return inflater.inflate(R.layout.payments_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerViewchips = getView().findViewById(R.id.recycler_view_chips);
        recyclerViewSheets = getView().findViewById(R.id.recycler_view_sheets);
        date_header = getView().findViewById(R.id.date_header);
        selectAll = getView().findViewById(R.id.select_all);
        groupPayAndRate = getView().findViewById(R.id.groupRatePay);
        payAndRateWorkers = getView().findViewById(R.id.pay_and_rate_workers);
        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh);
        dateHeaderFrom = getView().findViewById(R.id.date_header_from);
        dateHeaderTo = getView().findViewById(R.id.date_header_to);
        noJobs = getView().findViewById(R.id.noJobs);
        workersProgressBar = getView().findViewById(R.id.workers_progress_bar);
        workersSelectionWidget = getView().findViewById(R.id.attendance_fragment_2);
        loadingJobsWithWorkers = getView().findViewById(R.id.loading_data_text);

        // Default the Date objects to today before the headers are drawn; loads and the end
        // picker's minimum use these objects.
        setDefaultTimeSheetDates();
        setDefaultDates(getContext());

        // Must exist before setChips, clearLists or observeChips touch it.
        chipModels = new LinkedList<>();

        // Only a few callbacks do anything for the payments tab; the rest are left empty.
        jobsAdapter = new JobsAdapter(myActivity(), jobsList, TimeSheetItemType.PAYMENTS, new JobsAdapter.JobsRecyclerViewListener() {
            @Override
            public void deselectAll(Boolean value) {

            }

            @Override
            public void groupCheckInOutStatus(Boolean status) {

            }

            @Override
            public void groupCheckInOutText(String text) {

            }

            @Override
            public void groupEditStatus(Boolean status) {

            }

            @Override
            public void triggerWorkerTimeSheetEdited(List<Jobs_Model> jobs, String scheme, int numberOfWorkers) {

            }

            @Override
            public void validateTimeSheetStatus(Boolean status) {

            }

            // Keeps both pay-and-rate toggles in step with what the adapter reports about the
            // current selection.
            @Override
            public void groupRateAndPay(Boolean status) {
                groupPayAndRate.setChecked(status);
                payAndRateWorkers.setChecked(status);
            }

            // Collapses every other row that is currently laid out, then expands the tapped row
            // and scrolls it into view.
            @Override
            public void onClick(int position) {
                JobsAdapter.Holder holder = (JobsAdapter.Holder)
                        recyclerViewSheets.findViewHolderForAdapterPosition(position);
                for(int nIndx = 0; nIndx < jobsList.size();nIndx ++) {
                    if(nIndx != position) {
                        JobsAdapter.Holder closeHolder = (JobsAdapter.Holder)
                                recyclerViewSheets.findViewHolderForAdapterPosition(nIndx);
                        // Holders of rows that are not laid out are null
                        if (closeHolder != null) {
                            closeHolder.collapse(true);
                        }
                    }
                }
                holder.expand(true);
                recyclerViewSheets.smoothScrollToPosition(position);
            }

            @Override
            public void selectCountChanged(List<Jobs_Model> jobsModels) {
                selectionCounterChanged(jobsModels);
            }

            @Override
            public void onCollapse(int position) {

            }

            @Override
            public void onExpand(int position) {

            }
        });

        // The sheets list uses the fragment's jobsList through jobsAdapter, so list changes made
        // here show after a notify call.
        linearLayoutManager = new LinearLayoutManager(myActivity());
        recyclerViewSheets.setLayoutManager(linearLayoutManager);
        recyclerViewSheets.setHasFixedSize(false);
        recyclerViewSheets.setAdapter(jobsAdapter);

        // Creates the chip adapter over the still-empty chipModels; observeChips fills it later.
        setChips();

        // Select all workers
        Utils.setOnCheckedChangeListener(selectAll, (buttonView, isChecked) -> {
            // Unticking select-all also turns off both pay toggles, because no worker stays
            // selected.
            if(!isChecked) {
                groupPayAndRate.setChecked(false);
                payAndRateWorkers.setChecked(false);
            }

            // Ticking marks only workers whose timesheet has no active segment; see
            // checkAllWorkers.
            checkAllWorkers(isChecked);
        });

        // Group rate and pay
        groupPayAndRate.setOnClickListener(new IbuildClickListener(this, groupPayAndRate){
            @Override
            protected void Click(View v) {
                // A click does not flip the toggle: groupRateAndPay turns it on for a selection
                // that can be paid, and the dialog opens only then.
                if(groupPayAndRate.isChecked()){
                    triggerGroupRatePay();
                }else{
                    Utils.toast(getContext(), R.string.please_review_your_selection);
                }
            }
        });

        // The floating copy of the group toggle; a click opens the pay dialog only when the toggle
        // is on, the same as groupPayAndRate.
        payAndRateWorkers.setOnClickListener(new IbuildClickListener(this, payAndRateWorkers) {
            @Override
            protected void Click(View v) {
                if(payAndRateWorkers.isChecked()){
                    triggerGroupRatePay();
                }else{
                    Utils.toast(getContext(), R.string.please_review_your_selection);
                }
            }
        });

        /**
         * Toggle visibility of group pay and rate button on recycler view scrolling
         */
        recyclerViewSheets.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scrolling in either direction leaves the floating button hidden; only an idle state
            // in onScrollStateChanged shows it again.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // Scrolling down
                    // Hide Group rate and rate button
                    payAndRateWorkers.setVisibility(View.GONE);
                } else if (dy < 0) {
                    // Scrolling up
                    if (payAndRateWorkers.getVisibility() == View.VISIBLE){
                        payAndRateWorkers.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Stopped scrolling?
                // If so Show Group rate and rate button
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    payAndRateWorkers.setVisibility(View.VISIBLE);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        // The end picker refuses to open until a start date has been picked, so the user must pick
        // From first.
        Utils.setOnClickListener(dateHeaderFrom, view -> pickDate(START), PaymentsFragment.this,  savedInstanceState);
        Utils.setOnClickListener(dateHeaderTo,view -> pickDate(END), PaymentsFragment.this,  savedInstanceState);

        // Registers the swipe handler; loads start from a swipe, an end-date pick or a completed
        // payment.
        refreshJobs();
        observeJobList();
        observeChips();
        observeJobsLoading();
    }

    /**
     * Runs only when the jobs are non-null and the timesheets tab's updating flag is explicitly
     * false; a null flag also skips the update.
     */
    private void observeJobList() {
        // Observe jobs fetched from the server
        timeSheetsViewModel.jobs.observe(getViewLifecycleOwner(), (List<Jobs_Model> jobs) -> {
            // Only proceed when the time sheets tab is not updating the jobs
            if (jobs != null && timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue() != null
                    && !timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue()) {
                // Resets selections, chips and both job lists before copying in the new jobs, so a
                // reload never appends to old data.
                clearLists();

                jobsList.addAll(jobs);
                allJobsList.addAll(jobs);

                jobsAdapter.notifyDataSetChanged();
                noJobsPresenter(jobsList);
                // Clears this tab's own updating flag, which triggerLoadJobsWithInternet set
                // before the load.
                timeSheetsViewModel.setUpdatingPaymentFragmentJobs(false);
            }
        });
    }

    /**
     * Uses the same gate as observeJobList: chips are applied only when the timesheets tab is not
     * updating.
     */
    private void observeChips() {
        timeSheetsViewModel.getChips().observe(getViewLifecycleOwner(), chipItems -> {
            // Only proceed when the time sheets tab is not updating the jobs
            if(chipItems != null && timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue() != null
                    && !timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue()) {

                // Empties the old chips and tells the current adapter before it is replaced.
                if (!chipModels.isEmpty()){
                    chipModels.clear();
                    chipAdapter.notifyDataSetChanged();
                }

                // Builds a new adapter over the same chipModels list, then fills that list, so the
                // new adapter shows the fresh chips.
                setChips();
                chipModels.addAll(chipItems);
                chipAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The empty-state check runs once doneLoading is true and loadingWorkers is false, whichever
     * of the two changes last.
     */
    private void observeJobsLoading() {
        // Observe loading of jobs
        timeSheetsViewModel.getLoadingJobs().observe(getViewLifecycleOwner(), aBoolean -> {
            // Only proceed when the time sheets tab is not updating the jobs
            if(aBoolean != null && aBoolean && timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue() != null
                    && !timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue()) {
                // Hides the selection widget and shows the spinner with the loading-jobs text.
                showJobsWorkersProgressBar();
            }
        });

        // Observe loading of workers
        timeSheetsViewModel.getLoadingWorkers().observe(getViewLifecycleOwner(), aBoolean -> {
            // While workers load, only the spinner text changes; the spinner itself was shown by
            // the jobs-loading observer.
            if (aBoolean != null && aBoolean) {
                loadingJobsWithWorkers.setText(myActivity().getString(R.string.loading_worker));
            } else {
                if(swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                hideJobsWorkersProgressBar();

                // A null doneLoading counts as not done, so the empty state is left alone until
                // loading finishes.
                if(timeSheetsViewModel.getDoneLoading().getValue() != null && timeSheetsViewModel.getDoneLoading().getValue()) {
                    noJobsPresenter(jobsList);
                }
            }
        });

        // Observe load references done
        timeSheetsViewModel.getDoneLoading().observe(getViewLifecycleOwner(), aBoolean -> {
            // Any exception thrown while presenting the empty state is passed to
            // Utils.ignoreException, so the observer never throws.
            try {
                if (aBoolean != null && aBoolean) {
                    if(timeSheetsViewModel.getLoadingWorkers().getValue() != null
                            && !timeSheetsViewModel.getLoadingWorkers().getValue()) {
                        noJobsPresenter(jobsList);
                    }
                }
            } catch (Exception e) {
                Utils.ignoreException(e);
            }
        });
    }

    /**
     * Unchecks all eligible workers first, while jobsList still holds them, so the adapter is told
     * about the cleared selection before the lists are emptied.
     */
    private void clearLists() {
        checkAllWorkers(false);
        selectAll.setChecked(false);

        // The three job lists are emptied only when allJobsList has entries; otherwise they are
        // left as they are.
        if (!allJobsList.isEmpty()){
            jobsList.clear();
            allJobsList.clear();
            selectedJobsList.clear();
        }

        if (!chipModels.isEmpty()){
            chipModels.clear();
            chipAdapter.notifyDataSetChanged();
        }

        // Rebuilds the chip adapter over the now-empty chip list.
        setChips();
    }

    /**
     * Opens the pay-and-rate dialog for the jobs whose workers are selected; the dialog reports
     * back through onCompletePayRate.
     */
    private void triggerGroupRatePay(){
        // The adapter works out which jobs have selected workers; an empty result opens nothing.
        List<Jobs_Model> list = jobsAdapter.getJobSelectedWorkers();
        if (!list.isEmpty()){
            HowToPayRateFragment fragment = HowToPayRateFragment.newInstance(list, this);
            // The target fragment and the listener passed to newInstance both point back to this
            // fragment.
            fragment.setTargetFragment(PaymentsFragment.this, 0);
            fragment.show(getFragmentManager(), "validate_time_sheet");
        }else{
            Utils.doNothing();
        }
    }

    /**
     * Fills the From and To headers: with today's date when no start date is stored, otherwise
     * with the stored date strings.
     */
    private void setDefaultDates(Context context) {
        String start;
        String end;
        String startTag;
        String endTag;
        // Dates picked earlier are kept in fields, so a view rebuilt for the same fragment
        // instance shows them again.
        if (startDateString == null) {
            String dateFormat = "%s: <font color='#8462F7'><b>%s</b></font>";
            startTag = myActivity().getString(R.string.from_date);
            endTag = myActivity().getString(R.string.to_date);
            start = new DateUtil().getCurrentDate(context);
            end = new DateUtil().getCurrentDate(context);
            start = String.format(dateFormat, startTag, start);
            end = String.format(dateFormat, endTag, end);
            dateHeaderFrom.setText(Html.fromHtml(start));
            dateHeaderTo.setText(Html.fromHtml(end));
        } else {
            String dateFormat = "%s: <font color='#8462F7'><b>%s</b></font>";
            startTag = myActivity().getString(R.string.from_date);
            endTag = myActivity().getString(R.string.to_date);
            start = String.format(dateFormat, startTag, startDateString);
            end = String.format(dateFormat, endTag, endDateString);

            dateHeaderFrom.setText(Html.fromHtml(start));
            dateHeaderTo.setText(Html.fromHtml(end));
        }
    }

    /**
     * Both dates become today if either is missing, so loadJobs and the end picker's minimum
     * always get a Date.
     */
    private void setDefaultTimeSheetDates() {
        Date date = Calendar.getInstance().getTime();

        // Dates that are already set are kept, so the range survives onActivityCreated running
        // again on the same instance.
        if(startDateObj == null || endDateObj == null) {
            startDateObj = date;
            endDateObj = date;
        }
    }

    /**
     * Stays null until the user picks a start date; pickDate uses the null to block picking the
     * end date first.
     */
    private String startDateString;
    private String endDateString;
    /**
     * The Date objects are what loadJobs receives; the strings are only for display.
     */
    private Date startDateObj;
    private Date endDateObj;
    private final String START = "start";
    private final String END = "end";
    /**
     * Label, then the date in bold purple; rendered through Html.fromHtml into the headers.
     */
    private final String DATE_FORMAT = "%s: <font color='#8462F7'><b>%s</b></font>";

    /**
     * Opens a date picker for the start or end of the range; only picking an end date triggers a
     * reload.
     */
    private void pickDate(final String startOrEnd) {
        DateUtil dateUtil = new DateUtil();
        // Any value other than "start" is treated as the end picker, which needs a start date
        // first.
        if (!startOrEnd.equals("start") && startDateString == null){
            Utils.toast(myActivity(), R.string.pick_start_date_first_);
            return;
        }
        // Holds the current moment; its millis become the picker's maximum date, and the callback
        // later writes the chosen day into it.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 0);

        // Only used to open the picker on today's date.
        final Calendar calendar2 = Calendar.getInstance();
        // Only year, month and day are overwritten, so the chosen Date keeps the current time of
        // day.
        DatePickerDialog datePickerDialog = new DatePickerDialog(myActivity(), (datePicker, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);

            // Picking a start date updates only the From header; the list is reloaded when an end
            // date is picked.
            if (startOrEnd.equals("start")) {
                startDateObj = calendar.getTime();
                startDateString = dateUtil.getDateToday(myActivity(), startDateObj);
                String label = myActivity().getString(R.string.from_date);
                String start = String.format(DATE_FORMAT, label, startDateString);
                dateHeaderFrom.setText(Html.fromHtml(start));
            } else {
                endDateObj = calendar.getTime();
                endDateString = dateUtil.getCurrentDate(myActivity(), endDateObj, false);
                String label = myActivity().getString(R.string.to_date);
                String end = String.format(DATE_FORMAT, label, endDateString);
                dateHeaderTo.setText(Html.fromHtml(end));
                // Example: picking From on the 3rd and To on the 10th loads jobs from startDateObj
                // to endDateObj in one request.
                clearDataThenRefresh();
            }
        }, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));

        // A start date can be at most today.
        if (startOrEnd.equals("start")) {
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }

        // The end date must lie between the stored start date and today.
        if (startOrEnd.equals("end")) {
            datePickerDialog.getDatePicker().setMinDate(startDateObj.getTime());
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }

        datePickerDialog.setOnDismissListener(dialogInterface -> {
        });

        datePickerDialog.show();
    }

    /**
     * Starts a load for the current date range when online; results come back through the
     * observers.
     */
    private void triggerLoadJobsWithInternet() {
        if (AppConfig.hasActiveInternetConnection(getContext())) {
            // The flag is set before loadJobs so that the other tab knows this tab started the
            // load.
            timeSheetsViewModel.setUpdatingPaymentFragmentJobs(true);
            timeSheetsViewModel.loadJobs(startDateObj, endDateObj);
        } else {
            // Offline, the spinner is stopped and the empty state reflects the list as it now
            // stands, which clearLists may have just emptied.
            swipeRefreshLayout.setRefreshing(false);
            noJobsPresenter(jobsList);
        }
    }

    // REFRESH THE JOBS LIST
    private void refreshJobs() {
        // Swiping runs clearDataThenRefresh.
        PaymentsFragment fragment = PaymentsFragment.this;
        Utils.setOnRefreshListener(swipeRefreshLayout, fragment::clearDataThenRefresh);
    }

    /**
     * Clears selections, filters and lists first, so the new results replace the old ones instead
     * of mixing with them.
     */
    private void clearDataThenRefresh() {
        clearLists();
        triggerLoadJobsWithInternet();
    }

    /**
     * Shows the selection widget and hides the spinner; noJobsPresenter may hide the widget again
     * if there are no jobs.
     */
    private void hideJobsWorkersProgressBar() {
        workersSelectionWidget.setVisibility(View.VISIBLE);
        workersProgressBar.setVisibility(View.GONE);
    }

    /**
     * Swaps the selection widget for the spinner and sets the loading-jobs text; the workers
     * observer may change it later.
     */
    private void showJobsWorkersProgressBar() {
        workersSelectionWidget.setVisibility(View.GONE);
        workersProgressBar.setVisibility(View.VISIBLE);
        loadingJobsWithWorkers.setText(myActivity().getString(R.string.loading_jobs));
    }

    /**
     * With no jobs the selection widget is hidden and the "no jobs" text shown; with jobs only the
     * text is hidden.
     */
    private void noJobsPresenter(List<Jobs_Model> jobsModels) {
        if (jobsModels.isEmpty()) {
            workersSelectionWidget.setVisibility(View.GONE);
            noJobs.setVisibility(View.VISIBLE);
        } else {
            // The widget's visibility is left alone here; hideJobsWorkersProgressBar shows it
            // again.
            noJobs.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the selection of every worker whose timesheet exists and has no active segment, counts
     * them, and updates the select-all label.
     */
    private void checkAllWorkers(Boolean aBoolean) {
        int selectAllCounter = 0;
        for(Jobs_Model jobs_model : jobsList) {
            List<Worker_Attendance> attendanceModels = jobs_model.getWorkerAttendanceList();

            for (Worker_Attendance workerAttendance : attendanceModels) {
                // Workers without a timesheet, or with an active segment, are skipped and keep
                // their current selection.
                if(workerAttendance.getTimeSheet() != null && workerAttendance.getTimeSheet().getActiveTimeSheetSegment() == null) {
                    selectAllCounter += 1; // increment the selectAllCounter
                    workerAttendance.setSelected(aBoolean);
                }
            }
        }

        String selectAllString = myActivity().getString(R.string.select_all);
        selectAllString = selectAllString +" ("+selectAllCounter+")";
        // With nothing to select, the box is unchecked again.
        if(selectAllCounter<1){
            selectAll.setChecked(false);
        }
        // Example: two jobs with four eligible workers and aBoolean true give "Select All (4)";
        // with false the plain label is shown.
        selectAll.setText(
                !aBoolean
                        ?
                        myActivity().getString(R.string.select_all)
                        :
                        selectAllString
        );
        jobsAdapter.notifyDataSetChanged();
        // Lets the adapter recompute the pay toggle state for the new selection.
        jobsAdapter.handlePaymentSelectionUpdated(jobsList);
    }

    /**
     * Builds a new ChipAdapter over chipModels on each call and attaches it to the chip list.
     */
    public void setChips(){
        chipAdapter = new ChipAdapter(getContext(), chipModels, new OnclickRecyclerListener() {
            @Override
            public void onClickListener(int position) {
                // All chip is the first one in the List
                if (position ==  0){
                    allJobsChipClicked();
                }else {
                    // Tapping a skill chip flips its selection, then rebuilds the job list from
                    // all selected chips.
                    if (chipModels.get(position).isSelected()) {
                        chipModels.get(position).setSelected(false);
                    } else {
                        chipModels.get(position).setSelected(true);
                    }

                    // Passes the same chipModels list back to the adapter, then filters using the
                    // adapter's chips.
                    chipAdapter.setData(chipModels);
                    chipAdapter.notifyDataSetChanged();
                    filterJobsByChip(chipAdapter.getChips());
                }
            }

            @Override
            public void onLongClickListener(int position) {

            }
        });

        // A horizontal row of chips.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerViewchips.setLayoutManager(mLayoutManager);
        recyclerViewchips.setItemAnimator(new DefaultItemAnimator());
        chipAdapter.notifyDataSetChanged();
        recyclerViewchips.setAdapter(chipAdapter);
    }

    /**
     * Rebuilds jobsList from allJobsList using the selected skill chips, skipping chip 0, and
     * clears every worker selection.
     */
    private void filterJobsByChip(List<ChipModel> chips){
        if (!selectedJobsList.isEmpty()){
            selectedJobsList.clear();
        }
        int finalSelectionCounter = 0;

        /** find selected item*/
        for (int nIndex = 1; nIndex < chips.size(); nIndex++){
            // Example: chips [All, Mason selected, Plumber selected] over jobs with skills Mason,
            // Plumber, Mason give three jobs and a count of 2.
            if (chips.get(nIndex).isSelected()){
                finalSelectionCounter += 1;
                /** add a new List of jobs based on the selected Chip*/
                for (int nCounter = 0; nCounter < allJobsList.size(); nCounter++){
                    // Skill names are compared without regard to case.
                    if (allJobsList.get(nCounter).getSkillName().equalsIgnoreCase(chips.get(nIndex).getChipText())){
                        selectedJobsList.add(allJobsList.get(nCounter));
                    }
                }
            }
        }

        // A count of 0 means no skill chip is selected, so every job is shown again.
        setSelectedChipsJobs(allJobsList, selectedJobsList, finalSelectionCounter);

        /* clear workers checked and set SelectAll to false */
        for (Jobs_Model jobsModel : jobsList){
            // Filtering clears each shown worker's selection, so no hidden worker stays selected
            // for payment.
            List<Worker_Attendance> workerAttendanceList = jobsModel.getWorkerAttendanceList();
            for (Worker_Attendance workerAttendance: workerAttendanceList){
                workerAttendance.setSelected(false);
            }

        }
        selectAll.setChecked(false); // reset select all

        jobsAdapter.notifyDataSetChanged();
    }

    /**
     * Refills jobsList from either the full list or the filtered list, depending on whether any
     * chip was selected.
     */
    private void setSelectedChipsJobs(List<Jobs_Model> allJobsList, List<Jobs_Model> selectedJobsList,
                                      int selectCount){
        if (!jobsList.isEmpty()){
            jobsList.clear();
        }
        // Example: a count of 0 with ten loaded jobs puts all ten back into jobsList.
        if (selectCount < 1 ) {
            jobsList.addAll(allJobsList);
        }else{
            jobsList.addAll(selectedJobsList);
        }
    }

    /**
     * Restores the unfiltered list, selects only chip 0, and clears every worker selection.
     */
    private void allJobsChipClicked(){
        if (!selectedJobsList.isEmpty()){
            selectedJobsList.clear();
        }
        if (!jobsList.isEmpty()){
            jobsList.clear();
        }
        jobsList.addAll(allJobsList);

        // Expects chipModels to hold at least the "all" chip.
        chipModels.get(0).setSelected(true);
        for (int nIndx = 1; nIndx < chipModels.size(); nIndx ++) {
            chipModels.get(nIndx).setSelected(false);
        }
        chipAdapter.setData(chipModels);
        chipAdapter.notifyDataSetChanged();
        // Runs after jobsList holds every job again, so all workers are deselected, not only those
        // that were shown.
        for (Jobs_Model item : jobsList){
            List<Worker_Attendance> attendanceModels = item.getWorkerAttendanceList();

            for (Worker_Attendance workerAttendance: attendanceModels){
                workerAttendance.setSelected(false);
            }

        }
        selectAll.setChecked(false);
        jobsAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the select all label with the number of selected workers
     * @param jobsModels is jobs that workers belongs to
     */
    public void  selectionCounterChanged(List<Jobs_Model> jobsModels){
        // Counts every selected worker in the given jobs, whether or not that worker is eligible
        // under checkAllWorkers.
        int finalSelectionCounter = 0;
        for (Jobs_Model item : jobsModels){
            List<Worker_Attendance> attendanceModels = item.getWorkerAttendanceList();

            for (Worker_Attendance workerAttendance: attendanceModels){
                // Example: jobs with two and one selected workers give a count of 3 and the label
                // "Select All (3)".
                if(workerAttendance.getSelected()){
                    finalSelectionCounter++;
                }
            }

        }
        String selectAllString = "Select All";
        selectAllString = selectAllString +" ("+finalSelectionCounter+")";
        // A count of 0 shows the plain label.
        selectAll.setText(
                finalSelectionCounter <= 0
                        ?
                        "Select All"
                        :
                        selectAllString
        );
        // Lets the adapter update the pay toggles for the new count.
        jobsAdapter.handlePaymentSelectionUpdated(jobsModels);
    }

    /**
     * Called by the pay-and-rate dialog once the payment has gone through.
     */
    @Override
    public void onCompletePayRate() {
        Utils.toast(myActivity(), myActivity().getString(R.string.workers_paid), Toast.LENGTH_LONG);
        // Reloads the same date range so the list reflects the completed payment.
        clearDataThenRefresh();
    }
}
