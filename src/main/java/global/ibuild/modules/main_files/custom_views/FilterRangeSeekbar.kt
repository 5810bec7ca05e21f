/*
 * Wraps a two-thumb range slider with min, max and current-range labels, configured from XML
 * attributes, in either plain numeric mode or a date mode where each progress value is a day
 * offset from a base date. The constructor inflates the layout, reads the attributes, fills the
 * labels and then attaches a change listener that refreshes the value label and forwards the range
 * to the onProgress callback. In date mode every refresh of the value label goes through
 * formatDate, which also pushes the chosen dates to the onSeekDate callback.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import it.sephiroth.android.library.rangeseekbar.RangeSeekBar
import java.util.Calendar

class FilterRangeSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val minText: TextView
    private val maxText: TextView
    private val valueText: TextView
    private val seekbar: RangeSeekBar

    /**
     * Suffix appended after every numeric label; stays empty when the unit attribute is absent.
     */
    private var unit: String = ""
    // Listeners.
    private var onProgress: (start: Int, end: Int) -> Unit = { start, end -> }
    private var onSeekDate: (date: String) -> Unit = {}

    /**
     * Base date for date mode, captured once at construction and then moved back by startOffset
     * days; startDate and endDate are scratch calendars reused by formatDate.
     */
    private val minDate = Calendar.getInstance()
    private val startDate = Calendar.getInstance()
    private val endDate = Calendar.getInstance()

    /**
     * Values from XML that reset() restores.
     */
    private var initialStart: Int = 0
    private var initialEnd: Int = 0
    private var isDateSeeker: Boolean = false
    private var startOffset: Int = 0

    init {
        LinearLayout.inflate(context, R.layout.filter_range_seekbar, this)
        minText = findViewById(R.id.minText)
        maxText = findViewById(R.id.maxText)
        valueText = findViewById(R.id.valueText)
        seekbar = findViewById(R.id.seekBar)

        val a = context.obtainStyledAttributes(attrs, R.styleable.FilterRangeSeekbar)
        try {
            initialStart = a.getInt(R.styleable.FilterRangeSeekbar_progressStart, 0)
            initialEnd = a.getInt(R.styleable.FilterRangeSeekbar_progressEnd, 5)
            isDateSeeker = a.getBoolean(R.styleable.FilterRangeSeekbar_isDateSeeker, false)
            // In date mode the offset defaults to 90 days, so progress 0 means 90 days before
            // construction; otherwise it defaults to 0.
            startOffset = a.getInt(R.styleable.FilterRangeSeekbar_startOffset, if (isDateSeeker) 90 else 0)
            unit = a.getString(R.styleable.FilterRangeSeekbar_unit) ?: unit

            // min only feeds the left label.
            val min = a.getInt(R.styleable.FilterRangeSeekbar_minValue, 0)
            val max = a.getInt(R.styleable.FilterRangeSeekbar_maxValue, 100)

            // The offset only moves the base date in date mode; a numeric slider ignores it.
            if (startOffset > 0 && isDateSeeker) {
                minDate.add(Calendar.DAY_OF_YEAR, -startOffset)
            }
            minText.text = if(isDateSeeker) formatSingleDate(min) else "$min $unit"
            maxText.text = if(isDateSeeker) formatSingleDate(max) else "$max $unit"

            seekbar.setProgress(initialStart, initialEnd)
            seekbar.setMax(max)

            // The listener is attached only after this, so the initial text does not reach
            // onProgress, and in date mode onSeekDate is still the empty default here.
            valueText.text = if(isDateSeeker) formatDate() else "$initialStart $unit - $initialEnd $unit"
            seekbar.setOnRangeSeekBarChangeListener(object: RangeSeekBar.OnRangeSeekBarChangeListener {
                override fun onProgressChanged(
                    rangeSeekBar: RangeSeekBar?,
                    progressStart: Int,
                    progressEnd: Int,
                    fromUser: Boolean
                ) {
                    // formatDate reads the slider's own positions rather than these parameters.
                    valueText.text = if(isDateSeeker) formatDate() else "$progressStart $unit - $progressEnd $unit"
                    onProgress(progressStart, progressEnd)
                }

                override fun onStartTrackingTouch(rangeSeekBar: RangeSeekBar?) { }
                override fun onStopTrackingTouch(rangeSeekBar: RangeSeekBar?) { }

            })
        } finally {
            a.recycle()
        }
    }

    /**
     * Does nothing unless both values are given, so a half-known range leaves the slider
     * untouched.
     */
    fun setProgress(start: Int?, end: Int?) {
        if(start != null && end != null) {
            seekbar.setProgress(start, end)
            valueText.text = if(isDateSeeker) formatDate() else "$start $unit - $end $unit"
        }
    }

    fun reset() {
        setProgress(initialStart, initialEnd)
    }

    /**
     * Replaces any earlier callback; only one listener is kept.
     */
    fun setOnProgress(callback: (start: Int, end: Int) -> Unit) {
        onProgress = callback
    }

    fun setOnDates(callback: (date: String) -> Unit) {
        onSeekDate = callback
    }

    /**
     * Turns the two thumb positions into dates, e.g. with offset 90, start 10 and end 30, the
     * range runs from 80 to 60 days before construction. As a side effect it sends both dates,
     * joined by a comma, to onSeekDate, so every date-mode label refresh fires that callback.
     */
    private fun formatDate(): String {
        val progressStart = seekbar.progressStart
        val progressEnd = seekbar.progressEnd
        startDate.time = minDate.time
        startDate.add(Calendar.DAY_OF_YEAR, progressStart)
        endDate.time = minDate.time
        endDate.add(Calendar.DAY_OF_YEAR, progressEnd)
        val dateFrom = Utils.userStringFromDate(startDate.time)
        val dateTo = Utils.userStringFromDate(endDate.time)
        onSeekDate("$dateFrom,$dateTo")
        return "${Utils.prettyPrintDateTime(startDate.time, Utils.PrettyDateType.COMPACT)} - ${Utils.prettyPrintDateTime(endDate.time, Utils.PrettyDateType.COMPACT)}"
    }

    /**
     * Uses a fresh Calendar so the shared startDate and endDate stay untouched while labels are
     * being built.
     */
    private fun formatSingleDate(value: Int): String {
        val temp = Calendar.getInstance()
        temp.time = minDate.time
        temp.add(Calendar.DAY_OF_YEAR, value)
        return Utils.prettyPrintDateTime(temp.time, Utils.PrettyDateType.COMPACT)
    }
}
