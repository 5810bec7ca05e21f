/*
 * Dialog button handler that cancels the dialog it belongs to, whatever button was pressed.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.content.DialogInterface

object CancelGpsPromptClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
