/*
 * A RecyclerView adapter for a growing list of insurance claims. Callers append pages with
 * addClaims and reset with clear, and both refresh the whole list. Each row shows the claim's
 * icon, description, amount in the user's currency, date and a colour-coded status. A tap on a row
 * passes that row's claim to the listener from the constructor.
 */
package global.ibuild.modules.insurance_module.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.InsuranceStatus
import global.ibuild.modules.insurance_module.interfaces.InsuranceClaimListener
import global.ibuild.modules.insurance_module.models.InsuranceClaim
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

import kotlinx.android.synthetic.main.row_insurance_claim.view.*

class InsuranceClaimsAdapter(val listener: InsuranceClaimListener) : RecyclerView.Adapter<InsuranceClaimsAdapter.Holder>() {
    // Owned by the adapter and changed only through addClaims and clear, so the count and contents
    // the RecyclerView sees stay in step.
    private val claims = mutableListOf<InsuranceClaim>()

    // Appends rather than replaces, so claims passed twice appear twice; call clear first to
    // reload.
    fun addClaims(claims: List<InsuranceClaim>) {
        this.claims.addAll(claims)
        notifyDataSetChanged()
    }

    fun clear() {
        claims.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_insurance_claim, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return claims.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(claims[position])
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val context = itemView.context
        /**
         * Fetched once per holder and used for the current user's currency in every bind.
         */
        private val session = SessionManager.session()

        fun bind(claim: InsuranceClaim) {
            // The drawable is shown while the image loads and again if the load fails.
            Utils.getPicasso(context)
                    .load(claim.iconColor)
                    .placeholder(R.drawable.ic_medical_filled)
                    .error(R.drawable.ic_medical_filled)
                    .into(itemView.icon)

            itemView.name.text = claim.description
            // A null amount shows as zero. The Double is turned into a string before BigDecimal so
            // that 12.5 becomes exactly 12.5 instead of the binary expansion BigDecimal(Double)
            // would give.
            itemView.amount.text = CurrencyQuantity.prettyString(BigDecimal((claim.amount ?: 0.0).toString()), session.getCurrentUserCurrency())
            itemView.date.text = Utils.prettyPrintDateTime(claim.createdAt, Utils.PrettyDateType.COMPACT)

            // REJECTED is drawn red and APPROVED green; every other status, including null, falls
            // to the blue style. Every branch sets both background and colour so a recycled row
            // keeps no old style.
            when(claim.status) {
                InsuranceStatus.REJECTED -> {
                    itemView.status.background = ContextCompat.getDrawable(context, R.drawable.btn_red_wire)
                    itemView.status.setTextColor(ContextCompat.getColor(context, R.color.red_clock_out))
                }

                InsuranceStatus.APPROVED -> {
                    itemView.status.background = ContextCompat.getDrawable(context, R.drawable.btn_green_wire)
                    itemView.status.setTextColor(ContextCompat.getColor(context, R.color.color_green))
                }

                else -> {
                    itemView.status.background = ContextCompat.getDrawable(context, R.drawable.btn_active_wire_normal)
                    itemView.status.setTextColor(ContextCompat.getColor(context, R.color.color_ibuild_blue))
                }
            }

            // A null status leaves the label empty.
            itemView.status.text = claim.status?.localize(context)

            // The listener is set again on each bind so that a recycled row reports the claim it
            // now shows, not an earlier one.
            Utils.setOnClickListener(itemView, View.OnClickListener {
                listener.onClaimSelected(claim)
            })
        }
    }
}
