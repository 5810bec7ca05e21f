/*
 * Singleton dismiss listener that calls dismiss on whichever dialog reports being dismissed.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.DialogInterface

internal object DatePickerDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        di.dismiss()
        return
    }
}
