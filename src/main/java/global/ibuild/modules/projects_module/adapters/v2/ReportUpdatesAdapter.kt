/*
 * Lists checklist items, each with a state icon and a nested list of corrective actions. The
 * updates map, set by the caller and keyed by checklist item id, supplies both the statuses and
 * the actions, while setItems supplies the rows. The icon shows certified first, then fixes
 * required, and otherwise unchecked. If updates is null or has no entry for an item, that row
 * shows the unchecked icon and an empty action list.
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
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.shared_files.ID

class ReportUpdatesAdapter(
    var context: Context
): RecyclerView.Adapter<ReportUpdatesAdapter.Holder>() {

    private var items:MutableList<ChecklistItem> = mutableListOf()

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Must be assigned before the rows are bound, because onBindViewHolder reads it for every row.
     */
    var updates: Map<ID.CheckListItem, List<ChecklistUpdate>>? = null

    fun setItems(items: List<ChecklistItem>) {
        this.items.clear()
        this.items.addAll(items)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(inflater.inflate(R.layout.row_checklist_update_cas, parent, false))
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item: ChecklistItem? = items[position]

        val certified = isCertified(item?.id)
        val fixesRequired = fixesRequired(item?.id)

        val correctiveActions:MutableList<ChecklistCorrectiveAction> = ArrayList()

        // The corrective actions of all of the item's updates are joined in update order.
        updates?.get(item?.id)?.let { itemUpdates ->
            itemUpdates.forEach{ itemUpdate ->
                correctiveActions.addAll(itemUpdate.checklistCorrectiveActions)
            }
        }

        // Example: statuses [fixes_required, certified] give the check icon; [fixes_required,
        // fixes_required] give the error icon; [fixes_required, any other status] give the
        // unchecked icon.
        if(certified){
            holder.itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.ic_check)
        }else if(fixesRequired){
            holder.itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.ic_check_error)
        }else {
            holder.itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.ic_unchecked_mark)
        }

        holder.itemView.findViewById<TextView>(R.id.description).text = item?.shortName

        /** CORRECTIVE_ACTIONS */
        holder.itemView.findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        // A new CorrectiveActionAdapter is created on each bind, using the actions gathered above.
        holder.itemView.findViewById<IbuildRecyclerView>(R.id.recycler).adapter = CorrectiveActionAdapter(context).apply {
            setItems(correctiveActions)
        }
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)


    /**
     * Returns true at the first update whose status is certified. It returns false when the map is
     * null, when the id has no entry, or when no update is certified.
     */
    private fun isCertified(checkListItem: ID.CheckListItem?): Boolean {
        updates?.get(checkListItem)?.let { checklistUpdates ->
            checklistUpdates.forEach { checklistUpdate ->
                if (checklistUpdate.setStatus == ChecklistUpdateStatus.certified) return true
            }
        }

        return false
    }

    // True only when every update of the item requires fixes
    private fun fixesRequired(checkListItem: ID.CheckListItem?): Boolean {
        updates?.get(checkListItem)?.let { checklistUpdates ->
            checklistUpdates.forEach { checklistUpdate ->
                if (checklistUpdate.setStatus != ChecklistUpdateStatus.fixes_required) return false
            }
            // Reached when no update has a status other than fixes_required; an empty update list
            // also ends here and returns true.
            return true
        }

        // Reached when the map is null or has no entry for this id.
        return false
    }
}
