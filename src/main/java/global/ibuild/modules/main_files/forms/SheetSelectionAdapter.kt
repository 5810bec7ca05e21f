/*
 * Shows a list of GridSelection options as RecyclerView rows, using the one row layout picked by
 * itemLayout for the whole list. Each bind fills the title, marks the row whose value equals
 * selected, loads an icon from a resource id or a URL, and sends the item to listener on click.
 * Placeholder items are blanked so they cannot show data from a reused row.
 */
package global.ibuild.modules.main_files.forms

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView

/**
 * selected is compared with each item's value using equals. A null selected marks no row.
 */
class SheetSelectionAdapter(
    var context: Context,
    var items: List<GridSelection>,
    var listener: ((GridSelection) -> Unit)? = null,
    val selected: Any? = null,
    var itemLayout: ItemLayout
) : RecyclerView.Adapter<SheetSelectionAdapter.SelectionViewHolder>() {
    val selection = mutableListOf<GridSelection>()
    val inflater: LayoutInflater = LayoutInflater.from(context)

    inner class SelectionViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // inflates the cell layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        // Default has no case of its own and falls to the not-padded layout through else.
        // HugeIconRepairs shares the big-icon layout and differs only in how onBindViewHolder
        // styles its icon.
        val view = inflater.inflate(
            when (itemLayout) {
                ItemLayout.Padded -> R.layout.row_bottom_sheet_option
                ItemLayout.WideIcon -> R.layout.row_bottom_sheet_option_wide_icon
                ItemLayout.HugeIconRepairs, ItemLayout.HugeIcon -> R.layout.row_bottom_sheet_option_big_icon
                else -> R.layout.row_bottom_sheet_option_not_padded
            }, parent, false
        )
        return SelectionViewHolder(view)
    }

    // total number of cells
    override fun getItemCount(): Int {
        return items.size
    }

    // binds the item's data to each cell
    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
        val item = items[position]
        // Placeholder items are cleared and return before anything is bound, so they get no title,
        // icon, selected marker or click listener.
        if (item.placeHolder) {
            // Row views are reused, so each field must be reset here. Otherwise a placeholder
            // would show the title, icon or marker left from an earlier item.
            holder.itemView.findViewById<iBUILDTextView>(R.id.text).text = ""
            holder.itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(null)
            holder.itemView.findViewById<TextView>(R.id.selected).visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            return
        }

        if (itemLayout == ItemLayout.HugeIconRepairs) {
            holder.itemView.findViewById<ImageView>(R.id.icon).setBackgroundResource(R.drawable.red_circle)
            // Context.getColorStateList(int) exists only from API 23. On older devices the red
            // circle background is set but the icon keeps its own colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) holder.itemView.findViewById<ImageView>(R.id.icon).imageTintList =
                context.getColorStateList(android.R.color.white)
        }

        holder.itemView.findViewById<iBUILDTextView>(R.id.text).text = item.title
        // The selected != null check stops rows with a null value from being marked when nothing
        // is selected. For example, with selected = null and item.value = null, equals alone would
        // be true.
        if (item.value == selected && selected != null) holder.itemView.findViewById<TextView>(R.id.selected).visibility = View.VISIBLE
        else holder.itemView.findViewById<TextView>(R.id.selected).visibility = View.GONE
        // These blocks only set the icon to VISIBLE and never hide it. When an item has no icon,
        // the icon view keeps whatever visibility it already had.
        item.iconRes?.let {
            holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(it)
            holder.itemView.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
        }
        // When an item has both iconRes and iconUrl, the URL load runs second, and a blank URL
        // leaves the resource icon in place.
        item.iconUrl?.let {
            if (it.isNullOrBlank()) return@let
            K.loadImageFromUrl(it, it, holder.itemView.findViewById<ImageView>(R.id.icon), R.color.selected, item.cacheableIcon, true)
            holder.itemView.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
        }
        // listener is read when the click happens, not when the row is bound. Replacing it later
        // affects rows already bound, and a null listener makes the click do nothing.
        Utils.setOnClickListener(holder.itemView) { listener?.let { it(item) } }
    }

    enum class ItemLayout {
        Padded,
        Default,
        WideIcon,
        HugeIconRepairs,
        HugeIcon
    }
}
