/*
 * Exposes an approval request to list code, together with a selection flag and milestone and loan
 * lookups that implementations may delegate.
 */
package global.ibuild.modules.payments_module.models;

import android.content.Context;

import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.ID;

public interface ApprovalRequest {

    AbstractApprovalRequest getRequest();
    Milestones_Model getMilestone();
    Currency getCurrency();
    CurrencyQuantity getAmount();
    /**
     * The flag is boxed, so implementations must set it before unboxing.
     */
    Boolean getSelected();
    void setSelected(Boolean selection);

    ID.Milestone getMilestoneID();
    ID.Fundings getLoanID();
    String getTitle(Context context);
}
