/*
 * Shows a paged list of contractors in a RecyclerView and passes row taps to a BizListener. The
 * caller fills the public contractors list. While more entries load, addLoadingView appends a null
 * placeholder that gets the loader layout, and removeLoadingView takes it off again, so the two
 * calls go in pairs. Each contractor row shows name, skills, rating and avatar, and sends three
 * click targets to the listener.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.projects_module.models.Contractor_Model
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.row_business.view.*

class ContractorListingAdapter(
    var context: Context,
    var projectListener: BizListener,
) : RecyclerView.Adapter<ContractorListingAdapter.Holder>() {

    val contractors = mutableListOf<Contractor_Model?>()
    private val inflater = LayoutInflater.from(context)
    private val session = SessionManager.session()

    interface BizListener {
        fun onMainClick(contractor: Contractor_Model?)

        fun onActionButton(contractor: Contractor_Model?)

        fun hireContractor(contractor: Contractor_Model)
    }

    // A null entry stands for the loading row at the end of the list
    override fun getItemViewType(position: Int): Int =
        if (contractors[position] == null) 4545 else 0

    // The view type from getItemViewType picks the layout; the loader row is left unbound because
    // onBindViewHolder skips null entries.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        if (viewType == 4545)
            Holder(inflater.inflate(R.layout.row_loader, parent, false))
        else
            Holder(inflater.inflate(R.layout.row_business, parent, false))

    override fun getItemCount(): Int = contractors.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        contractors[position]?.let { contractor ->
            holder.itemView.title.text = contractor.contractorName
            holder.itemView.description.text = contractor.contractorSkills
            holder.itemView.rating.setRating(Utils.toFloat(contractor.contractorRating))

            if (Utils.present(contractor.contractorAvatar)) {
                K.loadImageFromUrl(
                    contractor.avatar_url,
                    Utils.maybeSetInitials(
                        holder.itemView.icon, contractor,
                        contractor.contractorId),
                    holder.itemView.icon, Constants.defaultAvatar()
                )
            } else {
                // Clearing the icon keeps a recycled row from showing the previous contractor's
                // image.
                holder.itemView.icon.setImageDrawable(null)
            }

            // Listeners are set again on each bind, so a recycled row reports the contractor it
            // now shows.
            Utils.setOnClickListener(holder.itemView) {
                projectListener.onMainClick(contractor)
            }

            Utils.setOnClickListener(holder.itemView.btn_action) {
                projectListener.onActionButton(contractor)
            }

            Utils.setOnClickListener(holder.itemView.hire) {
                projectListener.hireContractor(contractor)
            }
        }
    }

    fun addLoadingView() {
        contractors.add(null)
        notifyDataSetChanged()
    }

    fun removeLoadingView() {
        // Removes whatever entry is last, so the loader placeholder must still be the final item;
        // on an empty list removeAt(-1) throws.
        contractors.removeAt(contractors.size - 1)
        notifyDataSetChanged()
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
}
