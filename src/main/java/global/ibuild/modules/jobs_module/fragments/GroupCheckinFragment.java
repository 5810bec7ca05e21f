/*
 * Lets a user check a job's workers in or out as a group, and shows which of them are clocked in
 * today. CreateView rebuilds a minimal job from the fragment arguments, wires the list, the
 * select-all box and the two buttons, then loads workers, today's timesheets and a zombie list in
 * one batched request. Selection changes come back from the adapter into onSelectionUpdated, which
 * keeps the selection to one kind and sets isCheckin so the group button posts either a clock-in
 * or a clock-out. Successful responses are passed back to the adapter as worker ids, and the host
 * activity must implement NavigationCallback.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.activities.ZombieResolutionActivity;
import global.ibuild.modules.jobs_module.adapters.GroupChekinAdapter;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCheckinFragment extends IbuildFragment implements GroupChekinAdapter.CheckInListener {

    /**
     * The adapter holds the rows and the current selection; the fragment reads the selection from
     * it and reports clock-in and clock-out results back to it by worker id.
     */
    private GroupChekinAdapter checkinAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppCompatCheckBox select_all;
    private ToggleButton btn_group_checkin;
    private Button btn_view_timesheet;

    private SessionManager session;
    private Jobs_Model jobs_model;

    /**
     * True means the group button clocks the selected workers in, false means it clocks them out;
     * only onSelectionUpdated changes it.
     */
    private boolean isCheckin = true;
    private String skill_icon;
    private NavigationCallback callback;

    /**
     * Only the job id, title and skill icon go into the arguments, so the job that CreateView
     * rebuilds has just those fields set.
     */
    public static GroupCheckinFragment newInstance(Jobs_Model job, String skill_icon) {
        final Bundle args = new Bundle();
        args.putLong("job_id", job.getId().val());
        args.putString("title", job.getTitle());
        args.putString("skill_icon", skill_icon);

        final GroupCheckinFragment frag = new GroupCheckinFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_checkin, container, false);
        session = SessionManager.session();
        // The host activity is cast directly, so it must implement NavigationCallback or this line
        // throws a ClassCastException.
        callback = (NavigationCallback) getActivity();
        final Bundle args = getArguments();
        jobs_model = new Jobs_Model();
        // Without arguments the job's id and title are never set and skill_icon stays null.
        if (args != null) {
            jobs_model.setId(ID.Job.wrap(args.getLong("job_id")));
            jobs_model.setTitle(args.getString("title"));
            this.skill_icon = args.getString("skill_icon", null);
        }

        RecyclerView mRecyclerView = view.findViewById(R.id.checkinRecyclerView);
        select_all = view.findViewById(R.id.select_all);
        btn_group_checkin = view.findViewById(R.id.btn_group_checkin);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        btn_view_timesheet = view.findViewById(R.id.btn_view_timesheets);

        mRecyclerView.setHasFixedSize(true);
        // specify an adapter
        mRecyclerView.setAdapter(checkinAdapter = new GroupChekinAdapter(getContext(), this));
        // Pull-to-refresh reruns loadWorkers, which clears the adapter before fetching again.
        Utils.setOnRefreshListener(swipeRefreshLayout, this::loadWorkers);

        // Unchecking clears the selection only when every row is selected. When onSelectionUpdated
        // unchecks this box because one row was deselected, the other selected rows are kept.
        Utils.setOnCheckedChangeListener(select_all, (compoundButton, isChecked) -> {
            if (isChecked) {
                checkinAdapter.selectAll();
            } else if (checkinAdapter.allSelected()) {
                checkinAdapter.deSelectAll();
            }
        });

        btn_view_timesheet.setOnClickListener(new IbuildClickListener(this, btn_view_timesheet) {
            @Override
            protected void Click(View v) {
                // Opens the batch payments screen for the same job and icon through the host
                // activity, tagged "timesheets".
                callback.switchTo(BatchPaymentsFragment.newInstance(jobs_model, skill_icon), "timesheets", true);
            }
        });

        // The toggle's checked state is driven by onSelectionUpdated. isCheckin then decides
        // whether the selection is posted as a clock-in or a clock-out, and an unchecked toggle
        // only shows a toast.
        btn_group_checkin.setOnClickListener(new IbuildClickListener(this, btn_group_checkin) {
            @Override
            protected void Click(View v) {
                final List<Worker_Attendance> list = checkinAdapter.getSelection();
                if (btn_group_checkin.isChecked()) {
                    if (isCheckin)
                        clockIn(list.toArray(new Worker_Attendance[0]));
                    else
                        clockOut(list.toArray(new Worker_Attendance[0]));
                } else
                    Utils.toast(getContext(), R.string.please_review_your_selection);
            }
        });

        loadWorkers();

        return view;
    }

    @Override
    public boolean canGoBack() {
        // A back press with rows selected clears the selection and is consumed; only with nothing
        // selected does it go back normally.
        if (checkinAdapter.getSelection().isEmpty())
            return super.canGoBack();

        checkinAdapter.clearSelection();

        return false;
    }

    /**
     * An item was selected or de-selected from the list
     */
    @Override
    public void onSelectionUpdated(List<Worker_Attendance> list) {
        // A worker counts as in only when it has a timesheet with an active segment; a null
        // timesheet or no active segment counts as out.
        final List<Worker_Attendance> is_in = new ArrayList<>(), is_out = new ArrayList<>();
        for (Worker_Attendance worker : list) {
            if ((worker.getTimeSheet() == null) || (worker.getTimeSheet().getActiveTimeSheetSegment() == null))
                is_out.add(worker);
            else
                is_in.add(worker);
        }

        // Cannot permit both checkins and checkouts to be selected in the group action button...
        // We shall de-select all the ones with fewer "checks"...
        if (!is_in.isEmpty() && !is_out.isEmpty()) {
            // The larger group stays selected, and a tie keeps the checked-out workers. For
            // example, 3 in and 1 out deselects the one out worker, while 2 in and 2 out deselects
            // both in workers.
            if (is_in.size() > is_out.size()) {
                for (Worker_Attendance worker : is_out)
                    checkinAdapter.removeSelection(worker, true);
                is_out.clear();
                checkinAdapter.notifyDataSetChanged();
            } else {
                for (Worker_Attendance worker : is_in)
                    checkinAdapter.removeSelection(worker, true);
                is_in.clear();
                checkinAdapter.notifyDataSetChanged();
            }
        }

        // When nothing is selected, neither branch runs, so the button text and isCheckin keep
        // their previous values.
        if (!is_in.isEmpty()) {
            btn_group_checkin.setTextOn(getString(R.string.group_check_out));
            isCheckin = false;
        } else if (!is_out.isEmpty()) {
            btn_group_checkin.setTextOn(getString(R.string.group_check_in));
            isCheckin = true;
        }

        btn_group_checkin.setChecked(!list.isEmpty() && (is_in != is_out)); // Only if lists are NOT one and the same!
        // Keeps select-all in step with the adapter. Given the listener above, unchecking the box
        // here does not clear a partial selection.
        select_all.setChecked(checkinAdapter.allSelected());
    }

    @Override
    public void clockIn(Worker_Attendance... workers) {
        // The URL also serves as the tag passed to the exception reports.
        final String REQUEST_TAG = AppConfig.TIMESHEETS_URL();
        final JSONObject jsonObject = new JSONObject();
        final ID.User[] worker_ids = checkinAdapter.getWorkerIds(Arrays.asList(workers));

        if (workers.length == 0)
            return;

        try {
            jsonObject.put("job_id", jobs_model.getId());
            // A single worker is sent as one user_id value, while several workers are sent as a
            // JSON array of ids.
            if (workers.length > 1)
                jsonObject.put("user_id", ID.toJSONArray(worker_ids));
            else
                jsonObject.put("user_id", workers[0].getUser_id());
            // Only clock-in attaches the session's last known location, under the keys latitude
            // and longitude.
            session.addUserLastKnownLocation(jsonObject, "latitude", "longitude");
        } catch (JSONException e) {
            // A JSON failure is reported and the request is still sent with whatever fields were
            // already put.
            ExceptionHandler.handleAndContinue(e, this, workers, REQUEST_TAG, jsonObject, worker_ids);
        }

        Utils.LogI("JSON", jsonObject);
        showProgress();

        JsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.POST, REQUEST_TAG, jsonObject,
                response -> {
                    hideProgress();
                    try {
                        Utils.LogI("RESPONSE", response);
                        // On a good status the adapter is updated with the ids captured before
                        // sending; otherwise the server's status_message is toasted.
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            checkinAdapter.onClockedInSuccess(worker_ids);
                        } else
                            Utils.toast(getContext(), response.getString("status_message"));
                    } catch (Exception e) {
                        // Failures while reading a clock-in response are rethrown as runtime
                        // exceptions, whereas clock-out reports them and continues.
                        throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response));
                    }
                },
                volleyError -> {
                    hideProgress();
                    ExceptionHandler.handleAndContinue(volleyError, this, REQUEST_TAG, jsonObject);
                    Utils.toast(getContext(), AppConfig.getVolleyErrorMessageToDisplay(volleyError));
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, GroupCheckinFragment.this);
            }
        };

        // The policy takes an initial timeout of 0, one retry and a backoff multiplier of 1.0. The
        // "clock_in" tag is the name under which the request is added to the shared queue.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "clock_in");
    }

    @Override
    public void clockOut(Worker_Attendance... workers) {
        // Clock-out is a PUT to the timesheets URL with /clockout appended, and its body has no
        // location.
        final String REQUEST_TAG = AppConfig.TIMESHEETS_URL() + "/clockout";
        final JSONObject jsonObject = new JSONObject();
        final ID.User[] worker_ids = checkinAdapter.getWorkerIds(Arrays.asList(workers));

        if (workers.length == 0)
            return;

        try {
            jsonObject.put("job_id", jobs_model.getId());
            if (workers.length > 1)
                jsonObject.put("user_id", ID.toJSONArray(worker_ids));
            else
                jsonObject.put("user_id", workers[0].getUser_id());
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, this, workers, REQUEST_TAG, jsonObject, worker_ids);
        }

        showProgress();

        JsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.PUT, REQUEST_TAG, jsonObject,
                response -> {
                    hideProgress();

                    Object status_code = null;
                    JSONObject jsonObjectResponse = null;

                    try {
                        Utils.LogI("RESPONSE", response);
                        // The server's message is toasted whatever the status. The adapter update
                        // and the timesheet button animation happen only when the status is good.
                        jsonObjectResponse = new JSONObject(response.toString());
                        status_code = Utils.getStatusCode(jsonObjectResponse);

                        Utils.toast(getContext(), jsonObjectResponse.getString("message"));

                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            checkinAdapter.onClockedOutSuccess(worker_ids);
                            animateTimesheetButton();
                        }
                    } catch (Exception e) {
                        // Errors while handling the response are reported with the parsed state so
                        // far and then swallowed.
                        ExceptionHandler.handleAndContinue(e, this, REQUEST_TAG, jsonObject, response, jsonObjectResponse, status_code);
                    }
                },
                volleyError -> {
                    hideProgress();
                    ExceptionHandler.handleAndContinue(volleyError, this, REQUEST_TAG, jsonObject);
                    // Shows a fixed try-again message, unlike clock-in, which derives its message
                    // from the Volley error.
                    Utils.toast(getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, GroupCheckinFragment.this);
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends the three list URLs as one batched request. The reply's "data" array is read by
     * position: index 0 holds workers, 1 holds timesheets and 2 holds zombies.
     */
    private void loadWorkers() {
        // A failed request only stops the spinner, so the list stays empty after clearData.
        final Response.ErrorListener errorListener = datas -> swipeRefreshLayout.setRefreshing(false);
        final Response.Listener<JSONObject> jsonObjectListener = datas -> {
            try {
                final JSONArray response = datas.optJSONArray("data");
                // A reply without a data array leaves the list empty; fewer than three entries
                // throws and goes to the catch below.
                if (response != null) {
                    final JSONObject workers_response = response.getJSONObject(0);
                    final JSONObject timesheets_response = response.getJSONObject(1);
                    final JSONObject zombie_response = response.getJSONObject(2);

                    // Timesheets are processed only when the workers part is good, and always
                    // after the workers have been added to the adapter.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(workers_response, getContext())) {
                        processWorkersData(workers_response);
                        processTimesheetsData(timesheets_response);
                    }
                    // The zombie part is checked independently, so it can open its screen even
                    // when the workers part failed.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(zombie_response, getContext())) {
                        processZombieData(zombie_response);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, datas);
            }

            // Runs even after a caught exception, so whatever rows were added before the failure
            // are shown and the spinner stops.
            checkinAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        };


        // Do our BG work. We need to get all the workers attending the selected job, plus their timesheets...
        swipeRefreshLayout.setRefreshing(true);
        // Clearing first means stale rows disappear while the new request is pending.
        checkinAdapter.clearData();

        final String JOB_WORKERS = AppConfig.JOBS() + "/" + jobs_model.getId() + "/workers";
        final String TIMESHEETS = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobs_model.getId();
        final String ZOMBIES = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobs_model.getId() + "&flip_polarity=true&return_joined=Users";

        final JSONArray postData = Utils.makeSimpleListQueryBody(session, JOB_WORKERS, TIMESHEETS, ZOMBIES);

        final IbuildJsonArrayRequest workersRequest = Utils.makeSimpleListQuery(session, this, jsonObjectListener, errorListener, postData);
        workersRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(workersRequest);
    }

    /**
     * Rows are added in array order; a parse error stops at that row and keeps the rows already
     * added.
     */
    private void processWorkersData(final JSONObject response) {
        try {
            final JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); ++i) {
                final JSONObject obj = data.getJSONObject(i);
                checkinAdapter.addWorker(Worker_Attendance.fromJson(obj), false);
            }
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, this, response);
        }
    }

    private void processTimesheetsData(final JSONObject response) {
        try {
            final JSONArray data = response.getJSONArray("data");
            // This is the device's current instant; each row is compared against the start of that
            // day in the row's own timezone.
            final Date today = getTodayDate();
            boolean has_timecards = false;

            for (int i = 0; i < data.length(); ++i) {
                final JSONObject obj = data.getJSONObject(i);
                final String job_timezone = Utils.getString(obj, "job_timezone"), proj_timezone = Utils.getString(obj, "project_timezone");
                // The job's timezone is preferred over the project's. An unrecognised ID gives
                // GMT, per TimeZone.getTimeZone.
                final TimeZone timezone = TimeZone.getTimeZone(job_timezone != null ? job_timezone : proj_timezone);
                final TimeSheet timesheet = new TimeSheet(Utils.getUserID(obj, "user_id"), Utils.getDate(obj, "day_start", timezone));
                final Date day = timesheet.getDate();

                // Keeps only timesheets whose day_start equals the start of today in that
                // timezone. A sheet that began yesterday is skipped, so its worker is not marked
                // as clocked in here.
                if (day.getTime() == Utils.beginningOfDay(today, timezone).getTime()) // This is for today only, don't want those clocked in previous days...
                {
                    final JSONArray timecards = obj.getJSONArray("timesheets");
                    final List<TimeSheetSegment> segments = new ArrayList<>();

                    for (int j = 0; j < timecards.length(); j++) {
                        final TimeSheetSegment timecard = TimeSheetSegment.fromJson(timecards.getJSONObject(j));
                        segments.add(timecard);
                        // Any segment from today with a clock-out time counts as a finished
                        // timecard, and the timesheet button is animated once after the loop.
                        if (timecard.getClockOutDateTime() != null) {
                            has_timecards = true;
                        }
                    }

                    timesheet.setTimeSheetSegments(segments);
                    Utils.LogI("TIMESHEET", timesheet);
                    // A worker is marked clocked in only when today's timesheet has an active
                    // segment, but the timesheet is stored in every case.
                    if (timesheet.getActiveTimeSheetSegment() != null)
                        checkinAdapter.addClockedIn(timesheet.getUser_id());
                    checkinAdapter.addWorkerTimesheet(timesheet);
                }
            }
            if (has_timecards)
                animateTimesheetButton();
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, this, response);
        }

    }

    private void processZombieData(final JSONObject response) {
        try {
            final JSONArray data = response.getJSONArray("data");
            // The resolution screen opens only for a non-empty list and only while attached to an
            // activity; the whole array is passed as the string extra "data".
            if (data.length() > 0) {
                if (getActivity() != null) {
                    Utils.startActivity(this, Utils.Intent(getActivity(), ZombieResolutionActivity.class)
                            .putExtra("data", data.toString()));
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, this, response);
        }

    }

    /**
     * Returns the current moment, not midnight; processTimesheetsData truncates it per timezone
     * with beginningOfDay.
     */
    private Date getTodayDate() {
        final Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    /**
     * Moves the timesheet button to a translationY of 1 over 500 ms with deceleration; the null
     * check skips this before the view has been created.
     */
    private void animateTimesheetButton() {
        if (btn_view_timesheet != null) {
            btn_view_timesheet.animate()
                    .translationY(1)
                    .setDuration(500)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Implemented by the host activity; this fragment uses it to open the batch payments screen
     * with the tag "timesheets" and isMain set to true.
     */
    public interface NavigationCallback {
        void switchTo(Fragment fragment, String tag, boolean isMain);
    }
}
