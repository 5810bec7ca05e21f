/*
 * Shows a list of insurance purchases, one row each, with the offering name, a policy number, an
 * expiration date and a nested list of that purchase's coverages. Callers fill the list with
 * addPurchases, which appends, and empty it with clear, and both redraw every row. On each bind
 * the holder builds a new InsuranceCoveragesAdapter from the purchase's coverage list and passes
 * along the session the outer adapter was given.
 */
package global.ibuild.modules.insurance_module.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.insurance_module.models.InsurancePurchase
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.row_insurance_purchase.view.*

class InsurancePurchasesAdapter(
    val session: SessionManager
) : RecyclerView.Adapter<InsurancePurchasesAdapter.Holder>() {
    // Backing list owned by the adapter and changed only through addPurchases and clear, so
    // getItemCount and onBindViewHolder always read the same data.
    private val purchases = mutableListOf<InsurancePurchase>()

    // Appends and keeps any duplicates; to replace the contents, call clear first.
    fun addPurchases(purchases: List<InsurancePurchase>) {
        this.purchases.apply {
            addAll(purchases)
            // Inside apply this call resolves to the adapter, since the list has no such method,
            // and it redraws all rows.
            notifyDataSetChanged()
        }
    }

    fun clear() {
        purchases.apply {
            clear()
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsurancePurchasesAdapter.Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_insurance_purchase,
            parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return purchases.size
    }

    override fun onBindViewHolder(holder: InsurancePurchasesAdapter.Holder, position: Int) {
        holder.bind(purchases[position])
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context

        fun bind(purchase: InsurancePurchase) {
            // Html.fromHtml renders any markup in the formatted string resource instead of showing
            // the raw tags.
            itemView.offeringName.text = Html.fromHtml(context.getString(R.string.policy_type,
                purchase.insuranceOfferingName))

            itemView.policyNumber.text = Html.fromHtml(context.getString(R.string.policy_number,
                purchase.insuranceOfferingId?.toString()))
            itemView.expiration.text = Html.fromHtml(context.getString(R.string.expiration_date,
                Utils.prettyPrintDateTime(purchase.expirationDate, Utils.PrettyDateType.COMPACT)))
            // A new layout manager and adapter on each bind mean a recycled row never keeps the
            // coverages of the purchase it showed before.
            itemView.recycler.run {
                setHasFixedSize(true)
                layoutManager = IBuildLinearLayoutManager(context)
                adapter = InsuranceCoveragesAdapter(session, purchase.coverage,
                    InsuranceCoveragesAdapter.ViewType.PURCHASE)
            }
        }
    }
}
