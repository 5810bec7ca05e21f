/*
 * Shows an insurance offering's pricing options as a single list that the user picks from, as one
 * step of a larger form driven by formListener. ViewCreated builds the list from offering.pricing,
 * or skips the step or shows an empty state. onResume re-selects a pricing already saved in the
 * form payload. isGoodToGo writes the current pick back under the same "insurance_pricing" key.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.Adapters.GridSelectionAdapter
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.insurance_module.models.InsuranceOffering
import global.ibuild.modules.insurance_module.models.InsurancePricing
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.math.BigDecimal

class InsurancePricingFragment : FormFragment() {

    /**
     * Set only through newInstance; when it was never set, ViewCreated asks the form to skip one
     * step.
     */
    internal lateinit var offering: InsuranceOffering
    private lateinit var pricingAdapter: GridSelectionAdapter
    private val session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_insurance_pricing, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        //Skip this step when no offering was supplied
        if (!this::offering.isInitialized) { formListener?.skipSteps(1); return }

        // The check is on coverages, not on pricing; in this case the empty state is shown and
        // pricingAdapter is never created.
        if (offering.coverages.isEmpty()) return showEmptyState()

        // Rows are sorted by ascending duration, and each title joins the pricing name and cost
        // through args_dash_args. A null groupCost shows as zero. The cost goes through the
        // Double's string, so 0.1 becomes BigDecimal "0.1" rather than its long binary expansion.
        val pricingList = offering.pricing
            .sortedBy { it.duration }
            .map { GridSelection(title = getString(R.string.args_dash_args, it.getName(myActivity()), CurrencyQuantity(BigDecimal((it.groupCost ?: 0.0).toString()), session.currentUserCurrency).prettyString()), value = it, id = it.id?.`val`()) }

        // Any change in selection enables the form's next action.
        pricingAdapter = GridSelectionAdapter(
            myActivity(),
            pricingList,
            true,
            GridSelectionAdapter.ItemLayout.Simple,
            selectionChange = { formListener?.enableNext() }
        )

        requireView().findViewById<RecyclerView>(R.id.recycler).run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(myActivity())
            adapter = pricingAdapter
        }
    }

    /**
     * Replaces the list with the empty layout, which holds the fetch-error message and the
     * insurance icon.
     */
    private fun showEmptyState() {
        requireView().findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.error_fetching_insurance)
        requireView().findViewById<ImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_browse_insurance_products)
        hideViews(requireView().findViewById<RecyclerView>(R.id.recycler))
        showViews(requireView().findViewById<View>(R.id.emptyLayout))
    }

    override fun onResume() {
        super.onResume()

        //Restore previously selected pricing
        (formListener?.getPayloadValue("insurance_pricing") as? InsurancePricing)?.also { pricing ->
            pricingAdapter.selection.clear()
            // Clearing first leaves exactly one selected entry, built with the same title, value
            // and id as the rows made in ViewCreated.
            pricingAdapter.selection.add(GridSelection(title = getString(R.string.args_dash_args, pricing.getName(myActivity()), CurrencyQuantity(BigDecimal((pricing.groupCost ?: 0.0).toString()), session.currentUserCurrency).prettyString()), value = pricing, id = pricing.id?.`val`()))
            pricingAdapter.notifyDataSetChanged()

            formListener?.enableNext()
            // When a saved pricing is restored, the next action is relabelled with the update
            // text.
            formListener?.updateNextText(getString(R.string.update))
        }
    }

    override fun isGoodToGo(): Boolean {
        // Saves the first selected pricing, or null when nothing is selected, under the key that
        // onResume reads back.
        formListener?.updateFormData("insurance_pricing", pricingAdapter.selection.firstOrNull()?.value as? InsurancePricing)
        return super.isGoodToGo()
    }

    companion object {
        fun newInstance(
            offering: InsuranceOffering
        ): InsurancePricingFragment {
            // The offering is assigned as a plain field after construction, not through an
            // arguments Bundle.
            return InsurancePricingFragment().apply {
                this.offering = offering
            }
        }
    }
}
