/*
 * Binds one summary row per date entry, showing the date header, the amount of work and the total
 * pay. Whether work appears as piecework units or as hours depends on the job's payment scheme.
 * Pay is summed with Utils.bdSum and QuantityTotalPaySelector and shown in the session user's
 * currency. Hours and units come only from each sheet's first segment.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

public class TimeSheetRateSummaryAdapter(context: Context,
                                         selection: List<TimeSheetSelection>,
                                         jobsModel: Jobs_Model

) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    var context: Context = context
    var selection: List<TimeSheetSelection> = selection
    var jobsModel = jobsModel
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val session = SessionManager.session()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v = inflater.inflate(R.layout.row_timesheet_summary, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return selection.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The selected flag is ignored; every time sheet in the entry is counted.
        val (date, _, timeSheets) = selection[position]
        val h = holder as Holder
        val dateString: String =
            Utils.getTimeSheetDateHeaders(context, date)
        h.date.text = dateString
        // Piecework rows show a unit count and unit name. Other schemes show hours with one
        // decimal, so 7.24 hours displays as "7.2".
        if(jobsModel.payment_scheme == PaymentScheme.piecework) {
            h.time.text = context.getString(
                R.string.args_args,
                getPieceWorkUnits(timeSheets),
                jobsModel.getPieceworkUnitName()
            )
        } else {
            h.time.text =
                context.getString(
                    R.string.hours_total_with_string_args, AppConfig.format(
                        "%.1f",
                        getTotalTime(timeSheets)
                    )
                )
        }

        h.total.text = CurrencyQuantity.prettyString(getTotal(timeSheets), session.currentUserCurrency)
    }

    private fun getTotal(timeSheets: List<TimeSheet>): BigDecimal {
        return Utils.bdSum(timeSheets, Utils.QuantityTotalPaySelector)
    }

    /**
     * Skips sheets without segments. Uses the first segment's validatedHours when set, otherwise
     * sheet.getTotalDuration(true). Example: one sheet validated at 4 plus one unvalidated with
     * 3.5 hours gives 7.5.
     */
    private fun getTotalTime(timeSheets: List<TimeSheet>): Double {
        var total = 0.0
        for (sheet in timeSheets) {
            if (sheet.timeSheetSegments.isEmpty()) continue
            val ts = sheet.timeSheetSegments[0]
            val duration =
                if (ts.validatedHours == null) sheet.getTotalDuration(true) else sheet.timeSheetSegments[0].validatedHours!!
                    .toDouble()
            total += duration
        }
        return total
    }

    /**
     * Reads numberOfLotsDelivered from each sheet's first segment and counts null as 0. Each value
     * is truncated to Int before adding, so 2.7 and 1.6 give 3, not 4.
     */
    private fun getPieceWorkUnits(timeSheets: List<TimeSheet>): String {
        var total = 0
        for (sheet in timeSheets) {
            if (sheet.timeSheetSegments.isEmpty()) continue
            val ts = sheet.timeSheetSegments[0]
            val duration = ts.numberOfLotsDelivered ?: 0.0
            total += duration.toInt()
        }
        return total.toString()
    }

    /**
     * Looks up the three row text views once per inflated row so binding only sets their text.
     */
    public inner class Holder : RecyclerView.ViewHolder {
        internal var date: TextView
        internal var time: TextView
        internal var total: TextView

        constructor(itemView: View) : super(itemView) {
            date = itemView.findViewById(R.id.timesheetDate)
            time = itemView.findViewById(R.id.timeSheetDuration)
            total = itemView.findViewById(R.id.timeSheetAmount)
        }
    }
}
