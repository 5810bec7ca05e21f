/*
 * Holds one project milestone, with its identity, project and business links, planned and actual
 * dates, labor and material costs, status, BOQ lines, images, status history and linked sections
 * or services, and builds it from a JSON object in fromJson. Nearly every member is a plain
 * accessor, and the parsing rules live in fromJson. It reads the flat fields first, trying a
 * second key when the id or the name is missing. It then parses the nested arrays, summing BOQ
 * item costs into a running currency quantity that can stand in for the material cost. The
 * sections/services step runs inside its own JSONException handler, so a failure there still
 * returns the partly filled model.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.MilestoneStatus;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getPrimaryId below overrides an inherited method and exposes the milestone id as a raw Long.
 */
public class Milestones_Model extends AbstractModel implements DisplayableItem {

    private String project_name;

    /**
     * Filled from the "milestone_id" key, or from "id" when that yields nothing.
     */
    private ID.Milestone milestone_id;

    /**
     * Read from the "project_section_id" key even when the milestone is linked to services.
     */
    private ID.ProjectSectionOrService sectionOrServiceId;

    /**
     * Holds entries from only one JSON array, "services" or "sections", never both. It is null
     * when neither array has entries or when parsing that block fails.
     */
    private ArrayList<Names_Id_Model> sections_services;

    private ID.Project project_id;

    private String milestone_name;

    private String slug;

    private Double sortKey;
    private String description;
    /**
     * Null when the JSON has no "boq" array; otherwise one entry per array element, in array
     * order.
     */
    private ArrayList<Milestone_Incoming_BOQ2> boq;
    private ID.QuotationRequest request_id;
    private Date expected_start_date;
    private Date expected_end_date;
    private Date actual_start_date;
    private Currency currency;
    private Date actual_end_date;
    private boolean materials_needed;
    /**
     * Raw amount; labor_cost_quantity pairs the same JSON value with the currency and the
     * canonical figure.
     */
    private Number labor_cost;
    private Number material_cost;
    private CurrencyQuantity labor_cost_quantity;
    private Double canonical_labor_cost;
    private CurrencyQuantity material_cost_quantity;
    private Double canonical_material_cost;
    private ID.User created_by;
    private ID.Business businessId;
    private String businessName;
    private ID.User archived_by;
    private Businesses_Model business;

    private MilestoneStatus status;
    private Date created_at;
    private Boolean is_archived;
    private Date archived_at;
    /**
     * Stays null when the JSON has no "images" array.
     */
    private List<Image> images = null;
    /**
     * Stays null when the JSON has no "status_lifecycle" array.
     */
    private List<MilestoneStatusLifecycleEntry> status_lifecycle = null;
    private String featured_image_link;

    public Milestones_Model() {

    }

    @Override
    public Long getPrimaryId() {
        // Returns null rather than throwing when no id was parsed.
        return milestone_id == null ? null : milestone_id.val();
    }

    public ID.Milestone getMilestoneId() {
        return milestone_id;
    }

    public void setMilestoneId(ID.Milestone value) {
        this.milestone_id = value;
    }

    public ID.ProjectSectionOrService getSectionOrServiceId() {
        return sectionOrServiceId;
    }

    public void setSectionOrServiceId(ID.ProjectSectionOrService value) {
        this.sectionOrServiceId = value;
    }

    public ArrayList<Names_Id_Model> getSections_services() {
        return sections_services;
    }

    public void setSections_services(ArrayList<Names_Id_Model> sections_services) {
        this.sections_services = sections_services;
    }

    public ID.Project getProjectId() {
        return project_id;
    }

    public void setProjectId(ID.Project value) {
        this.project_id = value;
    }

    public String getProjectName() {
        return project_name;
    }

    public void setProjectName(String name) {
        this.project_name = name;
    }

    public ArrayList<Milestone_Incoming_BOQ2> getBoq() {
        return boq;
    }

    public void setBoq(ArrayList<Milestone_Incoming_BOQ2> value) {
        this.boq = value;
    }

