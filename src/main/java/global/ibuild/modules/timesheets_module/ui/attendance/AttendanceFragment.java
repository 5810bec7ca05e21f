/*
 * Shows the day's attendance screen: a list of jobs with their workers, a horizontal row of skill
 * chips that filters those jobs, a select-all checkbox, and two toggle buttons that clock the
 * selected workers in or out as a group. Jobs, chips and loading flags come from a
 * TimeSheetsViewModel obtained at activity scope. Its observers copy the job and chip lists into
 * local lists only while neither the payment nor the timesheets updating flag is set. allJobsList
 * keeps every loaded job, while jobsList is the list the JobsAdapter displays and is rebuilt in
 * place from allJobsList whenever chips change. Worker selection is stored on each
 * Worker_Attendance and is reported to the adapter through handleSelectionUpdated.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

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

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.enums.TimeSheetItemType;
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.OnclickRecyclerListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.adapters.JobsAdapter;
import global.ibuild.modules.timesheets_module.ui.chip.ChipAdapter;
import global.ibuild.modules.timesheets_module.ui.chip.ChipModel;
import global.ibuild.modules.timesheets_module.ui.utils.DateUtil;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AttendanceFragment extends BaseFragment {
    /**
     * This is the same list instance handed to JobsAdapter, so it is always changed with clear and
     * addAll and never reassigned; a new list would leave the adapter showing the old one.
     */
    private List<Jobs_Model> jobsList = new ArrayList<>();
    /**
     * Unfiltered copy of the last accepted job emission; chip filtering and the all-jobs chip
     * rebuild jobsList from this list.
     */
    private List<Jobs_Model> allJobsList = new ArrayList<>();
    /**
     * Scratch list of jobs whose skill name matches a selected chip; it is emptied and refilled on
     * every filter pass.
     */
    private List<Jobs_Model> selectedJobsList = new ArrayList<>();
    /**
     * Created as a LinkedList in onActivityCreated and handed to every ChipAdapter built by
     * setChips; index 0 is treated as the all-jobs chip by the click handler and the filter loop.
     */
    private List<ChipModel> chipModels;
    private TimeSheetsViewModel timeSheetsViewModel;
    private ChipAdapter chipAdapter;
    private RecyclerView recyclerViewchips;
    private RecyclerView recyclerViewSheets;
    TextView date_header;
    CheckBox selectAll;
    ToggleButton groupClockInOut, clockInOuts;
    public JobsAdapter jobsAdapter;
    LinearLayoutManager linearLayoutManager;
    SessionManager session;
    TextView noJobs;

    LinearLayout workersProgressBar;
    RelativeLayout workersSelectionWidget;
    TextView loadingJobsWithWorkers;

    public static AttendanceFragment newInstance() {
        return new AttendanceFragment();
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = SessionManager.session();
        // The view model is requested with the activity as owner, so other fragments of the same
        // activity that ask for TimeSheetsViewModel receive this same instance; the factory
        // receives the activity through a WeakReference.
        timeSheetsViewModel = ViewModelProviders.of(myActivity(),
                new TimeSheetsViewModelFactory(new WeakReference<>(myActivity())))
                .get(TimeSheetsViewModel.class);
        return inflater.inflate(R.layout.attendance_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerViewchips = (RecyclerView) getView().findViewById(R.id.recycler_view_chips);
        recyclerViewSheets = (RecyclerView) getView().findViewById(R.id.recycler_view_sheets);
        date_header = getView().findViewById(R.id.date_header);
        selectAll = getView().findViewById(R.id.select_all);
        groupClockInOut = getView().findViewById(R.id.groupClockInOut);
        clockInOuts = getView().findViewById(R.id.clockInOuts);
        noJobs = getView().findViewById(R.id.noJobs);
        workersProgressBar = getView().findViewById(R.id.loading_job_with_workers);
        workersSelectionWidget = getView().findViewById(R.id.attendance_fragment_2);
        loadingJobsWithWorkers = getView().findViewById(R.id.loading_data_text);
        // The date is wrapped in a font tag and rendered with Html.fromHtml, so the header shows
        // it bold and coloured.
        String headerDate = String.format("<font color='#8462F7'><b>%s</b></font>", new DateUtil().getDateToday(getContext()));
        date_header.setText(Html.fromHtml(headerDate));
        // Must exist before setChips runs below, because the chip adapter is built on this list
        // and the chip observer appends to it.
        chipModels = new LinkedList<>();
        jobsAdapter = new JobsAdapter(myActivity(), jobsList, TimeSheetItemType.ATTENDANCE
                , new JobsAdapter.JobsRecyclerViewListener() {
            @Override
            public void onExpand(int position) {

            }

            @Override
            public void onClick(int position) {
                // Works as an accordion: every other row that currently has a bound holder is
                // collapsed, then the tapped row is expanded and scrolled into view.
                JobsAdapter.Holder currentHolder = (JobsAdapter.Holder) recyclerViewSheets.findViewHolderForAdapterPosition(position);
                for (int i = 0; i < jobsList.size(); i++) {
                    if (i != position) {
                        JobsAdapter.Holder currentAllowedHolder = (JobsAdapter.Holder) recyclerViewSheets.findViewHolderForAdapterPosition(i);
                        // holders of items that are off screen are not bound
                        if (currentAllowedHolder != null) {
                            currentAllowedHolder.collapse(true);
                        }
                    }
                }
                currentHolder.expand(true);
                recyclerViewSheets.smoothScrollToPosition(position);
            }

            @Override
            public void onCollapse(int position) {

            }

            @Override
            public void validateTimeSheetStatus(Boolean status) {

            }

            @Override
            public void selectCountChanged(List<Jobs_Model> jobsModels) {
                // The adapter passes back its job list, and the counter label is recomputed from
                // the selected flags on its workers.
                selectionCounterChanged(jobsModels);
            }

            @Override
            public void triggerWorkerTimeSheetEdited(List<Jobs_Model> jobModels, String type, int position) {

            }

            @Override
            public void groupEditStatus(Boolean status) {

            }

            @Override
            public void deselectAll(Boolean status) {
                /**
                 * set all selected status to the given status
                 * update the select all checkbox
                 * update list on view model
                 */
                List<Jobs_Model> jobsModelList = jobsList;
                // Every worker in the displayed jobs takes the given status; checkAllWorkers then
                // applies it again, refreshes the label and the adapter, and the view model
                // receives the same list together with the current chips.
                for (Jobs_Model jobsModel : jobsModelList) {
                    for (Worker_Attendance worker : jobsModel.getWorkerAttendanceList()) {
                        worker.setSelected(status);
                    }
                }
                checkAllWorkers(status);
                timeSheetsViewModel.updateListItems(jobsModelList, chipModels);
            }

            @Override
            public void groupCheckInOutStatus(Boolean status) {
                // Both toggles are set to the same state, so whichever one the user taps sees the
                // same checked value in its click handler.
                groupClockInOut.setChecked(status);
                clockInOuts.setChecked(status);
            }

            @Override
            public void groupCheckInOutText(String text) {
                groupClockInOut.setText(text);
            }

            @Override
            public void groupRateAndPay(Boolean status) {

            }
        });
        linearLayoutManager = new LinearLayoutManager(myActivity());
        // Allows the list's own size to change as adapter contents change.
        recyclerViewSheets.setHasFixedSize(false);
        recyclerViewSheets.setLayoutManager(linearLayoutManager);
        recyclerViewSheets.setAdapter(jobsAdapter);
        setChips();
        /**
         * custom reusable listener for checkbox
         */
        Utils.setOnCheckedChangeListener(selectAll, (buttonView, isChecked) -> checkAllWorkers(isChecked));
        groupCheckInOutClick();
        // Observers are registered only after jobsAdapter and chipAdapter exist, because their
        // callbacks call notifyDataSetChanged on both adapters.
        observeJobList();
        observeChips();
        observeJobsLoading();
    }

    private void groupCheckInOutClick() {
        groupClockInOut.setOnClickListener(new IbuildClickListener(this, groupClockInOut) {
            @Override
            protected void Click(View v) {
                // The toggle's checked state acts as a gate. When it is checked, the adapter's
                // getCheckInOutStatus picks the direction, with true meaning clock in and false
                // meaning clock out, and select-all is then unchecked. When it is unchecked,
                // nobody is changed and a toast asks the user to review the selection.
                List<Map<Jobs_Model, Worker_Attendance>> selectedWorkersMap = jobsAdapter.getSelectedWorkersMap();
                if (groupClockInOut.isChecked()) {
                    if (jobsAdapter.getCheckInOutStatus()) {
                        groupClockIn(selectedWorkersMap);
                    } else {
                        groupClockOut(selectedWorkersMap);
                    }
                    selectAll.setChecked(false);
                } else {
                    Utils.toast(getContext(), R.string.please_review_your_selection);
                }
            }
        });

        clockInOuts.setOnClickListener(new IbuildClickListener(this, clockInOuts) {
            @Override
            protected void Click(View v) {
                // Same handling as the first toggle; groupCheckInOutStatus keeps both toggles in
                // the same checked state.
                List<Map<Jobs_Model, Worker_Attendance>> selectedWorkersMap = jobsAdapter.getSelectedWorkersMap();
                if (clockInOuts.isChecked()) {
                    if (jobsAdapter.getCheckInOutStatus()) {
                        groupClockIn(selectedWorkersMap);
                    } else {
                        groupClockOut(selectedWorkersMap);
                    }
                    selectAll.setChecked(false);
                } else {
                    Utils.toast(getContext(), R.string.please_review_your_selection);
                }
            }
        });
    }

    public void groupClockIn(List<Map<Jobs_Model, Worker_Attendance>> selectedWorkersMap) {
        // Nobody is clocked in unless TimeSheetUtils confirms that the selected workers have
        // validated earlier timesheets; otherwise a long toast is shown. Each map pairs a job with
        // one of its selected workers.
        if (TimeSheetUtils.verifyWorkerHaveValidatedTimeSheets(jobsAdapter.getJobSelectedWorkers())) {
            for (Map<Jobs_Model, Worker_Attendance> map : selectedWorkersMap) {
                for (Map.Entry<Jobs_Model, Worker_Attendance> entry : map.entrySet()) {
                    Jobs_Model jobs_model = entry.getKey();
                    Worker_Attendance worker_attendance = entry.getValue();
                    // Location is checked separately for each pair, so with location off the GPS
                    // prompt is requested once per selected worker and none of them are clocked
                    // in.
                    if (jobsAdapter.isLocationEnabled()) {
                        jobsAdapter.handleClockIn(jobs_model, worker_attendance);
                    } else {
                        jobsAdapter.displayPromptForEnablingGPS();
                    }
                }
            }
        } else {
            Utils.toast(myActivity(), myActivity().getString(R.string.previous_timesheets_not_validated), Toast.LENGTH_LONG);
        }
    }

    public void groupClockOut(List<Map<Jobs_Model, Worker_Attendance>> selectedWorkersMap) {
        // Clock-out has no timesheet or location check; each job and worker pair goes straight to
        // handleClockOut.
        for (Map<Jobs_Model, Worker_Attendance> map : selectedWorkersMap) {
            for (Map.Entry<Jobs_Model, Worker_Attendance> entry : map.entrySet()) {
                Jobs_Model jobs_model = entry.getKey();
                Worker_Attendance worker_attendance = entry.getValue();
                jobsAdapter.handleClockOut(jobs_model, worker_attendance);
            }
        }
    }

    private void observeJobList() {
        timeSheetsViewModel.jobs.observe(getViewLifecycleOwner(), jobsModels -> {
            if (jobsModels != null) {
                // A null or true value on either updating flag counts as busy, and the emission is
                // ignored, so the screen keeps its current jobs.
                if (timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue() != null && !timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue()) {
                    if (timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue() != null && !timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue()) {
                        // clearLists deselects the old workers and resets the chips before the new
                        // jobs are copied in. Both lists then receive the same jobs, so the
                        // display starts unfiltered.
                        clearLists();
                        jobsList.addAll(jobsModels);
                        allJobsList.addAll(jobsModels);
                        jobsAdapter.notifyDataSetChanged();
                        noJobsPresenter(jobsList);
                    }
                }
            }
        });
    }

    private void observeChips() {
        // The lambda parameter shadows the field, so this.chipModels is the adapter's list. It is
        // emptied, a fresh ChipAdapter is built on it by setChips, and the new chips are added
        // afterwards.
        timeSheetsViewModel.chips.observe(getViewLifecycleOwner(), chipModels -> {
            if (chipModels != null) {
                if (timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue() != null && !timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue()) {
                    if (timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue() != null && !timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue()) {
                        if (!this.chipModels.isEmpty()) {
                            this.chipModels.clear();
                            chipAdapter.notifyDataSetChanged();
                        }
                        setChips();
                        this.chipModels.addAll(chipModels);
                        chipAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    private void observeJobsLoading() {
        // This observer only shows the progress view, when loading is true and neither updating
        // flag is set. Hiding it is left to the loading-workers observer, and exceptions from the
        // view calls are swallowed.
        timeSheetsViewModel.getLoadingJobs().observe(getViewLifecycleOwner(), loading -> {
            if (loading != null) {
                if (loading) {
                    if (timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue() != null && !timeSheetsViewModel.getUpdatingPaymentFragmentJobs().getValue()) {
                        if (timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue() != null && !timeSheetsViewModel.getUpdatingTimeSheetsFragmentJobs().getValue()) {
                            try {
                                showJobsWorkersProgressBar();
                            } catch (Exception e) {
                                Utils.ignoreException(e);
                            }
                        }
                    }
                }
            }
        });

        timeSheetsViewModel.getLoadingWorkers().observe(getViewLifecycleOwner(), loading -> {
            try {
                // While workers load, only the progress text changes. When loading becomes false
                // or null, the progress view is hidden, and the empty-jobs message is reconsidered
                // only if done-loading is already true.
                if (loading != null && loading) {
                    loadingJobsWithWorkers.setText(myActivity().getString(R.string.loading_worker));
                } else {
                    hideJobsWorkersProgressBar();
                    if (timeSheetsViewModel.getDoneLoading().getValue() != null && timeSheetsViewModel.getDoneLoading().getValue()) {
                        noJobsPresenter(jobsList);
                    }
                }
            } catch (Exception exception) {
                Utils.ignoreException(exception);
            }
        });

        timeSheetsViewModel.getDoneLoading().observe(getViewLifecycleOwner(), done -> {
            try {
                if (done != null) {
                    if (done) {
                        //to ensure worker is no longer loading before triggering this
                        if (timeSheetsViewModel.getLoadingWorkers().getValue() != null && !timeSheetsViewModel.getLoadingWorkers().getValue()) {
                            noJobsPresenter(jobsList);
                        }
                    }
                }
            } catch (Exception exception) {
                Utils.ignoreException(exception);
            }
        });
    }

    private void clearLists() {
        /**
         * clear all old  data old adapter
         * clear semi-global lists used to filter job list
         */
        checkAllWorkers(false);
        selectAll.setChecked(false);
        // The three lists are cleared only when allJobsList holds data; on the first load they are
        // already empty.
        if (!allJobsList.isEmpty()) {
            jobsList.clear();
            allJobsList.clear();
            selectedJobsList.clear();
        }
        if (!chipModels.isEmpty()) {
            chipModels.clear();
            chipAdapter.notifyDataSetChanged();
        }
        /**
         * re-create the chip adapter
         */
        setChips();
    }

    private void hideJobsWorkersProgressBar() {
        // Brings the worker selection widget back, which is the only place where it becomes
        // visible again after noJobsPresenter hides it.
        workersSelectionWidget.setVisibility(View.VISIBLE);
        workersProgressBar.setVisibility(View.GONE);
    }

    private void showJobsWorkersProgressBar() {
        workersSelectionWidget.setVisibility(View.GONE);
        workersProgressBar.setVisibility(View.VISIBLE);
        loadingJobsWithWorkers.setText(myActivity().getString(R.string.loading_jobs));
    }

    private void noJobsPresenter(List<Jobs_Model> jobsList) {
        // An empty list hides the selection widget and shows the no-jobs message. A non-empty list
        // only hides the message and leaves the widget's visibility unchanged.
        if (jobsList.isEmpty()) {
            workersSelectionWidget.setVisibility(View.GONE);
            noJobs.setVisibility(View.VISIBLE);
        } else {
            noJobs.setVisibility(View.GONE);
        }
    }

    private void checkAllWorkers(Boolean status) {
        // Counts every worker in every displayed job, whatever their previous state. For example,
        // with jobs of 3 and 4 workers and status true, all 7 are selected and the label becomes
        // the select_all string followed by " (7)"; with status false it shows the plain string.
        int countAll = 0;
        for (Jobs_Model jobsModel : jobsList) {
            List<Worker_Attendance> attendanceList = jobsModel.getWorkerAttendanceList();
            for (Worker_Attendance worker : attendanceList) {
                countAll++;
                worker.setSelected(status);
            }
        }
        String selectAllText = myActivity().getString(R.string.select_all) + " (" + countAll + ")";
        String selectAllTextDeselected = myActivity().getString(R.string.select_all);
        selectAll.setText(status ? selectAllText : selectAllTextDeselected);
        jobsAdapter.notifyDataSetChanged();
        jobsAdapter.handleSelectionUpdated(jobsList);
    }

    public void selectionCounterChanged(List<Jobs_Model> jobsModels) {
        // Counts only workers whose selected flag is set across the given jobs. With 2 of 5
        // selected the label ends in " (2)", and with 0 it shows the plain string. The checkbox's
        // checked state is not touched here.
        int selectionCounter = 0;
        for (Jobs_Model jobsModel : jobsModels) {
            List<Worker_Attendance> attendanceList = jobsModel.getWorkerAttendanceList();
            for (Worker_Attendance worker : attendanceList) {
                if (worker.getSelected()) {
                    selectionCounter++;
                }
            }
        }
        String selectAllText = myActivity().getString(R.string.select_all) + " (" + selectionCounter + ")";
        String selectAllTextDeselected = myActivity().getString(R.string.select_all);
        selectAll.setText(selectionCounter > 0 ? selectAllText : selectAllTextDeselected);
        /**
         * update selected worker list on the adapter
         */
        jobsAdapter.handleSelectionUpdated(jobsModels);
    }

    /**
     * chip code
     */
    public void setChips() {
        // A new ChipAdapter is built on every call, always over the same chipModels list. Position
        // 0 resets the filter through allJobsChipClicked. Any other position toggles only that
        // chip's selected flag, leaving chip 0's flag as it was, and then reapplies the filter.
        chipAdapter = new ChipAdapter(getContext(), chipModels, new OnclickRecyclerListener() {
            @Override
            public void onClickListener(int position) {
                if (position == 0) {
                    allJobsChipClicked();
                } else {
                    if (chipModels.get(position).isSelected()) {
                        chipModels.get(position).setSelected(false);
                    } else {
                        chipModels.get(position).setSelected(true);
                    }

                    chipAdapter.setData(chipModels);
                    chipAdapter.notifyDataSetChanged();

                    /**
                     * filter job list to display workers having the skill category with the
                     * selected chips filter.
                     * the code underneath handles it
                     * */
                    filterJobsByChip(chipAdapter.getChips());
                }
            }

            @Override
            public void onLongClickListener(int position) {

            }
        });
        // Chips scroll horizontally in a single row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerViewchips.setLayoutManager(layoutManager);
        recyclerViewchips.setItemAnimator(new DefaultItemAnimator());
        chipAdapter.notifyDataSetChanged();
        recyclerViewchips.setAdapter(chipAdapter);
    }

    /**
     * compare selected chips values with the list of skills
     * the list o jobs contain a skill name
     * filter job list to leave chip-skill-selected related items on job list
     */
    private void filterJobsByChip(List<ChipModel> chips) {
        // Chip 0 is skipped because the loop starts at index 1. For each selected chip, every job
        // whose skill name matches the chip text, ignoring case, is appended. For example, with
        // chips All, Mason and Plumber, Mason selected, and jobs with skills mason, plumber and
        // Mason, two jobs are collected and countSelected is 1.
        int size = chips.size(), countSelected = 0;
        if (!selectedJobsList.isEmpty()) {
            selectedJobsList.clear();
        }

        for (int i = 1; i < size; i++) {
            if (chips.get(i).isSelected()) {
                countSelected++;
                for (int j = 0; j < allJobsList.size(); j++) {
                    if (allJobsList.get(j).getSkillName().equalsIgnoreCase(chips.get(i).getChipText())) {
                        selectedJobsList.add(allJobsList.get(j));
                    }
                }
            }
        }

        // With countSelected at 0, jobsList is refilled with all jobs; otherwise it receives only
        // the matched jobs.
        setSelectedChipsJobs(allJobsList, selectedJobsList, countSelected);

        // Runs after jobsList has been rebuilt, and deselects the workers of every loaded job,
        // including those the filter now hides.
        List<Jobs_Model> jobsListUpdate = allJobsList;
        for (Jobs_Model jobsModel : jobsListUpdate) {
            List<Worker_Attendance> attendanceList = jobsModel.getWorkerAttendanceList();
            for (Worker_Attendance worker : attendanceList) {
                worker.setSelected(false);
            }
        }
        selectAll.setChecked(false);
        jobsAdapter.notifyDataSetChanged();
        // The adapter is told about the rebuilt jobsList, so its selection state matches the
        // filtered list.
        jobsAdapter.handleSelectionUpdated(jobsList);
    }

    /**
     * The parameters shadow the fields of the same names. jobsList is cleared and refilled in
     * place, so the adapter keeps its own reference.
     */
    private void setSelectedChipsJobs(List<Jobs_Model> allJobsList, List<Jobs_Model> selectedJobsList, int selectedCounter) {
        //no skill chip selected shows all jobs
        if (!jobsList.isEmpty()) {
            jobsList.clear();
        }
        if (selectedCounter < 1) {
            jobsList.addAll(allJobsList);
        } else {
            jobsList.addAll(selectedJobsList);
        }
    }

    /**
     * de-select other chips when All jobs is clicked
     */
    private void allJobsChipClicked() {
        //empty selected jobs and update updated jobs list
        if (!selectedJobsList.isEmpty()) {
            // Restores the full job list. Chip 0 exists here, because this method is reached only
            // by clicking the chip at position 0.
            selectedJobsList.clear();
        }
        if (!jobsList.isEmpty()) {
            jobsList.clear();
        }
        jobsList.addAll(allJobsList);

        //de-select all other chips and leave all jobs chip header as selected
        chipModels.get(0).setSelected(true);
        for (int i = 1; i < chipModels.size(); i++) {
            chipModels.get(i).setSelected(false);
        }

        chipAdapter.setData(chipModels);
        chipAdapter.notifyDataSetChanged();

        // de-select all workers on jobs
        List<Jobs_Model> jobsListUpdate = jobsList;
        // jobsList now has the same contents as allJobsList, so every loaded worker is deselected.
        for (Jobs_Model jobsModel : jobsListUpdate) {
            List<Worker_Attendance> attendanceList = jobsModel.getWorkerAttendanceList();
            for (Worker_Attendance worker : attendanceList) {
                worker.setSelected(false);
            }
        }
        selectAll.setChecked(false);
        jobsAdapter.notifyDataSetChanged();
    }
}
