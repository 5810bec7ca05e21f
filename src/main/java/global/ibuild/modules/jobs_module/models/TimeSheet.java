/*
 * Groups a user's clock-in/clock-out segments for one date, optionally with job, user, skill and
 * pay amounts, and derives hour totals from them. Open segments, those with no clock-out date, are
 * found and replaced in place. Duration totals sum each segment's getTotalDuration, filtered by
 * its approved and validated flags. The constructors fill different subsets of fields; anything a
 * constructor does not set stays null or false, while the segment and id lists start empty.
 */
package global.ibuild.modules.jobs_module.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.LumpsumJobStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.UserModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSheet
{
    @Expose
    private ID.User user_id;

    /**
     * Gson reads this list from either timesheets or timeSheetSegments and writes it as
     * timesheets.
     */
    @Expose
    @SerializedName(value = "timesheets", alternate = "timeSheetSegments")
    private List<TimeSheetSegment> timeSheetSegments = new ArrayList<>();

    private String hours,task,role;
    private Date date;
    private Jobs_Model job;
    private UserModel user;
    private Skills_Model skill;
    private boolean bulkApproved;

    private CurrencyQuantity totalPay,paid;


    /**
     * Rebuilt on each getSegmentIds call rather than kept in step with the segment list.
     */
    private List<ID.Timesheet > segmentIds = new ArrayList<>();

    public TimeSheet(ID.User user_id, Date date) {
        this.user_id = user_id;
        this.date = date;
    }

    public TimeSheet(String task, String role) {
        this.task = task;
        this.role = role;
    }

    public TimeSheet(String task, String role, Date date, String hours) {
        this.task = task;
        this.role = role;
        this.date = date;
        this.hours = hours;
    }

    public TimeSheet(Date date, Jobs_Model job)
    {
        this.date = date;
        this.job = job;
    }

    public TimeSheet(Date date, String hours, Jobs_Model job)
    {
        this.date = date;
        this.hours = hours;
        this.job = job;
    }

    public ID.User getUser_id() {
        return user_id;
    }

    public void setUser_id(ID.User user_id) {
        this.user_id = user_id;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Date getDate()
    {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public Jobs_Model getJob() {
        return job;
    }

    public void setJob(Jobs_Model job) {
        this.job = job;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user)
    {
        this.user = user;
    }

    public Skills_Model getSkill() {
        return skill;
    }

    public void setSkill(Skills_Model skill) {
        this.skill = skill;
    }



    public List<TimeSheetSegment> getTimeSheetSegments() {
        return timeSheetSegments;
    }

    public void setTimeSheetSegments(List<TimeSheetSegment> timeSheetSegments) {
        this.timeSheetSegments = timeSheetSegments;
    }

    /**
     * Returns the first segment with no clock-out date, or null when every segment is closed or
     * the list is empty.
     */
    public TimeSheetSegment getActiveTimeSheetSegment()
    {
        for( TimeSheetSegment segment : timeSheetSegments )
        {
            if(segment.getClockOutDateTime() == null)
                return segment;
        }
        return null;
    }

    /**
     * Uses the same test as getActiveTimeSheetSegment: it returns the first segment lacking a
     * clock-out date, or null if there is none.
     */
    public TimeSheetSegment getLastClockedTimeSheet() {

        for( TimeSheetSegment segment : timeSheetSegments )
        {
            if(segment.getClockOutDateTime() == null)
                return segment;
        }
        return null;
    }


    /**
     * Replaces only the first open segment with the given one; if none is open, the list is left
     * unchanged and the argument is dropped.
     */
    public void updateActiveSegment(TimeSheetSegment timeSheetSegment) {

        for (int i = 0; i < timeSheetSegments.size() ; i++ )
        {
            if(timeSheetSegments.get(i).getClockOutDateTime() == null)
            {
                timeSheetSegments.set(i, timeSheetSegment);
                break;
            }

        }

    }

    /**
     * Replaces the first segment whose id ID.Timesheet.is matches against the given segment's id;
     * with no match nothing changes.
     */
    public void updateSegment(TimeSheetSegment timeSheetSegment) {

        for (int i = 0; i < timeSheetSegments.size() ; i++ )
        {
            if(ID.Timesheet.is( timeSheetSegments.get(i).getId(), timeSheetSegment.getId() ) )
            {
                timeSheetSegments.set(i, timeSheetSegment);
                break;
            }

        }

    }

    public boolean isBulkApproved()
    {
        return bulkApproved;
    }

    public void setBulkApproved(boolean bulkApproved)
    {
        this.bulkApproved = bulkApproved;
    }

    /**
     * Open segments add 0, since a segment reports 0 hours without a clock-out. Example: closed
     * segments of 1.5 h approved and 2.0 h unapproved give 2.0 with exceptApproved true and 3.5
     * with false.
     */
    public double getTotalDuration( boolean exceptApproved )
    {
        double totalDuration = 0;

        for(TimeSheetSegment segment : getTimeSheetSegments())
        {
            if(exceptApproved)
            {
                if(segment.isApproved() == false)
                    totalDuration += segment.getTotalDuration();
            }
            else
            {
                totalDuration += segment.getTotalDuration();
            }
        }

        return totalDuration;
    }

    /**
     * Here approved counts as paid, so only approved segments are summed; with the example above
     * this gives 1.5.
     */
    public double getTotalDurationForPaidSegments()
    {
        double totalDuration = 0;

        for(TimeSheetSegment segment :  getTimeSheetSegments())
        {
            if(segment.isApproved())
                totalDuration += segment.getTotalDuration();
        }

        return totalDuration;
    }

    public double getTotalDurationForAllSegments()
    {

        double totalDuration = 0;

        for(TimeSheetSegment segment :  getTimeSheetSegments())
        {
            totalDuration += segment.getTotalDuration();
        }

        return totalDuration;

    }

    /**
     * Payable means validated, whether or not the segment is approved.
     */
    public double getTotalDurationForPayableSegments()
    {
        double totalDuration = 0;

        for(TimeSheetSegment segment : getTimeSheetSegments())
        {
            if(segment.isValidated())
                totalDuration += segment.getTotalDuration();
        }

        return totalDuration;
    }

    /**
     * Sums segments that are validated but not approved.
     */
    public double getTotalDurationForPayableSegmentsWithoutApprovedSegments()
    {
        double totalDuration = 0;

        for(TimeSheetSegment segment : getTimeSheetSegments())
        {
            if(segment.isApproved() == false && segment.isValidated() )
                totalDuration += segment.getTotalDuration();
        }

        return totalDuration;
    }

    /**
     * Returns true unless some segment is neither approved nor validated and has a lumpsum status
     * other than completed, which includes a null status. An empty list gives true. Example: one
     * unapproved, unvalidated segment with a null status gives false.
     */
    public Boolean getLumpusmPaymentForCompletedStatus()
    {
        Boolean flag = true;

        for(TimeSheetSegment segment : getTimeSheetSegments())
        {

            if((segment.isApproved() == false && segment.isValidated() == false) && segment.getLumpsumWorkCompletionStatus() != LumpsumJobStatus.completed )
            {
                flag = false;
                break ;
            }


        }

        return flag;
    }

    public CurrencyQuantity getTotalPay() {
        return totalPay;
    }

    public void setTotalPay(CurrencyQuantity totalPay) {
        this.totalPay = totalPay;
    }

    public CurrencyQuantity getPaid() {
        return paid;
    }

    public void setPaid(CurrencyQuantity pay) {
        this.paid = pay;
    }

    private double roundThreeDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.###");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Replaces segmentIds with a fresh list on each call, one entry per segment in order, null ids
     * included; a null segment list gives an empty list.
     */
    public List<ID.Timesheet> getSegmentIds()
    {
        segmentIds = new ArrayList<>();
        if(timeSheetSegments != null)
        {
            for ( TimeSheetSegment segment : timeSheetSegments )
            {
                segmentIds.add(segment.getId());
            }
        }

        return segmentIds;
    }

    @Override
    public String toString() {
        return "TimeSheet{" +
                "user_id='" + user_id + '\'' +
                ", timeSheetSegments=" + timeSheetSegments +
                '}';
    }
}
