package global.ibuild.modules.jobs_module.timesheets.worker

import android.content.Context
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import java.util.Calendar
import java.util.Date

/**
 * Recycler View Adapter for the timecard clock in / clock out row item
 */

class WorkerTimecardClockInOutAdapter( //creating all variables
    var context: Context,
    var timeSheets: List<TimeSheetSegment>,
    var jobsModel: Jobs_Model,
    var timeSegmentEdition: TimeSegmentEdition
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * Inflates a clock in/out row
     * @return a view holder when the row is created/rendered
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        //creating rthe recycler item when the view is created

        val view = inflater.inflate(
            R.layout.clock_in_out_row, parent, false
        )
        return Holder(view)
    }

    /**
     * @return the number of Clocked in/out rows
     */
    override fun getItemCount(): Int {
        return timeSheets.size
    }

    /**
     * Binds a holder to the view holder
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder as Holder
        val timeSegment = timeSheets[position]
        if (timeSegment.clockOutDateTime != null) {
            row.clockOutTime.text = Editable.Factory.getInstance()
                .newEditable(showClockedTime(timeSegment.clockOutDateTime))
        } else {
            row.clockOutTime.setText("")
        }
        if (timeSegment.clockInDateTime != null) {
            row.clockInTime.text = Editable.Factory.getInstance()
                .newEditable(showClockedTime(timeSegment.clockInDateTime))
        } else {
            row.clockInTime.setText("")
        }
        row.clockInTime.setOnClickListener { }
        // The callback receives the segment bound at this position, so the host edits that exact
        // entry.
        Utils.setOnClickListener(row.clockInTime,
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    timeSegmentEdition.clockInTimeEdit(
                        timeSegment
                    )
                }
            }
        )

        Utils.setOnClickListener(row.clockOutTime, object : View.OnClickListener {
            override fun onClick(view: View) {
                timeSegmentEdition.clockOutTimeEdit(
                    timeSegment
                )
            }
        })
        // Removing the key listener stops typing into the field and hiding the cursor hides the
        // edit state, so a tap only reaches the click handler that hands the segment to
        // TimeSegmentEdition.
        row.clockInTime.isCursorVisible = false
        row.clockInTime.keyListener = null
        row.clockOutTime.isCursorVisible = false
        row.clockOutTime.keyListener = null
    }

    /**
     * Converts time into human readable hours minutes and seconds
     */


    private fun showClockedTime(clockedDate: Date): String {
        val cal = Calendar.getInstance()
        cal.time = clockedDate
        // Jobs without their own time zone fall back to Utils.getDefaultTimeZone(), so times show
        // in that zone.
        val tz = if (jobsModel.timezone == null) Utils.getDefaultTimeZone() else jobsModel.timezone
        cal.timeZone = tz
        // HOUR is the 12-hour field, so the AM/PM string read below is what tells morning from
        // afternoon.
        val hh = cal[Calendar.HOUR]
        val mm = cal[Calendar.MINUTE]
        val ss = cal[Calendar.SECOND]
        // displayName is the long name in the default locale, which the loop below shortens to
        // initials.
        val timezone = tz.displayName
        //Abbreviating the time zone display name to the initials of its words
        val timzone = timezone.split(" ").toTypedArray()
        // Builds the zone abbreviation from the first letter of each word, e.g. "Central European
        // Time" gives "CET".
        var tzName = ""
        for (word in timzone) {
            tzName = tzName + word[0]
        }
        val amPmStr = DateUtils.getAMPMString(cal[Calendar.AM_PM])
        return context.getString(
            R.string.res_00_00_00_am_args,
            AppConfig.format("%02d", hh),
            AppConfig.format("%02d", mm),
            AppConfig.format("%02d", ss),
            amPmStr,
            tzName
        )
    }

    /**
     * Holds the EditTexts that show the clock in
     * and clock out times of each row
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var clockInTime: EditText
        internal var clockOutTime: EditText

        init {
            clockInTime = itemView.findViewById(R.id.clockInTime)
            clockOutTime = itemView.findViewById(R.id.clockOutTime)
        }
    }

    /**
     * Implemented by the host to open an editor for a tapped clock-in or clock-out time.
     */
    interface TimeSegmentEdition {
        /**
         * Edits a TimeSheetSegment's clockInDateTime time
         * @param timeSegment the time-sheet segment to be edited
         */
        fun clockInTimeEdit(timeSegment: TimeSheetSegment?)

        /**
         * Edits a TimeSheetSegment's clockOutDateTime time
         * @param timeSegment the time-sheet segment to be edited
         */
        fun clockOutTimeEdit(timeSegment: TimeSheetSegment?)
    }

    //adapter constructor
    init {
        // One inflater, built from the adapter's context, is reused for every row.
        inflater = LayoutInflater.from(context)
    }
}
