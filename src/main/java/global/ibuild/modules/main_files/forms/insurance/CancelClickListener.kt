/*
 * A click handler that only dismisses the given dialog. In the insurance flow, cancelling the
 * insufficient-funds prompt this way starts no wallet load, so no purchase is sent.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.app.Dialog
import android.view.View

import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.iBUILDButton

class CancelClickListener(
    private val activity: GroupInsurancePurchaseActivity,
    private val dialog: Dialog,
    private val dialogButtonCancel: iBUILDButton,
    context: Any,
    vararg objects: Any
) : IbuildClickListener(context, *objects) {
    override fun Click(v: View) {
        dialog.dismiss()
    }
}
