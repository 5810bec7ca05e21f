/*
 * Loads one quotation by the id stored in the fragment arguments and fills the screen once the
 * response arrives. The bill rows become GridSelection items shown in a list. The total is the
 * server's value when one is sent; otherwise it is the sum of the row amounts. If a callback was
 * passed to newInstance, it receives the project name.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.quote_submission.QuoteBudgetAdapter
import global.ibuild.modules.main_files.forms.quote_submission.QuoteBudgetMiniAdapter
import global.ibuild.modules.projects_module.models.Quotations_Model
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

/**
 * Read-only view of one submitted quotation: status, note, dates and its bill of quotation with
 * the total. The project's name goes to the ProjectCallback once the quotation has loaded.
 */
class ViewQuoteFragment : BaseFragment() {

    interface ProjectCallback {
        fun onProjectFetched(name: String)
    }

    /**
     * Held only in memory: newInstance sets it, and the arguments bundle does not carry it.
     */
    private var callback: ProjectCallback? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_view_quote, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The layout manager is set before the load, so showQuote only has to attach an adapter.
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(myActivity())
        loadQuote()
    }

    private fun loadQuote() {
        // requireArguments throws if the fragment was not created with an arguments bundle. An
        // error without a message falls back to the generic string.
        ApiUtils.Builder(myActivity())
            .url("${AppConfig.QUOTATIONS_URL()}/${requireArguments().getString(QUOTE_ID)}")
            .get()
            .showProgress { showProgress() }
            .hideProgress { hideProgress() }
            .onError { Utils.toast(myActivity(), it ?: getString(R.string.error_encountered_please_try_again)) }
            .build { response, data ->
                if (isAlive && AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity()) && data != null)
                    // Runs only while the fragment is alive, the response is good and data is not
                    // null.
                    showQuote(Quotations_Model.fromJson(data))
            }
    }

    private fun showQuote(quote: Quotations_Model) {
        val view = requireView()
        // The callback is skipped when the quotation has no project name.
        quote.projectName?.let { callback?.onProjectFetched(it) }
        view.findViewById<TextView>(R.id.status).text = quote.quotationStatus?.localize(myActivity())
        view.findViewById<TextView>(R.id.notes).text = quote.quotationNote
        // A missing date prints "-", e.g. only a start date gives "<start> - -".
        view.findViewById<TextView>(R.id.dates).text =
            "${quote.projectAStartDate?.pretty() ?: "-"} - ${quote.projectAEndDate?.pretty() ?: "-"}"

        // One row per section or service of the bill, valued at its amount.
        val items = quote.billOfQuotations.orEmpty().map {
            // A service row takes its service name and a section row takes its section name. A
            // missing amount counts as "0".
            GridSelection(
                title = if (it.isService) it.projectServiceName else it.projectSectionName,
                iconUrl = it.imageAsset,
                value = it.amount ?: "0"
            )
        }.toMutableList()
        view.findViewById<RecyclerView>(R.id.recycler).adapter =
            QuoteBudgetMiniAdapter(items, QuoteBudgetAdapter.Type.VIEW, null)

        val currency = SessionManager.session().currentUserCurrency
        // The server's quantity wins. Otherwise the row values are summed in the user's currency,
        // e.g. "1500" and "250.50" give 1750.50. Each value must parse as a decimal.
        val total = quote.quotationValueQuantity
            ?: CurrencyQuantity(items.sumOf { it.value.toString().toBigDecimal() }, currency)
        view.findViewById<TextView>(R.id.subtotal).text = total.prettyString()
    }

    companion object {
        private const val QUOTE_ID = "quoteId"

        /**
         * The only place that sets the callback and the quote id. Without this method, loadQuote
         * has no id to read.
         */
        fun newInstance(quotationId: String, callback: ProjectCallback? = null): ViewQuoteFragment {
            val fragment = ViewQuoteFragment()
            fragment.callback = callback
            fragment.arguments = Bundle().apply { putString(QUOTE_ID, quotationId) }
            return fragment
        }
    }
}
