/*
 * Shows an integer with plus and minus controls, keeping button changes between a minimum and
 * maximum read from XML attributes. The constructor inflates the layout, reads the bounds, prompt,
 * hint and starting value, then wires both buttons. Every change, whether from a button or from
 * setValue, is reported through onValueChange with the old and new value.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils

class NumberInput(context: Context, attributeSet: AttributeSet): BaseInput(context, attributeSet){

    private var maxVal = 1000
    private var minVal = 0
    private lateinit var prompt: TextView
    private var actualValue = 0
    private lateinit var value: TextView
    private lateinit var hint: TextView
    /**
     * Receives (previous, new) on each change; the default does nothing, so callers need not set
     * it.
     */
    var onValueChange: (previousValue: Int, newValue: Int) -> Unit = {_, _ -> }

    init {
        inflate(context, R.layout.number_input_view, this)

        prompt = findViewById(R.id.prompt)
        hint = findViewById(R.id.desc)
        value = findViewById(R.id.value)

        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.NumberInput)
        try {
            maxVal = typedArray.getInt(1, maxVal)
            minVal = typedArray.getInt (2, minVal)
            prompt.text = typedArray.getString(4)
            hint.text = typedArray.getString(3)
            // The start falls back to minVal, and index 0 overrides it only when that attribute is
            // present, so with no start attribute and a minimum of 2 the view shows 2.
            actualValue = minVal
            if(typedArray.hasValue(0)) actualValue = typedArray.getInt(0, actualValue)
            value.text = actualValue.toString()
        }finally {
            typedArray.recycle()
        }

        Utils.setOnClickListener(findViewById<View>(R.id.plus), View.OnClickListener {
            // At maxVal the increment is refused and a toast is shown with no callback, e.g. with
            // a maximum of 1000 a value of 1000 stays 1000.
            if (actualValue < maxVal){
                actualValue++
                value.text = actualValue.toString()
                // The previous value is rebuilt as actualValue - 1 because the field has already
                // been incremented.
                onValueChange(actualValue - 1, actualValue)
            } else {
                Utils.toast(context, context.getString(R.string.youve_reached_max_number_allowed))
            }
        })

        Utils.setOnClickListener(findViewById<View>(R.id.minus), View.OnClickListener {
            if (actualValue > minVal){
                actualValue--
                value.text = actualValue.toString()
                // Likewise the previous value is actualValue + 1 after the decrement, e.g. going
                // from 5 to 4 reports (5, 4).
                onValueChange(actualValue + 1, actualValue)
            } else {
                Utils.toast(context, context.getString(R.string.youve_reached_min_number_allowed))
            }
        })
        requestLayout()
    }

    fun getValue() : Int{
        return actualValue
    }

    fun setValue(value: Int?){
        value?.let {
            // A null argument changes nothing; otherwise the callback runs before the field
            // changes, so getValue called inside it still returns the old value.
            onValueChange(actualValue, value)
            this.actualValue = value
            this.value.text = this.actualValue.toString()
        }
    }

    fun setPrompt(prompt: String){
        this.prompt.text = prompt
    }

    fun setHint(hint: String){
        this.hint.text = hint
    }
}
