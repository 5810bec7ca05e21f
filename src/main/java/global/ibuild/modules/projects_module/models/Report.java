/*
 * Models one checklist report read from JSON. The constructor is private and fromJSON is its only
 * caller, so every instance is built by parsing. Parsing keeps the source object as raw, copies
 * the scalar fields, takes the item id from project_id or else item_id, and parses any checklist
 * updates through ChecklistUpdate.fromJSON. The setters stay public, so fields can change after
 * parsing, but raw is not updated to match.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Report {

    private ID.CheckListReport id;
    private String name, description, status;
    private ID.Phase phaseId;
    private ID.User userId;
    /**
     * Holds the project id when one is read, otherwise the item id.
     */
    private Long itemId;
    private List<ChecklistUpdate> checklistUpdates;
    /**
     * fromJSON fills only createdAt; updatedAt stays null unless setUpdatedAt is called.
     */
    private Date createdAt, updatedAt;

    private Report() {

    }


    /**
     * The same JSONObject passed to fromJSON, kept by reference rather than copied.
     */
    private JSONObject raw;

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date value) {
        this.createdAt = value;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date value) {
        this.updatedAt = value;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject value) {
        this.raw = value;
    }


    public ID.CheckListReport getId() {
        return id;
    }

    public void setId(ID.CheckListReport id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ID.Phase getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(ID.Phase phaseId) {
        this.phaseId = phaseId;
    }

    public ID.User getUserId() {
        return userId;
    }

    public void setUserId(ID.User userId) {
        this.userId = userId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }


    public List<ChecklistUpdate> getChecklistUpdates() {
        return checklistUpdates;
    }

    public void setChecklistUpdates(List<ChecklistUpdate> checklistUpdates) {
        this.checklistUpdates = checklistUpdates;
    }


    public static Report fromJSON(JSONObject in) {

        Report report = new Report();
        report.setRaw(in);

        report.setId(Utils.getCheckListReportID(in, "id"));
        report.setName(Utils.getString(in, "name"));
        report.setStatus(Utils.getString(in, "status"));
        report.setUserId(Utils.getUserID(in, "user_id"));
        report.setPhaseId(Utils.getPhaseID(in, "phase_id"));
        report.setItemId(Utils.getLong(in, "project_id"));
        // project_id takes precedence; item_id is consulted only when the project_id lookup gives
        // null.
        if (report.getItemId() == null) {
            report.setItemId(Utils.getLong(in, "item_id"));
        }

        report.setDescription(Utils.getString(in, "description"));
        report.setCreatedAt(Utils.getDate(in, "created_at"));

        // Without this key, checklistUpdates stays null; with an empty array it becomes an empty
        // list, so callers must handle both cases.
        if (in.has("checklist_updates")) {
            JSONArray updates = Utils.getJSONArray(in, "checklist_updates");
            List<ChecklistUpdate> checklistUpdateList = new ArrayList<>();
            for (int i = 0; i < updates.length(); i++) {
                // Updates keep the order of the JSON array.
                checklistUpdateList.add(ChecklistUpdate.fromJSON(Utils.getJSONObject(updates, i)));
            }

            report.setChecklistUpdates(checklistUpdateList);
        }


        return report;
    }
}
