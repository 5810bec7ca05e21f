/*
 * Base for form inputs that report their own validity, with static helpers that check several
 * inputs at once and skip any that are not VISIBLE.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout

open class BaseInput(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Defaults to false, so a visible subclass that does not override this always fails
     * validation.
     */
    open fun valid():Boolean {
        return false
    }

    open var optional: Boolean = false

    companion object {

        // Hidden inputs are skipped; only visible ones must be valid
        fun validate(vararg views:BaseInput): Boolean {
            return views.all {
                if(it.visibility == View.VISIBLE)
                    it.valid()
                else
                    true
            }
        }

        /**
         * Checks only the direct children of the group, not nested layouts; children that are not
         * BaseInput are ignored, and an empty group passes.
         */
        fun validate(views:ViewGroup): Boolean {
            return (0 until views.childCount).map {
                views.getChildAt(it)
            }.filter {
                it.visibility == View.VISIBLE && it is BaseInput
            }.map {
                it as BaseInput
            }.all {
                it.valid()
            }
        }
    }


}
