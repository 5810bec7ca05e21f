/*
 * A row of dot indicators, one per item, with the selected dot drawn yellow and the rest white.
 * The count and selection come from attributes 0 and 1 at creation and can be changed later. Every
 * change rebuilds all dots from scratch.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import global.ibuild.R

class DashIndicator(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {

    private lateinit var parent: LinearLayout
    private var itemCount = 1
    private var selectedItem = 0
    private lateinit var selectedDrawable: Drawable
    private lateinit var unselectedDrawable: Drawable

    init {
        inflate(context, R.layout.dash_indicator, this)
        // Dots go into the layout's first child, which must be a LinearLayout for this cast to
        // succeed.
        parent = getChildAt(0) as LinearLayout

        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.DashIndicator)
        try {

            itemCount = ta.getInt(0, 1)
            selectedItem = ta.getInt(1, 0)
            selectedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_dot_yellow)!!
            unselectedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_dot_white)!!
        } finally {
            ta.recycle()
        }
        setIndicators()
    }

    private fun setIndicators(){
        parent.removeAllViews()

        // A selectedItem outside 0 until itemCount leaves every dot white, for example after
        // setItemCount(2) when item 3 was selected.
        for (i in 0 until itemCount){
            val dash = LayoutInflater.from(context).inflate(R.layout.dash_indicator_item, parent, false)
            dash.background = if (selectedItem == i) selectedDrawable else unselectedDrawable
            parent.addView(dash)
        }
    }

    fun setItemCount(items: Int){
        itemCount = items
        setIndicators()
    }

    fun setSelected(position: Int) {
        // Positions at or past the count are ignored and the previous selection stays; negative
        // ones are accepted and leave no dot selected.
        if (position < itemCount){
            selectedItem = position
            setIndicators()
        }
    }


}
