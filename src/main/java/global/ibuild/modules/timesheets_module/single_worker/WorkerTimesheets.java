/*
 * Shows one worker's finished time-sheet segments for one job, either today's or past ones, and
 * lets the user validate and edit them. A ViewModel shared with the host activity is fetched in
 * onCreate, the mode and ids are read in CreateView, and onActivityCreated binds the views and
 * subscribes to the ViewModel's LiveData. Each list emission rebuilds the adapter over one of two
 * segment lists. The validate toggle asks the ViewModel to validate segments, and progress counts
 * are compared with the local unvalidated count to detect completion, which reloads data. In past
 * mode, zombie data can open a resolution activity, and an OK result reloads data.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment;
import global.ibuild.modules.jobs_module.activities.ZombieResolutionActivity;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.utils.ZombieUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's edit callback and as the edit dialog's callback for a confirmed time, so
 * both edit paths end in this class.
 */
public class WorkerTimesheets extends BaseFragment implements WorkerTimesheetAdapter.WorkerTimeSheetInterface, EditSingleTimeSheetFragment.ValidatedTimeListener {
    private RecyclerView recyclerViewSheets;
    private TextView noTimeSheets;
    private LinearLayout progress;
    Jobs_Model jobsModelEdition;
    /**
     * Index of the row being edited, kept so that onValidatedTimeConfirmed, which receives only a
     * time string, can find the segment in the mode's list.
     */
    int positionEdition;
    private ToggleButton validateTimeSheets;
    long jobId, workerId;
    private ToggleButton editCurrentTimeSheets;

