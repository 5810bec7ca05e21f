package global.ibuild.modules.jobs_module.models;

import global.ibuild.libraries.AbstractInternableModel;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.JobStatus;
import global.ibuild.libraries.enums.JobType;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.modules.main_files.models.Reviews_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserModel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Jobs model.
 */
public class Jobs_Model extends AbstractInternableModel implements DisplayableItem, Serializable {

    /**
     * Gets primary id.
     *
     * @return the primary id
     */
    @Override
    public Long getPrimaryId() {
        // Returns null while no id is set, so callers must handle a model that has no id yet.
        return id == null ? null : Long.valueOf(id.val());
    }
    /**
     * fromJson uses this id to find or intern the shared instance. Neither constructor interns the
     * model it builds.
     */
    private ID.Job id;
    private ID.Business business_id;

    /**
     * Gets business id.
     *
     * @return the business id
     */
    public ID.Business getBusinessId() {
        return business_id;
    }

    /**
     * Sets business id.
     *
     * @param business_id the business id
     */
    public void setBusinessId(ID.Business business_id) {
        this.business_id = business_id;
    }

    /**
     * Gets jobs categories id.
     *
     * @return the jobs categories id
     */
    public ID.JobCategory getJobsCategoriesId() {
        return jobs_categories_id;
    }

    /**
     * Sets jobs categories id.
     *
     * @param jobs_categories_id the jobs categories id
     */
    public void setJobsCategoriesId(ID.JobCategory jobs_categories_id) {
        this.jobs_categories_id = jobs_categories_id;
    }

    private ID.JobCategory jobs_categories_id;
    private String title;

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    private String skills;
    private String skillName;

    private ID.Skill skillId;

    /**
     * Gets payment scheme.
     *
     * @return the payment scheme
     */
    public PaymentScheme getPayment_scheme() {
        return payment_scheme;
    }

    /**
     * Sets payment scheme.
     *
     * @param payment_scheme the payment scheme
     */
    public void setPayment_scheme(PaymentScheme payment_scheme) {
        this.payment_scheme = payment_scheme;
    }

    /**
     * Gets payment interval.
     *
     * @return the payment interval
     */
    public String getPayment_interval() {
        return payment_interval;
    }

    /**
     * Sets payment interval.
     *
     * @param payment_interval the payment interval
     */
    public void setPayment_interval(String payment_interval) {
        this.payment_interval = payment_interval;
    }

    private PaymentScheme payment_scheme;
    private String payment_interval;
    private BigDecimal payment_interval_amount;
    private CurrencyQuantity payment_interval_amount_quantity;
    /**
     * Canonical amounts are Doubles read from their own keys. They are not computed from the
     * BigDecimal amounts.
     */
    private Double canonical_payment_interval_amount;
    private JobStatus status;
    private String description;
    private JobType type;
    private Currency currency;
    private ID.Project project_id;
    private String location_country;
    private String location_county;
    private String location_sub_county;
    private ID.Country location_country_id;
    private ID.County location_county_id;
    private ID.SubCounty location_sub_county_id;
    private String location_description;
    private Double location_latitude;
    private Double location_longitude;
    private ExperienceLevel experience;
    private Date start_date;
    private Date end_date;
    private BigDecimal rate_per_hour;
    private CurrencyQuantity rate_per_hour_quantity;
    private Double canonical_rate_per_hour;
    /**
     * Filled from number_of_days in fromJson, or from the duration argument of the long
     * constructor.
     */
    private Integer number_of_days;
    private Double hours_per_day;
    private ID.User currentWorkerId;

    public BigDecimal getLumpsum_amount() {
        return lumpsum_amount;
    }

    public void setLumpsum_amount(BigDecimal lumpsum_amount) {
        this.lumpsum_amount = lumpsum_amount;
    }

    public CurrencyQuantity getLumpsum_amount_quantity() {
        return lumpsum_amount_quantity;
    }

    public void setLumpsum_amount_quantity(CurrencyQuantity lumpsum_amount_quantity) {
        this.lumpsum_amount_quantity = lumpsum_amount_quantity;
    }

    public Double getCanonicalLumpsum_amount() {
        return canonical_lumpsum_amount;
    }

    public void setCanonicalLumpsum_amount(Double canonical_lumpsum_amount) {
        this.canonical_lumpsum_amount = canonical_lumpsum_amount;
    }

    private BigDecimal lumpsum_amount;
    private CurrencyQuantity lumpsum_amount_quantity;
    private Double canonical_lumpsum_amount;
    /**
     * Primitive boolean, so it defaults to false until set.
     */
    private boolean is_project_job;

