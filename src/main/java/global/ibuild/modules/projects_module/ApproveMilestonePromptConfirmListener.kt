/*
 * On a confirm click, this listener closes the approval prompt and passes the wallet, milestone,
 * activity, progress callbacks and optional after callback to ProjectUtils.approveMilestone, which
 * starts the approval.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import android.app.Dialog
import android.view.View
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener

class ApproveMilestonePromptConfirmListener(private val dialog: Dialog, private val wallet_id: ID.Wallet,
                                            private val milestone: Milestones_Model, private val context: Activity,
                                            private val showProgress: (String?) -> Unit, private val hideProgress: () -> Unit,
                                            private val after: (() -> Unit)?, id: Any, vararg ids: Any) : IbuildClickListener(id, *ids) {
    override fun Click(v: View) {
        // The prompt is dismissed before approveMilestone is called, so the dialog is already gone
        // by the time the approval work begins.
        dialog.dismiss()
        ProjectUtils.approveMilestone(wallet_id, milestone, context, showProgress, hideProgress, after)
    }

}
