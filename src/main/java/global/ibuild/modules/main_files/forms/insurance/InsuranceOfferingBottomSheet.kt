/*
 * Shows one insurance offering in a bottom sheet: its name, its monthly and annual group price
 * formatted in the session user's currency, and a horizontal list of its coverages. The offering
 * is handed in only through newInstance, which sets a plain field rather than fragment arguments.
 * onViewCreated therefore closes the sheet when that field was never set, before initData reads
 * it.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Commoners.BaseBottomSheetDialog
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.insurance_module.adapters.InsuranceCoveragesAdapter
import global.ibuild.modules.insurance_module.models.InsuranceOffering
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class InsuranceOfferingBottomSheet : BaseBottomSheetDialog() {

    /**
     * Supplies the currency used to format both prices and is also passed to the coverages
     * adapter.
     */
    private val session = SessionManager.session()

    private lateinit var offering: InsuranceOffering

    companion object {
        fun newInstance(offering: InsuranceOffering): InsuranceOfferingBottomSheet {
            return InsuranceOfferingBottomSheet().also { it.offering = offering }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_insurance_offering, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A sheet that the framework rebuilds through the no-argument constructor never receives
        // an offering, so it closes here instead of failing on the lateinit read.
        if (!::offering.isInitialized) {
            dismiss()
            return
        }

        Utils.setOnClickListener(requireView().findViewById(R.id.close)) { dismiss() }

        initData()
    }

    private fun initData() {
        requireView().findViewById<View>(R.id.details).findViewById<TextView>(R.id.name).text = offering.name

        // Pricing durations are in months: 1 is the monthly plan, 12 the annual one
        val pricingMonthly = (offering.pricing.find { it.duration == 1 }?.groupCost ?: 0.0).toString()
        // The double goes through its string form, so BigDecimal receives the printed value: a
        // groupCost of 1500.5 becomes "1500.5" and then exactly 1500.5. A plan with no pricing of
        // that duration shows as 0.0.
        val formattedMonthly = CurrencyQuantity(BigDecimal(pricingMonthly), session.currentUserCurrency).prettyString()
        val pricingAnnual = (offering.pricing.find { it.duration == 12 }?.groupCost ?: 0.0).toString()
        val formattedAnnual = CurrencyQuantity(BigDecimal(pricingAnnual), session.currentUserCurrency).prettyString()

        // Each formatted amount is placed into its per-month or per-year string resource; with no
        // attached activity the text is set to null.
        requireView().findViewById<View>(R.id.details).findViewById<TextView>(R.id.monthly).text = activity?.getString(R.string.per_month, formattedMonthly)
        requireView().findViewById<View>(R.id.details).findViewById<TextView>(R.id.annual).text = activity?.getString(R.string.per_year, formattedAnnual)

        val coveragesRecycler = requireView().findViewById<View>(R.id.details).findViewById<IbuildRecyclerView>(R.id.recycler)

        coveragesRecycler.setHasFixedSize(true)
        coveragesRecycler.addItemDecoration(MyDividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL, 10))
        // Coverages scroll sideways in the order of the offering's coverages list, which the
        // adapter renders in its OFFERING view type.
        coveragesRecycler.layoutManager = IBuildLinearLayoutManager(coveragesRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        coveragesRecycler.adapter = InsuranceCoveragesAdapter(session, offering.coverages, InsuranceCoveragesAdapter.ViewType.OFFERING)
    }
}
