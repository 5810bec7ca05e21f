/*
 * Shows a dialog that offers two ways to reach a hardware item's contacts: asking for a quote, or
 * paying from the user's wallet to unlock them. new_instance stores the listener in the companion
 * object and puts the hardware id in the fragment arguments. onCreateDialog wires the two buttons,
 * and the pay button runs deductPayment. deductPayment posts a payment request and reports success
 * or a shortfall back through that listener. While the request runs, showProgress and hideProgress
 * swap the pay button with the progress bar and turn cancelling off and on.
 */
package global.ibuild.modules.fundimjanja.Dialogs

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildDialogFragmentV4
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class RequestContacts : IbuildDialogFragmentV4() {

    var pay: Button? = null
    var send_quote: Button? = null
    var progress: ProgressBar? = null

    /**
     * Read once when the fragment is constructed, and null if no user is signed in at that moment.
     */
    val uid:String? = FirebaseAuth.getInstance().uid
    val database: DatabaseReference = K.getDatabase().reference
    /**
     * Used by getHeaders in the request that deductPayment builds; deductPayment fetches its own
     * local session for the wallet lookup.
     */
    private var session: SessionManager = SessionManager.session()


    interface RequestContactsListener {
        fun onRequestQuote(hardware_id: ID.Hardware?)
        fun onContactsPaymentSuccess(hardware_id: ID.Hardware?)
        fun onInsuficientFunds(amt: CurrencyQuantity)
    }

    companion object {
        /**
         * Kept in the companion, so every instance shares it; each call to new_instance replaces
         * it, and it is not saved in the arguments bundle.
         */
        var interactor: RequestContactsListener? = null

        fun new_instance(hardware_id: ID.Hardware?, interactor: RequestContactsListener):DialogFragment {
            RequestContacts.interactor = interactor
            val fragment = RequestContacts()
            val args = Bundle()
            // Both callbacks read this back with a safe cast, so a missing or non-Hardware value
            // reaches the listener as null.
            args.putSerializable("hardware_id",  hardware_id)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialogview = this.activity?.layoutInflater?.inflate(R.layout.dialog_pay_contacts, null, false)

        val builder = AlertDialog.Builder(this.activity!!).setView(dialogview)
        val dialog = builder.create()


        send_quote = dialogview?.findViewById<Button>(R.id.send_quote)!!
        send_quote?.setOnClickListener(object : IbuildClickListener(send_quote!!.context) {
            override fun Click(v: View) {
                interactor?.onRequestQuote(arguments?.getSerializable("hardware_id") as? ID.Hardware)
                dialog.dismiss()

            }
        })


        progress = dialogview?.findViewById(com.akexorcist.googledirection.R.id.progressBar)
        pay = dialogview?.findViewById(R.id.pay)
        // The label shows the result of adding the applicable SUPPLIER_MODULE_UNLOCK charge to a
        // zero amount in the user's current currency, formatted by prettyString.
        pay?.text = getString(R.string.pay_with_args, 
                AppConfig.getAmountPlusApplicableTransactionCharge(TransactionType.SUPPLIER_MODULE_UNLOCK,  
                    CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency()), Utils.MC_LIABILITIES).prettyString())

        pay?.setOnClickListener(object : IbuildClickListener(pay!!.context) {
            override fun Click(v: View) {
                deductPayment()
            }
        })


        return dialog
    }


    fun deductPayment() {

        val session: SessionManager = SessionManager.session()
        val wallet_id = Utils.selectedWalletForContext(session, this.activity)

        val success_wallet = session.getUser().getWallets().firstOrNull { it.getId().`is`(wallet_id) }
        // If the selected wallet id matches none of the user's cached wallets, this returns early:
        // no request is sent and the progress bar is never shown.
        if(success_wallet == null)
            return

        // The base amount is zero in the chosen wallet's own currency; the failure branch adds the
        // transaction charge to it to work out what was needed.
        val toPay = CurrencyQuantity(Utils.BD_ZERO, success_wallet.getCode())

        val params = JSONObject()

        params.put("transaction_type", TransactionType.SUPPLIER_MODULE_UNLOCK.toKey())
        params.put("sender_wallet_id", wallet_id?.`val`())
        params.put("currency", toPay.getCurrency().id)
        params.put("amount", toPay.quantity)


        val url = AppConfig.PAYMENTS_URL() + "/paymenttosuppliermodule"

        // Hides the pay button and blocks cancelling; only the error listener calls hideProgress,
        // while both success-path branches dismiss the dialog.
        showProgress()
        val req = object : IbuildJsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener<JSONObject> { response ->
                showProgress()
                Log.e("", "Login Response: $response")

                // Any response this check rejects is reported as insufficient funds, and the
                // dialog is dismissed in both branches.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, this.activity)) {
                        interactor?.onContactsPaymentSuccess(arguments?.getSerializable("hardware_id") as? ID.Hardware)
                        dismiss()

                } else {
                    // The balance comes from the wallet cached in the session, not from the
                    // response. The value passed on is toPay plus its transaction charge, minus that balance.
                    val availableBalance = success_wallet.getAvailableBalanceQuantity()
                    val required = AppConfig.getAmountPlusApplicableTransactionCharge(TransactionType.SUPPLIER_MODULE_UNLOCK,
                            toPay, Utils.MC_LIABILITIES)
                    // For example, if 105 is required and the cached balance is 30, the listener
                    // receives 75.
                    interactor?.onInsuficientFunds(Utils.subtract(required, availableBalance))
                    dismiss()
                }

            }, Response.ErrorListener { error ->
                hideProgress()
                // An error only shows a toast and restores the button, so the dialog stays open
                // for another attempt.
                Utils.toastException(this.activity, error)
        }) {

            override fun getHeaders(): Map<String, String> {
                // The qualified this is needed because a bare this inside the anonymous object
                // would be the request, not the fragment.
                return AppConfig.getHeadersForJsonUSER(session, this@RequestContacts.activity)
            }
        }
        // The first argument is the initial timeout in milliseconds; the retry count and backoff
        // multiplier keep Volley's defaults.
        req.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)


        AppController.getInstance().addToRequestQueue(req, "supplier_subscribe")

    }

    private fun showProgress() {
        // While this is off, back press and outside touches cannot dismiss the dialog before a
        // callback arrives.
        setCancelable(false)
        pay?.visibility = View.GONE
        progress?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        setCancelable(true)
        progress?.visibility = View.GONE
        pay?.visibility = View.VISIBLE
    }


    fun toast(msg: String) {
        Utils.toast(this.activity, msg)
    }

}
