/*
 * Shows a checklist's corrective actions as a timeline in a RecyclerView. setItems replaces the
 * whole list and refreshes every row. Each bind sets the description, the resolution date for
 * actions no longer open, and an open or done icon.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.row_corrective_action_timeline.view.*

class CorrectiveActionAdapter(var context: Context) : RecyclerView.Adapter<CorrectiveActionAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    private val session = SessionManager.session()
    // The adapter keeps its own list, filled only through setItems, rather than holding on to the
    // caller's list.
    private val items = mutableListOf<ChecklistCorrectiveAction>()

    fun setItems(items: List<ChecklistCorrectiveAction>) {
        // Because of this clear, duplicates are checked only within the new list; the first action
        // with a given id wins and input order is kept.
        this.items.clear()
        // Skip actions whose id is already in the list
        items.forEach { action ->
            if (this.items.map { it.id }.contains(action.id) == false)
                this.items.add(action)
        }
        // All rows are redrawn, since no per-item changes are reported.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflater.inflate(R.layout.row_corrective_action_timeline, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val action = items[position]
        holder.itemView.description.text = action.description
        // The date text is written for every action, with the resolution date for non-open ones. A null
        // text is shown by a TextView as empty.
        holder.itemView.date.text =
            if (action.status != CorrectiveActionStatus.open) action.resolvedAt?.pretty(Utils.PrettyDateType.COMPACT) else null
        // Only the open status gets the unchecked mark; every other status shows the check.
        holder.itemView.state_icon.setImageResource(
            if (action.status == CorrectiveActionStatus.open) R.drawable.ic_unchecked_mark
            else R.drawable.ic_check
        )
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
}
