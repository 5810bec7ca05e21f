/*
 * Shows a report of checklist updates. Each row holds the update's notes, a nested photo list and
 * a nested list of its checklist item with a state icon. setUpdates fills the rows and adds a text
 * placeholder when the list is empty; getItemViewType picks the layout by whether an entry is a
 * String. For each update row, onBindViewHolder builds a one-entry map from the update's
 * checklistItemId to that update, then passes it with the matching checklist items to
 * ReportUpdatesAdapter. checkListItems is read at bind time, so it has to be set through
 * setUpdates before rows are bound.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.PersonalMedia
import global.ibuild.modules.shared_files.ID

class ReportChecklistAdapter(
    var context: Context
): RecyclerView.Adapter<ReportChecklistAdapter.Holder>() {

    /**
     * View type for ChecklistUpdate entries.
     */
    val UPDATE_VIEW = 0

    /**
     * View type for String placeholder entries.
     */
    val STRING_VIEW = 1

    /**
     * Holds ChecklistUpdate entries, or a single String placeholder when there are no updates.
     */
    private var items:MutableList<Any> = ArrayList()

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    var checkListItems: List<ChecklistItem> = emptyList()

    /**
     * A null list returns without touching the rows or checkListItems. An empty list gives exactly
     * one placeholder row with the no_items_to_show text.
     */
    fun setUpdates(items: List<ChecklistUpdate>?, checkListItems: List<ChecklistItem>) {
        if (items != null) {
            this.items.clear()
            this.items.addAll(items)

            if(items.isEmpty()){
                this.items.add(context.getString(R.string.no_items_to_show))
            }

            this.checkListItems = checkListItems

            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(items[position] is String){
            STRING_VIEW
        }else{
            UPDATE_VIEW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = if (viewType == STRING_VIEW)
            Holder(inflater.inflate(R.layout.row_checklist_item_report_none, parent, false))
        else
            Holder(inflater.inflate(R.layout.row_checklist_item_report, parent, false))

        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]

        if(holder.itemViewType == STRING_VIEW) {
            holder.itemView.findViewById<TextView>(R.id.description).text = item.toString()
        }else{
            // Any entry that is not a String is treated as a ChecklistUpdate; an entry of another
            // type would throw ClassCastException here.
            item as ChecklistUpdate

            // The notes are inserted into the notes_args string, and the result is parsed as HTML.
            holder.itemView.findViewById<TextView>(R.id.notes).text = Html.fromHtml(context.getString(R.string.notes_args, item.notes))

            val photos:MutableList<PersonalMedia> = item.checklistUpdatePhotos
                .map{ it.document }.toMutableList()

            /** PHOTOS */
            holder.itemView.findViewById<IbuildRecyclerView>(R.id.photosRecycler).setHasFixedSize(false)
            // Recycled holders keep their decorations, so this check stops another 8-pixel spacing
            // from stacking up on each rebind.
            if (holder.itemView.findViewById<IbuildRecyclerView>(R.id.photosRecycler).itemDecorationCount == 0) {
                holder.itemView.findViewById<IbuildRecyclerView>(R.id.photosRecycler).addItemDecoration(
                    SpacesItemDecoration(8)
                )
            }
            // Each bind creates a new MediaAdapter; tapping an image starts a download of that
            // document through ProjectUtils.
            holder.itemView.findViewById<IbuildRecyclerView>(R.id.photosRecycler).adapter = MediaAdapter(
                context,
                photos,
                MediaAdapter.DOCUMENT_IMAGE_VIEW
            ){ documentImage ->
                ProjectUtils.InitializeFileDownload(documentImage, context)
            }

            holder.itemView.findViewById<TextView>(R.id.photos_tag).text = context.getString(R.string.photos_args, photos.size.toString())

            // The photo list and its tag are shown or hidden together, depending on whether the
            // update has any photos.
            holder.itemView.findViewById<IbuildRecyclerView>(R.id.photosRecycler).visibility = if(photos.isEmpty()) {
                holder.itemView.findViewById<TextView>(R.id.photos_tag).visibility = View.GONE
                View.GONE
            }else {
                holder.itemView.findViewById<TextView>(R.id.photos_tag).visibility = View.VISIBLE
                View.VISIBLE
            }


            // The map holds only this update. The nested row therefore reflects this update's
            // status and actions alone, even when other rows share the same checklist item id.
            val updates:MutableMap<ID.CheckListItem, MutableList<ChecklistUpdate>> = HashMap()

            updates.getOrPut(item.checklistItemId){ ArrayList() }.add(item)

            /** UPDATES */
            holder.itemView.findViewById<IbuildRecyclerView>(R.id.updatesRecycler).setHasFixedSize(false)
            holder.itemView.findViewById<IbuildRecyclerView>(R.id.updatesRecycler).adapter = ReportUpdatesAdapter(context).apply {
                // Only checklist items whose id equals the update's checklistItemId are kept; if
                // none match, the nested list is empty.
                setItems(checkListItems.filter { it.id == item.checklistItemId })
                this.updates = updates
                notifyDataSetChanged()
            }
        }
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
