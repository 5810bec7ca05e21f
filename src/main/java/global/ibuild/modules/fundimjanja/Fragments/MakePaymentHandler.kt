/*
 * Finishes a payment for one supplier quotation. When invoked, it hides progress, finds the
 * quotation by id in the fragment's adapter and posts a copy marked paid. Once that update reports
 * a result, it shows an alert, reports success using the amount given at construction, and swaps
 * the new copy into the adapter. It also flags the wallet as updated in the fragment's settings.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.Dialogs.ShareDialog
import global.ibuild.modules.shared_files.ID

import java.util.Date

 /**
  * Implemented as a function type, so an instance can be passed wherever a (CurrencyQuantity) ->
  * Unit callback is expected.
  */
 internal class MakePaymentHandler(private val self: QuotesFragment, private val itemId: ID.SupplierQuotation, private val amount_cq: CurrencyQuantity) : ((CurrencyQuantity) -> Unit) {

    override fun invoke(amountPaid: CurrencyQuantity) {
        self.hideProgress()
        // Approve payment...
        val quote = self.adapter.quotes.firstOrNull { it.id == itemId }
        // When no quotation in the adapter matches itemId, only the progress indicator is hidden.
        if (quote != null) {
            val newQuote = quote.copy(
                date = Date(System.currentTimeMillis()),
                type = InboxAdapter.TYPE_QUOTE,
                state = QuotationState.STATUS_PAID
            )

            QuoteUtils.postUpdateQuotation(self.myActivity() as Activity, newQuote, onResult = {
                self.alert(
                    self.getString(R.string.transaction_successful),
                    self.getString(R.string.your_goods_will_be_delivered_in_)
                ) {
                    ShareDialog().show(
                        self.childFragmentManager, ""
                    )
                }
                self.onSuccess(
                    self.getString(R.string.order_quote_approved), self.getString(
                        R.string.approve_msg_quote_escrow,
                        quote.hardware,
                        CurrencyQuantity.prettyString(amount_cq)
                    ),
                    self.getString(R.string.chat_with_supplier), quote, self.getString(R.string.message_supplier_coordinate_delivery)
                )

                self.adapter.change(newQuote)
            }, showProgress = self::showProgress, dismissProgress = self::hideProgress)
            // This sits outside onResult, so it is written whenever a match was found. If settings
            // is null, the safe calls skip the write.
            self.settings.edit()?.putBoolean("wallet_updated", true)?.apply()
        }

    }

}
