/*
 * A quantity stepper for one product SKU in a cart. At zero it shows a single start button, and
 * above zero it shows a counter with minus and plus buttons. Taps change the local count, redraw
 * through updateView, then tell the bound CartListener to add or remove the SKU. bind and the
 * quantity dialog read and write the stored cart quantity through Db. bind should come before any
 * tap, since earlier taps reach no listener and pass a null sku.
 */
package global.ibuild.modules.main_files.custom_views

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.CartListener
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.shared_files.ID

class CartButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null
): LinearLayout(context, attrs) {

    private lateinit var counter: TextView
    private lateinit var startBtn: TextView
    private lateinit var minus: ImageButton
    private lateinit var plus: ImageButton
    private lateinit var buttons: LinearLayout

    /**
     * The current count, kept as a Double to match the stored cart quantity but shown truncated to
     * an integer, so 2.5 displays as 2.
     */
    private var qty = 0.0
    private var enaBled = true
    private var cartListener: CartListener? = null
    private var sku: ProductSku? = null
    private var onUpdate: ((Double)-> Unit)? = null
    private var isPrimary = false

    init {
        inflate(context, R.layout.cart_button, this)
        counter = findViewById(R.id.counter)
        startBtn = findViewById(R.id.startBtn)

        minus = findViewById(R.id.minus)
        plus = findViewById(R.id.plus)
        buttons = findViewById(R.id.buttons)

        // Styled attribute indexes 0, 1 and 2 are read as the enabled flag, the starting quantity
        // and the primary look; missing ones default to true, 0 and false.
        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CartButton)
        try {

            val quantity = ta.getInt(1, 0)
            enaBled = ta.getBoolean(0, true)
            isPrimary = ta.getBoolean(2, false)

            setQuantity(quantity.toDouble())
            setEnaBled(enaBled)

        } finally {
            ta.recycle()
        }

        if (isPrimary){
            startBtn.setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.btn_active)
        }

        startBtn.setOnClickListener {
            if (it.visibility == View.VISIBLE) { increase()
            }
        }
        minus.setOnClickListener { decrease() }
        plus.setOnClickListener { increase() }
        setEnaBled(enaBled)
    }

    /**
     * Only toggles whether the three buttons are clickable; the view's own enabled state changes
     * only in the primary look.
     */
    fun setEnaBled(enabled: Boolean){
        enaBled = enabled
        startBtn.isClickable = enabled
        minus.isClickable = enaBled
        plus.isClickable = enaBled
        if (isPrimary){
            startBtn.isEnabled = enabled
            isEnabled = enabled
        }
    }

    private fun increase() {
        qty++
        updateView()
        cartListener?.addToCart(sku)
        // Once the count passes 3 (the fourth tap from zero, and every tap after it), a dialog
        // lets the user type the quantity directly.
        if (qty > 3)
            modifyQty()
    }

    private fun decrease() {
        qty--
        updateView()
        cartListener?.removeFromCart(sku)
    }

    /**
     * Looks up the saved quantity for this SKU under its hardware. An SKU missing from Db shows 0,
     * and with no hardware id the current count is left as it is.
     */
    fun bind(sku: ProductSku?, cartListener: CartListener?){
        this.sku = sku
        this.cartListener = cartListener
        sku?.hardware_id?.let {
            val quantity = Db.instance(context).getSku(it.`val`(), sku.id?.`val`())?.quantity ?: 0.0
            setQuantity(quantity)
        }
    }

    private fun updateView() {
        counter.text = qty.toInt().toString()

        // INVISIBLE rather than GONE keeps the start button's space reserved while the button row
        // shows.
        if (qty > 0){
            buttons.visibility = View.VISIBLE
            startBtn.visibility = View.INVISIBLE
        } else {
            buttons.visibility = View.GONE
            startBtn.visibility = View.VISIBLE
        }

        onUpdate?.invoke(qty)
    }

    /**
     * Sets the count and redraws without calling cartListener, so the cart itself is not changed.
     */
    fun setQuantity(qty: Double) {
        this.qty = qty
        updateView()
    }

    fun getQuantity(): Double{
        return qty
    }

    /**
     * Needs an Activity context for the inflater. On Modify the typed value goes to the sku, to Db
     * and to the view; with no bound sku the view falls back to 0.
     */
    private fun modifyQty(){
        val dialog = (context as Activity).layoutInflater.inflate(R.layout.dialog_qty,null, false)

        val cartBtn: TextInput = dialog.findViewById(R.id.modifyQuantity)
        cartBtn.setText(qty)

        val diag = AlertDialog.Builder(context).setView(dialog).create()

        val btnModify = dialog.findViewById<Button>(R.id.btnModify)
        btnModify.setOnClickListener {

            sku?.quantity = cartBtn.getNumberValue().toDouble()
            Db.instance(context).updateCartQty(sku?.id?.`val`(), sku?.hardware_id?.`val`(), cartBtn.getNumberValue().toDouble())
            setQuantity(sku?.quantity?: 0.0)
            diag.dismiss()
        }
        diag.show()
    }
}
