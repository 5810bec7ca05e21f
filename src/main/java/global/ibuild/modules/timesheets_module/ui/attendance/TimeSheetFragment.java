/*
 * Shows the jobs for a day with their workers' timesheets, lets the user filter them by skill
 * chips and select workers, and sends edited or validated time to the server. Jobs, chips and
 * loading flags come from an activity-scoped TimeSheetsViewModel through LiveData observers. The
 * job observer fills allJobsList (every loaded job) and jobsList (the rows the adapter shows), and
 * chip taps rebuild jobsList from allJobsList. The group-edit and validate toggles open child
 * dialogs that call back into onValidatedTimeConfirmed and onSubmitApproved, which send one
 * request per timesheet segment that has an id. Each successful response updates the matching
 * local attendance, recomputes its pay and pushes the lists back to the view model.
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
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.libraries.enums.TimeSheetItemType;
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.OnclickRecyclerListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.adapters.JobsAdapter;
import global.ibuild.modules.timesheets_module.ui.chip.ChipAdapter;
import global.ibuild.modules.timesheets_module.ui.chip.ChipModel;
import global.ibuild.modules.timesheets_module.ui.utils.DateUtil;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both child dialogs it opens: GroupEditTimeSheetsFragment reports the
 * entered value through onValidatedTimeConfirmed, and SubmitValidatedTimeSheetsFragment reports
 * confirmation through onSubmitApproved.
 */
