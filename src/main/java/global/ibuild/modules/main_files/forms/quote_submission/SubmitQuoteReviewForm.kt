/*
 * Shows a read-only summary of the quote being submitted: notes, the expected date range, every
 * material and service budget line, their subtotal and any attached documents. All data is pulled
 * from the form listener's payload and from the hosting SubmitQuoteActivity, and it is rebuilt
 * every time the fragment resumes. Budget lines are shown through QuoteBudgetMiniAdapter in REVIEW
 * mode with no update listener.
 */
package global.ibuild.modules.main_files.forms.quote_submission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_submit_quote_review_form.view.*

class SubmitQuoteReviewForm: FormFragment() {

    private val currency: Currency = SessionManager.session().currentUserCurrency

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_submit_quote_review_form, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Next is enabled without any check on this step.
        formListener?.enableNext()

        requireView().notes.setText(formListener?.getPayloadValue("description"))

        val startDate = Utils.getDate(formListener?.getPayload(), "expected_start_date")
        val endDate = Utils.getDate(formListener?.getPayload(), "expected_end_date")
        requireView().dates.setText("${startDate.pretty()} to ${endDate.pretty()}")

        // The as? casts yield null if a payload value is missing or is not a List, and such a null
        // is treated as an empty group. Element types are not checked at runtime.
        val materials: List<GridSelection>? = formListener?.getPayloadValue("sections") as? List<GridSelection>
        val services: List<GridSelection>? = formListener?.getPayloadValue("services") as? List<GridSelection>
        // Materials are added first and services after them, so rows appear in that order.
        val budgetList = mutableListOf<GridSelection>().also {
            if (!(materials.isNullOrEmpty())) {
                it.addAll(materials)
            }
            if (!(services.isNullOrEmpty())) {
                it.addAll(services)
            }
        }

        val adapter = QuoteBudgetMiniAdapter(budgetList, QuoteBudgetAdapter.Type.REVIEW, null)
        requireView().recycler.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(myActivity())
            this.adapter = adapter
        }

        // Lines with a null value are skipped and the rest are parsed as Double and added. For
        // example, 1200 and 350.5 give 1550.5, which is then converted to a BigDecimal for
        // currency formatting.
        val subtotal = budgetList.filter { it.value != null }.map { it.value?.toString()?.toDouble() }.sumByDouble { it!! }
        val quantity = CurrencyQuantity(subtotal.toString().toBigDecimal(), currency)
        requireView().subtotal.text = quantity.prettyString()

        // This cast throws if the fragment is hosted by any other activity. A null document list
        // leaves the documents section as inflated.
        val activity = myActivity() as SubmitQuoteActivity
        activity.getAddedDocuments()?.let {
            requireView().documentTitle.text = getString(R.string.documents_args, it.size.toString())
            requireView().documentsRecycler.setHasFixedSize(true)
            // onResume runs on every return to the fragment, so the spacing decoration is added
            // only the first time to stop gaps from stacking.
            if (requireView().documentsRecycler.itemDecorationCount == 0) {
                requireView().documentsRecycler.addItemDecoration(SpacesItemDecoration(8))
            }
            requireView().documentsRecycler.apply {
                // The adapter is replaced on each resume with a copy of the current documents. Its
                // callback starts a download of the given file through ProjectUtils.
                this.adapter = MediaAdapter(myActivity(), it.toMutableList(), MediaAdapter.DOCUMENT_VIEW, true) { file ->
                    ProjectUtils.InitializeFileDownload(file, myActivity())
                }.also {
                    it.notifyDataSetChanged()
                }
            }
        }
    }

}
