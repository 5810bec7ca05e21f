package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.enums.MilestoneStatus;
import global.ibuild.modules.shared_files.Utils;

import java.util.Date;

import org.json.JSONObject;

/**
 * One step of a milestone's status history: the status and when the milestone entered it (null
 * for a step not reached yet).
 */
public class MilestoneStatusLifecycleEntry {

    private final MilestoneStatus status;
    private Date event_time;

    public MilestoneStatusLifecycleEntry(MilestoneStatus status) {
        this.status = status;
    }

    public MilestoneStatus getStatus() {
        return status;
    }

    public Date getEvent_time() {
        return event_time;
    }

    /** Reads {"status": "...", "event_time": "..."} from a milestone's "status_lifecycle". */
    public static MilestoneStatusLifecycleEntry fromJson(JSONObject json) {
        MilestoneStatusLifecycleEntry entry = new MilestoneStatusLifecycleEntry(MilestoneStatus.get(Utils.getString(json, "status")));
        entry.event_time = Utils.getDate(json, "event_time");
        return entry;
    }
}
