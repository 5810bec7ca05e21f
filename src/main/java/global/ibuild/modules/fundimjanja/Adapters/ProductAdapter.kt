/*
 * Keeps a list of ProductSku rows for a RecyclerView, plus a separate list of selected products,
 * and reports events back through ProductListener. Callers change the rows with add, addAll,
 * updateProduct and removeProduct, and each of these notifies the adapter so rows rebind.
 * Selection changes go through toggleSelection or clearSelection, and both of them also call
 * onSelectionChange. Binding a row loads its icon, joins its name and description, and sends row
 * clicks to onClick.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.joooonho.SelectableRoundedImageView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.withShrinkArgs
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.shared_files.Utils

class ProductAdapter(val context: Context, var listener: ProductListener): RecyclerView.Adapter<ProductAdapter.Holder>() {
    val infalter = LayoutInflater.from(context)!!
    val products = mutableListOf<ProductSku>()
    /**
     * Filled only by toggleSelection and emptied by clearSelection; membership uses ProductSku
     * equality, not id.
     */
    val selection = mutableListOf<ProductSku>()

    fun clearSelection() {
        selection.clear()
        notifyDataSetChanged()
        listener.onSelectionChange()
    }

    fun add(product: ProductSku) {
        products.add(product)
        notifyDataSetChanged()
    }
    fun add(pos: Int, product: ProductSku) {
        products.add(pos, product)
        notifyItemInserted(pos)
    }
    /**
     * The argument must not be null, because the !! throws on null; the whole list is replaced.
     */
    fun addAll(prdcts: List<ProductSku>?) {
        products.clear()
        products.addAll(prdcts!!)
        notifyDataSetChanged()
    }
    /**
     * A null or empty map leaves the list empty; rows follow the map's iteration order.
     */
    fun addAll(prdcts: Map<String, ProductSku>?) {
        products.clear()
        if(prdcts?.isNotEmpty() == true){
            for(entry in prdcts.iterator()){
                products.add(entry.value)
            }
        }
        notifyDataSetChanged()
    }
    /**
     * Drops every row with the same id, then puts the product at the top; with a null argument,
     * rows whose id is null are dropped and nothing is added.
     */
    fun updateProduct(product: ProductSku?) {
        products.removeAll {it.id == product?.id}
        product?.let {
            products.add(0, it)
        }

        notifyDataSetChanged()
    }
    fun removeProduct(product: ProductSku?) {
        products.removeAll {it.id == product?.id}
        notifyDataSetChanged()
    }
    fun removeProduct(pos: Int) {
        products.removeAt(pos)
        notifyItemRemoved(pos)
    }
    /**
     * Flips membership and rebinds only that product's row.
     */
    fun toggleSelection(product: ProductSku) {
        if(selection.contains(product)){
            selection.remove(product)
        }else{
            selection.add(product)
        }
        this.notifyItemChanged(products.indexOf(product))
        listener.onSelectionChange()
    }
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = products[position]
        product.getIconUrl().let {
            // A null or blank URL shows the R.color.selected fill, which is also used when loading
            // fails.
            if(!it.isNullOrBlank()) {
                Utils.getPicasso(context).load(it withShrinkArgs 50).error(R.color.selected).into(holder.itemView.findViewById<SelectableRoundedImageView>(R.id.icon))
            } else {
                holder.itemView.findViewById<SelectableRoundedImageView>(R.id.icon).setImageResource(R.color.selected)
            }
        }
        // A null description gives "name: " with nothing after the colon.
        holder.itemView.findViewById<TextView>(R.id.name).text = "${product.sku_name}: ${product.sku_description ?: ""}"
        Utils.setOnClickListener(holder.itemView, View.OnClickListener { listener.onClick(product) })
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.check).visibility = View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = infalter.inflate(R.layout.row_product_selectable, parent, false)
        val holder = Holder(view)
        return holder
    }

    override fun getItemCount(): Int {
        // Runs on every count query, so the listener can hear the same answer many times.
        listener.emptyCheck(products.isEmpty())
        return products.size
    }

    class Holder(view: View): RecyclerView.ViewHolder(view) {

    }
    interface ProductListener{
        fun onSelectionChange()
        fun onClick(product: ProductSku)
        fun emptyCheck(empty: Boolean)
    }
}
