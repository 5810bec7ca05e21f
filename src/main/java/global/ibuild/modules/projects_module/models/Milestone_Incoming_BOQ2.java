/*
 * Reads a milestone's bill of quantities from one JSON entry into a mutable bean. fromJson copies
 * the ids and names through the setters and turns each element of "products" into a
 * GlobalProduct_Model2. For each product it adds unit cost times quantity to a running total that
 * starts from the session's currency quantity. Only fromJson writes totalCost, and setProducts
 * later replaces the list without touching it.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model2;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bill of quantities of one milestone for one project section and service: the products with
 * their quantities and unit costs.
 */
public class Milestone_Incoming_BOQ2 {

    private ID.MilestoneBOQ id;
    private ID.Milestone milestoneId;
    private ID.ProjectSection projectSectionId;
    private String projectSectionName;
    private ID.ProjectService projectServiceId;
    private String projectServiceName;
    /**
     * Starts empty, so getProducts is not null on a bean made with the constructor; fromJson
     * replaces it with the list it builds.
     */
    private ArrayList<GlobalProduct_Model2> products = new ArrayList<>();
    /**
     * Has no setter and is not recomputed when setProducts changes the list, so after such a
     * change it can disagree with the products.
     */
    private CurrencyQuantity totalCost;

    public Milestone_Incoming_BOQ2() {
    }

    /**
     * Reads one "boq" entry of a milestone; its total is the sum of unit cost × quantity over its
     * products, in the session user's currency when it has none.
     */
    public static Milestone_Incoming_BOQ2 fromJson(JSONObject json, SessionManager session) {
        Milestone_Incoming_BOQ2 boq = new Milestone_Incoming_BOQ2();
        boq.setId(Utils.getMilestoneBoqID(json, "id"));
        boq.setMilestoneId(Utils.getMilestoneID(json, "milestone_id"));
        boq.setProjectSectionId(Utils.getProjectSectionID(json, "project_section_id"));
        boq.setProjectSectionName(Utils.getString(json, "project_section_name"));
        boq.setProjectServiceId(Utils.getProjectServiceID(json, "project_service_id"));
        boq.setProjectServiceName(Utils.getString(json, "project_service_name"));

        // Seed of the sum: when "products" is missing or empty, the loop adds nothing and this
        // starting value becomes totalCost.
        CurrencyQuantity total = Utils.getCurrencyQuantity(session);
        ArrayList<GlobalProduct_Model2> products = new ArrayList<>();
        // optJSONArray returns null for a missing or non-array key, and the check below turns that
        // into an empty product list instead of an exception.
        JSONArray productsJSON = json.optJSONArray("products");
        if (productsJSON != null) {
            for (int k = 0; k < productsJSON.length(); k++) {
                JSONObject productJSON = Utils.getJSONObject(productsJSON, k);
                GlobalProduct_Model2 product = new GlobalProduct_Model2();
                product.setId(ID.ProductOption.wrap(Utils.getLong(productJSON, "product_id"), false));
                product.setName(Utils.getString(productJSON, "product_name"));
                product.setQuantity(Utils.getDouble(productJSON, "quantity"));
                // Every product gets the fixed unit "unit"; no unit is read from the JSON.
                product.setUnitOfMeasurement("unit");
                product.setCurrency(Utils.getCurrency(productJSON, "currency"));
                product.setUnitCost(Utils.getBigDecimal(productJSON, "unit_cost"));
                product.setCanonicalUnitCost(Utils.getDouble(productJSON, "canonical_unit_cost"));
                // Unit cost, currency and canonical cost are read together into one
                // CurrencyQuantity, and this is the value the total uses; the separate setters
                // above keep the raw fields.
                product.setUnitCostQuantity(Utils.getCurrencyQuantity(productJSON, "unit_cost", "currency", "canonical_unit_cost"));
                total = Utils.add(total, Utils.times(product.getUnitCostQuantity(), Utils.toDouble(product.getQuantity())));
                products.add(product);
            }
        }
        boq.setProducts(products);
        // Set directly because there is no setter; it is assigned only after the loop has summed
        // every product.
        boq.totalCost = total;
        return boq;
    }

    public ID.MilestoneBOQ getId() { return id; }
    public void setId(ID.MilestoneBOQ id) { this.id = id; }

    public ID.Milestone getMilestoneId() { return milestoneId; }
    public void setMilestoneId(ID.Milestone milestoneId) { this.milestoneId = milestoneId; }

    public ID.ProjectSection getProjectSectionId() { return projectSectionId; }
    public void setProjectSectionId(ID.ProjectSection projectSectionId) { this.projectSectionId = projectSectionId; }

    public String getProjectSectionName() { return projectSectionName; }
    public void setProjectSectionName(String projectSectionName) { this.projectSectionName = projectSectionName; }

    public ID.ProjectService getProjectServiceId() { return projectServiceId; }
    public void setProjectServiceId(ID.ProjectService projectServiceId) { this.projectServiceId = projectServiceId; }

    public String getProjectServiceName() { return projectServiceName; }
    public void setProjectServiceName(String projectServiceName) { this.projectServiceName = projectServiceName; }

    public ArrayList<GlobalProduct_Model2> getProducts() { return products; }
    public void setProducts(ArrayList<GlobalProduct_Model2> products) { this.products = products; }

    /** Unit cost × quantity summed over the products; null for an entry not read by fromJson. */
    public CurrencyQuantity getTotalCost() { return totalCost; }
}