    /**
     * Request code for the zombie resolution activity; onActivityResult handles results only for
     * this code.
     */
    private int ZOMBIES_RESOLUTION_REQUEST = 11;
    SessionManager session;
    WorkerTimesheetAdapter adapter;
    List<TimeSheetSegment> timeSheetSegmentList = new ArrayList<>();
    /**
     * True selects today's segments and false selects past ones. It stays null when the fragment
     * has no arguments, and then no list observer is registered.
     */
    Boolean currentTimeSheet;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Packs the worker id, job id and mode into the arguments bundle under keys that CreateView
     * reads back.
     */
    public static WorkerTimesheets newInstance(long workerAttendance, long job, Boolean currentTimeSheet) {
        Bundle args = new Bundle();
        args.putLong("job_id", job);
        args.putLong("worker_id", workerAttendance);
        args.putBoolean("currentTimeSheet", currentTimeSheet);
        WorkerTimesheets fragment = new WorkerTimesheets();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only one of these two lists is filled per instance, chosen by currentTimeSheet. The adapter
     * is built around the list object itself, so renderTimeSegments clears and refills it in place
     * and then notifies the adapter.
     */
    private List<TimeSheetSegment> currentTimeSheetSegments = new ArrayList<>();
    private List<TimeSheetSegment> pastTimeSheetSegments = new ArrayList<>();

    public WorkerTimeSheetViewModel workerTimeSheetViewModel;

    private TimeSheet timeSheet = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SessionManager.session();
        // Scoped to the activity, so every fragment of that activity gets the same ViewModel
        // instance. The factory receives a weak reference to the activity and the wallet selected
        // for the session.
        workerTimeSheetViewModel = ViewModelProviders.of(myActivity(), new WorkerTimesheeViewModelFactory(
                new WeakReference<>(myActivity()), Utils.selectedWalletForContext(session, myActivity())
        )).get(WorkerTimeSheetViewModel.class);
    }

    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null){
            jobId = getArguments().getLong("job_id");
            workerId = getArguments().getLong("worker_id");
            // Defaults to today's mode when the key is absent from a non-null bundle.
            currentTimeSheet = getArguments().getBoolean("currentTimeSheet", true);
        }
        return inflater.inflate(R.layout.fragment_worker_timesheet, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null){
            progress = getView().findViewById(R.id.progressBar);
            recyclerViewSheets = getView().findViewById(R.id.recycler_view_sheets);
            noTimeSheets = getView().findViewById(R.id.noJobTimeSheets);
            validateTimeSheets = getView().findViewById(R.id.validate_time_sheets);
            editCurrentTimeSheets = getView().findViewById(R.id.edit_current_time_sheet);
        }

        // By the time Click runs, the toggle has already flipped. A validation request goes out
        // only when the toggle is now checked and at least one segment is unvalidated; unchecking
        // does nothing.
        validateTimeSheets.setOnClickListener(new IbuildClickListener(validateTimeSheets) {
            @Override
            protected void Click(View v) {
                // confirm all time sheets are validated
                if (validateTimeSheets.isChecked()){
                    if (!allTimeSegmentsValidated()){
                        triggerValidateUnvalidatedTimeSheets();
                    }else {
                        Utils.doNothing();
                    }
                }
            }
        });

        observeLoading();
        observeIsClockedIn();

        // Today's mode observes only today's sheets. Past mode observes past sheets and zombie
        // data.
        if (currentTimeSheet != null){
            if (currentTimeSheet){
                observeTodayTimeSheetLists();
            }else {
                observePastTimeSheetLists();
                observeZombiesData();
            }
        }

        // Hides the validate toggle while the list moves and shows it again once scrolling stops.
        recyclerViewSheets.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A downward scroll (dy > 0) always hides the toggle. An upward scroll hides it
                // only if it is still visible.
                if (dy > 0 || (dy < 0 && validateTimeSheets.getVisibility() == View.VISIBLE)){
                    validateTimeSheets.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    validateTimeSheets.setVisibility(View.VISIBLE);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        observeTimeSheetsValidated();

        observeTimeSheetsValidating();
    }

    /**
     * Returns true when the mode's list is empty, because the loop never runs. The first
     * unvalidated segment ends the scan.
     */
    private boolean allTimeSegmentsValidated(){
        boolean allValidated = true;
        List<TimeSheetSegment> timeSheetSegments = currentTimeSheet ? currentTimeSheetSegments : pastTimeSheetSegments;

        for (TimeSheetSegment segment : timeSheetSegments){
            if (!segment.isValidated()){
                allValidated = false;
                break;
            }
        }

        return allValidated;
    }

    /**
     * Same check as above but on a given list. renderTimeSegments uses it with its freshly built
     * list.
     */
    private boolean allSegmentsValidated(List<TimeSheetSegment> timeSheetSegments){
        boolean allValidated = true;
        for (TimeSheetSegment segment : timeSheetSegments){
            if (!segment.isValidated()){
                allValidated = false;
                break;
            }
        }

        return allValidated;
    }

    /**
     * Passes the whole list, including segments that are already validated, to the ViewModel.
     */
    private void triggerValidateUnvalidatedTimeSheets(){
        List<TimeSheetSegment> timeSheetSegments = currentTimeSheet ? currentTimeSheetSegments : pastTimeSheetSegments;
        workerTimeSheetViewModel.triggerValidateSegments(timeSheetSegments);
    }

    private void showProgressBar(){
        progress.setVisibility(View.VISIBLE);
        recyclerViewSheets.setVisibility(View.GONE);
    }

    private void hideProgressBar(){
        progress.setVisibility(View.GONE);
        recyclerViewSheets.setVisibility(View.VISIBLE);
    }

    private void showNoTimeSheets(){
        noTimeSheets.invalidate();
        validateTimeSheets.invalidate();

        noTimeSheets.setVisibility(View.VISIBLE);
        validateTimeSheets.setVisibility(View.GONE);
    }

    private void hideNoTimeSheets(){
        noTimeSheets.invalidate();
        validateTimeSheets.invalidate();

        noTimeSheets.setVisibility(View.GONE);
        validateTimeSheets.setVisibility(View.VISIBLE);
    }

    private void observeZombiesData() {
        // Removes earlier observers first so that repeated calls do not stack duplicate
        // subscriptions. An emission that arrives while the view is not RESUMED, for example only
        // STARTED, is ignored rather than queued.
        workerTimeSheetViewModel.zombiesData.removeObservers(getViewLifecycleOwner());
        workerTimeSheetViewModel.zombiesData.observe(getViewLifecycleOwner(), object -> {
            if (object != null){
                if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED){
                    processZombieData(object);
                }
            }
        });
    }

    private void observeTodayTimeSheetLists(){
        workerTimeSheetViewModel.todayTimeSheets.observe(getViewLifecycleOwner(), timeSheets -> {
            // A null emission shows the empty state without touching the adapter or the lists.
            if (timeSheets != null){
                renderTimeSegments(timeSheets);
            }else {
                // no time sheets
                validateTimeSheets.setVisibility(View.GONE);
                noTimeSheets.setVisibility(View.VISIBLE);
            }
        });
    }

    private void observePastTimeSheetLists(){
        workerTimeSheetViewModel.workerPastTimeSheets.observe(getViewLifecycleOwner(), timeSheets -> {
            if (timeSheets != null){
                renderTimeSegments(timeSheets);
            }else {
                // no time sheets
                validateTimeSheets.setVisibility(View.GONE);
                noTimeSheets.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rebuilds the screen for every emission: it unchecks the toggle, creates a new adapter and
     * layout manager, and empties both segment lists before refilling the mode's list. The job
     * passed to the adapter is whatever the ViewModel holds at this moment and may be null.
     */
    private void renderTimeSegments(List<TimeSheet> timeSheets){
        validateTimeSheets.setChecked(false);
        adapter = new WorkerTimesheetAdapter(
                myActivity(),
                currentTimeSheet ? currentTimeSheetSegments : pastTimeSheetSegments,
                workerTimeSheetViewModel.job.getValue(), this
        );

        if (!currentTimeSheetSegments.isEmpty()){
            currentTimeSheetSegments.clear();
        }

        if (!pastTimeSheetSegments.isEmpty()){
            pastTimeSheetSegments.clear();
        }

        adapter.notifyDataSetChanged();

        linearLayoutManager = new LinearLayoutManager(myActivity());
        recyclerViewSheets.setLayoutManager(linearLayoutManager);
        recyclerViewSheets.setAdapter(adapter);

        // An empty sheet list skips the fill step. The cleared list then leaves the adapter with
        // zero rows.
        if (!timeSheets.isEmpty()){

            timeSheet = timeSheets.get(0);

            // Keeps only closed segments, those with a clock-out time. For example, two sheets
            // holding 3 and 2 segments, one of them still open, give 4 rows.
            List<TimeSheetSegment> timeSheetSegments = new ArrayList<>();
            for (TimeSheet timeSheet : timeSheets){
                // This loop variable shadows the session field inside the loop.
                for (TimeSheetSegment session : timeSheet.getTimeSheetSegments()){
                    if (session.getClockOutDateTime() != null){
                        timeSheetSegments.add(session);
                    }
                }
            }

            if (currentTimeSheet){
                currentTimeSheetSegments.addAll(timeSheetSegments);
            }else {
                pastTimeSheetSegments.addAll(timeSheetSegments);
            }

            adapter.notifyDataSetChanged();

            // The toggle ends up checked when at least one shown segment is unvalidated. For
            // example, 4 rows with 1 unvalidated give checked, and 4 validated rows give
            // unchecked.
            validateTimeSheets.setChecked(!allSegmentsValidated(timeSheetSegments));

            if (timeSheetSegments.isEmpty()){
                showNoTimeSheets();
            }else {
                hideNoTimeSheets();
            }

            if (timeSheetSegments.isEmpty()){
                // no time sheets
                validateTimeSheets.setVisibility(View.GONE);
                noTimeSheets.setVisibility(View.VISIBLE);
            }
        }else {
            // no time sheets
            validateTimeSheets.setVisibility(View.GONE);
            noTimeSheets.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The object must hold a "data" array, or a JSONException is passed to the exception handler
     * and the screen carries on. The resolution activity starts only for a non-empty array, with
     * the fragment attached to an activity and ZombieUtils reporting zombies. The array goes to it
     * as a string extra.
     */
    private void processZombieData(JSONObject object) {
        try {
            JSONArray data = object.getJSONArray("data");
            if (data.length() > 0){
                if (myActivity() != null){
                    if (ZombieUtils.Companion.zombiesExist(data)){
                        Intent zombieIntent = Utils.Intent(myActivity(), ZombieResolutionActivity.class);
                        zombieIntent.putExtra("data", data.toString());
                        Utils.startActivityForResult(this, zombieIntent, ZOMBIES_RESOLUTION_REQUEST);
                    }
                }
            }
        } catch (JSONException e) {
            // Passes the failing object along for reporting and does not rethrow.
            ExceptionHandler.handleAndContinue(e, this, object);
        }
    }

    /**
     * On a true value, and only when both job and worker are loaded, it marks updates as
     * available, reloads the details by job id and worker user id, and then fetches the payment
     * statement.
     */
    private void observeTimeSheetsValidated(){
        workerTimeSheetViewModel.validatedTimeSheets.observe(getViewLifecycleOwner(), b -> {
            if (b != null && b){
                if (workerTimeSheetViewModel.job.getValue() != null){
                    // refresh time segments
                    if (workerTimeSheetViewModel.worker.getValue() != null){
                        workerTimeSheetViewModel.setUpdatesAvailable(true);
                        workerTimeSheetViewModel.loadingJobAndWorkerDetails(
                                workerTimeSheetViewModel.job.getValue().getId().val(),
                                workerTimeSheetViewModel.worker.getValue().getUser_id().val()
                        );

                        // fetch payment statement
                        workerTimeSheetViewModel.fetchPaymentStatement();
                    }
                }
            }
        });
    }

    /**
     * The ViewModel emits a progress count, and completion is declared when it equals the number
     * of unvalidated segments in the mode's list. With 3 unvalidated rows, an emission of 3
     * triggers handleWorkerTimeSheetsValidated. The list changes only on re-render, so the target
     * stays fixed during one validation run.
     */
    private void observeTimeSheetsValidating(){
        workerTimeSheetViewModel.validatingTimeSheets.observe(getViewLifecycleOwner(), integer -> {
            if (integer != null){
                List<TimeSheetSegment> timeSheetSegments = currentTimeSheet ? currentTimeSheetSegments : pastTimeSheetSegments;
                if (integer == getSizeOfUnvalidatedSegments(timeSheetSegments)){
                    // validation is complete
                    workerTimeSheetViewModel.handleWorkerTimeSheetsValidated();
                }
            }
        });
    }

    /**
     * Counts segments not yet validated; returns zero for an empty list.
     */
    private int getSizeOfUnvalidatedSegments(List<TimeSheetSegment> timeSheetSegments){
        int sum = 0;
        for (TimeSheetSegment segment : timeSheetSegments){
            if (!segment.isValidated()){
                sum ++;
            }
        }

        return sum;
    }

    private void observeLoading(){
        // A null value leaves both the progress bar and the list visibility as they are.
        workerTimeSheetViewModel.getLoading().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean != null){
                if (aBoolean){
                    showProgressBar();
                }
            }

            if (aBoolean != null){
                if (!aBoolean){
                    hideProgressBar();
                }
            }
        });
    }

    private Boolean isClockedIn = false;
    private void observeIsClockedIn(){
        // Mirrors the ViewModel's clocked-in value, including null.
        workerTimeSheetViewModel.getIsClockedIn().observe(getViewLifecycleOwner(), b -> isClockedIn = b);
    }

    /**
     * Results for other request codes go to the superclass. A zombie result other than RESULT_OK
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == ZOMBIES_RESOLUTION_REQUEST){
            if (resultCode == Activity.RESULT_OK){
                // Performs the same reload as after validation but without fetching the payment
                // statement.
                if (workerTimeSheetViewModel.job.getValue() != null){
                    // refresh time segments
                    if (workerTimeSheetViewModel.worker.getValue() != null){
                        workerTimeSheetViewModel.setUpdatesAvailable(true);
                        workerTimeSheetViewModel.loadingJobAndWorkerDetails(
                                workerTimeSheetViewModel.job.getValue().getId().val(),
                                workerTimeSheetViewModel.worker.getValue().getUser_id().val()
                        );
                    }
                }
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * position must be a valid index into the mode's list, or get throws. When fromEnd is true,
     * totalSheets is turned into a string and sent as both time values. For example, 5 sends "5"
     * twice together with that segment's id. Otherwise the edit dialog is opened.
     */
    @Override
    public void editTimeSheet(int position, Jobs_Model model, int totalSheets, String startTime, boolean fromEnd) {

        positionEdition = position;
        jobsModelEdition = model;

        if (fromEnd) {
            String timeDefined = totalSheets + "";
            workerTimeSheetViewModel.editWorkerTimeSheets(
                    workerTimeSheetViewModel.job.getValue(),
                    currentTimeSheet ? currentTimeSheetSegments.get(position).getId() : pastTimeSheetSegments.get(position).getId(),
                    timeDefined,
                    timeDefined
            );
        }
        else
            editWorkerTimeSheet(model, startTime, totalSheets);
    }

    /**
     * getFragmentManager may return null once the fragment is detached, and the show call below
     * uses it directly.
     */
    private void editWorkerTimeSheet(Jobs_Model model, String startTime, int totalSheets){
        FragmentManager fragmentManager = getFragmentManager();
        EditSingleTimeSheetFragment timeSheetFragment = EditSingleTimeSheetFragment.newInstance(
                model,
                startTime,
                1,
                totalSheets,
                this
        );

        // Sets this fragment as the dialog's target, in addition to the listener passed in
        // newInstance.
        timeSheetFragment.setTargetFragment(this, 0);
        timeSheetFragment.show(fragmentManager, "edit_worker_time_sheet");
    }

    /**
     * Relies on positionEdition, which editTimeSheet stored before opening the dialog. The
     * confirmed time is sent as both time values for that segment.
     */
    @Override
    public void onValidatedTimeConfirmed(String timeSheetTime) {
        ID.Timesheet timesheet = currentTimeSheet ? currentTimeSheetSegments.get(positionEdition).getId() : pastTimeSheetSegments.get(positionEdition).getId();

        workerTimeSheetViewModel.editWorkerTimeSheets(
                workerTimeSheetViewModel.job.getValue(),
                timesheet,
                timeSheetTime,
                timeSheetTime
        );
    }

}
