/*
 * Carries the display data for one timesheet row: worker and job IDs, text labels and values,
 * status and payment strings, selection flags and a Type. All state is plain fields, set through
 * one long constructor or through individual setters, with no derived values. SimulationDataClass
 * builds five of these per job as sample data.
 */
package global.ibuild.modules.timesheets_module.ui.models;

import global.ibuild.modules.shared_files.ID;

import java.util.List;

public class TimesheetRowModel {
    /**
     * Worker and job say which worker on which job the row belongs to. Both are stored exactly as
     * given, null included.
     */
    private ID.User workerId;
    private ID.Job jobId;
    private String name;
    private String profileImage;
    private String txt1;
    private String txt2;
    private String clockLabel;
    private String txtLabel;
    private String txtValue;
    private String statusLabel;
    /**
     * The list passed in is kept by reference. Changes the caller makes to it show through
     * getStatuses, and changes made through getStatuses reach the caller.
     */
    private List<Statuses> statuses;
    private String paymentValue;
    private String paymentStatus;
    /**
     * getStatusTitles returns this same array, so every holder shares one array rather than a
     * copy.
     */
    private String[] statusTitles;
    private Type type;
    /**
     * spinnerble, isSelectable and isselected are three independent booleans. This class keeps no
     * rule tying isselected to isSelectable.
     */
    private boolean spinnerble;
    private boolean isSelectable;
    /**
     * Stored without any range check. In the sample data it is 0, alongside three statusTitles.
     */
    private int statusPos;
    private boolean isselected;

    /**
     * Parameter order differs from field order. statusTitles and statusPos come before
     * paymentValue, and the booleans arrive as isselected, then isSelectable, then spinnerble,
     * with type last. Positional calls such as the one in SimulationDataClass must follow this
     * signature. Swapping two adjacent String or boolean arguments still compiles but fills the
     * wrong fields.
     */
    public TimesheetRowModel(ID.User workerId, ID.Job jobId, String name, String profileImage, String txt1, String txt2, String clockLabel, String txtLabel, String txtValue, String statusLabel, List<Statuses> statuses, String[] statusTitles, int statusPos, String paymentValue, String paymentStatus, boolean isselected, boolean isSelectable, boolean spinnerble, Type type) {
        this.workerId = workerId;
        this.jobId = jobId;
        this.name = name;
        this.profileImage = profileImage;
        this.txt1 = txt1;
        this.txt2 = txt2;
        this.clockLabel = clockLabel;
        this.txtLabel = txtLabel;
        this.txtValue = txtValue;
        this.statusLabel = statusLabel;
        this.statuses = statuses;
        this.statusTitles = statusTitles;
        this.statusPos = statusPos;
        this.paymentValue = paymentValue;
        this.paymentStatus = paymentStatus;
        this.isselected = isselected;
        this.isSelectable = isSelectable;
        this.spinnerble = spinnerble;
        this.type = type;
    }

    public ID.User getWorkerId() {
        return workerId;
    }

    public void setWorkerId(ID.User workerId) {
        this.workerId = workerId;
    }

    public ID.Job getJobId() {
        return jobId;
    }

    public void setJobId(ID.Job jobId) {
        this.jobId = jobId;
    }

    public boolean isSpinnerble() {
        return spinnerble;
    }

    public void setSpinnerble(boolean spinnerble) {
        this.spinnerble = spinnerble;
    }

    public String[] getStatusTitles() {
        return statusTitles;
    }

    public void setStatusTitles(String[] statusTitles) {
        this.statusTitles = statusTitles;
    }

    public int getStatusPos() {
        return statusPos;
    }

    public void setStatusPos(int statusPos) {
        this.statusPos = statusPos;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getTxt1() {
        return txt1;
    }

    public void setTxt1(String txt1) {
        this.txt1 = txt1;
    }

    public String getTxt2() {
        return txt2;
    }

    public void setTxt2(String txt2) {
        this.txt2 = txt2;
    }

    public String getClockLabel() {
        return clockLabel;
    }

    public void setClockLabel(String clockLabel) {
        this.clockLabel = clockLabel;
    }

    public String getTxtLabel() {
        return txtLabel;
    }

    public void setTxtLabel(String txtLabel) {
        this.txtLabel = txtLabel;
    }

    public String getTxtValue() {
        return txtValue;
    }

    public void setTxtValue(String txtValue) {
        this.txtValue = txtValue;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public List<Statuses> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<Statuses> statuses) {
        this.statuses = statuses;
    }

    public String getPaymentValue() {
        return paymentValue;
    }

    public void setPaymentValue(String paymentValue) {
        this.paymentValue = paymentValue;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * Named isIsselected because the field itself already starts with "is". It reads isselected,
     * not isSelectable.
     */
    public boolean isIsselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
    }

    /**
     * The pair for isSelectable uses the names isSelectable and setSelectable, unlike the
     * isIsselected/setIsselected pair above.
     */
    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }
}
