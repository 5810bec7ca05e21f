/*
 * The theme's divider drawable is read once in init and shared by two RecyclerView callbacks.
 * getItemOffsets reserves a gap as tall (vertical) or as wide (horizontal) as the drawable after
 * each row, and onDraw paints the drawable into that gap. When there is no context or the theme
 * has no listDivider, divider is null: no space is reserved and nothing is drawn.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider between rows: under each row of a vertical list, indented from
 * the left by margin dp, or after each item of a horizontal list, inset top and bottom by margin dp.
 */
class MyDividerItemDecoration(context: Context?, orientation: Int, private val margin: Int) : RecyclerView.ItemDecoration() {

    private val divider: Drawable?
    private val orientation: Int
    /**
     * With no context the density falls back to 1, so margin is then taken as pixels.
     */
    private val density: Float = context?.resources?.displayMetrics?.density ?: 1f

    init {
        val a = context?.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        divider = a?.getDrawable(0)
        // The styled attributes are recycled only after the drawable has been read from them.
        a?.recycle()
        // Any value other than the two LinearLayoutManager orientations throws
        // IllegalArgumentException here.
        require(orientation == LinearLayoutManager.HORIZONTAL || orientation == LinearLayoutManager.VERTICAL) { "invalid orientation" }
        this.orientation = orientation
    }

    /**
     * Converts margin from dp to pixels, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private fun marginPx(): Int = Math.round(margin * density)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        if (orientation == LinearLayoutManager.VERTICAL) {
            val left = parent.paddingLeft + marginPx()
            val right = parent.width - parent.paddingRight
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                // Starts below the child's bottom margin, at the top of the gap that
                // getItemOffsets added under the row.
                val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
                divider.setBounds(left, top, right, top + divider.intrinsicHeight)
                divider.draw(c)
            }
        } else {
            val top = parent.paddingTop + marginPx()
            val bottom = parent.height - parent.paddingBottom - marginPx()
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val left = child.right + (child.layoutParams as RecyclerView.LayoutParams).rightMargin
                divider.setBounds(left, top, left + divider.intrinsicWidth, bottom)
                divider.draw(c)
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val size = divider ?: return outRect.set(0, 0, 0, 0)
        // Drawables with no intrinsic size report -1, which is clamped to a zero offset.
        if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, 0, 0, size.intrinsicHeight.coerceAtLeast(0))
        else outRect.set(0, 0, size.intrinsicWidth.coerceAtLeast(0), 0)
    }
}
