/*
 * Shows one insurance claim: its description, a status badge coloured by status, the amount in the
 * user's currency, the creation date, and the coverage list of the related purchase. Claim and
 * purchase are read lazily from the fragment arguments, so the first read happens in ViewCreated.
 * The view is inflated in CreateView, and ViewCreated then fills it in one pass.
 */
package global.ibuild.modules.insurance_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.InsuranceStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.insurance_module.adapters.InsuranceCoveragesAdapter
import global.ibuild.modules.insurance_module.models.InsuranceClaim
import global.ibuild.modules.insurance_module.models.InsurancePurchase
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_insurance_claim_details.*

import java.math.BigDecimal

/**
 * Must be built through newInstance. ViewCreated reads claim and purchase from the arguments it
 * sets, so a fragment the system restores (rotation, process restore) still has them.
 */
class InsuranceClaimDetailsFragment : BaseFragment() {
    /**
     * Taken when the fragment is constructed; it supplies the currency for the amount and is
     * handed on to the coverage adapter.
     */
    private val session: SessionManager = SessionManager.session()
    /**
     * requireArguments throws if there are no arguments, and a missing key gives null, which this
     * cast to a non-null type rejects on first access.
     */
    private val claim by lazy { requireArguments().getSerializable("claim") as InsuranceClaim }
    private val purchase by lazy { requireArguments().getSerializable("purchase") as InsurancePurchase }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_insurance_claim_details, container,
            false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The total and subtotal views in this layout are not used for a claim.
        hideViews(total, subtotal)

        description.text = claim.description

        // REJECTED is red and APPROVED is green; every other status, null included, gets the blue
        // style.
        if (claim.status == InsuranceStatus.REJECTED) {
            status.background = ContextCompat.getDrawable(myActivity(), R.drawable.btn_red_wire)
            status.setTextColor(ContextCompat.getColor(myActivity(), R.color.red_clock_out))
        } else if (claim.status == InsuranceStatus.APPROVED) {
            status.background = ContextCompat.getDrawable(myActivity(), R.drawable.btn_green_wire)
            status.setTextColor(ContextCompat.getColor(myActivity(), R.color.color_green))
        } else {
            status.background =
                ContextCompat.getDrawable(myActivity(), R.drawable.btn_active_wire_normal)
            status.setTextColor(ContextCompat.getColor(myActivity(), R.color.color_ibuild_blue))
        }

        // A null status gives null text, so the badge is left blank.
        status.text = claim.status?.localize(myActivity())

        // A missing amount counts as 0.0. Going through the double's string keeps its short
        // decimal form, so 0.1 becomes exactly 0.1 rather than the long binary expansion that
        // BigDecimal(Double) would give.
        amount.setDescription(CurrencyQuantity.prettyString(
            BigDecimal((claim.amount ?: 0.0).toString()), session.currentUserCurrency))
        date.setDescription(
            Utils.prettyPrintDateTime(claim.createdAt, Utils.PrettyDateType.COMPACT))

        title.text = getString(R.string.coverage_details, purchase.insuranceOfferingName)
        recycler.run {
            setHasFixedSize(true)
            // setPadding takes raw pixels, so these values do not scale with screen density.
            setPadding(10, 10, 10, 10)
            layoutManager = IBuildLinearLayoutManager(myActivity())
            // Uses the same PURCHASE view type as the rows of the purchases list, with the
            // purchase's coverage, not the claim's.
            adapter = InsuranceCoveragesAdapter(session, purchase.coverage, InsuranceCoveragesAdapter.ViewType.PURCHASE)
        }
    }

    companion object {
        /**
         * The values go into the arguments, so this is the only way they get set.
         */
        fun newInstance(claim: InsuranceClaim, purchase: InsurancePurchase) = InsuranceClaimDetailsFragment().apply {
            // These keys must match the ones the lazy claim and purchase properties read.
            arguments = Bundle().apply {
                putSerializable("claim", claim)
                putSerializable("purchase", purchase)
            }
        }
    }
}
