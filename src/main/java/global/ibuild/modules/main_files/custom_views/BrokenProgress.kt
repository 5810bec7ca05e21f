/*
 * Shows progress by giving the first N children of an inflated layout an accent background, with N
 * read from XML.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.LinearLayout

import global.ibuild.R

class BrokenProgress(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs){

    var parent: LinearLayout

    init {
        inflate(context, R.layout.broken_progress, this)
        this.parent = getChildAt(0) as LinearLayout

        val typedArray:TypedArray = context.obtainStyledAttributes(attrs, R.styleable.BrokenProgress)

        try {
            // Reads the first attribute of the BrokenProgress styleable; the default 0 paints
            // nothing.
            setProgress(typedArray.getInt(0, 0))
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * Progress 3 paints children 0, 1 and 2. Indexes past the child count return null and are
     * skipped, and a smaller value leaves already painted children as they are.
     */
    fun setProgress(progress: Int){
        if (progress <= 0){
            return
        }

        repeat(progress){
            parent.getChildAt(it)?.setBackgroundResource(R.color.colorAccent2)
        }
    }
}
