/*
 * A checklist item belonging to a phase, created only through fromJSON because the constructor is
 * private. fromJSON keeps the source JSON in raw and reads each field through Utils helpers keyed
 * by snake_case names. The photo requirement and the not-applicable setting are boxed Integers, so
 * callers must handle null before unboxing them.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import org.json.JSONObject;

public class ChecklistItem {
    private JSONObject raw;

    private ID.CheckListItem id;
    private String name;

    private String shortName;
    private ID.Phase phaseId;
    private String photoGuidance;
    /**
     * Both the field and its accessors keep the underscored name of the "featured_image_url" JSON
     * key.
     */
    private String featured_image_url;
    private Integer minimumPhotosRequired;
    /**
     * Stored as an Integer, not a boolean, exactly as read from "allow_for_not_applicable".
     */
    private Integer allowForNotApplicable;

    private ChecklistItem() { }

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public String getFeatured_image_url() {
        return featured_image_url;
    }

    public void setFeatured_image_url(String featured_image_url) {
        this.featured_image_url = featured_image_url;
    }

    public ID.CheckListItem getId() { return id; }
    public void setId(ID.CheckListItem value) { this.id = value; }

    public String getName() { return name; }
    public void setName(String value) { this.name = value; }

    public String getShortName() { return shortName; }
    public void setShortName(String value) { this.shortName = value; }

    public ID.Phase getPhaseId() { return phaseId; }
    public void setPhaseId(ID.Phase value) { this.phaseId = value; }

    public String getPhotoGuidance() { return photoGuidance; }
    public void setPhotoGuidance(String value) { this.photoGuidance = value; }

    public Integer getMinimumPhotosRequired() { return minimumPhotosRequired; }
    public void setMinimumPhotosRequired(Integer value) { this.minimumPhotosRequired = value; }

    public Integer getAllowForNotApplicable() { return allowForNotApplicable; }
    public void setAllowForNotApplicable(Integer value) { this.allowForNotApplicable = value; }

    /**
     * Each value comes from a Utils helper rather than the strict JSONObject getters, and no
     * exception handling appears here.
     */
    public static ChecklistItem fromJSON(JSONObject jsonObject) {
        var checklistItem = new ChecklistItem();
        checklistItem.setRaw(jsonObject);
        checklistItem.setId(Utils.getCheckListItemID(jsonObject, "id"));
        checklistItem.setName(Utils.getString(jsonObject, "name"));
        checklistItem.setShortName(Utils.getString(jsonObject, "short_name"));
        checklistItem.setPhaseId(Utils.getPhaseID(jsonObject,"phase_id"));
        checklistItem.setPhotoGuidance(Utils.getString(jsonObject, "photo_guidance"));

        checklistItem.setFeatured_image_url(Utils.getString(jsonObject,"featured_image_url"));
        checklistItem.setMinimumPhotosRequired(Utils.getInteger(jsonObject, "minimum_photos_required"));
        checklistItem.setAllowForNotApplicable(Utils.getInteger( jsonObject,"allow_for_not_applicable"));
        return checklistItem;
    }
}
