/*
 * Shows Product rows with name and category, keeps product_id unique, and puts new rows at the
 * top. The Silent variants change the list without notifying the RecyclerView, so the caller has
 * to trigger a refresh itself before the view and the list agree again.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

class ProductAdapterAcc(val context: Context, var listener: ProductListener): RecyclerView.Adapter<ProductAdapterAcc.Holder>() {
    val infalter = LayoutInflater.from(context)!!
    val products = mutableListOf<Product>()

    fun add(product: Product){
        // Compares product_id against every current row; a duplicate id is ignored.
        if (!products.map{it.product_id}.any { it == product.product_id }) {
            products.add(0, product)
            notifyItemInserted(0)
        }
    }

    fun addSilent(product: Product){
        if (!products.map{it.product_id}.any { it == product.product_id }) products.add(0, product)
    }

    /**
     * Removes only the first row whose product_id equals key and notifies that exact position; on
     * an empty list the range 0..-1 is empty and nothing happens.
     */
    fun removeProduct(key: ID.SupplierModuleProduct?){
        for(i in 0..(products.size-1)){
            if (products[i].product_id == key){
                products.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    fun removeProduct(product: Product?) {
        // The position is the first row whose product_id equals the given product's id.
        val pos = products.map{it.product_id}.indexOf(product?.product_id)
        products.removeAt(pos)
        notifyItemRemoved(pos)
    }

    fun removeSilent(product: Product?) {
        // Same lookup as removeProduct(Product?), but no notification is sent.
        val pos = products.map{it.product_id}.indexOf(product?.product_id)
        products.removeAt(pos)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = products[position]
        holder.itemView.apply {
            findViewById<TextView>(R.id.name).text = product.name
            findViewById<TextView>(R.id.category).text = product.category
            // The click is attached to the inner R.id.layout, not to the whole row view.
            Utils.setOnClickListener(findViewById<RelativeLayout>(R.id.layout), View.OnClickListener { listener.onClick(product) })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = infalter.inflate(R.layout.row_product_selection, parent, false)
        val holder = Holder(view)
        return holder
    }

    override fun getItemCount(): Int {
        // Runs on every count query, so the listener hears each empty or non-empty state.
        listener.emptyCheck(products.isEmpty())
        return products.size
    }

    class Holder(view: View): RecyclerView.ViewHolder(view) {

    }
    interface ProductListener { 
        fun onClick(product: Product)
        fun emptyCheck(empty: Boolean)
    }
}
