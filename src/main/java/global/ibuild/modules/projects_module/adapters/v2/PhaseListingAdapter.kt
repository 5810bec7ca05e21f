/*
 * Lists project phases in a RecyclerView, with a null entry in phases standing for a trailing
 * loading row. Each phase row shows its name, checklist size, creation date, image and a status
 * that getStatus derives from the updates in the phase's reports. Clicking a row hands the phase
 * to MilestoneListener, together with canProceedToPhase's verdict on the phase before it.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

class PhaseListingAdapter(var context: Context, var projectListener:MilestoneListener, var small: Boolean =false ): RecyclerView.Adapter<PhaseListingAdapter.Holder>() {
    val phases = mutableListOf<Phase?>()
    private val inflater: LayoutInflater
    private val session = SessionManager.session()
    private val userType = session.userTypeCurrentlyLoggedIn

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry marks the loading row, and 4545 only tells that row apart in
        // onCreateViewHolder.
        return if(phases[position] == null) 4545 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        var holder: Holder? = null
        holder = if (viewType == 4545)
        {
            val v = inflater.inflate(R.layout.row_loader, parent, false)
            Holder(v)
        } else {
            val v = inflater.inflate(R.layout.row_checklist_phase, parent, false)
            Holder(v)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return phases.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val phase = phases[position]
        phase?.let { item ->
            holder.itemView.findViewById<TextView>(R.id.title).text = item.name
            holder.itemView.findViewById<TextView>(R.id.description).text = context.getString(R.string.arg_checklist_items, item.checklistItems.size.toString())
            holder.itemView.findViewById<TextView>(R.id.date).text = "${context.getString(
                R.string.created_on_with_arg,
                item.createdAt.pretty(Utils.PrettyDateType.COMPACT)
            )}"

            // Without a link the photo is left untouched. With a link, a failed load shows the
            // carpentry icon.
            item.featured_image_link?.let {
                Utils.getPicasso(context).load(it).error(R.drawable.services_icons_carpentry)
                    .into(holder.itemView.findViewById<ImageView>(R.id.photo))
            }

            holder.itemView.setOnClickListener(object: IbuildClickListener(this@PhaseListingAdapter){
                override fun Click(view: View?) {
                    projectListener.onMainClick(item, canProceedToPhase(position))
                }
            })
            holder.itemView.findViewById<TextView>(R.id.status).text = getStatus(item)
        }
    }

    private fun getStatus(phase: Phase): String{
        val checkListItems = phase.checklistItems
        val  reportItems = mutableListOf<ChecklistUpdate>()
        phase.reports?.forEach { report -> reportItems.addAll(report.checklistUpdates) }
        // Grouping by item id means repeated updates to one item count once toward the item total.
        val updates = reportItems.groupBy { it.checklistItemId }
        // Completion needs a certified update in every group and one group per checklist item. For
        // example, 3 items with certified updates on only 2 give 2 groups against 3 items, so the
        // phase reads in progress. A phase with no items and no reports reads completed, since
        // all() on no groups is true and 0 equals 0.
        return if (updates.values.all { it.any { it.setStatus == ChecklistUpdateStatus.certified } } && updates.size == checkListItems.size){
            "${context.getString(R.string.completed_1)}"
        }else{
            if (updates.isNotEmpty()) context.getString(R.string.inprogress) else context.getString(R.string.not_started)
        }
    }

    internal fun canProceedToPhase(position: Int): Boolean {
        return if (position == 0) true else {
            // The first phase is always open. A later phase opens only when the previous one's
            // localized status string equals the completed string.
            val status = getStatus(phases[position-1]!!)
            status == context.getString(R.string.completed_1)
        }
    }

    fun addLoadingView(){
        phases.add(null)
        notifyDataSetChanged()
    }

    fun removeLoadingView(){
        // Removes the last entry whatever it is, so it must follow addLoadingView, and it throws
        // on an empty list.
        phases.removeAt(phases.size - 1)
        notifyDataSetChanged()
    }

    interface MilestoneListener{
        fun onMainClick(phase: Phase?, canProceed: Boolean)
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
    }
}
