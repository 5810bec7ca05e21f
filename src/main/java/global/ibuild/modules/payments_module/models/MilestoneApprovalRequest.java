/*
 * Adds a milestone ID and a parsed milestone to the common approval-request fields. fromJson
 * passes a milestone-approval ID and the milestone amount into init, then fills the milestone
 * fields. getTitle builds display text from the milestone and amount.
 */
package global.ibuild.modules.payments_module.models;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MilestoneApprovalRequest extends AbstractApprovalRequest {
    private ID.Milestone milestoneID;
    private Milestones_Model milestone;

    /**
     * The cast holds because fromJson passes a milestone-approval-request ID to init.
     */
    public ID.MilestoneApprovalRequest getId() {
       return (ID.MilestoneApprovalRequest)id;
    }

    public ID.Milestone getMilestoneID() {
        return milestoneID;
    }

    private void setMilestoneID(ID.Milestone milestoneID) {
        this.milestoneID = milestoneID;
    }

    public Milestones_Model getMilestone() {
        return milestone;
    }

    private void setMilestone(Milestones_Model milestone) {
        this.milestone = milestone;
    }

    /**
     * If mar is null, a new instance is created; otherwise the given instance is refilled in place
     * and returned.
     */
    public static MilestoneApprovalRequest fromJson(JSONObject jobj, MilestoneApprovalRequest mar) throws JSONException {
        mar = mar == null ? new MilestoneApprovalRequest() : mar;
        // The amount comes from "milestone_amount", "currency" and "canonical_milestone_amount".
        mar.init(jobj, Utils.getMilestoneApprovalRequestID(jobj, "id"),
                 Utils.getCurrencyQuantity(jobj, "milestone_amount", "currency", "canonical_milestone_amount"));
        mar.setMilestoneID(Utils.getMilestoneID(jobj, "milestone_id"));
        mar.setMilestone(Milestones_Model.fromJson(Utils.getJSONObject(jobj, "milestone")));
        mar.setMilestone(Milestones_Model.fromJson(Utils.getJSONObject(jobj, "milestone")));
        return mar;
    }

    @Override
    public Long getPrimaryId() {
        return id.val();
    }
    
    /**
     * Fills the string resource with the project name, milestone name and pretty-printed amount;
     * it needs milestone and amount to be non-null.
     */
    public String getTitle(Context context) {
        return context.getString(R.string.milestone_approval_request_title_with_args,
                              getMilestone().getProjectName(),
                getMilestone().getMilestoneName(),
                getAmount().prettyString());
    }
   }
