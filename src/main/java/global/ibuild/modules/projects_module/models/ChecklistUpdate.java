/*
 * An update recorded against a checklist item within a report, built only through fromJSON because
 * the constructor is private. fromJSON keeps the source in raw, reads the scalar fields and maps
 * "set_status" through ChecklistUpdateStatus.get. It then builds nested corrective actions and
 * photos by passing each array element to ChecklistCorrectiveAction.fromJSON or
 * ChecklistUpdatePhoto.fromJSON. Corrective actions can arrive under two keys, and the order of
 * the two blocks decides which one is kept.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.enums.ChecklistUpdateStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistUpdate {

    private JSONObject raw;

    /**
     * Read from the "tracker" key as a Long.
     */
    private Long tracker;

    private ID.CheckListUpdate id;
    private ID.CheckListItem checklistItemId;
    private ID.CheckListReport reportId;

    private String notes;
    /**
     * The status this update applies, read from "set_status". Its getter and setter are named
     * getSetStatus and setSetStatus.
     */
    private ChecklistUpdateStatus setStatus;
    private Integer allowForNotApplicable;
    /**
     * Null when neither corrective-action key is present. If both are present, it holds the list
     * from whichever key the precedence rule in fromJSON selects.
     */
    private List<ChecklistCorrectiveAction> checklistCorrectiveActions;
    /**
     * Null unless the JSON has a "checklist_update_photos" key.
     */
    private List<ChecklistUpdatePhoto> checklistUpdatePhotos;

    private Date createdAt;

    public Long getTracker() {
        return tracker;
    }

    public void setTracker(Long tracker) {
        this.tracker = tracker;
    }

    private ChecklistUpdate() { }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public ID.CheckListUpdate getId() { return id; }
    public void setId(ID.CheckListUpdate value) { this.id = value; }

    public ID.CheckListItem getChecklistItemId() { return checklistItemId; }
    public void setChecklistItemId(ID.CheckListItem value) { this.checklistItemId = value; }

    public ID.CheckListReport getReportId() { return reportId; }
    public void setReportId(ID.CheckListReport value) { this.reportId = value; }

    public String getNotes() { return notes; }
    public void setNotes(String value) { this.notes = value; }

    public ChecklistUpdateStatus getSetStatus() { return setStatus; }
    public void setSetStatus(ChecklistUpdateStatus value) { this.setStatus = value; }

    public Integer getAllowForNotApplicable() { return allowForNotApplicable; }
    public void setAllowForNotApplicable(Integer value) { this.allowForNotApplicable = value; }

    public List<ChecklistCorrectiveAction> getChecklistCorrectiveActions() { return checklistCorrectiveActions; }
    public void setChecklistCorrectiveActions(List<ChecklistCorrectiveAction> value) { this.checklistCorrectiveActions = value; }

    public List<ChecklistUpdatePhoto> getChecklistUpdatePhotos() { return checklistUpdatePhotos; }
    public void setChecklistUpdatePhotos(List<ChecklistUpdatePhoto> value) { this.checklistUpdatePhotos = value; }

    public static ChecklistUpdate fromJSON(JSONObject checklistUpdate) {
        var update = new ChecklistUpdate();
        update.setRaw(checklistUpdate);
        update.setId(Utils.getCheckListUpdateID(checklistUpdate, "id"));
        update.setChecklistItemId(Utils.getCheckListItemID(checklistUpdate,"checklist_item_id"));
        update.setReportId( Utils.getCheckListReportID(checklistUpdate,"report_id"));
        update.setNotes( Utils.getString(checklistUpdate, "notes"));
        update.setCreatedAt( Utils.getDate(checklistUpdate, "created_at"));
        update.setTracker(Utils.getLong(checklistUpdate, "tracker"));
        update.setSetStatus(ChecklistUpdateStatus.get(Utils.getString(checklistUpdate, "set_status")));
        update.setAllowForNotApplicable(Utils.getInteger(checklistUpdate,"allow_for_not_applicable"));

        // The list from this key is stored even when it is empty, so an empty array gives an empty
        // list rather than null.
        if(checklistUpdate.has("checklist_corrective_actions")) {
            JSONArray checklistCorrectiveActionsArray = Utils.getJSONArray( checklistUpdate, "checklist_corrective_actions");
            List<ChecklistCorrectiveAction> checklistCorrectiveActionsList = new ArrayList<>();
            for(int j = 0; j < checklistCorrectiveActionsArray.length(); j++) {
                checklistCorrectiveActionsList.add(ChecklistCorrectiveAction.fromJSON( Utils.getJSONObject(checklistCorrectiveActionsArray,j)));
            }
            update.setChecklistCorrectiveActions(checklistCorrectiveActionsList);
        }

        // A non-empty "corrective_actions" array takes precedence over "checklist_corrective_actions"
        if(checklistUpdate.has("corrective_actions")) {
            JSONArray correctiveActionsArray = Utils.getJSONArray(checklistUpdate,"corrective_actions");
            List<ChecklistCorrectiveAction> checklistCorrectiveActionsList = new ArrayList<>();
            for(int j = 0; j < correctiveActionsArray.length(); j++) {
                checklistCorrectiveActionsList.add(ChecklistCorrectiveAction.fromJSON(Utils.getJSONObject(correctiveActionsArray,j)));
            }
            // Examples: with two actions under "checklist_corrective_actions" and an empty
            // "corrective_actions" array, the two are kept. With one action under
            // "corrective_actions", that single entry replaces them. If only an empty
            // "corrective_actions" is present, the list stays null.
            if(!checklistCorrectiveActionsList.isEmpty())
            {
                update.setChecklistCorrectiveActions(checklistCorrectiveActionsList);
            }

        }
        // Photos are parsed in array order. The list stays null when the key is absent and is
        // empty for an empty array.
        if(checklistUpdate.has("checklist_update_photos")) {
            JSONArray checklistUpdatePhotosArray = Utils.getJSONArray( checklistUpdate, "checklist_update_photos");
            List<ChecklistUpdatePhoto> checklistUpdatePhotosList = new ArrayList<>();
            for(int j = 0; j < checklistUpdatePhotosArray.length(); j++) {
                checklistUpdatePhotosList.add(ChecklistUpdatePhoto.fromJSON( Utils.getJSONObject(checklistUpdatePhotosArray, j)));
            }
            update.setChecklistUpdatePhotos(checklistUpdatePhotosList);
        }
        return update;
    }


}
