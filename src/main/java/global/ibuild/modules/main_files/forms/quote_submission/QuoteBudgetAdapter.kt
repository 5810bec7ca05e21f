/*
 * Shows a quote's budget as a single table row whose body is a nested vertical list driven by
 * QuoteBudgetMiniAdapter, reusing MilestoneBudgetAdapter's holder and the shared table layout. The
 * nested adapter reports every edit through OnBudgetUpdatedListener. This adapter then keeps the
 * latest list, rewrites the subtotal from it and tells the optional canShowNext callback whether
 * every section now has a value. Type is passed on to the nested adapter and also decides whether
 * a subtotal is drawn at bind time.
 */
package global.ibuild.modules.main_files.forms.quote_submission

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneBudgetAdapter
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class QuoteBudgetAdapter(
    private val sections: List<GridSelection>,
    private val type: Type,
    private val canShowNext: ((Boolean) -> Unit)? = null
) : RecyclerView.Adapter<MilestoneBudgetAdapter.Holder>() {

    private val session = SessionManager.session()
    private val currency = session.currentUserCurrency
    /**
     * Starts as the constructor list and is replaced by each update, so the subtotal follows the
     * latest edits.
     */
    private var itemSections: List<GridSelection> = sections

    override fun onBindViewHolder(holder: MilestoneBudgetAdapter.Holder, position: Int) {
        val context = holder.itemView.context

        // Only REVIEW fills the subtotal at bind time; for EDIT and VIEW it stays as inflated
        // until the first update arrives.
        if (type == Type.REVIEW) holder.itemView.findViewById<TextView>(R.id.subtotal)
            .also { setTotalAmount(it) }

        val adapter = QuoteBudgetMiniAdapter(
            sections.toMutableList(), type, object : OnBudgetUpdatedListener {
                override fun onBudgetUpdated(sections: List<GridSelection>) {
                    itemSections = sections
                    setTotalAmount(holder.itemView.findViewById(R.id.subtotal))
                    canShowNext?.invoke(sections.all { it.value != null })
                }
            }
        )

        holder.itemView.findViewById<iBUILDTextView>(R.id.title).let {
            it.text = context.getString(R.string.estimate)
        }

        holder.itemView.findViewById<TextView>(R.id.total).let {
            it.text = context.getString(R.string.total)
        }
        val recycler = holder.recycler

        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = adapter
    }

    override fun getItemCount() = 1

    private fun setTotalAmount(view: TextView) {
        // Null values are skipped and the rest are summed as doubles, e.g. 1000 and 250.5 with one
        // null give 1250.5. BigDecimal is built from the double's string, so it holds 1250.5
        // rather than the double's binary expansion.
        val subtotal = itemSections.filter { it.value != null }.sumOf { it.value.toString().toDouble() }
        view.text = CurrencyQuantity(BigDecimal(subtotal.toString()), currency).prettyString()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MilestoneBudgetAdapter.Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.table_view_layout, parent, false)
    )

    interface OnBudgetUpdatedListener {
        fun onBudgetUpdated(sections: List<GridSelection>)
    }

    enum class Type {
        EDIT, REVIEW, VIEW
    }
}
