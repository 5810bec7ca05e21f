/*
 * Holds one quotation as seen from the project side. It bundles the project's own details and
 * dates with the quotation amount, status and notes, and with the contact details of both the
 * contractor and the customer. Every field is written and read through a plain setter and getter
 * pair with no validation, conversion or defaults, so each field is null until it is set. The
 * shared model code keys instances through getPrimaryId, which uses the user ID and not either
 * quotation ID.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.QuotationStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.Date;

public class Quotations_Model_Non_Customer extends AbstractModel implements DisplayableItem {
    @Override
    public Long getPrimaryId() {
        // Returns the raw value of the user ID as the primary key, so two quotations carrying the
        // same uid report the same primary id. The quotation's own IDs play no part in this key.
        return uid.val();
    }


    /**
     * The user whose ID serves as the primary key; set it through setUid before getPrimaryId is
     * asked.
     */
    private ID.User uid;
    /**
     * Project status, budget and coordinates are kept as raw strings, so any parsing or numeric
     * comparison has to happen in the caller.
     */
    private String project_status, project_name, project_budget,
            project_location, project_description, project_latitude,
            project_longitude;
    private ID.Project project_id;


    /**
     * Project timeline; the p and a variants are separate fields with separate setters, and
     * nothing here checks that an end date falls after its start date.
     */
    private Date project_creation_date, project_p_start_date, project_a_start_date,
            project_p_end_date, project_a_end_date;

    /**
     * ID of this quotation; projectQuotationId below has the same type but is set independently.
     */
    private ID.Quotation quotation_id;
    private String contractor_name;
    private ID.Business contractor_id;
    private Currency currency;
    /**
     * The amount is held in three forms: the display string, a canonical string and the
     * CurrencyQuantity below. Each has its own setter and none is derived from another, so a
     * caller changing the amount must update every form it relies on.
     */
    private String quotation_value, canonical_quotation_value;
    private CurrencyQuantity quotation_value_quantity;
    private String quotation_note, customer_note;

    /**
     * Status is a typed enum, whereas the request type below stays a free string.
     */
    private QuotationStatus quotation_status;
    /**
     * Contractor and customer contact details sit side by side as plain strings with no format
     * check.
     */
    private String quotation_request_type, contractor_mobile, contractor_email,
            customer_mobile, customer_email, customer_name;

    /**
     * Record timestamps kept apart from the project dates above.
     */
    private ID.Quotation projectQuotationId;
    private Date createdAt;
    private Date approvalDate;

    public ID.User getUid() {
        return uid;
    }

    public void setUid(ID.User uid) {
        this.uid = uid;
    }

    public String getProjectStatus() {
        return project_status;
    }

    public void setProjectStatus(String project_status) {
        this.project_status = project_status;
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

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Currency is stored beside the amounts but is not applied to them here.
     */
    public void setCurrency(Currency value) {
        this.currency = value;
    }

    public String getQuotationValue() {
        return quotation_value;
    }

    public void setQuotationValue(String quotation_value) {
        // Stores the display string as given; the canonical string and the CurrencyQuantity are
        // left unchanged.
        this.quotation_value = quotation_value;
    }

    public String getCanonicalQuotationValue() {
        return canonical_quotation_value;
    }

    /**
     * Writes the canonical form only; the display string in quotation_value is left untouched.
     */
    public void setCanonicalQuotationValue(String value) {
        this.canonical_quotation_value = value;
    }

    public CurrencyQuantity getQuotationValueQuantity() {
        return quotation_value_quantity;
    }

    /**
     * Despite the parameter name, this writes only quotation_value_quantity; getQuotationValue
     * still returns the string form.
     */
    public void setQuotationValueQuantity(CurrencyQuantity quotation_value) {
        this.quotation_value_quantity = quotation_value;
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
        // Accepts any QuotationStatus or null; no order of status changes is enforced here.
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

    public void setProjectQuotationId(ID.Quotation value) {
        // Second quotation ID; getQuotationId does not read it and setQuotationId does not change
        // it.
        this.projectQuotationId = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date value) {
        // Keeps the Date reference passed in, so later changes to that Date object show through
        // this getter.
        this.createdAt = value;
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(Date value) {
        // Set independently of quotation_status, so the two can disagree unless the caller updates
        // both.
        this.approvalDate = value;
    }
}
