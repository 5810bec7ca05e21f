/*
 * Shows one table row per section or service, and each row holds a nested MilestoneMiniAdapter
 * over that entry's milestone drafts and a subtotal of their material and labor costs. When a
 * nested row changes its data, onDataChanged recomputes only that row's subtotal. Requests to add
 * a BOQ are passed on to protocol. In Review display, each row also gets an edit icon, a row click
 * that hands the entry to onEdit, and a footer showing the bid amount from the BillOfQuotation
 * with the same name, or zero. Callers fill sectionServices and billOfQuotations directly, so they
 * must notify the adapter themselves.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.projects_module.models.BillOfQuotation
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.table_view_layout.view.*

import java.math.BigDecimal

class MilestoneBudgetAdapter(
    val context: Context,
    val display: MilestoneBudgetForm.Display?,
    var onEdit: ((Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>) -> Unit)? = null,
    val protocol: BudgetProtocol? = null
) :
    RecyclerView.Adapter<MilestoneBudgetAdapter.Holder>() {
    /**
     * Each entry pairs a section or service with its milestone drafts. List order sets row order.
     */
    val sectionServices: MutableList<Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>> = ArrayList()
    /**
     * Read only in Review display, to find a row's bid amount by case-insensitive name match.
     */
    val billOfQuotations: MutableList<BillOfQuotation> = ArrayList()
    private val inflater = LayoutInflater.from(context)
    private val session = SessionManager.session()

    /**
     * Implemented by the host to react when a nested row asks to attach a bill of quotation to a
     * draft.
     */
    interface BudgetProtocol {
        fun onRequestAddBoq(pojo: MilestoneCreationPojo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.table_view_layout, parent, false))
    }

    override fun getItemCount(): Int {
        return sectionServices.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val sectionMap = sectionServices[position]
        holder.itemView.apply {
            title.setText(sectionMap.key.displayName)
            recycler.setHasFixedSize(false)
            // A new nested adapter is built on every bind. Its callbacks capture sectionMap and
            // this row's views, so a change updates only this row.
            recycler.adapter = MilestoneMiniAdapter(context, sectionMap.value, this@MilestoneBudgetAdapter.display,
                object : MilestoneMiniAdapter.MiniProtocol {
                    override fun onAddBoq(pojo: MilestoneCreationPojo) {
                        protocol?.onRequestAddBoq(pojo)
                    }

                    override fun onDataChanged(pojo: MilestoneCreationPojo) {
                        // Recomputed from the drafts' current costs, not adjusted step by step.
                        subtotal.text = calculateSubtotals(sectionMap)
                    }
                })
            if (this@MilestoneBudgetAdapter.display == MilestoneBudgetForm.Display.Review) {
                title.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_edit_table),
                    null
                )
                // The whole row is clickable only in Review display. When onEdit is null, a click
                // does nothing.
                Utils.setOnClickListener(holder.itemView) {
                    onEdit?.invoke(sectionMap)
                }

                secondaryTotal.text = context.getString(R.string.amount_bid)
                showViews(context, holder.itemView.secondaryFooter)
                val displayName = sectionMap.key.displayName

                // A BOQ flagged as a section is compared by section name and a service BOQ by
                // service name. A BOQ that is neither never matches. The first match in list order
                // wins, so with two BOQs named alike the earlier one is shown.
                fun findBoqWithEqualName(item: BillOfQuotation): Boolean = when {
                    item.isSection -> item.projectSectionName.equals(displayName, ignoreCase = true)
                    item.isService -> item.projectServiceName.equals(displayName, ignoreCase = true)
                    else -> false
                }

                val billOfQuotation =
                    billOfQuotations.find { findBoqWithEqualName(it) }
                // When nothing matches, zero in the user's currency is written, so the row never
                // keeps text from an earlier bind.
                if (billOfQuotations.isNotEmpty() && billOfQuotation != null)
                    secondarySubtotal.text =
                        CurrencyQuantity(billOfQuotation.amount?.let { BigDecimal(it) },
                            session.currentUserCurrency).prettyString()
                else
                    secondarySubtotal.text =
                        CurrencyQuantity(BigDecimal.valueOf(0), session.currentUserCurrency).prettyString()
            }
            // Set on every bind, whatever the display mode.
            subtotal.text =
                calculateSubtotals(sectionMap)
        }
    }

    /**
     * Starts from the value Utils.getCurrencyQuantity gives for the session and adds each draft's
     * material cost, then its labor cost, skipping nulls. For example, drafts with (material 100,
     * labor 50) and (material 20, no labor) add 100, 50 and 20 to that start value.
     */
    private fun calculateSubtotals(section: Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>): String {
        var total = Utils.getCurrencyQuantity(session)
        section.value.forEach {
            if (it.materialCostQuantity != null)
                total = Utils.add(it.materialCostQuantity, total)
            if (it.laborCostQuantity != null)
                total = Utils.add(it.laborCostQuantity, total)
        }
        return total.prettyString()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val recycler = view.findViewById<IbuildRecyclerView>(R.id.recycler)

        init {
            // Holders are never reused, so each row keeps its own nested adapter and listeners.
            setIsRecyclable(false)
        }
    }
}
