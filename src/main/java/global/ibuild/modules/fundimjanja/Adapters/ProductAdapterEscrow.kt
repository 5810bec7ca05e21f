/*
 * Lists EscrowProduct rows showing name, quantity, unit, price and a category icon, with new rows
 * put at the top. Row clicks go to onClick, and emptyCheck reports whether the list is empty each
 * time the count is read. Lookups and removals by id match on product_id.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.EscrowProduct
import global.ibuild.modules.shared_files.Utils

class ProductAdapterEscrow(val context: Context, var listener: ProductListener): RecyclerView.Adapter<ProductAdapterEscrow.Holder>() {
    val infalter = LayoutInflater.from(context)!!
    val products = mutableListOf<EscrowProduct>()

    fun add(product: EscrowProduct){
        // Skips an item by EscrowProduct equality, whereas hasProduct and the id-based removals
        // match on product_id alone.
        if (!products.contains(product)) {
            products.add(0, product)
            notifyItemInserted(0)
        }
    }

    fun removeProduct(pos: Int){
        products.removeAt(pos)
        notifyItemRemoved(pos)
    }

    fun hasProduct(product_id: String?): Boolean {
        // A null product_id matches rows whose product_id is null.
        return products.filter{it.product_id == product_id}.isNotEmpty()
    }

    fun removeProduct(product_id: String?) {
        // Removes every matching row, which may leave gaps at several positions, so the whole list
        // is refreshed.
        products.removeAll{it.product_id == product_id}
        this.notifyDataSetChanged()
    }

    fun removeProduct(product: EscrowProduct?) {
        products.removeAll{it.product_id == product?.product_id}
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = products[position]
        holder.itemView.apply {
            findViewById<TextView>(R.id.name).text = product.name
            findViewById<TextView>(R.id.qty).text = product.quantity.toString()
            findViewById<TextView>(R.id.unit).text = product.unit
            // For example, a unit_price of 250 shows as "@250".
            findViewById<TextView>(R.id.price).text = "@${product.unit_price}"

            Utils.setOnClickListener(holder.itemView, View.OnClickListener { listener.onClick(product) })
            // K.loadIcon picks the image from the product's category.
            K.loadIcon(product.category, findViewById<ImageView>(R.id.icon))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = infalter.inflate(R.layout.row_product_escrow, parent, false)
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
    interface ProductListener {
        fun onClick(product: EscrowProduct)
        fun emptyCheck(empty: Boolean)
    }
}
