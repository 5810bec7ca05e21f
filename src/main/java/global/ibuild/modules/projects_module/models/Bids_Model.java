/*
 * Mutable data holder that joins several records in one object: a bid (title, description,
 * deadline, status), a quotation (id, value, currency, note, status, request type), a project (id,
 * name, status, description, budget, location, coordinates and several dates), and contact details
 * for the contractor and the customer. Everything is stored and returned exactly as set through
 * the accessors, with no parsing, checking or derived values. AbstractModel and DisplayableItem
 * identify the object through getPrimaryId, which is keyed on uid.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.Date;

public class Bids_Model extends AbstractModel implements DisplayableItem{

    /**
     * The quotation's note, kept separate from the customer's note on the next field.
     */
    private String quotation_note;

    private String customer_note;

    private String quotation_status;

    private String quotation_request_type;

    private String contractor_mobile;

    private String contractor_email;

    private String customer_mobile;

    private String customer_email;

    private String customer_name;

    private String bidTitle;

    private String bidDescription;

    /**
     * Date is mutable and is stored and returned by reference, so a caller that changes the Date
     * it passed in or got back also changes this model.
     */
    private Date bidDeadline;

    private String bidStatus;

    /**
     * The only source for getPrimaryId, so it must be set before that method is called.
     */
    private ID.User uid;
    private String project_status;
    /**
     * Typed as ID.User, like uid, so the contractor is identified by a user id that is distinct
     * from this record's own uid.
     */
    private ID.User contractor_id;
    private ID.Project project_id;
    private String project_name;
    private String project_description;
    /**
     * The budget stays text, while the quotation value is a Double; nothing here converts between
     * the two or compares them.
     */
    private String project_budget;
    private String project_location;
    /**
     * The coordinates are held as strings, so any numeric use has to parse them first.
     */
    private String project_latitude;
    private String project_longitude;
    private Date project_creation_date;
    /**
     * Four project dates in p and a pairs for the start and the end, each a mutable Date shared by
     * reference with callers.
     */
    private Date project_p_start_date;
    private Date project_a_start_date;
    private Date project_p_end_date;
    private Date project_a_end_date;
    private ID.Quotation quotation_id;

    /**
     * One quotation value in three separately set forms: this Double, the CurrencyQuantity, and
     * the canonical Double below. Changing one does not change the others, so code that updates
     * the value must set all three itself.
     */
    private Double quotation_value;


    /**
     * Stored apart from quotation_value_quantity; nothing here keeps it matched to that quantity's
     * currency.
     */
    private Currency currency;
    private CurrencyQuantity quotation_value_quantity;


    private Double canonical_quotation_value;
    private String contractor_name;


    public Bids_Model() {
    }

    @Override
    public Long getPrimaryId() {
        // Precondition: uid must be set, because with uid null the call to uid.val() throws
        // NullPointerException instead of returning null.
        return uid.val();
    }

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

    public ID.User getContractorId() {
        return contractor_id;
    }

    public void setContractorId(ID.User contractor_id) {
        this.contractor_id = contractor_id;
    }

    public Double getQuotationValue() {
        return quotation_value;
    }

    public void setQuotationValue(Double quotation_value) {
        this.quotation_value = quotation_value;
    }

    public Double getCanonicalQuotationValue() {
        return canonical_quotation_value;
    }

    public void setCanonicalQuotationValue(Double canonical_quotation_value) {
        this.canonical_quotation_value = canonical_quotation_value;
    }

    public CurrencyQuantity getQuotationValueQuantity() {
        return quotation_value_quantity;
    }

    public void setQuotationValueQuantity(CurrencyQuantity quotation_value_quantity) {
        this.quotation_value_quantity = quotation_value_quantity;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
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

    public String getQuotationStatus() {
        return quotation_status;
    }

    public void setQuotationStatus(String quotation_status) {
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

    public String getBidTitle() {
        return bidTitle;
    }

    public void setBidTitle(String bidTitle) {
        this.bidTitle = bidTitle;
    }

    public String getBidDescription() {
        return bidDescription;
    }

    public void setBidDescription(String bidDescription) {
        this.bidDescription = bidDescription;
    }

    /**
     * Returns the stored Date itself rather than a copy, so a change the caller makes to it
     * changes the bid deadline held here.
     */
    public Date getBidDeadline() {
        return bidDeadline;
    }

    public void setBidDeadline(Date bidDeadline) {
        this.bidDeadline = bidDeadline;
    }

    public String getBidStatus() {
        return bidStatus;
    }

    public void setBidStatus(String bidStatus) {
        this.bidStatus = bidStatus;
    }
}
