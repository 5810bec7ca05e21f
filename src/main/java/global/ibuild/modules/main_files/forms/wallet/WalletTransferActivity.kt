/*
 * Sets up the single transfer form step. When the form posts, it shows a PIN sheet for the sender
 * wallet and amount, and only after that sheet succeeds does it send the payment request. The
 * amount's currency comes from the sender wallet, or from the session's currency when no wallet is
 * found. The request body is a copy of the form data in which the sender, currency and amount are
 * replaced by plain values.
 */
package global.ibuild.modules.main_files.forms.wallet

import android.os.Bundle

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.libraries.ApiUtils

import org.json.JSONObject

/**
 * Moves money from one of the user's wallets to another user's or business's wallet. The one form
 * step collects both wallets, the amount and a description; the transfer is confirmed with the
 * wallet PIN before it is posted as a payment.
 */
class WalletTransferActivity : FormActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.wallet_to_wallet)
        setFinalButtonText(getString(R.string.transfer))
        addForm("transfer", WalletTransferFragment())
    }

    override fun postData(data: JSONObject, fromButton: Boolean) {
        // The form data holds the sender as an ID.Wallet object; any other value, or none, leaves
        // sender null.
        val sender = data.opt("sender_wallet_id") as? ID.Wallet
        val wallet = sender?.let { WalletModel.find(it) }
        // When sender is null or WalletModel.find returns nothing, the session currency is used.
        val amount = CurrencyQuantity(Utils.getBigDecimal(data, "amount"), wallet?.code ?: session.currentUserCurrency)
        val receiverName = Utils.getString(data, "receiver_wallet_name")

        BottomSheetWallet.newInstance(
            BottomSheetWallet.Action.WALLET_TRANSFER, sender, amount.quantity,
            getString(R.string.confirm_transfer_with_args, amount.prettyString(), receiverName),
            successListener = { transfer(data, sender, amount) }
        ).show(supportFragmentManager, "pin")
    }

    private fun transfer(data: JSONObject, sender: ID.Wallet?, amount: CurrencyQuantity) {
        // The data is copied through its string form so the puts below leave the form's own data
        // untouched; the sender's ID object is replaced by its number.
        val body = JSONObject(data.toString()).apply {
            put("sender_wallet_id", sender?.`val`())
            put("currency", amount.currency.id)
            put("amount", amount.quantity)
        }
        ApiUtils.Builder(this)
            .url(AppConfig.PAYMENTS_URL())
            .post(body)
            .showProgress { showProgress(getString(R.string.transferring___)) }
            .hideProgress { hideProgress() }
            .onError { Utils.toast(this, it ?: getString(R.string.failed_try_again)) }
            .build { response, _ ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                    // The receiver name is read from the form data again, the same value the
                    // confirmation text showed.
                    showSuccess(getString(R.string.transfer_sent_with_args, amount.prettyString(), Utils.getString(data, "receiver_wallet_name")))
                } else {
                    Utils.toast(this, AppConfig.responseNotGoodToProceedReason(response, this))
                }
            }
    }
}
