/*
 * Shows a list of product options as editable bill-of-quantities rows and keeps a running cost for
 * each product. In each row, once both the quantity and unit-price fields hold text, the two
 * values are multiplied through the currency helpers. The result is written back onto the
 * ProductOption as price and quantity, shown as the row cost, and cached in totals under the
 * product's id. The onData callback then tells the owner to read total. Removing a row drops both
 * its list entry and its cached cost before calling back.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.joooonho.SelectableRoundedImageView

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.modules.fundimjanja.Commoners.onData
import global.ibuild.modules.fundimjanja.Commoners.value
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.main_files.custom_views.number
import global.ibuild.modules.shared_files.getCurrencyQuantity
import global.ibuild.modules.shared_files.getPicasso
import global.ibuild.modules.shared_files.setOnClickListener
import global.ibuild.modules.shared_files.times
import global.ibuild.modules.shared_files.toBigDecimal
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class BOQadapter(
    val context: Context,
    val onData: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val productOptions = mutableListOf<ProductOption>()
    /**
     * Row costs keyed by the product id's val(); rows whose id is null share the null key, so a
     * later one overwrites an earlier one.
     */
    val totals = mutableMapOf<Long?, BigDecimal>()
    var currency: Currency? = SessionManager(context).currentUserCurrency


    inner class QuoteViewHolder (view: View) : RecyclerView.ViewHolder(view), Bindable {
        val icon: SelectableRoundedImageView = itemView.findViewById(R.id.icon)
        val qty: EditText = itemView.findViewById(R.id.quantity)
        val price: TextView = itemView.findViewById(R.id.price)
        val unitPrice: EditText = itemView.findViewById(R.id.unit_price)


        override fun bind(product: ProductOption) {
            itemView.findViewById<TextView>(R.id.title).text = product.product_name

            itemView.findViewById<ImageButton?>(R.id.remove).setOnClickListener {
                // adapterPosition is read before the list shrinks; removeProduct leaves totals
                // alone, so the cached cost is dropped here before onData makes the owner
                // recompute.
                removeProduct(adapterPosition)
                totals.remove(product.id?.`val`())
                onData()
            }

            unitPrice.onData {
                // Nothing updates until both fields hold text, so the last cached cost stays in
                // place; text that does not parse as a number also returns without any change.
                if (it.isNotEmpty() && qty.value.isNotEmpty()){
                    //value unit price costs
                    val unitPrice = it.toDoubleOrNull() ?: return@onData
                    //totals total price
                    val total = unitPrice.toBigDecimal().getCurrencyQuantity(currency) times qty.number

                    // On this path the typed unit price is stored as parsed, and the quantity
                    // comes from the quantity field's number.
                    product.price = unitPrice
                    product.quantity = qty.number.toDouble()

                    price.text = total?.prettyString()

                    totals[product.id?.`val`()] = total.quantity

                    onData()
                }
            }

            qty.onData {
                if (it.isNotEmpty() && unitPrice.value.isNotEmpty()){
                    //value qty count
                    val qty = it.toDoubleOrNull() ?: return@onData
                    //value unit price costs
                    val unitCost = unitPrice.number.getCurrencyQuantity(currency)
                    //value total
                    val total = unitCost times qty
                    //value set product quantity and price
                    product.price = unitCost.quantity.toDouble()
                    product.quantity = qty
                    //value show the user how much this product costs
                    price.text = total?.prettyString()
                    //value cache
                    totals[product.id?.`val`()] = total.quantity

                    onData()
                }
            }

            product.getIconUrl()?.let {
                context.getPicasso().load(it)
                    .resize(130, 130)
                    .error(R.color.selected)
                    .into(icon)
            }
        }
    }

    interface Bindable {
        fun bind(product: ProductOption)
    }

    fun removeProduct(position: Int) {
        productOptions.removeAt(position)
        notifyItemRemoved(position)
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = QuoteViewHolder(inflater.inflate(R.layout.row_product_boqing, parent, false))

    override fun getItemCount() = productOptions.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val product = productOptions[position]
        (holder as Bindable).bind(product)

    }

    /**
     * Sums the cached row costs as doubles; for example, cached 200.50 and 99.50 give 300.0, and
     * an empty map gives 0.0.
     */
    val total get() = totals.values.sumOf { it.toDouble() }

}
