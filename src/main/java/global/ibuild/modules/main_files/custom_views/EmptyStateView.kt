/*
 * A placeholder with an icon and a message for empty screens. Both are taken from attributes at
 * inflation and can be replaced later through the two setters.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import global.ibuild.R

class EmptyStateView(context: Context, attrs: AttributeSet)
    :ConstraintLayout(context, attrs) {

    private lateinit var title: TextView
    private lateinit var icon: ImageView

    init {
        inflate(context, R.layout.empty_state, this)
        title = findViewById(R.id.emptyMessage)
        icon = findViewById(R.id.emptyIcon)

        val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.EmptyStateView)
        try {
            // Index 1 is the message and index 0 the icon; an attribute left out yields null,
            // showing no text or no image.
            title.text = ta.getString(1)
            icon.setImageDrawable(ta.getDrawable(0))
        } finally {
            ta.recycle()
        }
        requestLayout()
    }

    fun setEmptyMessage(msg: String){
        title.text = msg
    }

    fun setEmptyIcon(res: Int){
        icon.setImageResource(res)
    }
}
