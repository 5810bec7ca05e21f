/*
 * Shows one expandable card per job and, inside it, a nested WorkersAdapter listing that job's
 * worker attendance. Clock-in and clock-out taps from the nested list become Volley requests to
 * the timesheets endpoint. On success the adapter edits the shared jobslList in place (clocked-in
 * ids, timesheet segments, selection) and redraws. The three selection handlers scan every
 * selected worker and tell JobsRecyclerViewListener which group actions to enable. The handlers
 * also set isCheckin, which getCheckInOutStatus reports.
 */
package global.ibuild.modules.timesheets_module.ui.adapters;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Callback;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.TimeSheetItemType;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.TimeSheetValidationReminder;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JobsAdapter extends RecyclerView.Adapter<JobsAdapter.Holder>{
    /**
     * Arrow rotations for the state icon: 0 degrees when collapsed, 180 when expanded; toggle
     * animates between them and expand/collapse set them directly.
     */
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 180f;
    /**
     * Kept as the caller's list, not a copy, and also handed to every WorkersAdapter; clock-in/out
     * success and getJobSelectedWorkers change its job objects in place.
     */
    List<Jobs_Model> jobslList;
    private LayoutInflater inflater;
    private Context context;
    private SessionManager session;
    public JobsRecyclerViewListener mListener;
    TimeSheetItemType timeSheetItemType;
    TimeSheetUtils utils;
    AppCompatActivity activity;
    FragmentManager fragmentManager;
    Fragment fragment;
    /**
     * A single dialog instance is created in the constructor and reused by
     * validateTimeSheetsReminder after each successful clock-out.
     */
    TimeSheetValidationReminder timeSheetValidationReminder;
    /**
     * Written only by handleSelectionUpdated: true when the selection holds only workers without
     * an active segment; starts true before any selection.
     */
    private boolean isCheckin = true;


 /**
  * The context is cast to AppCompatActivity for its fragment manager, so passing any other Context
  * throws ClassCastException here.
  */
 public JobsAdapter(Context context, List<Jobs_Model> rateAndPay, TimeSheetItemType timeSheetItemType, JobsRecyclerViewListener listener) {
     this.context = context;
     this.inflater = LayoutInflater.from(context);
     this.session = SessionManager.session();
     this.jobslList = rateAndPay;
     this.mListener = listener;
     this.timeSheetItemType = timeSheetItemType;
     utils =new TimeSheetUtils();
     this.activity = (AppCompatActivity) context;
     this.fragmentManager = this.activity.getSupportFragmentManager();
     // A reminder left attached under the same tag is removed, so the fresh instance below can
     // later be shown with that tag.
     this.fragment = this.fragmentManager.findFragmentByTag("validate_time_sheet_reminder");
     if (this.fragment != null) {
         this.fragmentManager.beginTransaction().remove(this.fragment).commit();
     }

     timeSheetValidationReminder = TimeSheetValidationReminder.newInstance();
 }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view =inflater.inflate(R.layout.row_contractor_job_timesheets,parent,false);
        Holder holder =new Holder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull JobsAdapter.Holder holder, int position) {
        // A null job skips all binding, so a recycled holder keeps whatever the previous job put
        // into it.
        Jobs_Model jobsModel = jobslList.get(position);
        if(jobsModel != null) {
            String jobName = jobsModel.getTitle();
            Integer numberOfApprovedApplicants = jobsModel.getNumberOfApprovedApplicants();
            // A missing applicant count is shown as 0 instead of failing in the formatted string.
            if(numberOfApprovedApplicants == null){
                numberOfApprovedApplicants = 0;
            }

            holder.workers.setText(context.getString(R.string.number_of_job_workers,numberOfApprovedApplicants));
            holder.workers_label.setText(context.getString(R.string.workers));

            holder.name.setText(jobName);
            // Joined with a bare comma, e.g. "Westlands,Nairobi"; a null part prints as the text
            // "null" through string concatenation.
            String locationName = jobsModel.getLocationSubCounty() +","+ jobsModel.getLocationCounty();
            holder.location.setText(locationName);
            // Builds e.g. "@ 1,500 per day": the formatted interval amount followed by the payment
            // scheme.
            String payRate = "@ "+CurrencyQuantity.prettyString(jobsModel.getPayment_interval_amount_quantity())+" "+ jobsModel.getPayment_scheme();
            holder.payRate.setText(payRate);

            // Shimmer runs until the icon load either succeeds (shimmer hidden, photo shown) or
            // fails (fallback icon, shimmer stopped).
            holder.parentShimmerLayout.startShimmerAnimation();

            String skillFeaturedImageLinkColor = jobsModel.getSkillFeaturedImageLinkColor();
            // With no image link the fallback icon is used at once instead of calling Picasso.
            if (Utils.present(skillFeaturedImageLinkColor)) {
                Utils.getPicasso(context).load(skillFeaturedImageLinkColor).into(holder.photo, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Hide Shimmer placeholder
                        holder.parentShimmerLayout.setVisibility(View.GONE);
                        holder.photo.setVisibility(View.VISIBLE);
                        holder.parentShimmerLayout.stopShimmerAnimation();
                    }

                    @Override
                    public void onError(Exception e) {
                        onErrorIconLoad(holder);
                    }
                });
            } else {
                onErrorIconLoad(holder);
            }

            // A tap on the header flips the card with toggle(), which, unlike expand/collapse,
            // always notifies the listener and animates the arrow.
            Utils.setOnClickListener(holder.header, v -> {
                holder.toggle();
                return;
            },this,holder);

            // A fresh nested adapter is built on every bind from this job's attendance list and
            // clocked-in ids, with the full jobs list, and its callbacks route clock actions back
            // to this adapter.
            WorkersAdapter workerAdapter = new WorkersAdapter(context, jobsModel.getWorkerAttendanceList(),
                    jobsModel.getClockedIn(), jobslList, timeSheetItemType, new WorkersAdapter.WorkerListener() {
                @Override
                public void onClockIn(Worker_Attendance... workers) {
                    // Clock-in needs location on because handleClockIn attaches the session's last
                    // known coordinates; clock-out has no such check and sends none.
                    if (isLocationEnabled()) {
                        handleClockIn(jobsModel, workers);
                    }else{
                        displayPromptForEnablingGPS();
                    }
                }

                @Override
                public void onClockOut(Worker_Attendance... workers) {
                    handleClockOut(jobsModel, workers);
                }

                @Override
                public void onClick(int position) {

                }

                @Override
                public void onSelected(int position) {

                }

                @Override
                public void onSelectionUpdated(List<Worker_Attendance> selectedWorkers) {

                }

                @Override
                public void selectionChanged() {
                    // Each selection change inside any job's list reports the whole jobs list
                    // upward through selectCountChanged.
                    notifySelectedItemsCount();
                }

                @Override
                public void singleWorkerTimeSheetEdition(List<Jobs_Model> selectedJobs,String type, int position) {

                    // Per-worker edits are forwarded unchanged to the screen's listener.
                    mListener.triggerWorkerTimeSheetEdited(selectedJobs,type,position);
                }
            });


            /**
             * Expand and collapse job children
             */
            expandOrCollapseAll(holder,position);
            /**
             * Fill job children
             */
            holder.recycler.setAdapter(workerAdapter);
        }
    }

    /**
     * Shared by the Picasso error callback and the no-link case: shows the fixed drawable and
     * stops the shimmer without hiding it.
     */
    private void onErrorIconLoad(Holder holder) {
        holder.photo.setImageResource(R.drawable.ic_walling_50x50);
        holder.parentShimmerLayout.stopShimmerAnimation();
    }

    /**
     * Returns true at the first selected worker; an empty list gives false.
     */
    private Boolean jobHasSelectedWorkers(List<Worker_Attendance> workerAttendanceList) {
        Boolean hasSelected = false;
        for(Worker_Attendance w:workerAttendanceList){
            if(w.getSelected()){
                hasSelected = true;
                break;
            }
        }
        return hasSelected;
    }

    @Override
    public int getItemCount() {
        return jobslList.size();
    }

    /**
     * Expands the card at the first selected worker, otherwise collapses it as unselected workers
     * are passed; e.g. [unselected, selected] collapses then expands. An empty list leaves the
     * recycled holder's state as is. userClicked is false, so no listener callback fires.
     */
    private void expandOrCollapseAll(Holder holder, int index) {
        List<Worker_Attendance> workerAttendanceList = jobslList.get(index).getWorkerAttendanceList();
        for(Worker_Attendance worker_Attendance:workerAttendanceList){
            if(worker_Attendance.getSelected()){
                holder.expand(false);
                break;
            }else{
                holder.collapse(false);
            }
        }
    }

    /**
     * Passes the whole list so the listener can count selections across every job.
     */
    public void notifySelectedItemsCount() {
        mListener.selectCountChanged(jobslList);
    }

    /**
     * Row views for one job; expanded state lives only in the child container's visibility, which
     * isExpanded reads.
     */
    public class Holder extends RecyclerView.ViewHolder{
        TextView name, workers, workers_label,location, payRate;
        ImageView photo,state;
        MaterialCardView card;
        LinearLayout child;
        RecyclerView recycler;
        ConstraintLayout header;
        ShimmerFrameLayout parentShimmerLayout;

        public Holder(@NonNull View itemView){
            super(itemView);
            name = itemView.findViewById(R.id.job_name);
            workers = itemView.findViewById(R.id.number_of_workers);
            workers_label = itemView.findViewById(R.id.workers_label);
            location = itemView.findViewById(R.id.location);
            payRate = itemView.findViewById(R.id.job_pay_rate);
            photo = itemView.findViewById(R.id.icon);
            card = itemView.findViewById(R.id.card);
            child = itemView.findViewById(R.id.child);
            recycler = itemView.findViewById(R.id.recycler);
            header = itemView.findViewById(R.id.header);
            state = itemView.findViewById(R.id.state);
            parentShimmerLayout = itemView.findViewById(R.id.parentShimmerLayout);
            // Each row's nested list gets its own vertical layout manager once, at holder
            // creation.
            recycler.setLayoutManager(new LinearLayoutManager(context));
        }

        /**
         * Expand this parent view
         */
        public void expand(Boolean userClicked) {
            // Returns early when already expanded, so repeat calls from expandOrCollapseAll do
            // nothing. Otherwise it raises elevation to 5, shows the children, refreshes the
            // nested adapter and sets the arrow to 180 without animation.
            if (isExpanded()) {
                return;
            }
            card.setCardElevation(5);
            child.setVisibility(View.VISIBLE);
            if (recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
            state.setRotation(ROTATED_POSITION);

                // Only user-driven expansion is reported; automatic expansion during binding
                // passes false and stays silent.
                if(userClicked){
                    mListener.onExpand(getAdapterPosition());
                }

        }

        /**
         * Collapse this parent view
         */
        public void collapse(Boolean userClicked) {
            // Returns early when already collapsed; otherwise lowers elevation to 2, hides the
            // children and resets the arrow to 0.
            if (!isExpanded()) {
                return;
            }
            card.setCardElevation(2);
            child.setVisibility(View.GONE);
            state.setRotation(INITIAL_POSITION);

                if(userClicked){
                    mListener.onCollapse(getAdapterPosition());
                }

        }


        /**
         * Toggle visibility of this layout
         */
        public void toggle() {
            // Decides direction from the child's visibility. Expanding runs a 200 ms rotation from
            // -180 to 180 about the icon centre, and collapsing runs one from 180 to 0.
            // setFillAfter keeps the final frame. The nested adapter is dereferenced without a
            // null check, since onBindViewHolder sets it before a header tap can arrive.
            if (child.getVisibility() == View.GONE) {
                child.setVisibility(View.VISIBLE);
                recycler.getAdapter().notifyDataSetChanged();
                mListener.onExpand(getAdapterPosition());
                card.setCardElevation(5);
                RotateAnimation rotate = new RotateAnimation(-ROTATED_POSITION, ROTATED_POSITION,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(200);
                rotate.setFillAfter(true);
                state.startAnimation(rotate);
            } else {
                card.setCardElevation(2);
                child.setVisibility(View.GONE);
                mListener.onCollapse(getAdapterPosition());
                RotateAnimation rotate = new RotateAnimation(ROTATED_POSITION, INITIAL_POSITION,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(200);
                rotate.setFillAfter(true);
                state.startAnimation(rotate);
            }
        }


        /**
         * @return true if currently expanded
         */
        Boolean isExpanded() {
            // VISIBLE counts as expanded; INVISIBLE would count as collapsed in expand but not be
            // GONE in toggle.
            return child.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Copies each attendance's user id into an array of the same length and order, e.g. three
     * workers give a three-element array.
     */
    public ID.User[] getWorkerIds(List<Worker_Attendance> workers) {

        ID.User[] workerIds = new ID.User[workers.size()];

        for (int i = 0; i < workers.size(); i++) {
            Worker_Attendance attendance = workers.get(i);
            workerIds[i] = attendance.getUser_id();
        }
        return workerIds;
    }

    /**
     * Sends a clock-in request for the given workers
     *
     * @param workers
     */
    public void handleClockIn(Jobs_Model jobsModel, Worker_Attendance... workers) {
        // Sends a POST to the timesheets URL. The payload is job_id, then user_id as one id or a
        // JSON array when more than one worker is given, then latitude/longitude from the session.
        String url = AppConfig.TIMESHEETS_URL();

        // first construct our  payload JSON
        JSONObject request = new JSONObject();

        // Ids are built before the empty check; with zero workers the method returns and no
        // request is queued.
        ID.User []workerIds =getWorkerIds(Arrays.asList(workers));

        if (workers.length == 0){
          return;
        }


        // Append job ID
        try {
            request.put("job_id", jobsModel.getId());

            // Single or multiple?
            if (workers.length > 1) {
                // multiple
                request.put("user_id", ID.toJSONArray(workerIds));
            } else {

                // single
                request.put("user_id", workers[0].getUser_id());
            }

            // Writes the session's last known location under the keys "latitude" and "longitude"
            // into the same payload.
            session.addUserLastKnownLocation(request, "latitude", "longitude");
        } catch (JSONException je) {

            // Report JSON exceptions
            ExceptionHandler.handleAndContinue(je, this, workers, url, request, workerIds);
        }
        Utils.LogI("JSON",request);

        IbuildJsonObjectRequest clockInRequest = new IbuildJsonObjectRequest(Request.Method.POST, url, request, response -> {
            try {
                Utils.LogI("RESPONSE",response);

                // A good response updates local state through onClockedInSuccess; any other
                // response only shows the server's "message" text.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    /**
                     * Clock-in successful
                     */
                    onClockedInSuccess(jobsModel,workerIds);
                } else {
                    Utils.toast(context, response.getString("message"));
                }
            } catch (Exception e) {
                // Unlike clock-out, failures while reading the response are rethrown as runtime
                // exceptions instead of being reported and ignored.
                throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response));
            }
        }, error -> {
            ExceptionHandler.handleAndContinue(error, this, url, request);
            // The error toast text comes from AppConfig's Volley error mapping, while clock-out
            // shows a fixed generic string.
            Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            /**
             * Request headers
             *
             * @return
             */
            @Override
            public Map<String, String> getHeaders() {
                // Session-based user headers are attached to each attempt.
                return AppConfig.getHeadersForJsonUSER(session, JobsAdapter.this);
            }

        };

        /**
         * stop request from retrying
         */
        clockInRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued under the "clock_in" tag; the clock-out request is queued without a tag.
        AppController.getInstance().addToRequestQueue(clockInRequest,"clock_in");

    }


    /**
     * Sends a clock-out request for the given workers and decodes the response
     *
     * @param jobsModel
     * @param workers
     */
    public void handleClockOut(Jobs_Model jobsModel, Worker_Attendance... workers) {

        // Clock-out is a PUT to the timesheets URL plus "/clockout", carrying only job_id and
        // user_id, with no location.
        String url = AppConfig.TIMESHEETS_URL() + "/clockout";

        // first construct our  payload JSON
        JSONObject request = new JSONObject();

        ID.User []workerIds =getWorkerIds(Arrays.asList(workers));


        // As in clock-in, an empty worker list stops before any request is built.
        if (workers.length == 0){
           return;
        }
        
        // Append job ID
        try {
            request.put("job_id", jobsModel.getId());

            // Single or multiple?
            if (workers.length > 1) {
                // multiple
                request.put("user_id", ID.toJSONArray(workerIds));
            } else {

                // single
                request.put("user_id", workers[0].getUser_id());
            }

        } catch (JSONException e) {
            // Report JSON exceptions
            ExceptionHandler.handleAndContinue(e, this, workers, url, request, workerIds);
        }

        // The response decoder shows the server message first, then applies local clock-out
        // changes only when the status check passes.
        IbuildJsonObjectRequest clockOutRequest = new IbuildJsonObjectRequest(Request.Method.PUT, url, request, new Response.Listener<JSONObject>() {
            /**
             * Concrete decoder for clock-out response
             *
             * @param raw
             */
            @Override
            public void onResponse(JSONObject raw) {
                // Both stay null if parsing fails early; they are kept outside the try only so the
                // exception report can include them.
                Object previousStatusCode = null;
                JSONObject statusMessage=null;

                try {
                  // Log response in console
                    Utils.LogI("RESPONSE", raw);
                    // Read response
                    statusMessage = new JSONObject(raw.toString());
                    // Read only for the error report below; the success decision uses the raw
                    // response.
                    previousStatusCode = Utils.getStatusCode(statusMessage);
                    // Display text message contained in response
                    Utils.toast(context, statusMessage.getString("message"));
                    // Check the status of the response and execute actions accordingly

                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(raw, AppController.getAppContext())) {
                        /**
                         * Clock-out success
                         */
                       onClockedOutSuccess(jobsModel,workerIds);

                    }
                } catch (Exception exception) {
                    // Exceptions here are reported and swallowed, so a bad response leaves local
                    // state unchanged without crashing.
                    ExceptionHandler.handleAndContinue(exception, JobsAdapter.this, url, request, raw, statusMessage, previousStatusCode);
                }
            }
        }, error -> {
           ExceptionHandler.handleAndContinue(error,this,url,request);
            Utils.toast(context, AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
        }
        ) {
            /**
             * Passing session headers
             * @return Map
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, JobsAdapter.this);
            }

        };

        clockOutRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Unlike clock-in, no tag is passed when queuing.
        AppController.getInstance().addToRequestQueue(clockOutRequest);
    }

    /**
     * Finds the first job whose id matches and adds the ids to its clocked-in list. Each matching
     * attendance gets a new timesheet with one segment clocked in now, which replaces any earlier
     * timesheet, and is marked selected. Then it asks the listener to deselectAll(false) and
     * redraws every row. E.g. workers A, B, C with A and C clocked in: only A and C change.
     */
    private void onClockedInSuccess(Jobs_Model jobsModel, ID.User... workerIds) {
        //loop through jobs
        for (int k = 0; k < jobslList.size(); k++) {
            //loop until we find the jobs we want
            if (jobsModel.getId().is(jobslList.get(k).getId())) {

                List<ID.User> selectedWorkerIds = Arrays.asList(workerIds);

                /**
                 * add the Ids to job list
                 */
                jobslList.get(k).getClockedIn().addAll(selectedWorkerIds);

                int listSize = jobslList.get(k).getWorkerAttendanceList().size();
                // inner for loop
                for (int j = 0; j < listSize; j++) {
                    //get worker to modify
                    Worker_Attendance currentWorker = jobslList.get(k).getWorkerAttendanceList().get(j);

                    if (selectedWorkerIds.contains(currentWorker.getUser_id())) {

                        //add timesheet
                        TimeSheet timeSheet = new TimeSheet(currentWorker.getUser_id(), new Date());
                        TimeSheetSegment timeSheetSegment = new TimeSheetSegment();
                        timeSheetSegment.setClockInDateTime(Calendar.getInstance().getTime());
                        // The segment list is a singleton list, which cannot be added to or
                        // removed from in place.
                        timeSheet.setTimeSheetSegments(Collections.singletonList(timeSheetSegment));
                        currentWorker.setTimeSheet(timeSheet);
                        currentWorker.setSelected(true);

                        // Writes back the same object already in the list, so the list's contents
                        // stay as they were.
                        jobslList.get(k).getWorkerAttendanceList().set(j, currentWorker);

                        notifyItemChanged(j);

                    }
                }

                // The listener is told to clear selection only after every matching worker has
                // been updated.
                mListener.deselectAll(false);
                notifyDataSetChanged();
                // Ids are unique per job, so matching stops at the first job found.
                break;

            }

        }
    }

    /**
     * Finds the matching job and removes the ids from its clocked-in list. Each matching worker's
     * active segment gets a clock-out time of now and is written back through updateActiveSegment.
     * Then the listener deselects all and every row is redrawn.
     */
    private void onClockedOutSuccess(Jobs_Model jobsModel, ID.User... workerIds) {
        /**
         * get job model  from jobs list
         */
        //loop through jobs
        for (int k = 0; k < jobslList.size(); k++) {
            //loop until we find the jobs we want
            if (jobsModel.getId().is(jobslList.get(k).getId())) {

                List<ID.User> selectedWorkerIds = Arrays.asList(workerIds);

                /**
                 * remove the ID from job list
                 */
                jobslList.get(k).getClockedIn().removeAll(selectedWorkerIds);

                int listSize = jobslList.get(k).getWorkerAttendanceList().size();
                // inner for loop
                for (int j = 0 ; j < listSize; j++) {
                    //get worker to modify
                    Worker_Attendance currentWorker = jobslList.get(k).getWorkerAttendanceList().get(j);

                    if (selectedWorkerIds.contains(currentWorker.getUser_id())) {
                        /**
                         * Time to clock out successfully
                         */
                        TimeSheetSegment activeTimeSheetSegment = currentWorker.getTimeSheet().getActiveTimeSheetSegment();

                        // A worker with no open segment is reported as a NullPointerException and
                        // skipped, while the other workers are still clocked out.
                        if (activeTimeSheetSegment != null) {
                            activeTimeSheetSegment.setClockOutDateTime(Calendar.getInstance().getTime());

                            //update timesheet
                            currentWorker.getTimeSheet().updateActiveSegment(activeTimeSheetSegment);
                            currentWorker.setSelected(true);

                            jobslList.get(k).getWorkerAttendanceList().set(j, currentWorker);

                            notifyItemChanged(j);
                        } else {
                            //log that segment was not found
                            ExceptionHandler.handleAndContinue(
                                    new NullPointerException("Missing active timesheet segment"), jobsModel, workerIds, currentWorker,
                                    currentWorker.getTimeSheet());
                        }
                    }
                }

                mListener.deselectAll(false);
                notifyDataSetChanged();
                break;

            }
        }

        // Runs after the loop even when no job id matched, so every successful clock-out response
        // brings up the reminder.
        validateTimeSheetsReminder();
    }

    /**
     * Shows the reminder unless its dialog is already on screen and the fragment is not being
     * removed; otherwise it is shown under the same tag the constructor clears.
     */
    private void validateTimeSheetsReminder() {

        if (timeSheetValidationReminder.getDialog() != null && timeSheetValidationReminder.getDialog().isShowing() && !timeSheetValidationReminder.isRemoving()) {
            Utils.doNothing(); // do nothing as validate review sheet is open already
        } else {
            timeSheetValidationReminder.show(fragmentManager, "validate_time_sheet_reminder");
        }
    }

    /**
     * On API 28 and above asks LocationManager directly. Older versions read the secure
     * LOCATION_MODE setting, treating a missing value as off, so any mode except LOCATION_MODE_OFF
     * counts as enabled.
     */
    public Boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = context.getSystemService(LocationManager.class);
            return lm.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    /**
     * The positive button opens the system location-source settings screen and closes the dialog;
     * the negative button only cancels it.
     */
    public void displayPromptForEnablingGPS() {

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);

        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = context.getString(R.string.enable_location);

        builder.setMessage(message)
                .setPositiveButton(context.getString(R.string.okay),
                        (dialogInterface, i) -> {
                            context.startActivity(Utils.Intent(action));
                            dialogInterface.dismiss();
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        (dialogInterface, i) -> dialogInterface.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Splits selected workers from the given list (shadowing the field) into those with an open
     * timesheet segment and those without. Only open ones enable group check-out with isCheckin
     * false. Only closed ones enable group check-in with isCheckin true. A mix or none disables
     * the button with check-in text and isCheckin false. E.g. one open plus one closed is a mix,
     * so disabled.
     */
    public void handleSelectionUpdated(List<Jobs_Model> jobslList) {
        List<Worker_Attendance> allActiveCheckedInWorkers = new ArrayList<>();
        List<Worker_Attendance> allInActiveCheckedInWorkers = new ArrayList<>();
        /**
         * A selected workers in the page
         */
        for (Jobs_Model jobsModel : jobslList) {
            for (Worker_Attendance worker : jobsModel.getWorkerAttendanceList()) {
                // A worker with no timesheet or no active segment counts as not checked in when
                // selected.
                if (worker.getTimeSheet() != null && worker.getTimeSheet().getActiveTimeSheetSegment() != null && worker.getSelected()) {
                    /**
                     * selected active checked-in user
                     */
                    allActiveCheckedInWorkers.add(worker);
                } else if (worker.getSelected()) {
                    /**
                     * selected inActive checked-in user
                     */
                    allInActiveCheckedInWorkers.add(worker);
                }
            }
        }

        notifyDataSetChanged();

        // The three branches cover every combination of the two lists being empty or not.
        if (!allActiveCheckedInWorkers.isEmpty() && allInActiveCheckedInWorkers.isEmpty()) {
            mListener.groupCheckInOutStatus(true);
            mListener.groupCheckInOutText(context.getString(R.string.group_check_out));
            isCheckin = false;
        } else if (allActiveCheckedInWorkers.isEmpty() && !allInActiveCheckedInWorkers.isEmpty()) {
            mListener.groupCheckInOutStatus(true);
            isCheckin = true;
            mListener.groupCheckInOutText(context.getString(R.string.group_check_in));
        } else {
            isCheckin = false;
            mListener.groupCheckInOutStatus(false);
            mListener.groupCheckInOutText(context.getString(R.string.group_check_in));
        }

    }

    /**
     * Collects all selected workers and those whose job id differs from the first selected
     * worker's. Validation is offered when something is selected and not every segment is
     * validated. Group edit is offered under the same rule, and only when all selected workers
     * share one job.
     */
    public void handleTimeSheetSelectionUpdated(List<Jobs_Model> jobslList) {

        List<Worker_Attendance> allSelectWorkersList = new ArrayList<>();
        List<Worker_Attendance> allWorkersNotFromTheSameJob = new ArrayList<>();
        /**
         * A selected workers in the page
         */
        for (int i = 0; i < jobslList.size(); i++) {
            for (Worker_Attendance worker : jobslList.get(i).getWorkerAttendanceList()) {
                if (worker.getSelected()) {
                    allSelectWorkersList.add(worker);
                }
            }
        }

        /**
         * A selected workers not from the same job
         */
        if (!allSelectWorkersList.isEmpty()) {
            // The first selected worker's job is the reference; e.g. selections from jobs X, X, Y
            // put only the Y worker in the mismatch list, which disables group edit.
            ID.Job job_id = allSelectWorkersList.get(0).getJob_id();
            for (Worker_Attendance isThereWorkerNotFromTheSameJob : allSelectWorkersList) {
                if (!isThereWorkerNotFromTheSameJob.getJob_id().is(job_id)) {
                    allWorkersNotFromTheSameJob.add(isThereWorkerNotFromTheSameJob);
                }
            }
        }

        notifyDataSetChanged();

        /***
         * validate Timesheet status
         */
        if (!allSelectWorkersList.isEmpty()) {
            Boolean workerTimeSheetValidated = checkWorkersTimeSheetValidated(allSelectWorkersList);
            mListener.validateTimeSheetStatus(!workerTimeSheetValidated);
        } else {
            mListener.validateTimeSheetStatus(false);
        }
        /**
         * group edit status
         */
        if (allWorkersNotFromTheSameJob.isEmpty() && !allSelectWorkersList.isEmpty()) {
            Boolean workerTimeSheetValidated = checkWorkersTimeSheetValidated(allSelectWorkersList);
            mListener.groupEditStatus(!workerTimeSheetValidated);
        } else {
            mListener.groupEditStatus(false);
        }

    }

    /**
     * Returns true only when the selected workers have at least one segment and all of them are
     * validated. Workers with no timesheet or an empty segment list are ignored. E.g. [validated,
     * validated] gives true, [validated, not] gives false, and no segments gives false.
     */
    private Boolean checkWorkersTimeSheetValidated(List<Worker_Attendance> allSelectWorkersList) {
        Boolean hideValidateButton = false;
        List<TimeSheetSegment> allTimeSheetSegmentsIsValidated = new ArrayList<>();
        List<TimeSheetSegment> allTimeSheetSegmentsNoValidated = new ArrayList<>();
        for (Worker_Attendance selectedWorker : allSelectWorkersList) {
            /**
             * validate Timesheet status
             */
            if (selectedWorker.getTimeSheet() != null && !selectedWorker.getTimeSheet().getTimeSheetSegments().isEmpty()) {
                for (TimeSheetSegment timeSheetSegment : selectedWorker
                        .getTimeSheet()
                        .getTimeSheetSegments()) {
                    if (timeSheetSegment.isValidated()) {
                        allTimeSheetSegmentsIsValidated.add(timeSheetSegment);
                    } else {
                        allTimeSheetSegmentsNoValidated.add(timeSheetSegment);
                    }
                }
            }
        }

        if (!allTimeSheetSegmentsIsValidated.isEmpty() && allTimeSheetSegmentsNoValidated.isEmpty()) {
            hideValidateButton = true;
        }

        return hideValidateButton;
    }

    /**
     * Splits selected workers into unapproved (neither bulk-approved nor bulk-validated) and
     * bulk-approved; a validated but unapproved worker lands in neither. Group rate-and-pay opens
     * only when some are unapproved and none approved. Otherwise it is closed, and the listener
     * can receive two false calls when both conditions below hold.
     */
    public void handlePaymentSelectionUpdated(List<Jobs_Model> jobslList) {

        Boolean open = false;

        List<Worker_Attendance> allUnApprovedWorkers = new ArrayList<>();
        List<Worker_Attendance> allApprovedWorkers = new ArrayList<>();

        /**
         * A selected workers in the page
         */
        for (int i = 0; i < jobslList.size(); i++) {
            for (Worker_Attendance worker : jobslList.get(i).getWorkerAttendanceList()) {
                if (worker.getSelected() && !utils.isBulkApproved(worker.getTimeSheet()) && !utils.isBulkValidated(worker.getTimeSheet())) {
                    allUnApprovedWorkers.add(worker);
                } else if (worker.getSelected() && utils.isBulkApproved(worker.getTimeSheet())) {
                    allApprovedWorkers.add(worker);
                }
            }
        }


        notifyDataSetChanged();

        // Any approved worker in the selection closes group rate-and-pay, whatever else is
        // selected.
        if (!allApprovedWorkers.isEmpty()) {
            /**
             * there is an approved worker
             */
            mListener.groupRateAndPay(open);
        }

        // No unapproved workers also closes it; e.g. a selection of only bulk-validated workers
        // sends false here.
        if (allUnApprovedWorkers.isEmpty()) {
            /**
             * remove both groupRateAndPay and clearSelectionView
             */
            mListener.groupRateAndPay(open);
        }

        if (!allUnApprovedWorkers.isEmpty() && allApprovedWorkers.isEmpty()) {
            /**
             * there is an unapproved worker
             */
            mListener.groupRateAndPay(true);
        }
    }

    /**
     * Returns one single-entry map per selected worker in list order, so a job with two selected
     * workers appears in two maps.
     */
    public List<Map<Jobs_Model, Worker_Attendance>> getSelectedWorkersMap() {
        List<Map<Jobs_Model, Worker_Attendance>> returnList = new ArrayList<>();
        for (Jobs_Model job : jobslList) {
            for (Worker_Attendance worker : job.getWorkerAttendanceList()) {
                if (worker.getSelected()) {
                    Map<Jobs_Model, Worker_Attendance> jobToWorker = new HashMap<>();
                    jobToWorker.put(job, worker);
                    returnList.add(jobToWorker);
                }
            }
        }

        return returnList;
    }

    /**
     * Returns each job that has a selection, after replacing that job's attendance list with only
     * its selected workers. These job objects are the ones this adapter displays, so later binds
     * of those rows show only the selected workers.
     */
    public List<Jobs_Model> getJobSelectedWorkers() {

        List<Jobs_Model> jobsWithSelection = new ArrayList<>();

        for (Jobs_Model job : jobslList) {

            List<Worker_Attendance> selectedWorkers = new ArrayList<>();
            for (Worker_Attendance worker : job.getWorkerAttendanceList()) {

                if (worker.getSelected()) {
                    selectedWorkers.add(worker);
                }
            }

            if (!selectedWorkers.isEmpty()) {
                job.setWorkerAttendanceList(selectedWorkers);
                jobsWithSelection.add(job);
            }
        }

        return jobsWithSelection;
    }

    /**
     * Reflects the last handleSelectionUpdated call; true before any selection has been processed.
     */
    public Boolean getCheckInOutStatus() {
        return isCheckin;
    }

    //interface
    public interface JobsRecyclerViewListener {
        /**
         * Called with the whole jobs list whenever a nested selection changes.
         */
        void selectCountChanged(List<Jobs_Model> allJobsContractor);

        /**
         * Set by handleSelectionUpdated together with groupCheckInOutText to enable or disable the
         * group clock button.
         */
        void groupCheckInOutStatus(Boolean open);

        void groupCheckInOutText(String text);

        /**
         * false when nothing is selected, selections span more than one job, or every segment is
         * already validated.
         */
        void groupEditStatus(Boolean open);

        void validateTimeSheetStatus(Boolean open);

        /**
         * true only when the selection holds unapproved workers and no bulk-approved ones.
         */
        void groupRateAndPay(Boolean open);

        /**
         * Called with false after a successful clock-in or clock-out, before the adapter redraws.
         */
        void deselectAll(Boolean open);

        void triggerWorkerTimeSheetEdited(List<Jobs_Model> allJobsContractor,String type, int position);

        /**
         * Fired by toggle on every header tap and by expand only when userClicked is true;
         * collapse mirrors this for onCollapse.
         */
        void onExpand(int adapterPosition);

        void onCollapse(int adapterPosition);

        void onClick(int adapterPosition);
    }

}