    public ID.Skill getSkillId() {
        return skillId;
    }

    public void setSkillId(ID.Skill skillId) {
        this.skillId = skillId;
    }

    private ID.PieceworkUnit piecework_unit_id;

    /**
     * Gets piecework unit id.
     *
     * @return the piecework unit id
     */
    public ID.PieceworkUnit getPiecework_unit_id() {
        return piecework_unit_id;
    }

    /**
     * Sets piecework unit id.
     *
     * @param piecework_unit_id the piecework unit id
     */
    public void setPiecework_unit_id(ID.PieceworkUnit piecework_unit_id) {
        this.piecework_unit_id = piecework_unit_id;
    }

    /**
     * Gets piecework unit name.
     *
     * @return the piecework unit name
     */
    public String getPieceworkUnitName() {
        return pieceworkUnitName;
    }

    /**
     * Sets piecework unit name.
     *
     * @param pieceworkUnitName the piecework unit name
     */
    public void setPieceworkUnitName(String pieceworkUnitName) {
        this.pieceworkUnitName = pieceworkUnitName;
    }

    private String pieceworkUnitName;
    private Double price_per_piecework_lot;
    private CurrencyQuantity rate_per_lot_quantity;
    /**
     * Primitive int, so it reads 0 until setLotSize is called. fromJson never sets it.
     */
    private int lot_size;


    private String project_name;
    private String business_name;

    /**
     * Gets business name.
     *
     * @return the business name
     */
    public String getBusinessName() {
        return business_name;
    }

    /**
     * Sets business name.
     *
     * @param business_name the business name
     */
    public void setBusinessName(String business_name) {
        this.business_name = business_name;
    }

    private String jobs_categories_name;
    private String slug;

    /**
     * Gets slug.
     *
     * @return the slug
     */
    public String getSlug() {
        return slug;
    }

    /**
     * Sets slug.
     *
     * @param slug the slug
     */
    public void setSlug(String slug) {
        this.slug = slug;
    }

    private Date created_at;

    /**
     * Gets created at.
     *
     * @return the created at
     */
    public Date getCreatedAt() {
        return created_at;
    }

