/*
 * Holds one review record: the reviewed user or business, the rater's ids and names, six numeric
 * ratings, the review text, and audit and archive fields. The static fromJson factory builds it
 * from a JSONObject. It reads each field by its JSON key through Utils helpers and keeps the
 * source object in raw. It also picks which Utils parser reads type_id from the review's type.
 * Plain getters and setters expose the fields, and getPrimaryId gives the id as a Long for
 * DisplayableItem consumers.
 */
package global.ibuild.modules.main_files.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ReviewType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.Date;

import org.json.JSONObject;

public class Reviews_Model extends AbstractModel implements DisplayableItem {

    /**
     * Converts the review id's val() to a Long. Returns null instead of throwing when no id has
     * been set, as on a model made with the no-argument constructor and not yet filled.
     */
    @Override
    public Long getPrimaryId() { return id == null ? null : Long.valueOf(id.val()); }

    private ID.Review id;
    private ID.User user_id= null;
    /**
     * When the JSON has no business_id, fromJson falls back to rater_business_id, so this can end
     * up holding the rater's business.
     */
    private ID.Business business_id= null;
    private ID.User rater_user_id;
    private ID.Business rater_business_id= null;
    private ReviewType type;
    /**
     * Typed as plain ID because fromJson reads it through a different Utils parser per review type
     * (milestone, plan, job, timesheet, quotation or order). It stays null for LOAN and any other
     * type.
     */
    private ID type_id;
    /**
     * Six ratings, each read by Utils.getDouble from the JSON key of the same name. They are boxed
     * Doubles, so a rating can be null.
     */
    private Double professionalism;
    private Double quality;
    private Double speed;
    private Double responsiveness;
    private Double courtesy;
    private Double reliability;
    private String review;
    private Date created_at;
    /**
     * fromJson never reads the update fields, so they stay null unless a caller sets them.
     */
    private ID.User updated_by= null;
    private Date updated_at= null;
    /**
     * fromJson never sets the archive fields either, so a parsed review reads as not archived,
     * with null archived_by and archived_at.
     */
    private boolean is_archived;
    private ID.User archived_by= null;
    private Date archived_at= null;

    /**
     * Read from JSON keys of the same names. rater_user_surname and rater_user_last_name come from
     * separate keys and are not reconciled with each other.
     */
    private String rater_user_first_name;
    private String rater_user_last_name= null;
    private String rater_user_surname;
    private String rater_business_name= null;
    private String type_name;
    /**
     * Like business_id, falls back to the rater's value in fromJson, here rater_business_name.
     */
    private String business_name;

    public Reviews_Model(){ }

    public Reviews_Model(Integer id, String Title, String age, String groupName, String topicLink, String hashtag,
                        String groupId, String adminId, String adminAvatar, String adminUsername,
                         String adminDisplayName, String privacy, String Description, String membersCount,
                         String isRequesting, String isAuthorized, String followersCount, String modelsCount,
                         String imageUrl, String isFollowedByUser){
    }


    // Getter Methods

    public ID.Review getId() {
        return id;
    }

    public ID.User getUser_id() {
        return user_id;
    }

    public ID.Business getBusiness_id() {
        return business_id;
    }

    public ID.User getRater_user_id() {
        return rater_user_id;
    }

    public ID.Business getRater_business_id() {
        return rater_business_id;
    }

    public ReviewType getType() {
        return type;
    }

    public ID getType_id() {
        return type_id;
    }

    public Double getProfessionalism() {
        return professionalism;
    }

    public Double getQuality() {
        return quality;
    }

    public Double getSpeed() {
        return speed;
    }

    public Double getResponsiveness() {
        return responsiveness;
    }

    public Double getCourtesy() {
        return courtesy;
    }

    public Double getReliability() {
        return reliability;
    }

