/*
 * A single-thumb slider with min, max and value labels, configured from XML attributes. The
 * constructor inflates the layout, applies min, max and the unit suffix, sets the starting value,
 * and only then attaches a listener. From then on, each progress change refreshes the value label
 * and passes the value on to the onProgress callback.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import global.ibuild.R

class FilterSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val minText: TextView
    private val maxText: TextView
    private val valueText: TextView
    private val seekbar: SeekBar

    private var unit: String = ""
    // Listeners.
    private var onProgress: (progress: Int) -> Unit = { progress -> }

    private var initialProgress: Int = 0

    init {
        LinearLayout.inflate(context, R.layout.filter_seekbar, this)
        minText = findViewById(R.id.minText)
        maxText = findViewById(R.id.maxText)
        valueText = findViewById(R.id.valueText)
        seekbar = findViewById(R.id.seekBar)

        val a = context.obtainStyledAttributes(attrs, R.styleable.FilterSeekbar)
        try {
            initialProgress = a.getInt(R.styleable.FilterSeekbar_progress, 0)
            unit = a.getString(R.styleable.FilterSeekbar_extraUnit) ?: unit

            val min = a.getInt(R.styleable.FilterSeekbar_minExtra, 0)
            // Without maxExtra the max defaults to 0, which collapses the range to just the
            // minimum.
            val max = a.getInt(R.styleable.FilterSeekbar_maxExtra, 0)

            // SeekBar.min is only available from API 26.
            seekbar.min = min
            seekbar.max = max

            minText.text = "$min $unit"
            maxText.text = "$max $unit"

            // This runs before the listener is attached, so the starting value never reaches
            // onProgress.
            setProgress(initialProgress)

            seekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    valueText.text = "$progress $unit"
                    onProgress(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) { }
                override fun onStopTrackingTouch(seekBar: SeekBar?) { }

            })
        } finally {
            a.recycle()
        }
    }

    /**
     * Once the listener is attached, a programmatic change that moves the value also triggers
     * onProgressChanged, so callers receive onProgress too.
     */
    fun setProgress(progress: Int) {
        seekbar.progress = progress
        valueText.text = "$progress $unit"
    }

    /**
     * Restores the progress value read from XML.
     */
    fun reset() {
        setProgress(initialProgress)
    }

    /**
     * Holds one callback; a new call replaces the previous one.
     */
    fun setOnProgress(callback: (progress: Int) -> Unit) { onProgress = callback }
}
