/*
 * Handles the server's JSON reply to a quote approval request. On a good reply it copies the
 * quotation with the current date, the inbox quote type and a state chosen by wallet type, then
 * posts that copy with QuoteUtils.postUpdateQuotation. The callback it passes refreshes the
 * fragment's list, sets a "wallet_updated" flag and shows a success message. On a bad reply it
 * toasts the server's "message" field.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig

import java.util.Date

import org.json.JSONObject

/**
 * The wallet decides which state the quote moves to; url and body are used only on a bad reply,
 * where they are passed to Utils.doNothing.
 */
class LoanApprovalResponseListener constructor(var fragment: QuotesFragment,
                                               var wallet: WalletModel,
                                               private var quote: Quotation,
                                               private var amount: CurrencyQuantity,
                                               var url: String, var body: JSONObject?) : Response.Listener<JSONObject>{
    override fun onResponse(response: JSONObject?) {
            // The request has ended either way, so the progress indicator is hidden before the
            // reply is checked.
            fragment.hideProgress()
             Log.e("", "Login Response: $response")
        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, fragment.myActivity() as Context)) {
            // Only a DOWNPAYMENT_FOR_LOAN_TYPE_A wallet marks the quote paid. Any other wallet
            // type leaves it pending loan review.
            var dpWallet = wallet.type == WalletType.DOWNPAYMENT_FOR_LOAN_TYPE_A
            val q: Quotation = if (dpWallet) {
                quote.copy(date = Date(System.currentTimeMillis()), type = InboxAdapter.TYPE_QUOTE, state = QuotationState.STATUS_PAID)
            } else {
                quote.copy(date = Date(System.currentTimeMillis()), type = InboxAdapter.TYPE_QUOTE, state = QuotationState.STATUS_PENDING_LOAN_REVIEW)
            }

            // The list update, the flag and the dialog run inside this callback, so they wait for
            // the second request. The fragment's showProgress and hideProgress are passed in to
            // cover that request.
            QuoteUtils.postUpdateQuotation(fragment.myActivity() as Activity, q, { _ ->
                fragment.adapter.change(q)
                // If settings or edit() is null, the safe calls skip the write.
                fragment.settings.edit()?.putBoolean("wallet_updated", true)?.apply()
                if (dpWallet) {
                    // The text uses the hardware name from the original quote and the approved
                    // amount.
                    fragment.onSuccess(fragment.getString(R.string.order_quote_approved), fragment.getString(R.string.approve_msg_quote_escrow, quote.hardware, amount.prettyString()),
                            fragment.getString(R.string.chat_with_supplier), quote, fragment.getString(R.string.message_supplier_coordinate_delivery))
                } else {
                    fragment.onSuccess(fragment.getString(R.string.loan_review_title), fragment.getString(R.string.loan_sent_for_review_by_funder, quote.hardware, CurrencyQuantity.prettyString(amount)),
                            fragment.getString(R.string.chat_with_supplier), quote, fragment.getString(R.string.message_customer_to_ask_questions))
                }
            }, fragment::showProgress, fragment::hideProgress)

        } else {
            Utils.doNothing(response, url, body)
            // The server's "message" field becomes the toast text.
            val msg = Utils.getString(response, "message")
            Utils.toast(fragment.myActivity() as Context, msg)
        }
    }
}
