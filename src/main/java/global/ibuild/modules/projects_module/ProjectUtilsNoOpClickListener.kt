/*
 * Stateless dialog click listener whose onClick does nothing for any button.
 */
package global.ibuild.modules.projects_module

import android.content.DialogInterface

internal object ProjectUtilsNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