public class TimeSheetFragment extends BaseFragment implements GroupEditTimeSheetsFragment.ValidatedTimeListener ,
        SubmitValidatedTimeSheetsFragment.SubmitValidatedTimeSheetListener {
    private RecyclerView recyclerViewSheets;
    LinearLayoutManager linearLayoutManager;
    /**
     * Backs the jobs adapter and holds only the rows currently shown. Chip filtering clears it and
     * refills it from allJobsList, so the adapter must be notified after every change.
     */
    private List<Jobs_Model> jobsList = new ArrayList<>();
    public JobsAdapter jobsAdapter;
    CheckBox selectAll;
    RelativeLayout workersSelectionWidget;
    TextView noJobs;
    TextView date_header;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Formatted form of the date chosen in the picker, shown in the header.
     */
    private String currentDateString;
    /**
     * Date chosen in the picker. It stays null until a date is picked, and only the picked-date
     * reload reads it, after the picker has set it.
     */
    private Date currentDateObj;
    private RecyclerView recyclerViewchips;
    /**
     * Created as a LinkedList in onActivityCreated. Index 0 is treated as the "all jobs" chip, and
     * the filter loop skips it.
     */
    private List<ChipModel> chipModels;
    private ChipAdapter chipAdapter;
    /**
     * Every job from the last load. It is the source that chip filters and the all-jobs chip copy
     * from.
     */
    private List<Jobs_Model> allJobsList = new ArrayList<>();
    /**
     * Scratch list of jobs whose skill matches a selected chip. It is rebuilt on every filter
     * pass.
     */
    private List<Jobs_Model> selectedJobsList = new ArrayList<>();
    ToggleButton groupEdit;
    ToggleButton validateTimeSheets;
    SessionManager session;
    TextView loadingJobsWithWorkers;
    LinearLayout workersProgressBar;
    private TimeSheetsViewModel timeSheetsViewModel;
    /**
     * Keys of the PATCH body built in editWorkerTimeSheets; which one is used depends on the job's
     * payment scheme.
     */
    private final String VALIDATED_HOURS = "validated_hours";
    private final String NUMBER_OF_LOTS_DELIVERED = "number_of_lots_delivered";
    private final String LUMPSUM_STATUS = "lumpsum_work_completion_status";
    private final String DATE_FORMAT = "%s: <font color='#8462F7'><b>%s</b></font>";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TimeSheetFragment() {}


    public static TimeSheetFragment newInstance() {
        return new TimeSheetFragment();
    }

    /**
     * Runs before onActivityCreated, so the session and view model exist before any observer or
     * request uses them. The view model is obtained with the activity as owner, so other fragments
     * of the same activity get the same instance and its flags.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = SessionManager.session();
        timeSheetsViewModel = ViewModelProviders.of(
                myActivity(),
                new TimeSheetsViewModelFactory(new WeakReference<>(myActivity())))
                .get(TimeSheetsViewModel.class);
        return inflater.inflate(R.layout.timesheets_fragment, container, false);
    }

    /**
     * Binds views, builds the jobs adapter and chip adapter, wires the toggles and the scroll
     * behaviour, and only then registers the observers. LiveData can deliver its current value as
     * soon as an observer is added, so the adapters must already exist.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerViewchips = (RecyclerView) getView().findViewById(R.id.recycler_view_chips);
        recyclerViewSheets = (RecyclerView) getView().findViewById(R.id.recycler_view_sheets);
        date_header = (TextView) getView().findViewById(R.id.date_header);
        selectAll = (CheckBox)getView().findViewById(R.id.attendance_fragment_select);
        groupEdit = (ToggleButton)getView().findViewById(R.id.groupEdit);
        validateTimeSheets = (ToggleButton)getView().findViewById(R.id.validate_time_sheets);
        swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_refresh);
        noJobs = (TextView) getView().findViewById(R.id.noJobs);
        workersProgressBar = (LinearLayout)getView().findViewById(R.id.attendance_fragment_progress_bar);
        workersSelectionWidget = (RelativeLayout)getView().findViewById(R.id.attendance_fragment_2);
        loadingJobsWithWorkers = (TextView)getView().findViewById(R.id.loading_data_text);

        setDateHeaderToday(getContext());

        // Tapping the date header opens the date picker, and a picked date triggers a reload for
        // that day.
        Utils.setOnClickListener(date_header,view -> pickDate(getContext()),this,savedInstanceState);
        chipModels = new LinkedList<>();
        // The adapter reports taps, selection changes and toggle states back here. It works on the
        // same jobsList instance, so the filters below change what it shows.
        jobsAdapter = new JobsAdapter(myActivity(), jobsList, TimeSheetItemType.TIMESHEETS, new JobsAdapter.JobsRecyclerViewListener() {
            @Override
            public void onClick(int position) {
                // Makes the list an accordion: every visible row except the tapped one is
                // collapsed, then the tapped row expands and is scrolled into view.
                JobsAdapter.Holder selectedHolder = (JobsAdapter.Holder) recyclerViewSheets.findViewHolderForAdapterPosition(position);
                for(int i = 0; i< jobsList.size(); i++) {
                    if (i != position) {
                        JobsAdapter.Holder holder = (JobsAdapter.Holder) recyclerViewSheets.findViewHolderForAdapterPosition(i);
                        // off-screen rows have no view holder
                        if (holder != null) {
                            holder.collapse(true);
                        }
                    }
                }
                selectedHolder.expand(true);
                recyclerViewSheets.smoothScrollToPosition(position);
            }

            @Override
            public void selectCountChanged(List<Jobs_Model> modelList) {
                selectionCounterChanged(modelList);
            }

            @Override
            public void groupEditStatus(Boolean statusOn) {
                    // The adapter decides when group edit is possible and reflects it on the
                    // toggle, whose click handler reads isChecked.
                    groupEdit.setChecked(statusOn);
            }

            @Override
            public void validateTimeSheetStatus(Boolean statusOn) {
                    validateTimeSheets.setChecked(statusOn);
            }

            @Override
            public void triggerWorkerTimeSheetEdited(List<Jobs_Model> selectedJobWithWorkers, String jobType, int workerCount) {
                // These tokens match the ones built in getJobPaymentSchemeForGroupEdit. Day and
                // lumpsum jobs are sent straight away, with the count argument turned into a
                // string and used as the edited value; piecework and time jobs open the group-edit
                // dialog first.
                if(jobType.equals("days") || jobType.equals("lumpsum") ){
                    editSingleWorker(selectedJobWithWorkers,String.valueOf(workerCount));
                }else{
                    instantiateGroupTimeSheetFragment(selectedJobWithWorkers,jobType,workerCount);
                }
            }

            // This callback and the ones below have empty bodies in this screen.
            @Override
            public void deselectAll(Boolean resetAll) {

            }

            @Override
            public void groupCheckInOutStatus(Boolean statusOn) { }

            @Override
            public void groupCheckInOutText(String groupCheckInOutStatus) { }

            @Override
            public void groupRateAndPay(Boolean groupRateAndPay) { }

            @Override
            public void onCollapse(int position) { }

            @Override
            public void onExpand(int position) { }
        });

        linearLayoutManager = new LinearLayoutManager(myActivity());
        recyclerViewSheets.setLayoutManager(linearLayoutManager);
        recyclerViewSheets.setHasFixedSize(false);
        recyclerViewSheets.setAdapter(jobsAdapter);

        // Attaches a chip adapter over the still-empty chipModels, so the chip observer has an
        // adapter to notify.
        setChips();

        // Checking or unchecking select-all runs checkAllWorkers, which changes selection only for
        // eligible attendances.
        Utils.setOnCheckedChangeListener(selectAll, (buttonView, isChecked) -> checkAllWorkers(isChecked));

            // When the adapter has switched the toggle on, the payment scheme is read from the
            // first selected worker's job and the group-edit dialog opens. Otherwise the user is
            // asked to review the selection.
            groupEdit.setOnClickListener(new IbuildClickListener(TimeSheetFragment.this,groupEdit) {
                @Override
                protected void Click (View v){
                if(groupEdit.isChecked()){
                    String paymentScheme = getJobPaymentSchemeForGroupEdit();
                    triggerGroupValidate(paymentScheme);
                }else{
                    Utils.toast(getContext(),R.string.please_review_your_selection);
                }
            }
        });

        // When enabled, builds one "skill (count)" label per selected job and shows them in the
        // submit dialog. Confirming there calls onSubmitApproved.
        validateTimeSheets.setOnClickListener(new IbuildClickListener(TimeSheetFragment.this,validateTimeSheets) {
            @Override
            protected void Click (View v){
                if(validateTimeSheets.isChecked()){
                    List<String> jobWorkerMap = getJobWorkerToValidate();
                    triggerSumbitValidations(jobWorkerMap);
                }else{
                    Utils.toast(getContext(),R.string.please_review_your_selection);
                }
            }
        });


        // Hides the validate button while the list moves in either direction and shows it again
        // once scrolling stops, so it does not cover rows during a scroll.
        recyclerViewSheets.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(dy > 0 ){
                    validateTimeSheets.setVisibility(View.GONE);
                }else if(dy < 0){
                    if (validateTimeSheets.getVisibility() == View.VISIBLE){
                        validateTimeSheets.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    validateTimeSheets.setVisibility(View.VISIBLE);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        // Only registers the swipe-to-refresh handler; no load is started here.
        refreshJobs(getContext());


        observeJobList();
        observeChips();
        observeJobsLoading();
    }

    /**
     * Replaces both job lists with each non-null emission, but only while the view model's
     * payment-update flag is false. A null or true flag means the emission is ignored. clearLists
     * also resets worker selection and rebuilds the chips before the new jobs are added.
     */
    private void observeJobList() {
        timeSheetsViewModel.jobs.observe(getViewLifecycleOwner(), jobs -> {
            if(jobs == null){return;}
            if(timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue() == null){
                return;
            }
            if(!(boolean)timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue()){
                clearLists();
                jobsList.addAll(jobs);
                allJobsList.addAll(jobs);
                jobsAdapter.notifyDataSetChanged();
                noJobsPresenter(jobsList);
            }
        });
    }

    /**
     * Rebuilds the chip row from each emission under the same payment-update flag gate as the job
     * list. setChips replaces the adapter before the new chips are added, so the final notify
     * reaches the adapter that is attached.
     */
    private void observeChips() {
        timeSheetsViewModel.getChips().observe(getViewLifecycleOwner(), chips -> {
            if(chips == null){ return;}
            if(timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue() == null){
                return;
            }
            if(!(boolean)timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue()){
                if(!chipModels.isEmpty()){
                    chipModels.clear();
                    chipAdapter.notifyDataSetChanged();
                }
                setChips();
                chipModels.addAll(chips);
                chipAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Ties three flags to the progress UI. loadingJobs shows the spinner; loadingWorkers only
     * changes its text while true, and when false it stops the swipe spinner, hides the progress
     * bar and may show the empty state. The empty state is shown only once doneLoading is true and
     * loadingWorkers is false, and each of those two observers checks the other flag, so whichever
     * arrives last decides.
     */
    private void observeJobsLoading() {
        timeSheetsViewModel.getLoadingJobs().observe(getViewLifecycleOwner(), loadingJobs -> {
            if(loadingJobs == null){ return; }
            if(timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue() == null){
                return;
            }
            if(loadingJobs){
                if(!(boolean)timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue()){
                    showJobsWorkersProgressBar();
                }
            }
        });
        // Unlike the job-loading observer, this branch does not check the payment-update flag.
        timeSheetsViewModel.getLoadingWorkers().observe(getViewLifecycleOwner(), loadingWorkers -> {
            if(loadingWorkers == null){ return; }
            if(loadingWorkers){
                loadingJobsWithWorkers.setText(myActivity().getString(R.string.loading_worker));
            }else{
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                hideJobsWorkersProgressBar();
                if(timeSheetsViewModel.getDoneLoading().getValue() != null){
                    if(timeSheetsViewModel.getDoneLoading().getValue()){
                        noJobsPresenter(jobsList);
                    }
                }
            }
        });
        // Any exception while evaluating the flags is passed to Utils.ignoreException, so it does
        // not reach the observer's caller.
        timeSheetsViewModel.getDoneLoading().observe(getViewLifecycleOwner(), isDone -> {
            try {
                if (isDone == null) { return; }
                if (isDone) {
                    if (timeSheetsViewModel.getLoadingWorkers().getValue() != null) {
                        if (!timeSheetsViewModel.getLoadingWorkers().getValue()) {
                            noJobsPresenter(jobsList);
                        }
                    }
                }
            }catch (Exception ex){ Utils.ignoreException(ex); }
        });
    }

    /**
     * Hiding the progress bar always brings back the worker selection row; the two never show at
     * the same time through these helpers.
     */
    private void hideJobsWorkersProgressBar() {
        workersSelectionWidget.setVisibility(View.VISIBLE);
        workersProgressBar.setVisibility(View.GONE);
    }

    private void showJobsWorkersProgressBar() {
        workersSelectionWidget.setVisibility(View.GONE);
        workersProgressBar.setVisibility(View.VISIBLE);
        loadingJobsWithWorkers.setText(myActivity().getString(R.string.loading_jobs));
    }

    /**
     * Loads today's jobs, using the current instant as both start and end of the range. Unlike the
     * picked-date reload, it does not set the view model's updating flag. Offline, the swipe
     * handler has already cleared the lists, so the empty-state message appears.
     */
    private void triggerLoadJobsWithInternet() {
        if(AppConfig.hasActiveInternetConnection(getContext())){
            Date today = Calendar.getInstance().getTime();
            timeSheetsViewModel.loadJobs(today,today);
        }else{
            swipeRefreshLayout.setRefreshing(false);
            noJobsPresenter(jobsList);
        }
    }

    /**
     * Sets the updating-timesheets flag before asking for the picked date's jobs, then loads with
     * currentDateObj as both start and end.
     */
    private void triggerRefreshTimeSheetsWithOtherDates() {
        if(AppConfig.hasActiveInternetConnection(getContext())){
            timeSheetsViewModel.setUpdatingTimeSheetsFragmentJobs(true);
            timeSheetsViewModel.loadJobs(currentDateObj,currentDateObj);
        }else{
            swipeRefreshLayout.setRefreshing(false);
            noJobsPresenter(jobsList);
        }
    }

    /**
     * An empty list hides the selection row and shows the "no jobs" text. A non-empty list only
     * hides the text and leaves the selection row to the progress-bar helpers.
     */
    private void noJobsPresenter(List<Jobs_Model> modelList) {
        if(modelList.isEmpty()){
            workersSelectionWidget.setVisibility(View.GONE);
            noJobs.setVisibility(View.VISIBLE);
        }else{
            noJobs.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first entry of the first selected-workers map and maps that job's payment scheme
     * to a token: lumpsum to "lumpsum", daily to "days", piecework to "piecework", hourly to
     * "time", anything else to "". At least one worker must be selected, because the first map and
     * its first entry are read without checks. Only that first job decides the type for the whole
     * group.
     */
    private String getJobPaymentSchemeForGroupEdit() {
        Map<Jobs_Model,Worker_Attendance> attendanceMap = jobsAdapter.getSelectedWorkersMap().get(0);
        Map.Entry firstEntry = null;
        for (Map.Entry entry : attendanceMap.entrySet()) {
            firstEntry = entry;
            break;
        }
        Jobs_Model jobWithFirstWorker = (Jobs_Model)firstEntry.getKey();
        PaymentScheme paymentScheme = jobWithFirstWorker.getPayment_scheme();
        if (paymentScheme == PaymentScheme.lumpsum) {
            return "lumpsum";
        } else if (paymentScheme == PaymentScheme.daily) {
            return "days";
        } else if (paymentScheme == PaymentScheme.piecework) {
            return "piecework";
        } else if (paymentScheme == PaymentScheme.hourly) {
            return "time";
        }
        return "";
    }

    /**
     * Builds one label per job returned by getJobSelectedWorkers, using the skill name and the
     * job's applicant count. For example, skill "Mason" with 3 applicants gives "Mason (3)".
     */
    private List<String> getJobWorkerToValidate() {
        List<Jobs_Model> jobWithWorker = jobsAdapter.getJobSelectedWorkers();
        List<String> jobNameWithWorkersCount = new ArrayList<>();
        for(Jobs_Model jobs_model: jobWithWorker) {
            String jobTitleWithWorkersCount = jobs_model.getSkillName() + " " +
                                            "("+jobs_model.getNumberOfApplicants() + ")";
            jobNameWithWorkersCount.add(jobTitleWithWorkersCount);
        }
        return jobNameWithWorkersCount;
    }

    /**
     * A swipe clears everything, resets the header to today and reloads today's jobs. Any date
     * picked earlier is no longer shown in the header.
     */
    private void refreshJobs(Context context) {
        Utils.setOnRefreshListener(swipeRefreshLayout, () -> {
            clearLists();
            setDateHeaderToday(context);
            triggerLoadJobsWithInternet();
        });
    }

    /**
     * Shows only the bold coloured date, without the label prefix that pickDate adds.
     */
    private void setDateHeaderToday(Context context) {
        DateUtil dateUtil = new DateUtil();
        String today = dateUtil.getDateToday(context);
        String date = "<font color='#8462F7'><b>%s</b></font>";
        String dateSelected = String.format(date,today);
        date_header.setText(Html.fromHtml(dateSelected));
    }

    /**
     * Deselects every eligible worker in the current rows before the lists are emptied, so
     * attendance objects still held elsewhere do not keep a stale selection. The lists are cleared
     * only when allJobsList has items. In this class jobsList is filled only from allJobsList or
     * together with it, so both are empty otherwise. Ends by attaching a fresh chip adapter.
     */
    private void clearLists() {
        checkAllWorkers(false);
        selectAll.setChecked(false);
        if (!allJobsList.isEmpty()) {
            jobsList.clear();
            allJobsList.clear();
            selectedJobsList.clear();
        }
        if(!chipModels.isEmpty()){
            chipModels.clear();
            chipAdapter.notifyDataSetChanged();
        }
        setChips();
    }

    /**
     * Only attendances that have a timesheet with no active segment are counted and have their
     * selection set; all others are left as they are. For example, two shown jobs with 3 and 2
     * such workers give "Select All (5)" when selecting. With none eligible the box is unchecked.
     * Deselecting restores the plain label and turns group edit off.
     */
    private void checkAllWorkers(Boolean select) {
        int workersCount = 0;
        for(Jobs_Model jobs_model : jobsList) {
            for(Worker_Attendance attendance: jobs_model.getWorkerAttendanceList()){
                if(attendance.getTimeSheet() != null){
                    if(attendance.getTimeSheet().getActiveTimeSheetSegment() == null){
                        workersCount++;
                        attendance.setSelected(select);
                    }
                }
            }
        }
        String selectAllCount = myActivity().getString(R.string.select_all) + " "+"(" + workersCount + ")";
        if(workersCount < 1){
            selectAll.setChecked(false);
        }
        selectAll.setText(!select ? myActivity().getString(R.string.select_all): selectAllCount);
        jobsAdapter.notifyDataSetChanged();
        jobsAdapter.handleTimeSheetSelectionUpdated(jobsList);
        if (!select) {
            groupEdit.setChecked(false);
        }
    }

    /**
     * The dialog opens on today and cannot go past today, because the max date is read from a
     * calendar holding the current instant when the dialog is built. Only year, month and day are
     * set on pick, so currentDateObj keeps the current time of day. The header gets a "date:"
     * label, then the lists are cleared and that day is loaded.
     */
    private void pickDate(Context context) {
        DateUtil dateUtil = new DateUtil();
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 0);
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DATE); // current day
        DatePickerDialog datePickerDialog = new DatePickerDialog(myActivity(),
                (view, year, month, dayOfMonth) -> {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DATE, dayOfMonth);
                    currentDateObj = calendar.getTime();
                    currentDateString = new DateUtil().getCurrentDate(context, currentDateObj, true);
                    String date = "%s: <font color='#8462F7'><b>%s</b></font>";
                    String dateSelected = String.format(date, myActivity().getString(R.string.date),currentDateString);
                    date_header.setText(Html.fromHtml(dateSelected));
                    clearDataThenRefresh();
                }, mYear, mMonth, mDay);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.setOnDismissListener(dialog -> { });
        datePickerDialog.show();
    }

    /**
     * Clearing first removes the previous day's rows and chips before the new load's results
     * arrive.
     */
    private void clearDataThenRefresh() {
        clearLists();
        triggerRefreshTimeSheetsWithOtherDates();
    }

    /**
     * Creates a new chip adapter on every call and attaches it to the chip list. Tapping chip 0
     * restores all jobs. Tapping any other chip toggles it and refilters, while chip 0's own state
     * is left unchanged here.
     */
    public void setChips() {
        chipAdapter = new ChipAdapter(getContext(), chipModels, new OnclickRecyclerListener() {
            @Override public void onLongClickListener(int position) { }
            @Override
            public void onClickListener(int position) {
                if (position == 0) {
                    allJobsChipClicked();
                } else {
                    if(chipModels.get(position).isSelected()){
                        chipModels.get(position).setSelected(false);
                    }else{
                        chipModels.get(position).setSelected(true);
                    }
                    chipAdapter.setData(chipModels);
                    chipAdapter.notifyDataSetChanged();
                    filterJobsByChip(chipAdapter.getChips());
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewchips.setLayoutManager(layoutManager);
        recyclerViewchips.setItemAnimator(new DefaultItemAnimator());
        chipAdapter.notifyDataSetChanged();
        recyclerViewchips.setAdapter(chipAdapter);

    }

    /**
     * Skips chip 0. For each selected chip, it adds every job whose skill name equals the chip
     * text ignoring case. For example, with chips [All, Mason, Plumber], selecting Mason keeps
     * jobs with skills "Mason" and "mason". Two selected chips with the same text add those jobs
     * twice. With no chip selected, all jobs come back. Afterwards every shown worker is
     * deselected, so no selection survives a filter change.
     */
    private void filterJobsByChip(List<ChipModel> chipModelList) {
        int selectedChipsAmount = 0;
        if(!selectedJobsList.isEmpty()){
            selectedJobsList.clear();
        }
        for (int i = 1; i < chipModelList.size(); i++) {
            if(chipModelList.get(i).isSelected()){
                selectedChipsAmount++;
                for(int j = 0; j< allJobsList.size(); j++){
                    if(allJobsList.get(j).getSkillName().equalsIgnoreCase(chipModelList.get(i).getChipText())){
                        selectedJobsList.add(allJobsList.get(j));
                    }
                }
            }
        }
        setSelectedChipsJobs(allJobsList,selectedJobsList,selectedChipsAmount);
        for(Jobs_Model jobs_model : jobsList) {
            for(Worker_Attendance attendance: jobs_model.getWorkerAttendanceList()){
                attendance.setSelected(false);
            }
        }
        selectAll.setChecked(false);
        jobsAdapter.notifyDataSetChanged();

    }

    /**
     * Replaces the contents of jobsList rather than the list object, so the adapter keeps its
     * reference. A selected-chip count below 1 means no filter.
     */
    private void setSelectedChipsJobs(List<Jobs_Model> allJobs,List<Jobs_Model> selectedJobs,int selectedChipsAmount) {
        if (!jobsList.isEmpty()) {
            jobsList.clear();
        }
        if (selectedChipsAmount < 1) {
            jobsList.addAll(allJobs);
        } else {
            jobsList.addAll(selectedJobs);
        }
    }

    /**
     * Restores the full list, marks only chip 0 as selected and clears the selection of every
     * worker, since jobsList now holds every job.
     */
    private void allJobsChipClicked() {
        if(!selectedJobsList.isEmpty()){
            selectedJobsList.clear();
        }
        if(!jobsList.isEmpty()){
            jobsList.clear();
        }
        jobsList.addAll(allJobsList);
        chipModels.get(0).setSelected(true);
        for(int i = 1; i < chipModels.size(); i++){
            chipModels.get(i).setSelected(false);
        }
        chipAdapter.setData(chipModels);
        chipAdapter.notifyDataSetChanged();

        for(Jobs_Model jobs_model : jobsList) {
            for(Worker_Attendance attendance: jobs_model.getWorkerAttendanceList()){
                attendance.setSelected(false);
            }
        }

        selectAll.setChecked(false);
        jobsAdapter.notifyDataSetChanged();

    }

    /**
     * Shows the confirmation dialog with this fragment as listener; confirming there calls
     * onSubmitApproved.
     */
    private void triggerSumbitValidations(List<String> jobWorkerMap) {
        DialogFragment dialogFragment = SubmitValidatedTimeSheetsFragment.newInstance(
                jobWorkerMap,TimeSheetFragment.this);
        dialogFragment.show(getChildFragmentManager(), "submit_validated_time_sheet");
    }

    /**
     * Adds up the attendance list sizes of the jobs returned by getJobSelectedWorkers. For
     * example, two jobs with 2 and 3 attendances pass 5 to the dialog.
     */
    private void triggerGroupValidate(String jobType) {
        int workersCount = 0;
        List<Jobs_Model> jobWithWorker = jobsAdapter.getJobSelectedWorkers();
        for(Jobs_Model jobs_model : jobWithWorker) {
            workersCount += jobs_model.getWorkerAttendanceList().size();
        }
        instantiateGroupTimeSheetFragment(jobWithWorker,jobType,workersCount);
    }

    /**
     * Confirming in this dialog calls onValidatedTimeConfirmed with the entered value.
     */
    private void instantiateGroupTimeSheetFragment(List<Jobs_Model> jobWithWorker, String
            jobType, int workersCount){
        DialogFragment dialogFragment = GroupEditTimeSheetsFragment.newInstance(
                jobWithWorker,jobType,workersCount,TimeSheetFragment.this);
        dialogFragment.show(getChildFragmentManager(), "validate_time_sheet");
    }

    /**
     * Counts selected attendances across the given jobs. For example, 2 selected in one job and 1
     * in another gives "Select All (3)", and zero shows the plain label. The count is then passed
     * to the adapter so it can update its own selection state.
     */
    public void selectionCounterChanged(List<Jobs_Model> jobsModels) {
        int workersCount = 0;
        for(Jobs_Model jobs_model: jobsModels) {
            for(Worker_Attendance attendance: jobs_model.getWorkerAttendanceList()){
               if(attendance.getSelected()){
                   workersCount++;
               }
            }
        }
        String selectAllCount = "Select All"+" "+"(" + workersCount + ")";
        selectAll.setText(workersCount  <= 0? "Select All":selectAllCount);
        jobsAdapter.handleTimeSheetSelectionUpdated(jobsModels);
    }


    /**
     * Runs once for each segment whose validate request succeeded. It finds the job by id and the
     * worker by user id, marks every segment validated and recomputes the pay. The remaining hours
     * are the total (or the first segment's validated hours) minus hours already paid, capped by
     * the job's allowed hours. With 8 h/day on one day: validated 10, paid 0 gives 10 > 8, so 8 -
     * 0 = 8; validated 6, paid 2 gives 4; validated 1, paid 3 gives 1. The first segment must
     * exist, because index 0 is read directly.
     */
    private void handleTimeSheetsValidated(ID.Job jobID, Worker_Attendance sentAttendance) {
        //Iterate through job with workers and update the timesheet after validation
        for (Jobs_Model jobsModel : jobsList) {
            if (jobsModel.getId() .is(jobID)) {
                for (Worker_Attendance attendance : jobsModel.getWorkerAttendanceList()) {
                    if (attendance.getUser_id().is(sentAttendance.getUser_id()) ) {
                        if(attendance.getTimeSheet().getTimeSheetSegments() != null){
                            for (TimeSheetSegment segment : attendance.getTimeSheet().getTimeSheetSegments()) {
                                segment.setValidated(true);
                            }
                            double segmentsDurationPaidTot = attendance.getTimeSheet().getTotalDurationForPaidSegments();
                            double segmentsDurationTot = attendance.getTimeSheet().getTotalDurationForAllSegments();
                            //validated hours, when set, replace the segments' total
                            segmentsDurationTot = attendance.getTimeSheet().getTimeSheetSegments().get(0).getValidatedHours() == null ? segmentsDurationTot : attendance.getTimeSheet().getTimeSheetSegments().get(0).getValidatedHours();

                            // The cap is the number of counted days times the job's hours per day.
                            double hoursAllowedForJob = getMaxHoursAllowedPerJobFromTimeSegments(attendance.getTimeSheet().getTimeSheetSegments(), jobsModel.getHours_per_day());
                            double segmentsDuration = segmentsDurationTot - segmentsDurationPaidTot;
                            if (segmentsDuration > hoursAllowedForJob) {
                                segmentsDuration = hoursAllowedForJob - segmentsDurationPaidTot;
                            } else if(attendance.getTimeSheet().getTimeSheetSegments().get(0).getValidatedHours() == null) {
                                segmentsDuration = attendance.getTimeSheet().getTotalDuration(true);

                            } else if (segmentsDurationTot < segmentsDurationPaidTot) {
                                segmentsDuration = segmentsDurationTot;
                            } else {
                                segmentsDuration = segmentsDurationTot - segmentsDurationPaidTot;
                            }
                            // Lots count only for piecework; getWorkerNumberOfLotsDelivered
                            // returns 0 for other schemes without parsing.
                            String numberOfLotsDelivered = attendance.getTimeSheet().getTimeSheetSegments().get(0).getNumberOfLotsDelivered() == null?"0": attendance.getTimeSheet().getTimeSheetSegments().get(0).getNumberOfLotsDelivered().toString();
                            final CurrencyQuantity pay = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(jobsModel.getPaymentRatePerHourQuantity(), segmentsDuration, jobsModel.getPayment_scheme(), jobsModel.getHours_per_day(), jobsModel.getLumpsum_amount_quantity(), getWorkerNumberOfLotsDelivered(jobsModel,numberOfLotsDelivered), jobsModel.getRatePerLotQuantity());
                            attendance.getTimeSheet().setTotalPay(pay);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Pushes the updated lists to the shared view model, then clears selection so the next
        // action starts empty.
        timeSheetsViewModel.updateListItems(jobsList, chipModels);
        checkAllWorkers(false);
        jobsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns 0 for no segments. Otherwise it starts at one day and adds a day for every later
     * segment whose start-of-day differs from the first segment's. Segments are compared only to
     * the first one, so Mon, Tue, Tue counts 3 days, which gives 24 hours at 8 hours per day.
     */
    private double getMaxHoursAllowedPerJobFromTimeSegments(List<TimeSheetSegment> timeSheetSegments, double hours_per_day) {
        if (timeSheetSegments.isEmpty()) {
            return 0.0d;
        }
        TimeSheetSegment equalDate = timeSheetSegments.get(0);
        int totalDays = 1;

        for (int t = 1; t < timeSheetSegments.size(); t++) {
            TimeSheetSegment tSegment = timeSheetSegments.get(t);
            if (Utils.beginningOfDay(equalDate.getDate()).compareTo(Utils.beginningOfDay(tSegment.getDate())) != 0)
                totalDays += 1;
        }

        return (double) totalDays * hours_per_day;
    }

    /**
     * Sends a PATCH for every segment of every attendance that has a timesheet in the given jobs.
     * The same string is passed as both the lots value and the hours value, and
     * editWorkerTimeSheets uses the one that fits the job's scheme.
     */
    private void editSingleWorker(List<Jobs_Model> selectedJobWithWorkers, String validatedHours) {
        for (Jobs_Model jobsModel : selectedJobWithWorkers) {
            List<TimeSheet> selectedTimeSheets = new ArrayList<>();
            for (Worker_Attendance attendance : jobsModel.getWorkerAttendanceList()) {
                if(!selectedTimeSheets.isEmpty()){
                    selectedTimeSheets.clear();
                }
                if(attendance.getTimeSheet() != null){
                    selectedTimeSheets.add(attendance.getTimeSheet());
                    triggerEditWorkerTimeSheets(jobsModel, attendance, attendance.getTimeSheet(), validatedHours,validatedHours);
                }
            }
        }
    }

    /**
     * Applies the value from the group-edit dialog to every attendance with a timesheet in the
     * jobs returned by getJobSelectedWorkers. One PATCH goes out per segment, and each success
     * runs handleTimeSheetsEdited.
     */
    @Override
    public void onValidatedTimeConfirmed(String validatedHours) {
        List<Jobs_Model> selectedJobWithWorkers = jobsAdapter.getJobSelectedWorkers();
        for (Jobs_Model jobsModel : selectedJobWithWorkers) {
            List<TimeSheet> selectedTimeSheets = new ArrayList<>();
            for (Worker_Attendance attendance : jobsModel.getWorkerAttendanceList()) {
                if(!selectedTimeSheets.isEmpty()){
                    selectedTimeSheets.clear();
                }
                if(attendance.getTimeSheet() != null){
                    selectedTimeSheets.add(attendance.getTimeSheet());
                    triggerEditWorkerTimeSheets(jobsModel, attendance, attendance.getTimeSheet(), validatedHours,validatedHours);
                }
            }
        }
        selectAll.setChecked(false);
    }

    /**
     * Sends a validate request for every segment of every attendance in the jobs returned by
     * getJobSelectedWorkers, then unchecks select-all. The Boolean from the dialog is not read.
     */
    @Override
    public void onSubmitApproved(Boolean val) {
        List<Jobs_Model> selectedJobWithWorkers = jobsAdapter.getJobSelectedWorkers();
        for (Jobs_Model jobsModel : selectedJobWithWorkers) {
            List<TimeSheet> selectedTimeSheets = new ArrayList<>();
            for (Worker_Attendance attendance : jobsModel.getWorkerAttendanceList()) {
                if(!selectedTimeSheets.isEmpty()){
                    selectedTimeSheets.clear();
                }
                selectedTimeSheets.add(attendance.getTimeSheet());
                triggerApproveWorkerTimeSheets(jobsModel, attendance, attendance.getTimeSheet());
            }
        }
        selectAll.setChecked(false);

    }


    /**
     * Sends a PUT to TIMESHEETS_URL/<id>/validate with is_validated set to true. The server's
     * message is shown first. When the response passes the AppConfig check, the local copy is
     * updated; otherwise the message is shown again. Network errors are reported to
     * ExceptionHandler and a generic toast is shown. A null id only logs a warning, and nothing is
     * sent.
     */
    private void approveTimesheetSegments(Jobs_Model createdJob, Worker_Attendance attendance,
                                          ID.Timesheet timesheetId) {
        Boolean searchableAndPageable=false;
        if (timesheetId!= null) {

            final String URL = AppConfig.TIMESHEETS_URL() + "/" + timesheetId + "/validate";
            JSONObject body = new JSONObject();
            try {
                body.put("is_validated",true);
            } catch (JSONException exception){
                ExceptionHandler.handleAndContinue(exception,this, URL,body);
            }
            Utils.LogI("BODY", body);
            IbuildJsonObjectRequest jsonRequest =
                    new IbuildJsonObjectRequest(
                        Request.Method.PUT,
                        URL,
                        searchableAndPageable,
                        null,
                        searchableAndPageable,
                        null,
                        body,
                        response -> {
                            // json and status are declared outside the try so the catch can pass
                            // whatever was parsed to ExceptionHandler.
                            JSONObject json = null;
                            Integer status=null;
                            try {
                                Utils.LogI("RESPONSE", response);
                                json = new JSONObject(response.toString());
                                status = Utils.getStatusCode(json);
                                String message = json.getString("message");
                                Utils.toast(getContext(), message,Toast.LENGTH_SHORT);
                                if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                                    // Runs inside the try, so an exception while updating the
                                    // local data also goes to ExceptionHandler instead of the
                                    // request queue.
                                    handleTimeSheetsValidated(createdJob.getId(), attendance);
                                }else{
                                    Utils.toast(myActivity(), response.getString("message"));
                                }
                            }catch (Exception e) {
                                ExceptionHandler.handleAndContinue(e,this, URL,body,response,json,status);
                            }
                        },
                        error -> {
                            ExceptionHandler.handleAndContinue(error,this, URL,body);
                            Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
                        }

                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Each request builds its headers from the session when it is sent.
                        return AppConfig.getHeadersForJsonUSER(session, TimeSheetFragment.this);
                    }
                };

                //Adding network request timeout and retry policy in volley
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                AppController.getInstance().addToRequestQueue(jsonRequest);
        }else{
            Utils.LogW("No ID found in approveTimesheetSegments");
        }
    }

    /**
     * One PATCH per segment; the argument order is lots first, then validated hours.
     */
    private void triggerEditWorkerTimeSheets(Jobs_Model createdJob,
                                             Worker_Attendance attendance, TimeSheet timesheets,
                                             String numberOfLotsDelivered, String validatedHours) {
        for (TimeSheetSegment workerTimeSheet : timesheets.getTimeSheetSegments()) {
            editWorkerTimeSheets(createdJob, attendance, workerTimeSheet.getId(),numberOfLotsDelivered,validatedHours);
        }
    }

    /**
     * One validate request per segment, so handleTimeSheetsValidated can run several times for the
     * same worker.
     */
    private void triggerApproveWorkerTimeSheets(Jobs_Model createdJob,
                                                Worker_Attendance attendance, TimeSheet timesheets) {
        for (TimeSheetSegment workerTimeSheet : timesheets.getTimeSheetSegments()) {
            approveTimesheetSegments(createdJob, attendance, workerTimeSheet.getId());
        }
    }

    /**
     * PATCHes TIMESHEETS_URL/<id> with a body chosen by payment scheme. Piecework sends lots as an
     * int, lumpsum sends the status from TimeSheetUtils, and daily sends days from TimeSheetUtils.
     * Hourly and any other scheme send hours as an int. A null id only logs a warning.
     */
    private void editWorkerTimeSheets(final Jobs_Model createdJob,
                                      Worker_Attendance attendance, ID.Timesheet timesheetId,
                                      String lotsDelivered, String validatedHours) {
        if (timesheetId != null) {
            final String URL = AppConfig.TIMESHEETS_URL() + "/" + timesheetId;
            JSONObject body = new JSONObject();
            try{
                // Integer.parseInt throws NumberFormatException on a non-whole number such as
                // "2.5". That exception is not a JSONException, so it leaves this method before
                // any request is queued.
                if(createdJob.getPayment_scheme() == PaymentScheme.piecework)
                    body.put(NUMBER_OF_LOTS_DELIVERED,Integer.parseInt(lotsDelivered));
                else if(createdJob.getPayment_scheme() == PaymentScheme.lumpsum){
                    body.put(LUMPSUM_STATUS, TimeSheetUtils.determineLumpsumStatusEdited(validatedHours));
                }else if(createdJob.getPayment_scheme() == PaymentScheme.daily){
                    Double days = TimeSheetUtils.determineDaysEditedDouble(validatedHours,createdJob.getHours_per_day());
                    // Fractional days below 1 are sent as a double; larger values are cut to an
                    // int. For example, 0.5 is sent as 0.5 and 2.75 is sent as 2.
                    if(days < 1){
                        body.put(VALIDATED_HOURS,days);
                    }else{
                        body.put(VALIDATED_HOURS,days.intValue());
                    }
                }else{
                    body.put(VALIDATED_HOURS,Integer.parseInt(validatedHours));
                }
            } catch (JSONException exception){
                ExceptionHandler.handleAndContinue(exception,this, URL,body);
            }
            Utils.LogI("BODY", body);
            IbuildJsonObjectRequest jsonRequest =
                new IbuildJsonObjectRequest(
                        Request.Method.PATCH,
                        URL,
                        body,
                        response -> {
                            JSONObject json = null;
                            Integer status=null;
                            try {
                                Utils.LogI("RESPONSE", response);
                                json = new JSONObject(response.toString());
                                status = Utils.getStatusCode(json);
                                String message = json.getString("message");
                                Utils.toast(getContext(), message,Toast.LENGTH_SHORT);
                                if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                                    // Only a response that passes the AppConfig check updates
                                    // local data. Exceptions thrown during the update, such as a
                                    // parse failure, reach the catch below.
                                    handleTimeSheetsEdited(createdJob, attendance, timesheetId, lotsDelivered, validatedHours);
                                }else{
                                    Utils.toast(myActivity(), response.getString("message"));
                                }
                            }catch (Exception e) {
                                ExceptionHandler.handleAndContinue(e,this, URL,body,response,json,status);
                            } },
                        error -> {
                        }
                ) {
                        @Override
                        public Map<String, String> getHeaders() {
                            return AppConfig.getHeadersForJsonUSER(session, TimeSheetFragment.this);
                        }
                };
            //Adding network request timeout and retry policy in volley
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            // The request is queued under this tag in the app's request queue.
            AppController.getInstance().addToRequestQueue(jsonRequest,"patch workers time sheet");
        }else{
            Utils.LogW("Missing ID in editWorkerTimeSheets");
        }
    }

    /**
     * Runs once for each segment whose PATCH succeeded. It finds the job and worker, then writes
     * the submitted lots and the scheme-specific validated value into every segment before
     * recomputing pay as in handleTimeSheetsValidated. For example, on an hourly job "6" sets 6
     * validated hours on each segment, and the lots stay out of the pay because the scheme is not
     * piecework.
     */
    private void handleTimeSheetsEdited(Jobs_Model createdJob,
                                        Worker_Attendance attendance, ID.Timesheet timesheetId,
                                        String numberOfLotsDelivered,String validatedHours) {
        //Iterate through job with workers and update the timesheet after editing
        for (Jobs_Model jobsModel : jobsList) {
            if (jobsModel.getId() .is(createdJob.getId())) {
                for (Worker_Attendance att : jobsModel.getWorkerAttendanceList()) {
                    if (att.getUser_id().is(attendance.getUser_id())) {
                        if (att.getTimeSheet() != null) {
                            for (TimeSheetSegment segment : att.getTimeSheet().getTimeSheetSegments()) {
                                // The lots string is parsed as a double for every scheme, so a
                                // value that is not a number throws here.
                                segment.setNumberOfLotsDelivered(Double.parseDouble(numberOfLotsDelivered));
                                segment.setValidatedHours(
                                        determineHoursEditedForDifferentPaymentSchemes(
                                                jobsModel.getPayment_scheme()
                                                ,validatedHours,createdJob));
                            }
                            // From here on, the pay is recomputed with the same remaining-hours
                            // rules as in handleTimeSheetsValidated.
                            double segmentsDurationPaidTot = att.getTimeSheet().getTotalDurationForPaidSegments();
                            double segmentsDurationTot = att.getTimeSheet().getTotalDurationForAllSegments();
                            //validated hours, when set, replace the segments' total
                            segmentsDurationTot = att.getTimeSheet().getTimeSheetSegments().get(0).getValidatedHours() == null ? segmentsDurationTot : att.getTimeSheet().getTimeSheetSegments().get(0).getValidatedHours();

                            double hoursAllowedForJob = getMaxHoursAllowedPerJobFromTimeSegments(att.getTimeSheet().getTimeSheetSegments(), jobsModel.getHours_per_day());
                            double segmentsDuration = segmentsDurationTot - segmentsDurationPaidTot ;
                            if (segmentsDuration > hoursAllowedForJob) {
                                segmentsDuration = hoursAllowedForJob - segmentsDurationPaidTot;
                            } else if(att.getTimeSheet().getTimeSheetSegments().get(0).getValidatedHours() == null) {
                                segmentsDuration = att.getTimeSheet().getTotalDuration(true);

                            } else if (segmentsDurationTot < segmentsDurationPaidTot) {
                                segmentsDuration = segmentsDurationTot;
                            } else {
                                segmentsDuration = segmentsDurationTot - segmentsDurationPaidTot;
                            }
                            String numberOfLotsDeliveredPieceWork = att.getTimeSheet().getTimeSheetSegments().get(0).getNumberOfLotsDelivered() == null?"0": att.getTimeSheet().getTimeSheetSegments().get(0).getNumberOfLotsDelivered().toString();
                            final CurrencyQuantity pay = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(jobsModel.getPaymentRatePerHourQuantity(), segmentsDuration, jobsModel.getPayment_scheme(), jobsModel.getHours_per_day(), jobsModel.getLumpsum_amount_quantity(), getWorkerNumberOfLotsDelivered(jobsModel,numberOfLotsDeliveredPieceWork), jobsModel.getRatePerLotQuantity());
                            att.getTimeSheet().setTotalPay(pay);


                        }
                        break;
                    }
                }
                break;
            }

        }
        // Selection is cleared and the adapter refreshed before the updated lists go to the view
        // model.
        checkAllWorkers(false);
        jobsAdapter.notifyDataSetChanged();
        timeSheetsViewModel.updateListItems(jobsList, chipModels);
    }

    /**
     * Returns 0.0 without parsing for any scheme other than piecework. For piecework, "4" gives
     * 4.0.
     */
    private Double getWorkerNumberOfLotsDelivered(Jobs_Model jobsModel, String lots) {
        if (jobsModel.getPayment_scheme() != PaymentScheme.piecework) return 0.0;
        return Double.parseDouble(lots);
    }

    /**
     * Turns the submitted string into the int stored as validated hours. Daily values go through
     * TimeSheetUtils.determineDaysEdited, lumpsum values through
     * TimeSheetUtils.determineLumpsumStatusEdited, and others are parsed directly. Every branch
     * uses Integer.parseInt, so each result must be a whole-number string.
     */
    private int determineHoursEditedForDifferentPaymentSchemes(PaymentScheme paymentScheme,String
            validatedHours,Jobs_Model createdJob) {

        if (paymentScheme == PaymentScheme.daily){
            return Integer.parseInt(TimeSheetUtils.determineDaysEdited(validatedHours,createdJob.getHours_per_day()));
        } else if(paymentScheme == PaymentScheme.lumpsum){
            return Integer.parseInt(TimeSheetUtils.determineLumpsumStatusEdited(validatedHours));
        }
        return Integer.parseInt(validatedHours);

    }
    
}
