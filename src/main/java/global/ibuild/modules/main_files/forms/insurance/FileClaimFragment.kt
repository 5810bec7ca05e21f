/*
 * Collects a claim for one purchased policy: a claim type picked from the policy's coverages in a
 * bottom spinner, a description and an amount. Every non-null field change re-runs checkCanSubmit,
 * which enables the host's next button once all three inputs are valid. When isGoodToGo is called,
 * the fragment writes user, policy, coverage, amount, currency and description into the form data
 * through formListener. It also adds the coverage title under "name" for the confirmation text.
 * The policy is set by newInstance and must exist before the picker or submission runs.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.insurance_module.models.InsurancePurchase
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.forms.MultiBottomSpinner
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class FileClaimFragment : FormFragment() {
    /**
     * Latest choice from the coverage picker; isGoodToGo reads its first entry for the coverage
     * id, name and currency.
     */
    private var selectedCoverage: List<GridSelection> = emptyList<GridSelection>()
    private val session: SessionManager = SessionManager.session()
    private lateinit var policy: InsurancePurchase

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_file_claim, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Amount
        requireView().findViewById<TextInput>(R.id.amount).setHint(getString(R.string.enter_amount_to_claim,
                Utils.getCurrencyQuantity(BigDecimal.valueOf(500), session.currentUserCurrency).prettyString()))

        // Re-check whether the form can be submitted whenever a field changes
        requireView().findViewById<TextInput>(R.id.claimType).onData =
                { s -> if (s != null) checkCanSubmit() }
        requireView().findViewById<TextInput>(R.id.description).onData =
                { s -> if (s != null) checkCanSubmit() }
        requireView().findViewById<TextInput>(R.id.amount).onData =
                { s -> if (s != null) checkCanSubmit() }

        // Bottom spinners
        Utils.setOnClickListener(requireView().findViewById<TextInput>(R.id.claimType),
                View.OnClickListener { showCoverages() })
    }


    private fun showCoverages() {
        // Each coverage becomes a GridSelection built from its name, drawable, currency and id
        // value; a policy with no coverages yields an empty picker.
        val list: MutableList<GridSelection> = policy.coverage.map {
            GridSelection(null,
                    it.name,
                    it.drawable,
                    false,
                    it.currency,
                    false,
                    it.id?.`val`())
        }.toMutableList()

        // On selection the whole list is kept, and the first entry's title fills the claim type
        // field.
        MultiBottomSpinner.newInstance(list,
                selectedCoverage,
                getString(R.string.select_one_of_claim_types),
                true) { it ->
            selectedCoverage = it
            requireView().findViewById<TextInput>(R.id.claimType).text = it[0].title
        }.show(childFragmentManager, "insurance")
    }

    /**
     * This only ever enables the next button and never disables it, so a field that later turns
     * invalid is caught by isGoodToGo.
     */
    private fun checkCanSubmit() {
        if (requireView().findViewById<TextInput>(R.id.claimType).valid() &&
                requireView().findViewById<TextInput>(R.id.description).valid() &&
                requireView().findViewById<TextInput>(R.id.amount).valid() ) {
            formListener?.enableNext()
        }
    }

    /**
     * Checks the three fields again; on failure it shows a toast and returns false without writing
     * any form data.
     */
    override fun isGoodToGo(): Boolean {
        if (requireView().findViewById<TextInput>(R.id.claimType).valid() &&
                requireView().findViewById<TextInput>(R.id.description).valid() &&
                requireView().findViewById<TextInput>(R.id.amount).valid() ) {
            // "name" is consumed and then removed by FileClaimActivity before the payload is
            // posted.
            formListener?.updateFormData("user_id", session.user.uuid.`val`())
            formListener?.updateFormData("insurance_coverage_id",
                    selectedCoverage.first().id)
            formListener?.updateFormData("name",
                    selectedCoverage.first().title)
            formListener?.updateFormData("purchased_insurance_id", policy.id?.`val`())
            formListener?.updateFormData("amount",
                    requireView().findViewById<TextInput>(R.id.amount).text)
            formListener?.updateFormData("currency",
                    selectedCoverage.first().value)
            formListener?.updateFormData("description",
                    requireView().findViewById<TextInput>(R.id.description).text)

            return super.isGoodToGo()
        }

        Utils.toast(myActivity(), getString(R.string.kindly_fill_details))
        return false
    }

    companion object {
        /**
         * Assigns the lateinit policy directly on the new instance.
         */
        fun newInstance(policy: InsurancePurchase) = FileClaimFragment().apply { this.policy =
                policy }
    }
}
