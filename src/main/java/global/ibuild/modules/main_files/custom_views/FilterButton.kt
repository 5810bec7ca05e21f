/*
 * A filter toggle view. It inflates its layout, and assigning a JSONObject to filters refreshes a
 * checkbox and a count badge from the object's key count.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import global.ibuild.R

import org.json.JSONObject

class FilterButton(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * When filters is null or empty, the badge is hidden, the checkbox is unchecked and the count
     * reads "0".
     */
    var filters: JSONObject? = null
        set(filters) {
            field = filters
            val size = filters?.length() ?: 0
            counter.visibility = if (size > 0) VISIBLE else GONE
            filtertx.isChecked = size > 0
            counter.text = size.toString()
        }

    private lateinit var filtertx: AppCompatCheckBox
    private lateinit var counter: TextView

    init {
        inflate(context, R.layout.filter_button, this)

        filtertx = findViewById(R.id.filtertx)
        counter = findViewById(R.id.counter)

        // The self-assignment reruns the setter to put the child views into their empty state. It
        // must come after findViewById, because the setter uses the lateinit views.
        filters = filters
        requestLayout()
    }

    fun removeFilter(key: String){
        filters?.remove(key)
        // The JSONObject is changed in place, so reassigning it reruns the setter and refreshes
        // the count.
        filters = filters
    }

    fun setText(s: String) {
        filtertx.text = s
    }

    companion object {
        val DISTANCE_DEFAULT = 100
    }

}
