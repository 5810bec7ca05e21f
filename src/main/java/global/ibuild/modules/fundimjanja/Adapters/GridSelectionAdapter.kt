/*
 * Shows a list of GridSelection choices in a RecyclerView and tracks which ones the user has
 * picked, in single-choice or multi-choice mode. The ItemLayout chosen at construction decides
 * which row layout and Holder subclass onCreateViewHolder builds, and every subclass exposes the
 * same title, icon, selector and onSelection members so onBindViewHolder can treat them alike. The
 * selection list is shared by binding and click handling: a tap changes it in toggleSelection, the
 * affected rows are redrawn from it, and selectionChange is then called. Items compare by title,
 * not by identity.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.CheckableImageView
import com.squareup.picasso.Picasso
import global.ibuild.modules.shared_files.Utils

class GridSelectionAdapter(
        var context: Context,
        var choices: List<GridSelection> = emptyList(),
        var singleSelection: Boolean = true,
        var itemLayout: ItemLayout? = ItemLayout.Default,
        var selected: GridSelection? = null,
        var selectionChange: ((GridSelection) -> Unit)? = null
) : RecyclerView.Adapter<GridSelectionAdapter.Holder>() {
    /**
     * Holds the picked items; an item counts as selected when any entry here has the same title.
     */
    val selection = mutableListOf<GridSelection>()
    /**
     * Copy of choices taken once at construction, so later changes to the choices property do not
     * reach the list; use addItem or clear instead.
     */
    val items = choices.toMutableList()
    val inflater: LayoutInflater = LayoutInflater.from(context)!!

    init {
        // Preselects the given item; it is not added to items, so it only shows as selected if an
        // item with the same title is present.
        selected?.let { selection.add(it) }
    }

    fun addItem(item: GridSelection) {
        items.add(item)
        // Appends at the end and notifies only that position, so existing rows are not rebound.
        notifyItemInserted(items.size - 1)
    }

    /**
     * Empties the list and, by default, the selection too; passing false keeps earlier picks so
     * refilled items with matching titles come back selected.
     */
    fun clear(clearSelection: Boolean = true) {
        items.clear()
        if (clearSelection) selection.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val viewHolder: Holder
        // A null itemLayout or Default falls through to the else branch and uses the standard grid
        // row.
        when (itemLayout) {
            ItemLayout.Simple -> {
                val view = inflater.inflate(R.layout.row_grid_selection_simple, parent, false)
                viewHolder = SimpleViewHolder(view)
            }
            ItemLayout.Flat -> {
                val view = inflater.inflate(R.layout.row_bottom_sheet_option_not_padded, parent, false)
                viewHolder = FlatViewHolder(view)
            }
            ItemLayout.FlatPadded -> {
                val view = inflater.inflate(R.layout.row_bottom_sheet_option, parent, false)
                viewHolder = FlatViewHolder(view)
            }
            ItemLayout.RoundedIcon -> {
                val view = inflater.inflate(R.layout.row_selection_round_icon, parent, false)
                viewHolder = RoundedViewHolder(view)
            }
            ItemLayout.RoundedIconPlus -> {
                val view = inflater.inflate(R.layout.row_selection_round_icon_plus, parent, false)
                viewHolder = RoundedPlusViewHolder(view)
            }
            // WideIcon has its own layout but reuses FlatViewHolder, so that layout must provide
            // the same text, icon and selected ids.
            ItemLayout.WideIcon -> {
                val view = inflater.inflate(R.layout.row_bottom_sheet_option_wide_icon, parent, false)
                viewHolder = FlatViewHolder(view)
            }
            ItemLayout.FlatBlue -> {
                val view = inflater.inflate(R.layout.row_blue_grid_selection, parent, false)
                viewHolder = GridViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.row_grid_selection, parent, false)
                viewHolder = GridViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Holders are recycled, so a placeholder row must undo everything a previous bind set:
        // text, any pending image load, the selected look and the click listener.
        if (item.placeHolder) {
            holder.title.text = null
            Picasso.get().cancelRequest(holder.icon)
            holder.icon.setImageDrawable(null)
            holder.onSelection(false)
            holder.itemView.setOnClickListener(null)
            return
        }
        holder.title.text = item.title
        // Only RoundedViewHolder gets a subtitle here; RoundedPlusViewHolder has a subtitle view
        // but it is not filled in by this method.
        if (holder is RoundedViewHolder && item.subtitle != null) holder.subtitle.text = item.subtitle
        item.iconRes?.let {
            holder.icon.setImageResource(it)
            holder.icon.visibility = View.VISIBLE
            if (itemLayout != ItemLayout.FlatBlue) holder.itemView.setBackgroundResource(R.color.dark_white)
        }
        // A URL icon is loaded after the resource icon, so when both are present the downloaded
        // image replaces the resource one once it arrives, falling back to the placeholder
        // drawable on error.
        if (!item.iconUrl.isNullOrBlank()) {
            Utils.getPicasso(context)
                    .load(item.iconUrl)
                    .error(R.drawable.placeholder)
                    .into(if (holder is RoundedViewHolder) holder.icon as CircleImageView else holder.icon)
            holder.icon.visibility = View.VISIBLE
            holder.itemView.setBackgroundResource(R.color.dark_white)
        }
        // Disabled items skip the normal selection lookup because setDisabledState has already
        // drawn them as selected.
        if (!setDisabledState(item, holder)) setSelectionState(item, holder)
        Utils.setOnClickListener(holder.itemView) { toggleSelection(holder, item) }
        // Runs last, so for every layout other than Default and FlatBlue the row background ends
        // up white whatever was set above; those two keep the background chosen by
        // GridViewHolder.onSelection.
        if (itemLayout != ItemLayout.Default && itemLayout != ItemLayout.FlatBlue)
            holder.itemView.setBackgroundResource(R.color.white)
    }

    private fun toggleSelection(holder: Holder, item: GridSelection) {
        // Example: in single mode with selection [A], tapping B clears it and gives [B]; tapping B
        // again removes it and leaves the selection empty.
        val found = selection.find { it.title == item.title }
        if (found == null) {
            if (singleSelection && selection.isNotEmpty()) selection.clear()
            selection.add(item)
        } else selection.removeAll { it.title == item.title }
        // In single mode the previously selected row may be anywhere, so the whole list is
        // rebound; in multi mode only the tapped row changes and is redrawn directly.
        if (singleSelection) notifyDataSetChanged()
        else setSelectionState(item, holder)
        // Called on both select and deselect with the tapped item; callers must check selection to
        // tell which happened.
        selectionChange?.invoke(item)
    }

    private fun setSelectionState(item: GridSelection, holder: Holder) {
        val found = selection.find { it.title == item.title }
        holder.onSelection(found != null)
    }

    // Returns true when the item is disabled, in which case it is shown as selected and not clickable
    private fun setDisabledState(item: GridSelection, holder: Holder): Boolean {
        if (item.disabled) {
            holder.onSelection(true)
            holder.itemView.isEnabled = false
            holder.title.isEnabled = false
            holder.icon.isEnabled = false
            holder.selector?.isEnabled = false
        } else {
            // Enabled flags are reset explicitly because a recycled holder may still carry the
            // disabled state from an earlier item.
            holder.itemView.isEnabled = true
            holder.title.isEnabled = true
            holder.icon.isEnabled = true
            holder.selector?.isEnabled = true
        }
        return item.disabled
    }


    @Suppress("SpellCheckingInspection")
    inner class GridViewHolder(view: View) : Holder(view) {
        override var title: TextView = view.findViewById(R.id.title)
        override var icon: ImageView = view.findViewById(R.id.icon)
        /**
         * This layout has no separate selection marker; the getter always returns null and
         * assignments are ignored.
         */
        override var selector: View?
            get() = null
            set(value) {}

        init {
            // Resets the alpha to full opacity when the holder is created.
            itemView.alpha = 1f
        }

        override fun onSelection(selected: Boolean) {
            // FlatBlue rows switch between yellow and grey outlined drawables, and all other
            // layouts that use this holder switch between the yellow and white colours.
            val res = when (itemLayout) {
                ItemLayout.FlatBlue -> if (selected) R.drawable.yellow_bg_wired
                else R.drawable.grey_bg_wired
                else -> if (selected) R.color.ibuildYellow
                else R.color.white
            }
            itemView.setBackgroundResource(res)
            (icon as? CheckableImageView)?.setChecked(selected)
        }
    }

    inner class FlatViewHolder(view: View) : Holder(view) {
        override var title: TextView = view.findViewById(R.id.text)
        override var icon: ImageView = view.findViewById(R.id.icon)
        var selectedIcon: View = view.findViewById(R.id.selected)
        /**
         * Returns the check mark view so setDisabledState can disable it together with the row.
         */
        override var selector: View?
            get() = selectedIcon
            set(value) {}

        override fun onSelection(selected: Boolean) {
            selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
        }

    }

    inner class SimpleViewHolder(view: View) : Holder(view) {
        override var title: TextView = view.findViewById(R.id.text)
        override var icon: ImageView = view.findViewById(R.id.icon)
        var selectedIcon: ImageView = view.findViewById(R.id.selected)
        override var selector: View?
            get() = selectedIcon
            set(value) {}

        override fun onSelection(selected: Boolean) {
            // Always shows an icon, swapping between a checked and an unchecked drawable instead
            // of hiding it.
            if (selected) selectedIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_selectable))
            else selectedIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_unselected))
        }
    }

    inner class RoundedViewHolder(view: View) : Holder(view) {
        override var title: TextView = view.findViewById(R.id.text)
        var subtitle: TextView = view.findViewById(R.id.subtitle)
        override var icon: ImageView = view.findViewById(R.id.icon)
        var selectedIcon: View = view.findViewById(R.id.selected)
        override var selector: View?
            get() = selectedIcon
            set(value) {}

        override fun onSelection(selected: Boolean) {
            selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    inner class RoundedPlusViewHolder(view: View) : Holder(view) {
        override var title: TextView = view.findViewById(R.id.text)
        var subtitle: TextView = view.findViewById(R.id.subtitle)
        override var icon: ImageView = view.findViewById(R.id.icon)
        var selectedIcon: TextView = view.findViewById(R.id.selected)
        override var selector: View?
            get() = selectedIcon
            set(value) {}

        override fun onSelection(selected: Boolean) {
            if (selected) {
                // The marker is a TextView whose bottom compound drawable switches between a check
                // and an add icon.
                selectedIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(selectedIcon.context, R.drawable.ic_check_selectable))
            } else {
                selectedIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(selectedIcon.context, R.drawable.ic_add_circle_outline))
            }
        }
    }


    /**
     * Common shape the adapter binds against; each layout maps its own view ids onto these
     * members.
     */
    abstract inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        abstract var title: TextView
        abstract var icon: ImageView
        abstract var selector: View?
        abstract fun onSelection(selected: Boolean)
    }

    /**
     * Each value picks a row layout and holder in onCreateViewHolder.
     */
    enum class ItemLayout {
        Default, WideIcon, RoundedIcon, RoundedIconPlus, Flat, FlatPadded, FlatBlue, Simple
    }
}
