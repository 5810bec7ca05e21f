/*
 * Holds one contractor's quotation for a project, built from a server JSON object by fromJson, and
 * presents it through the avatar and project-estimate interfaces. fromJson reads values through
 * Utils helpers and sets most project-level fields to null or empty strings. It turns an empty
 * note into null, derives a whole-number contractor rating from three averages, and parses the
 * bill-of-quotation rows. The avatar methods choose between the featured image URL and a default
 * one, and the estimate methods reuse the contractor name, avatar, rating, approval date, status
 * and amount for a summary display.
 */
package global.ibuild.modules.projects_module.models;

import android.content.Context;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.libraries.enums.ProjectStatus;
import global.ibuild.libraries.enums.QuotationStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quotations_Model extends AbstractModel implements DisplayableItem, HasAvatar, ProjectEstimate {

	private ID.User uid;
	private String requestTitle;
	private ID.Project project_id;
	private String project_name;
	private ProjectStatus project_status;
	private String project_description;
	private String project_budget;
	private String project_location;
	private String project_latitude;
	private String project_longitude;
	private Date project_creation_date;//created_at
	private Date project_p_start_date;
	private Date project_a_start_date;
	private Date project_p_end_date;
	private Date project_a_end_date;
	private Date createdAt;

	private ID.Quotation quotation_id;
	private String quotation_note;
	private String customer_note;
	private String customer_name;
	private String contractor_name;
	private ID.Business contractor_id;
	private ID.QuotationRequest request_id;
	private ID.Quotation projectQuotationId;
	private Double quotation_value;
	/**
	 * Built from the "amount", "currency" and "canonical_amount" keys; this is what
	 * getEstimateStatus formats, while quotation_value keeps only the bare amount.
	 */
	private CurrencyQuantity quotation_valueQuantity;
	private QuotationStatus quotation_status;

	private String quotation_request_type;
	private String customer_mobile;
	private String customer_email;
	private String contractor_mobile;
	private String contractor_email;

	/**
	 * Numeric image id from "featured_image"; its presence is one of the tests in avatarDefaulted.
	 */
	private Long featured_image;
	private String featured_image_url;
	private String featured_image_default;

	private Boolean is_nca_verified;
	private Boolean is_rfmb_verified;

	//Summary Data
	private Double contractorRating;
	private Integer contractorNumberOfProjects;
	private Date approvalDate;

	//Details View Data
	private List<BillOfQuotation> billOfQuotations;

	@Override
	public Long getPrimaryId() {
		// Throws NullPointerException while uid is unset, so the model must come from fromJson or
		// setUid before it is used as a displayable item.
		return uid.val();
	}

	public ID.User getUid() {
		return uid;
	}

	public ID.QuotationRequest getRequest_id() {
		return request_id;
	}

	public void setRequest_id(ID.QuotationRequest request_id) {
		this.request_id = request_id;
	}

	public void setUid(ID.User uid) {
		this.uid = uid;
	}

	public ProjectStatus getProjectStatus() {
		return project_status;
	}

	public void setProjectStatus(ProjectStatus status) {
		project_status = status;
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

	public String getRequestTitle() {
		return requestTitle;
	}

	public void setRequestTitle(String requestTitle) {
		this.requestTitle = requestTitle;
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

	public Boolean getIs_nca_verified() {
		return is_nca_verified;
	}

	public void setIs_nca_verified(Boolean is_nca_verified) {
		this.is_nca_verified = is_nca_verified;
	}

	public Boolean getIs_rfmb_verified() {
		return is_rfmb_verified;
	}

	public void setIs_rfmb_verified(Boolean is_rfmb_verified) {
		this.is_rfmb_verified = is_rfmb_verified;
	}

	public Long getFeatured_image() {
		return featured_image;
	}

	public void setFeatured_image(Long id) {
		this.featured_image = id;
	}

	public String getFeatured_image_url() {
		return featured_image_url;
	}

	public void setFeatured_image_url(String featured_image_url) {
		this.featured_image_url = featured_image_url;
	}

	@Override
	public boolean avatarDefaulted() {
		return (!Utils.present(featured_image) || "https://public.builder.example/defaults/default_avatar.jpg".equals(featured_image_url))
				&& Utils.present(featured_image_default);
	}

	@Override
	public String getAvatar_url() {
		// When not defaulted this returns featured_image_url as is, which may be null.
		return (avatarDefaulted() ? getFeatured_image_default() : featured_image_url);
	}

	public String getFeatured_image_default() {
		return featured_image_default;
	}

	public void setFeatured_image_default(String featured_image_default) {
		this.featured_image_default = featured_image_default;
	}

	@Override
	public String getInitials() {
		// Returns null for a null, empty or whitespace-only name, since the last trims to an
		// empty string. One word gives 1 letter, two words give 2, and three or more take the
		// first, second and last words. For example "Acme Building Supplies Ltd" gives "ABL".
		String[] nameParts = (contractor_name != null && contractor_name.trim().length() > 0) ? contractor_name.trim().split("\\s+") : null;
		// Each part is non-empty because the name was trimmed and then split on runs of
		// whitespace, so substring(0,1) always has a character to take.
		return (nameParts == null || nameParts.length == 0)
				? null
				: ((nameParts.length == 1) ? nameParts[0].substring(0,1) : (nameParts.length == 2)
				? nameParts[0].substring(0,1) + nameParts[1].substring(0,1)
				: nameParts[0].substring(0,1) + nameParts[1].substring(0,1) + nameParts[nameParts.length - 1].substring(0,1)
		);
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

	public String getContractorName() {
		return contractor_name;
	}

	public void setContractorName(String contractor_name) {
		this.contractor_name = contractor_name;
	}

	public ID.Business getContractorId() {
		return contractor_id;
	}

	public void setContractorId(ID.Business contractor_id) {
		this.contractor_id = contractor_id;
	}

	private Double getQuotationValue() {
		return quotation_value;
	}

	public void setQuotationValue(Double quotation_value) {
		this.quotation_value = quotation_value;
	}

	public CurrencyQuantity getQuotationValueQuantity() {
		return quotation_valueQuantity;
	}

	public void setQuotationValueQuantity(CurrencyQuantity value) {
		this.quotation_valueQuantity = value;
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

	public QuotationStatus getQuotationStatus() {
		return quotation_status;
	}

	public void setQuotationStatus(QuotationStatus quotation_status) {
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

	public void setContractorMobile(String contractor_mobile_no) {
		this.contractor_mobile = contractor_mobile_no;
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

	public void setProjectQuotationId(ID.Quotation quotationId) {
		this.projectQuotationId = quotationId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Double getContractorRating() {
		return contractorRating;
	}

	public void setContractorRating(Double contractorRating) {
		this.contractorRating = contractorRating;
	}

	public Integer getContractorNumberOfProjects() {
		return contractorNumberOfProjects;
	}

	public void setContractorNumberOfProjects(Integer contractorNumberOfProjects) {
		this.contractorNumberOfProjects = contractorNumberOfProjects;
	}

	public Date getApprovalDate() {
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate) {
		this.approvalDate = approvalDate;
	}

	public List<BillOfQuotation> getBillOfQuotations() {
		return billOfQuotations;
	}

	public void setBillOfQuotations(List<BillOfQuotation> billOfQuotations) {
		this.billOfQuotations = billOfQuotations;
	}

	/**
	 * Unlike the project model's fromJson, this declares no JSONException; it reads keys through
	 * Utils helpers and optJSONObject instead of the throwing getters.
	 */
	public static Quotations_Model fromJson(JSONObject jsonResponse) {
		Quotations_Model quotationsModel = new Quotations_Model();
		JSONArray jsonArray;
		{
			quotationsModel.setRequest_id(Utils.getQuotationRequestID(jsonResponse, "request_id"));
			quotationsModel.setQuotationId(Utils.getQuotationID(jsonResponse, "id"));
			quotationsModel.setProjectName(Utils.getString(jsonResponse, "project_name"));
			quotationsModel.setRequestTitle(Utils.getString(jsonResponse, "request_title"));
			quotationsModel.setProjectId(Utils.getProjectID(jsonResponse, "project_id"));
			quotationsModel.setUid(Utils.getUserID(jsonResponse, "user_id"));
			// Joins the three name parts with single spaces and no trimming, so an empty middle
			// part leaves a double space.
			quotationsModel.setCustomerName(Utils.getString(jsonResponse, "first_name") + " " + Utils.getString(jsonResponse, "surname") + " " + Utils.getString(jsonResponse, "last_name"));
			quotationsModel.setCustomerNote("");
			quotationsModel.setQuotationNote(Utils.getString(jsonResponse, "note"));
			quotationsModel.setQuotationStatus(QuotationStatus.get(Utils.getString(jsonResponse, "status")));
			quotationsModel.setQuotationValue(Utils.getDouble(jsonResponse, "amount"));
			quotationsModel.setQuotationValueQuantity(Utils.getCurrencyQuantity(jsonResponse, "amount", "currency", "canonical_amount"));
			quotationsModel.setCreatedAt(Utils.getDate(jsonResponse, "created_at"));
			// The assignment further down reads the same key through Utils.toBoolean with the same
			// false default, and that later value is the one kept.
			quotationsModel.setIs_nca_verified(AppConfig.getBooleanDataIfKeyExists(jsonResponse, "is_nca_verified", false));
			quotationsModel.setFeatured_image(Utils.getLong(jsonResponse, "featured_image"));
			quotationsModel.setFeatured_image_url(Utils.getString(jsonResponse, "featured_image_url"));
			quotationsModel.setFeatured_image_default(Utils.getString(jsonResponse, "featured_image_default"));
			quotationsModel.setContractorName(Utils.getString(jsonResponse, "business_name"));
			quotationsModel.setContractorId(Utils.getBusinessID(jsonResponse, "business_id"));
			// The quotation request's expected start and end dates go into the A date fields,
			// while the P date fields are set to null below.
			quotationsModel.setApprovalDate(Utils.getDate(jsonResponse, "boq_approved_on"));
			quotationsModel.setProjectAEndDate(Utils.getDate(jsonResponse, "request_expected_end_date"));
			quotationsModel.setProjectAStartDate(Utils.getDate(jsonResponse, "request_expected_start_date"));


			//items which are null
			quotationsModel.setProjectCreationDate(null);
			quotationsModel.setProjectDescription(null);
			quotationsModel.setProjectQuotationId(null);
			quotationsModel.setProjectLatitude(null);
			quotationsModel.setProjectLocation(null);
			// Longitude is set to an empty string, whereas latitude and location are null.
			quotationsModel.setProjectLongitude("");
			quotationsModel.setProjectPEndDate(null);
			quotationsModel.setProjectPStartDate(null);

			// Request type is fixed to "specific", and all contact fields are blank strings
			// because this JSON carries none of them.
			quotationsModel.setQuotationRequestType("specific");
			quotationsModel.setCustomerEmail("");
			quotationsModel.setCustomerMobile("");
			quotationsModel.setContractorMobile("");
			quotationsModel.setContractorEmail("");

			// An empty note becomes null, so callers only need to test for null to know there is
			// no note.
			if (quotationsModel.getQuotationNote() == null || quotationsModel.getQuotationNote().equals("")) {
				quotationsModel.setQuotationNote(null);
			}

			quotationsModel.setContractorNumberOfProjects(Utils.getInteger(jsonResponse, "business_number_of_projects"));
			quotationsModel.setIs_nca_verified(Utils.toBoolean(Utils.getObject(jsonResponse, "is_nca_verified"), false));

			JSONObject averages;
			// optJSONObject returns null when the key is missing or its value is not an object,
			// and in that case contractorRating stays null.
			if ((averages = jsonResponse.optJSONObject("business_average_milestone_rating")) != null) {
				Rating ratings = Rating.fromJson(averages);
				// Averages 4, 4 and 5 give 13 / 3 = 4.33, which rounds to 4 and is stored as 4.0;
				// averages 4.5, 4.5 and 5 give 4.67, stored as 5.0.
				quotationsModel.setContractorRating((double) Math.round((ratings.getAvg_professionalism() +  ratings.getAvg_quality() + ratings.getAvg_speed()) / 3.0));
			}

			// Rows are parsed only when the array has elements, so an empty "boq" leaves
			// billOfQuotations null rather than an empty list.
			if ((jsonArray = Utils.getJSONArray(jsonResponse, "boq")).length() > 0) {
				List<BillOfQuotation> items = new ArrayList();
				// Each row is converted in array order, so the list keeps the server's ordering.
				for (int i = 0; i < jsonArray.length(); i++) items.add(BillOfQuotation.Companion.fromJson(Utils.getJSONObject(jsonArray,i)));
				quotationsModel.setBillOfQuotations(items);
			}
		}
		return quotationsModel;
	}

	@Override
	public String getEstimateTitle() {
		// The contractor's business name serves as the estimate title.
		return getContractorName();
	}

	@Override
	public String getEstimateAvatar() {
		// Calls getAvatar_url twice and falls back to featured_image_url only when that call
		// returns null.
		return (getAvatar_url() != null) ? getAvatar_url() : getFeatured_image_url();
	}

	@Override
	public Double getEstimateRating() {
		// May return null, when the JSON had no milestone averages object.
		return getContractorRating();
	}

	@Override
	public String getEstimateLocation() {
		// Prefixes the approval date, taken from "boq_approved_on", formatted by
		// Utils.toMySqlDateString.
		return "Approved on: " + Utils.toMySqlDateString(getApprovalDate());
	}

	@Override
	public String getEstimateStatus(Context context) {
		// Produces two lines: the status, localized when a Context is given and shown as its raw
		// key otherwise, then the formatted amount. Both the status and the currency quantity are
		// dereferenced, so a null in either throws NullPointerException.
		return (context != null)
				? getQuotationStatus().localize(context) + "\n" + getQuotationValueQuantity().prettyString()
				: getQuotationStatus().toKey() + "\n" + getQuotationValueQuantity().prettyString()
				;
	}
}
