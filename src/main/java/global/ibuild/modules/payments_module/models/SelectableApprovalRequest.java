/*
 * Wraps one parsed approval request with a selection flag so list code can treat milestone and
 * supply-order requests alike. fromJson picks the concrete parser from a JSON flag, and most
 * getters delegate to the wrapped request. Milestone getters and getTitle branch on the request's
 * runtime type.
 */
package global.ibuild.modules.payments_module.models;

import android.content.Context;

import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectableApprovalRequest implements ApprovalRequest {
    private AbstractApprovalRequest request;
    /**
     * The flag starts as false in the constructor, so getSelected never returns null unless
     * setSelected(null) is called.
     */
    private Boolean selected;

    public SelectableApprovalRequest(AbstractApprovalRequest request) {
        this.selected = false;
        this.request = request;
    }

    @Override
    public AbstractApprovalRequest getRequest() {
        return request;
    }

    @Override
    public void setSelected(Boolean selection) {
        this.selected = selection;
    }

    @Override
    public Boolean getSelected() {
        return selected;
    }


    @Override
    public ID.Fundings getLoanID() {
        return request.getLoanID();
    }

    @Override
    public Currency getCurrency() {
        return request.getCurrency();
    }

    @Override
    public CurrencyQuantity getAmount() {
        return request.getAmount();
    }

    /**
     * Other methods use this to decide whether they can cast the request to
     * MilestoneApprovalRequest.
     */
    public boolean isMAR() {
        return request instanceof MilestoneApprovalRequest;
    }

    @Override
    public ID.Milestone getMilestoneID() {
        // Returns null for any request that is not a milestone approval request.
        return request instanceof MilestoneApprovalRequest ? ((MilestoneApprovalRequest)request).getMilestoneID() : null;
    }

    @Override
    public Milestones_Model getMilestone() {
        return request instanceof MilestoneApprovalRequest ? ((MilestoneApprovalRequest)request).getMilestone() : null;
    }

    public static SelectableApprovalRequest fromJson(JSONObject jobj) throws JSONException {
        // A missing "is_supply_order_approval_request" key defaults to false, so the JSON is
        // parsed as a milestone approval request.
        AbstractApprovalRequest request = Utils.getboolean(jobj, "is_supply_order_approval_request", false) ?
                SupplyOrderApprovalRequest.fromJson(jobj, null) :
                MilestoneApprovalRequest.fromJson(jobj, null);
       return new SelectableApprovalRequest(request);
    }

    @Override
    public String getTitle(Context context) {
        // Any request that is not a milestone approval request is cast to
        // SupplyOrderApprovalRequest, so the request must be one of those two types.
        return isMAR() ?
                ((MilestoneApprovalRequest)request).getTitle(context):
                ((SupplyOrderApprovalRequest)request).getTitle(context);
    }
}
