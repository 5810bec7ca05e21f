/*
 * Builds in-memory sample timesheet data. generateTestData makes ten TimesheetBaseModel entries,
 * each holding five TimesheetRowModel rows under its own job ID, all tagged with the requested
 * Type. The rows in an entry match apart from worker name and ID. Each entry's work name is
 * random, so repeated calls give different names.
 */
package global.ibuild.modules.timesheets_module.ui.utils;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.timesheets_module.ui.models.Statuses;
import global.ibuild.modules.timesheets_module.ui.models.TimesheetBaseModel;
import global.ibuild.modules.timesheets_module.ui.models.TimesheetRowModel;
import global.ibuild.modules.timesheets_module.ui.models.Type;

import java.util.LinkedList;
import java.util.List;

public class SimulationDataClass {
    private Type type;
    /**
     * Public list of job titles with "All" first. getWorkName uses its own array rather than this
     * one.
     */
    public String[] jobs = {"All", "Mason", "Brick Maker", "Plumber", "Casual Worker", "Builder"};

    public List<TimesheetBaseModel> generateTestData(Type type) {
        this.type = type;
        List<TimesheetBaseModel> data = new LinkedList<>();
        // For i from 0 to 9, entry i gets area "Kalimoni Area"+i, text i+1, rate text "@
        // "+(i*10)+"Per Day " and number i+1. For example, i=2 gives "Kalimoni Area2", "3", "@
        // 20Per Day ", 3 and job ID tableOffset("jobs")+2.
        for (int i = 0; i < 10; i++) {
            data.add(new TimesheetBaseModel("https://assets.example/defaults/default_avatar.jpg", 0, getWorkName(), "Kalimoni Area" + i, ""+(i + 1), "@ " + (i * 10) + "Per Day ", i + 1, getTimeSheetsRow(ID.Job.wrap(ID.tableOffset("jobs") + i), type)));
        }
        return data;
    }

    private List<TimesheetRowModel> getTimeSheetsRow(ID.Job jobId, Type type) {
        List<TimesheetRowModel> timesheets = new LinkedList<>();
        for (int i = 0; i < 5; i++) {
            // Worker IDs restart at tableOffset("users") for every job, so the same five worker
            // IDs appear under all ten jobs.
            ID.User workerId = ID.User.wrap(ID.tableOffset("users") + i);
            timesheets.add(new TimesheetRowModel(workerId, 
                                                 jobId,
                                                 "Worker Test " + i, 
                                                 "https://assets.example/defaults/default_avatar.jpg", 
                                                 "4 hrs Worked", 
                                                 "Another text here", 
                                                 "Clock Out", 
                                                 "Hours", 
                                                 "4.56", 
                                                 "Status", 
                                                 new LinkedList<Statuses>(), 
                                                 new String[]{"One", "Two", "Three"},
                                                 0 ,
                                                 "500", 
                                                 "Pending", 
                                                 false, 
                                                 true,
                                                 false,
                                                 type));
        }
        return timesheets;
    }

    private String getWorkName() {
        String[] range = {"Mason", "Brick Maker", "Plumber", "Casual Worker", "Builder"};
        // Math.random()*4+1 lies in [1,5), so the cast yields 1 to 4. The result is one of the
        // last four names and never range[0].
        return range[(int) (Math.random() * 4 + 1)];
    }
}
