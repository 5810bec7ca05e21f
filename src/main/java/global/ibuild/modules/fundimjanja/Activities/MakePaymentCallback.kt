/*
 * Handles a payment amount by hiding progress and, if a quote is loaded, posting a paid copy
 * stamped with the current time through QuoteUtils.postUpdateQuotation. On success the copy
 * becomes activity.quote, the button is refreshed, and an alert offers a share dialog. An
 * escrow-approval message built from activity.amountCq also follows. The post is given the
 * activity's showProgress and hideProgress, so it drives the indicator while the update runs.
 */
package global.ibuild.modules.fundimjanja.Activities

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.Dialogs.ShareDialog
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import java.util.Date
import org.json.JSONObject

internal class MakePaymentCallback(private val activity: QuoteActivity): (CurrencyQuantity) -> Unit {
    override fun invoke(amount: CurrencyQuantity) { 
        activity.hideProgress()
        // With no quote loaded, only the progress indicator is hidden.
        activity.quote?.let {   
            // copy keeps every other field, and the activity's old quote stays until the success
            // callback replaces it.
            val reply = it.copy(date = Date(System.currentTimeMillis()), type = InboxAdapter.TYPE_QUOTE, state = QuotationState.STATUS_PAID)

            QuoteUtils.postUpdateQuotation(activity, reply,

                { _: JSONObject ->  // stuff that updates ui
                    activity.quote = reply
                    activity.initButton()

                    // The share dialog opens only from the alert's dismissal callback.
                    activity.alert(activity.getString(R.string.transaction_successful),activity.getString(R.string.your_goods_will_be_delivered_in_)){ ShareDialog().show(activity.supportFragmentManager, "")}

                    // start a new message to the supplier
                    activity.onSuccess(activity.getString(R.string.order_quote_approved), activity.getString(R.string.approve_msg_quote_escrow,activity.quote!!.hardware,

                        CurrencyQuantity.prettyString(activity.amountCq)), activity.getString(R.string.chat_with_supplier), activity.quote!!,activity.getString(R.string.message_supplier_coordinate_delivery))

                }, activity::showProgress, activity::hideProgress)

            // Runs after postUpdateQuotation returns, whether or not its success callback fires.
            activity.settings?.edit()?.putBoolean("wallet_updated",true)?.apply()
        }
    }

}
