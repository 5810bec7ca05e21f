/*
 * Shows recent ProductOption entries as lowercase names and passes the tapped option to a
 * callback. The adapter keeps the list it is given and changes it in place, so the caller and the
 * adapter share the same items. Every change method redraws the whole list.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.shared_files.IbuildClickListener

class SearchRecentAdapter (
    val context: Context,
    items: MutableList<ProductOption>,
    var listener:(product: ProductOption) -> Unit
): RecyclerView.Adapter<SearchRecentAdapter.Holder>() {
    val infalter = LayoutInflater.from(context)!!
    /**
     * This is the caller's own list object and not a copy. If the caller changes it directly, it
     * must also notify the adapter.
     */
    val results = items

    fun addAll(products: List<ProductOption>) {
        results.addAll(products)
        notifyDataSetChanged()
    }

    fun clear() {
        results.clear()
        notifyDataSetChanged()
    }

    fun add(product: ProductOption) {
        results.add(product)
        notifyDataSetChanged()
    }

    /**
     * Entries match on id alone. A null product only removes entries with a null id.
     */
    fun updateProduct(product: ProductOption?) {
        results.removeAll { it.id == product?.id }
        if(product != null) results.add(0,product)
        notifyDataSetChanged()
    }

    fun removeProduct(product: ProductOption?) {
        results.removeAll { it.id == product?.id }
        notifyDataSetChanged()
    }
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val option = results[position]

        (holder.itemView as TextView).text = option.product_name?.toLowerCase()

        // A new click listener is attached on each bind, so a reused row reports only the option
        // it currently shows.
        holder.itemView.setOnClickListener(object: IbuildClickListener(context) {
            override fun Click(view: View) {
                listener(option)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = infalter.inflate(R.layout.row_product_recent, parent, false)!!
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return results.size
    }

    class Holder(
        view: View
    ): RecyclerView.ViewHolder(view)
}