    public String getReview() {
        return review;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public ID.User getUpdated_by() {
        return updated_by;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public boolean getIs_archived() {
        return is_archived;
    }

    public ID.User getArchived_by() {
        return archived_by;
    }

    public Date getArchived_at() {
        return archived_at;
    }

    public String getRater_user_first_name() {
        return rater_user_first_name;
    }

    public String getRater_user_last_name() {
        return rater_user_last_name;
    }

    public String getRater_user_surname() { return rater_user_surname; }

    public void setRater_user_surname(String rater_user_surname) { this.rater_user_surname = rater_user_surname; }

    public String getRater_business_name() {
        return rater_business_name;
    }

    public String getType_name() {
        return type_name;
    }

    public String getBusiness_name() {
        return business_name;
    }

    // Setter Methods

    public void setId(ID.Review id) {
        this.id = id;
    }

    public void setUser_id(ID.User user_id) {
        this.user_id = user_id;
    }

    public void setBusiness_id(ID.Business business_id) {
        this.business_id = business_id;
    }

    public void setRater_user_id(ID.User rater_user_id) {
        this.rater_user_id = rater_user_id;
    }

    public void setRater_business_id(ID.Business rater_business_id) {
        this.rater_business_id = rater_business_id;
    }

    public void setType(ReviewType type) {
        this.type = type;
    }

    public void setType_id(ID type_id) {
        this.type_id = type_id;
    }

    public void setProfessionalism(Double professionalism) {
        this.professionalism = professionalism;
    }

    public void setQuality(Double quality) {
        this.quality = quality;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public void setResponsiveness(Double responsiveness) {
        this.responsiveness = responsiveness;
    }

    public void setCourtesy(Double courtesy) {
        this.courtesy = courtesy;
    }

    public void setReliability(Double reliability) {
        this.reliability = reliability;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_by(ID.User updated_by) {
        this.updated_by = updated_by;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public void setIs_archived(boolean is_archived) {
        this.is_archived = is_archived;
    }

    public void setArchived_by(ID.User archived_by) {
        this.archived_by = archived_by;
    }

    public void setArchived_at(Date archived_at) {
        this.archived_at = archived_at;
    }

    public void setRater_user_first_name(String rater_user_first_name) {
        this.rater_user_first_name = rater_user_first_name;
    }

    public void setRater_user_last_name(String rater_user_last_name) {
        this.rater_user_last_name = rater_user_last_name;
    }

    public void setRater_business_name(String rater_business_name) {
        this.rater_business_name = rater_business_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    /**
     * The same JSONObject reference passed to fromJson, which lets callers read keys this model
     * does not map.
     */
    private JSONObject raw;

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }


    public static Reviews_Model fromJson (JSONObject jsonobject) {
        Reviews_Model review = new Reviews_Model();
        review.setRaw(jsonobject);

        review.setId(Utils.getReviewID(jsonobject, "id"));
        review.setCreated_at(Utils.getDate(jsonobject, "created_at"));

        review.setBusiness_id(Utils.getBusinessID(jsonobject, "business_id"));
        review.setCreated_at(Utils.getDate(jsonobject, "created_at"));

        review.setBusiness_name(Utils.getString(jsonobject, "business_name"));
        // Fallback for a missing business_id. For JSON holding only rater_business_id, both
        // business_id and rater_business_id end up parsed from that one key.
        if (review.getBusiness_id()==null)
            review.setBusiness_id(Utils.getBusinessID(jsonobject, "rater_business_id"));

        // Runs only when business_name came back null, and then takes the rater's business name
        // instead.
        if (review.getBusiness_name()==null)
            review.setBusiness_name(Utils.getString(jsonobject, "rater_business_name"));

        review.setRater_user_first_name(Utils.getString(jsonobject, "rater_user_first_name"));
        review.setRater_user_surname(Utils.getString(jsonobject, "rater_user_surname"));
        review.setRater_user_last_name(Utils.getString(jsonobject, "rater_user_last_name"));

        review.setUser_id(Utils.getUserID(jsonobject, "user_id"));
        review.setRater_user_id(Utils.getUserID(jsonobject, "rater_user_id"));

        // Uses "review" when that key exists, else "content". has() tests presence only, so a
        // "review" key holding JSON null still wins over "content".
        review.setReview(Utils.getString(jsonobject, jsonobject.has("review") ? "review" : "content"));

        review.setRater_business_id(Utils.getBusinessID(jsonobject, "rater_business_id"));
        review.setRater_business_name(Utils.getString(jsonobject, "rater_business_name"));

        review.setSpeed(Utils.getDouble(jsonobject, "speed"));
        review.setProfessionalism(Utils.getDouble(jsonobject, "professionalism"));
        review.setCourtesy(Utils.getDouble(jsonobject, "courtesy"));
        review.setQuality(Utils.getDouble(jsonobject, "quality"));
        review.setResponsiveness(Utils.getDouble(jsonobject, "responsiveness"));
        review.setReliability(Utils.getDouble(jsonobject, "reliability"));

        // ReviewType.get maps the "type" string to an enum constant. The switch below needs a
        // non-null result, because switching on a null enum throws NullPointerException.
        ReviewType Type = ReviewType.get(Utils.getString(jsonobject, "type"));
        review.setType(Type);

        // Each case reads the same "type_id" key, but through the Utils parser that matches the
        // review type.
        switch (Type) {
            case MILESTONE:
                review.setType_id(Utils.getMilestoneID(jsonobject, "type_id"));
                break;
            case PLAN:
                review.setType_id(Utils.getPlanID(jsonobject, "type_id"));
                break;
            case JOB:
                review.setType_id(Utils.getJobID(jsonobject, "type_id"));
                break;
            case TIMESHEET:
                review.setType_id(Utils.getTimesheetID(jsonobject, "type_id"));
                break;
            case QUOTATION:
                review.setType_id(Utils.getQuotationID(jsonobject, "type_id"));
                break;
            case ORDER:
                review.setType_id(Utils.getOrderID(jsonobject, "type_id"));
                break;
            case LOAN:
                // LOAN has no parser. The IllegalStateException is reported together with the
                // JSON, and parsing continues with type_id left null.
                ExceptionHandler.handleAndContinue(new IllegalStateException("Unhandled Loan order"), jsonobject);
                break;
            // Any other type also leaves type_id null, and nothing is reported.
            default:
                break;
        }

        review.setType_name(Utils.getString(jsonobject, "type_name"));

        return review;
    }

}
