/*
 * Displays an icon with a name and description, taking the initial text, drawable and description
 * text style from XML attributes at inflation. The setters later replace the icon or either text.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import global.ibuild.R

class PhotoItem(context: Context, attributeSet: AttributeSet): ConstraintLayout(context, attributeSet){

    init{
        inflate(context, R.layout.photo_desc, this)

        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PhotoItem)
        try{
            findViewById<TextView>(R.id.name).text = typedArray.getString(1)
            findViewById<TextView>(R.id.description).text = typedArray.getString(2)
            findViewById<ImageView>(R.id.icon).setImageDrawable(typedArray.getDrawable(3))
            // Without a style attribute at index 0, the description falls back to the platform
            // medium text appearance.
            findViewById<TextView>(R.id.description).setTextAppearance(
                context, typedArray.getResourceId(0, android.R.style.TextAppearance_Medium))
        }finally {
            typedArray.recycle()
        }

        requestLayout()
    }

    fun setSrc(res: Int){
        // Only the image changes here, with no relayout request, unlike the text setters.
        findViewById<ImageView>(R.id.icon).setImageResource(res)
    }

    fun setName(value: String?){
        findViewById<TextView>(R.id.name).text = value
        // A relayout is requested so the view is measured again for the new text length.
        requestLayout()
    }

    fun setDescription(value: String?){
        findViewById<TextView>(R.id.description).text = value
        requestLayout()
    }
}
