/*
 * Renders one worker's past timesheets for a job as RecyclerView rows, and turns drags on each
 * row's seekbar into calls on a JobWorkerListener. onBindViewHolder fills in the hours, validation
 * and payment texts. setProgressValue then works out a stage from the sheet's segments: 0 none, 1
 * active clock-in, 2 validated, 3 every segment approved. setWidgetBackground draws the overlays
 * and tick marks for that stage. The seekbar listener compares each new position with the stage
 * read at bind time and passes single forward steps to handleProgressChanges, which disables the
 * bar and calls onResolveZombie, onValidate or onPayRate; logged-in workers are kept from
 * validating.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.LumpsumJobStatus
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.ArrayList
import java.util.Date

/**
 * Rows are bound straight from pastTimeSheets by position; jobsModel sets the pay rules and worker
 * is the object handed to onValidate and onPayRate.
 */
class WorkerPastTimeSheetAdapter(var context: Context, var pastTimeSheets: List<TimeSheet>, var jobsModel: Jobs_Model, var worker: Worker_Attendance, private val jobWorkerListener: WorkerPastTimeSheetAdapter.JobWorkerListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    private val session: SessionManager

    init {
        this.inflater = LayoutInflater.from(context)
        // The session is read on every bind to tell worker and foreman users apart.
        this.session = SessionManager.session()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_worker_past_timesheet, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return this.pastTimeSheets.size
    }

    /**
     * Binding runs in three parts: texts for an active or finished sheet, the stage on the
     * seekbar, then a new seekbar listener whose closure keeps this row's sheet and its bind-time
     * stage.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val timeSheet = pastTimeSheets[position]
        // This flag is true when the sheet is active or has no validated segment, so the payment
        // block below is shown only for a finished sheet with at least one validated segment.
        val hasValidatedSegments = workerHasValidatedTimeSheets(timeSheet)

        val holder1 = holder as Holder

        // An open segment means the worker is still clocked in, so the hours, validated hours and
        // payment are hidden and the active labels are shown instead.
        if (timeSheet.activeTimeSheetSegment != null) {
            holder1.hoursClocked.text = context.getString(R.string.active)
            holder1.clockIn.text = context.getString(R.string.clocked_in)
            holder1.clockedOut.text = context.getString(R.string.clock_out)
            holder1.hoursValidated.visibility = View.GONE
            holder1.paymentStatus.visibility = View.GONE
        } else {
            // Recorded hours are shown with one decimal, for example 7.5.
            holder1.hoursClocked.text = context.getString(R.string.hours_clocked_with_args, AppConfig.format("%.1f", timeSheet.getTotalDuration(false)).toString())
            // Validated hours appear only when the sheet has segments and all of them are
            // validated.
            if (checkWorkersTimeSheetValidated(timeSheet)) {
                holder1.hoursValidated.visibility = View.VISIBLE
                val validatedHours = getValidatedHoursForBindPayments(timeSheet, jobsModel)

                holder1.hoursValidated.text = context.getString(R.string.validated_hours_, AppConfig.format("%.1f", validatedHours).toString())
            } else {
                holder1.hoursValidated.visibility = View.GONE

            }
            if (!hasValidatedSegments) {
                holder1.paymentStatus.visibility = View.VISIBLE
                val allPaid = isBulkApproved(timeSheet)
                // allPaid is written back onto the TimeSheet object itself, so the model carries
                // the same value this row displays.
                timeSheet.isBulkApproved = allPaid
                holder1.workersPaymentStatus.text = context.getString(if (allPaid) R.string.paid else R.string.pending)
                holder1.workersPaymentStatus.setTextColor(ContextCompat.getColor(context, if (allPaid) R.color.greenDark else R.color.pending_payments))
                // For lumpsum jobs a pay figure appears only after some segment is marked
                // completed; otherwise the whole payment block is hidden.
                if (this.jobsModel.payment_scheme === PaymentScheme.lumpsum) {

                    val completed = lumpsumWorkerCompletedJob(timeSheet)
                    if (completed) {
                        // The paid amount replaces the computed totalPay only when every segment
                        // is approved and paid is set; a sheet that is approved but has paid null
                        // still shows totalPay.
                        val totalPay = if (allPaid && timeSheet.paid != null) timeSheet.paid else timeSheet.totalPay
                        setPay(holder1, totalPay!!.prettyString())
                    } else {
                        holder1.paymentStatus.visibility = View.GONE
                    }

                } else {
                    val totalPay = if (allPaid && timeSheet.paid != null) timeSheet.paid else timeSheet.totalPay

                    setPay(holder1, totalPay!!.prettyString())
                }

            } else {
                holder1.paymentStatus.visibility = View.GONE
            }

        }


        val title = Utils.getTimeSheetDateHeaders(context, timeSheet.date)
        val dayInitial = Utils.getTimeSheetDateDayShort(timeSheet.date)
        holder1.day.text = dayInitial
        holder1.date.text = title
        // setProgressValue must run before the bar is read, because currentSeekBarValue is taken
        // from the progress it has just set.
        setProgressValue(timeSheet, holder1)
        holder1.seekbar.isEnabled = true
        // Read at once, this is the stage from setProgressValue, and it stays fixed inside the
        // listener below even after the user drags.
        val currentSeekBarValue = holder1.seekbar.progress
        val clockInStatus = timeSheet.activeTimeSheetSegment != null
        // Workers cannot move a validated or approved row at all; other users keep the bar
        // enabled.
        if (this.session.userTypeCurrentlyLoggedIn == AppConfig.worker && (currentSeekBarValue == 2 || currentSeekBarValue == 3)) {
            holder1.seekbar.isEnabled = false
        }

        // A listener is set on every bind, replacing the one left on a recycled holder.
        holder1.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so progress set from code also arrives here. At stage 0
                // with no recorded time every move goes to handleProgressChanges, where a step to
                // 1 disables the bar without a callback because the sheet is not clocked in.
                if (currentSeekBarValue == 0 && timeSheet.getTotalDuration(true) <= 0) {
                    handleProgressChanges(currentSeekBarValue, progress, timeSheet, clockInStatus, holder1)
                } else if (currentSeekBarValue <= 0) {
                    if (currentSeekBarValue == 0) {
                        if (timeSheet.getTotalDuration(true) > 0 && progress != 2 && progress != 1) {
                            handleProgressChanges(currentSeekBarValue, progress, timeSheet, clockInStatus, holder1)
                        }
                    }
                } else {
                    // Stages 1 to 3 always go to handleProgressChanges.
                    handleProgressChanges(currentSeekBarValue, progress, timeSheet, clockInStatus, holder1)
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Validation from stage 0 happens on release, not while dragging. For example, a sheet
            // with 3.0 recorded hours dropped at 2 triggers onValidate, or a worker's bar is put
            // back to 0.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null && currentSeekBarValue == 0 && timeSheet.getTotalDuration(true) > 0 && seekBar.progress == 2) {
                    if (session.userTypeCurrentlyLoggedIn == AppConfig.worker) {
                        //User is worker and trying to validate
                        holder1.seekbar.progress = 0
                        Utils.toast(context, context.getString(R.string.only_the_contractor_can_validate_timesheets))
                    } else {
                        // Disabling first keeps a second release from validating again before the
                        // row is bound anew.
                        holder1.seekbar.isEnabled = false
                        triggerValidate(timeSheet, clockInStatus)
                    }
                }
            }
        })


    }

    /**
     * Only a one-step forward move, or a move from 1 back to 0, does anything; jumps such as 0 to
     * 2 and backward moves from 2 or 3 are ignored.
     */
    private fun handleProgressChanges(currentSeekBarValue: Int, progress: Int, timeSheet: TimeSheet, clockInStatus: Boolean, holder: Holder) {
        if (progress - currentSeekBarValue == 1) {
            // A worker reaching 2 is put back to 1. That reset comes back through
            // onProgressChanged as 1 - 1 = 0, so it triggers nothing.
            if (this.session.userTypeCurrentlyLoggedIn == AppConfig.worker && progress == 2) {
                //User is worker and trying to validate
                holder.seekbar.progress = 1
                Utils.toast(context, context.getString(R.string.only_the_contractor_can_validate_timesheets))

            } else {
                // The bar stays disabled until the row is bound again, so one drag fires one
                // action.
                holder.seekbar.isEnabled = false
                triggerSeekBarActions(progress, clockInStatus, timeSheet)
            }
        }

        // Stage 1 occurs only for an active sheet, so dragging back to 0 here always reaches
        // onResolveZombie.
        if (currentSeekBarValue == 1 && progress == 0) {
            holder.seekbar.isEnabled = false
            triggerClockInClockOut(clockInStatus, timeSheet)
        }
    }

    /**
     * The stage follows a fixed priority: all approved (3), else all validated with no active
     * segment (2), else active (1), else 0. A sheet that is both active and fully approved
     * therefore shows at 3.
     */
    private fun setProgressValue(timeSheet: TimeSheet, holder: Holder) {
        var value = 0
        if (isBulkApproved(timeSheet)) {
            value = 3
        } else if (getValidatedStatus(timeSheet)) {
            value = 2
        } else if (timeSheet.activeTimeSheetSegment != null) {
            value = 1
        }
        // Stages 2 and 3 leave the clock labels as they are, so they keep what the active branch
        // of onBindViewHolder or an earlier bind wrote.
        if (value == 1) {
            holder.clockIn.text = context.getString(R.string.clocked_in)
            holder.clockedOut.text = context.getString(R.string.clock_out)
        } else if (value == 0) {
            holder.clockedOut.text = context.getString(R.string.clocked_out)
            holder.clockIn.text = context.getString(R.string.clock_in)
        }

        // Restoring validateDefaultText undoes a "validated" label left by a previous row on a
        // recycled holder.
        if (value == 2) {
            holder.validateText.text = context.getString(R.string.validated)
        } else {
            holder.validateText.text = holder.validateDefaultText
        }

        // Both bars get the value at once and again from a posted runnable, which sets it once
        // more after the current UI work finishes; finalValue gives the lambdas a fixed copy.
        val finalValue = value
        holder.seekbar.progress = value
        holder.seekbar.post { holder.seekbar.progress = finalValue }

        holder.seekbar_other.progress = value
        holder.seekbar_other.post { holder.seekbar_other.progress = finalValue }

        setWidgetBackground(value, holder, timeSheet)
        // The rate label is only ever switched to the supervisor text here; other user types keep
        // whatever the holder already shows.
        if (this.session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
            holder.ratePay.text = context.getString(R.string.supervisor_rate)
        }

    }

    /**
     * The three Possible views mark the stages still in reach: clock in or out at 0 and 1,
     * validate at 1 and at 0 with recorded time, payment at 2; at 3 all are hidden.
     */
    private fun setWidgetBackground(value: Int, holder: Holder, timeSheet: TimeSheet) {
        if (value == 0) {
            holder.clockInOutPossible.setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.clockInOutPossible.visibility = View.VISIBLE
            holder.paymentPossible.visibility = View.INVISIBLE
            holder.validatePossible.visibility = View.INVISIBLE
            if (timeSheet.getTotalDuration(true) > 0) {
                holder.validatePossible.setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
                holder.validatePossible.visibility = View.VISIBLE
            } else {
                holder.validatePossible.visibility = View.INVISIBLE
            }
        }

        if (value == 1) {
            holder.validatePossible.setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.clockInOutPossible.setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.validatePossible.visibility = View.VISIBLE
            holder.paymentPossible.visibility = View.INVISIBLE
            holder.clockInOutPossible.visibility = View.VISIBLE
        }
        if (value == 2) {
            holder.paymentPossible.setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.paymentPossible.visibility = View.VISIBLE
            holder.validatePossible.visibility = View.INVISIBLE
            holder.clockInOutPossible.visibility = View.INVISIBLE
        }
        if (value == 3) {
            holder.validatePossible.visibility = View.INVISIBLE
            holder.clockInOutPossible.visibility = View.INVISIBLE
            holder.paymentPossible.visibility = View.INVISIBLE
        }

        // Each branch sets only some tick marks, so marks not named in a branch keep their state
        // from an earlier bind of the holder. At 0 with recorded time, the validate tick shows and
        // the clock-out tick is hidden.
        when (value) {
            1 -> {
                holder.clockInTickMark.visibility = View.VISIBLE
                holder.ratePayTickMark.visibility = View.GONE
                holder.validateTickMark.visibility = View.VISIBLE
            }
            2 -> {
                holder.clockInTickMark.visibility = View.GONE
                holder.clockOutTickMark.visibility = View.GONE
                holder.ratePayTickMark.visibility = View.VISIBLE

            }
            3 -> {
                holder.clockInTickMark.visibility = View.GONE
                holder.validateTickMark.visibility = View.GONE
                holder.clockOutTickMark.visibility = View.GONE
            }
            else -> {
                holder.ratePayTickMark.visibility = View.GONE
                holder.validateTickMark.visibility = View.GONE
                if (timeSheet.getTotalDuration(true) > 0) {
                    holder.validateTickMark.visibility = View.VISIBLE
                    holder.clockOutTickMark.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Every segment must be approved. A null list gives false, while an empty list gives true,
     * which puts such a sheet at stage 3 and shows it as paid.
     */
    private fun isBulkApproved(timeSheet: TimeSheet): Boolean {
        if (timeSheet.timeSheetSegments == null) return false

        for (timeSheetSegment in timeSheet.timeSheetSegments) {
            if (!timeSheetSegment.isApproved) {
                return false
            }
        }
        return true
    }

    /**
     * True only for a finished sheet with at least one segment, all of them validated. For
     * example, [validated, not validated] gives false, and an active sheet always gives false.
     */
    private fun getValidatedStatus(timeSheet: TimeSheet): Boolean {
        val list = ArrayList<Boolean>()
        val list1 = ArrayList<Boolean>()

        if (timeSheet.activeTimeSheetSegment == null) {
            for (timeSheetSegment in timeSheet.timeSheetSegments) {
                if (timeSheetSegment.isValidated) {
                    list.add(true)
                } else {
                    list1.add(false)
                }
            }
        }

        return !list.isEmpty() && list1.isEmpty()

    }

    private fun setPay(holder: Holder, pay: String) {
        holder.workersPay.text = pay
    }

    /**
     * Positions outside 1 to 3 do nothing.
     */
    private fun triggerSeekBarActions(progress: Int, clockInStatus: Boolean, timeSheet: TimeSheet) {
        when (progress) {
            1 -> triggerClockInClockOut(clockInStatus, timeSheet)
            2 -> triggerValidate(timeSheet, clockInStatus)
            3 -> triggerPayRate(timeSheet)
            else -> Utils.doNothing()
        }
    }

    /**
     * Piecework and lumpsum jobs use the recorded duration. Other schemes use the first segment's
     * validatedHours cut to a whole number (7.8 becomes 7.0), or the duration when that is null.
     * The first segment exists because the caller checks checkWorkersTimeSheetValidated first.
     */
    private fun getValidatedHoursForBindPayments(timeSheet: TimeSheet, job: Jobs_Model): Double {
        var validatedHours = 0.0
        if (job.payment_scheme === PaymentScheme.piecework || job.payment_scheme === PaymentScheme.lumpsum) {
            validatedHours = timeSheet.getTotalDuration(false)
        } else {
            if (timeSheet.timeSheetSegments[0].validatedHours != null) {
                validatedHours = timeSheet.timeSheetSegments[0].validatedHours.toInt().toDouble()
            } else if (timeSheet.timeSheetSegments[0].validatedHours == null) {
                validatedHours = timeSheet.getTotalDuration(false)
            }
        }
        return validatedHours
    }

    /**
     * Like getValidatedStatus but without the active check: true when there is at least one
     * segment and none is unvalidated.
     */
    private fun checkWorkersTimeSheetValidated(timeSheet: TimeSheet): Boolean {
        val list = ArrayList<TimeSheetSegment>()
        val list1 = ArrayList<TimeSheetSegment>()

        if (!timeSheet.timeSheetSegments.isEmpty()) {

            for (timeSheetSegment in timeSheet.timeSheetSegments) {
                if (timeSheetSegment.isValidated) {
                    list.add(timeSheetSegment)
                } else {
                    list1.add(timeSheetSegment)
                }
            }
        }
        // The expression reads as: some segment validated and none unvalidated.
        return !(list.isEmpty() || !list1.isEmpty())

    }

    /**
     * Returns true when the sheet is active or no segment is validated, and false otherwise.
     */
    private fun workerHasValidatedTimeSheets(timeSheet: TimeSheet): Boolean {

        val listOfValidated = ArrayList<Boolean>()

        if (timeSheet.activeTimeSheetSegment == null) {
            for (timeSheetSegment in timeSheet.timeSheetSegments) {
                if (timeSheetSegment.isValidated) {
                    listOfValidated.add(true)
                }
            }
        }

        return listOfValidated.isEmpty()
    }

    /**
     * True when the sheet is finished and any one segment has lumpsum status completed.
     */
    private fun lumpsumWorkerCompletedJob(timeSheet: TimeSheet): Boolean {

        val listOfCompleted = ArrayList<Boolean>()

        if (timeSheet.activeTimeSheetSegment == null) {
            for (timeSheetSegment in timeSheet.timeSheetSegments) {
                if (timeSheetSegment.lumpsumWorkCompletionStatus === LumpsumJobStatus.completed) {
                    listOfCompleted.add(true)
                }
            }
        }

        return !listOfCompleted.isEmpty()
    }

    /**
     * worker.timeSheet is set before onValidate, so the listener receives the sheet through the
     * shared worker object along with the date.
     */
    private fun triggerValidate(timeSheet: TimeSheet, clockedStatus: Boolean) {
        //An active timesheet is resolved as a zombie instead of being validated
        if (clockedStatus) {
            jobWorkerListener.onResolveZombie(timeSheet)
        } else {
            worker.timeSheet = timeSheet
            jobWorkerListener.onValidate(timeSheet.date, worker)
        }
    }

    /**
     * Pay rate is asked for per worker; the timesheet argument is not passed on.
     */
    private fun triggerPayRate(timeSheet: TimeSheet) {
        jobWorkerListener.onPayRate(worker)
    }

    /**
     * Only the clocked-in case calls back; with isClockedIn false nothing is sent, though the
     * callers have already disabled the bar.
     */
    private fun triggerClockInClockOut(isClockedIn: Boolean, timeSheet: TimeSheet) {
        if (isClockedIn) {
            //resolve
            jobWorkerListener.onResolveZombie(timeSheet)
        }
    }

    /**
     * Looks up every row view once, at creation; the casts throw if the layout lacks a view or
     * holds one of another type.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        internal var day: TextView
        internal var date: TextView
        internal var hoursClocked: TextView
        internal var seekbar: SeekBar
        internal var seekbar_other: SeekBar
        internal var clockedOut: TextView
        internal var clockIn: TextView
        internal var validateText: TextView
        /**
         * The label text from the layout is kept so setProgressValue can restore it after showing
         * "validated".
         */
        internal var validateDefaultText: CharSequence
        internal var ratePay: TextView
        internal var paymentStatus: LinearLayout
        internal var workersPaymentStatus:TextView
        internal var workersPay: TextView
        internal var hoursValidated: TextView
        internal var clockInTickMark: ImageView
        internal var clockOutTickMark: ImageView
        internal var validateTickMark: ImageView
        internal var ratePayTickMark: ImageView
        internal var clockInOutPossible: View
        internal var validatePossible: View
        internal var paymentPossible: View

        init {
            day = itemView.findViewById<View>(R.id.dayInitial) as TextView
            date = itemView.findViewById<View>(R.id.timeSheetDate) as TextView
            hoursClocked = itemView.findViewById<View>(R.id.hoursWorked) as TextView
            seekbar = itemView.findViewById<View>(R.id.seekbar) as SeekBar
            seekbar_other = itemView.findViewById<View>(R.id.seekbar_other) as SeekBar
            clockedOut = itemView.findViewById<View>(R.id.clocked_out) as TextView
            clockIn = itemView.findViewById<View>(R.id.clock_in) as TextView
            validateText = itemView.findViewById<View>(R.id.validate) as TextView
            validateDefaultText = validateText.text
            ratePay = itemView.findViewById<View>(R.id.ratePay) as TextView
            paymentStatus = itemView.findViewById<View>(R.id.paymentStatus) as LinearLayout
            workersPaymentStatus = itemView.findViewById<View>(R.id.workers_payment_status) as TextView
            workersPay = itemView.findViewById<View>(R.id.workers_pay) as TextView
            hoursValidated = itemView.findViewById<View>(R.id.validatedTime) as TextView
            // clockInTickMark holds the view with id clocked_out_tickmark, and clockOutTickMark
            // the one with id clock_in_tickmark.
            clockInTickMark = itemView.findViewById<View>(R.id.clocked_out_tickmark) as ImageView
            clockOutTickMark = itemView.findViewById<View>(R.id.clock_in_tickmark) as ImageView
            validateTickMark = itemView.findViewById<View>(R.id.validate_tickmark) as ImageView
            ratePayTickMark = itemView.findViewById<View>(R.id.ratePayTickmark) as ImageView
            clockInOutPossible = itemView.findViewById<View>(R.id.clockInPossible) as View
            validatePossible = itemView.findViewById<View>(R.id.validatePossible) as View
            paymentPossible = itemView.findViewById<View>(R.id.paymentPossible) as View
        }
    }

    /**
     * Callbacks raised by seekbar actions; this adapter calls only onResolveZombie, onValidate and
     * onPayRate, each with a single vararg value, and never onClockIn or onClockOut.
     */
    interface JobWorkerListener {
        fun onClockIn(vararg workers: Worker_Attendance)

        fun onClockOut(vararg workers: Worker_Attendance)

        fun onResolveZombie(vararg timeSheets: TimeSheet)

        fun onValidate(timeSheetDate: Date, vararg workers: Worker_Attendance)

        fun onPayRate(vararg workers: Worker_Attendance)
    }
}
