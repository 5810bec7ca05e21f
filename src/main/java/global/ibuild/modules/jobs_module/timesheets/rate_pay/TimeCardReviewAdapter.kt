/*
 * Shows one row per worker on a review screen, with the worker's name, a nested list of that
 * worker's timesheet days, a money total, and either the pieces delivered or the hours worked,
 * depending on the job's payment scheme. onBindViewHolder merges the worker's current and past
 * timesheets and groups them by date into TimeSheetSelection entries. It keeps only the dates
 * found in selectedTimeSheets and passes that list to a TimeSheetSummaryAdapter. The three private
 * totals each flatten the kept entries into one TimeSheet list and sum a different field.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.ArrayList

class TimeCardReviewAdapter(  var context: Context,  var workers: List<Worker_Attendance>,  var job: Jobs_Model,
                                    var selectedTimeSheets: List<TimeSheetSelection>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * Supplies currentUserCurrency, the currency in which the money total starts from zero.
     */
    private val session = SessionManager.session()

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var title: TextView = itemView.findViewById(R.id.title)
        internal var timeSheetTotalDays: TextView = itemView.findViewById(R.id.timeSheetTotalDays)
        internal var timeSheetTotalAmount: TextView = itemView.findViewById(R.id.timeSheetTotalAmount)
        internal var subTotal: TextView = itemView.findViewById(R.id.subTotal)
        internal var summary: RecyclerView = itemView.findViewById(R.id.summary)
        internal var editPayments: ImageView = itemView.findViewById(R.id.edit_worker_timesheet)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = inflater.inflate(R.layout.row_timecards_review, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return workers.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val h = holder as Holder
        var worker = workers[position]


        h.title.text = String.format("%s %s", worker.first_name, worker.last_name)

        // The summary list is empty when it is handed to the nested adapter and is filled further
        // down, so notifyDataSetChanged is called once filling ends.
        var timeSheetSummary = ArrayList<TimeSheetSelection>()
        var summaryAdapter = TimeSheetSummaryAdapter(context, timeSheetSummary, job)
        h.summary.adapter = summaryAdapter
        h.summary.setHasFixedSize(true)
        h.summary.layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false)

        // Either source may be null and is then skipped, so a worker with neither ends up with no
        // days at all.
        var allAttendance = ArrayList<TimeSheet>()
        worker.timeSheet?.let {
            allAttendance.add(it)
        }
        worker.pastTimeSheets?.let {
            allAttendance.addAll(it)
        }

        // A current sheet and a past sheet on the same date D fall into one group, so D becomes
        // one entry holding both sheets.
        val timesheetsPerDay = allAttendance.groupBy {
            it.date
        }

        var updated = timesheetsPerDay.mapValues {
            // The selected flag is set false here and is not read again in this adapter.
            TimeSheetSelection(it.key, false, it.value.toMutableList())
        }.toMutableMap()


        // Only the dates of selectedTimeSheets matter; their selected flags are not checked. For
        // example, with chosen dates Mon and Tue and a worker with sheets on Mon and Wed, only Mon
        // is summarised, and a worker with no chosen dates shows zero totals.
        val existingPerDay = selectedTimeSheets.groupBy {
            it.date
        }

        // Only the days that were picked in the selection step are summarised
        updated.forEach {

            if (existingPerDay.containsKey(it.key))
                timeSheetSummary.add(it.value)

        }

        summaryAdapter.notifyDataSetChanged()

        // The sub-total and the total show the same sum, computed twice.
        h.subTotal.text = getTotalAmountToPay(timeSheetSummary).prettyString()
        h.timeSheetTotalAmount.text = getTotalAmountToPay(timeSheetSummary).prettyString()

        // Piecework rows show a count of lots with the job's unit name; any other scheme shows
        // hours to one decimal place.
        if (job.payment_scheme == PaymentScheme.piecework) {

            h.timeSheetTotalDays.text = context.getString(R.string.args_args, getPieceWorksCompleted(timeSheetSummary), job.pieceworkUnitName)
        } else {
            h.timeSheetTotalDays.text = context.getString(R.string.hours_total_with_string_args, AppConfig.format("%.1f", getTotalHoursClocked(timeSheetSummary)))

        }


    }


    /**
     * Adds totalPay of every sheet through Utils.add. An empty selection returns zero in the
     * session user's currency.
     */
    private fun getTotalAmountToPay(workerSelections: List<TimeSheetSelection>): CurrencyQuantity {
        val timeSheetsToPay = java.util.ArrayList<TimeSheet>()

        for (t in workerSelections) {
            timeSheetsToPay.addAll(t.timeSheets)
        }

        var total = CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency)

        for (group in timeSheetsToPay) {

            total = Utils.add(total, group.totalPay)

        }

        return total
    }


    /**
     * Each sheet counts as the validatedHours of its first segment when that is present, otherwise
     * as totalDurationForAllSegments. For example, a sheet validated at 7.5 plus a segment-less
     * sheet lasting 8 gives 15.5, shown as "15.5".
     */
    private fun getTotalHoursClocked(workerSelections: List<TimeSheetSelection>): Double {

        val timeSheetsToPay = java.util.ArrayList<TimeSheet>()

        for (t in workerSelections) {
            timeSheetsToPay.addAll(t.timeSheets)
        }

        var total = 0.0

        for (group in timeSheetsToPay) {
            val duration: Double

            if (group.timeSheetSegments.isEmpty() || group.timeSheetSegments[0]!!.validatedHours == null)
                duration = group.totalDurationForAllSegments.toDouble()
            else
                duration = group.timeSheetSegments[0]!!.validatedHours.toDouble()

            total += duration
        }

        return total
    }

    /**
     * Sums numberOfLotsDelivered from each sheet's first segment, with null counting as 0 and
     * sheets without segments adding nothing. Each value is cut to an Int before it is added, so
     * 2.7 and 1.5 give 3, not 4.
     */
    private fun getPieceWorksCompleted(workerSelections: List<TimeSheetSelection>): String {

        val timeSheetsToPay = java.util.ArrayList<TimeSheet>()

        for (t in workerSelections) {
            timeSheetsToPay.addAll(t.timeSheets)
        }

        var total = 0

        for (group in timeSheetsToPay) {

            if (group.timeSheetSegments.isNotEmpty())
                total += (group.timeSheetSegments[0]!!.numberOfLotsDelivered?.toDouble()
                        ?: 0.0).toInt()
        }

        return total.toString()
    }

    init {
        // Built once from the constructor's context, before any view holder is created.
        this.inflater = LayoutInflater.from(context)
    }
}
