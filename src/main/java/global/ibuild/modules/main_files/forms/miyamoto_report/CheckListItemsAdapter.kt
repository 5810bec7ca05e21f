/*
 * Shows one row per checklist item, with its short name and a status worked out from the `updates`
 * map, which is keyed by item id. Certified takes priority over fixes required. If neither
 * applies, the row shows not inspected. Tapping the name opens a bottom alert with the item's name
 * and photo guidance. Tapping the input field passes the item to `onClick`, but only when it is
 * not certified. `setItems` redraws every row, while assigning `updates` does not, so `updates`
 * should be set before items are bound.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.row_checklist_item_update.view.*

class CheckListItemsAdapter(var context: Context, val fragmentManager: FragmentManager, val onClick:(ChecklistItem?)->Unit): RecyclerView.Adapter<CheckListItemsAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    // Entries may be null; a null item has a null id, so it shows as not inspected and `onClick`
    // receives null.
    private var items = mutableListOf<ChecklistItem?>()
    private val session = SessionManager.session()
    private var country = ClientCountry.get(session.user.country_id)
    // When this is null, or an item's id is missing from it, both status checks return false and
    // the row shows not inspected.
    var updates: MutableMap<ID.CheckListItem, List<ChecklistUpdate>>? = null


    // Copies the entries into the adapter's own list, then rebinds every row rather than just the
    // ones that changed.
    fun setItems(items: List<ChecklistItem>){
        this.items.clear(); this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_checklist_item_update, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val bulkCertified = bulkCertified(item?.id)
        val list = mutableListOf<ChecklistCorrectiveAction>()
        updates?.get(item?.id)?.forEach {
            list.addAll(it.checklistCorrectiveActions ?: mutableListOf())
        }
        // certified items can no longer be opened for editing
        var clickable = true

        holder.itemView.prompt.text = item?.shortName
        // Certified is tested first, so an item with one certified update and one fixes_required
        // update shows as certified and cannot be tapped.
        if (bulkCertified) {
            clickable = false
            // Certified rows get no edit icon on the right, in line with taps being ignored below.
            holder.itemView.input.setCompoundDrawablesWithIntrinsicBounds(getDrawable(
                    R.drawable.ic_check),null,null,null)
            holder.itemView.input.hint = context.getString(R.string.certified_and_completed)
        }  else if (fixesRequired(item?.id)){
            holder.itemView.input.setCompoundDrawablesWithIntrinsicBounds(getDrawable(
                    R.drawable.ic_check_error),null,getDrawable(R.drawable.ic_field_edit),null)
            holder.itemView.input.hint = context.getString(R.string.pending_issues)
        } else {
            holder.itemView.input.setCompoundDrawablesWithIntrinsicBounds(getDrawable(
                    R.drawable.ic_unchecked_mark),null,getDrawable(R.drawable.ic_field_edit),null)
            holder.itemView.input.hint = context.getString(R.string.not_inspected)
        }

        Utils.setOnClickListener(holder.itemView.prompt) {
            // The alert title is the short name, and the body is the full name followed by the
            // photo guidance.
            BottomAlert.newInstance(item?.shortName, context.getString(R.string.arg_space_arg, item?.name, item?.photoGuidance),
                    null , null, context.getString(R.string.close), {}).show(fragmentManager, "ss")
        }
        // Holders are reused, so this listener is set again on every bind and captures this row's
        // item and `clickable` value.
        Utils.setOnClickListener(holder.itemView.input) {
            if (clickable) {
                onClick.invoke(item) }
        }

    }

    inner class Holder(view: View): RecyclerView.ViewHolder(view)
    private fun getDrawable(res: Int)= ContextCompat.getDrawable(context, res)

    private fun bulkCertified(checkListItem: ID.CheckListItem?): Boolean{
        /**
         * Returns true if any update for the item has certified status; a null map or a missing
         * key gives false.
         */
        return updates?.get(checkListItem)?.any{it.setStatus == ChecklistUpdateStatus.certified} ?: false
    }

    private fun fixesRequired(checkListItem: ID.CheckListItem?): Boolean{
        // Same lookup as `bulkCertified`, but for fixes_required status.
        return updates?.get(checkListItem)?.any{it.setStatus == ChecklistUpdateStatus.fixes_required} ?: false
    }
}
