/*
 * Success handler for a quotation update. It stores the new Quotation on the activity, refreshes
 * its button and flags wallet_updated in settings. It then shows a success message whose title,
 * text and follow-up prompt depend on dpWallet. The JSONObject reply itself is not read.
 */
package global.ibuild.modules.fundimjanja.Activities

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import org.json.JSONObject

internal class LoanApprovalSuccessCallback(
    private val activity: QuoteActivity,
    private val reply: Quotation,
    private val dpWallet: Boolean,
    private val amount: CurrencyQuantity

) : (JSONObject) -> Unit {
    override fun invoke(res: JSONObject) { // stuff that updates ui
        // Set first so the quote!! reads below use the new reply rather than the previous quote.
        activity.quote = reply
        activity.initButton()
        // Skipped silently when settings is null, and apply writes the flag asynchronously.
        activity.settings?.edit()?.putBoolean("wallet_updated",true)?.apply()

        // When true, shows escrow-approval text with the hardware and amount. When false, shows
        // sent-for-review-by-funder text.
        if(dpWallet) {  
            activity.onSuccess(activity.getString(R.string.order_quote_approved),
                activity.getString(
                    R.string.approve_msg_quote_escrow,
                    activity.quote!!.hardware,
                    amount.prettyString()
                ),
                activity.getString(R.string.chat_with_supplier),
                activity.quote!!, activity.getString(R.string.message_supplier_coordinate_delivery))

        }else{
            activity.onSuccess(
                activity.getString(R.string.loan_review_title),
                activity.getString(R.string.loan_sent_for_review_by_funder,
                    activity.quote!!.hardware!!,
                    CurrencyQuantity.prettyString(amount)

                ),
                activity.getString(R.string.chat_with_supplier),
                activity.quote!!
                , activity.getString(R.string.message_customer_to_ask_questions))

        }

    }
}
