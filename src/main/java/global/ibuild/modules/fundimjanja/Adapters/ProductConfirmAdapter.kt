/*
 * Lists the products chosen for confirmation, each with a cancel control. `add` puts new products
 * at the top and skips any product already in the list, and `removeProduct` drops a product by its
 * id. Pressing cancel only passes the product to `listener`; the row stays until the list is
 * changed through `removeProduct` or directly.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener

class ProductConfirmAdapter(val context: Context, val products: MutableList<Product>, var listener: (Product) -> Unit): RecyclerView.Adapter<ProductConfirmAdapter.Holder>() {

    class Holder(view: View): RecyclerView.ViewHolder(view)

    val infalter = LayoutInflater.from(context)!!

    fun add(product: Product) {

        // The duplicate check uses `contains`, so it depends on how `Product` defines equality.
        if (!products.contains(product)) {
            products.add(0, product)
            notifyItemInserted(0)
        }

    }

    /**
     * Remove a product from the products list
     */
    fun removeProduct(key: ID.SupplierModuleProduct?) {

        // Only the first product with a matching id is removed, and the loop stops right after so
        // the shifted indices are never read.
        for (i in 0 until products.count()) {
            if (products[i].product_id == key) {
                products.removeAt(i)
                break
            }
        }

        // Refreshes the whole list, and does so even when no product matched.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ProductConfirmAdapter.Holder, position: Int) {

        val product = products[position]

        holder.itemView.findViewById<TextView>(R.id.product).text = product.name

        // The click handler captures this row's product, so a recycled holder gets a new handler
        // on every bind.
        holder.itemView.findViewById<TextView>(R.id.cancel).setOnClickListener(object : IbuildClickListener(context) {
            override fun Click(view: View) {
                listener(product)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(infalter.inflate(R.layout.row_product_confirm, parent, false))
    }

    override fun getItemCount(): Int {
        return products.count()
    }
}
