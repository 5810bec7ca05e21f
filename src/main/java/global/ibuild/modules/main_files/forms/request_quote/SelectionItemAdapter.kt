/*
 * Shows a list of GridSelection options where each tap toggles that option's value and then calls
 * enableNext so the host can react. addItems replaces the whole list. hasSelected and
 * selectedItems read the same list, so the host can check for and collect the current choices.
 * Holder.bind draws the title, the icon, with a remote URL taking priority over a resource, and a
 * marker shown only for selected rows.
 */
package global.ibuild.modules.main_files.forms.request_quote

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView

class SelectionItemAdapter(
    val enableNext: () -> Unit,
) : RecyclerView.Adapter<SelectionItemAdapter.Holder>() {
    /**
     * Selection state lives in the GridSelection objects held here; clicks change those objects in
     * place instead of keeping a separate set of picks.
     */
    private val items: MutableList<GridSelection> = mutableListOf()

    /**
     * Replaces the contents instead of appending; an empty list clears every row.
     */
    fun addItems(items: List<GridSelection>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Only an explicit true counts, so both null and false read as not selected.
     */
    fun hasSelected() = items.any { it.value == true }

    fun selectedItems() = items.filter { it.value == true }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_bottom_sheet_option_not_padded, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // Toggle examples: null becomes true, true becomes false, false becomes true. The row is
        // then rebound so its marker updates before enableNext runs.
        Utils.setOnClickListener(holder.itemView, View.OnClickListener {
            // Toggle the selection; an unset value becomes selected
            item.value = if (item.value != null) !(item.value as Boolean) else true
            items[position] = item
            notifyItemChanged(position)
            enableNext.invoke()
        })
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: GridSelection) {
            itemView.findViewById<iBUILDTextView>(R.id.text).text = item.title
            // A non-blank URL wins over iconRes; either way a failed load shows the painting
            // fallback drawable.
            if (!item.iconUrl.isNullOrBlank()) {
                Utils.getPicasso(itemView.context)
                    .load(item.iconUrl)
                    .error(R.drawable.services_icons_painting)
                    .into(itemView.findViewById<ImageView>(R.id.icon))
                itemView.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
            } else if (item.iconRes != null) {
                Utils.getPicasso(itemView.context)
                    .load(item.iconRes!!)
                    .error(R.drawable.services_icons_painting)
                    .into(itemView.findViewById<ImageView>(R.id.icon))
                itemView.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
            }
            // GONE rather than INVISIBLE, so unselected rows reserve no space for the marker.
            itemView.findViewById<TextView>(R.id.selected).visibility =
                if (item.value == true) View.VISIBLE else View.GONE
        }
    }
}
