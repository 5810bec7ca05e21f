/*
 * Displays a list of GridSelection budget lines in a RecyclerView, either as editable cost rows or
 * as read-only quote rows. A single type set for the whole adapter picks the row layout for every
 * position. VIEW shows amounts formatted in a currency. Any other type shows a cost field whose
 * edits are written back into the item, stored in sections and passed as the whole list to the
 * optional listener. The user's currency is read from the session once, when the adapter is built,
 * and is used for all read-only amounts.
 */
package global.ibuild.modules.main_files.forms.quote_submission

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneMiniAdapter
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.row_submit_quote_budget.view.*
import kotlinx.android.synthetic.main.row_view_quote.view.itemCost

/**
 * The sections list comes from the caller and is changed in place by edits, so the caller's list
 * sees updated values.
 */
class QuoteBudgetMiniAdapter(
        val sections: MutableList<GridSelection>,
        private val type: QuoteBudgetAdapter.Type,
        private val listener: QuoteBudgetAdapter.OnBudgetUpdatedListener?
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val NORMAL_VIEW = 1
        const val QUOTATION_VIEW = 2
    }

    private val session: SessionManager = SessionManager.session()
    private val currency: Currency = session.currentUserCurrency

    override fun getItemCount(): Int {
        return sections.size
    }


    /**
     * The position is ignored because the type is fixed for the adapter, so all rows share one
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when(type) {
            QuoteBudgetAdapter.Type.VIEW -> QUOTATION_VIEW
            else -> NORMAL_VIEW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            QUOTATION_VIEW -> ViewQuoteHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_view_quote, parent, false))
            else -> Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_submit_quote_budget, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Holder)
            holder.bind(sections[position], position)
        else if (holder is ViewQuoteHolder)
            holder.bind(sections[position])
    }

    inner class Holder(private val view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: GridSelection, position: Int) {
            // Costs cannot be edited while reviewing
            if (type == QuoteBudgetAdapter.Type.REVIEW) {
                val cost = view.cost
                // Only focusability is turned off, so in REVIEW the field still shows the value
                // but cannot receive focus for editing.
                cost.isFocusable = false
            }
            view.text.text = item.title
            // A null value gives null text, which leaves the field empty.
            view.cost.setText(item.value?.toString())
            if (!item.iconUrl.isNullOrBlank()) {
                Utils.getPicasso(view.context).load(item.iconUrl).error(R.drawable.services_icons_painting).into(view.icon)
                view.icon.visibility = View.VISIBLE
            }
            // On each callback, item.value is set to the callback's value and the same item is put
            // back at the position captured at bind time. The listener then receives the full
            // list.
            MilestoneMiniAdapter.attachListener(view.cost) {
                item.value = it

                sections[position] = item

                listener?.onBudgetUpdated(sections)
            }
        }
    }

    inner class ViewQuoteHolder(private val view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: GridSelection) {
            view.text.text = item.title
            if (!item.iconUrl.isNullOrBlank()) {
                Utils.getPicasso(view.context).load(item.iconUrl).error(R.drawable.services_icons_painting).into(view.icon)
                view.icon.visibility = View.VISIBLE
            }

            // item.value must be non-null here because its string form is parsed as a BigDecimal.
            // For example, a value of 1500 becomes 1500 and is then formatted in the session
            // currency.
            val quantity = CurrencyQuantity(item.value.toString().toBigDecimal(), currency).prettyString()
            view.itemCost.text = quantity
        }
    }

}
