/*
 * A RecyclerView adapter that draws each ProductSku in the skus list with one of five row layouts,
 * chosen by the adapter-wide viewType that getItemViewType reports for every position. Each holder
 * implements Bindable, so onBindViewHolder only casts the holder and passes it skus[position].
 * Rows share adapter state: selection holds checked rows, hardwareId is written into any product
 * that lacks one during bind, and isSupplier together with quote decides whether quote rows accept
 * an editable unit price. Cart taps go to the context when it implements CartListener. Edit,
 * delete and row taps go to onClick with a SkuAction and the adapter position.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.enums.QuotingType
import global.ibuild.modules.fundimjanja.Commoners.CartListener
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.withShrinkArgs
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.CartButton
import global.ibuild.modules.main_files.custom_views.toHtml
import global.ibuild.modules.main_files.forms.supplier_product_registration.SupplierUtils
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.math.BigDecimal

/**
 * onClick receives the product, the action and the holder's adapterPosition; when it is null,
 * edit, delete and shopping row taps do nothing.
 */
class SKUAdapter(
        val context: Context,
        val onClick:((ProductSku,SkuAction,Int)->Unit)? = null
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned once in init from the constructor context and used by onCreateViewHolder for every
     * layout.
     */
    private val inflater: LayoutInflater
    /**
     * Membership is tested by product id, not by object identity, so a fresh copy of a selected
     * SKU still shows as checked; only SelectableViewHolder clicks change it.
     */
    val selection =  mutableListOf<ProductSku>()
    /**
     * Backing list read by getItemCount and onBindViewHolder; this class never calls a notify
     * method after the list itself changes.
     */
    val skus =  mutableListOf<ProductSku>()
    /**
     * Copied into product.hardware_id by the review, cart, quote and shopping holders whenever the
     * bound product has none, so binding changes the model objects.
     */
    var hardwareId: ID.Hardware? = null
    /**
     * Only a supplier viewing a quote whose type is InboxAdapter.TYPE_RFQ gets an editable unit
     * price in quote rows.
     */
    var isSupplier = false
    private val cartListener: CartListener?
    var onPriceChange:(()->Unit)? = null
    var quote: Quotation? = null

    /**
     * base is sent when a shopping row is tapped; edit and delete come from the review row
     * buttons.
     */
    enum class SkuAction{ base,edit,delete }



    /**
     * Shared by all five holders so onBindViewHolder can bind any of them without checking which
     * type it has.
     */
    interface Bindable{
         fun bind(product: ProductSku)
    }



    init {
        inflater =  LayoutInflater.from(context)
        // A safe cast: when the context is not a CartListener this is null, and cart quantity,
        // delete and cart-button actions reach no listener.
        cartListener = context as? CartListener
    }


    /**
     * Every position returns the same code, so all rows in a list use the layout of the current
     * viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return viewType.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Maps the int code back to the enum, so code 4 gives a ShoppingViewHolder; a code that
        // matches no entry falls back to the selectable layout.
        return when(ViewType.values().find { it.value == viewType }){

            ViewType.selectable -> SelectableViewHolder(inflater.inflate(R.layout.row_product_selectable,parent,false))
            ViewType.review -> ReviewViewHolder(inflater.inflate(R.layout.row_product_review,parent,false))
            ViewType.cart -> CartViewHolder(inflater.inflate(R.layout.row_cart_review,parent,false))
            ViewType.quote -> QuoteViewHolder(inflater.inflate(R.layout.row_product_quoting,parent,false))
            ViewType.shopping -> ShoppingViewHolder(inflater.inflate(R.layout.row_product_shopping,parent,false))
            else -> return SelectableViewHolder(inflater.inflate(R.layout.row_product_selectable, parent, false))
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val sku = skus[position]

        (holder as Bindable).bind(sku)

    }

    /**
     * Defaults to selectable; set it before the list is bound, because onCreateViewHolder picks
     * the layout from the code this value supplies.
     */
    var viewType: ViewType = ViewType.selectable

    /**
     * value is the int that getItemViewType returns and that onCreateViewHolder looks up again.
     */
    enum class ViewType (val value: Int) {
        selectable(0), review(1), cart(2),quote(3),shopping(4)
    }

    override fun getItemCount(): Int {
        return skus.size
    }


    inner class SelectableViewHolder(view: View): RecyclerView.ViewHolder(view), Bindable {

        val icon = itemView.findViewById<SelectableRoundedImageView>(com.hbb20.R.id.icon)

        override fun bind(product: ProductSku){

               // The click listener below uses this value from bind time; notifyItemChanged
               // rebinds the row, so the next click sees the updated state, e.g. unchecked, tap
               // adds it, rebind, tap removes it.
               val isSelected = selection.any { it.id == product.id }
               val skuName = itemView.findViewById<TextView>(R.id.name)
               skuName.text = (product.sku_name + ": " + (product.sku_description?:"")).toHtml()

               itemView.findViewById<CheckBox>(R.id.check).isChecked = isSelected

               if (product.documents.isNullOrEmpty().not()) {

                   // Uses the first document that has a link; when no document has one, the icon
                   // is not touched here.
                   val icon_link = product.documents?.find { it.link != null }

                   icon_link?.run {
                       // The image is requested shrunk to 50, and the selected colour is shown if
                       // loading fails.
                       Utils.getPicasso(context)
                               .load(icon_link.link!!.withShrinkArgs(50))
                               .error(R.color.selected)
                               .into(icon)
                   }
               }
               else {
                   icon.setImageResource(R.color.selected)
               }

               itemView.setOnClickListener {
                   if (isSelected) {
                       selection.removeAll { it.id == product.id }
                   }
                   else {
                       selection.add(product)
                   }
                   notifyItemChanged(adapterPosition)

               }

           }
    }

    inner class ReviewViewHolder(view: View): RecyclerView.ViewHolder(view), Bindable {

        val icon = itemView.findViewById<SelectableRoundedImageView>(com.hbb20.R.id.icon)

        override fun bind(product: ProductSku){



            val skuName = itemView.findViewById<TextView>(com.hbb20.R.id.title)
            skuName.text = (product.sku_name + ": " + (product.sku_description?:"")).toHtml()

            val desc = itemView.findViewById<TextView>(R.id.description)
            desc.text = SupplierUtils.describeByType(product.sku_attribute_option_types)

            val variants = itemView.findViewById<TextView>(R.id.variants)
            // child_skus being null counts as zero variants.
            variants.text = context.getString(R.string.arg_variants,product.child_skus?.size?:0)

            val price = itemView.findViewById<TextView>(R.id.pricing)
            // A product that must be quoted shows its localized quoting type instead of a price;
            // any other type shows price_per_unit formatted in the product's currency.
            val prc = if (product.quoating_type == QuotingType.required) product.quoating_type?.localize(context)
                      else  Utils.getCurrencyQuantity(Utils.toBigDecimal(product.price_per_unit), Currency.find(product.currency))?.prettyString()
            price.text = prc

            if (product.documents.isNullOrEmpty().not()){

                // The review row takes the last document, unlike the selectable row, which takes
                // the first one with a link.
                val pro_link = product.documents?.lastOrNull()

                pro_link?.run{
                    K.loadImageFromUrl(pro_link.link,pro_link.link, icon,R.color.selected,false)

                }
            }else{
                icon.setImageResource(R.color.selected)
            }

            itemView.findViewById<ImageButton>(R.id.edit_sku).setOnClickListener {
                onClick?.invoke(product,SkuAction.edit,adapterPosition)
            }

            itemView.findViewById<ImageButton>(R.id.delete).setOnClickListener {
                onClick?.invoke(product,SkuAction.delete,adapterPosition)
            }

            if (product.hardware_id == null){
                product.hardware_id = hardwareId
            }

        }


    }

    inner class CartViewHolder(view: View): RecyclerView.ViewHolder(view), Bindable {
         val icon = itemView.findViewById<SelectableRoundedImageView>(R.id.icon)
         val qty = itemView.findViewById<TextView>(R.id.quantity)

        override fun bind(product: ProductSku){

            val skuName = itemView.findViewById<TextView>(com.hbb20.R.id.title)
            skuName.text = (product.sku_name + ": " + (product.sku_description?:"")).toHtml()

            val desc = itemView.findViewById<TextView>(R.id.description)
            desc.text = SupplierUtils.describeByAttr(product.sku_attributes)

            // Shows quantity then unit, preferring the short unit name, then the full name, then
            // empty; for example quantity null and unit short name kg give "0.0" and "kg".
            qty.text = context.getString(R.string.args_args,(product.quantity?:0.0).toString(),product.units_of_measurements?.short_name?: product.units_of_measurements?.name?:"")
            val rate = itemView.findViewById<TextView>(R.id.pricing)

            val price = if (product.quoating_type == QuotingType.required) product.quoating_type?.localize(context)
                                else Utils.getCurrencyQuantity(Utils.toBigDecimal(product.price_per_unit), Currency.find(product.currency))?.prettyString()
            rate.text = price

            val url = product.getIconUrl()

            if(url.isNullOrBlank()){
                icon.setImageResource(R.color.selected)
            }
            else{
                Picasso.get().load(url.withShrinkArgs(200))
                        .error(R.color.white)
                        .into(icon)

            }

            // Tapping the quantity hands the product to the listener's addToCart, which lets the
            // listener handle the quantity.
            qty.setOnClickListener {

                cartListener?.addToCart(product)

            }
            itemView.findViewById<ImageButton>(R.id.delete).setOnClickListener {
                cartListener?.removeFromCart(product)

            }

            if (product.hardware_id == null){
                product.hardware_id = hardwareId
            }

        }
    }

    inner class QuoteViewHolder(view: View): RecyclerView.ViewHolder(view), Bindable {
        val icon = itemView.findViewById<SelectableRoundedImageView>(R.id.icon)
        val qty = itemView.findViewById<TextView>(R.id.quantity)
        val price = itemView.findViewById<TextView>(R.id.price)
        val unitPrice = itemView.findViewById<EditText>(R.id.unit_price)
        private var priceWatcher: TextWatcher? = null


        override fun bind(product: ProductSku){

            // Holders are recycled, so the watcher from the previously bound product must be
            // removed first; otherwise the setText calls below would fire it and write into the
            // old product and this row's total.
            priceWatcher?.let { unitPrice.removeTextChangedListener(it) }
            priceWatcher = null

            if(product.hardware_id == null){
                product.hardware_id = hardwareId
            }

            val name = itemView.findViewById<TextView>(com.hbb20.R.id.title)
            name.text = (product.sku_name + ": " + (product.sku_description?:"")).toHtml()

            val desc = itemView.findViewById<TextView>(R.id.description)
            desc.text = SupplierUtils.describeByAttr(product.sku_attributes)

            qty.text = context.getString(R.string.args_args,(product.quantity?:0.0).toString(),
                    product.units_of_measurements?.short_name?: product.units_of_measurements?.name?:"")

            // Fixed-price rows lock the field and copy price_per_unit into unit_price, so totals
            // and later price sums read one value for every quote type.
            if(product.quoating_type == QuotingType.fixed_price){

                unitPrice.setText(product.price_per_unit.toString())
                unitPrice.isEnabled = false
                product.unit_price = Utils.toBigDecimal(product.price_per_unit)
                unitPrice.setTextColor(Color.BLACK)
                unitPrice.setBackgroundResource(R.drawable.bg_grey_padded)

                val pricePerUnit = Utils.getCurrencyQuantity(Utils.toBigDecimal(product.price_per_unit),
                        Currency.find(product.currency))

                // Total is the unit price times quantity, e.g. 250 per unit and quantity 4 give
                // 1000, formatted in the product's currency.
                price.text = Utils.times(pricePerUnit, product.quantity)?.prettyString()

            }
            else{

                // A supplier answering an RFQ enters the unit price; the total follows each edit
                if (isSupplier && (quote?.type == InboxAdapter.TYPE_RFQ)){

                    val watcher = object : TextWatcher{

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                            // Empty or non-numeric input counts as zero, e.g. "12.5" with quantity
                            // 4 stores 12.5 and shows 50, while "abc" stores 0 and shows 0.
                            if ((s != null) && (s.isNotEmpty()) && (s.toString().toDoubleOrNull() != null)){
                                val unit = Utils.getCurrencyQuantity(Utils.toBigDecimal(s.toString().toDouble()), Currency.find(product.currency))
                                val sum = Utils.times(unit, product.quantity)
                                product.unit_price = unit.quantity
                                price.text = sum?.prettyString()
                            }
                            else{
                                val unit = Utils.getCurrencyQuantity(BigDecimal.ZERO, Currency.find(product.currency))
                                val sum = Utils.times(unit, product.quantity)
                                product.unit_price = unit.quantity
                                price.text = sum?.prettyString()
                            }

                            onPriceChange?.invoke()

                        }

                        override fun afterTextChanged(s: Editable?) {

                        }

                    }
                    priceWatcher = watcher
                    // The watcher is attached before the prefill setText below, so restoring a
                    // saved price also runs onTextChanged, recomputing the total and calling
                    // onPriceChange.
                    unitPrice.addTextChangedListener(watcher)
                    unitPrice.isEnabled = true

                    // A saved price is restored only when both unit_price and currency are
                    // present; otherwise the field keeps whatever text it already had.
                    if ((product.unit_price !=null) && (product.currency !=null)){

                        val currency = Utils.getCurrencyQuantity(product.unit_price, Currency.find(product.currency))
                        val cost = Utils.times(currency, product.quantity).quantity

                        unitPrice.setText(product.unit_price.toString())

                    }


                }
                else {

                    // Read-only rows: the total is only redrawn when a unit price exists, and the
                    // field shows the stored price greyed and disabled.
                    if(product.unit_price != null) {


                        val unitPric = Utils.getCurrencyQuantity(product.unit_price,
                                Currency.find(product.currency))

                        price.text = Utils.times(unitPric, product.quantity)?.prettyString()



                    }

                    unitPrice.setText(product.unit_price?.toString())
                    unitPrice.setBackgroundResource(R.drawable.bg_grey_padded)
                    unitPrice.isEnabled = false
                }

            }

            val url = product.getIconUrl()

            // A null url skips loading, so the icon view is not reset for this product.
            if (url !=null){
                Utils.getPicasso(context)
                        .load(url.withShrinkArgs(200))
                        .error(R.color.selected)
                        .into(icon)
            }

        }
    }

    inner class ShoppingViewHolder(view: View): RecyclerView.ViewHolder(view), Bindable {
        val icon = itemView.findViewById<SelectableRoundedImageView>(com.hbb20.R.id.image)
        val price = itemView.findViewById<TextView>(R.id.pricing)
        val cartButton = itemView.findViewById<CartButton>(R.id.add_to_cart)

        override fun bind(product: ProductSku) {

            (itemView.findViewById<TextView>(R.id.name)).text = product.sku_name

            val category = itemView.findViewById<TextView>(R.id.category)
            category.text = product.product_categories?.category_name

            // Fixed-price products show the formatted unit price followed by "/" and the unit
            // short name; every other quoting type shows the localized label for quote-required.
            if (product.quoating_type == QuotingType.fixed_price) {

                val price_per_unit =
                    Utils.getCurrencyQuantity(Utils.toBigDecimal(product.price_per_unit),
                        Currency.find(product.currency))?.prettyString()

                price.text =  "$price_per_unit/${product.units_of_measurements?.short_name}"

            } else {

                price.text = QuotingType.required.localize(context)
            }

            val url = product.getIconUrl()
            if (url.isNullOrBlank()) {
                icon.setImageResource(R.color.selected)
            } else {
                Picasso.get().load(url.withShrinkArgs(200))
                    .error(R.color.white)
                    .into(icon)
            }

            if (product.hardware_id == null) {
                product.hardware_id = hardwareId
            }

            // The cart button gets the product and the same listener used by cart rows, which may
            // be null.
            cartButton.bind(product, cartListener)
            // A tap anywhere on the row reports SkuAction.base with the current adapter position.
            itemView.setOnClickListener {
                onClick?.invoke(product, SkuAction.base, adapterPosition)
            }

        }

    }
}
