/*
 * Shows a loading message with an icon whose frame animation runs only while the view is visible.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils

class LoadingView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    private val message : TextView
    private val icon : ImageView
    private val animation: AnimationDrawable?

    init {
        inflate(context, R.layout.layout_loader, this)
       message =  findViewById(R.id.message)
       icon =  findViewById(R.id.icon)
     try{
         icon.setImageResource(R.drawable.ic_harmer)
     }catch (e: Exception){
         Utils.ignoreException(e)
     }
        // If the icon's drawable is not an AnimationDrawable, animation is null and visibility
        // changes only show or hide the view.
        animation =  icon.drawable as? AnimationDrawable

        this.requestLayout()
    }

    /**
     * Starting on VISIBLE and stopping on GONE or INVISIBLE keeps the animation from running while
     * hidden.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if(visibility == View.VISIBLE){
            animation?.start()
        }else{
            animation?.stop()
        }
    }

}
