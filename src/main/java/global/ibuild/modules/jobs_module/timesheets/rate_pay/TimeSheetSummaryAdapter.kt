/*
 * Builds one summary row per date in a RecyclerView, showing the date header, an amount of work
 * and the pay total for that day's time sheets. The job's payment scheme decides the middle
 * figure. Piecework jobs show delivered units with the job's unit name, and other jobs show hours
 * to one decimal place. Each row's pay total is summed from its time sheets and shown in the
 * current user's currency from the session.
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

class TimeSheetSummaryAdapter(var context: Context, var selection: MutableList<TimeSheetSelection>, var job: Jobs_Model) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val session: SessionManager = SessionManager.session()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_timesheet_summary, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return selection.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val selection = selection[position]
        val itemHolder = holder as Holder

        val timeSheetDate = Utils.getTimeSheetDateHeaders(context, selection.date)
        itemHolder.date.text = timeSheetDate

        if (job.payment_scheme == PaymentScheme.piecework) {
            itemHolder.time.text =
                context.getString(R.string.args_args, getPieceWorkUnits(selection.timeSheets), job.pieceworkUnitName)
        } else
            itemHolder.time.text =
                context.getString(R.string.hours_total_with_string_args, AppConfig.format("%.1f", getTotalTime(selection.timeSheets)))
        val total = getTotal(selection.timeSheets)
        itemHolder.total.text = CurrencyQuantity.prettyString(total, session.currentUserCurrency)
    }

    /**
     * Sums each time sheet's pay, as picked by Utils.QuantityTotalPaySelector, into one
     * BigDecimal.
     */
    private fun getTotal(timeSheet: MutableList<TimeSheet>): BigDecimal {
        return Utils.bdSum(timeSheet, Utils.QuantityTotalPaySelector)
    }

    /**
     * Only the first segment decides a sheet's hours. Sheets without segments add nothing, and a
     * set validatedHours replaces the duration from getTotalDuration(true).
     */
    private fun getTotalTime(timeSheet: MutableList<TimeSheet>): Double {
        var dur = 0.0
        for (ts in timeSheet) {
            if (ts.timeSheetSegments.isEmpty()) continue
            dur += if (ts.timeSheetSegments[0].validatedHours == null) {
                ts.getTotalDuration(true)
            } else {
                // Validated hours lose their fraction here, so 7.5 validated hours adds 7.0, while
                // an unvalidated 7.5-hour sheet adds 7.5.
                ts.timeSheetSegments[0].validatedHours.toInt().toDouble()
            }
        }
        return dur
    }

    /**
     * Adds the first segment's lots delivered for each sheet, each cut to a whole number before
     * summing, and counts a missing segment or null count as 0. For 2.7 and 3.2 the result is "5".
     */
    private fun getPieceWorkUnits(ts: MutableList<TimeSheet>): String {
        var sum = 0
        for (timeSheet in ts) {
            sum += (timeSheet.timeSheetSegments.firstOrNull()?.numberOfLotsDelivered ?: 0.0).toInt()
        }
        return sum.toString()
    }


    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var date: TextView = itemView.findViewById(R.id.timesheetDate)
        internal var time: TextView = itemView.findViewById(R.id.timeSheetDuration)
        internal var total: TextView = itemView.findViewById(R.id.timeSheetAmount)
    }
}
