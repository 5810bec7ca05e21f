/*
 * Holds the data of one job cell of the folding timesheet list, set once in the constructor and
 * read through getters; there are no setters.
 */
package global.ibuild.modules.timesheets_module.ui.models;

import java.util.List;

/**
 * One job's cell in the folding timesheet list: the job's picture, name, place, worker count and
 * rate, and the workers' timesheet rows under it.
 */
public class TimesheetBaseModel {
    private String imageUrl;
    private int workIcon;
    private String workName;
    private String location;
    /**
     * Count and rate are kept as display text, not numbers, so no arithmetic is done on them here.
     */
    private String count;
    private String rate;
    private int id;
    private List<TimesheetRowModel> timesheetRowModels;

    public TimesheetBaseModel(String imageUrl, int workIcon, String workName, String location, String count, String rate, int id, List<TimesheetRowModel> timesheetRowModels) {
        this.imageUrl = imageUrl;
        this.workIcon = workIcon;
        this.workName = workName;
        this.location = location;
        this.count = count;
        this.rate = rate;
        this.id = id;
        // The list is kept as passed, so the caller's later changes to it show through
        // getTimesheetRowModels.
        this.timesheetRowModels = timesheetRowModels;
    }

    public int getWorkIcon() {
        return workIcon;
    }

    public String getWorkName() {
        return workName;
    }

    public String getLocation() {
        return location;
    }

    public String getCount() {
        return count;
    }

    public String getRate() {
        return rate;
    }

    public List<TimesheetRowModel> getTimesheetRowModels() {
        return timesheetRowModels;
    }
}
