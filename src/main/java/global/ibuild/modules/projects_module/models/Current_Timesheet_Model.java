package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

/**
 * Today's shift of one worker on a project, as the timesheets list shows it. The working status is
 * one of ongoing, paused, yettostart or ended.
 */
public class Current_Timesheet_Model implements DisplayableItem {
    private ID.User workerId;
    private String workerName;
    private String workerRole;
    private String workingStatus;
    private String projectName;

    public void setWorkerId(ID.User workerId) {
        this.workerId = workerId;
    }

    public void setWorkerName(String workerName) {
        this.workerName = workerName;
    }

    public String getWorkerRole() {
        return workerRole;
    }

    public void setWorkerRole(String workerRole) {
        this.workerRole = workerRole;
    }

    public String getWorkingStatus() {
        return workingStatus;
    }

    public void setWorkingStatus(String workingStatus) {
        this.workingStatus = workingStatus;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
