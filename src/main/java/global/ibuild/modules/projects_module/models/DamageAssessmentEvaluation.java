/*
 * Builds a read-only record of one damage-assessment finding from a JSON object. fromJson reads
 * the id, status and comments, then passes the nested "evaluation_item" object to
 * EvaluationItem.fromJson, which reads that item's id, name and category the same way. Neither
 * class declares setters, so the fields are set only inside fromJson.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The finding for one evaluation item of a damage assessment: its status ("minor", "moderate",
 * "severe") and the assessor's comments.
 */
public class DamageAssessmentEvaluation implements Serializable {

    private ID.DamageAssessmentEvaluation id;
    private String status;
    private String comments;
    private EvaluationItem evaluationItem;

    /**
     * Private, so outside this class an instance can only come from fromJson; until fromJson fills
     * them, all fields are null.
     */
    private DamageAssessmentEvaluation() { }

    public ID.DamageAssessmentEvaluation getId() { return id; }
    public String getStatus() { return status; }
    public String getComments() { return comments; }
    public EvaluationItem getEvaluationItem() { return evaluationItem; }

    public static DamageAssessmentEvaluation fromJson(JSONObject json) {
        DamageAssessmentEvaluation evaluation = new DamageAssessmentEvaluation();
        evaluation.id = ID.DamageAssessmentEvaluation.wrap(Utils.getLong(json, "id"), false);
        evaluation.status = Utils.getString(json, "status");
        evaluation.comments = Utils.getString(json, "comments");
        // optJSONObject gives null when "evaluation_item" is missing or is not an object.
        JSONObject item = json.optJSONObject("evaluation_item");
        // In that case an empty object is passed instead, so evaluationItem is never null after
        // fromJson; its fields then hold whatever the Utils getters return for missing keys.
        evaluation.evaluationItem = EvaluationItem.fromJson(item != null ? item : new JSONObject());
        return evaluation;
    }

    /**
     * What is evaluated (e.g. "Collapse, partial collapse") and the category it is listed under.
     */
    public static class EvaluationItem implements Serializable {
        private ID.DamageAssessmentEvaluationItem id;
        private String name;
        private String evaluationCategory;

        public ID.DamageAssessmentEvaluationItem getId() { return id; }
        public String getName() { return name; }
        public String getEvaluationCategory() { return evaluationCategory; }

        public static EvaluationItem fromJson(JSONObject json) {
            EvaluationItem item = new EvaluationItem();
            item.id = ID.DamageAssessmentEvaluationItem.wrap(Utils.getLong(json, "id"), false);
            item.name = Utils.getString(json, "name");
            item.evaluationCategory = Utils.getString(json, "evaluation_category");
            return item;
        }
    }
}
