/*
 * Singleton dialog click listener whose onClick ignores its arguments.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.DialogInterface

internal object ClockInClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
