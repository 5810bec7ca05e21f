/*
 * Shows one job's timesheet card in a RecyclerView list and lets a contractor clock the job's
 * worker in or out from it. setupViews picks the worker to show and loads that worker's per-day
 * timesheets for the job, either from a session cache or through a GET request.
 * handleTimeSheetResponseInternal rebuilds today's sheet and an all-days list from the result,
 * then setUpStartingViews derives the hours text and the clock button's label and style. A
 * contractor's tap reads that label back to choose between clocking in and clocking out, so the
 * label acts as the card's state. Each successful clock-in POST or clock-out PUT re-fetches the
 * timesheets from the network so the card matches the server.
 */
package global.ibuild.modules.jobs_module.viewholders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentTimeSheetViewHolder extends RecyclerView.ViewHolder
{
    private Context mContext;
    private LinearLayout wholeLayout;
    private iBUILDTextView hoursTv;
    private iBUILDTextView taskNameTv;
    private iBUILDTextView totalHoursSoFarTV;
    private iBUILDTextView projectNameTV;
    private iBUILDTextView roleTv;
    /**
     * Set from the clock button's label on each contractor tap; true sends the tap to the
     * clock-out dialog.
     */
    private boolean isClockedIn;
    /**
     * Read by the pause/resume handler to choose between resuming and pausing.
     */
    private boolean isPaused;
    /**
     * The sheet for the current day; each load replaces it through handleTimeSheetResponseInternal
     * and setUpStartingViews, and its job supplies the job id for every request.
     */
    private TimeSheet todayTimesheet;
    private iBUILDButton clockBtn, pauseResumeBtn;
    /**
     * Every day's sheet from the last load, in response order; it is cleared before each reload so
     * hours so far are not counted twice.
     */
    private ArrayList<TimeSheet> allTimeTimesheets = new ArrayList<>();
    /**
     * The worker whose sheets are fetched, and who is clocked in when the logged-in user is not a
     * worker; set by setupViews.
     */
    private ID.User workerbeingViewedId = null;
    SessionManager session = SessionManager.session();
    /**
     * One progress dialog shared by clock-in and clock-out; each request retitles it and dismisses
     * it in both its success and error paths.
     */
    private ProgressDialog pDialog;

    public CurrentTimeSheetViewHolder(View view, Context ctx)
    {
        super(view);
        mContext = ctx;
        pDialog = new ProgressDialog(mContext);
        pDialog.setTitle(mContext.getString(R.string.wait__saving_timesheet));

        taskNameTv = view.findViewById(R.id.taskNameTv);
        totalHoursSoFarTV = view.findViewById(R.id.hours_so_far);
        projectNameTV = view.findViewById(R.id.projectNameTV);
        roleTv = view.findViewById(R.id.roleTv);
        hoursTv = view.findViewById(R.id.hoursTv);
        clockBtn = view.findViewById(R.id.clockBtn);
        pauseResumeBtn = view.findViewById(R.id.pauseResumeBtn);
        wholeLayout = view.findViewById(R.id.wholelayout);
        // The pause/resume button starts hidden, so at first only the clock button is shown.
        pauseResumeBtn.setVisibility(View.GONE);

        taskNameTv.setTypeface(AppConfig.getAppFont(ctx));
        roleTv.setTypeface(AppConfig.getAppFont(ctx));
        hoursTv.setTypeface(AppConfig.getAppFont(ctx));
        clockBtn.setTypeface(AppConfig.getAppFont(ctx));
        pauseResumeBtn.setTypeface(AppConfig.getAppFont(ctx));
        totalHoursSoFarTV.setTypeface(AppConfig.getAppFont(ctx));
        projectNameTV.setTypeface(AppConfig.getAppFont(ctx));
        setupBroadcastReciever();
    }
    
    private void setupBroadcastReciever()
    {
    }

    private void setUpStartingViews(TimeSheet tS)
    {
        // Assigned first because both hour totals below read todayTimesheet; the all-days total
        // also reads allTimeTimesheets, which the loader fills before calling here.
        this.todayTimesheet = tS;
        // Totals are rounded to three decimals before formatting, e.g. 2.34567 hours becomes 2.346
        // and is shown as "2.346".
        double hoursWorkedToday = roundThreeDecimals(getTotalHoursWorkerdToday());
        double hoursWorkedSoFar = roundThreeDecimals(getTotalHoursWorkerdSofar());

        // A null project name hides the project line; otherwise the name is set into its string
        // resource.
        if (tS.getJob().getProjectName() != null)
        {
            projectNameTV.setText(mContext.getString(R.string.projects_name_with_arg, tS.getJob().getProjectName()));
        }
        else
        {
            projectNameTV.setVisibility(View.GONE);
        }

        totalHoursSoFarTV.setText(mContext.getString(R.string.hours_so_far_with_arg,
                AppConfig.format("%.3f", hoursWorkedSoFar)));
        hoursTv.setText(mContext.getString(R.string.hours_today_with_arg,
                AppConfig.format("%.3f", hoursWorkedToday)));
        // Both hour lines are shown here and hidden again below only when there are no days on
        // record at all.
        totalHoursSoFarTV.setVisibility(View.VISIBLE);
        hoursTv.setVisibility(View.VISIBLE);

        // Branch order: no days at all; days but no segments today; segments on a sheet dated
        // today; anything else. Workers see a status label while other users see the action to
        // take, and the contractor tap handler compares against those action labels.
        if (allTimeTimesheets.size() == 0)
        {
            // With no days on record, a contractor is offered to start the job and others only see
            // that it has not started; the hour lines are hidden because both totals are zero.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor)
            {
                clockBtn.setText(R.string.start_job);
            }
            else
            {
                clockBtn.setText(R.string.yet_to_start);
            }

            totalHoursSoFarTV.setVisibility(View.GONE);
            hoursTv.setVisibility(View.GONE);
        }
        else if (todayTimesheet.getTimeSheetSegments() == null ||
                    todayTimesheet.getTimeSheetSegments().size() == 0)
        {
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)
            {
                clockBtn.setText(R.string.clocked_out);
            }
            else
            {
                clockBtn.setText(R.string.clock_in);
            }

            clockBtn.setTextColor(ContextCompat.getColor(
                    itemView.getContext(),
                    R.color.color_white));
            clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
        }
        else if (Utils.withinDay(getTodayDate(), todayTimesheet.getDate()))
        {
            Utils.LogI("TODAY DATE: ", Utils.shortDateFormattedString(getTodayDate()));
            Utils.LogI("TIMESHEET DATE: ", Utils.shortDateFormattedString(todayTimesheet.getDate()));
            // Only the first segment is checked; an empty clock-out time on it means the segment
            // is still open, so the worker is shown as clocked in with the black-on-blue-outline
            // clock-out style.
            if (todayTimesheet.getTimeSheetSegments().get(0).getClockOutTime().equals(""))
            {
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)
                {
                    clockBtn.setText(R.string.clocked_in);
                }
                else
                {
                    clockBtn.setText(R.string.clock_out);
                }

                clockBtn.setTextColor(ContextCompat.getColor(
                        itemView.getContext(),
                        R.color.black));
                clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round);
            }
            else
            {
                // The first segment is closed, so the label goes back to the clock-in wording; the
                // button's colours are left as they were.
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)
                {
                    clockBtn.setText(R.string.clocked_out);
                }
                else
                {
                    clockBtn.setText(R.string.clock_in);
                }
            }
        }
        else
        {
            // A sheet that has segments but is not dated today counts as clocked out, again
            // without touching the button's colours.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)
            {
                clockBtn.setText(R.string.clocked_out);
            }
            else
            {
                clockBtn.setText(R.string.clock_in);
            }
        }
    }

    private double roundThreeDecimals(double d)
    {
        // Formatting with "#.###" and parsing back keeps at most three decimals and drops trailing
        // zeros: 1.5 stays 1.5 and 0.12349 becomes 0.123. DecimalFormat rounds half-even by
        // default.
        DecimalFormat threeDForm = new DecimalFormat("#.###");
        return Double.valueOf(threeDForm.format(d));
    }

    /**
     * Returns the start of the current day from Utils.beginningOfDay so that timesheet days can be
     * compared with Utils.withinDay; it also prints the current time to standard output.
     */
    private Date getTodayDate()
    {
        // Get today's date.
        Date now = Calendar.getInstance().getTime();
        Date todayStart = Utils.beginningOfDay(now);

        // Print the current time.
        System.out.println("Current time => " + now);
        return todayStart;
    }

    /**
     * Returns 0 when today's sheet has null or empty segments; otherwise it returns the sheet's
     * own getTotalDuration(false).
     */
    private double getTotalHoursWorkerdToday()
    {
        if (todayTimesheet.getTimeSheetSegments() == null ||
                todayTimesheet.getTimeSheetSegments().size() == 0)
        {
            return 0;
        }

        return todayTimesheet.getTotalDuration(false);
    }

    /**
     * Sums getTotalDuration(false) over every stored day, e.g. days of 3.5 and 4.25 hours give
     * 7.75; an empty list gives 0.
     */
    private double getTotalHoursWorkerdSofar()
    {
        if (allTimeTimesheets.size() == 0)
        {
            return 0;
        }

        double totHrs = 0;

        for (int i = 0; i < allTimeTimesheets.size(); i++)
        {
            totHrs += allTimeTimesheets.get(i).getTotalDuration(false);
        }

        return totHrs;
    }

    /**
     * A worker id stored in the session overrides the job's current worker. This matters because
     * the network fetch and a non-worker's clock-in both use workerbeingViewedId.
     */
    public void setupViews(TimeSheet timesheet)
    {
        if (session.getWorkerProfileToViewId() == null)
        {
            workerbeingViewedId = timesheet.getJob().getCurrentWorkerId();
        }
        else
        {
            workerbeingViewedId = session.getWorkerProfileToViewId();
        }

        // Stored before fetching because fetchTimesheetSegments reads the job id from
        // todayTimesheet.
        this.todayTimesheet = timesheet;
        taskNameTv.setText(timesheet.getJob().getTitle());
        roleTv.setText(String.format("Company: %s",
                timesheet.getJob().getBusinessName()));
        // Passing true lets a cached session copy replace the GET request. On the cached path the
        // views are filled right here, before the listeners below are attached; on the network
        // path they fill when the response arrives.
        fetchTimesheetSegments(true);
        setupTodaysTimeSheet(timesheet);
    }

    private void setupTodaysTimeSheet(final TimeSheet timeSheet)
    {
        // Tapping the card acts only for a logged-in worker. It stores this job and the worker's
        // own profile in the session, clears the business being viewed, and opens the shared main
        // activity on the job timesheets screen.
        wholeLayout.setOnClickListener(new IbuildClickListener(this, wholeLayout)
        {
            @Override
            public void Click(View v)
            {
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)
                {
                    session.setJobBeingViewed_NAME((timeSheet.getJob().getTitle()));
                    session.setJobBeingViewed_ID((timeSheet.getJob().getId()));
                    session.setUserProfileToViewId(session.getUserId());
                    session.setUserProfileToViewName(session.getFullname());
                    session.setBusinessBeingViewedId(null);
                    session.setJobBeingViewed_NAME(timeSheet.getJob().getTitle());

                    Intent it = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(it, ExtrasTag.name, ActivityName.JOB_TIMESHEETS_VIEW_ACTIVITY_NAME);
                    Utils.startActivity(mContext, it);
                }
            }
        });

        clockBtn.setOnClickListener(new IbuildClickListener(this, clockBtn)
        {
            @Override
            public void Click(View v)
            {
                // Only contractors can clock from the card; for other user types the tap does
                // nothing. The choice comes from the button's current label, which
                // setUpStartingViews or the clock responses set.
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor)
                {
                    String textInButton = clockBtn.getText().toString();
                    isClockedIn = false;

                    // A label of "start job" or "clock in" leads to the clock-in dialog; any other
                    // label, such as "clock out", is taken to mean the worker is clocked in.
                    if (textInButton.equals(mContext.getString(R.string.start_job)))
                    {
                        isClockedIn = false;
                    }
                    else
                    {
                        isClockedIn = !textInButton.equals(mContext.getString(R.string.clock_in));
                    }


                    if (isClockedIn)
                    {
                        clockOutConfirmation();
                    }
                    else
                    {
                        clockInConfirmation();
                    }
                }
            }
        });

        pauseResumeBtn.setOnClickListener(new IbuildClickListener(this, pauseResumeBtn)
        {
            @Override
            public void Click(View v)
            {
                // Resuming clocks in again and adds the length of the pause to the stored delay,
                // so a pause from 10:00 to 10:15 adds 900000 ms. Pausing clocks out and records
                // the pause start in the session for that later sum.
                if (isPaused)
                {
                    submitClockIn();
                    resume();
                    long timesheetDelay = session.getTimesheetDelay();
                    timesheetDelay += getDifference(session.getTimesheetPauseTime(), new Date());
                    session.setTimesheetDelay(timesheetDelay);
                    session.saveTimesheetPauseTime(null);
                }
                else
                {
                    submitClockOut();
                    pause();
                    session.saveTimesheetPauseTime(new Date());
                }
            }
        });
    }

    private void clockInConfirmation()
    {
        // While the shared main activity is visible, its stored context hosts the dialog;
        // otherwise the holder's context does. A null context stops here with an error toast and
        // no dialog.
        final Context cx = AppController.issharedActivityVisible() ? SharedMainActivity.mContext : mContext;
        if (cx == null)
        {
            Utils.toast(mContext, R.string.error_encountered_please_try_again);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(cx);

        // Set the alert dialog title
        builder.setTitle(mContext.getString(R.string.clock_in))

                .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_clock_in_this_worker_))

                // Set other dialog properties
                .setCancelable(true)

                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(R.string.clock_in, (dialog, which) -> {
                    // Only the positive button submits; cancelling or dismissing the dialog sends
                    // nothing.
                    submitClockIn();
                });

        // Create the Alert dialog
        AlertDialog alertDialog = builder.create();

        // Show the Alert Dialog box
        alertDialog.show();
    }

    private void clockOutConfirmation()
    {
        // Unlike the clock-in dialog, this one is always built on the holder's own context.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Set the alert dialog title
        builder.setTitle(mContext.getString(R.string.clock_out))

                .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_clock_out_this_worker_))

                // Set other dialog properties
                .setCancelable(true)

                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(R.string.clock_out, (dialog, which) -> {
                    // Confirming sends the clock-out PUT; the button label changes only after the
                    // server replies.
                    submitClockOut();
                });

        // Create the Alert dialog
        AlertDialog alertDialog = builder.create();

        // Show the Alert Dialog box
        alertDialog.show();
    }

    /**
     * Returns the card to the clocked-out look: clock-in label in white on purple, clock button
     * shown and pause/resume hidden.
     */
    private void clockedOut()
    {
        clockBtn.setText(R.string.clock_in);
        clockBtn.setTextColor(ContextCompat.getColor(
                itemView.getContext(),
                R.color.color_white));
        clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);

        clockBtn.setVisibility(View.VISIBLE);
        pauseResumeBtn.setVisibility(View.GONE);
    }

    /**
     * While paused, the button offers resume in white on purple; resume restores the pause label
     * in the black-on-blue-outline style.
     */
    private void pause()
    {
        pauseResumeBtn.setText(R.string.resume);
        pauseResumeBtn.setTextColor(ContextCompat.getColor(
                itemView.getContext(),
                R.color.color_white));
        pauseResumeBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
    }

    private void resume()
    {
        pauseResumeBtn.setText(R.string.pause);
        pauseResumeBtn.setTextColor(ContextCompat.getColor(
                itemView.getContext(),
                R.color.black));
        pauseResumeBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round);
    }

    /**
     * Milliseconds from start to end, negative if end comes first; for example 09:00:00 to
     * 09:01:30 gives 90000.
     */
    private long getDifference(Date startDate, Date endDate) {
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();
        return different;
    }

    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Function for calculating the time elapsed in seconds,
            // minutes and hours
            if (!isPaused)
            {
                long timeElapsedTillPause = getDifference(session.getTimesheetClockInTime(), new Date());
                long updatedTime = timeElapsedTillPause - session.getTimesheetDelay();
                formatDate(updatedTime);
                pauseResumeBtn.setVisibility(View.GONE);
                clockBtn.setText(R.string.clock_out);
                clockBtn.setTextColor(ContextCompat.getColor(
                        itemView.getContext(),
                        R.color.black));
                clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round);
            }
        }
    };

    private void formatDate(long milliSeconds)
    {
        long seconds = (milliSeconds / 1000);
        long minutes = (milliSeconds / (60 * 1000));
        long hours = (milliSeconds / (3600 * 1000));

        if (hours > 0)
        {
            if (hours > 11)
            {
                session.saveTimesheetClockInTime(null);
                session.setTimesheetDelay(0);
                session.saveTimesheetClockInTime(new Date());
                clockedOut();
            }
            else
            {
                hoursTv.setText(String.format(AppConfig.locale(), "%d hrs", hours));
            }
        }
        else if (minutes > 0)
        {
            hoursTv.setText(String.format(AppConfig.locale(), "%d min", minutes));
        }
        else
        {
            hoursTv.setText(String.format(AppConfig.locale(), "%d sec", seconds));
        }
    }

    /**
     * The body carries the job id, the user id and the last known location under the keys latitude
     * and longitude. A JSON error while building it is reported, and the request is still sent
     * with whatever was filled in.
     */
    private void submitClockIn()
    {
        pDialog.show();
        pDialog.setTitle(mContext.getString(R.string.clocking_worker_in___));

        String url = AppConfig.TIMESHEETS_URL();

        final JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("job_id", todayTimesheet.getJob().getId());

            // A logged-in worker clocks in as themselves; any other user clocks in the worker
            // being viewed.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)
            {
                jsonObject.put("user_id", session.getUserId());
            }
            else
            {
                jsonObject.put("user_id", workerbeingViewedId);
            }
            session.addUserLastKnownLocation(jsonObject, "latitude", "longitude");
        } catch (Exception e)
        {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, jsonObject);
        }

        Utils.LogI("DATA CLOCKIN", jsonObject);
        Utils.LogI("URL CLOCKIN", url);
        IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, jsonObject,
                response ->
                {
                    // The status-changed flag is set in the session on every reply, good or not,
                    // before the result is checked.
                    session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(true);
                    pDialog.dismiss();

                    Utils.LogD("clockin response", response);
                    try
                    {
                        Utils.LogI("RESPONSE", response);
                        // On success the button switches to the clock-out style at once, and the
                        // sheets reload from the network so hours and segments match the server;
                        // false skips the session cache. Otherwise the server's message is shown
                        // as a toast.
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext()))
                        {
                            clockBtn.setText(R.string.clock_out);
                            clockBtn.setTextColor(ContextCompat.getColor(
                                    itemView.getContext(),
                                    R.color.black));
                            clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round);
                            fetchTimesheetSegments(false);
                        }
                        else
                        {
                            Utils.toast(itemView.getContext(), response.getString("message"));
                        }
                    } catch (Exception e)
                    {
                        // Failures while reading this reply are rethrown as runtime exceptions,
                        // whereas clock-out reports them and carries on.
                        throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response));
                    }
                }
                , new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                pDialog.dismiss();
                ExceptionHandler.handleAndContinue(error, this, url, jsonObject);
                Utils.toast(itemView.getContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
            }
        })
        {

            @Override
            public Map<String, String> getHeaders()
            {
                // Headers come from AppConfig for the current session user, as in the other two
                // requests.
                return AppConfig.getHeadersForJsonUSER(session, CurrentTimeSheetViewHolder.this);
            }

        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "placing_order");
    }

    /**
     * Each array element holds a day_start date and a timesheets array of segments. Only the first
     * element can become today's sheet, and only when its day_start falls on today.
     */
    private void handleTimeSheetResponseInternal(JSONArray responseArray)
    {
        Date todayDate = getTodayDate();
        TimeSheet someTimeSheet = null;

        try
        {
            // Starts as an empty sheet dated today, which is what the views show when the array is
            // empty or its first day is not today.
            someTimeSheet = new TimeSheet(todayDate, todayTimesheet.getJob());

            for (int ts = 0; ts < responseArray.length(); ts++)
            {
                JSONObject json = responseArray.getJSONObject(ts);

                // day_start is cut back to the start of its day so that withinDay compares whole
                // days.
                Date dayStart = Utils.beginningOfDay(Utils.getDate(json, "day_start"));

                boolean timesheetIsForCurrentDay = Utils.withinDay(todayDate, dayStart);

                TimeSheet ts2ForStoringOnAlltimesTimesheetArray = new TimeSheet(dayStart, todayTimesheet.getJob());
                if (ts == 0 && timesheetIsForCurrentDay)
                {
                    someTimeSheet = new TimeSheet(dayStart, todayTimesheet.getJob());
                }

                List<TimeSheetSegment> segments = new ArrayList<>();

                JSONArray segmentsArray = json.getJSONArray("timesheets");
                for (int s = 0; s < segmentsArray.length(); s++)
                {
                    JSONObject o = segmentsArray.getJSONObject(s);
                    TimeSheetSegment segment = TimeSheetSegment.fromJson(o);
                    Utils.LogI("ADDING SEGMENT==> ", o.getString("clock_in_time"));
                    segments.add(segment);
                }

                // Only index 0 is checked against today, so a current-day entry at a later index
                // goes into the all-days list but not into today's sheet.
                if (ts == 0)
                {
                    if (timesheetIsForCurrentDay)
                    {
                        someTimeSheet.setTimeSheetSegments(segments);
                        someTimeSheet.setJob(todayTimesheet.getJob());
                        todayTimesheet = someTimeSheet;
                    }
                    else
                    {
                        // The first day is not today, so today's sheet gets null segments, which
                        // setUpStartingViews shows as clocked out.
                        someTimeSheet.setTimeSheetSegments(null);
                        someTimeSheet.setJob(todayTimesheet.getJob());
                        todayTimesheet = someTimeSheet;
                    }
                }
                // Every day, today's included, is appended with its segments, so today's hours
                // also count toward hours so far. For example, today with 2 segments and yesterday
                // with 3 give a today's sheet of 2 segments and a list of 2 sheets.
                ts2ForStoringOnAlltimesTimesheetArray.setTimeSheetSegments(segments);
                allTimeTimesheets.add(ts2ForStoringOnAlltimesTimesheetArray);

                if (ts == 0 && timesheetIsForCurrentDay)
                {
                    // When the first day is today the views are built early here, and they are
                    // built again after the loop once every day is in the list; that final call's
                    // totals include all days.
                    setUpStartingViews(someTimeSheet);
                }
            }

            // This also runs for an empty array, leaving an empty today's sheet and an empty list,
            // which shows the not-started state.
            setUpStartingViews(someTimeSheet);
        } catch (Exception e)
        {
            // Any JSON error stops the loop and is rethrown as a runtime exception with the array
            // and the partly built sheet attached.
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, responseArray, someTimeSheet, responseArray));
        }
    }

    private void handleTimeSheetResponse(JSONObject response)
    {
        JSONArray responseArray = null;

        try
        {
            Utils.LogI("RESPONSE", response);

            int statusCode = Utils.getStatusCode(response);

            // Cleared before the status check, so a non-success status also empties the stored
            // days, though the views are not redrawn here.
            allTimeTimesheets.clear();
            // Both 200 and 201 count as success; when joGet returns null for data, nothing further
            // happens.
            if (statusCode == 200 || statusCode == 201)
            {
                responseArray = Utils.joGet(response, "data", JSONArray.class);
                if (responseArray != null)
                {
                    handleTimeSheetResponseInternal(responseArray);
                }
            }
            else
            {
                // Any other status shows the server's status_message as a toast.
                Utils.toast(itemView.getContext(), response.getString("status_message"));
            }
        } catch (Exception e)
        {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response, null, responseArray));
        }
    }

    private void fetchTimesheetSegments(final Boolean updateEverything)
    {
        ID.Job curr_jobId = todayTimesheet.getJob().getId();

        // On a full update, cached specs in the session take the place of the network call. When
        // the cache exists but has no entry under this job id, nothing is fetched and the views
        // keep their current text.
        JSONObject allworkertimesheets = session.getAllWorkerTimesheetSpecs();
        if (updateEverything && allworkertimesheets != null)
        {
            JSONArray responseArray = Utils.joGet(allworkertimesheets, curr_jobId.toString(), JSONArray.class);
            if (responseArray != null)
            {
                allTimeTimesheets.clear();
                handleTimeSheetResponseInternal(responseArray);
            }
        }
        else
        {
            // Non-worker users fetch the viewed worker's sheets, and a logged-in worker's own id
            // replaces it below. Both ids travel in the query string, so the request body stays an
            // empty object.
            String url = AppConfig.TIMESHEETS_URL() + "/?user_id=" + workerbeingViewedId + "&job_id=" + curr_jobId;
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)
            {
                url = AppConfig.TIMESHEETS_URL() + "/?user_id=" + session.getUserId() + "&job_id=" + curr_jobId;
            }

            final JSONObject jsonObject = new JSONObject();
            IbuildJsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.GET,
                    url, jsonObject, response ->
            {
                Utils.LogD("response", response);
                handleTimeSheetResponse(response);
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // updateEverything is also passed on for error reporting.
                    ExceptionHandler.handleAndContinue(error, this, updateEverything, jsonObject);
                    Utils.toast(itemView.getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
                }
            })
            {

                @Override
                public Map<String, String> getHeaders()
                {
                    return AppConfig.getHeadersForJsonUSER(session, CurrentTimeSheetViewHolder.this);
                }
            };
            // Volley's DefaultRetryPolicy is given a 0 ms initial timeout, one retry and a backoff
            // multiplier of 1, the same as the clock requests.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
            AppController.getInstance().addToRequestQueue(jsonReq, "fetch_timesheets");
        }
    }

    private void submitClockOut()
    {
        // Clocking out needs at least one segment id on today's sheet; without one, only an error
        // toast is shown and nothing is sent.
        if (!todayTimesheet.getSegmentIds().isEmpty())
        {
            pDialog.show();
            pDialog.setTitle(mContext.getString(R.string.clocking_worker_out___));

            // The first segment id names the segment to close, forming a path like the timesheets
            // URL followed by /42/clockout; the PUT body is empty.
            String url = AppConfig.TIMESHEETS_URL() + "/" + todayTimesheet.getSegmentIds().get(0) + "/clockout";

            final JSONObject jsonObject = new JSONObject();

            IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.PUT,
                    url, jsonObject, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    JSONObject obj = null;
                    Integer response_code = null;
                    pDialog.dismiss();
                    Utils.LogD("response", response);
                    session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(true);

                    try
                    {
                        Utils.LogI("RESPONSE", response);
                        obj = new JSONObject(response.toString());
                        response_code = Utils.getStatusCode(obj);
                        // The server's message is shown as a toast before the success check, so it
                        // appears on success and on failure alike.
                        Utils.toast(itemView.getContext(), obj.getString("message"));
                        // On success the button returns to the white-on-purple clock-in style, and
                        // the sheets reload from the network, replacing todayTimesheet and its
                        // segment ids.
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext()))
                        {
                            clockBtn.setText(R.string.clock_in);
                            clockBtn.setTextColor(ContextCompat.getColor(
                                    itemView.getContext(),
                                    R.color.color_white));
                            clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
                            fetchTimesheetSegments(false);
                        }
                    }
                    catch (Exception e)
                    {
                        // Reading failures are reported with the request and response attached,
                        // and the handler continues, leaving the button as it was.
                        ExceptionHandler.handleAndContinue(e, this, url, jsonObject, response, obj, response_code);
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    pDialog.dismiss();
                    ExceptionHandler.handleAndContinue(error, this, url, jsonObject);
                    Utils.toast(itemView.getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));

                }
            })
            {

                @Override
                public Map<String, String> getHeaders()
                {
                    return AppConfig.getHeadersForJsonUSER(session, CurrentTimeSheetViewHolder.this);
                }

            };
            // Same retry settings as the other requests; unlike them, this request is queued
            // without a tag.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq);
        }
        else
        {
            Utils.toast(mContext, R.string.error_clocking_out___);
        }
    }
}
