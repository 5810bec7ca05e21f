/*
 * Wraps a no-argument action as a dialog click listener, so each click runs it whichever button or
 * dialog fired.
 */
package global.ibuild.modules.projects_module

import android.content.DialogInterface

internal class ProjectUtilsConfirmClickListener(
    private val action: () -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        action()
    }
}
