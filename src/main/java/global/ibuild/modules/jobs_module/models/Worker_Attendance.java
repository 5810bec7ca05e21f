/*
 * Holds one worker's attendance entry on a job: who the worker is, their name and avatar, today's
 * time sheet and any past time sheets. fromJson builds it from a server object, and the Parcel
 * constructor and writeToParcel carry part of it between Android components. The hour figures come
 * from the attached TimeSheet at read time, so a time sheet must be set before getHours_today or
 * getValidated_hours_today give anything but 0. Name and avatar data also serve the
 * DisplayableItem and HasAvatar contracts, for example through getInitials.
 */
package global.ibuild.modules.jobs_module.models;

import android.os.Parcel;
import android.os.Parcelable;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserModel;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Worker_Attendance extends AbstractModel implements DisplayableItem, Parcelable, Serializable, HasAvatar {
    /**
     * Android calls this to rebuild instances from a Parcel, and it passes each one to the
     * protected Parcel constructor.
     */
    public static final Creator<Worker_Attendance> CREATOR = new Creator<Worker_Attendance>() {
        @Override
        public Worker_Attendance createFromParcel(Parcel in) {
            return new Worker_Attendance(in);
        }

        @Override
        public Worker_Attendance[] newArray(int size) {
            return new Worker_Attendance[size];
        }
    };

    private ID.Job job_id;
    private ID.User user_id;
    private String first_name;
    private String last_name;
    private String avatar_url;
    private String avatar_default;

    private Rating rating;

    private double hours_today = 0;
    private double validated_hours_today = 0;
    private TimeSheet timeSheet;
    /**
     * Three states (null, true, false), which the parcel keeps through a one-byte code.
     */
    private Boolean selected;

    /**
     * Marks the entry as an attendance, time sheet or payment item through setType.
     */
    private ItemType type;

    private List<TimeSheet> pastTimeSheets;

    // Treated as true when not set
    private Boolean allPastTimeSheetsValidated;

    private UserModel user;

    public Worker_Attendance() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, and any change to one must be
     * matched in the other. Only names, avatar strings, the selected flag and the two hour fields
     * travel, so IDs, time sheets, rating and user come back null.
     */
    protected Worker_Attendance(Parcel in) {
        super();
        first_name = in.readString();
        last_name = in.readString();
        avatar_url = in.readString();
        avatar_default = in.readString();
        byte tmpSelected = in.readByte();
        // Byte 0 becomes null and 1 becomes true. Any other byte becomes false, and writeToParcel
        // writes 2 for false.
        selected = tmpSelected == 0 ? null : tmpSelected == 1;
        hours_today = in.readDouble();
        validated_hours_today = in.readDouble();
    }

    public Worker_Attendance(ID.Job job_id, ID.User user_id, String first_name, String last_name, double hours_today) {
        super();
        this.job_id = job_id;
        this.user_id = user_id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.hours_today = hours_today;
    }

    public Worker_Attendance(ID.User user_id) {
        super();
        this.user_id = user_id;
    }

    public TimeSheet getTimeSheet() {
        return timeSheet;
    }

    public void setTimeSheet(TimeSheet timeSheet) {
        this.timeSheet = timeSheet;
    }

    public List<TimeSheet> getPastTimeSheets() {
        return pastTimeSheets;
    }

    public void setPastTimeSheets(List<TimeSheet> pastTimeSheets) {
        this.pastTimeSheets = pastTimeSheets;
    }

    @Override
    public String getAvatar_url() {
        return avatar_url;
    }

    @Override
    public boolean avatarDefaulted() {
        // An avatar counts as defaulted whenever Utils.present rejects the URL, for example when
        // it is null.
        return !Utils.present(avatar_url);
    }

    public String getAvatar_default() {
        return avatar_default;
    }

    @Override
    public String getInitials() {
        // Takes the first letter of each name that is non-null and non-empty. For example, "Ann"
        // and "Lee" give "AL", and "Ann" with a null last name gives "A". When both names are
        // empty the result is "", and the method returns null instead.
        String initials = (first_name != null && first_name.length() != 0 ? first_name.substring(0, 1) : "")
                + (last_name != null && last_name.length() != 0 ? last_name.substring(0, 1) : "");
        return (initials.length() == 0) ? null : initials;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setAvatar_default(String avatar_default) {
        this.avatar_default = avatar_default;
    }

    public ID.Job getJob_id() {
        return job_id;
    }

    public void setJob_id(ID.Job job_id) {
        this.job_id = job_id;
    }

    public ID.User getUser_id() {
        return user_id;
    }

    public void setUser_id(ID.User user_id) {
        this.user_id = user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public double getHours_today() {
        // Computed from the attached time sheet's total duration (called with false), not from the
        // hours_today field that setHours_today writes. With no time sheet the result is 0.
        if (timeSheet == null)
            return 0;

        return timeSheet.getTotalDuration(false);
    }

    public void setHours_today(double hours_today) {
        this.hours_today = hours_today;
    }

    public double getValidated_hours_today() {
        if (timeSheet == null)
            return 0;

        // Uses the validated hours of the first segment that has any and ignores the rest.
        // intValue drops the fraction, so 7.5 validated hours returns 7.0. The result is 0 when
        // nothing is validated.
        List<TimeSheetSegment> timeSheetSegments = timeSheet.getTimeSheetSegments();
        double validated_hours = 0;
        for (TimeSheetSegment segment : timeSheetSegments) {
            if (segment.getValidatedHours() != null) {
                validated_hours = segment.getValidatedHours().intValue();
                break;
            }
        }
        return validated_hours;
    }

    public void setValidated_hours_today(double validated_hours_today) {
        this.validated_hours_today = validated_hours_today;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getAllPastTimeSheetsValidated() {
        // An unset value reads as true, so callers always get a non-null Boolean.
        return allPastTimeSheetsValidated == null ? true : allPastTimeSheetsValidated;
    }

    public void setAllPastTimeSheetsValidated(Boolean allPastTimeSheetsValidated) {
        this.allPastTimeSheetsValidated = allPastTimeSheetsValidated;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Prints the stored hours_today field, which can differ from what getHours_today computes
        // from the time sheet.
        return "Worker_Attendance{" +
                "job_id=" + job_id +
                ", user_id=" + user_id +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", avatar_url='" + avatar_url + '\'' +
                ", avatar_default='" + avatar_default + '\'' +
                ", hours_today=" + hours_today +
                ", timeSheet=" + timeSheet +
                '}';
    }

    /**
     * Reads each flat field through the Utils helpers. A missing or non-object "user" entry throws
     * JSONException, which is printed here, and the worker is still returned with a null user.
     */
    public static Worker_Attendance fromJson(JSONObject json_object){
        Worker_Attendance worker = new Worker_Attendance();
        worker.setJob_id(Utils.getJobID(json_object, "job_id"));
        worker.setUser_id(Utils.getUserID(json_object, "user_id"));
        worker.setFirst_name(Utils.getString(json_object, "first_name"));
        worker.setLast_name(Utils.getString(json_object, "last_name"));
        worker.setAvatar_url(Utils.getString(json_object, "avatar_url"));
        worker.setAvatar_default(Utils.getString(json_object, "avatar_default"));

        try {
            worker.setUser(UserModel.fromJson(json_object.getJSONObject("user"), false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return worker;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(avatar_url);
        dest.writeString(avatar_default);
        // Writes 0 for null, 1 for true and 2 for false, which the Parcel constructor decodes.
        dest.writeByte((byte) (selected == null ? 0 : selected ? 1 : 2));
        dest.writeDouble(hours_today);
        dest.writeDouble(validated_hours_today);
    }

    @Override
    public Long getPrimaryId() {
        // This model has no primary id of its own, so it reports null.
        return null;
    }

    public enum ItemType {
        ATTENDANCE,
        TIMESHEETS,
        PAYMENTS
    }
}
