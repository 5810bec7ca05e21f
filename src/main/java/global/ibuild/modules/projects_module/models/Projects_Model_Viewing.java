/*
 * Holds one project's display data, built from a server JSON object by fromJson and otherwise
 * filled through plain setters. fromJson maps JSON keys onto the fields: ids, dates and enums go
 * through Utils helpers, and text goes through getString. It also builds the customer name from
 * three name parts and rewrites the image host to the session's franchise domain. getPrimaryId
 * keys the item by the user id rather than the project id, and the completion percentage is kept
 * as the raw string and only parsed when read.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.enums.ProjectStatus;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Projects_Model_Viewing extends AbstractModel implements DisplayableItem {

	private ID.User uid;
	private String customer_name;
	private ProjectStatus project_status;
	private ProjectType project_type;
	private String project_image;
	/**
	 * Kept as the unparsed JSON string; getCompletionPercentage converts it to a whole percentage
	 * on every call.
	 */
	private String completionPercentage;
	private ID.Project project_id;
	private String project_name;
	private ID.Plan planId;
	private String project_description;
	private Number project_budget;
	private String project_location;
	private String project_latitude;
	private String project_longitude;
	private Date project_creation_date;//created_at
	private Date project_p_start_date;
	private Date project_a_start_date;
	private Date project_p_end_date;
	private Date project_a_end_date;
	private String customer_mobile;
	private String customer_email;
	private String projectFocus;

	@Override
	public Long getPrimaryId() {
		return uid.val();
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

	public void setCustomerName(String name) {
		this.customer_name = name;
	}

	public ProjectStatus getProjectStatus() {
		return project_status;
	}

	public void setProjectStatus(ProjectStatus status) {
		this.project_status = status;
	}

	public ProjectType getProjectType() {
		return project_type;
	}

	public void setProjectType(ProjectType type) {
		this.project_type = type;
	}

	public String getProjectImage() {
		return project_image;
	}

	public void setProjectImage(String image) {
		project_image = image;
	}

	/**
	 * Treats the stored string as a fraction and scales it to a whole percentage, rounding half
	 * up: "0.456" gives 45.6, which rounds to 46. A null string throws NullPointerException and a
	 * non-numeric one throws NumberFormatException, at read time rather than when it is set.
	 */
	public int getCompletionPercentage() {
		return (int) Math.round(Double.valueOf(completionPercentage) * 100L);
	}

	public void setCompletionPercentage(String percentage) {
		this.completionPercentage = percentage;
	}

	public ID.Project getProjectId() {
		return project_id;
	}

	public void setProjectId(ID.Project id) {
		this.project_id = id;
	}

	public String getProjectName() {
		return project_name;
	}

	public void setProjectName(String name) {
		this.project_name = name;
	}

	public ID.Plan getPlanId() {
		return planId;
	}

	public void setPlanId(ID.Plan id) {
		this.planId = id;
	}

	public String getProjectDescription() {
		return project_description;
	}

	public void setProjectDescription(String desc) {
		this.project_description = desc;
	}

	public Number getProjectBudget() {
		return project_budget;
	}

	public void setProjectBudget(Number budget) {
		this.project_budget = budget;
	}

	public String getProjectLocation() {
		return project_location;
	}

	public void setProjectLocation(String location) {
		this.project_location = location;
	}

	public String getProjectLatitude() {
		return project_latitude;
	}

	public void setProjectLatitude(String latitude) {
		this.project_latitude = latitude;
	}

	public String getProjectLongitude() {
		return project_longitude;
	}

	public void setProjectLongitude(String longitude) {
		this.project_longitude = longitude;
	}

	public Date getProjectCreationDate() {
		return project_creation_date;
	}

	public void setProjectCreationDate(Date creationDate) {
		this.project_creation_date = creationDate;
	}

	public Date getProjectPStartDate() {
		return project_p_start_date;
	}

	public void setProjectPStartDate(Date pStartDate) {
		this.project_p_start_date = pStartDate;
	}

	public Date getProjectAStartDate() {
		return project_a_start_date;
	}

	public void setProjectAStartDate(Date aStartDate) {
		this.project_a_start_date = aStartDate;
	}

	public Date getProjectPEndDate() {
		return project_p_end_date;
	}

	public void setProjectPEndDate(Date pEndDate) {
		this.project_p_end_date = pEndDate;
	}

	public Date getProjectAEndDate() {
		return project_a_end_date;
	}

	public void setProjectAEndDate(Date aEndDate) {
		this.project_a_end_date = aEndDate;
	}

	public String getCustomerMobile() {
		return customer_mobile;
	}

	public void setCustomerMobile(String mobile) {
		this.customer_mobile = mobile;
	}

	public String getCustomerEmail() {
		return customer_email;
	}

	public void setCustomerEmail(String email) {
		this.customer_email = email;
	}

	public String getProjectFocus() {
		return projectFocus;
	}

	public void setProjectFocus(String projectFocus) {
		this.projectFocus = projectFocus;
	}

	/**
	 * Every key read with getString or get must be present, or JSONException propagates to the
	 * caller; the keys read through Utils helpers are handled by those helpers instead.
	 */
	public static Projects_Model_Viewing fromJson(JSONObject projectJson, SessionManager session) throws JSONException {

		Projects_Model_Viewing projectModel = new Projects_Model_Viewing();
		{
			projectModel.setUid(Utils.getUserID(projectJson, "user_id"));
			// The "actual_*" keys fill the A date fields and the "expected_*" keys below fill the
			// P date fields.
			projectModel.setProjectAEndDate(Utils.getDate(projectJson, "actual_end_date"));
			projectModel.setCompletionPercentage(projectJson.getString("completion_percentage"));
			projectModel.setProjectAStartDate(Utils.getDate(projectJson, "actual_start_date"));
			projectModel.setProjectCreationDate(Utils.getDate(projectJson, "created_at"));
			projectModel.setProjectDescription(projectJson.getString("description"));
			projectModel.setProjectId(Utils.getProjectID(projectJson, "project_id"));
			projectModel.setProjectLatitude(projectJson.getString("lat"));
			projectModel.setProjectLocation(projectJson.getString("location"));
			// The longitude comes from the key "longt", not "longitude".
			projectModel.setProjectLongitude(projectJson.getString("longt"));
			projectModel.setProjectPEndDate(Utils.getDate(projectJson, "expected_end_date"));
			projectModel.setProjectPStartDate(Utils.getDate(projectJson, "expected_start_date"));
			projectModel.setProjectName(projectJson.getString("name"));
			projectModel.setProjectStatus(ProjectStatus.get(Utils.getString(projectJson, "status")));
			projectModel.setPlanId(Utils.getPlanID(projectJson, "plan_id"));
			projectModel.setProjectType(ProjectType.get(Utils.getString(projectJson, "type")));
			// get throws if "budget" is missing; Utils.toNumber then turns whatever JSON value was
			// present into a Number.
			projectModel.setProjectBudget(Utils.toNumber(projectJson.get("budget")));

			// Contact details are not read from this JSON, so they are set to empty strings rather
			// than left null.
			projectModel.setCustomerEmail("");
			projectModel.setCustomerMobile("");
			// Joins the three parts with single spaces and no trimming, so an empty surname leaves
			// a double space: "A", "", "C" gives "A  C".
			projectModel.setCustomerName(projectJson.getString("first_name") + " " + projectJson.getString("surname") + " " + projectJson.getString("last_name"));
			// String.replace swaps every occurrence of the hard-coded host name for the session's
			// franchise domain; a null domain would make replace throw NullPointerException.
			projectModel.setProjectImage(projectJson.getString("featured_image").replace("ibuild.localhost", session.getFranchiseDomain()));

		}
		return projectModel;
	}
}
