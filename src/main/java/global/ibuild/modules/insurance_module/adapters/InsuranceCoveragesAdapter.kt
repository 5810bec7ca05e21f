/*
 * Shows a fixed list of insurance coverages in a RecyclerView, one row per coverage. The
 * adapter-wide ViewType chooses both the row layout and how each row is bound. Every row shows the
 * coverage's maximum benefit, formatted in the session user's currency. PURCHASE rows also load
 * the coverage icon.
 */
package global.ibuild.modules.insurance_module.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.insurance_module.models.InsuranceCoverage
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import global.ibuild.libraries.CurrencyQuantity

class InsuranceCoveragesAdapter(
    private val session: SessionManager,
    private val coverages: List<InsuranceCoverage>, val type: ViewType
) : RecyclerView.Adapter<InsuranceCoveragesAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The layout comes from the adapter's type, not the viewType argument, so all rows share
        // one layout. Both layouts need the amount and name ids, and row_detail also needs icon.
        val i = if (type == ViewType.OFFERING) R.layout.item_insurance_offering_coverage
        else R.layout.row_detail
        val view = LayoutInflater.from(parent.context).inflate(
            i,
            parent, false
        )
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return coverages.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(coverages[position])
    }

    enum class ViewType {
        OFFERING,
        PURCHASE
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(coverage: InsuranceCoverage) {
            this@Holder.itemView.findViewById<TextView>(R.id.amount).text =
                CurrencyQuantity((coverage.maximumBenefit ?: 0.0).toBigDecimal(), session.currentUserCurrency).prettyString()
            if (type == ViewType.OFFERING) {
                // Every space becomes a line break, so a two-word name takes two lines; a null
                // name leaves the text empty.
                this@Holder.itemView.findViewById<TextView>(R.id.name).text = coverage.name?.replace(" ", "\n")
            } else {
                this@Holder.itemView.findViewById<TextView>(R.id.name).text = coverage.name
                // The coverage's drawable shows while the icon loads and stays if loading fails.
                Utils.getPicasso(this@Holder.itemView.context).load(coverage.icon)
                    .error(coverage.drawable).placeholder(coverage.drawable)
                    .into(this@Holder.itemView.findViewById<ImageView>(R.id.icon))
            }
        }
    }


}
