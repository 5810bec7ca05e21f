/*
 * Builds a whole damage assessment from JSON in one pass through fromJson. The nested building,
 * actions, images and documents are each parsed by their own types. The evaluations are regrouped
 * into one inner list per category. The nested arrays are read through objects(), which returns an
 * empty list when a key is absent, so every list field ends up non-null.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ATC-20 damage assessment of one building: the posting ("safe" or not), the estimated damage
 * in percent, the recommended further actions, the evaluations (grouped by category, in the order
 * the categories first appear) and the photos and documents taken. It travels whole in intents.
 */
public class DamageAssessment implements Serializable {

    private ID.DamageAssessment id;
    private String name;
    private ID.Building buildingId;
    /**
     * Null when the JSON has no nested "building" object.
     */
    private Building building;
    private String finalPosting;
    /**
     * A missing "damage" is stored as 0.
     */
    private int damage;
    private String demolitionComplexity;
    private List<Action> damageAssessmentActions = new ArrayList<>();
    /**
     * One inner list per category. The outer list holds the categories in first-seen order.
     */
    private List<List<DamageAssessmentEvaluation>> evaluations = new ArrayList<>();
    private List<Image> images = new ArrayList<>();
    private List<Document> documents = new ArrayList<>();

    /**
     * Private, so every instance comes from fromJson or fromJsonArray.
     */
    private DamageAssessment() { }

    public ID.DamageAssessment getId() { return id; }
    public String getName() { return name; }
    public ID.Building getBuildingId() { return buildingId; }
    public Building getBuilding() { return building; }
    public String getFinalPosting() { return finalPosting; }
    public int getDamage() { return damage; }
    public String getDemolitionComplexity() { return demolitionComplexity; }
    public List<Action> getDamageAssessmentActions() { return damageAssessmentActions; }
    public List<List<DamageAssessmentEvaluation>> getEvaluations() { return evaluations; }
    public List<Image> getImages() { return images; }
    public List<Document> getDocuments() { return documents; }

    public static DamageAssessment fromJson(JSONObject json) {
        DamageAssessment assessment = new DamageAssessment();
        assessment.id = ID.DamageAssessment.wrap(Utils.getLong(json, "id"));
        assessment.name = Utils.getString(json, "name");
        assessment.buildingId = Utils.getBuildingID(json, "building_id");
        JSONObject building = json.optJSONObject("building");
        if (building != null) {
            assessment.building = Building.fromJson(building);
            // The nested building's id is used only when "building_id" itself is missing.
            if (assessment.buildingId == null) assessment.buildingId = assessment.building.getId();
        }
        assessment.finalPosting = Utils.getString(json, "final_posting");
        Integer damage = Utils.getInteger(json, "damage");
        assessment.damage = damage == null ? 0 : damage;
        assessment.demolitionComplexity = Utils.getString(json, "demolition_complexity");

        for (JSONObject action : objects(json, "damage_assessment_actions"))
            assessment.damageAssessmentActions.add(Action.fromJson(action));

        // LinkedHashMap keeps the categories in the order they first appear. E.g. evaluations in
        // categories A, B, A give [[A1, A2], [B1]].
        Map<String, List<DamageAssessmentEvaluation>> byCategory = new LinkedHashMap<>();
        for (JSONObject evaluation : objects(json, "evaluations")) {
            DamageAssessmentEvaluation parsed = DamageAssessmentEvaluation.fromJson(evaluation);
            // String.valueOf turns a null category into the key "null", so all uncategorised
            // evaluations share one group.
            String category = String.valueOf(parsed.getEvaluationItem().getEvaluationCategory());
            List<DamageAssessmentEvaluation> group = byCategory.get(category);
            if (group == null) {
                group = new ArrayList<>();
                byCategory.put(category, group);
            }
            group.add(parsed);
        }
        // Copies the groups into the list created with the field, so the list object stays the
        // same.
        assessment.evaluations.addAll(byCategory.values());

        for (JSONObject image : objects(json, "images"))
            assessment.images.add(new Image(image));
        for (JSONObject document : objects(json, "documents"))
            assessment.documents.add(Document.fromJson(document));
        return assessment;
    }

    /**
     * Null when the array is null, so callers can tell a missing list from an empty one.
     */
    public static List<DamageAssessment> fromJsonArray(JSONArray array) {
        if (array == null) return null;
        List<DamageAssessment> assessments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            assessments.add(fromJson(Utils.getJSONObject(array, i)));
        return assessments;
    }

    /**
     * Never returns null: a missing or non-array key gives an empty list, so the loops above
     * simply run zero times.
     */
    private static List<JSONObject> objects(JSONObject json, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null)
            for (int i = 0; i < array.length(); i++) list.add(Utils.getJSONObject(array, i));
        return list;
    }

    /**
     * A recommended further action, e.g. type "Barricade - Sidewalk" or "Other" with a comment.
     */
    public static class Action implements Serializable {
        /**
         * Action has no explicit constructor. fromJson is the only method shown that fills its
         * fields.
         */
        private ID.DamageAssessmentAction id;
        private String type;
        private String comment;

        public ID.DamageAssessmentAction getId() { return id; }
        public String getType() { return type; }
        public String getComment() { return comment; }

        public static Action fromJson(JSONObject json) {
            Action action = new Action();
            action.id = ID.DamageAssessmentAction.wrap(Utils.getLong(json, "id"), false);
            // A missing type becomes "" instead of null, while a missing comment stays as
            // getString returns it.
            action.type = Utils.getString(json, "type", "");
            action.comment = Utils.getString(json, "comment");
            return action;
        }
    }
}
