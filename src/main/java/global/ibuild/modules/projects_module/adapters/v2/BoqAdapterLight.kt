/*
 * Shows a bill-of-quantities list in a RecyclerView, one row per product from the boqs list given
 * at construction. Each row shows the product name, its unit cost per unit of measurement, the
 * quantity with its unit, and a total. Rows are read by position on each bind, so changes to boqs
 * appear only after the caller notifies the adapter.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model2

import kotlinx.android.synthetic.main.row_boq_light.view.*

class BoqAdapterLight(
    var context: Context,
    var boqs: ArrayList<GlobalProduct_Model2>
) : RecyclerView.Adapter<BoqAdapterLight.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.row_boq_light, parent, false))

    override fun getItemCount(): Int = boqs.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        boqs[position]?.let { model ->
            holder.itemView.product.text = model.name
            holder.itemView.amount.text = context.getString(
                R.string.args_per_args,
                model.unitCostQuantity.prettyString(), model.unitOfMeasurement
            )

            // With quantity 3 and unit "bags" this reads "3 bags".
            holder.itemView.quantity.text = "${model.quantity} ${model.unitOfMeasurement}"
            // The total is not stored on the model; it is computed on every bind as unit cost
            // times quantity.
            holder.itemView.total.text = Utils.times(model.unitCostQuantity, model.quantity).prettyString()
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
}
