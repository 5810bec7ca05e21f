/*
 * A serializable model of a building within a project, filled from JSON by the static fromJson
 * factory. fromJson reads the scalar fields with the strict JSONObject getters, then builds the
 * nested StructuralAttribute and FloorPlan lists. Two values are computed on read rather than
 * stored: the total floor count and the habitable unit count. A JSONException stops parsing at the
 * failing key and is passed to ExceptionHandler. The partly filled object is still returned, so
 * fields after that key keep their null or zero defaults.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Building extends AbstractModel implements Serializable {
    private ID.Building id;
    private ID.Project projectId;
    private String name;
    private String buildingContact;
    private int levelsAboveGround;
    private int levelsBelowGround;
    private String footprint;
    private String originalConstructionDate;
    private String majorStructuralRenovationDate;
    private String timezone;
    private ID.User createdBy;
    private String createdAt;
    private ID.User updatedBy;
    private String updatedAt;
    private String lat;
    private String lng;
    private int residentialUnits;
    private int unhabitableResidentialUnits;
    /**
     * Written only by its setter. getHabitableResidentialUnits computes its result from the two
     * other unit counts and does not read this field.
     */
    private int habitableResidentialUnits;
    private String address;
    /**
     * Stays null unless fromJson finds a non-empty array under "structural_attributes". An empty
     * array also leaves it null, so callers must handle null as well as an empty list.
     */
    private List<StructuralAttribute> structuralAttributes;
    /**
     * Same rule as structuralAttributes, applied to the "floor_plans" key: null for an absent or
     * empty array.
     */
    private List<FloorPlan> floorPlans;

    @Override
    public Long getPrimaryId() {
        // Returns null while no id is set; otherwise it returns the wrapped long from ID.Building.
        return id == null ? null : id.val();
    }

    // Getters and Setters
    public ID.Building getId() { return id; }
    public void setId(ID.Building id) { this.id = id; }

    public ID.Project getProjectId() { return projectId; }
    public void setProjectId(ID.Project projectId) { this.projectId = projectId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getBuildingContact() { return buildingContact; }
    public void setBuildingContact(String buildingContact) { this.buildingContact = buildingContact; }

    public int getLevelsAboveGround() { return levelsAboveGround; }
    public void setLevelsAboveGround(int levelsAboveGround) { this.levelsAboveGround = levelsAboveGround; }

    public int getLevelsBelowGround() { return levelsBelowGround; }
    public void setLevelsBelowGround(int levelsBelowGround) { this.levelsBelowGround = levelsBelowGround; }

    /**
     * Computed on each call from the two level counts. For example, 10 levels above and 2 below
     * give 12.
     */
    public int getTotalFloors() { return levelsAboveGround + levelsBelowGround; }

    public String getFootprint() { return footprint; }
    public void setFootprint(String footprint) { this.footprint = footprint; }

    public String getOriginalConstructionDate() { return originalConstructionDate; }
    public void setOriginalConstructionDate(String originalConstructionDate) { this.originalConstructionDate = originalConstructionDate; }

    public String getMajorStructuralRenovationDate() { return majorStructuralRenovationDate; }
    public void setMajorStructuralRenovationDate(String majorStructuralRenovationDate) { this.majorStructuralRenovationDate = majorStructuralRenovationDate; }

    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) { this.timezone = timezone; }

    public ID.User getCreatedBy() { return createdBy; }
    public void setCreatedBy(ID.User createdBy) { this.createdBy = createdBy; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public ID.User getUpdatedBy() { return updatedBy; }
    public void setUpdatedBy(ID.User updatedBy) { this.updatedBy = updatedBy; }

    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }

    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }

    public int getResidentialUnits() { return residentialUnits; }
    public void setResidentialUnits(int residentialUnits) { this.residentialUnits = residentialUnits; }

    public int getUnhabitableResidentialUnits() { return unhabitableResidentialUnits; }
    public void setUnhabitableResidentialUnits(int unhabitableResidentialUnits) { this.unhabitableResidentialUnits = unhabitableResidentialUnits; }

    public int getHabitableResidentialUnits() {
        // The stored habitableResidentialUnits field is ignored here. The value is derived from
        // the total and unhabitable counts: 20 units with 5 unhabitable give 15.
        int habitableResidentialUnits = residentialUnits - unhabitableResidentialUnits;
        // Clamped at zero when the unhabitable count exceeds the total. For example, 3 units with
        // 5 unhabitable give -2, which is returned as 0.
        return habitableResidentialUnits < 0 ? 0 : habitableResidentialUnits;
    }

    public void setHabitableResidentialUnits(int habitableResidentialUnits) { this.habitableResidentialUnits = habitableResidentialUnits; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public List<StructuralAttribute> getStructuralAttributes() { return structuralAttributes; }
    public void setStructuralAttributes(List<StructuralAttribute> structuralAttributes) { this.structuralAttributes = structuralAttributes; }

    public List<FloorPlan> getFloorPlans() { return floorPlans; }
    public void setFloorPlans(List<FloorPlan> floorPlans) { this.floorPlans = floorPlans; }

    /**
     * JSONObject.getString and getInt throw JSONException when a key is missing or its value
     * cannot be converted. Because one try block covers every step, the first failure skips all
     * later setters, including both nested lists.
     */
    public static Building fromJson(JSONObject jsonObject) {
        var building = new Building();

        try {
            building.setId(Utils.getBuildingID(jsonObject, "id"));
            building.setProjectId(Utils.getProjectID(jsonObject, "project_id"));
            building.setName(jsonObject.getString("name"));
            building.setBuildingContact(jsonObject.getString("building_contact"));
            building.setLevelsAboveGround(jsonObject.getInt("levels_above_ground"));
            building.setLevelsBelowGround(jsonObject.getInt("levels_below_ground"));
            building.setFootprint(jsonObject.getString("footprint"));
            building.setOriginalConstructionDate(jsonObject.getString("original_construction_date"));
            building.setMajorStructuralRenovationDate(jsonObject.getString("major_structural_renovation_date"));
            building.setTimezone(jsonObject.getString("timezone"));
            building.setCreatedBy(Utils.getUserID(jsonObject, "created_by"));
            building.setUpdatedBy(Utils.getUserID(jsonObject, "updated_by"));
            building.setCreatedAt(jsonObject.getString("created_at"));
            building.setUpdatedAt(jsonObject.getString("updated_at"));
            building.setLat(jsonObject.getString("lat"));
            building.setLng(jsonObject.getString("lng"));
            building.setResidentialUnits(jsonObject.getInt("residential_units"));
            // The JSON key is "residential_units_not_habitable", which differs from the field
            // name.
            building.setUnhabitableResidentialUnits(jsonObject.getInt("residential_units_not_habitable"));
            building.setAddress(jsonObject.getString("address"));

            // Utils.getJSONArray can yield null here, hence the null guard before reading the
            // array's length.
            var structuralAttributesObj = Utils.getJSONArray(jsonObject,"structural_attributes");
            if (structuralAttributesObj != null && structuralAttributesObj.length() > 0) {
                var attributesList = new ArrayList<StructuralAttribute>();
                for (int i = 0 ; i < structuralAttributesObj.length();i++) {
                    // getJSONObject(i) throws JSONException if an element is not an object. That
                    // abandons this list and also skips floor plan parsing.
                    attributesList.add(StructuralAttribute.fromJson(structuralAttributesObj.getJSONObject(i)));
                }
                building.setStructuralAttributes(attributesList);
            }

            var floorPlansObj = Utils.getJSONArray(jsonObject,"floor_plans");
            if (floorPlansObj != null && floorPlansObj.length() > 0) {
                var floorPlansList = new ArrayList<FloorPlan>();
                for (int i = 0 ; i < floorPlansObj.length();i++) {
                    // FloorPlan's parser is reached through its Companion object rather than a
                    // static method on FloorPlan.
                    floorPlansList.add(FloorPlan.Companion.fromJson(floorPlansObj.getJSONObject(i)));
                }
                building.setFloorPlans(floorPlansList);
            }

        } catch (JSONException e) {
            // The source JSON is passed along with the exception. Execution then falls through to
            // return the partly built building instead of null.
            ExceptionHandler.handleAndContinue(e, jsonObject);
        }

        return building;
    }

}
