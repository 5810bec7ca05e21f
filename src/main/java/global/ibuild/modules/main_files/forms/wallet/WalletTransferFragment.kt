/*
 * A form step for moving money between wallets. The user picks one of their own wallets as the
 * sender and a destination wallet, then enters a description and an amount. Picking a destination
 * sends a balance lookup, and its response sets the destination id, which stays null until then.
 * Each field change calls checkCanTransfer, which enables Next once all four fields hold text and
 * the id is known. When the step is left, isGoodToGo checks the amount and the wallets, writes the
 * transfer fields to the form data through formListener, and then defers to the parent check.
 */
package global.ibuild.modules.main_files.forms.wallet

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.forms.MultiBottomSpinner
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

import org.json.JSONObject

class WalletTransferFragment : FormFragment() {
    /**
     * Destination wallet id taken from the first entry of the balance response. A new destination
     * pick resets it to null, so checkCanTransfer and isGoodToGo never see an id from a previous
     * pick.
     */
    private var targetWalletId: ID.Wallet? =null
    @JvmField val session = SessionManager.session()
    /**
     * Result of the wallet spinner. Only the first entry is read. Its value holds that wallet's
     * available_amount, which isGoodToGo uses as the transfer ceiling, and its id identifies the
     * sending wallet.
     */
    private var selectedWallets = listOf<GridSelection>()
    private val TAG: String = javaClass.simpleName

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet_transfer, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        requireView().findViewById<TextInput>(R.id.amount).setHint(getString(R.string.enter_amount_to_transfer,
                Utils.getCurrencyQuantity(BigDecimal.valueOf(500), session.currentUserCurrency).prettyString()))

        Utils.setOnClickListener(requireView().findViewById<TextInput>(R.id.myWallet), View.OnClickListener {
            showMyWallets()
        })

        Utils.setOnClickListener(requireView().findViewById<TextInput>(R.id.transferWallet), View.OnClickListener {
            pickTransferWallet()
        })

        // The callback runs on each data change. A null value is ignored, and any other value
        // re-checks whether Next can be enabled.
        requireView().findViewById<TextInput>(R.id.description).setOnData {
            if (it != null)
                checkCanTransfer()
        }

