/*
 * Fills a RecyclerView with one read-only row per TimeSheetSegment of a job, showing the date, the
 * hours clocked, a pay-rate control and a coloured validation status. onBindViewHolder uses the
 * job's payment scheme to pick one of three controls: a lumpsum status spinner, a days spinner or
 * a text field. It pre-fills that control through the helper methods, then disables all of them.
 * Daily and hourly values prefer validated hours over the recorded duration. For piecework, the
 * unit's display name is looked up by re-parsing the JSON list kept in the session on every bind.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.LumpsumJobStatus;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.models.Piecework;
import global.ibuild.modules.timesheets_module.ui.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class WorkerTimesheetAdapter extends RecyclerView.Adapter<WorkerTimesheetAdapter.WorkerTimesheetViewHolder> {

    /**
     * The list is held exactly as passed, not copied, and getTimeSheetSegments hands back that
     * same list.
     */
    private List<TimeSheetSegment> timeSheetSegments;
    private LayoutInflater inflater;
    private Context context;
    private Jobs_Model jobsModel;
    private SessionManager session;
    private WorkerTimeSheetInterface mListener;

    /**
     * Constructor
     *
     * @param context           context
     * @param timeSheetSegments segments to display
     * @param jobsModel         job the segments belong to
     * @param mListener         listener for timesheet edits
     */
    public WorkerTimesheetAdapter(Context context, List<TimeSheetSegment> timeSheetSegments, Jobs_Model jobsModel, WorkerTimeSheetInterface mListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.timeSheetSegments = timeSheetSegments;
        this.jobsModel = jobsModel;
        session = SessionManager.session();
        this.mListener = mListener;
    }

    public List<TimeSheetSegment> getTimeSheetSegments() {
        return timeSheetSegments;
    }

    @Override
    public WorkerTimesheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_worker_timesheets, parent, false);
        return new WorkerTimesheetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WorkerTimesheetAdapter.WorkerTimesheetViewHolder holder, final int position) {
        final TimeSheetSegment segmentDate = timeSheetSegments.get(position);

        holder.timeSegmentDate.setText(segmentDate.getDate().toString());
        DateUtil dateUtil = new DateUtil();

        holder.timeSegmentDate.setText(dateUtil.getTimeSheetDate(context, segmentDate.getDate()));
        // Validated hours are shown when present; otherwise the segment's total duration is used,
        // with one decimal place.
        holder.hoursClocked.setText(context.getString(R.string.hours_clocked_with_args,
                AppConfig.format("%.1f", (segmentDate.getValidatedHours() != null ? segmentDate.getValidatedHours() : segmentDate.getTotalDuration()))));

        // With a null job no branch runs, so the controls keep whatever visibility the layout or a
        // previously bound recycled row left them with.
        if (jobsModel != null) {
            if (jobsModel.getPayment_scheme() == PaymentScheme.lumpsum) {
                holder.jobPayRateScheme.setText(context.getString(R.string.status_label));
                holder.lumpsumPayRate.setVisibility(VISIBLE);

                //pre-select lumpsum value
                holder.lumpsumPayRate.setSelection(setPreSelectedLumpsumStatus(segmentDate));

                holder.daysPayRate.setVisibility(GONE);
                holder.lumpsumPayRate.setVisibility(VISIBLE);
                holder.jobPayRate.setVisibility(GONE);

            } else if (jobsModel.getPayment_scheme() == PaymentScheme.daily) {
                holder.jobPayRateScheme.setText(context.getString(R.string.days_scheme));
                holder.lumpsumPayRate.setVisibility(GONE);

                holder.daysPayRate.setVisibility(VISIBLE);
                holder.lumpsumPayRate.setVisibility(GONE);
                holder.jobPayRate.setVisibility(GONE);

                //pre-select daily value
                holder.daysPayRate.setSelection(setPreSelectedTimeForDailyScheme(jobsModel.getHours_per_day(), segmentDate));

            } else if (jobsModel.getPayment_scheme() == PaymentScheme.hourly) {
                holder.jobPayRateScheme.setText(context.getString(R.string.hours));
                holder.lumpsumPayRate.setVisibility(GONE);
                holder.daysPayRate.setVisibility(GONE);
                holder.lumpsumPayRate.setVisibility(GONE);
                holder.jobPayRate.setVisibility(VISIBLE);

                //pre-select hourly value
                setPreSelectedTimeForHourlyScheme(holder, segmentDate);
            } else if (jobsModel.getPayment_scheme() == PaymentScheme.piecework) {
                // The label is the name of the job's piecework unit from the session list, or an
                // empty string when no unit's id matches.
                holder.jobPayRateScheme.setText(getPieceWorkName(jobsModel.getPiecework_unit_id()));
                holder.lumpsumPayRate.setVisibility(GONE);
                holder.daysPayRate.setVisibility(GONE);
                holder.lumpsumPayRate.setVisibility(GONE);
                holder.jobPayRate.setVisibility(VISIBLE);

                //show number of lots delivered
                setNumberOfLotsCompleted(holder, segmentDate);
            }
        }

        // Whatever the scheme, all three controls end up disabled, so the values filled in above
        // are display-only.
        disablePayRate(holder.jobPayRate);
        holder.daysPayRate.setEnabled(false);
        holder.lumpsumPayRate.setEnabled(false);

        // The status text is wrapped in HTML font tags so that Html.fromHtml renders validated
        // rows in green and the rest in red.
        String textColorIsValidated = "<font color='#128D1B'>" + context.getString(R.string.validated) + "</font>";
        String textColorNotValidated = "<font color='#F71707'>" + context.getString(R.string.timesheet_not_validated) + "</font>";

        holder.validationStatus.setText(segmentDate.isValidated() ? Html.fromHtml(textColorIsValidated) : Html.fromHtml(textColorNotValidated));
    }

    /**
     * Disabling alone is not relied on: clearing focusability, the cursor and the key listener
     * also stops the field from taking focus or keyboard input.
     */
    private void disablePayRate(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
    }

    /**
     * Returns true when the clock-in falls on a different calendar day from today, comparing
     * start-of-day dates in the default time zone. For example, a clock-in at 23:00 yesterday
     * gives true, and one at 01:00 today gives false.
     */
    private Boolean disableEditingPastLumpsumTimeSheet(TimeSheetSegment lumpsumTimeSheetSegment) {
        Date clockInDate = Utils.beginningOfDay(lumpsumTimeSheetSegment.getClockInDateTime(), Utils.getDefaultTimeZone());
        Date todaysDate = Utils.beginningOfDay(Calendar.getInstance().getTime(), Utils.getDefaultTimeZone());
        return (todaysDate.compareTo(clockInDate) != 0);
    }

    @Override
    public int getItemCount() {
        return timeSheetSegments.size();
    }

    /**
     * Callback through which a row asks its host to edit a timesheet. It is stored by the
     * constructor as mListener.
     */
    public interface WorkerTimeSheetInterface {
        void editTimeSheet(int jobId, Jobs_Model jobsModel, int worker_Id, String clockIn, boolean validated);
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only updates them.
     */
    public class WorkerTimesheetViewHolder extends RecyclerView.ViewHolder {

        TextView timeSegmentDate;
        LinearLayout clockedTimeButton;
        TextView hoursClocked, validationStatus, jobPayRateScheme;
        Spinner lumpsumPayRate, daysPayRate;
        EditText jobPayRate;

        public WorkerTimesheetViewHolder(final View view) {
            super(view);
            timeSegmentDate = view.findViewById(R.id.timeSegmentDate);
            hoursClocked = view.findViewById(R.id.hoursClocked);
            jobPayRateScheme = view.findViewById(R.id.job_pay_rate_scheme);
            lumpsumPayRate = view.findViewById(R.id.lumpsum_pay_rate);
            daysPayRate = view.findViewById(R.id.days_pay_rate);
            jobPayRate = view.findViewById(R.id.job_pay_rate);
            validationStatus = view.findViewById(R.id.validation_status);
            clockedTimeButton = view.findViewById(R.id.button);
            validationStatus = view.findViewById(R.id.validationStatus);
        }
    }

    /**
     * Without a stored status the index is derived from the clock times: both clock-in and
     * clock-out give 2, clock-in alone gives 1, and anything else gives 0. A stored in_progress
     * gives 1, completed gives 2, and any other status gives 0.
     */
    private int setPreSelectedLumpsumStatus(final TimeSheetSegment timeSheetSegment) {
        int returnSelectedValue = 0;

        if (timeSheetSegment.getLumpsumWorkCompletionStatus() == null) {
            if (timeSheetSegment.getClockInDateTime() != null && timeSheetSegment.getClockOutDateTime() != null) {
                returnSelectedValue = 2;
            } else if (timeSheetSegment.getClockInDateTime() != null && timeSheetSegment.getClockOutDateTime() == null) {
                returnSelectedValue = 1;
            } else {
                returnSelectedValue = 0;
            }
        } else {
            if (timeSheetSegment.getLumpsumWorkCompletionStatus() == LumpsumJobStatus.in_progress) {
                returnSelectedValue = 1;
            } else if (timeSheetSegment.getLumpsumWorkCompletionStatus() == LumpsumJobStatus.completed) {
                returnSelectedValue = 2;
            } else {
                returnSelectedValue = 0;
            }
        }

        return returnSelectedValue;
    }

    private void setPreSelectedTimeForHourlyScheme(final WorkerTimesheetViewHolder holder, final TimeSheetSegment timeSheetSegment) {
        // For example, with validated hours null or 0 and a duration of 3.5, the field shows 3.5;
        // with validated hours 6, it shows 6.0 whatever the duration.
        double duration = Double.valueOf(timeSheetSegment.getTotalDuration());
        Integer value = timeSheetSegment.getValidatedHours() == null ? 0 : timeSheetSegment.getValidatedHours();
        String valueToBeDisplayed = AppConfig.format("%.1f", value > 0 ? value : duration);
        holder.jobPayRate.setText(valueToBeDisplayed);
    }

    /**
     * Validated hours of 0 count the same as none and fall back to the duration. For example, with
     * no validated hours, a duration of 5 and 8 hours per day, determineDayToBeSelected(5, 8)
     * gives index 2.
     */
    private int setPreSelectedTimeForDailyScheme(Double hours_per_day, final TimeSheetSegment timeSheetSegment) {
        double duration = Double.valueOf(timeSheetSegment.getTotalDuration());
        int returnValue = 0;

        Integer value = timeSheetSegment.getValidatedHours() == null ? 0 : timeSheetSegment.getValidatedHours();

        if (value == 0) {
            returnValue = determineDayToBeSelected(duration, hours_per_day);
        } else {
            returnValue = determineDayToBeSelected(value, hours_per_day);
        }
        return returnValue;
    }

    /**
     * Maps hours onto a spinner index against hours_per_day, which must not be null because it is
     * unboxed for the division. With 8 hours per day: over 0 up to 2 gives 1, over 2 and under 8
     * gives 2, and 8 or more gives 3. Any other value gives 0.
     */
    private int determineDayToBeSelected(double duration, Double hours_per_day) {
        int returnValue = 0;

        // When hours_per_day is 0 the quarter is also 0, so every positive duration skips the
        // first two branches and gets 3. A NaN duration fails every comparison and gets 0.
        double oneQuarterHourPerDay = hours_per_day / 4;
        double threeQuarterHourPerDays = hours_per_day;

        if (duration > 0 && duration <= oneQuarterHourPerDay)
            returnValue = 1;
        else if (duration > oneQuarterHourPerDay && duration < threeQuarterHourPerDays)
            returnValue = 2;
        else if (duration >= threeQuarterHourPerDays)
            returnValue = 3;
        else {
            returnValue = 0;
        }

        return returnValue;
    }

    private void setNumberOfLotsCompleted(final WorkerTimesheetViewHolder holder, final TimeSheetSegment timeSheetSegment) {
        // A null count is shown as "0"; any other value is shown in its string form.
        String valueToBeDisplayed = timeSheetSegment.getNumberOfLotsDelivered() == null ? "0" : timeSheetSegment.getNumberOfLotsDelivered() + "";
        holder.jobPayRate.setText(valueToBeDisplayed);
    }

    /**
     * Returns the name of the first unit whose id equals the argument. The whole list is parsed
     * again from the session on every call, so the cost grows with the number of units.
     */
    private String getPieceWorkName(ID.PieceworkUnit pieceworkUnitNameId) {
        List<Piecework> data = getSupportedPieceWorkUnits();
        for (Piecework item : data) {
            if (item.getId().equals(pieceworkUnitNameId))
                return item.getName();
        }
        return "";
    }

    /**
     * Builds Piecework objects from the "data" array of the session's JSON. If parsing throws
     * part-way, the loop stops and the units parsed so far are still returned.
     */
    private List<Piecework> getSupportedPieceWorkUnits() {
        List<Piecework> data = new ArrayList<>();

        JSONObject jsonObject = session.getPieceWorkUnits();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            JSONObject object;

            for (int i = 0; i < jsonArray.length(); i++) {
                object = jsonArray.getJSONObject(i);
                data.add(Piecework.fromJson(object));
            }
        } catch (JSONException e) {
            // The JSONException is passed to ExceptionHandler together with the JSON that failed,
            // unless Utils.unattached returns true for it, and the method carries on either way.
            if (!Utils.unattached(e))
                ExceptionHandler.handleAndContinue(e, context, this, jsonObject);
        }
        return data;
    }
}
