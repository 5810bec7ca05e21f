/*
 * Shows a job's timesheets as a refreshable, selectable list and pays one or several of them
 * through BatchPaymentDialog. The arguments bundle carries the job id, title, skill icon and a
 * current flag, and CreateView rebuilds a minimal job model from them before wiring the adapter,
 * pull-to-refresh, select-all box and pay toggle. loadTimesheets fetches the server's per-user-day
 * entries and keeps only clocked-out segments from today (current) or from earlier days (not
 * current). It attaches the joined user, skill, job and computed pay to each entry before filling
 * the adapter. Adapter callbacks keep the toggle and select-all box in step with the selection.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.gson.Gson;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.adapters.GroupTimesheetAdapter;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTimesheetFragment extends IbuildFragment implements GroupTimesheetAdapter.GroupTimesheetListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private String skill_icon;
    private GroupTimesheetAdapter timesheetAdapter;
    private ToggleButton btn_batch_payment;
    private AppCompatCheckBox select_all;
    private Jobs_Model jobs_model;
    /**
     * True shows today's segments. False shows earlier days and adds flip_polarity to the request.
     */
    private boolean current = true;

    /**
     * Only the job's id and title go into the bundle, so the job model seen later in this fragment
     * holds just those two fields.
     */
    public static GroupTimesheetFragment newInstance(Jobs_Model jobs_model, String skill_icon, boolean current){
        Bundle bundle = new Bundle();
        bundle.putLong("job_id", jobs_model.getId().val());
        bundle.putString("title", jobs_model.getTitle());
        bundle.putBoolean("current",current);
        bundle.putString("skill_icon",skill_icon);

        GroupTimesheetFragment fragment = new GroupTimesheetFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_timesheet, container, false);

        Bundle bundle = getArguments();
        // Built fresh from the arguments. Every other field of the job stays unset, and this
        // reduced model is what batchPay hands to the dialog.
        jobs_model = new Jobs_Model();
        if (bundle!=null){
            jobs_model.setId(ID.Job.wrap(bundle.getLong("job_id")));
            jobs_model.setTitle(bundle.getString("title"));

            current = bundle.getBoolean("current",true);
            skill_icon = bundle.getString("skill_icon",null);
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        select_all = view.findViewById(R.id.select_all);

        btn_batch_payment = view.findViewById(R.id.btn_batch_payment);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);

        recyclerView.setHasFixedSize(true);
        timesheetAdapter = new GroupTimesheetAdapter(getContext(),skill_icon,this);
        recyclerView.setAdapter(timesheetAdapter);

        Utils.setOnRefreshListener(swipeRefreshLayout, this::loadTimesheets);
        // Unchecking clears the selection only when everything is selected. So when
        // onSelectionUpdated unchecks the box after a single item is deselected, the rest of the
        // selection is kept instead of being wiped.
        Utils.setOnCheckedChangeListener(select_all,(buttonView, isChecked) -> {
            if (isChecked)timesheetAdapter.selectAll();
            else if (timesheetAdapter.allSelected())timesheetAdapter.deSelectAll();
        });

        btn_batch_payment.setOnClickListener(new IbuildClickListener(this,btn_batch_payment) {
            @Override
            protected void Click(View view) {
                List<TimeSheet> selection = timesheetAdapter.getSelection();
                // A ToggleButton flips its own state on every click, so the state is reset here to
                // match the selection.
                btn_batch_payment.setChecked(!selection.isEmpty());
                if (!selection.isEmpty())batchPay(selection);
                else Utils.toast(GroupTimesheetFragment.this.getActivity(), R.string.please_review_your_selection);
            }
        });

        loadTimesheets();

        return view;
    }

    public void batchPay(List<TimeSheet> selection){
        // loadTimesheets is handed to the dialog as its callback, so the list can be reloaded from
        // the server after a payment.
        BatchPaymentDialog.newInstance(jobs_model, selection,
                this::loadTimesheets).
                show(getFragmentManager(),"batch_pay");
    }

    @Override
    public void onTimesheetClicked(TimeSheet timeSheet) {
        // Collections.singletonList gives an immutable one-item list.
        batchPay(Collections.singletonList(timeSheet));//to pay a single timesheet
    }

    @Override
    public boolean canGoBack() {
        // With a selection, the first back press only clears it and returns false to consume the
        // press. Once nothing is selected, the next press falls through to the default behaviour.
        List<TimeSheet> selectedTimeSheets = timesheetAdapter.getSelection();
        if (selectedTimeSheets.isEmpty())return super.canGoBack();
        else timesheetAdapter.clearSelection();
        return false;
    }

    @Override
    public void onSelectionUpdated(List<TimeSheet> selection) {
        // The toggle's checked state mirrors whether anything is selected. The click handler reads
        // the selection itself to decide between paying and showing the warning.
        btn_batch_payment.setChecked(!selection.isEmpty());
        // Setting this box can fire the select_all listener. That listener only acts on a check,
        // or on an uncheck while everything is selected.
        select_all.setChecked(timesheetAdapter.allSelected());
    }

    private void loadTimesheets(){
        // The list is emptied and disabled until either the success or the error handler
        // re-enables it.
        timesheetAdapter.clearData();
        recyclerView.setEnabled(false);

        // For example, current false gives the timesheets URL plus
        // /?job_id=<id>&return_joined=Users,Skills,Jobs&flip_polarity=true, using the id's string
        // form.
        final String requestURL = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobs_model.getId() + "&return_joined=Users,Skills,Jobs" +(current?"":"&flip_polarity=true");

        swipeRefreshLayout.setRefreshing(true);

        IbuildJsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.GET, requestURL, false, null, false, null,
                response -> {
            try {
                Gson gson = new Gson();
                JSONArray jsonArray = response.getJSONArray("data");

                // Computed once per response, so every segment is compared against the same
                // midnight.
                Date dateToDay = getTodayDate();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Each element of data is one user's entries for one day, keyed by user_id and
                    // day_start.
                    TimeSheet timeSheet = new TimeSheet(Utils.getUserID(jsonObject,"user_id"),Utils.getDate(jsonObject,"day_start"));

                    JSONArray timesheets = jsonObject.getJSONArray("timesheets");
                    List<TimeSheetSegment> segments = new ArrayList<>();

                    // only clocked-out segments; today's for current, earlier days otherwise
                    for (int j = 0; j < timesheets.length(); j++) {
                        TimeSheetSegment segment = TimeSheetSegment.fromJson(timesheets.getJSONObject(j));
                        if (segment.getClockOutDateTime()!=null) {
                            // Both sides are truncated to midnight. A segment from 15:00 today
                            // matches today's midnight and is kept only when current. A segment
                            // from yesterday fails the match and is kept only when not current.
                            if (Utils.beginningOfDay(segment.getDateTime()).getTime() == Utils.beginningOfDay(dateToDay).getTime()) {
                                if (current)segments.add(segment);
                            }else{
                                if (!current)segments.add(segment);
                            }
                        }
                    }

                    timeSheet.setTimeSheetSegments(segments);

                    // The joined records are read by position: user, skill, job. This follows the
                    // Users,Skills,Jobs order requested in the URL.
                    JSONArray joined_with = jsonObject.getJSONArray("joined_with");
                    // A failure here is reported, but the entry is still kept without user, skill,
                    // job or pay.
                    try {
                        UserModel user = UserModel.fromJson(joined_with.getJSONObject(0),false);
                        Skills_Model skills_model = Skills_Model.fromJson(joined_with.getJSONObject(1));
                        // This local variable shadows the field, so the pay below uses the rate
                        // and scheme of the job returned by the server.
                        Jobs_Model jobs_model = Jobs_Model.fromJson(joined_with.getJSONObject(2));

                        timeSheet.setUser(user);
                        timeSheet.setSkill(skills_model);
                        timeSheet.setJob(jobs_model);

                        // Pay is derived from the job's hourly rate, its payment scheme and hours
                        // per day, and the total duration of the segments kept above.
                        timeSheet.setTotalPay(MainTimeSheetViewHolder.calculateEffectivePay(jobs_model.getPaymentRatePerHourQuantity(),  timeSheet.getTotalDuration(true), jobs_model.getPayment_scheme(), jobs_model.getHours_per_day()));
                    }catch (Exception e){ExceptionHandler.handleAndContinue(e,this,"", requestURL);}

                    Utils.LogI("TIMESHEET",timeSheet);
                    // Entries left with no segments in the chosen mode are dropped. The adapter is
                    // refreshed once, after the loop, rather than once per add.
                    if (!segments.isEmpty())timesheetAdapter.addTimesheet(timeSheet, false);
                }

                timesheetAdapter.notifyDataSetChanged();

                if (swipeRefreshLayout!=null)swipeRefreshLayout.setRefreshing(false);
            } catch (JSONException e) {ExceptionHandler.handleAndContinue(e,this, requestURL, response);}

            // Reached after both a successful parse and a JSONException, so the list is re-enabled
            // in both cases.
            if (recyclerView!=null)recyclerView.setEnabled(true);
        }, error -> {
            // Network or server failure: the spinner stops, the error is reported with the URL,
            // and a toast is shown only while the fragment still has a context.
            if (swipeRefreshLayout!=null)swipeRefreshLayout.setRefreshing(false);

            ExceptionHandler.handleAndContinue(error,this,"", requestURL);
            if (getContext()!=null)Utils.toast(getContext(),getContext().getString(R.string.error_encountered_please_try_again));

            if (recyclerView!=null)recyclerView.setEnabled(true);
        });

        // Uses an initial timeout of 0 with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Returns midnight at the start of the device's current day.
     */
    private Date getTodayDate() {
        return Utils.beginningOfDay(Calendar.getInstance().getTime());
    }
}
