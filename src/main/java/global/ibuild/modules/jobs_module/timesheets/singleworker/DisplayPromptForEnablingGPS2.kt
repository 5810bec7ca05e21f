/*
 * Dialog button listener that cancels its dialog, whichever button index was pressed.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.content.DialogInterface

internal object DisplayPromptForEnablingGPS2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // cancel alert
        di.cancel()
    }
}
