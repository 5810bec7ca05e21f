/*
 * Shows one worker's current job, hour totals and a toggle for clocking in or out, driven by a
 * WorkerTimeSheetViewModel scoped to the hosting activity. onCreate obtains the view model, and
 * onActivityCreated binds the views and registers the observers. The loading state swaps a
 * progress layout with the content, and once loading ends it attaches the observers for job
 * details and hours. Today's timesheets set the toggle from the first timesheet's active segment,
 * and past timesheets fill a list of finished segments that must all be validated before clock-in.
 * Clock-in also needs location enabled, and a contractor clock-out event opens a validation
 * reminder dialog.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.TimeSheetValidationReminder;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WorkerAttendance extends BaseFragment {
    TextView jobName;
    TextView companyName;
    TextView hoursSoFar;
    TextView projectName;
    TextView hoursToday;
    /**
     * Segments of all of today's timesheets, rebuilt from scratch on each non-empty emission of
     * workerTodayTimeSheets.
     */
    List<TimeSheetSegment> timeSheetSegmentList = new ArrayList<>();
    /**
     * Past segments that have a clock-out time; when it is empty, clock-in skips the validation
     * check.
     */
    List<TimeSheetSegment> pasttimeSheetSegmentList = new ArrayList<>();
    ToggleButton clockInOut;
    long jobId;
    long workerId;
    TimeSheetValidationReminder timeSheetValidationReminder;
    FragmentManager fragmentManager;
    SessionManager session;
    Fragment fragment;
    LinearLayout progress;
    AppCompatActivity activity;
    public WorkerTimeSheetViewModel workerTimeSheetViewModel;

    /**
     * The IDs are stored only in fields through the setters; no arguments Bundle is set here.
     */
    public static WorkerAttendance newInstance(long workerID, long jobID) {
        WorkerAttendance workerAttendance = new WorkerAttendance();
        workerAttendance.setJobId(jobID);
        workerAttendance.setWorkerId(workerID);
        return workerAttendance;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public void setWorkerId(long workerId) {
        this.workerId = workerId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SessionManager.session();
        // The view model is scoped to the hosting activity, so other fragments of the same
        // activity that request WorkerTimeSheetViewModel get this same instance.
        workerTimeSheetViewModel = ViewModelProviders.of(myActivity(),
                new WorkerTimesheeViewModelFactory(new WeakReference<>(myActivity()), Utils.selectedWalletForContext(session, activity))).get(WorkerTimeSheetViewModel.class);
    }

    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_worker_attendance, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound only when the root view exists; the click listener and observers below
        // rely on these fields.
        if (getView() != null) {
            jobName = getView().findViewById(R.id.jobName);
            companyName = getView().findViewById(R.id.companyName);
            hoursSoFar = getView().findViewById(R.id.hours_so_far);
            projectName = getView().findViewById(R.id.projectName);
            hoursToday = getView().findViewById(R.id.hoursToday);
            clockInOut = getView().findViewById(R.id.clockInOut);
            progress = getView().findViewById(R.id.progress_bar_small_lay);
        }
        clockInOut.setOnClickListener(new IbuildClickListener(clockInOut) {
            @Override
            protected void Click(View v) {
                // Job and worker must both be loaded because their IDs are passed to the view
                // model; otherwise the click does nothing.
                if (workerTimeSheetViewModel.job.getValue() == null || workerTimeSheetViewModel.worker.getValue() == null) return;
                // A checked toggle sends a clock-out request; an unchecked one goes through the
                // validation and location checks in handleClockIn.
                if (clockInOut.isChecked()) {
                    workerTimeSheetViewModel.handleClockOut(workerTimeSheetViewModel.job.getValue().getId(), workerTimeSheetViewModel.worker.getValue().getUser_id());
                } else {
                    handleClockIn();
                }

            }
        });
        observeLoading();
        observeTimeSheetSegments();
        observePastTimeSheetSegments();
        observeContractorClockOutWorker();
    }

    private void handleClockIn(){
        // With no finished past segments there is nothing to validate, so clock-in goes ahead;
        // otherwise every past segment must pass verifyAllTimeSheetsValidated, or a toast blocks
        // clock-in.
        if (pasttimeSheetSegmentList.isEmpty()) {
            clockInWorker();
        } else {
            if (TimeSheetUtils.verifyAllTimeSheetsValidated(pasttimeSheetSegmentList)) {
                clockInWorker();
            } else {
                Utils.toast(myActivity(), myActivity().getString(R.string.previous_timesheets_not_validated_single_worker), Toast.LENGTH_LONG);
            }
        }
    }
    private void clockInWorker(){
        // Clock-in needs location enabled; when it is off, a GPS prompt is shown and no request is
        // sent.
        if (TimeSheetUtils.isLocationEnabled(myActivity())) {
            if (workerTimeSheetViewModel.job.getValue() == null || workerTimeSheetViewModel.worker.getValue() == null) return;
            workerTimeSheetViewModel.handleClockIn(workerTimeSheetViewModel.job.getValue().getId(), workerTimeSheetViewModel.worker.getValue().getUser_id());
        } else {
            TimeSheetUtils.displayPromptForEnablingGPS(myActivity());
        }
    }

    /**
     * Hides every content view while the progress layout is visible; hideProgressBar reverses each
     * of these settings.
     */
    private void showProgressBar() {
            progress.setVisibility(View.VISIBLE);
            jobName.setVisibility(View.GONE);
            companyName.setVisibility(View.GONE);
            hoursSoFar.setVisibility(View.GONE);
            projectName.setVisibility(View.GONE);
            hoursToday.setVisibility(View.GONE);
            clockInOut.setVisibility(View.GONE);

    }

    private void hideProgressBar() {
        progress.setVisibility(View.GONE);
        jobName.setVisibility(View.VISIBLE);
        companyName.setVisibility(View.VISIBLE);
        hoursSoFar.setVisibility(View.VISIBLE);
        projectName.setVisibility(View.VISIBLE);
        hoursToday.setVisibility(View.VISIBLE);
        clockInOut.setVisibility(View.VISIBLE);

    }


    private void observeLoading() {
        // A null value changes nothing; true shows the progress layout, and false restores the
        // content and attaches the job and hours observers.
        workerTimeSheetViewModel.getLoading().observe(getViewLifecycleOwner(), integer -> {
            if (integer != null && integer) {
                showProgressBar();
            }
            if (integer != null && !integer) {
                hideProgressBar();
                observeFetchJob();
                observeTotalHoursForWork();
                observeTotalHoursToday();
            }
        });
    }

    private void observeFetchJob() {
        workerTimeSheetViewModel.job.observe(getViewLifecycleOwner(), jobsModel -> {
            if (jobsModel == null) return;
            jobName.setText(jobsModel.getTitle());
            companyName.setText(myActivity().getString(R.string.job_company, jobsModel.getBusinessName()));
            String project_name = "";
            // Falls back to the job description when the project name is null or blank, so a name
            // of only spaces shows the description.
            if (jobsModel.getProjectName() == null || jobsModel.getProjectName().trim().isEmpty()) {
                project_name = myActivity().getString(R.string.project_description_name, jobsModel.getDescription());
            } else {
                project_name = myActivity().getString(R.string.project_description_name, jobsModel.getProjectName());
            }
            projectName.setText(project_name);
        });
    }

    private void observeTotalHoursForWork() {
        workerTimeSheetViewModel.totalHoursForWork.observe(getViewLifecycleOwner(), aDouble -> {
            if (workerTimeSheetViewModel.totalHoursForWork.getValue() != null) {
                // Shown with one decimal place, so a total of 7 hours reads as 7.0.
                hoursSoFar.setText(myActivity().getString(R.string.hours_so_far_with_arg, AppConfig.format("%.1f", workerTimeSheetViewModel.totalHoursForWork.getValue())));
            }
        });
    }

    private void observeTotalHoursToday() {
        workerTimeSheetViewModel.totalHoursToday.observe(getViewLifecycleOwner(), aDouble -> {
            if (workerTimeSheetViewModel.totalHoursToday.getValue() != null) {
                hoursToday.setText(myActivity().getString(R.string.hours_today_with_arg, AppConfig.format("%.1f", workerTimeSheetViewModel.totalHoursToday.getValue())));
            }
        });
    }

    private void observeTimeSheetSegments() {
        workerTimeSheetViewModel.workerTodayTimeSheets.observe(getViewLifecycleOwner(), timeSheets -> {
            // A null or empty list leaves both the segment list and the toggle state unchanged.
            if (timeSheets != null && timeSheets.size() > 0) {
                if (!timeSheetSegmentList.isEmpty()) {
                    timeSheetSegmentList.clear();
                }
                for (TimeSheet timeSheet : timeSheets) {
                    timeSheetSegmentList.addAll(timeSheet.getTimeSheetSegments());
                }
                // Only the first timesheet decides the toggle: it is checked when that timesheet
                // has an active segment.
                clockInOut.setChecked(timeSheets.get(0).getActiveTimeSheetSegment() != null);
            }
        });
    }

    private void observePastTimeSheetSegments() {
        workerTimeSheetViewModel.workerPastTimeSheets.observe(getViewLifecycleOwner(), timeSheets -> {
            if (timeSheets != null) {
                if (!pasttimeSheetSegmentList.isEmpty()) {
                    pasttimeSheetSegmentList.clear();
                }

                for (TimeSheet timeSheet : timeSheets) {
                    for (TimeSheetSegment sheetSegment : timeSheet.getTimeSheetSegments()) {
                        // Null segments and open segments with no clock-out time are skipped, so
                        // only finished segments face the validation check in handleClockIn.
                        if (sheetSegment != null && sheetSegment.getClockOutDateTime() != null)
                            pasttimeSheetSegmentList.add(sheetSegment);
                    }
                }

            }
        });
    }

    private void observeContractorClockOutWorker() {
        workerTimeSheetViewModel.contractorClockedOutWorker.observe(getViewLifecycleOwner(), aBoolean -> {
            // Only a true value opens the reminder.
            if (aBoolean != null && aBoolean) {
                validateTimeSheetsReminder();
                workerTimeSheetViewModel.contractorClockedOutWorker.removeObservers(myActivity());
            }
        });
    }

    private void validateTimeSheetsReminder() {

        activity = ((AppCompatActivity) myActivity());
        fragmentManager = activity.getSupportFragmentManager();
        // Any fragment already tagged validate_time_sheet_reminder is removed first, so the new
        // dialog replaces it rather than stacking on top.
        fragment = fragmentManager.findFragmentByTag("validate_time_sheet_reminder");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        timeSheetValidationReminder = TimeSheetValidationReminder.newInstance();

        if (timeSheetValidationReminder.getDialog() != null && timeSheetValidationReminder.getDialog().isShowing()
                && !timeSheetValidationReminder.isRemoving()) {
            // dialog/fragment already showing
            Utils.doNothing();
        } else {
            timeSheetValidationReminder.show(fragmentManager, "validate_time_sheet_reminder");
        }
    }

    /**
     * True only when the attendance has a timesheet and that timesheet has an active segment.
     */
    private boolean isClockedIn(Worker_Attendance worker_attendance) {
        return worker_attendance.getTimeSheet() != null && worker_attendance.getTimeSheet().getActiveTimeSheetSegment() != null;
    }


}
