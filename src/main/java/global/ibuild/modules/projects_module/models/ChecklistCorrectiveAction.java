/*
 * A corrective action raised on a checklist update, tracking its status and the updates that
 * created and resolved it. fromJSON builds one from JSON, mapping the status string through
 * CorrectiveActionStatus.get and keeping the source in raw. The public constructor creates a new
 * action with only a description and a status. toJson writes back the id, status key and creating
 * update id, so those three fields must all be set before it is called.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.enums.CorrectiveActionStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.Date;

import org.json.JSONObject;

public class ChecklistCorrectiveAction {
    private JSONObject raw;

    private ID.CorrectiveAction id;
    private String description;

    private CorrectiveActionStatus status;

    /**
     * The checklist update that opened this action; toJson sends it as
     * "created_by_checklist_update_id".
     */
    private ID.CheckListUpdate createdByChecklistUpdateId;

    /**
     * The checklist update that closed this action, read from "resolved_by_checklist_update_id".
     * It is not written by toJson.
     */
    private ID.CheckListUpdate resolvedByChecklistUpdateId;

    private Date resolvedAt;

    /**
     * Used only by fromJSON, which fills every field itself.
     */
    private ChecklistCorrectiveAction() {}

    /**
     * Leaves id, both update ids and resolvedAt null. Because toJson calls val() on id and on
     * createdByChecklistUpdateId, those must be set before serialising.
     */
    public ChecklistCorrectiveAction(String description, CorrectiveActionStatus status) {
        this.description = description;
        this.status = status;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public ID.CorrectiveAction getId() {
        return id;
    }

    public void setId(ID.CorrectiveAction id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CorrectiveActionStatus getStatus() {
        return status;
    }

    public void setStatus(CorrectiveActionStatus status) {
        this.status = status;
    }

    public ID.CheckListUpdate getCreatedByChecklistUpdateId() {
        return createdByChecklistUpdateId;
    }

    public void setCreatedByChecklistUpdateId(ID.CheckListUpdate createdByChecklistUpdateId) {
        this.createdByChecklistUpdateId = createdByChecklistUpdateId;
    }

    public ID.CheckListUpdate getResolvedByChecklistUpdateId() {
        return resolvedByChecklistUpdateId;
    }

    public void setResolvedByChecklistUpdateId(ID.CheckListUpdate resolvedByChecklistUpdateId) {
        this.resolvedByChecklistUpdateId = resolvedByChecklistUpdateId;
    }

    public Date getResolvedAt() {
        return resolvedAt;
    }

    public void setResolvedAt(Date resolvedAt) {
        this.resolvedAt = resolvedAt;
    }

    /**
     * Utils.jo takes alternating keys and values. Only three keys are emitted; description,
     * resolved-by and resolvedAt are not included. A null id, status or creating update id throws
     * NullPointerException here.
     */
    public JSONObject toJson() {

        return Utils.jo(
                "id",                               id.val(),
                "status",                           status.toKey(),
                "created_by_checklist_update_id",   createdByChecklistUpdateId.val()
        );
    }

    public static ChecklistCorrectiveAction fromJSON(JSONObject jsonObject) {
        var checklistCorrective = new ChecklistCorrectiveAction();
        checklistCorrective.setRaw(jsonObject);
        checklistCorrective.setId(Utils.getCorrectiveActionID(jsonObject, "id"));
        checklistCorrective.setDescription(Utils.getString(jsonObject, "description"));
        // The status string is mapped through CorrectiveActionStatus.get, the reverse of the toKey
        // call used in toJson.
        checklistCorrective.setStatus(CorrectiveActionStatus.get(Utils.getString(jsonObject, "status")));
        checklistCorrective.setCreatedByChecklistUpdateId(Utils.getCheckListUpdateID(jsonObject, "created_by_checklist_update_id"));
        checklistCorrective.setResolvedByChecklistUpdateId(Utils.getCheckListUpdateID(jsonObject, "resolved_by_checklist_update_id"));
        checklistCorrective.setResolvedAt(Utils.getDate( jsonObject, "resolved_at"));
        return checklistCorrective;
    }
}
