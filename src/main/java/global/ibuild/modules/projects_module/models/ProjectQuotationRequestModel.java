/*
 * Holds one quotation request with its project summary, the businesses that expressed interest and
 * their bids, and shows it as an estimate row through DisplayableItem and ProjectEstimate.
 * Instances built by the static fromJson read one server JSON object. The isProcessingActiveWorks
 * flag picks which key names are read, many fields get fixed defaults, and nested arrays are
 * parsed for interested businesses, per-business interest data, availability, sections and
 * services. The estimate methods then read that state: the title and rating fall back to the first
 * interested business, and the status looks up that business's entry in the interest map kept for
 * this request's id. The source JSON object is kept and handed back unchanged by toJSON.
 */
package global.ibuild.modules.projects_module.models;

import android.content.Context;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.libraries.enums.ProjectQuotationRequestStatus;
import global.ibuild.libraries.enums.ProjectStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.ExpressionOfInterestData;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectQuotationRequestModel extends AbstractModel implements DisplayableItem, ProjectEstimate {

    /**
     * Set by fromJson from request_id, else from id; it stays null when id only wraps as a
     * quotation id, in which case quotation_id is set instead.
     */
    private ID.QuotationRequest id;
    private ID.User user_id;
    private ID.Business businessId;
    private ID.Project project_id;
    /**
     * Only assigned through the private setter inside fromJson, so it stays null unless the JSON
     * carries a project object that parses; its location and description are also copied into the
     * flat fields below.
     */
    private Projects_Model project = null;
    private ProjectStatus project_status;
    private String project_name;
    private String project_description;
    private Date project_creation_date;
    private Date project_p_start_date;
    private Date project_a_start_date;
    private Date project_p_end_date;
    private Date project_a_end_date;
    private String project_budget;
    private String project_location;
    private String project_latitude;
    private String project_longitude;

    private ID.Quotation quotation_id;
    /**
     * Read apart from id: from request_id when processing active works, otherwise from id. It must
     * be set before the interested businesses are parsed, because each business is built with it.
     */
    private ID.QuotationRequest request_id;
    private String quoteRequestTitle;
    private Date expectedStartDate;
    private Date expectedEndDate;
    private String contractor_name;
    private Double completion_status;
    private ID.User contractor_id;
    private String contractor_mobile;
    private String contractor_email;
    private String customer_mobile;
    private String customer_name;
    private String customer_email;
    private ArrayList<Names_Id_Model> sections;
    private ArrayList<Names_Id_Model> services;
    private String quotation_value;
    private String quotation_note;
    private String customer_note;
    private ProjectQuotationRequestStatus quotation_status;
    private ID.Quotation projectQuotationId;
    private String quotation_request_type;
    private String imageUrl;
    private Date createdAt;
    /**
     * Copied as-is from expressions_of_interest and bids_received; not counted from the lists
     * below.
     */
    private Long expressions_of_interest;
    private Integer bids_received;
    /**
     * Null unless the JSON has the businesses_expressing_interest array; when set it is a Vector
     * in array order, and index 0 is what the estimate title, rating and status fall back to.
     */
    private List<Businesses_Model> businesses_expressing_interest = null;
    private List<Quotations_Model> bids;
    /**
     * Null, not an empty list, when the availability array is missing or empty.
     */
    private List<QRAvailability> availabilities;

    /**
     * The object passed to fromJson, returned as-is by toJSON; later setter calls are not written
     * back into it, and it stays null for instances not built by fromJson.
     */
    private JSONObject rawJsson = null;

    /**
     * Records which key set fromJson read; it is only assigned there.
     */
    private boolean isProcessingActiveWorks;

    @Override
    public Long getPrimaryId() {
        // Unwraps the request id to its numeric value, or null when fromJson resolved no request
        // id.
        return id != null ? id.val() : null;
    }


    public ID.QuotationRequest getId() {
        return id;
    }

    public void setId(ID.QuotationRequest id) {
        this.id = id;
    }

    public ID.User getUser_id() {
        return user_id;
    }

    public void setUser_id(ID.User user_id) {
        this.user_id = user_id;
    }

    public ID.Business getBusinessId() {
        return businessId;
    }

    public void setBusinessId(ID.Business businessId) {
        this.businessId = businessId;
    }

    public ProjectStatus getProjectStatus() {
        return project_status;
    }

    public void setProjectStatus(ProjectStatus project_status) {
        this.project_status = project_status;
    }

    public ID.Project getProjectId() {
        return project_id;
    }

    public void setProjectId(ID.Project project_id) {
        this.project_id = project_id;
    }

    public Projects_Model getProject() {
        return project;
    }

    private void setProject(Projects_Model project) {
        this.project = project;
    }

    public String getProjectName() {
        return project_name;
    }

    public void setProjectName(String project_name) {
        this.project_name = project_name;
    }

    public String getProjectDescription() {
        return project_description;
    }

    public void setProjectDescription(String project_description) {
        this.project_description = project_description;
    }

    public String getProjectBudget() {
        return project_budget;
    }

    public void setProjectBudget(String project_budget) {
        this.project_budget = project_budget;
    }

    public String getProjectLocation() {
        return project_location;
    }

    public void setProjectLocation(String project_location) {
        this.project_location = project_location;
    }

    public String getProjectLatitude() {
        return project_latitude;
    }

    public void setProjectLatitude(String project_latitude) {
        this.project_latitude = project_latitude;
    }

    public String getProjectLongitude() {
        return project_longitude;
    }

    public void setProjectLongitude(String project_longitude) {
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

    public ID.Quotation getQuotationId() {
        return quotation_id;
    }

    public void setQuotationId(ID.Quotation quotation_id) {
        this.quotation_id = quotation_id;
    }

    public ID.QuotationRequest getRequest_id() {
        return request_id;
    }

    public void setRequest_id(ID.QuotationRequest request_id) {
        this.request_id = request_id;
    }

    public String getQuoteRequestTitle() {
        return quoteRequestTitle;
    }

    public void setQuoteRequestTitle(String quoteRequestTitle) {
        this.quoteRequestTitle = quoteRequestTitle;
    }

    public Date getExpectedStartDate() {
        return expectedStartDate;
    }

    public void setExpectedStartDate(Date expectedStartDate) {
        this.expectedStartDate = expectedStartDate;
    }

    public Date getExpectedEndDate() {
        return expectedEndDate;
    }

    public void setExpectedEndDate(Date expectedEndDate) {
        this.expectedEndDate = expectedEndDate;
    }

    public String getContractorName() {
        return contractor_name;
    }

    public void setContractorName(String contractor_name) {
        this.contractor_name = contractor_name;
    }

    public Double getCompletion_status() {
        return completion_status;
    }

    public void setCompletion_status(Double completion_status) {
        this.completion_status = completion_status;
    }

    public ID.User getContractorId() {
        return contractor_id;
    }

    public void setContractorId(ID.User contractor_id) {
        this.contractor_id = contractor_id;
    }

    public String getQuotationValue() {
        return quotation_value;
    }

    public void setQuotationValue(String quotation_value) {
        this.quotation_value = quotation_value;
    }

    public String getQuotationNote() {
        return quotation_note;
    }

    public void setQuotationNote(String quotation_note) {
        this.quotation_note = quotation_note;
    }

    public String getCustomerNote() {
        return customer_note;
    }

    public void setCustomerNote(String customer_note) {
        this.customer_note = customer_note;
    }

    public ProjectQuotationRequestStatus getQuotationStatus() {
        return quotation_status;
    }

    public void setQuotationStatus(ProjectQuotationRequestStatus quotation_status) {
        this.quotation_status = quotation_status;
    }

    public String getQuotationRequestType() {
        return quotation_request_type;
    }

    public void setQuotationRequestType(String quotation_request_type) {
        this.quotation_request_type = quotation_request_type;
    }

    public String getContractorMobile() {
        return contractor_mobile;
    }

    public void setContractorMobile(String contractor_mobile) {
        this.contractor_mobile = contractor_mobile;
    }

    public String getContractorEmail() {
        return contractor_email;
    }

    public void setContractorEmail(String contractor_email) {
        this.contractor_email = contractor_email;
    }

    public String getCustomerMobile() {
        return customer_mobile;
    }

    public void setCustomerMobile(String customer_mobile) {
        this.customer_mobile = customer_mobile;
    }

    public ArrayList<Names_Id_Model> getSections() {
        return sections;
    }

    public void setSections(ArrayList<Names_Id_Model> sections) {
        this.sections = sections;
    }

    public ArrayList<Names_Id_Model> getServices() {
        return services;
    }

    public void setServices(ArrayList<Names_Id_Model> services) {
        this.services = services;
    }

    public String getCustomerEmail() {
        return customer_email;
    }

    public void setCustomerEmail(String customer_email) {
        this.customer_email = customer_email;
    }

    public String getCustomerName() {
        return customer_name;
    }

    public void setCustomerName(String customer_name) {
        this.customer_name = customer_name;
    }

    public ID.Quotation getProjectQuotationId() {
        return projectQuotationId;
    }

    public void setProjectQuotationId(ID.Quotation projectQuotationId) {
        this.projectQuotationId = projectQuotationId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Long getExpressions_of_interest() {
        return expressions_of_interest;
    }

    public void setExpressions_of_interest(Long expressions_of_interest) {
        this.expressions_of_interest = expressions_of_interest;
    }

    public Integer getBids_received() {
        return bids_received;
    }

    public void setBids_received(Integer bids_received) {
        this.bids_received = bids_received;
    }

    public List<Businesses_Model> getBusinesses_expressing_interest() {
        return businesses_expressing_interest;
    }

    public void setBusinesses_expressing_interest(List<Businesses_Model> businesses_expressing_interest) {
        this.businesses_expressing_interest = businesses_expressing_interest;
    }

    public List<Quotations_Model> getBids() {
        return bids;
    }

    public void setBids(List<Quotations_Model> bids) {
        this.bids = bids;
    }

    public List<QRAvailability> getAvailabilities() {
        return availabilities;
    }

    public void setAvailabilities(List<QRAvailability> availabilities) {
        this.availabilities = availabilities;
    }

    /**
     * Returns the stored source object, not a JSON built from the current field values.
     */
    public JSONObject toJSON() {
        return rawJsson;
    }

    public boolean getIsProcessingActiveWorks() {
        return isProcessingActiveWorks;
    }

    /**
     * Looks up the given business in this request's interest map and returns the entry's status;
     * null when the map itself is null or the business has no entry.
     */
    public ExpressionOfInterestStatus getExpression_of_interest_status(ID.Business businessId) {
        ExpressionOfInterestData ex = expression_of_interest_data != null ? expression_of_interest_data.get(businessId) : null;

        if (ex != null) {
            return ex.getStatus();
        }

        return null;
    }

    /**
     * Same lookup as the status getter above, returning the entry's event time instead.
     */
    public Date getExpression_of_interest_time(ID.Business businessId) {
        ExpressionOfInterestData ex = expression_of_interest_data != null ? expression_of_interest_data.get(businessId) : null;

        if (ex != null) {
            return ex.getEvent_time();
        }

        return null;
    }

    /**
     * Starts as an empty HashMap, but fromJson replaces it with the entry for this request's id,
     * which can be null; that is why every reader checks for null first.
     */
    private Map<ID.Business, ExpressionOfInterestData> expression_of_interest_data = new HashMap<>();

    public Map<ID.Business, ExpressionOfInterestData> getExpression_of_interest_data() {
        return expression_of_interest_data;
    }

    /**
     * Gives the same result as getExpression_of_interest_status; getEstimateStatus calls this one.
     */
    public ExpressionOfInterestStatus getExpression_of_interestStatus(ID.Business businessId) {
        ExpressionOfInterestData ex = expression_of_interest_data != null ? expression_of_interest_data.get(businessId) : null;
        if (ex != null) {
            return ex.getStatus();
        }
        return null;
    }

    private void setExpression_of_interest_data(Map<ID.Business, ExpressionOfInterestData> expression_of_interest_data) {
        this.expression_of_interest_data = expression_of_interest_data;
    }

    /**
     * Same lookup written as nested checks: null when the map or the business entry is absent.
     */
    public ExpressionOfInterestStatus getEoiStatus(ID.Business businessId) {

        if (expression_of_interest_data != null) {
            ExpressionOfInterestData ex = expression_of_interest_data.get(businessId);
            if (ex != null) {
                return ex.getStatus();
            }
        }

        return null;
    }

    /**
     * Event-time counterpart of getEoiStatus, with the same null cases.
     */
    public Date getEoiEventTime(ID.Business businessId) {
        if (expression_of_interest_data != null) {
            ExpressionOfInterestData ex = expression_of_interest_data.get(businessId);
            if (ex != null) {
                return ex.getEvent_time();
            }
        }

        return null;
    }

    /**
     * Builds a model from one request object. isProcessingActiveWorks must not be null, since it
     * is unboxed straight away. The steps run in this order because later ones read earlier
     * results: the resolved id selects the interest map, and request_id is passed to each
     * interested business. A JSONException in the project block or in sections and services goes
     * to ExceptionHandler, and the partly filled model is still returned.
     */
    public static ProjectQuotationRequestModel fromJson(JSONObject obj, Boolean isProcessingActiveWorks, SessionManager session) {

        final ProjectQuotationRequestModel rqe = new ProjectQuotationRequestModel();
        rqe.rawJsson = obj;
        rqe.isProcessingActiveWorks = isProcessingActiveWorks;
        // set ID
        ID.QuotationRequest request_id = ID.QuotationRequest.wrap(Utils.getLong(obj, "request_id"), false);
        // Prefers request_id as a quotation request id. Otherwise it reads id and tries it as a
        // quotation request id, and only when that wrap yields null does it keep id as a quotation
        // id, leaving the primary id null.
        if (request_id != null) {
            rqe.setId(request_id);
        } else {
            Long id = Utils.getLong(obj, "id");
            ID.QuotationRequest quotationRequestID = ID.QuotationRequest.wrap(id, false);
            if (quotationRequestID != null) {
                rqe.setId(quotationRequestID);
            } else {
                ID.Quotation quotationID = ID.Quotation.wrap(id, false);
                if (quotationID != null)
                    rqe.setQuotationId(quotationID);
            }
        }
        // set required fields
        rqe.setProjectName(Utils.getString(obj, "project_name"));
        rqe.setProjectId(Utils.getProjectID(obj, "project_id"));
        rqe.setBusinessId(Utils.getBusinessID(obj, "business_id"));
        rqe.setUser_id(Utils.getUserID(obj, "user_id"));
        // Joins the three name parts with single spaces and uses empty strings for missing keys,
        // so first_name "A", no surname and last_name "C" gives "A  C", and no parts at all gives
        // two spaces.
        rqe.setCustomerName(Utils.getString(obj, "first_name", "") + " " + Utils.getString(obj, "surname", "") + " " + Utils.getString(obj, "last_name", ""));
        rqe.setCreatedAt(Utils.getDate(obj, "created_at"));

        // Active-works rows carry the request data under request_-prefixed keys. Other rows use
        // title, note, status and id, so in that branch request_id is read from id.
        if (isProcessingActiveWorks) {
            rqe.setQuoteRequestTitle(AppConfig.getStringDataIfKeyExists(obj, "request_title", ""));
            rqe.setQuotationStatus(ProjectQuotationRequestStatus.get(Utils.getString(obj, "request_status")));
            rqe.setCustomerNote(AppConfig.getStringDataIfKeyExists(obj, "request_note", ""));
            rqe.setRequest_id(Utils.getQuotationRequestID(obj, "request_id"));
        } else {
            rqe.setQuoteRequestTitle(AppConfig.getStringDataIfKeyExists(obj, "title", ""));
            rqe.setCustomerNote(AppConfig.getStringDataIfKeyExists(obj, "note", ""));
            rqe.setRequest_id(Utils.getQuotationRequestID(obj, "id"));
            rqe.setQuotationStatus(ProjectQuotationRequestStatus.get(Utils.getString(obj, "status")));
        }

        rqe.setExpectedStartDate(Utils.getDate(obj, "expected_start_date"));
        rqe.setExpectedEndDate(Utils.getDate(obj, "expected_end_date"));
        rqe.setCompletion_status(Utils.getDouble(obj, "completion_percentage"));
        // The contractor id is never read from the JSON; it is always null here.
        rqe.setContractorId(null);
        rqe.setContractorName(Utils.getString(obj, "business_name"));
        // An empty business_name becomes null so getEstimateTitle falls through to the first
        // interested business instead of showing a blank title.
        if (rqe.getContractorName() != null && rqe.getContractorName().isEmpty())
            rqe.setContractorName(null);

        rqe.setImageUrl(AppConfig.getStringDataIfKeyExists(obj, "image_url", ""));
        // Fields this payload does not carry get fixed values: the dates, project status and
        // project quotation id become null, the text fields become empty, and the request type is
        // always "specific".
        rqe.setProjectAEndDate(null);
        rqe.setProjectAStartDate(null);
        rqe.setProjectCreationDate(null);
        rqe.setProjectQuotationId(null);
        rqe.setProjectLatitude("");
        rqe.setProjectLongitude("");
        rqe.setProjectPEndDate(null);
        rqe.setProjectPStartDate(null);
        rqe.setQuotationNote("");
        rqe.setQuotationValue("");
        rqe.setProjectStatus(null);
        rqe.setQuotationRequestType("specific");
        rqe.setCustomerEmail("");
        rqe.setCustomerMobile("");
        rqe.setContractorMobile("");
        rqe.setContractorEmail("");
        // featured_image_link is used only when the image_url lookup returned null.
        if (rqe.getImageUrl() == null)
            rqe.setImageUrl(Utils.getString(obj, "featured_image_link"));

        // Set Expression Of Interest Data
        rqe.setExpressions_of_interest(Utils.getLong(obj, "expressions_of_interest"));
        // Set Bids
        rqe.setBids_received(Utils.getInteger(obj, "bids_received"));

        // Set Expressed Interest Business Fields
        JSONArray outer = Utils.getJSONArray(obj, "businesses_expressing_interest");

        if (outer != null) {

            List<Businesses_Model> businesses_expressing_interest = new Vector<>();

            // Each element is parsed with no project id and with this request's request_id, which
            // was set above.
            for (int i = 0; i < outer.length(); i++) {
                JSONObject inner = Utils.jaGet(outer, i, JSONObject.class);
                Businesses_Model b = Businesses_Model.fromJson(inner, null, rqe.request_id);
                businesses_expressing_interest.add(b);
            }

            rqe.setBusinesses_expressing_interest(businesses_expressing_interest);
        }

        JSONArray eoi = Utils.getJSONArray(obj, "expression_of_interest_data");
        Map<ID.QuotationRequest, Map<ID.Business, ExpressionOfInterestData>> interestDataByRequest = ExpressionOfInterestData.fromJson(eoi);

        // ExpressionOfInterestData.fromJson groups entries by request id and then by business.
        // Only the inner map for this model's id is kept, so entries for other requests are
        // dropped, and a missing entry leaves the map null.
        rqe.setExpression_of_interest_data(interestDataByRequest.get(rqe.getId()));

        JSONArray availability = Utils.getJSONArray(obj, "availability");

        if (availability != null && availability.length() > 0) {
            List<QRAvailability> availabilities = new ArrayList<>();

            for (int i = 0; i < availability.length(); i++) {
                JSONObject j = Utils.getJSONObject(availability, i);
                QRAvailability av = QRAvailability.Companion.fromJson(j);
                availabilities.add(av);
            }

            rqe.setAvailabilities(availabilities);
        }
        // handle the project part
        try {
            // The project object is optional; when it parses, its location and description are
            // copied into the flat fields, so getEstimateLocation works without the nested model.
            JSONObject pDetails = Utils.getJSONObject(obj, "project");
            // if project details are available, set them
            if (pDetails != null) {
                Projects_Model project = Projects_Model.fromJson(pDetails, session);
                if (project != null) {
                    rqe.setProjectLocation(project.getProjectLocation());
                    rqe.setProjectDescription(project.getProjectDescription());
                    rqe.setProject(project);
                }
            }
        } catch (JSONException ex) {
            // if there are no project details, continue.
            ExceptionHandler.handleAndContinue(ex, obj, isProcessingActiveWorks, rqe);
        }

        // Sections and services share one try block, so a JSONException while reading sections
        // also skips services. Either list stays null when Utils.present rejects its array.
        try {
            if (Utils.present(Utils.joGet(obj, "sections", JSONArray.class))) {
                ArrayList<Names_Id_Model> sections = new ArrayList<>();
                JSONArray a = obj.getJSONArray("sections");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    // if the section has no id, it means it has no value so we skip it.
                    if (Utils.getLong(o, "projects_quotation_request_section_id") != null) {
                        sections.add(new Names_Id_Model.ProjectQuotationRequestSection(o));
                    }
                }
                rqe.setSections(sections);
            }

            if (Utils.present(Utils.joGet(obj, "services", JSONArray.class))) {
                ArrayList<Names_Id_Model> services = new ArrayList<>();
                JSONArray a = obj.getJSONArray("services");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    // if the service has no id, it means it has no value so we skip it.
                    if (Utils.getLong(o, "projects_quotation_request_service_id") != null) {
                        services.add(new Names_Id_Model.ProjectQuotationRequestService(o));
                    }
                }
                rqe.setServices(services);
            }

        } catch (JSONException ex) {
            // if sections or services can't be read, continue.
            ExceptionHandler.handleAndContinue(ex, obj, isProcessingActiveWorks, rqe);
        }
        return rqe;
    }

    @Override
    public String getEstimateTitle() {
       // Contractor name first, else the name of the first interested business, else null.
       return getContractorName() != null
               ? getContractorName()
               : getBusinesses_expressing_interest() != null && getBusinesses_expressing_interest().size() > 0
                ? getBusinesses_expressing_interest().get(0).getName()
                : null;
    }

    @Override
    public String getEstimateAvatar() {
        return getImageUrl();
    }

    @Override
    public Double getEstimateRating() {
        // The rating is the first interested business's ratings_sum divided by ratings_count; for
        // example, a sum of 9 over 2 ratings gives 4.5. Zero ratings, or any exception while
        // reading them, give null.
        if (getBusinesses_expressing_interest() != null
                && getBusinesses_expressing_interest().size() > 0) {
            Businesses_Model b = getBusinesses_expressing_interest().get(0);
            try {
                if (b.getRatings_count() == 0) {
                    return null;
                }
                // Casting to double first makes the division run in floating point, so the
                // fraction is kept.
                return ((double) b.getRatings_sum()) / b.getRatings_count();
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getEstimateLocation() {
        return getProjectLocation();
    }

    @Override
    public String getEstimateStatus(Context c) {
        // The business whose interest status is shown is this request's own business id, or
        // failing that the first interested business.
        ID.Business businessId = getBusinessId();
        if (businessId == null
                && getBusinesses_expressing_interest() != null
                && getBusinesses_expressing_interest().size() > 0) {
            businessId = getBusinesses_expressing_interest().get(0).getId();
        }

        if (businessId == null) {
            // With no business to look up, it falls back to the request status, localized when a
            // Context is given and as its key otherwise; quotation_status must be non-null on this
            // path.
            return c != null ? getQuotationStatus().localize(c) : getQuotationStatus().toKey();
        } else {
            // Null when that business has no interest entry for this request.
            ExpressionOfInterestStatus status = getExpression_of_interestStatus(businessId);
            if (status == null) {
                return null;
            }
            return c != null
                    ? status.localize(c)
                    : status.toKey();
        }

    }
}
