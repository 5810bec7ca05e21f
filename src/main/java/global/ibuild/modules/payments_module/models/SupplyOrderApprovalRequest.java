/*
 * Represents an approval request for a supply order, layered on AbstractApprovalRequest. fromJson
 * fills either a caller-supplied instance or a new one: init handles the shared id and amount,
 * then the supply order id is added. When a "supplier" object is present, a supplier name is also
 * formatted through an app string resource. getTitle builds an HTML-bold heading from that name
 * or, failing that, the order id, followed by the amount.
 */
package global.ibuild.modules.payments_module.models;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppController;

import org.json.JSONObject;

public class SupplyOrderApprovalRequest extends AbstractApprovalRequest {
    /**
     * Relies on fromJson having stored, through init, the id parsed as a supply-order approval
     * request ID.
     */
    public ID.SupplyOrderApprovalRequest getId() {
        return (ID.SupplyOrderApprovalRequest)id;
    }
    private ID.SupplierQuotation supply_order_id;
    private String supplier_name;

    public ID.SupplierQuotation getSupply_order_id() {
        return supply_order_id;
    }

    private void setSupply_order_id(ID.SupplierQuotation supply_order_id) {
        this.supply_order_id = supply_order_id;
    }

    private String getSupplier_name() {
        return supplier_name;
    }

    private void setSupplier_name(String supplier_name) {
        this.supplier_name = supplier_name;
    }

    public static SupplyOrderApprovalRequest fromJson(JSONObject dataJson, final SupplyOrderApprovalRequest approvalRequest){
        // Passing an existing request refreshes it in place; passing null builds a new one.
        SupplyOrderApprovalRequest supplyOrderApprovalRequest = (approvalRequest == null)?(new SupplyOrderApprovalRequest()):approvalRequest;
        supplyOrderApprovalRequest.init(dataJson, Utils.getSupplyOrderApprovalRequestID(dataJson,"id")
                ,Utils.getCurrencyQuantity(dataJson, "supply_order_amount", "currency", "canonical_supply_order_amount"));
        supplyOrderApprovalRequest.setSupply_order_id(Utils.getSupplierQuotationID(dataJson,"supply_order_id"));
        // Without a "supplier" key the name is not touched: a new instance keeps null, and a
        // reused instance keeps its earlier name.
        if(dataJson.has("supplier")) {
            JSONObject supplier = Utils.getJSONObject(dataJson, "supplier");
            supplyOrderApprovalRequest.setSupplier_name(AppController.getAppContext().getString(R.string.full_name_args, Utils.getString(supplier, "first_name"), Utils.getString(supplier, "last_name")));
        }
        return supplyOrderApprovalRequest;
    }

    @Override
    public Long getPrimaryId() {
        return id.val();
    }

    /**
     * With a supplier name "Ann Lee", this returns "<b> Supply order: Ann Lee</b> " followed by
     * the amount's pretty string. Without a name, the supply order id takes its place.
     */
    public String getTitle(Context context) {
        if(getSupplier_name() != null){
            return "<b> Supply order: "+getSupplier_name()+"</b> " + getAmount().prettyString();
        }
        return "<b> Supply order: "+getSupply_order_id()+"</b> " + getAmount().prettyString();
    }
}
