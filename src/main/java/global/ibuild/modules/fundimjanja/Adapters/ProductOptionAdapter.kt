/*
 * Shows product options as rows with a checkbox and lets the user toggle each one in and out of
 * `selection`. Both lists are filled by the caller, and only `products` drives what rows appear.
 * Options are matched by `id`, not by object identity, so an option counts as selected when any
 * entry in `selection` shares its id. A tap changes `selection` and then redraws just that row,
 * and the redraw recomputes the checkbox state.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.shared_files.Utils

class ProductOptionAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * The options the user has ticked, kept in tap order and compared by id; it may hold options
     * that are not in `products`.
     */
    val selection = ArrayList<ProductOption>()
    val products  = ArrayList<ProductOption>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The else branch inflates the same layout, so every view type gets the same holder.
        return when (ViewType.values().firstOrNull { it.value == viewType }) {
            ViewType.selectable -> {
                SelectableViewHolder(inflater.inflate(R.layout.row_new_product_selectable, parent, false))
            }
            else -> {
                SelectableViewHolder(inflater.inflate(R.layout.row_new_product_selectable, parent, false))
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Returns 0 for every position, which is the value of `selectable`.
        return super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        return products.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = products[position]

        when (ViewType.values().firstOrNull { it.value == holder.itemViewType }) {
            ViewType.selectable -> (holder as SelectableViewHolder).bind(item)
            else -> {}
        }

    }

    enum class ViewType(val value: Int){
        selectable(0)
    }

    inner class SelectableViewHolder(view: View): RecyclerView.ViewHolder(view) {

        fun bind(product : ProductOption) {

            // Computed once per bind; the click handler below reuses this value rather than
            // checking again.
            val selected = selection.any { it.id == product.id }

            itemView.findViewById<TextView>(R.id.name).text = product.product_name
            itemView.findViewById<CheckBox>(R.id.check).isChecked = selected

            product.getIconUrl()?.let { icon ->
                Utils.getPicasso(context)
                    .load(icon)
                    .resize(130, 130)
                    .error(R.color.selected)
                    .into(itemView.findViewById<ImageView>(R.id.icon))
            }

            itemView.setOnClickListener {
                if (selected) {
                    // `removeAll` drops every entry with this id, so duplicate ids are cleared in
                    // one tap.
                    selection.removeAll { it.id == product.id }
                } else {
                    selection.add(product)
                }
                // Rebinding the row refreshes both the checkbox and the captured `selected` value;
                // without it a second tap would repeat the same toggle.
                notifyItemChanged(this.adapterPosition)
            }
        }

    }

}