    public String getMilestoneName() {
        return milestone_name;
    }

    public void setMilestoneName(String value) {
        this.milestone_name = value;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String value) {
        this.slug = value;
    }

    public Double getSortKey() {
        return sortKey;
    }

    public void setSortKey(Double value) {
        this.sortKey = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public ID.QuotationRequest getRequest_id() {
        return request_id;
    }

    public void setRequest_id(ID.QuotationRequest value) {
        this.request_id = value;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public ID.Business getBusinessId() {
        return businessId;
    }

    public void setBusinessId(ID.Business value) {
        this.businessId = value;
    }

    public Businesses_Model getBusiness() {
        return business;
    }

    public void setBusiness(Businesses_Model value) {
        this.business = value;
    }

    public Date getExpectedStartDate() {
        return expected_start_date;
    }

    public void setExpectedStartDate(Date value) {
        this.expected_start_date = value;
    }

    public Date getExpectedEndDate() {
        return expected_end_date;
    }

    public void setExpectedEndDate(Date value) {
        this.expected_end_date = value;
    }

    public Date getActualStartDate() {
        return actual_start_date;
    }

    public void setActualStartDate(Date value) {
        this.actual_start_date = value;
    }

    public Date getActualEndDate() {
        return actual_end_date;
    }

    public void setActualEndDate(Date value) {
        this.actual_end_date = value;
    }

    public boolean getMaterialsNeeded() {
        return materials_needed;
    }

    public void setMaterialsNeeded(boolean value) {
        this.materials_needed = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Private, so outside code reaches the labor amount only through getLaborCostQuantity or
     * getCanonicalLaborCost.
     */
    private Number getLaborCost() {
        return labor_cost;
    }

    public void setLaborCost(Number value) {
        this.labor_cost = value;
    }

    public Number getMaterialCost() {
        return material_cost;
    }

    public void setMaterialCost(Number value) {
        this.material_cost = value;
    }

    public CurrencyQuantity getLaborCostQuantity() {
        return labor_cost_quantity;
    }

    public void setLaborCostQuantity(CurrencyQuantity labor_cost_quantity) {
        this.labor_cost_quantity = labor_cost_quantity;
    }

    public CurrencyQuantity getMaterialCostQuantity() {
        return material_cost_quantity;
    }

    public void setMaterialCostQuantity(CurrencyQuantity material_cost_quantity) {
        this.material_cost_quantity = material_cost_quantity;
    }

    public Double getCanonicalLaborCost() {
        return canonical_labor_cost;
    }

    public void setCanonicalLaborCost(Double canonical_labor_cost) {
        this.canonical_labor_cost = canonical_labor_cost;
    }

    public Double getCanonicalMaterialCost() {
        return canonical_material_cost;
    }

    public void setCanonicalMaterialCost(Double canonical_material_cost) {
        this.canonical_material_cost = canonical_material_cost;
    }

    public MilestoneStatus getStatus() {
        return status;
    }

    public void setStatus(MilestoneStatus status) {
        this.status = status;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }

    public ID.User getCreatedBy() {
        return created_by;
    }

    public void setCreatedBy(ID.User value) {
        this.created_by = value;
    }

    public Boolean getIsArchived() {
        return is_archived;
    }

    public void setIsArchived(Boolean is_archived) {
        this.is_archived = is_archived;
    }

    public ID.User getArchivedBy() {
        return archived_by;
    }

    public void setArchivedBy(ID.User value) {
        this.archived_by = value;
    }

    public Date getArchivedAt() {
        return archived_at;
    }

    public void setArchivedAt(Date archived_at) {
        this.archived_at = archived_at;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<MilestoneStatusLifecycleEntry> getStatus_lifecycle() {
        return status_lifecycle;
    }

    /**
     * Private: the lifecycle list is assigned only by fromJson.
     */
    private void setStatus_lifecycle(List<MilestoneStatusLifecycleEntry> status_lifecycle) {
        this.status_lifecycle = status_lifecycle;
    }

    /**
     * The object must contain "labor_cost" and "material_cost" keys, because JSONObject.get throws
     * JSONException when a key is absent; a key holding JSON null passes that check.
     */
    public static Milestones_Model fromJson(JSONObject json) throws JSONException {
        // The session gives the starting quantity for the BOQ total and is handed to every BOQ
        // item's parser.
        SessionManager session = SessionManager.session();

        Milestones_Model o = new Milestones_Model();
        o.setMilestoneId(
                Utils.getMilestoneID(json, "milestone_id")
        );
        // Accepts payloads that carry the id under "id" instead of "milestone_id".
        if (o.getMilestoneId() == null) {
            o.setMilestoneId(
                    Utils.getMilestoneID(json, "id")
            );
        }

        o.setDescription(Utils.getString(json, "description"));
        o.setMilestoneName(Utils.getString(json, "milestone_name"));
        // Same fallback for the name, from "name".
        if (o.getMilestoneName() == null)
            o.setMilestoneName(
                    Utils.getString(json, "name")
            );

        o.setExpectedEndDate(Utils.getDate(json, "expected_end_date"));
        o.setExpectedStartDate(Utils.getDate(json, "expected_start_date"));

        o.setCurrency(Utils.getCurrency(json, "currency"));

        o.setLaborCost(Utils.toNumber(json.get("labor_cost")));
        o.setMaterialCost(Utils.toNumber(json.get("material_cost")));
        o.setCanonicalLaborCost(Utils.getDouble(json, "canonical_labor_cost"));
        o.setCanonicalMaterialCost(Utils.getDouble(json, "canonical_material_cost"));
        // Both cost quantities read the same "currency" key, so labor and material amounts share
        // one currency.
        o.setLaborCostQuantity(Utils.getCurrencyQuantity(json, "labor_cost", "currency", "canonical_labor_cost"));
        o.setMaterialCostQuantity(Utils.getCurrencyQuantity(json, "material_cost", "currency", "canonical_material_cost"));

        o.setActualEndDate(Utils.getDate(json, "actual_end_date"));
        o.setActualStartDate(Utils.getDate(json, "actual_start_date"));

        o.setMaterialsNeeded(Utils.toBoolean(Utils.getObject(json, "materials_needed"), true));

        o.setProjectName(Utils.getString(json, "project_name"));

        o.setSortKey(Utils.getDouble(json, "sort_key"));
        o.setProjectId(Utils.getProjectID(json, "project_id"));
        o.setCreatedBy(Utils.getUserID(json, "created_by"));
        o.setBusinessId(Utils.getBusinessID(json, "business_id"));
        o.setBusinessName(Utils.getString(json, "business_name"));
        o.setSectionOrServiceId(ID.ProjectSectionOrService.wrap(Utils.getLong(json, "project_section_id")));

        JSONObject business = Utils.getJSONObject(json, "business");
        // A nested "business" object is parsed in full. Without one, business stays null, while
        // businessId and businessName can still be filled from the flat keys.
        o.setBusiness(business == null ? null : Businesses_Model.fromJson(business));

        o.setRequest_id(Utils.getQuotationRequestID(json, "project_quotation_request_id"));
        // The status string is mapped through MilestoneStatus.get; what an unknown or missing
        // string yields depends on that method.
        o.setStatus(MilestoneStatus.get(Utils.getString(json, "status")));

        // Running total of the BOQ items' costs
        CurrencyQuantity cq = Utils.getCurrencyQuantity(session);

        // Without a "boq" array, boq stays null and the material cost keeps what was read from the
        // JSON. No BOQ total is applied.
        if (json.optJSONArray("boq") != null) {
            // Built fresh, so a present but empty "boq" array gives an empty list rather than
            // null.
            ArrayList<Milestone_Incoming_BOQ2> boq = new ArrayList<>();

            JSONArray boq_array = json.optJSONArray("boq");
            for (int i = 0; i < boq_array.length(); i++) {
                Milestone_Incoming_BOQ2 b = Milestone_Incoming_BOQ2.fromJson(boq_array.getJSONObject(i), session);
                // cq grows by each item's total cost. For example, items costing 100 and 250 add
                // 350 to the starting quantity.
                cq = Utils.add(cq, b.getTotalCost());
                boq.add(b);
            }

            o.setBoq(boq);

            // Without a material cost in the JSON, fall back to the BOQ total
            o.setMaterialCost(Utils.toNumber(json.get("material_cost")));

            // For example, if the JSON gave no usable material cost quantity and the BOQ items sum
            // to 350, the material cost becomes 350 with cq as its quantity. If a quantity was
            // already parsed, the BOQ total is ignored.
            if (o.getMaterialCostQuantity() == null) {
                o.setMaterialCost(cq.getQuantity());
                o.setMaterialCostQuantity(cq);
            }

            // Reached with a null quantity only when cq itself is null. The cost then becomes 0
            // with a fresh session quantity, so a model with a "boq" array never leaves this block
            // with a null material quantity.
            if (o.getMaterialCostQuantity() == null) {
                o.setMaterialCost(0);
                o.setMaterialCostQuantity(Utils.getCurrencyQuantity(session));
            }
        }

        // Each element becomes an Image through its JSON constructor, and array order is kept.
        JSONArray jsonArray = Utils.getJSONArray(json, "images");
        if (jsonArray != null) {
            List<Image> images = new Vector<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject _obj = Utils.getJSONObject(jsonArray, i);
                images.add(new Image(_obj));
            }
            o.setImages(images);
        }

        JSONArray status_lifecycle = Utils.getJSONArray(json, "status_lifecycle");
        if (status_lifecycle != null) {
            List<MilestoneStatusLifecycleEntry> images = new Vector<>();
            for (int i = 0; i < status_lifecycle.length(); i++) {
                JSONObject _obj = Utils.getJSONObject(status_lifecycle, i);
                images.add(MilestoneStatusLifecycleEntry.fromJson(_obj));
            }
            o.setStatus_lifecycle(images);
        }

        // Stays null when neither "services" nor "sections" has entries, which leads to
        // sections_services being set to null.
        String data_key = null;
        try {
            // Services take precedence over sections when both are present
            if (Utils.present(Utils.joGet(json, "services", JSONArray.class)) && Utils.getJSONArray(json, "services").length() > 0) {
                data_key = "services";
            } else if (Utils.present(Utils.joGet(json, "sections", JSONArray.class)) && Utils.getJSONArray(json, "sections").length() > 0) {
                data_key = "sections";
            }

            if (data_key != null) {
                ArrayList<Names_Id_Model> sections_services = new ArrayList<>();
                JSONArray sas = json.getJSONArray(data_key);
                for (int i = 0; i < sas.length(); i++) {
                    JSONObject sectionService = sas.getJSONObject(i);

                    Names_Id_Model section_service = null;
                    // An entry with a "section_id" is built as a section. Any entry without one is
                    // built as a service, so a mixed array is split per entry, not per key.
                    if (Utils.getLong(sectionService, "section_id") != null) {
                        section_service = new Names_Id_Model.ProjectQuotationRequestSection(sectionService);
                    } else {
                        section_service = new Names_Id_Model.ProjectQuotationRequestService(sectionService);
                    }

                    sections_services.add(section_service);
                }
                // Assigned only after the whole loop succeeds.
                o.setSections_services(sections_services);
            } else {
                o.setSections_services(null);
            }
        } catch (JSONException e) {
            // The exception is reported and swallowed, and parsing moves on. sections_services
            // then stays null, because it is assigned only after the loop, and the model is still
            // returned.
            ExceptionHandler.handleAndContinue(e, json, o);
        }

        return o;
    }

    public String getFeatured_image_link() {
        return featured_image_link;
    }

    public void setFeatured_image_link(String featured_image_link) {
        this.featured_image_link = featured_image_link;
    }
}
