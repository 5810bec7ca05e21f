/*
 * Wraps the pending approval request and the chosen wallet into a one-entry JSON array. It then
 * sends that array to ProjectUtils, along with progress and success callbacks tied to the same
 * activity.
 */
package global.ibuild.modules.projects_module.activities

import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel

internal class MilestoneDetailApproveAction(private val activity: MilestoneDetailActivity) : (WalletModel) -> Unit {
	override fun invoke(wallet: WalletModel) {
		val requests = Utils.ja()
		
		// Every request field is read through safe calls, so a missing approval request gives null
		// values instead of an exception.
		Utils.jaAdd(
			requests,
			Utils.jo(
				"loan_id", activity.milestoneApprovalRequest?.loanID,
				"withdrawal_amount", activity.milestoneApprovalRequest?.amount?.quantity,
				"currency", activity.milestoneApprovalRequest?.currency?.id,
				"receiver_wallet_id", wallet.id.toString(),
			).apply {
				Utils.joPut(this, "milestone_id", activity.milestoneApprovalRequest?.milestoneID)
				Utils.joPut(this, "business_id", activity.milestoneApprovalRequest?.milestone?.businessId)
				Utils.joPut(this, "payment_status", "closed")
			}
		)
		
		// The approval is sent as a list, even though this path always builds exactly one entry.
		ProjectUtils.approvePendingMilestoneRequests(
			activity,
			requests,
			MilestoneDetailApproveShowProgress(activity),
			MilestoneDetailApproveDismissProgress(activity),
			MilestoneDetailApproveSuccess(activity),
		)
	}
}
