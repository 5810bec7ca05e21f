/*
 * Shows an icon, name and description from the timesheet_desc layout, with initial values from XML
 * attributes. Unlike PhotoItem, it keeps the layout's own description text style and offers no
 * icon setter.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import global.ibuild.R

class PhotoItemUniform(context: Context, attributeSet: AttributeSet): ConstraintLayout(context, attributeSet){

    init{
        inflate(context, R.layout.timesheet_desc, this)

        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PhotoItemUniform)
        try{
            findViewById<TextView>(R.id.name).text = typedArray.getString(1)
            findViewById<TextView>(R.id.description).text = typedArray.getString(2)
            findViewById<ImageView>(R.id.icon).setImageDrawable(typedArray.getDrawable(3))
        }finally {
            typedArray.recycle()
        }

        requestLayout()
    }

    fun setName(value: String?){
        findViewById<TextView>(R.id.name).text = value
        // Both setters request a relayout so the changed text is measured again.
        requestLayout()
    }

    fun setDescription(value: String?){
        findViewById<TextView>(R.id.description).text = value
        requestLayout()
    }
}
