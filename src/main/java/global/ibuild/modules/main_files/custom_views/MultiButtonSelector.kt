/*
 * Shows a row of equal-width toggle buttons, one for each GridSelection, and reports the whole
 * list after any button is toggled. setItems copies the given list and rebuilds the row; each
 * click flips that item's value, rebuilds every button from items, then calls the listener.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.shared_files.Utils

class MultiButtonSelector(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val parent: LinearLayout
    private val selectedDrawable: Drawable
    private val unselectedDrawable: Drawable
    internal var listener: MultiButtonSelectListener? = null
    internal var items: MutableList<GridSelection> = mutableListOf()

    init {
        inflate(context, R.layout.dash_indicator, this)
        parent = getChildAt(0) as LinearLayout
        selectedDrawable = ContextCompat.getDrawable(context, R.drawable.blue_button)!!
        unselectedDrawable = ContextCompat.getDrawable(context, R.drawable.gray_button_background)!!
    }

    fun setItems(items: List<GridSelection>) {
        this.items = items.toMutableList()
        setButtons()
    }

    fun setButtons() {
        val context = parent.context
        parent.removeAllViews()
        // With weightSum equal to the item count and each button at width 0 and weight 1, n
        // buttons each take 1/n of the row.
        parent.weightSum = items.size.toFloat()
        items.forEachIndexed { i, selection ->
            val button = Button(context)
            val params = LayoutParams(
                K.dpToPx(0, context), K.dpToPx(35, context), 1f
            )
            if (selection.value == true)
                button.background = selectedDrawable
            else
                button.background = unselectedDrawable
            // Only inner edges get margins, so adjacent buttons are 10dp apart and the outer
            // buttons sit flush.
            if (i != 0)
                params.marginStart = K.dpToPx(5, context)
            if (i != items.lastIndex)
                params.marginEnd = K.dpToPx(5, context)
            button.layoutParams = params
            Utils.setOnClickListener(button) {
                // A null or non-Boolean value counts as true, so its first click sets false; true
                // becomes false and false becomes true.
                selection.value = !(selection.value as? Boolean ?: true)
                items[i] = selection
                setButtons()
                listener?.onOptionsSelected(items)
            }
            parent.addView(button)
        }
    }

    fun setListener(listener: MultiButtonSelectListener) {
        this.listener = listener
    }

    interface MultiButtonSelectListener {
        fun onOptionsSelected(items: List<GridSelection>)
    }
}
