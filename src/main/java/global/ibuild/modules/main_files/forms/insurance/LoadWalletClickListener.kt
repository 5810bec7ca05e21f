/*
 * Handles the load-wallet button of the insufficient-funds dialog. It closes the dialog and opens
 * the shared main activity on the wallet screen, passing the deficit and the activity's wallet id
 * as extras. That screen is started for a result under Mpesa.MPESA_REQUESTCODE, the code
 * GroupInsurancePurchaseActivity checks before retrying the stored purchase.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.app.Dialog
import android.view.View

import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.iBUILDButton

class LoadWalletClickListener(
    private val activity: GroupInsurancePurchaseActivity,
    private val dialog: Dialog,
    private val amount: CurrencyQuantity,
    private val dialogButtonSubmit: iBUILDButton,
    context: Any,
    vararg objects: Any
) : IbuildClickListener(context, *objects) {
    override fun Click(v: View) {
        dialog.dismiss()

        val intent = Utils.Intent(activity, SharedMainActivity::class.java).apply {
            putExtra("name", ActivityName.WALLET_ACTIVITY_NAME)
            // The amount is the deficit from walletDeficit, passed through Utils.bdCeiling before
            // it is sent.
            putExtra("amount_to_load", Utils.bdCeiling(amount.quantity))
            putExtra(ExtrasTag.wallet_id.name, activity.walletId.`val`())
        }
        Utils.startActivityForResult(activity, intent, Mpesa.MPESA_REQUESTCODE)
    }
}
