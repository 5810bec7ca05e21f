/*
 * Shows a list of product categories as selectable tiles and marks which ones already have chosen
 * options. The caller fills `categories` and `selection` and then notifies the adapter. A category
 * counts as selected only when its id is a key in `selection`, and its tile then shows how many
 * options are chosen under it. A tap only hands the category to `onClick` and changes neither list
 * here. Every position uses the single `selectable` view type.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.ProductCategories
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.main_files.custom_views.color
import global.ibuild.modules.shared_files.Utils

class ProductCategoryAdapter(val context: Context, var onClick:((ProductCategories) -> Unit)? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Backing list for the rows, so its order is the display order and its size is `getItemCount`.
     */
    val categories = ArrayList<ProductCategories>()
    /**
     * Maps a category id to the options chosen under it; the linked map keeps insertion order, and
     * a null key can match a category whose id is null.
     */
    val selection    = linkedMapOf<Long?, List<ProductOption>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Looks up the enum by its int value; the else branch inflates the same row layout, so an
        // unknown type still gets a usable holder.
        return when (ViewType.values().firstOrNull { it.value == viewType }) {
            ViewType.selectable -> {
                SelectableViewHolder(inflater.inflate(R.layout.row_product_category, parent, false))
            }
            else -> {
                SelectableViewHolder(inflater.inflate(R.layout.row_product_category, parent, false))
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The default implementation returns 0, which matches `ViewType.selectable`, so every row
        // binds through `SelectableViewHolder`.
        return super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        return categories.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = categories[position]

        when (ViewType.values().firstOrNull { it.value == holder.itemViewType }) {
            ViewType.selectable -> (holder as SelectableViewHolder).bind(item)
            else -> {}
        }

    }

    enum class ViewType(val value: Int){
        selectable(0)
    }

    inner class SelectableViewHolder(view: View): RecyclerView.ViewHolder(view) {

        var icon: ImageView = itemView.findViewById(R.id.icon)
        var title = itemView.findViewById<TextView?>(R.id.title)

        fun bind(product : ProductCategories) {

            //set product category
            title?.text = product.category_name

            val options = itemView.findViewById<TextView>(R.id.options_size)

            // Being a key is enough to count as selected, even when the mapped list is empty, in
            // which case the badge shows "0".
            if (selection.containsKey(product.id)) {
                options.visibility = View.VISIBLE
                itemView.setBackgroundResource(R.color.ibuildYellow)
                title?.setTextColor(Color.WHITE)

                product.selected_icon?.let { selected_icon ->
                    Utils.getPicasso(options.context)
                        .load(selected_icon)
                        .into(icon)
                }

                // `fetch()` loads the unselected icon into Picasso's cache without showing it,
                // ready for when the tile is drawn unselected.
                product.not_selected_icon?.let { not_selected_icon ->
                    Picasso.get().load(not_selected_icon).fetch()
                }

            } else {
                product.not_selected_icon?.let { not_selected_icon ->
                    Utils.getPicasso(options.context)
                        .load(not_selected_icon)
                        .into(icon)
                }
                options.visibility = View.GONE
                itemView.setBackgroundResource(R.drawable.grey_wire)
                // Each branch sets icon, background, text colour and badge visibility, so a
                // recycled holder keeps no styling from its previous category.
                title?.setTextColor(options.context.color(R.color.colorPrimary))
            }

            // For example, three options under id 5 give "3"; for an unselected category the
            // lookup is null and the text is cleared while hidden.
            options.text = selection[product.id]?.count()?.toString()

            itemView.setOnClickListener { onClick?.let { it(product) } }
        }

    }

}
