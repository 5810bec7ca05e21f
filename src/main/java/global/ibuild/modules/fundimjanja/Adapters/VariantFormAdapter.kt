/*
 * Feeds a RecyclerView with ProductOption rows, each inflated from row_variant and bound by
 * FormViewHolder. Callers fill items through addAll or add, which also notify the view of the
 * change. onBindViewHolder then sets an HTML description and an icon for each row, and sends a row
 * click to the optional onClick callback with the option and its current adapter position. The
 * hosting Context doubles as the CartListener when it implements that interface, and
 * ListViewHolder passes that listener to a CartButton when binding a ProductSku.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.joooonho.SelectableRoundedImageView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.CartListener
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.custom_views.CartButton
import global.ibuild.modules.main_files.custom_views.toHtml
import global.ibuild.modules.main_files.forms.supplier_product_registration.SupplierUtils

class VariantFormAdapter(
    val context: Context,
    val onClick: ((clickedObject: Any, adapterPosition: Int) -> Unit)? = null
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Backing list read by getItemCount and onBindViewHolder. Changing it directly skips the
     * notify calls that add and addAll make.
     */
    val items: MutableList<ProductOption> = ArrayList()
    /**
     * Null when the Context does not implement CartListener, because the safe cast yields null
     * instead of throwing.
     */
    private val cartListener: CartListener? = context as? CartListener

    enum class ViewType(val value: Int) {
        form(0),
        list(1),
        prompt(2)
    }

    fun addAll(list: List<ProductOption>) {
        items.addAll(list);
        Log.e("VARIANTs ADDED", list.toString())
        // Rebinds every row, not only the appended ones.
        notifyDataSetChanged()
    }

    fun add(v: ProductOption) {
        Log.e("VARIANTs ADDING", v.toString())
        items.add(v);
        // The new item sits at the last index, so with 3 items before the call it is reported as
        // inserted at position 3.
        notifyItemInserted(items.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row is shown as a form row
        val itemView = inflater.inflate(R.layout.row_variant, parent, false)
        return FormViewHolder(itemView)
    }

    override fun getItemViewType(position: Int): Int {
        // Returns form for every position, so onCreateViewHolder always receives 0 and always
        // builds a FormViewHolder.
        return ViewType.form.value
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val product = items[position]
        (holder as FormViewHolder).bind(product)
        // The product is captured at bind time, but adapterPosition is read when the click
        // happens, so it reflects any moves since binding.
        holder.itemView.setOnClickListener { onClick?.invoke(product, holder.adapterPosition) }
    }

    inner class PromptViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    inner class ListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(product: ProductSku) {
            val description = itemView.findViewById<TextView>(R.id.description)
            description.text =
                toHtml("${product.sku_name}: ${product.sku_description ?: ""}")

            val cart = itemView.findViewById<CartButton>(R.id.cart)
            cart.bind(product, cartListener)
        }
    }

    inner class FormViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder and reused on every rebind.
         */
        val icon: SelectableRoundedImageView = itemView.findViewById(R.id.icon)
        fun bind(product: ProductOption) {
            val description = itemView.findViewById<TextView>(R.id.description)
            // Puts the bold listing_title before the type description. A null description becomes
            // an empty string, so the text never shows "null".
            description.text =
                toHtml("<b>${product.listing_title}</b> - ${SupplierUtils.describeByType(product.sku_attribute_option_types) ?: ""}")

            if (product.documents.isNotEmpty()) {
                // Show the first document that has a local file
                val doc = product.documents.firstOrNull { it.localFilePath != null }
                if (doc != null) {
                    K.loadImageFromUrl(
                        doc.localFilePath,
                        doc.localFilePath,
                        icon, R.color.selected,false
                    )
                } else {
                    // R.color.selected is the fallback both when no document has a local file and
                    // when there are no documents at all.
                    icon.setImageResource(R.color.selected)
                }
            }else {
                icon.setImageResource(R.color.selected);
            }
        }
    }
}
