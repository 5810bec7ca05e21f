package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

/**
 * An Adapter class for the GroupRateWorker module. This class is responsible for the
 * display of workers and their associated information in a RecyclerView.
 */
class GroupRateWorkerAdapter(
    var context: Context,
    var workers: List<Worker_Attendance>,
    var selectedTimeSheets: List<TimeSheetSelection>,
    var job: Jobs_Model?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The inflater is built once from the adapter's context and reused for every row.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * A ViewHolder class for the GroupRateWorker module.
     * This class holds the views for each row in the RecyclerView.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Views are looked up once per holder and reused each time the row is rebound.
        internal var profile: ImageView = itemView.findViewById(R.id.profile_image)
        internal var name: TextView = itemView.findViewById(R.id.worker_name)
        internal var clocked: TextView = itemView.findViewById(R.id.hours_worked)
        internal var validated: TextView = itemView.findViewById(R.id.hours_validated)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.worker_rate_pay_row, parent, false)
        return Holder(itemView)
    }

    override fun getItemCount(): Int {
        // There is one row per worker; the timesheet selections only supply each row's totals.
        return workers.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both hour totals are computed for every row, including piecework jobs where neither is
        // displayed.
        val worker = workers[position]
        val workerName = String.format("%s %s", worker.first_name, worker.last_name)
        // onCreateViewHolder only ever returns Holder, so this cast always succeeds.
        holder as Holder
        holder.name.text = workerName
        // Initials are set before any image request so the row shows something when there is no
        // avatar URL. When a URL is present, the default avatar shows while loading and on
        // failure.
        Utils.maybeSetInitials(holder.profile, worker)
        if (Utils.present(worker.avatar_url)) {
            Utils.maybeSetInitials(holder.profile, worker)
            Utils.getPicasso(context)
                .load(worker.avatar_url)
                .placeholder(Constants.defaultAvatar())
                .error(Constants.defaultAvatar())
                .into(holder.profile)
        }
        // Calculate total hours clocked by the worker
        val hoursClocked = getTotalHoursClocked(selectedTimeSheets, worker)
        // Calculate total hours validated for the worker
        val hoursValidated = getTotalHoursValidated(selectedTimeSheets, worker)
        // Check if payment scheme is piece work
        if (job?.payment_scheme == PaymentScheme.piecework) {
            // Hide the hours worked view
            hideViews(context, holder.clocked)
            // Set the lots completed
            holder.validated.text =
                context.getString(R.string.args_args, getPieceWorksCompleted(selectedTimeSheets, worker), job?.pieceworkUnitName)
        } else { // If payment scheme is not piece work
            // Set the hours worked
            holder.clocked.text =
                context.getString(R.string.hours_total_with_string_args, AppConfig.format("%.1f", hoursClocked))
            // Set the hours validated
            holder.validated.text =
                context.getString(R.string.validated_hours_, AppConfig.format("%.1f", hoursValidated))
        }
    }

    /**
     * Returns the total hours clocked by a specified worker attendance.
     *
     * @param workerSelections List of TimeSheetSelection objects
     * @param workerAttendance Worker_Attendance object
     * @return double value representing total hours clocked
     */
    private fun getTotalHoursClocked(
        workerSelections: List<TimeSheetSelection>,
        workerAttendance: Worker_Attendance
    ): Double {
        // Create a list to store all the selected timesheets
        val timeSheets: MutableList<TimeSheet> = ArrayList()

        // Loop over each selection and add its timesheets to the list
        for (selection in workerSelections) {
            // Selections are flattened without removing duplicates, so a timesheet listed in two
            // selections counts twice. With no selections the total is 0.0.
            timeSheets.addAll(selection.timeSheets)
        }

        // Initialize the total duration variable to zero
        var totalDuration = 0.0

        // Loop over the list of selected timesheets
        for (timeSheet in timeSheets) {
            // Check if the current timesheet belongs to the specified worker
            if (ID.User.`is`(timeSheet.getUser_id(), workerAttendance.user_id)) {
                // Calculate the total duration of the current timesheet and add it to the total duration
                totalDuration += timeSheet.getTotalDuration(true)
            }
        }

        // Return the total duration of the specified worker
        return totalDuration
    }

    /**
     * Returns the number of pieces completed by a list of timesheets selected for a job.
     *
     * @param workerSelections - A list of TimeSheetSelection objects containing the timesheets for the job.
     * @return The number of pieces completed.
     */
    private fun getPieceWorksCompleted(workerSelections: List<TimeSheetSelection>): String {
        // Lot counts are summed as whole numbers.
        var quantity = 0

        // Create a list to hold the timesheets for the job
        val timeSheets: MutableList<TimeSheet> = ArrayList()

        // Iterate through the list of TimeSheetSelection objects and add the timesheets to the list
        for (selection in workerSelections) {
            timeSheets.addAll(selection.timeSheets)
        }

        // Iterate through the list of timesheets and get the quantity of pieces completed
        for (timeSheet in timeSheets) {
            if (timeSheet.getTimeSheetSegments().isNotEmpty()) {
                // Only the first segment's lots are counted, with null treated as 0. Each value is
                // truncated before summing, so 2.7 and 1.6 lots add up to 2 + 1 = 3, not 4.
                quantity += (timeSheet.getTimeSheetSegments()[0].getNumberOfLotsDelivered() ?: 0.0).toInt()
            }
        }

        // Return the total number of pieces completed
        return quantity.toString()
    }

    /**
     * Returns the number of pieces completed by the given worker, counted the same way as above.
     */
    private fun getPieceWorksCompleted(
        workerSelections: List<TimeSheetSelection>,
        workerAttendance: Worker_Attendance
    ): String {
        var quantity = 0
        for (selection in workerSelections) {
            for (timeSheet in selection.timeSheets) {
                if (ID.User.`is`(timeSheet.getUser_id(), workerAttendance.user_id) &&
                    timeSheet.getTimeSheetSegments().isNotEmpty()
                ) {
                    quantity += (timeSheet.getTimeSheetSegments()[0].getNumberOfLotsDelivered() ?: 0.0).toInt()
                }
            }
        }
        return quantity.toString()
    }

    /**
     * Returns the number of hours of work validated for a given worker. For each of the worker's
     * timesheets, the validated hours of its first segment are used, or the total duration of all
     * segments when none have been validated.
     *
     * @param workerSelections A List of TimeSheetSelection objects
     * @param workerAttendance The Worker_Attendance object for the worker
     * @return The number of hours of work validated for the given worker
     */
    private fun getTotalHoursValidated(
        workerSelections: List<TimeSheetSelection>,
        workerAttendance: Worker_Attendance
    ): Double {

        // Create a list to hold all the timesheets
        val timeSheets: MutableList<TimeSheet> = ArrayList()

        // Add all the timesheets from the workerSelections list to the list
        for (selection in workerSelections) {
            timeSheets.addAll(selection.timeSheets)
        }

        // Initialize total duration to 0
        var totalDuration = 0.0

        // Loop through the timesheets list
        for (timeSheet in timeSheets) {
            // Check if the timesheet is for the given worker and if so, add its hours to the total duration
            if (ID.User.`is`(timeSheet.getUser_id(), workerAttendance.user_id)) {
                // A timesheet with no segments adds nothing here, not even its clocked duration.
                if (timeSheet.getTimeSheetSegments().isNotEmpty()) {
                    // If the timesheet has been validated, add the validated hours (whole hours) to the total duration
                    // Otherwise add the total duration of all its segments
                    totalDuration +=
                        when {
                            // Validation is judged on the first segment alone. If it has no
                            // validated hours, the duration of all the timesheet's segments is
                            // used instead.
                            timeSheet.getTimeSheetSegments()[0].getValidatedHours() == null -> {
                                timeSheet.getTotalDurationForAllSegments()
                            }
                            else -> {
                                // Validated hours are truncated to whole hours, so 7.9 becomes
                                // 7.0.
                                timeSheet.getTimeSheetSegments()[0].getValidatedHours()!!.toInt().toDouble()
                            }
                        }
                }
            }
        }

        // Return the total duration
        return totalDuration
    }
}
