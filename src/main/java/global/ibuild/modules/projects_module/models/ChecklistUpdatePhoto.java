/*
 * Reads one checklist update attachment from JSON through fromJSON, the only way to build it,
 * since the constructor is private. The creator, local file and media link that PersonalMedia asks
 * for are all read from the nested document, not from this object's own fields.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A photo or document attached to a checklist update, with the note written for it. The file
 * itself is the nested "document" object (an empty Document when the row has none).
 */
public class ChecklistUpdatePhoto implements PersonalMedia, Serializable {

    private ID.CheckListUpdatePhoto id;
    private ID.CheckListUpdate checklistUpdateId;
    private String description;
    private Document document;

    /**
     * Private, so every instance comes from fromJSON and has its document set.
     */
    private ChecklistUpdatePhoto() { }

    public ID.CheckListUpdatePhoto getId() { return id; }
    public void setId(ID.CheckListUpdatePhoto value) { this.id = value; }

    public ID.CheckListUpdate getChecklistUpdateId() { return checklistUpdateId; }
    public void setChecklistUpdateId(ID.CheckListUpdate value) { this.checklistUpdateId = value; }

    public String getDescription() { return description; }
    public void setDescription(String value) { this.description = value; }

    public Document getDocument() { return document; }
    public void setDocument(Document value) { this.document = value; }

    /**
     * This and the next two overrides depend on the document being set, as fromJSON always does.
     */
    @Override
    public ID.User getCreator() { return document.getCreator(); }

    @Override
    public String getLocalFile() { return document.getLocalFile(); }

    @Override
    public String getMediaLink() { return document.getMediaLink(); }

    public static ChecklistUpdatePhoto fromJSON(JSONObject json) {
        ChecklistUpdatePhoto photo = new ChecklistUpdatePhoto();
        photo.setId(ID.CheckListUpdatePhoto.wrap(Utils.getLong(json, "id"), false));
        photo.setChecklistUpdateId(Utils.getCheckListUpdateID(json, "checklist_update_id"));
        // Falls back to the "notes" value when the row has no "description".
        photo.setDescription(Utils.getString(json, "description", Utils.getString(json, "notes")));
        // optJSONObject gives null when "document" is missing or not an object, and
        // Document.fromJson receives that null.
        photo.setDocument(Document.fromJson(json.optJSONObject("document")));
        return photo;
    }
}
