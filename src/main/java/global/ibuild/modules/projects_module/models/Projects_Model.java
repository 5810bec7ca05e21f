/*
 * Models a project loaded from a server JSON object. fromJson maps many keys onto fields and
 * parses nested units, sections and services. It then keeps this project's expression-of-interest
 * data and caches the model in the SessionManager's project map, where getKnown finds it later by
 * id. The raw input object is kept and handed back by toJSON. decontextualize turns the model back
 * into a JSON array that identifies the project and its owner, looking the owner up in the
 * session's user map or the business store. Some getters assume fields were filled: getPrimaryId
 * needs project_id, and getCompletionPercentage needs completionPercentage.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.CanDecontextualize;
import global.ibuild.libraries.PhysicalQuantity;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ProjectContractType;
import global.ibuild.libraries.enums.ProjectStatus;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.ExpressionOfInterestData;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Projects_Model extends AbstractModel implements DisplayableItem, CanDecontextualize {

    private ID.User uid;
    private String customer_name;
    private ProjectStatus project_status;
    private ProjectType project_type;
    private String project_image;
    /**
     * Stored as read from completion_percentage. getCompletionPercentage multiplies it by 100 and
     * rounds the result to an int.
     */
    private Double completionPercentage;
    private ID.Project project_id;
    private ID.Business business_id;
    private String business_name;
    private ID.Development development_id;
    private String project_name;
    private String project_description;
    private BigDecimal project_budget;
    private String project_location;
    private Double project_latitude;
    private Double project_longitude;
    private Date project_creation_date;
    private Date project_p_start_date;
    private Date project_a_start_date;
    private Date project_p_end_date;
    private Date project_a_end_date;
    private String customer_email;
    private String customer_mobile;
    private Double size;
    /**
     * Set only when the JSON carries an area value; otherwise left null.
     */
    private PhysicalQuantity area;
    private String projectFocus;
    private TimeZone timezone;
    /**
     * Filled from the stats object under miyamoto_data, and only when the miyamoto_data key
     * exists.
     */
    private JSONObject extras;
    private String bedrooms, bathrooms;
    private ID.Project parent_id;
    /**
     * Left null when Utils.getJSONArray gives null for the key or when parsing inside fromJson's
     * try block fails.
     */
    private List<ProjectSection> sections;
    private List<ProjectService> services;
    private List<ProjectUnit> units;
    private ID.Plan planId;
    private ID.QuotationRequest quotation_request_being_viewed = null;
    /**
     * The exact JSONObject passed to fromJson, kept by reference and returned by toJSON. It is
     * null for a model not built through fromJson.
     */
    private JSONObject rawJson = null;
    private ProjectContractType projectContractType;

    /**
     * Starts as an empty HashMap. fromJson replaces it with this project's entry from the
     * expression_of_interest_data array when the project id is known.
     */
    private Map<ID.Business, List<ExpressionOfInterestData>> expression_of_interest_data = new HashMap<>();

    /**
     * Builds a JSON array that starts with the project type and id, then adds at most one owner
     * entry. When uid is set, the owner is the user from the session's user map; otherwise it is
     * the business found by id. Because the branches are else-if, a set uid whose user is not in
     * the map adds no owner, and the business is not tried. The name is appended again at the end
     * in every case, so when an owner is found it appears twice. Needs a non-null project_id
     * because of getPrimaryId.
     */
    @Override
    public Object decontextualize() {
        JSONArray json = Utils.ja("type", "project", Utils.jo("project_id", getPrimaryId()));

        if (getUid() != null) {
            UserModel user = SessionManager.session().userMapGet(getUid());

            if (user != null)
                json.put(Utils.jo("user_id", user.decontextualize(), "name", getProjectName()));
        } else if (getBusinessId() != null) {
            Businesses_Model biz = Businesses_Model.find(getBusinessId(), Businesses_Model.class);

            if (biz != null)
                json.put(Utils.jo("business_id", biz.decontextualize(), "name", getProjectName()));
        }

        json.put(Utils.jo("name", getProjectName()));

        return json;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    public List<ProjectSection> getSections() {
        return sections;
    }

    public void setSections(List<ProjectSection> sections) {
        this.sections = sections;
    }

    public List<ProjectService> getServices() {
        return services;
    }

    public void setServices(List<ProjectService> services) {
        this.services = services;
    }

    public List<ProjectUnit> getUnits() {
        return units;
    }

    public void setUnits(List<ProjectUnit> units) {
        this.units = units;
    }

    public PhysicalQuantity getArea() {
        return area;
    }

    public void setArea(PhysicalQuantity area) {
        this.area = area;
    }

    /**
     * Looks up the model that fromJson stored through projectMapPut in the same session, keyed by
     * project id.
     */
    public static Projects_Model getKnown(ID.Project id, SessionManager sessionManager) {
        return sessionManager.projectMapGet(id);
    }

    /**
     * Requires project_id to be non-null, because val() is called on it directly. The value is the
     * project id.
     */
    @Override
    public Long getPrimaryId() {
        return getProjectId().val();
    }

    public ID.User getUid() {
        return uid;
    }

    public void setUid(ID.User uid) {
        this.uid = uid;
    }

    public String getCustomerName() {
        return customer_name;
    }

    public void setCustomerName(String customer_name) {
        this.customer_name = customer_name;
    }

    public ProjectStatus getProjectStatus() {
        return project_status;
    }

    public void setProjectStatus(ProjectStatus project_status) {
        this.project_status = project_status;
    }

    public ProjectType getProjectType() {
        return project_type;
    }

    public void setProjectType(ProjectType project_type) {
        this.project_type = project_type;
    }

    public String getProjectImage() {
        return project_image;
    }

    public void setProjectImage(String project_image) {
        this.project_image = project_image;
    }

    /**
     * Unboxes completionPercentage, so it must be set first. Example: a stored 0.456 becomes 45.6,
     * which Math.round turns into 46.
     */
    public int getCompletionPercentage() {
        return (int) Math.round(completionPercentage * 100);
    }

    public void setCompletionPercentage(Double completionPercentage) {
        this.completionPercentage = completionPercentage;
    }

    public ID.Project getProjectId() {
        return project_id;
    }

    public void setProjectId(ID.Project project_id) {
        this.project_id = project_id;
    }

    public ID.Business getBusinessId() {
        return business_id;
    }

    public void setBusinessId(ID.Business business_id) {
        this.business_id = business_id;
    }

    public String getBusinessName() {
        return business_name;
    }

    public void setBusinessName(String business_name) {
        this.business_name = business_name;
    }

    public ID.Project getParentId() {
        return parent_id;
    }

    public void setParentId(ID.Project parent_id) {
        this.parent_id = parent_id;
    }

    public String getProjectName() {
        return project_name;
    }

    public void setProjectName(String project_name) {
        this.project_name = project_name;
    }

    public ID.Plan getPlanId() {
        return planId;
    }

    public void setPlanId(ID.Plan planId) {
        this.planId = planId;
    }

    public String getProjectDescription() {
        return project_description;
    }

    public void setProjectDescription(String project_description) {
        this.project_description = project_description;
    }

    public BigDecimal getProjectBudget() {
        return project_budget;
    }

    public void setProjectBudget(BigDecimal project_budget) {
        this.project_budget = project_budget;
    }

    public String getProjectLocation() {
        return project_location;
    }

    public void setProjectLocation(String project_location) {
        this.project_location = project_location;
    }

    public Double getProjectLatitude() {
        return project_latitude;
    }

    public void setProjectLatitude(Double project_latitude) {
        this.project_latitude = project_latitude;
    }

    public Double getProjectLongitude() {
        return project_longitude;
    }

    public void setProjectLongitude(Double project_longitude) {
        this.project_longitude = project_longitude;
    }

    public Date getProjectCreationDate() {
        return project_creation_date;
    }

    public void setProjectCreationDate(Date project_creation_date) {
        this.project_creation_date = project_creation_date;
    }

    public Date getProjectPStartDate() {
        return project_p_start_date;
    }

    public void setProjectPStartDate(Date project_p_start_date) {
        this.project_p_start_date = project_p_start_date;
    }

    public Date getProjectAStartDate() {
        return project_a_start_date;
    }

    public void setProjectAStartDate(Date project_a_start_date) {
        this.project_a_start_date = project_a_start_date;
    }

    public Date getProjectPEndDate() {
        return project_p_end_date;
    }

    public void setProjectPEndDate(Date project_p_end_date) {
        this.project_p_end_date = project_p_end_date;
    }

    public Date getProjectAEndDate() {
        return project_a_end_date;
    }

    public void setProjectAEndDate(Date project_a_end_date) {
        this.project_a_end_date = project_a_end_date;
    }

    public ID.Development getDevelopment_id() {
        return development_id;
    }

    public void setDevelopment_id(ID.Development development_id) {
        this.development_id = development_id;
    }

    public ProjectContractType getProjectContractType() {
        return projectContractType;
    }

    public void setProjectContractType(ProjectContractType projectContractType) {
        this.projectContractType = projectContractType;
    }

    public String getCustomerMobile() {
        return customer_mobile;
    }

    public void setCustomerMobile(String customer_mobile) {
        this.customer_mobile = customer_mobile;
    }

    public String getCustomerEmail() {
        return customer_email;
    }

    public void setCustomerEmail(String customer_email) {
        this.customer_email = customer_email;
    }

    public String getProjectFocus() {
        return projectFocus;
    }

    public void setProjectFocus(String projectFocus) {
        this.projectFocus = projectFocus;
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    /**
     * Private, so the time zone comes only from fromJson.
     */
    private void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public String getBedrooms() {
        return bedrooms;
    }

    public void setBedrooms(String bedrooms) {
        this.bedrooms = bedrooms;
    }

    public String getBathrooms() {
        return bathrooms;
    }

    public void setBathrooms(String bathrooms) {
        this.bathrooms = bathrooms;
    }

    public ID.QuotationRequest getQuotation_request_being_viewed() {
        return quotation_request_being_viewed;
    }

    public void setQuotation_request_being_viewed(ID.QuotationRequest quotation_request_being_viewed) {
        this.quotation_request_being_viewed = quotation_request_being_viewed;
    }

    /**
     * Returns the stored input object itself, not a copy, so changes a caller makes to it also
     * change what later toJSON calls return.
     */
    public JSONObject toJSON() {
        return rawJson;
    }

    public Map<ID.Business, List<ExpressionOfInterestData>> getExpression_of_interest_data() {
        return expression_of_interest_data;
    }

    /**
     * Private, so only fromJson replaces the map.
     */
    private void setExpression_of_interest_data(Map<ID.Business, List<ExpressionOfInterestData>> expression_of_interest_data) {
        this.expression_of_interest_data = expression_of_interest_data;
    }

    /**
     * Returns null both when the map itself is null and when it has no entry for business_id.
     */
    public List<ExpressionOfInterestData> getExpressionsOfInterest(ID.Business business_id) {
        return expression_of_interest_data != null ? expression_of_interest_data.get(business_id) : null;
    }

    /**
     * Field reads come first, and project_id is among them, because the final steps need it.
     * Expression-of-interest data and caching happen only when the id is known. A model without an
     * id is reported through ExceptionHandler and returned uncached. Errors while parsing units
     * are not caught here and propagate to the caller, while errors in sections and services are
     * swallowed.
     */
    public static Projects_Model fromJson(JSONObject json, SessionManager sessionManager) throws JSONException {
        Projects_Model o = new Projects_Model();

        // Kept before any parsing, so toJSON returns the full input, including keys the model does
        // not map.
        o.rawJson = json;
        o.setUid(Utils.getUserID(json, "user_id"));
        o.setProjectAEndDate(Utils.getDate(json, "actual_end_date"));
        o.setProjectAStartDate(Utils.getDate(json, "actual_start_date"));
        o.setProjectCreationDate(Utils.getDate(json, "created_at"));
        o.setProjectDescription(Utils.getString(json, "description"));
        o.setProjectId(Utils.getProjectID(json, "project_id"));
        o.setParentId(Utils.getProjectID(json, "parent_id"));
        o.setBusinessId(Utils.getBusinessID(json, "business_id"));
        o.setDevelopment_id(ID.Development.wrap(Utils.getLong(json, "development_id")));
        o.setProjectLatitude(Utils.getDouble(json, "lat"));
        o.setProjectLocation(Utils.getString(json, "location"));
        // The longitude key is spelled longt in the JSON.
        o.setProjectLongitude(Utils.getDouble(json, "longt"));
        o.setPlanId(Utils.getPlanID(json, "plan_id"));
        o.setProjectPEndDate(Utils.getDate(json, "expected_end_date"));
        o.setProjectPStartDate(Utils.getDate(json, "expected_start_date"));
        o.setProjectName(Utils.getString(json, "name"));
        o.setProjectStatus(ProjectStatus.get(Utils.getString(json, "status")));
        o.setProjectType(ProjectType.get(Utils.getString(json, "type")));
        o.setProjectContractType(ProjectContractType.get(Utils.getString(json, "contract_type")));
        o.setProjectBudget(Utils.getBigDecimal(json, "budget"));
        o.setCompletionPercentage(Utils.getDouble(json, "completion_percentage"));
        o.setSize(Utils.getDouble(json, "size"));
        BigDecimal area = Utils.getBigDecimal(json, "area");
        String area_uom = Utils.getString(json, "area_uom");

        // Example: an area of 120 with no area_uom yields a PhysicalQuantity of 120 in unit MTK.
        // With no area key, the field stays null.
        if (area != null) {
            o.setArea(new PhysicalQuantity(area, area_uom != null ? area_uom : "MTK"));
        }

        // String concatenation stores the integer's text, so 3 becomes "3".
        o.setBathrooms("" + Utils.getInteger(json, "bathrooms"));
        o.setBedrooms("" + Utils.getInteger(json, "bedrooms"));
        // Email and mobile are set to empty strings rather than read from the JSON.
        o.setCustomerEmail("");
        o.setCustomerMobile("");
        // Joins first name, surname and last name with single spaces, in that order. No part is
        // skipped when it is empty.
        o.setCustomerName(Utils.getString(json, "first_name") + " " + Utils.getString(json, "surname") + " " + Utils.getString(json, "last_name"));

        String projectImg = Utils.getString(json, "featured_image");
        // String.replace swaps every occurrence of the placeholder host in the image link for the
        // session's franchise domain. A missing image stays null.
        o.setProjectImage(projectImg == null ? null : projectImg.replace("ibuild.localhost", sessionManager.getFranchiseDomain()));

        String tz = Utils.getString(json, "timezone");
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so any non-null
        // string yields a zone.
        o.setTimezone(tz == null ? null : TimeZone.getTimeZone(tz));

        // Checked with has, so extras stays null when the key is absent.
        if (json.has("miyamoto_data")) {
            JSONObject miyaData = Utils.getJSONObject(json, "miyamoto_data");

            o.setExtras(Utils.getJSONObject(miyaData, "stats"));
        }

        // Units are parsed outside the try block, so a failure in any unit propagates out of
        // fromJson.
        JSONArray units = Utils.getJSONArray(json, "units");

        if (units != null) {
            List<ProjectUnit> projectUnits = new Vector<>();

            for (int i = 0; i < units.length(); i++) {
                JSONObject unit = Utils.jaGet(units, i, JSONObject.class);

                projectUnits.add(ProjectUnit.Companion.fromJson(unit));
            }

            o.setUnits(projectUnits);
        }

        // Sections and services share one try block. If a section fails, neither list is set:
        // setSections runs only after its loop ends, and the services code is never reached. If a
        // service fails, sections are already set and services stay null. The exception goes to
        // Utils.ignoreException along with the JSON.
        try {
            JSONArray sections = Utils.getJSONArray(json, "sections");

            if (sections != null) {
                List<ProjectSection> projectSections = new Vector<>();

                for (int i = 0; i < sections.length(); i++) {
                    projectSections.add(ProjectSection.fromJson(Utils.jaGet(sections, i, JSONObject.class)));
                }

                o.setSections(projectSections);
            }

            JSONArray services = Utils.getJSONArray(json, "services");

            if (services != null) {
                List<ProjectService> projectServices = new Vector<>();

                for (int i = 0; i < services.length(); i++) {
                    projectServices.add(ProjectService.fromJson(Utils.jaGet(services, i, JSONObject.class)));
                }

                o.setServices(projectServices);
            }
        } catch (Exception e) {
            Utils.ignoreException(e, json);
        }

        ID.Project project_id = o.getProjectId();

        if (project_id != null) {
            // Groups the whole expression_of_interest_data array by project and keeps only the
            // entry keyed by this project's id. That entry replaces the empty default map.
            o.setExpression_of_interest_data(ExpressionOfInterestData.fromJsonByProject(Utils.getJSONArray(json, "expression_of_interest_data")).get(project_id));

            // Caches the model under its id so that getKnown can return it later.
            sessionManager.projectMapPut(project_id, o);
        } else {
            // Without an id, the model is reported but still returned, uncached and with the
            // default empty expression-of-interest map. Calling getPrimaryId or decontextualize on
            // it would throw a NullPointerException.
            ExceptionHandler.handleAndContinue(new IllegalStateException("Project ID is null"), o, json);
        }

        return o;
    }

}
