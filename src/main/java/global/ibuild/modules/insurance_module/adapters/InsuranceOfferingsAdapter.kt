/*
 * Lists insurance offerings with monthly and annual prices, using one of two row styles chosen by
 * the adapter's InsuranceType. SINGLE uses detailed rows that nest a horizontal
 * InsuranceCoveragesAdapter; every other type uses simple rows with a selection check mark.
 * Callers add offerings with addOfferings and remove them with clear, and each change rebinds
 * every row. Selection is an offering id, set either through setSelected or by tapping a simple
 * row. getSelected later resolves that id against the current list. Taps on either row style are
 * always reported to the listener.
 */
package global.ibuild.modules.insurance_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.insurance_module.interfaces.InsuranceOfferingListener
import global.ibuild.modules.insurance_module.models.InsuranceOffering
import global.ibuild.modules.main_files.forms.insurance.InsuranceType
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

class InsuranceOfferingsAdapter(
    val session: SessionManager,
    val type: InsuranceType = InsuranceType.SINGLE,
    val listener: InsuranceOfferingListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Filled only through addOfferings, which does not remove duplicates.
     */
    private var offerings: MutableList<InsuranceOffering> = arrayListOf()
    /**
     * Stays uninitialized until setSelected or a simple-row tap. Calling getSelected before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var selected: ID.Insurance
    /**
     * Set to the tapped offering's name in simple rows.
     */
    private lateinit var selectedName: String

    fun setSelected(id: ID.Insurance) {
        selected = id
        notifyDataSetChanged()
    }

    /**
     * Throws NoSuchElementException when no offering has the selected id, for example after clear.
     */
    fun getSelected(): InsuranceOffering = offerings.first { it.id == selected }

    fun addOfferings(offerings: List<InsuranceOffering>) {
        // Appends rather than replaces, so repeated calls build up the list.
        this.offerings.addAll(offerings)
        notifyDataSetChanged()
    }

    fun clear() {
        offerings.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // One holder class serves every row: SINGLE gets Holder, and GROUP or any other type gets
        // HolderSimple. onBindViewHolder relies on this pairing when it casts.
        return when (type) {
            InsuranceType.SINGLE -> Holder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.row_insurance_offering,
                    parent, false
                )
            )
            else -> HolderSimple(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.row_insurance_offering_simple,
                    parent, false
                )
            )
        }
    }

    override fun getItemCount(): Int {
        return offerings.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val offering = offerings[position]
        // Pricing entries are keyed by duration in months
        val monthly = offering.pricing.firstOrNull { it.duration == 1 }
        // A missing duration gives a null cost, which is shown as zero. For example, pricing that
        // has only a 12-month entry shows a zero monthly price.
        val annual = offering.pricing.firstOrNull { it.duration == 12 }
        val monthlyCost =
            if (type == InsuranceType.GROUP) monthly?.groupCost else monthly?.individualCost
        val annualCost =
            if (type == InsuranceType.GROUP) annual?.groupCost else annual?.individualCost
        val monthlyCostString =
            CurrencyQuantity((monthlyCost ?: 0.0).toBigDecimal(), session.currentUserCurrency).prettyString()
        val annualCostString = CurrencyQuantity((annualCost ?: 0.0).toBigDecimal(), session.currentUserCurrency).prettyString()

        if (holder is HolderSimple) {
            holder.bind(
                offering,
                monthlyCostString,
                annualCostString
            ) { it ->
                selected = it.id!!
                selectedName = it.name!!
                // Rebinding every row moves the check mark: the old row clears and the tapped row
                // is checked.
                notifyDataSetChanged()
            }
            // The isInitialized guard keeps rows unchecked before anything is selected instead of
            // throwing.
            holder.setSelected(::selected.isInitialized && selected == offering.id)
        } else (holder as Holder).bind(offering, monthlyCostString, annualCostString)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context
        fun bind(offering: InsuranceOffering, monthly: String, annual: String) {
            itemView.findViewById<TextView>(R.id.name).text = offering.name
            itemView.findViewById<TextView>(R.id.monthly).text = context.getString(R.string.per_month, monthly)
            itemView.findViewById<TextView>(R.id.annual).text = context.getString(R.string.per_year, annual)
            itemView.findViewById<View>(R.id.details).findViewById<IbuildRecyclerView>(R.id.recycler).apply {
                setHasFixedSize(true)
                // Checking the decoration count stops a recycled row from gaining another divider
                // on each bind.
                if (itemDecorationCount == 0) addItemDecoration(MyDividerItemDecoration(context, LinearLayoutManager.HORIZONTAL, 10))
                layoutManager =
                    IBuildLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // A fresh coverage adapter is built on every bind, using the OFFERING layout.
                adapter = InsuranceCoveragesAdapter(
                    session,
                    offering.coverages,
                    InsuranceCoveragesAdapter.ViewType.OFFERING
                )
            }
            // Detailed rows only notify the listener; they never change the selected id.
            Utils.setOnClickListener(itemView, View.OnClickListener {
                listener.onOfferingSelected(offering)
            })
        }
    }

    inner class HolderSimple(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context
        fun bind(
            offering: InsuranceOffering,
            monthly: String,
            annual: String,
            select: (InsuranceOffering) -> Unit
        ) {
            itemView.findViewById<TextView>(R.id.name).text = offering.name
            itemView.findViewById<TextView>(R.id.monthly).text = context.getString(R.string.per_month, monthly)
            itemView.findViewById<TextView>(R.id.annual).text = context.getString(R.string.per_year, annual)
            Utils.setOnClickListener(itemView, View.OnClickListener {
                // The listener hears about the tap before the selection callback updates the
                // selected id and refreshes the rows.
                listener.onOfferingSelected(offering)
                select(offering)
            })
        }

        /**
         * The safe call skips layouts that have no selection view; with no argument, the row is
         * shown unchecked.
         */
        fun setSelected(selected: Boolean = false) {
            itemView.findViewById<ImageView>(R.id.selection)?.let {
                if (selected) {
                    it.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_check_selectable
                        )
                    )
                } else {
                    it.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_check_unselected
                        )
                    )
                }
            }
        }
    }

}
