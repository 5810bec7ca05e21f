/*
 * Shows checklist items in a RecyclerView and styles each row from the updates recorded against
 * it. setItems replaces the rows and redraws them. The public updates map, keyed by checklist item
 * id, is read at bind time by onBindViewHolder, isCertified and fixesRequired. An item is
 * certified if any update certifies it, otherwise it needs fixes if every update asks for fixes,
 * and otherwise it shows as unchecked.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

class PhaseItemsAdapter(var context:Context): RecyclerView.Adapter<PhaseItemsAdapter.Holder>() {
    private val items = mutableListOf<ChecklistItem?>()
    private val inflater:LayoutInflater
    /**
     * Assigning this map does not notify the adapter, so rows only show new values when they are
     * next bound, for example after setItems.
     */
    var updates: Map<ID.CheckListItem, List<ChecklistUpdate?>>?=null
    private val session = SessionManager.session()
    private var country = ClientCountry.get(session.user.country_id)

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * Copies the given elements into the adapter's own list and then rebinds every row.
     */
    fun setItems(items: List<ChecklistItem>){
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        var holder: Holder? =null
        // Holder keeps no view references, so every view is looked up by id on each bind.
        var v =inflater.inflate(R.layout.row_checklist_item, parent, false)
        holder= Holder(v)
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val certified = isCertified(item?.id)
        // Collects the corrective actions from all of this item's updates, whatever their status.
        // For example, two updates holding 2 and 1 actions give 3 open items.
        val pendingFixes = mutableListOf<ChecklistCorrectiveAction?>()
        updates?.get(item?.id)?.forEach { update ->
            update?.let { pendingFixes.addAll(it.checklistCorrectiveActions) }
        }
        holder.itemView.findViewById<TextView>(R.id.description).text = item?.shortName
        //1. find all action items
        //2. if its certified show that its certified
        if (certified){
            // Uses the first certifying update in list order, and its creation date becomes the
            // row's date.
            val update = updates?.get(item?.id)?.find { it?.setStatus == ChecklistUpdateStatus.certified }
            holder.itemView.findViewById<TextView>(R.id.date).text = update?.createdAt?.pretty(Utils.PrettyDateType.COMPACT)
            holder.itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.ic_check)
            holder.itemView.findViewById<TextView>(R.id.description).setTextColor(ContextCompat.getColor(context, R.color.darkGrey));
            holder.itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(context, R.color.darkGrey));

        }else{
            //3. if its not certified check if it was rectified or its an inspection failure
            if(fixesRequired(item?.id)){
                // This branch runs only when no update certifies the item and all of them are
                // fixes_required. A mix such as fixes_required plus another uncertified status
                // falls through to the unchecked style.
                holder.itemView.findViewById<TextView>(R.id.description).setTextColor(ContextCompat.getColor(context, R.color.red));
                holder.itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(context, R.color.red));
                holder.itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.ic_check_error)
                if(pendingFixes.isNotEmpty()){
                    holder.itemView.findViewById<TextView>(R.id.date).text ="${context.getString(R.string.arg_open_items, "${pendingFixes.size}")}"
                }
            }else{
                holder.itemView.findViewById<TextView>(R.id.description).setTextColor(ContextCompat.getColor(context, R.color.darkGrey));
                holder.itemView.findViewById<TextView>(R.id.date).setTextColor(ContextCompat.getColor(context, R.color.darkGrey));
                holder.itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.ic_unchecked_mark)
                // The date is cleared because a recycled row may still hold text from an item it
                // showed before.
                holder.itemView.findViewById<TextView>(R.id.date).text = ""
            }
        }
        holder.itemView.findViewById<View>(R.id.line1).visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.line2).visibility = View.GONE
    }


    /**
     * Returns false when updates is null or has no entry for the id, because comparing with true
     * absorbs the null.
     */
    private fun isCertified(checkListItem: ID.CheckListItem?): Boolean{
      return   updates?.get(checkListItem)?.any { it?.setStatus == ChecklistUpdateStatus.certified } == true
    }

    /**
     * A missing id yields false. An id mapped to an empty list yields true, because all() holds on
     * no elements.
     */
    private fun fixesRequired(checkListItem: ID.CheckListItem?): Boolean {
        return  updates?.get(checkListItem)?.all { it?.setStatus == ChecklistUpdateStatus.fixes_required } == true
    }



        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
    }
}
