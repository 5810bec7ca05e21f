/*
 * Closes the approval prompt dialog on a cancel click without sending any request; the id
 * arguments are passed straight through to IbuildClickListener.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import android.app.Dialog
import android.view.View
import global.ibuild.modules.shared_files.IbuildClickListener

class ApproveMilestonePromptCancelListener(private val dialog: Dialog, private val context: Activity,
                                           id: Any, vararg ids: Any) : IbuildClickListener(id, *ids) {
    override fun Click(v: View) {
        dialog.dismiss()
    }
}
