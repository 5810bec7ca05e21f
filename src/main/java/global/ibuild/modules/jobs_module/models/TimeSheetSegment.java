/*
 * Represents one clock-in/clock-out interval of a timesheet, with approval and validation flags,
 * lumpsum delivery data and location. fromJson fills every field declared here except job from a
 * JSON object through the Utils getters, and the Gson annotations give the wire names for the same
 * keys. getTotalDuration turns the clock-in and clock-out dates into hours rounded to three
 * decimals, and TimeSheet sums these per segment for its totals. The string clock times and
 * duration are kept as read and play no part in that calculation.
 */
package global.ibuild.modules.jobs_module.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.enums.LumpsumJobStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import org.json.JSONObject;

public class TimeSheetSegment extends AbstractModel{

    @Expose
    private ID.Timesheet  id;

    private Double latitude;
    private Double longitude;

    /**
     * In the TimeSheet totals, approved segments count as paid and validated ones as payable.
     */
    @SerializedName("is_approved")
    @Expose
    private boolean isApproved;

    @SerializedName("is_validated")
    @Expose
    private boolean isValidated;

    @SerializedName("validated_hours")
    @Expose
    private Integer validatedHours;

    @SerializedName("number_of_lots_delivered")
    @Expose
    private Double numberOfLotsDelivered; // lumpsum jobs

    @SerializedName("lumpsum_work_completion_status")
    @Expose
    private LumpsumJobStatus lumpsumWorkCompletionStatus; // lumpsum work completion status


    /**
     * Free-text duration as received; fromJson stores 0 sec when the JSON value is empty.
     */
    @Expose
    private String duration;

    private Jobs_Model job;


    /*Date and time*/
    @Expose
    private Date date;

    /**
     * Raw clock_in_time and clock_out_time strings, kept alongside the Date fields that the hour
     * calculation uses.
     */
    @SerializedName("clock_in_time")
    @Expose
    private String clockInTime ;

    @SerializedName("clock_out_time")
    @Expose
    private String clockOutTime ;

    @SerializedName("datetime")
    @Expose
    private Date dateTime ;


    /**
     * getTotalDuration reads only these two dates; a null clock-out marks the segment as still
     * open.
     */
    @SerializedName("clock_in_datetime")
    @Expose
    private Date clockInDateTime ;
    @SerializedName("clock_out_datetime")
    @Expose
    private Date clockOutDateTime ;



    /**
     * Lets fromJson create an empty segment and then fill it through the setters.
     */
    public TimeSheetSegment() {
    }


