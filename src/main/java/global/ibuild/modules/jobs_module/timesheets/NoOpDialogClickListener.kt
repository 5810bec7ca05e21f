/*
 * Shared dialog click listener whose onClick has an empty body, so a tap only closes the dialog.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