    /**
     * Sets created at.
     *
     * @param created_at the created at
     */
    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }

    private Date updated_at;
    private Date archived_at;
    private ID.User updated_by;
    private ID.User created_by;

    /**
     * Gets created by.
     *
     * @return the created by
     */
    public ID.User getCreatedBy() {
        return created_by;
    }

    /**
     * Sets created by.
     *
     * @param created_by the created by
     */
    public void setCreatedBy(ID.User created_by) {
        this.created_by = created_by;
    }

    private ID.User archived_by;

    private Boolean is_archived;

    /**
     * Gets positions open.
     *
     * @return the positions open
     */
    public Integer getPositionsOpen() {
        return positions_open;
    }

    /**
     * Sets positions open.
     *
     * @param positions_open the positions open
     */
    public void setPositionsOpen(Integer positions_open) {
        this.positions_open = positions_open;
    }

    /**
     * Gets accepted applications.
     *
     * @return the accepted applications
     */
    public Integer getAcceptedApplications() {
        return accepted_applications;
    }

    /**
     * Sets accepted applications.
     *
     * @param accepted_applications the accepted applications
     */
    public void setAcceptedApplications(Integer accepted_applications) {
        this.accepted_applications = accepted_applications;
    }

    private Integer positions_open;
    private Integer accepted_applications;

    /**
     * Filled only through setClockedIn; fromJson leaves it as it was.
     */
    private List<ID.User> clockedIn;

    public List<Worker_Attendance> getWorkerAttendanceList() {
        return workerAttendanceList;
    }

    public void setWorkerAttendanceList(List<Worker_Attendance> workerAttendanceList) {
        this.workerAttendanceList = workerAttendanceList;
    }

    private List<Worker_Attendance> workerAttendanceList;

    public List<ID.User> getClockedIn() {
        return clockedIn;
    }

    public void setClockedIn(List<ID.User> clockedIn) {
        this.clockedIn = clockedIn;
    }

    public List<Job_Applications_Model> getApplications() {
        return applications;
    }

    public void setApplications(List<Job_Applications_Model> applications) {
        this.applications = applications;
    }

    private List<Job_Applications_Model> applications;

    public ID.User getCurrentSuperVisor() {
        return currentSuperVisor;
    }

    public void setCurrentSuperVisor(ID.User currentSuperVisor) {
        this.currentSuperVisor = currentSuperVisor;
    }

    private ID.User currentSuperVisor;

    public TimeZone getTimezone() {
        return timezone;
    }

    /**
     * Private, so the time zone can only be filled by fromJson from the "timezone" key.
     */
    private void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    private TimeZone timezone;

    /**
     * Gets updated by.
     *
     * @return the updated by
     */
    public ID.User getUpdatedBy() {
        return updated_by;
    }

    /**
     * Sets updated by.
     *
     * @param updated_by the updated by
     */
    public void setUpdatedBy(ID.User updated_by) {
        this.updated_by = updated_by;
    }

    /**
     * Gets updated at.
     *
     * @return the updated at
     */
    public Date getUpdatedAt() {
        return updated_at;
    }

    /**
     * Sets updated at.
     *
     * @param updated_at the updated at
     */
    public void setUpdatedAt(Date updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Gets is archived.
     *
     * @return the is archived
     */
    public Boolean getIsArchived() {
        return is_archived;
    }

    /**
     * Sets is archived.
     *
     * @param is_archived the is archived
     */
    public void setIsArchived(Boolean is_archived) {
        this.is_archived = is_archived;
    }

    /**
     * Gets archived by.
     *
     * @return the archived by
     */
    public ID.User getArchivedBy() {
        return archived_by;
    }

    /**
     * Sets archived by.
     *
     * @param archived_by the archived by
     */
    public void setArchivedBy(ID.User archived_by) {
        this.archived_by = archived_by;
    }

    /**
     * Gets archived at.
     *
     * @return the archived at
     */
    public Date getArchivedAt() {
        return archived_at;
    }

    /**
     * Sets archived at.
     *
     * @param archived_at the archived at
     */
    public void setArchivedAt(Date archived_at) {
        this.archived_at = archived_at;
    }

    private String skill_featured_image_asset;
    private String skill_featured_image_asset_color;
    private String skill_featured_image_link;
    private String skill_featured_image_link_color;
    private Integer numberOfApprovedApplicants;
    private Long numberOfApplicants;

    /**
     * Gets skill featured image link color.
     *
     * @return the skill featured image link color
     */
    public String getSkillFeaturedImageLinkColor() {
        return skill_featured_image_link_color;
    }

    /**
     * Sets skill featured image link color.
     *
     * @param skill_featured_image_link_color the skill featured image link color
     */
    public void setSkillFeaturedImageLinkColor(String skill_featured_image_link_color) {
        this.skill_featured_image_link_color = skill_featured_image_link_color;
    }

    /**
     * Gets skill featured image link.
     *
     * @return the skill featured image link
     */
    public String getSkillFeaturedImageLink() {
        return skill_featured_image_link;
    }

    /**
     * Sets skill featured image link.
     *
     * @param skill_featured_image_link the skill featured image link
     */
    public void setSkillFeaturedImageLink(String skill_featured_image_link) {
        this.skill_featured_image_link = skill_featured_image_link;
    }

    /**
     * Gets skill featured image asset color.
     *
     * @return the skill featured image asset color
     */
    public String getSkillFeaturedImageAssetColor() {
        return skill_featured_image_asset_color;
    }

    /**
     * Sets skill featured image asset color.
     *
     * @param skill_featured_image_asset_color the skill featured image asset color
     */
    public void setSkillFeaturedImageAssetColor(String skill_featured_image_asset_color) {
        this.skill_featured_image_asset_color = skill_featured_image_asset_color;
    }

    /**
     * Gets skill featured image asset.
     *
     * @return the skill featured image asset
     */
    public String getSkillFeaturedImageAsset() {
        return skill_featured_image_asset;
    }

    /**
     * Sets skill featured image asset.
     *
     * @param skill_featured_image_asset the skill featured image asset
     */
    public void setSkillFeaturedImageAsset(String skill_featured_image_asset) {
        this.skill_featured_image_asset = skill_featured_image_asset;
    }

    private List<Reviews_Model> reviews;

    /**
     * Gets reviews.
     *
     * @return the job reviews
     */
    public List<Reviews_Model> getReviews() {
        return reviews;
    }

    /**
     * Sets reviews.
     *
     * @param reviews the reviews
     */
    public void setReviews(List<Reviews_Model> reviews) {
        this.reviews = reviews;
    }

    private List<TimeSheet> timeSheets;

    /**
     * Gets time sheets.
     *
     * @return the time sheets
     */
    public List<TimeSheet> getTimeSheets() {
        return timeSheets;
    }

    /**
     * Sets time sheets.
     *
     * @param timeSheets the time sheets
     */
    public void setTimeSheets(List<TimeSheet> timeSheets) {
        this.timeSheets = timeSheets;
    }

    private List<UserModel> supervisors;

    /**
     * Gets supervisors.
     *
     * @return the supervisors
     */
    public List<UserModel> getSupervisors() {
        return supervisors;
    }

    /**
     * Sets supervisors.
     *
     * @param supervisors the supervisors
     */
    public void setSupervisors(List<UserModel> supervisors) {
        this.supervisors = supervisors;
    }

    /**
     * From json jobs model.
     *
     * @param obj the obj
     * @return the jobs model
     */
    public static Jobs_Model fromJson(JSONObject obj) {
        // First try to find existing instance, then create new if needed
        ID.Job jobId = Utils.getJobID(obj, "id");
        Jobs_Model model = Jobs_Model.find(jobId, Jobs_Model.class);

        // When find returns an instance for this id, that same object is updated in place rather
        // than replaced, so anything already holding it sees the new values. A fresh, empty model
        // is interned under the id only when find returns null.
        if (model == null) {
            model = Jobs_Model.intern(jobId, new Jobs_Model());
        }

        // Update all attributes
        model.setId(jobId);
        // Every setter below runs unconditionally. On a reused instance, a key missing from obj
        // overwrites the earlier value with whatever Utils returns for an absent key. Reviews and
        // supervisors are the exceptions: they are replaced only when their keys are present.
        model.setTitle(Utils.getString(obj, "title"));
        model.setDescription(Utils.getString(obj, "description"));
        model.setBusinessId(Utils.getBusinessID(obj, "business_id"));
        model.setBusinessName(Utils.getString(obj, "business_name"));
        model.setCreatedAt(Utils.getDate(obj, "created_at"));
        model.setEndDate(Utils.getDate(obj, "end_date"));
        model.setStartDate(Utils.getDate(obj, "start_date"));
        model.setExperience(ExperienceLevel.get(Utils.getString(obj, "skill_level"), Utils.getString(obj, "skill_level_localized_name")));
        // The flag arrives in obj as an integer. The setter takes a primitive boolean, so the
        // stored value is never null.
        model.setIsProjectJob(Utils.toBoolean(Utils.getInteger(obj, "is_project_job"), true));
        String status = Utils.getString(obj, "status");
        // A null or empty status gives null. Any other text must match a JobStatus constant name
        // exactly, case included, or valueOf throws IllegalArgumentException. That aborts the
        // parse and leaves an existing instance with only the fields set above this line updated.
        model.setStatus(status != null && !"".equals(status) ? JobStatus.valueOf(status) : null);
        model.setType(JobType.get(Utils.getString(obj, "type")));

        model.setCurrency(Currency.find(Utils.getString(obj, "currency")));

        model.setProjectId(Utils.getProjectID(obj, "project_id"));
        model.setJobsCategoriesId(Utils.getJobCategoryID(obj, "jobs_categories_id"));
        model.setJobsCategoriesName(Utils.getString(obj, "jobs_categories_name"));

        // Display names come from the _name keys and ids from the _id keys. The two are stored
        // independently and nothing here checks that they agree.
        model.setLocationCountry(Utils.getString(obj, "location_country_name"));
        model.setLocationCounty(Utils.getString(obj, "location_county_name"));
        model.setLocationSubCounty(Utils.getString(obj, "location_sub_county_name"));
        model.setLocationCountryId(Utils.getCountryID(obj, "location_country_id"));
        model.setLocationCountyId(Utils.getCountyID(obj, "location_county_id"));
        model.setLocationSubCountyId(Utils.getSubCountyID(obj, "location_sub_county_id"));
        model.setLocationDescription(Utils.getString(obj, "location_description"));
        model.setLocationLatitude(Utils.getDouble(obj, "location_latitude"));
        model.setLocationLongitude(Utils.getDouble(obj, "location_longitude"));

        // The hourly rate is kept twice: as this BigDecimal, and inside the quantity built further
        // down from the same rate_per_hour key.
        model.setPaymentRatePerHour(Utils.getBigDecimal(obj, "rate_per_hour"));
        model.setPiecework_unit_id(Utils.getPieceworkUnitID(obj, "piecework_unit_id"));
        model.setPieceworkUnitName(Utils.getString(obj, "piecework_unit_name"));
        model.setPricePerPieceWorkLot(Utils.getDouble(obj, "price_per_piecework_lot"));

        // Each quantity pairs its own amount key with the job-wide "currency" key and a matching
        // canonical key. For example, rate_per_hour, currency and canonical_rate_per_hour together
        // build the hourly rate quantity. The plain amount and the canonical Double are also
        // stored in their own fields, read from the same keys.
        model.setRatePerLotQuantity(Utils.getCurrencyQuantity(obj, "price_per_piecework_lot", "currency", "canonical_price_per_piecework_lot"));
        model.setPaymentRatePerHourQuantity(Utils.getCurrencyQuantity(obj, "rate_per_hour", "currency", "canonical_rate_per_hour"));
        model.setCanonicalPaymentRatePerHour(Utils.getDouble(obj, "canonical_rate_per_hour"));

        model.setProjectName(Utils.getString(obj, "project_name"));

        // Lump sums follow the same triple: the BigDecimal amount, the quantity with the job
        // currency, and the canonical Double, each read separately.
        model.setLumpsum_amount(Utils.getBigDecimal(obj, "lumpsum_amount"));
        model.setLumpsum_amount_quantity(Utils.getCurrencyQuantity(obj, "lumpsum_amount", "currency", "canonical_lumpsum_amount"));
        model.setCanonicalLumpsum_amount(Utils.getDouble(obj, "canonical_lumpsum_amount"));

        String paymentScheme = Utils.getString(obj, "payment_scheme");
        // Same rule as status: null or empty gives null, and any other text must be an exact
        // PaymentScheme constant name or valueOf throws and the parse stops here.
        model.setPayment_scheme(paymentScheme != null && !"".equals(paymentScheme) ? PaymentScheme.valueOf(paymentScheme) : null);

        model.setPayment_interval(Utils.getString(obj, "payment_interval"));
        model.setPayment_interval_amount_quantity(Utils.getCurrencyQuantity(obj, "payment_interval_amount", "currency", "canonical_payment_interval_amount"));
        model.setCanonicalPayment_interval_amount(Utils.getDouble(obj, "canonical_payment_interval_amount"));

        model.setHours_per_day(Utils.getDouble(obj, "hours_per_day"));
        model.setNumber_of_days(Utils.getInteger(obj, "number_of_days"));

        model.setSkillName(Utils.getString(obj, "skill_name"));
        model.setSkillId(Utils.getSkillID(obj, "skill_id"));
        // skill_name feeds both skillName and skills. The check below tests only skills and relies
        // on it holding the same text as skillName.
        model.setSkills(Utils.getString(obj, "skill_name"));

        // A missing skill name, or the literal text "null", counts as no skill. Both skills and
        // skillName become empty strings, and skillId is cleared even when obj carried a skill_id.
        // After this block neither string is null. The null test comes first, so equals is never
        // called on null.
        if (model.getSkills() == null || model.getSkills().equals("null")) {
            model.setSkills("");
            model.setSkillId(null);
            model.setSkillName("");
        }

        String tzString = Utils.getString(obj, "timezone");
        // An absent timezone key leaves the field null. Any text that is present goes to
        // TimeZone.getTimeZone, which returns GMT instead of failing for an id it does not
        // recognise. An unreadable zone therefore becomes GMT without any error.
        model.setTimezone(tzString != null ? TimeZone.getTimeZone(tzString) : null);

        model.setCreatedBy(Utils.getUserID(obj, "created_by"));
        model.setCreatedAt(Utils.getDate(obj, "created_at"));

        model.setUpdatedBy(Utils.getUserID(obj, "updated_by"));
        model.setUpdatedAt(Utils.getDate(obj, "updated_at"));

        model.setArchivedBy(Utils.getUserID(obj, "archived_by"));
        model.setArchivedAt(Utils.getDate(obj, "archived_at"));
        model.setIsArchived(Utils.getBoolean(obj, "is_archived"));

        model.setSkillFeaturedImageAsset(Utils.getString(obj, "skill_featured_image_asset"));
        model.setSkillFeaturedImageAssetColor(Utils.getString(obj, "skill_featured_image_asset_color"));
        model.setSkillFeaturedImageLink(Utils.getString(obj, "skill_featured_image_link"));
        model.setSkillFeaturedImageLinkColor(Utils.getString(obj, "skill_featured_image_link_color"));

        // The JSON keys use the no_of_ prefix. The approved count is stored as an Integer, while
        // the total count is a Long.
        model.setNumberOfApprovedApplicants(Utils.getInteger(obj, "no_of_approved_applicants"));
        model.setNumberOfApplicants(Utils.getLong(obj, "no_of_applicants"));
        model.setPositionsOpen(Utils.getInteger(obj, "positions_open"));

        // Reviews are replaced only when the key exists. Without it, a reused instance keeps its
        // earlier list and a new one keeps null. An empty array yields an empty list, and the list
        // order follows the array.
        if (obj != null && obj.has("reviews")) {
            JSONArray reviews = Utils.getJSONArray(obj, "reviews");
            List<Reviews_Model> thisReviewsList = new ArrayList<Reviews_Model>();
            for (int i = 0; i < reviews.length(); i++) {
                JSONObject thisReviews = Utils.getJSONObject(reviews, i);
                Reviews_Model reviewsModel = Reviews_Model.fromJson(thisReviews);
                thisReviewsList.add(reviewsModel);
            }

            model.setReviews(thisReviewsList);
        }
            // Same rule as reviews: supervisors are replaced only when the key is present, and the
            // list keeps array order.
            if (obj != null && obj.has("supervisors")) {
                JSONArray supervisors = Utils.getJSONArray(obj, "supervisors");
                List<UserModel> thisSupervisorsList = new ArrayList<UserModel>();
                for (int i = 0; i < supervisors.length(); i++) {
                    JSONObject thisSupervisors = Utils.getJSONObject(supervisors, i);
                    UserModel supervisorsModel = UserModel.fromJson(thisSupervisors, false);
                    thisSupervisorsList.add(supervisorsModel);
                }

                model.setSupervisors(thisSupervisorsList);

            }

        // This method never sets applications, clockedIn, workerAttendanceList, currentWorkerId,
        // currentSuperVisor, lot_size or payment_interval_amount. On a reused instance they keep
        // what they held; on a new one they keep their defaults.
        return model;
    }

    /**
     * Instantiates a new Jobs model.
     */
    public Jobs_Model() {

    }

    /**
     * Instantiates a new Jobs model.
     *
     * @param id                 the id
     * @param title              the title
     * @param skillName          the skill name
     * @param experience         the experience
     * @param locationCountry    the location country
     * @param locationCounty     the location county
     * @param locationSubCounty  the location sub county
     * @param paymentRatePerHour the payment rate per hour
     * @param duration           the duration
     */
    public Jobs_Model(ID.Job id, String title, String skillName, ExperienceLevel experience, String locationCountry, String locationCounty, String locationSubCounty, BigDecimal paymentRatePerHour, Integer duration) {
        // Only the listed fields are set here. Everything else stays null, except lot_size at 0
        // and is_project_job at false. The duration argument is stored as number_of_days.
        this.id = id;
        this.title = title;
        this.skillName = skillName;
        this.experience = experience;
        this.location_country = locationCountry;
        this.location_county = locationCounty;
        this.location_sub_county = locationSubCounty;
        this.rate_per_hour = paymentRatePerHour;
        this.number_of_days = duration;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public ID.Job getId() {
        return id;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(ID.Job id) {
        this.id = id;
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public JobStatus getStatus() {
        return status;
    }

    /**
     * Sets status.
     *
     * @param status the status
     */
    public void setStatus(JobStatus status) {
        this.status = status;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public JobType getType() {
        return type;
    }

    /**
     * Sets type.
     *
     * @param type the type
     */
    public void setType(JobType type) {
        this.type = type;
    }

    /**
     * Gets skills.
     *
     * @return the skills
     */
    public String getSkills() {
        return skills;
    }

    /**
     * Sets skills.
     *
     * @param skills the skills
     */
    public void setSkills(String skills) {
        this.skills = skills;
    }

    /**
     * Gets experience.
     *
     * @return the experience
     */
    public ExperienceLevel getExperience() {
        return experience;
    }

    /**
     * Sets experience.
     *
     * @param experience the experience
     */
    public void setExperience(ExperienceLevel experience) {
        this.experience = experience;
    }

    /**
     * Gets description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets description.
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets location country.
     *
     * @return the location country
     */
    public String getLocationCountry() {
        return location_country;
    }

    /**
     * Sets location country.
     *
     * @param location_country the location country
     */
    public void setLocationCountry(String location_country) {
        this.location_country = location_country;
    }

    /**
     * Gets location county.
     *
     * @return the location county
     */
    public String getLocationCounty() {
        return location_county;
    }

    /**
     * Sets location county.
     *
     * @param location_county the location county
     */
    public void setLocationCounty(String location_county) {
        this.location_county = location_county;
    }

    /**
     * Gets location sub county.
     *
     * @return the location sub county
     */
    public String getLocationSubCounty() {
        return location_sub_county;
    }

    /**
     * Sets location sub county.
     *
     * @param location_sub_county the location sub county
     */
    public void setLocationSubCounty(String location_sub_county) {
        this.location_sub_county = location_sub_county;
    }

    /**
     * Gets location country id.
     *
     * @return the location country id
     */
    public ID.Country getLocationCountryId() {
        return location_country_id;
    }

    /**
     * Sets location country id.
     *
     * @param location_country_id the location country id
     */
    public void setLocationCountryId(ID.Country location_country_id) {
        this.location_country_id = location_country_id;
    }

    /**
     * Gets location county id.
     *
     * @return the location county id
     */
    public ID.County getLocationCountyId() {
        return location_county_id;
    }

    /**
     * Sets location county id.
     *
     * @param location_county_id the location county id
     */
    public void setLocationCountyId(ID.County location_county_id) {
        this.location_county_id = location_county_id;
    }

    /**
     * Gets location sub county id.
     *
     * @return the location sub county id
     */
    public ID.SubCounty getLocationSubCountyId() {
        return location_sub_county_id;
    }

    /**
     * Sets location sub county id.
     *
     * @param location_sub_county_id the location sub county id
     */
    public void setLocationSubCountyId(ID.SubCounty location_sub_county_id) {
        this.location_sub_county_id = location_sub_county_id;
    }

    /**
     * Gets location description.
     *
     * @return the location description
     */
    public String getLocationDescription() {
        return location_description;
    }

    /**
     * Sets location description.
     *
     * @param location_description the location description
     */
    public void setLocationDescription(String location_description) {
        this.location_description = location_description;
    }

    /**
     * Gets number of applicants.
     *
     * @return the number of applicants
     */
    public Long getNumberOfApplicants() {
        return numberOfApplicants;
    }

    /**
     * Sets number of applicants.
     *
     * @param numberOfApplicants the number of applicants
     */
    public void setNumberOfApplicants(Long numberOfApplicants) {
        this.numberOfApplicants = numberOfApplicants;
    }

    /**
     * Gets number of approved applicants.
     *
     * @return the number of approved applicants
     */
    public Integer getNumberOfApprovedApplicants() {
        return numberOfApprovedApplicants;
    }

    /**
     * Sets number of approved applicants.
     *
     * @param numberOfApprovedApplicants the number of approved applicants
     */
    public void setNumberOfApprovedApplicants(Integer numberOfApprovedApplicants) {
        this.numberOfApprovedApplicants = numberOfApprovedApplicants;
    }

    /**
     * Gets location latitude.
     *
     * @return the location latitude
     */
    public Double getLocationLatitude() {
        return location_latitude;
    }

    /**
     * Sets location latitude.
     *
     * @param location_latitude the location latitude
     */
    public void setLocationLatitude(Double location_latitude) {
        this.location_latitude = location_latitude;
    }

    /**
     * Gets location longitude.
     *
     * @return the location longitude
     */
    public Double getLocationLongitude() {
        return location_longitude;
    }

    /**
     * Sets location longitude.
     *
     * @param location_longitude the location longitude
     */
    public void setLocationLongitude(Double location_longitude) {
        this.location_longitude = location_longitude;
    }

    /**
     * Gets start date.
     *
     * @return the start date
     */
    public Date getStartDate() {
        return start_date;
    }

    /**
     * Sets start date.
     *
     * @param start_date the start date
     */
    public void setStartDate(Date start_date) {
        this.start_date = start_date;
    }

    /**
     * Gets end date.
     *
     * @return the end date
     */
    public Date getEndDate() {
        return end_date;
    }

    /**
     * Sets end date.
     *
     * @param end_date the end date
     */
    public void setEndDate(Date end_date) {
        this.end_date = end_date;
    }

    /**
     * Gets rate per hour.
     *
     * @return the rate per hour
     */
    public BigDecimal getPaymentRatePerHour() {
        return rate_per_hour;
    }

    /**
     * Sets rate per hour.
     *
     * @param rate_per_hour the rate per hour
     */
    public void setPaymentRatePerHour(BigDecimal rate_per_hour) {
        this.rate_per_hour = rate_per_hour;
    }

    public CurrencyQuantity getPaymentRatePerHourQuantity() {
        return rate_per_hour_quantity;
    }

    public void setPaymentRatePerHourQuantity(CurrencyQuantity rate_per_hour_quantity) {
        this.rate_per_hour_quantity = rate_per_hour_quantity;
    }

    public Double getCanonicalPaymentRatePerHour() {
        return canonical_rate_per_hour;
    }

    public void setCanonicalPaymentRatePerHour(Double canonical_rate_per_hour) {
        this.canonical_rate_per_hour = canonical_rate_per_hour;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Gets number of days.
     *
     * @return the number of days
     */
    public Integer getNumber_of_days() {
        return number_of_days;
    }

    /**
     * Sets number of days.
     *
     * @param number_of_days the number of days
     */
    public void setNumber_of_days(Integer number_of_days) {
        this.number_of_days = number_of_days;
    }

    /**
     * Gets price per piece work lot.
     *
     * @return the price per piece work lot
     */
    public Double getPricePerPieceWorkLot() {
        return price_per_piecework_lot;
    }

    /**
     * Sets price per piece work lot.
     *
     * @param price_per_piecework_lot the price per piece work lot
     */
    public void setPricePerPieceWorkLot(Double price_per_piecework_lot) {
        this.price_per_piecework_lot = price_per_piecework_lot;
    }

    public CurrencyQuantity getRatePerLotQuantity() {
        return rate_per_lot_quantity;
    }

    public void setRatePerLotQuantity(CurrencyQuantity rate_per_lot_quantity) {
        this.rate_per_lot_quantity = rate_per_lot_quantity;
    }

    /**
     * Gets lot size.
     *
     * @return the lot size
     */
    public int getLotSize() {
        return lot_size;
    }

    /**
     * Sets lot size.
     *
     * @param lot_size the lot size
     */
    public void setLotSize(int lot_size) {
        this.lot_size = lot_size;
    }

    /**
     * Gets hours per day.
     *
     * @return the hours per day
     */
    public Double getHours_per_day() {
        return hours_per_day;
    }

    /**
     * Sets hours per day.
     *
     * @param hours_per_day the hours per day
     */
    public void setHours_per_day(Double hours_per_day) {
        this.hours_per_day = hours_per_day;
    }

    /**
     * Gets skill name.
     *
     * @return the skill name
     */
    public String getSkillName() {
        return skillName;
    }

    /**
     * Sets skill name.
     *
     * @param skillName the skill name
     */
    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    public BigDecimal getPayment_interval_amount() {
        return payment_interval_amount;
    }

    public void setPayment_interval_amount(BigDecimal payment_interval_amount) {
        this.payment_interval_amount = payment_interval_amount;
    }

    public CurrencyQuantity getPayment_interval_amount_quantity() {
        return payment_interval_amount_quantity;
    }

    public void setPayment_interval_amount_quantity(CurrencyQuantity payment_interval_amount_quantity) {
        this.payment_interval_amount_quantity = payment_interval_amount_quantity;
    }

    public Double getCanonicalPayment_interval_amount() {
        return canonical_payment_interval_amount;
    }

    public void setCanonicalPayment_interval_amount(Double canonical_payment_interval_amount) {
        this.canonical_payment_interval_amount = canonical_payment_interval_amount;
    }

    public ID.User getCurrentWorkerId() {
        return currentWorkerId;
    }

    public void setCurrentWorkerId(ID.User currentWorkerId) {
        this.currentWorkerId = currentWorkerId;
    }

    public boolean getIsProjectJob() {
        return is_project_job;
    }

    public void setIsProjectJob(boolean is_project_job) {
        this.is_project_job = is_project_job;
    }

    public ID.Project getProjectId() {
        return project_id;
    }

    public void setProjectId(ID.Project project_id) {
        this.project_id = project_id;
    }

    public String getProjectName() {
        return project_name;
    }

    public void setProjectName(String project_name) {
        this.project_name = project_name;
    }

    public String getJobsCategoriesName() {
        return jobs_categories_name;
    }

    public void setJobsCategoriesName(String jobs_categories_name) {
        this.jobs_categories_name = jobs_categories_name;
    }

    @Override
    public String toString() {
        // Prints only a subset of fields. Ids of related records, dates, amounts other than the
        // hourly rate, and the lists are left out, while description is printed in full.
        return "Jobs_Model{"
                + "id=" + id
                + ", title='" + title + '\''
                + ", description='" + description + '\''
                + ", status=" + status
                + ", type=" + type
                + ", skills='" + skills + '\''
                + ", experience='" + experience + '\''
                + ", location_country='" + location_country + '\''
                + ", location_county='" + location_county + '\''
                + ", location_sub_county='" + location_sub_county + '\''
                + ", rate_per_hour=" + rate_per_hour
                + ", hours_per_day=" + hours_per_day
                + '}';
    }

}
