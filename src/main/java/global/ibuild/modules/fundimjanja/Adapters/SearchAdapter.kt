/*
 * Shows search results (products or suppliers) in a RecyclerView and passes row clicks and
 * empty-state changes to a SearchListener. Callers change the shown items through the add, clear,
 * update and remove methods, and each of these redraws the whole list. searchType decides which
 * row layout is inflated and whether a supplier rating is shown. The fixed selection list decides
 * which rows start out checked.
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

import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.SearchType
import global.ibuild.modules.fundimjanja.POJOs.Searchable
import global.ibuild.modules.shared_files.Utils

/**
 * searchType is read each time a row is created or bound, and only SUPPLIER rows use getExtra as a
 * star rating.
 */
class SearchAdapter (
    val context: Context,
    var listener: SearchListener,
    var searchType: SearchType = SearchType.PRODUCT,
    val selection: List<ProductOption>
):
    RecyclerView.Adapter<SearchAdapter.Holder>() {

    val infalter = LayoutInflater.from(context)!!
    val results = mutableListOf<Searchable>()

    fun addAll(products: List<Searchable>) {
        results.addAll(products)
        notifyDataSetChanged()
    }

    fun clear() {
        results.clear()
        notifyDataSetChanged()
    }

    fun add(product: Searchable) {
        results.add(product)
        notifyDataSetChanged()
    }

    /**
     * Removes every entry with the same search id and then inserts the product at index 0, so an
     * item updated at index 3 moves to the top. A null product only removes entries whose id is
     * null.
     */
    fun updateProduct(product: Searchable?) {
        results.removeAll { it.getSearchId() == product?.getSearchId() }
        if(product != null) results.add(0,product)
        notifyDataSetChanged()
    }

    /**
     * Uses the same id matching as updateProduct.
     */
    fun removeProduct(product: Searchable?) {
        results.removeAll { it.getSearchId() == product?.getSearchId() }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = results[position]

        holder.itemView.findViewById<TextView>(R.id.name).text = product.getSearchName()
        holder.itemView.findViewById<TextView?>(R.id.description)?.text = product.getSearchDescription()


        // An item counts as selected when its id and name match a selected option
        holder.check?.isChecked = selection.map { "${it.id}${it.product_name}" }.contains("${product.getSearchId()}${product.getSearchName()}")

        // With a URL, Picasso loads the icon at 130x130 and shows the selected color if loading
        // fails; without a URL, that color is set directly.
        if (product.getIconUrl() != null) {
            Utils.getPicasso(context).load(product.getIconUrl()).resize(130, 130).error(R.color.selected)
                .into(holder.itemView.findViewById<ImageView>(R.id.icon))
        } else holder.itemView.findViewById<ImageView?>(R.id.icon)
            ?.setImageResource(R.color.selected)

        product.getExtra()?.run {
            // The extra value is cast to Float, so for supplier rows it must hold a Float.
            if(searchType == SearchType.SUPPLIER) {
                holder.itemView.findViewById<ScaleRatingBar?>(R.id.simpleRatingBar)
                    ?.apply { rating = this@run as Float }
            }
        }

        // Reports adapterPosition at click time, which can differ from the bound position after
        // the list changes.
        Utils.setOnClickListener(holder.itemView, {
            listener.onClick(product,holder.adapterPosition)
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = infalter.inflate(when(searchType) {
            SearchType.PRODUCT -> R.layout.row_product_selectable
            else -> R.layout.row_hardware_search
        }, parent, false)!!

        return Holder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return searchType.type
    }

    override fun getItemCount(): Int {
        // Runs every time RecyclerView asks for the count, so the listener can get the same empty
        // state many times.
        listener.emptyCheck(results.isEmpty())
        return results.size
    }

    class Holder(
        view: View
    ):RecyclerView.ViewHolder(view) {
        /**
         * This is null when the row layout has no checkbox, so binding skips the check state for
         * those rows.
         */
        val check = itemView.findViewById<CheckBox?>(R.id.check)
    }

    interface SearchListener {
        fun onClick(product: Searchable,index:Int)
        fun emptyCheck(empty: Boolean)
    }
}
