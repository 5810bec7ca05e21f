package global.ibuild.modules.main_files.forms.milestone_creation

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.main_files.custom_views.number
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

/**
 * The milestones of one section or service, one row each. What a row lets the user change depends
 * on the display: the labor cost, the material cost (with a bill of quantities to add), both
 * (Edit), or nothing (Review, which shows both costs as text).
 */
class MilestoneMiniAdapter(
    val context: Context,
    val sectionMilestones: List<MilestoneCreationPojo>,
    val display: MilestoneBudgetForm.Display?,
    val protocol: MiniProtocol? = null
) : RecyclerView.Adapter<MilestoneMiniAdapter.BaseHolder>() {

    private val inflater = LayoutInflater.from(context)
    private val currency = SessionManager.session().currentUserCurrency

    interface MiniProtocol {
        fun onAddBoq(pojo: MilestoneCreationPojo)
        fun onDataChanged(pojo: MilestoneCreationPojo)
    }

    override fun getItemCount(): Int = sectionMilestones.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val view = inflater.inflate(R.layout.row_milestone_mini, parent, false)
        return if (display == MilestoneBudgetForm.Display.Edit) EHolder(view) else BaseHolder(view)
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        val pojo = sectionMilestones[position]
        holder.name.text = pojo.milestoneName
        // A recycled row still carries the listeners of the milestone it showed before.
        detachListener(holder.laborCost)
        detachListener(holder.materialCost)
        holder.laborCost.setText(amountText(pojo.laborCostQuantity))
        holder.materialCost.setText(amountText(pojo.materialCostQuantity))

        val editsLabor = display == MilestoneBudgetForm.Display.LaborCost || display == MilestoneBudgetForm.Display.Edit
        val editsMaterial = display == MilestoneBudgetForm.Display.MaterialCost || display == MilestoneBudgetForm.Display.Edit
        holder.laborCost.visibility = if (editsLabor) View.VISIBLE else View.GONE
        holder.materialCost.visibility = if (editsMaterial) View.VISIBLE else View.GONE
        holder.addBoq.visibility = if (display == MilestoneBudgetForm.Display.MaterialCost) View.VISIBLE else View.GONE

        if (display == MilestoneBudgetForm.Display.Review) {
            holder.costs.visibility = View.VISIBLE
            holder.costs.text = listOfNotNull(
                pojo.laborCostQuantity?.let { context.getString(R.string.labor_cost_with_arg, it.prettyString()) },
                pojo.materialCostQuantity?.let { context.getString(R.string.material_cost_with_arg, it.prettyString()) }
            ).joinToString("\n")
        } else holder.costs.visibility = View.GONE

        // Typed costs go straight into the milestone, so the section subtotal follows the typing.
        attachListener(holder.laborCost) {
            pojo.laborCostQuantity = CurrencyQuantity(it ?: Utils.BD_ZERO, currency)
            protocol?.onDataChanged(pojo)
        }
        attachListener(holder.materialCost) {
            pojo.materialCostQuantity = CurrencyQuantity(it ?: Utils.BD_ZERO, currency)
            protocol?.onDataChanged(pojo)
        }
        Utils.setOnClickListener(holder.addBoq) { protocol?.onAddBoq(pojo) }
    }

    /** A zero or missing cost leaves the field empty, so its hint shows. */
    private fun amountText(quantity: CurrencyQuantity?): String? {
        val amount = quantity?.quantity ?: return null
        return if (amount.signum() == 0) null else amount.stripTrailingZeros().toPlainString()
    }

    open class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val laborCost: EditText = view.findViewById(R.id.laborCost)
        val materialCost: EditText = view.findViewById(R.id.materialCost)
        val addBoq: TextView = view.findViewById(R.id.addBoq)
        val costs: TextView = view.findViewById(R.id.costs)
    }

    /** The row of the Edit display, where both costs can be changed. */
    class EHolder(view: View) : BaseHolder(view)

    companion object {
        /**
         * Calls [onChange] after each edit of [input] with the number typed, or null when the field
         * is blank. A listener attached earlier to the same field (a recycled row) is replaced.
         */
        fun attachListener(input: EditText, onChange: (BigDecimal?) -> Unit) {
            detachListener(input)
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    onChange(if (s.isNullOrBlank()) null else input.number)
                }
            }
            input.setTag(R.id.amountWatcher, watcher)
            input.addTextChangedListener(watcher)
        }

        private fun detachListener(input: EditText) {
            (input.getTag(R.id.amountWatcher) as? TextWatcher)?.let { input.removeTextChangedListener(it) }
            input.setTag(R.id.amountWatcher, null)
        }
    }
}
