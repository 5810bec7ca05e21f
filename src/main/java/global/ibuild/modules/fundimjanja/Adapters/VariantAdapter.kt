/*
 * Lists product variants in one mixed list. ProductOption items render as variant rows with an
 * image, ProductSku items render as cart rows with a CartButton, and any other object renders as a
 * prompt row. getItemViewType picks the row type from each item's class, and onCreateViewHolder
 * maps that type back to a holder. A tap on any row reports the item and its current adapter
 * position through onClick.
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

class VariantAdapter(
    val context: Context, val onClick: ((Any, Int) -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This is null when the hosting context does not implement CartListener, and CartButton.bind
     * then receives null.
     */
    private val cartListener = context as? CartListener

    enum class ViewType(val value:Int){
        form(0),list(1), prompt(2)
    }

    /**
     * Entries may be ProductOption, ProductSku or any other object, and the class of each entry
     * decides its row type.
     */
    val items = mutableListOf<Any>()

    /**
     * New items are appended to the end and the whole list is redrawn.
     */
    fun addAll(list:List<ProductOption>){
        items.addAll(list)
        Log.e("VARIANTs ADDED", list.toString())
        notifyDataSetChanged()
    }

    /**
     * A new option goes to the top, so only position 0 is announced and the rows below shift down
     * by one.
     */
    fun add(v: ProductOption){
        Log.e("VARIANTs ADDING", v.toString())
        items.add(0, v)
        notifyItemInserted(0)
    }

    /**
     * View type 0 inflates row_variant and 2 inflates row_variant_prompt, while 1 or any unmatched
     * value inflates row_variant_cart.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(ViewType.values().find { it.value == viewType }){
            ViewType.form-> {
                val view = inflater.inflate(R.layout.row_variant, parent, false)
                FormViewHolder(view)
            }
            ViewType.prompt -> {
                val view = inflater.inflate(R.layout.row_variant_prompt, parent, false)
                PromptViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.row_variant_cart, parent, false)
                ListViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val o = items[position]
        return when(o){
            is ProductOption -> ViewType.form.value
            is ProductSku -> ViewType.list.value
            else -> ViewType.prompt.value
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Prompt rows bind nothing but still get the click listener.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
            when(ViewType.values().find { it.value == holder.itemViewType }){
                ViewType.form-> { (holder as FormViewHolder).bind(item as ProductOption) }
                ViewType.list-> { (holder as ListViewHolder).bind(item as ProductSku) }
                else -> { }
            }
            // The item is captured at bind time but the position is read at click time, so after
            // an insert at the top the click reports the row's new position.
            holder.itemView.setOnClickListener { onClick?.invoke(item, holder.adapterPosition) }
    }

    inner class FormViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon = itemView.findViewById<SelectableRoundedImageView>(com.hbb20.R.id.icon)

        /**
         * The description shows the listing title in bold, then a dash and the summary from
         * describeByType, with nothing after the dash when that summary is null.
         */
        fun bind(product: ProductOption) {
            itemView.findViewById<TextView>(R.id.description).text = toHtml("<b>${product.listing_title}</b> - ${ SupplierUtils.describeByType(product.sku_attribute_option_types) ?: "" }")
            // The first document with a local file path supplies the image, and with no documents
            // at all the icon falls back to the selected color.
            if(product.documents.isNotEmpty()){
                product.documents.find { it.localFilePath != null }?.let {
                    K.loadImageFromUrl(it.localFilePath, it.localFilePath, icon, R.color.selected, false)
                }
            }else{
                icon.setImageResource(R.color.selected)
            }
        }
    }

    inner class PromptViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    inner class ListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(product: ProductSku) {
            // A null sku_description leaves just the name followed by a colon.
            itemView.findViewById<TextView>(R.id.description).text = toHtml("${product.sku_name}: ${product.sku_description ?: ""}")
            itemView.findViewById<CartButton>(R.id.post).bind(product, cartListener )
        }
    }

}
