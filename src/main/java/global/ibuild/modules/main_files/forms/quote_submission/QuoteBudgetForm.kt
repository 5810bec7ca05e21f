/*
 * Hosts one budget step of the quote form: an editable list of sections or services shown through
 * QuoteBudgetMiniAdapter in EDIT mode, with a subtotal beneath. Each edit the nested adapter
 * reports is copied into updatedSections and totalled. Once every entry has a value, the list is
 * written into the shared form payload and Next is enabled; otherwise Next is disabled. On resume
 * the subtotal is rebuilt from whatever the payload already holds. newInstance supplies both the
 * list and the Type that picks the payload key.
 */
package global.ibuild.modules.main_files.forms.quote_submission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class QuoteBudgetForm : FormFragment() {
    /**
     * Read once from the session when the fragment is constructed and used for every subtotal.
     */
    private val currency: Currency

    private var sections: List<GridSelection> = emptyList()
    /**
     * newInstance sets it to the given sections, so isGoodToGo() holds only once each has a value.
     */
    private var updatedSections: List<GridSelection> = ArrayList()
    /**
     * Set only by newInstance. onResume and the update listener read it, so an instance made any
     * other way throws when these run; one the system restores removes itself in onCreate.
     */
    private lateinit var type: Type

    init {
        val session = SessionManager.session()
        currency = session.currentUserCurrency
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost what newInstance set.
        // It is removed, and SubmitQuoteActivity adds a new one once the tender loads again.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_submit_quote_budget, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        requireView().findViewById<iBUILDTextView>(R.id.title).let {
            it.text = myActivity().getString(R.string.estimate)
        }

        requireView().findViewById<TextView>(R.id.total).let {
            it.text = myActivity().getString(R.string.total)
        }
        // The nested adapter gets its own mutable copy of the starting list and reports each
        // change back through the listener below.
        val adapter = QuoteBudgetMiniAdapter(
            sections.toMutableList(), QuoteBudgetAdapter.Type.EDIT, object : QuoteBudgetAdapter.OnBudgetUpdatedListener {
                override fun onBudgetUpdated(sections: List<GridSelection>) {
                    updatedSections = sections.toMutableList()
                    setTotalAmount(updatedSections)
                    if (sections.all { it.value != null }) {
                        formListener?.enableNext()

                        // Type picks the payload key, so SECTIONS and SERVICES pages store their
                        // lists separately; the payload is only written when the list is complete.
                        if (type == Type.SECTIONS) formListener?.updateFormData("sections", updatedSections)
                        else formListener?.updateFormData("services", updatedSections)
                    }
                    else formListener?.disableNext()
                }
            }
        )

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).let {
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(myActivity())
            it.adapter = adapter
        }
    }

    /**
     * Same sum as QuoteBudgetAdapter: null values are left out, so a list holding 500, null and
     * 200 shows 700 even though Next stays disabled.
     */
    private fun setTotalAmount(sections: List<GridSelection>) {
        val subtotal = sections.filter { it.value != null }.sumOf { it.value.toString().toDouble() }
        requireView().findViewById<TextView>(R.id.subtotal).let {
            it.text = CurrencyQuantity(BigDecimal(subtotal.toString()), currency).prettyString()
        }
    }

    override fun onResume() {
        super.onResume()
        // The payload value under the type's key is what the update listener stored, so coming
        // back to this page shows the saved subtotal; an empty list leaves the text as it was.
        if (type == Type.SECTIONS && formListener?.getPayload()?.has("sections")!!) {
            val list: List<GridSelection> = formListener?.getPayloadValue("sections") as List<GridSelection>
            if (list.isNotEmpty()) setTotalAmount(list)
        }

        if (type == Type.SERVICES && formListener?.getPayload()?.has("services")!!) {
            val list: List<GridSelection> = formListener?.getPayloadValue("services") as List<GridSelection>
            if (list.isNotEmpty()) setTotalAmount(list)
        }

        // Next is only enabled here; an incomplete list leaves the button as it is.
        if (isGoodToGo()) formListener?.enableNext()
    }

    /**
     * True for an empty list as well, since all() holds when there are no elements.
     */
    override fun isGoodToGo() = updatedSections.all { it.value != null }

    companion object {
        fun newInstance(sections: List<GridSelection>, type: Type) =
            QuoteBudgetForm().apply {
                this.sections = sections
                this.updatedSections = sections
                this.type = type
            }
    }

    enum class Type {
        SECTIONS,
        SERVICES
    }
}