    /**
     * Returns null when no id is set; otherwise returns the id's val() as a Long.
     */
    @Override
    public Long getPrimaryId() {
        return this.id == null ? null : Long.valueOf(this.id.val());
    }


    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }




    public Date getClockInDateTime() {
        return clockInDateTime;
    }

    public void setClockInDateTime(Date clockInDateTime) {
        this.clockInDateTime = clockInDateTime;
    }

    public Date getClockOutDateTime() {
        return clockOutDateTime;
    }

    public void setClockOutDateTime(Date clockOutDateTime) {
        this.clockOutDateTime = clockOutDateTime;
    }

    public ID.Timesheet getId() {
        return id;
    }
    public void setId(ID.Timesheet id) {
        this.id = id;
    }

    public String getTimesheetClockInTime() {
        return clockInTime;
    }

    public void setClockInTime(String in_time)
    {
        this.clockInTime = in_time ;
    }

    public String getClockOutTime() {
        return clockOutTime;
    }

    public void setClockOutTime(String out_time )
    {
        this.clockOutTime = out_time;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public boolean isApproved() {
        return isApproved;
    }

    public boolean isValidated() {
        return isValidated;
    }

    public void setValidated(boolean validated) {
        isValidated = validated;
    }

    public Integer getValidatedHours() {
        return validatedHours;
    }

    public void setValidatedHours(Integer validatedHours) {
        this.validatedHours = validatedHours;
    }

    public LumpsumJobStatus getLumpsumWorkCompletionStatus() {
        return lumpsumWorkCompletionStatus;
    }

    public void setLumpsumWorkCompletionStatus(LumpsumJobStatus lumpsumWorkCompletionStatus) {
        this.lumpsumWorkCompletionStatus = lumpsumWorkCompletionStatus;
    }

    public void setApproved(boolean approved) {
        isApproved = approved;
    }

    public Double getNumberOfLotsDelivered() {
        return numberOfLotsDelivered;
    }

    public void setNumberOfLotsDelivered(Double numberOfLotsDelivered) {
        this.numberOfLotsDelivered = numberOfLotsDelivered;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Jobs_Model getJob() {
        return job;
    }

    public void setJob(Jobs_Model job) {
        this.job = job;
    }

    /**
     * Returns 0 for an open segment and expects clock-in to be set whenever clock-out is.
     * Otherwise it divides the millisecond difference by 3,600,000 to get hours: 09:00 to 10:30 is
     * 5,400,000 ms, which gives 1.5.
     */
    public double getTotalDuration()
    {
        double seconds = 0;

        if(clockOutDateTime == null)
        {
            return 0;
        }



        // The variable holds the millisecond difference here, and hours after the next line.
        seconds = clockOutDateTime.getTime() - clockInDateTime.getTime();
        // The float product 1000*60*60 is exactly 3,600,000, so the divisor loses no precision.
        seconds = seconds / (1000.0f * 60.0f * 60.0f);

        return roundThreeDecimals(seconds) ;

    }

    /**
     * The fixed '.' decimal symbol lets Double.valueOf parse the formatted text under any default
     * locale; a locale using ',' would otherwise produce text such as 0,333 that fails to parse.
     * The pattern #.### keeps at most three decimals, drops trailing zeros and rounds half-even,
     * so 20 minutes (0.3333 h) becomes 0.333.
     */
    private double roundThreeDecimals(double d)
    {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat twoDForm = new DecimalFormat("#.###", otherSymbols);
        String value = twoDForm.format(d);

        if(value != null)
            return Double.valueOf(value);

        else
        {
            return 0;
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }


    public static TimeSheetSegment fromJson( JSONObject jsonObject )
    {
        TimeSheetSegment timeSheetSegment = new TimeSheetSegment();
        timeSheetSegment.setId( Utils.getTimesheetID(jsonObject, "id" ) );


        timeSheetSegment.setDate(Utils.getDate(jsonObject, "date"));
        timeSheetSegment.setClockInTime( Utils.getString(jsonObject , "clock_in_time") );
        timeSheetSegment.setClockOutTime( Utils.getString(jsonObject , "clock_out_time") );

        timeSheetSegment.setDateTime(Utils.getDate(jsonObject, "datetime"));
        timeSheetSegment.setClockInDateTime(Utils.getDate(jsonObject, "clock_in_datetime"));
        timeSheetSegment.setClockOutDateTime(Utils.getDate(jsonObject, "clock_out_datetime"));

        timeSheetSegment.setLatitude( Utils.getDouble(jsonObject, "latitude") );
        timeSheetSegment.setLongitude( Utils.getDouble(jsonObject, "longitude") );

        timeSheetSegment.setApproved( Utils.getboolean(jsonObject, "is_approved") );
        timeSheetSegment.setValidated( Utils.getboolean(jsonObject, "is_validated") );

        timeSheetSegment.setValidatedHours( Utils.getInteger(jsonObject, "validated_hours") );

        String workCompletionStatus = Utils.getString(jsonObject, "lumpsum_work_completion_status");

        // valueOf needs the exact name of a LumpsumJobStatus constant and throws
        // IllegalArgumentException for any other string; a null string gives a null status.
        timeSheetSegment.setLumpsumWorkCompletionStatus( workCompletionStatus == null ? null : LumpsumJobStatus.valueOf(workCompletionStatus ) );

        timeSheetSegment.setNumberOfLotsDelivered(Utils.getDouble(jsonObject, "number_of_lots_delivered"));




        // An empty duration string is replaced by 0 sec; any other value is stored as read.
        if(Utils.getString(jsonObject , "duration" ).equals(""))
        {
            timeSheetSegment.setDuration("0 sec");
        }
        else
        {
            timeSheetSegment.setDuration(Utils.getString(jsonObject , "duration" ));
        }



        return timeSheetSegment;

    }


    @Override
    public String toString() {
        return "TimeSheetSegment{" +
                "id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", isApproved=" + isApproved +
                ", isValidated=" + isValidated +
                ", validatedHours=" + validatedHours +
                ", numberOfLotsDelivered=" + numberOfLotsDelivered +
                ", lumpsumJobStatus=" + lumpsumWorkCompletionStatus +
                ", duration='" + duration + '\'' +
                ", date='" + date + '\'' +
                ", clockInTime='" + clockInTime + '\'' +
                ", clockOutTime='" + clockOutTime + '\'' +
                ", dateTime=" + dateTime +
                ", clockInDateTime=" + clockInDateTime +
                ", clockOutDateTime=" + clockOutDateTime +
                '}';
    }
}
