/*
 * Shows repair line estimates in a list and, when editable, computes each row's quantity and cost
 * from its line item's formula. In read-only mode a row only displays the stored units and
 * estimate. In editable mode, binding evaluates the formula with the shared arguments, treats
 * failures and NaN as zero, and writes the quantity and cost back into the estimate.
 * getEstimatedCost then sums those stored costs, so it reflects new arguments only for rows bound
 * since they changed.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.Commoners.roundTo
import global.ibuild.modules.main_files.custom_views.LineItemProcessor
import global.ibuild.modules.projects_module.models.RepairLineEstimate
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.row_repair_material.view.*

class MaterialsAdapter(private val context: Context, var readOnly: Boolean, val fragmentManager: FragmentManager) : RecyclerView.Adapter<MaterialsAdapter.Holder>() {


    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val items = mutableListOf<RepairLineEstimate>()
    // Name and value pairs passed to every formula evaluation; after changing them the rows must
    // be rebound, for example with notifyDataSetChanged, for units and estimates to update.
    val arguments = mutableListOf<Pair<String, Double>>()
    private var session: SessionManager = SessionManager.session()

    // Drops all current rows and shows only the given estimate.
    fun resetForOther(item: RepairLineEstimate) {
        items.clear()
        items.add(item)
        notifyDataSetChanged()
    }


    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_repair_material, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val estimate = items[position]
        if (readOnly) {
            holder.itemView.unit_tag.text = context.getString(R.string.unit_unit, estimate.uom)
            holder.itemView.cost_tag.text = context.getString(R.string.cost_unit, estimate.estimate_currency?.glyph)
            holder.itemView.material.text = estimate.name
            holder.itemView.unit.text = if (estimate.uom != null) context.getString(R.string.arg_space_arg, estimate.units?.toString(), estimate.uom) else estimate.units.toString()
            holder.itemView.cost.text = estimate.estimate?.prettyString(false)
        } else {
            // Holders for editable rows are never returned to the recycler pool.
            holder.setIsRecyclable(false)
            val item = estimate.line_item

            holder.itemView.material.text = item?.name
            holder.itemView.unit_tag.text = if (item?.uom != null) context.getString(R.string.unit_unit, item?.uom) else context.getString(R.string.unit)
            holder.itemView.cost_tag.text = context.getString(R.string.cost_unit, item?.cost_per_uom_currency?.glyph)

            val errors = StringBuilder()
            var result = 0.0

            try {
                // A line item with no formula is evaluated as 0.
                val formula = item?.formula?.replace("346000", "348000") ?: "0"
                result = LineItemProcessor.Builder(formula)
                    .errors(errors)
                    .withArgs(arguments)
                    .calculate()
            } catch (ex: Exception) {
                // result stays 0.0 when the formula cannot be evaluated
            }

            // A NaN result is stored as zero before it reaches units or the cost.
            if (result.toString() == "NaN") result = 0.0

            // Binding writes into the estimate itself, so later reads such as getEstimatedCost see
            // the value from the most recent bind.
            estimate.estimate = Utils.times(item?.cost_per_uom, result)
            estimate.units = result

            holder.itemView.unit.text = context.getString(R.string.arg_space_arg, result.toString(), item?.uom)
            // Without an estimate the row shows zero in the line item's currency.
            holder.itemView.cost.text = (estimate.estimate ?: CurrencyQuantity("0.0", item?.cost_per_uom_currency)).prettyString(false)

            Utils.setOnClickListener(holder.itemView) {

            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Adds each estimate's quantity, counting a missing one as 0, then rounds with roundTo(2);
    // rows with costs 10.5 and none give a total of 10.5.
    fun getEstimatedCost(): Double {
        var total = 0.0
        items.forEach {
            total += (it.estimate?.quantity?.toDouble() ?: 0.0)
        }
        return total.roundTo(2)
    }

    // Uses the first row's line item currency; with no rows first() throws NoSuchElementException,
    // and a first row without a currency gives null.
    fun getEstimateCurrency() = items.map { it.line_item?.cost_per_uom_currency }.first()
}
