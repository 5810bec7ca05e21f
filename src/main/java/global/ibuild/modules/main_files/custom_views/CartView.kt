/*
 * A cart icon with a badge counting the cart entries saved in Db for one hardware; tapping it
 * opens CartActivity for that hardware. refresh sets both the hardware and the count, and until it
 * is called the tap passes a null hardware id.
 */
package global.ibuild.modules.main_files.custom_views

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Activities.CartActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.shared_files.ID

class CartView(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {

    private lateinit var counter: TextView
    private var hardware: ID.Hardware? = null

    init {
        inflate(context, R.layout.cart_view, this)
        counter = findViewById(R.id.counter)

        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CartView)
        try {

            // Attribute 0 defaults to true; only when it is false is the icon swapped for the blue
            // cart.
            val forProduct = ta.getBoolean(0, true)

            if (!forProduct){
                val icon: ImageView = findViewById(R.id.icon)
                icon.setImageResource(R.drawable.ic_cart_blue)
            }

        } finally {
            ta.recycle()
        }

        setOnClickListener {
            (context as? Activity)?.goToX(CartActivity::class.java, mapOf(ExtrasTag.hardware_id to hardware))
        }
    }

    fun refresh(hardware: ID.Hardware) {
        this.hardware = hardware

        // Counts entries, not quantities, so three units of one SKU add 1 to the badge; an empty
        // cart hides the badge.
        val skus = Db.instance(context).getCart(hardware.`val`())
        counter.text = skus.size.toString()
        counter.visibility = if (skus.isNotEmpty()) View.VISIBLE else View.GONE
    }
}
