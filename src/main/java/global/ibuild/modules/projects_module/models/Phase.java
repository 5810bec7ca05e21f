/*
 * Holds one phase, with its id, name, checklist id, guidance text, rank order, creation date,
 * featured image link and colour, checklist items and reports. The constructor is private, so a
 * Phase can only be built through fromJSON. fromJSON keeps the source object as raw, reads the
 * flat fields, then parses the "checklist_items" and "reports" arrays in order through
 * ChecklistItem.fromJSON and Report.fromJSON.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Phase {
    private ID.Phase id;
    private String name;
    private ID.CheckList checklistId;
    private String phaseGuidance;
    private Integer rankOrder;
    private List<ChecklistItem> checklistItems;
    private List<Report> reports;
    private Date createdAt;
    /**
     * The exact JSON object the phase was built from, so callers can still read keys that are not
     * mapped to fields.
     */
    private JSONObject raw;
    private String featured_image_link;
    private String featured_image_link_color;

    /**
     * Private, so fromJSON is the only way to create a Phase.
     */
    private Phase() {}

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public ID.Phase getId() {
        return id;
    }

    public void setId(ID.Phase value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getFeatured_image_link() {
        return featured_image_link;
    }

    public void setFeatured_image_link(String featured_image_link) {
        this.featured_image_link = featured_image_link;
    }

    public String getFeatured_image_link_color() {
        return featured_image_link_color;
    }

    /**
     * Private: the colour is set only from the "featured_image_link_color" key in fromJSON.
     */
    private void setFeatured_image_link_color(String featured_image_link_color) {
        this.featured_image_link_color = featured_image_link_color;
    }

    public ID.CheckList getChecklistId() {
        return checklistId;
    }

    public void setChecklistId(ID.CheckList value) {
        this.checklistId = value;
    }

    public String getPhaseGuidance() {
        return phaseGuidance;
    }

    public void setPhaseGuidance(String value) {
        this.phaseGuidance = value;
    }

    public Integer getRankOrder() {
        return rankOrder;
    }

    public void setRankOrder(Integer value) {
        this.rankOrder = value;
    }

    public List<ChecklistItem> getChecklistItems() {
        return checklistItems;
    }

    public void setChecklistItems(List<ChecklistItem> value) {
        this.checklistItems = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }

    /**
     * Declares no checked exception; every read goes through the Utils getters.
     */
    public static Phase fromJSON(JSONObject json) {
        Phase o = new Phase();
        // Stores the caller's object itself, so later changes to it show through getRaw.
        o.setRaw(json);
        o.setId(Utils.getPhaseID(json, "id"));
        o.setName(Utils.getString(json, "name"));
        o.setChecklistId(Utils.getCheckListID(json, "checklist_id"));
        o.setPhaseGuidance(Utils.getString(json, "phase_guidance"));
        o.setRankOrder(Utils.getInteger(json, "rank_order"));

        o.setCreatedAt(Utils.getDate(json, "created_at"));
        o.setFeatured_image_link(Utils.getString(json, "featured_image_link"));
        o.setFeatured_image_link_color(Utils.getString(json, "featured_image_link_color"));


        JSONArray checklist_items = Utils.getJSONArray(json, "checklist_items");
        // A missing array leaves checklistItems null, while an empty one gives an empty list, so
        // callers must check for both cases.
        if (checklist_items != null) {
            List<ChecklistItem> checklistItems = new ArrayList<>();
            for (int i = 0; i < checklist_items.length(); i++) {
                // Each element is parsed by ChecklistItem.fromJSON and added in array order.
                ChecklistItem checklistItem = ChecklistItem.fromJSON(
                        Utils.getJSONObject(checklist_items, i)
                );
                checklistItems.add(
                        checklistItem
                );
            }
            o.setChecklistItems(checklistItems);
        }

        JSONArray reports = Utils.getJSONArray(json, "reports");
        // Same rule as for checklist items: a missing "reports" array leaves reports null, and an
        // empty array gives an empty list.
        if (reports != null) {
            List<Report> reportList = new ArrayList<>();
            for (int i = 0; i < reports.length(); i++) {
                Report report = Report.fromJSON(
                        Utils.getJSONObject(reports, i)
                );
                reportList.add(
                        report
                );
            }
            o.setReports(reportList);
        }

        return o;
    }
}