        requireView().findViewById<TextInput>(R.id.amount).setOnData {
            if (it != null)
                checkCanTransfer()
        }
    }

    private fun showMyWallets() {
        // Each option's title is the merchant name for a business wallet, or the wallet name
        // otherwise, then " - " and the formatted balance. isGoodToGo later takes the text before
        // the first hyphen as the sender name.
        MultiBottomSpinner.newInstance(session.user.wallets.map {
            GridSelection(title = (if (it.type == WalletType.BUSINESS) it.merchant_name
            else it.name) + " - " + Utils.getCurrencyQuantity(it.available_amount, it.code).prettyString(),
                    value = it.available_amount, id = it.id)
        }.toMutableList(), selectedWallets, getString(R.string.which_wallet_to_use), true) { pickedItem: List<GridSelection> ->
            selectedWallets = pickedItem
            // Only the first picked wallet is shown, matching the single entry that isGoodToGo
            // reads.
            requireView().findViewById<TextInput>(R.id.myWallet).setText(pickedItem.get(0).title)
            checkCanTransfer()
        }.show(childFragmentManager, "wallets")
    }

    private fun pickTransferWallet() {
        WalletPickerDialog.display(myActivity().supportFragmentManager, object : WalletPickerDialog.WalletListener {
            override fun onWalletPicked(wallet: GridSelection) {
                // The same "title - subtitle" pattern lets isGoodToGo recover the receiver name as
                // the text before the first hyphen.
                requireView().findViewById<TextInput>(R.id.transferWallet).setText(wallet.title + " - " + wallet.subtitle)

                // Any wallet resolved by an earlier pick is cleared until this response arrives.
                targetWalletId = null
                fetchTargetWallet(wallet)
            }
        })
    }

    private fun fetchTargetWallet(targetWallet: GridSelection) {
        showProgress(getString(R.string.loading____1))

        // The picked item's value must be a WalletPickerDialog.Type, because the cast fails for
        // anything else. For example, a business pick with id 42 gives the balance URL followed by
        // "?merchant_id=42".
        val url = AppConfig.WALLET_BALANCE_URL() + when (targetWallet.value as WalletPickerDialog.Type) {
            WalletPickerDialog.Type.USER -> "?user_id=" + targetWallet.id
            WalletPickerDialog.Type.BUSINESS -> "?merchant_id=" + targetWallet.id
        }

        // Creating json request
        val jsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.GET, url,
                Response.Listener<JSONObject> { response ->
                    Utils.LogI(TAG, "Response: $response")

                    try {
                        hideProgress()
                        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity() as Context)) {
                            val data = Utils.getJSONArray(response, "data")
                            // An empty or missing data array leaves targetWalletId null, so Next
                            // stays off for this destination.
                            if (data != null && data.length() > 0) {
                                targetWalletId = WalletModel.fromJson(Utils.getJSONObject(data, 0)).id
                                checkCanTransfer()
                            }
                        }
                    } catch (e: Exception) {
                        hideProgress()
                        // Parsing errors are reported along with the URL and the raw response, and
                        // the form stays open.
                        ExceptionHandler.handleAndContinue(
                                e, AppController.getAppContext(), this@WalletTransferFragment,
                                url, response
                        )
                    }
                }, Response.ErrorListener { e ->
            hideProgress()
            ExceptionHandler.handleAndContinue(
                    e, AppController.getAppContext(), this@WalletTransferFragment,
                    url, e
            )
        }) {
            override fun getHeaders(): Map<String, String> {
                // The request is sent with headers built from the current session user.
                return AppConfig.getHeadersForJsonUSER(session, myActivity() as Activity?)
            }
        }

        // Adding request to request queue
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    private fun checkCanTransfer() {
        // Next is enabled only when every field is filled and the target wallet was resolved
        if (arrayOf(
                        requireView().findViewById<TextInput>(R.id.myWallet),
                        requireView().findViewById<TextInput>(R.id.transferWallet),
                        requireView().findViewById<TextInput>(R.id.description),
                        requireView().findViewById<TextInput>(R.id.amount)
                ).map {
                    // Each field maps to whether it has text. "Not contains false" is true only
                    // when all four fields are non-empty.
                    it.getText().length > 0
                }.contains(false).not() && targetWalletId != null)
            // This only ever enables Next. No branch here disables it.
            formListener?.enableNext()
    }

    override fun isGoodToGo(): Boolean {
        // The ceiling is the sending wallet's available_amount, read back from the spinner value
        // through its string form.
        val maxAmount = BigDecimal(selectedWallets[0].value!!.toString())
        val amountTransfer = requireView().findViewById<TextInput>(R.id.amount).getText().toBigDecimalOrNull()
        // signum() rejects both zero and negative amounts. Text that is not a number is rejected
        // the same way.
        if (amountTransfer == null || amountTransfer.signum() <= 0) {
            Utils.toast(myActivity(), getString(R.string.enter_amount_above_zero,
                    Utils.getCurrencyQuantity(BigDecimal.valueOf(0), session.currentUserCurrency).prettyString()))
            return false
        }
        // The earlier check has already shown the text parses as a positive number, so this
        // conversion succeeds. Example: with a ceiling of 1200.50 and an entered 1500, compareTo
        // returns 1 and the maximum is shown.
        if (requireView().findViewById<TextInput>(R.id.amount).getText().toBigDecimal()
                        .compareTo(maxAmount) > 0) {
            Utils.toast(myActivity(), getString(R.string.maximum_transferable_with_arg,
                    Utils.getCurrencyQuantity(maxAmount, session.currentUserCurrency).prettyString()))
            return false
        }

        // Stops a transfer with no resolved destination or one that matches the sending wallet.
        if (targetWalletId == null || targetWalletId == selectedWallets[0].id) {
            Utils.toast(myActivity(), getString(R.string.select_wallet_to_transfer))
            return false
        }

        // These keys are written only after every check passes, so the form data holds validated
        // values.
        formListener?.updateFormData("sender_wallet_id", selectedWallets[0].id)
        // val() supplies the raw id of the resolved destination rather than the wrapper.
        formListener?.updateFormData("receiver_wallet_id", targetWalletId?.`val`())
        // Example: "Savings - 1,000.00" splits on "-" and trims to "Savings".
        formListener?.updateFormData("sender_wallet_name", requireView().findViewById<TextInput>(R.id.myWallet).getText().split("-")[0].trim())
        formListener?.updateFormData("receiver_wallet_name", requireView().findViewById<TextInput>(R.id.transferWallet).getText().split("-")[0].trim())
        formListener?.updateFormData("transaction_description", requireView().findViewById<TextInput>(R.id.description).text)
        formListener?.updateFormData("amount", requireView().findViewById<TextInput>(R.id.amount).text)
        formListener?.updateFormData("transaction_type", TransactionType.WALLET_TO_WALLET_TRANSFER.toKey())

        // The transfer fields are already recorded, but the parent's check still decides whether
        // the form moves on.
        return super.isGoodToGo()
    }
}
