/*
 * Dialog click handler that rejects a quotation: it posts a copy in the rejected state and, once
 * the update reports a result, updates the fragment's list and navigation.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity
import android.content.DialogInterface

import androidx.navigation.Navigation

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.POJOs.Quotation

internal class ReactionClickListener(private val self: QuotesFragment, private val quote: Quotation) :
        DialogInterface.OnClickListener {

    /**
     * which is not checked, so every button this listener is attached to triggers the rejection.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

        // Only the copy is sent, and quote itself is left unchanged; just its id is used
        // afterwards.
        QuoteUtils.postUpdateQuotation(
            self.myActivity(),
            quote.copy(state = QuotationState.STATUS_REJECTED, type = InboxAdapter.TYPE_QUOTE),
            {
                // Remove the rejected quote from the list and leave the single-quote view if one was open
                quote.id?.let { self.adapter.removeQuotation(it) }
                if (self.quote_id != null) {
                    try {
                        Navigation.findNavController(self.myActivity() as Activity, R.id.navHostFragment).navigateUp()
                    } catch (e: Exception) {
                        // A navigation failure is reported along with the quote and then
                        // swallowed, so the removal done above stays in place.
                        ExceptionHandler.handleAndContinue(e, quote)
                    }
                }
            },
            showProgress = self::showProgress,
            dismissProgress = self::hideProgress
        )
    }

}
