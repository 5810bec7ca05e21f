/*
 * Singleton button listener that cancels its dialog on any click, whatever button index arrives.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.DialogInterface

internal object GpsPromptCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
        return
    }
}
