/*
 * Shows the products of a quotation bill as RecyclerView rows, in one of two styles chosen for the
 * whole adapter by type. Type 1 rows are read-only and show quantity with unit, name and unit
 * price. Any other type shows an EditText for the unit price plus a subtotal from total_price().
 * When editing is allowed, each keystroke writes the parsed price back into the shared Product in
 * bills, refreshes that row's subtotal and notifies OnQuotationUnitPriceListener. Each price field
 * carries its current TextWatcher in a view tag, so the next bind can detach it before reusing the
 * view.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.main_files.custom_views.asPrettyCash
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

/**
 * type sets one row style for every row: 1 gives BillHolder rows, any other value gives
 * BillHolder2 rows; isEditable only matters for the second style.
 */
class BillAdapter(
    var context: Context, var type: Int,
    var bills: List<Product?>,
    val currency: Currency,
    var isEditable: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)!!
    /**
     * Only the secondary constructor assigns this, and onTextChanged calls it with no check, so it
     * must be set before any price is typed into an editable row.
     */
    lateinit var mQuotationUnitPriceListener: OnQuotationUnitPriceListener
    val session: SessionManager = SessionManager.session()

    constructor(
        context: Context,
        type: Int,
        bills: List<Product?>,
        currency: Currency,
        isEditable: Boolean,
        mListener: OnQuotationUnitPriceListener
    ): this(context, type, bills, currency, isEditable){
        mQuotationUnitPriceListener = mListener
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val bill = bills[position]
        when(type){
            1->{
                run {
                    val holder = h as BillHolder
                    holder.qty.text = "${bill?.quantity} ${bill?.unit}"
                    holder.product.text = bill?.name
                    // A null unit price counts as BD_ZERO, so any price that Utils.GT0 rejects
                    // shows "--" instead of an amount.
                    if (Utils.GT0(bill!!.unit_price ?: Utils.BD_ZERO)) {
                        holder.price.text = asPrettyCash(bill.unit_price!!, currency)
                    } else
                        holder.price.text = "--"
                }
            }
            else -> {
                val holder = h as BillHolder2
                (holder.price.getTag(R.id.price) as? TextWatcher)?.let { holder.price.removeTextChangedListener(it) }
                holder.qty.text = "${bill?.quantity} ${bill?.unit}"
                holder.product.text = bill?.name
                if (Utils.GT0(bill!!.unit_price ?: Utils.BD_ZERO)) {
                    holder.price.setText("${bill.unit_price}")
                } else {
                    holder.price.setText("")
                    holder.productSubTotal.text = asPrettyCash(Utils.BD_ZERO, currency)
                }

                // an empty price shows a zero subtotal
                val subTotal = asPrettyCash(bill.total_price(), currency)
                holder.productSubTotal.text =
                    if (holder.price.text.toString().isEmpty()) asPrettyCash(Utils.BD_ZERO, currency) else subTotal
                // The price field takes input when the adapter is editable, or when it is not but
                // the logged-in user type is AppConfig.supplier; everyone else gets a field that
                // cannot take focus.
                if ((isEditable == true) ||((isEditable == false) && (session.getUserTypeCurrentlyLoggedIn() == AppConfig.supplier))) {
                    val watcher = object : TextWatcher {
                        override fun onTextChanged(
                            s: CharSequence,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // An empty field stores BD_ZERO rather than passing an empty string to
                            // Utils.toBigDecimal.
                            val price_unit =
                                if (s.isEmpty()) Utils.BD_ZERO else Utils.toBigDecimal(s.toString())
                            // bills[position] is the same Product object as bill, so the new price
                            // is visible both to total_price() on the next line and to whoever
                            // else holds the list.
                            bills[position]!!.unit_price = price_unit
                            val changedSubTotal = asPrettyCash(bill.total_price(), currency)
                            h.productSubTotal.text =
                                if (s.isEmpty()) asPrettyCash(Utils.BD_ZERO, currency) else changedSubTotal

                            // Fires on every keystroke, after the product already holds the new
                            // price.
                            mQuotationUnitPriceListener.onQuotationUnitPriceChanged()
                        }

                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        override fun afterTextChanged(s: Editable) {

                        }
                    }
                    // The tag under R.id.price is what the next bind of this holder reads to find
                    // and detach this watcher.
                    h.price.setTag(R.id.price, watcher)
                    h.price.addTextChangedListener(watcher)
                } else {
                    h.price.isFocusable = false
                    h.price.isFocusableInTouchMode = false
                }

            }
        }

        //applying animation
        h.itemView.translationY = -30F
        h.itemView.alpha = 0F
        h.itemView.animate()
            .setDuration(300)
            .alpha(1F)
            .translationY(1F)
            .start()
    }

    override fun getItemCount(): Int {
        return bills.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when(type){
            1->{
                val view = inflater.inflate(R.layout.row_quotation_bill_u, parent, false)
                holder = BillHolder(view)
            }
            else ->{
                val view = inflater.inflate(R.layout.row_quotation_bill_h, parent, false)
                holder = BillHolder2(view)
            }
        }
        return holder
    }

    inner class BillHolder(view: View): RecyclerView.ViewHolder(view){
        val product: TextView = view.findViewById(R.id.product)
        val qty: TextView = view.findViewById(R.id.qty)
        val price: TextView = view.findViewById(R.id.price)
    }

    /**
     * Row holder for the editable style, whose price is an EditText rather than a TextView.
     */
    inner class BillHolder2(view: View): RecyclerView.ViewHolder(view){
        val product: TextView = view.findViewById(R.id.product)
        val qty: TextView = view.findViewById(R.id.qty)
        val price: EditText = view.findViewById(R.id.price)
        val productSubTotal: TextView = view.findViewById(R.id.product_sub_total)

        init {
            view.findViewById<TextView>(R.id.currency).apply {
                // The currency glyph is set once when the holder is created; binding never changes
                // it.
                text = this@BillAdapter.currency.glyph
            }
        }
    }

    /**
     * Implemented by the owner of the adapter to react after a unit price is edited in a row.
     */
    interface OnQuotationUnitPriceListener{
        fun onQuotationUnitPriceChanged()
    }

}
