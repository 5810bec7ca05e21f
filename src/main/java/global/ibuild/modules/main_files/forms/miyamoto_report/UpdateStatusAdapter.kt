/*
 * Shows checklist statuses as a single-choice list of CheckBox rows and reports the choice through
 * onChange. The list holds certified and major. Each bind styles a row by its status, ticks only
 * the row equal to selected, and sets a click handler that moves the selection. updateStatus sets
 * the choice from outside, and disable locks every row against further clicks.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.shared_files.Utils

class UpdateStatusAdapter(val context: Context, val onChange: (ChecklistUpdateStatus?) -> Unit) :
    RecyclerView.Adapter<UpdateStatusAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)
    private val items: MutableList<ChecklistUpdateStatus> = ArrayList()
    /**
     * Null means nothing is chosen, so no row is ticked.
     */
    var selected: ChecklistUpdateStatus? = null
    private var enabled = true

    init {
        items.add(ChecklistUpdateStatus.certified)
        items.add(ChecklistUpdateStatus.major)
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_update_status, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        (holder.itemView as CheckBox).text = item.localize(context)

        // Major and fixes_required share the error tick icon and differ only in background; any
        // other status keeps whatever drawables the recycled row already had.
        when(item) {
            ChecklistUpdateStatus.major -> {
                (holder.itemView as CheckBox).setCompoundDrawablesWithIntrinsicBounds(drawable(context, R.drawable.ic_check_error_selector),null,null,null)
                holder.itemView.setBackgroundResource(R.drawable.bg_major_selector)
            }
            ChecklistUpdateStatus.certified -> {
                (holder.itemView as CheckBox).setCompoundDrawablesWithIntrinsicBounds(drawable(context, R.drawable.ic_check_selector),null,null,null)
                holder.itemView.setBackgroundResource(R.drawable.bg_complete_selector)
            }
            ChecklistUpdateStatus.fixes_required -> {
                (holder.itemView as CheckBox).setCompoundDrawablesWithIntrinsicBounds(drawable(context, R.drawable.ic_check_error_selector),null,null,null)
                holder.itemView.setBackgroundResource(R.drawable.bg_minor_selector)
            }
            else -> {}
        }

        (holder.itemView as CheckBox).isChecked = selected == item
        (holder.itemView as CheckBox).isEnabled = enabled

        Utils.setOnClickListener(holder.itemView) {
            // Clicking the row that is already selected does nothing, so onChange fires only on a
            // real change; the full refresh unticks the previous row.
            if (enabled && selected != item) {
                selected = item
                notifyDataSetChanged()
                onChange(item)
            }
        }
    }

    /**
     * Unlike a click, this always calls onChange, even when the status is unchanged or null.
     */
    fun updateStatus(status: ChecklistUpdateStatus?) {
        selected = status
        notifyDataSetChanged()
        onChange(status)
    }

    /**
     * Refreshes all rows so each is rebound with isEnabled false; the current tick stays visible.
     */
    fun disable() {
        enabled = false
        notifyDataSetChanged()
    }
}
