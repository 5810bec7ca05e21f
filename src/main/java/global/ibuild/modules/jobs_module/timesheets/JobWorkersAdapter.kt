/*
 * Binds one row per worker in a job's timesheet list. Each row shows the worker's name, avatar,
 * hours and validation and payment status, plus a four-stage seek bar: clocked out (0), clocked in
 * (1), validated (2), and rated or approved (3). bindWorkers derives the row's stage from the
 * worker's TimeSheet, the reviews list, jobsModel and the session user type, then attaches
 * listeners that turn seek bar drags and checkbox taps into JobWorkerListener calls. The adapter
 * itself only sets the selected flags, the timesheet's isBulkApproved flag and, before a combined
 * clock-out and validate, the open segment's clock-out time. jobsModel and each worker's selected
 * flag must be non-null wherever they are read, or binding throws.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.LumpsumJobStatus
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.singleworker.WorkerJobTimeSheetActivity
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.Calendar

/**
 * Holds the worker and review lists by reference, so selection changes made here are visible to
 * whoever passed them in; reviews is only searched to decide whether a worker was rated today.
 */
class JobWorkersAdapter(var context: Context, var workers: MutableList<Worker_Attendance>, var jobsModel: Jobs_Model?, var reviews: MutableList<Reviews_Model>, internal val jobWorkerListener: JobWorkerListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * Set once attached; triggerSeekBarActions checks isComputingLayout on it before notifying,
     * and while it is still null that notification is skipped.
     */
    private var mRecyclerView: RecyclerView? = null
    /**
     * Users treated as clocked in by isClockedIn. It starts empty and this adapter only reads it,
     * so the stage-0 release path in onStopTrackingTouch depends on what callers put here.
     */
    val clockedIn: MutableList<ID.User>
    /**
     * Compared against AppConfig.foreman, which gates both the rated state in isWorkerRated and
     * the supervisor labels in setProgressValue.
     */
    private val session: SessionManager

    init {
        this.inflater = LayoutInflater.from(context)
        this.clockedIn = ArrayList()
        this.session = SessionManager.session()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.mRecyclerView = recyclerView
    }

    /**
     * Marks only the first worker whose user_id is the same reference as the item's, then reports
     * the whole list to the listener even when nothing matched.
     */
    internal fun addSelection(item: Worker_Attendance) {
        for (attendance in workers) {
            if (attendance.user_id === item.user_id) {
                attendance.setSelected(true)
                break
            }
        }

        jobWorkerListener.onSelectionUpdated(workers)
    }

    /**
     * Only replaces the field; rows already bound keep their old values until the adapter is
     * notified.
     */
    fun setJob(job: Jobs_Model) {
        jobsModel = job
    }

    /**
     * Mirror of addSelection; silent = true skips onSelectionUpdated, leaving that report to the
     * caller.
     */
    internal fun removeSelection(item: Worker_Attendance, silent: Boolean) {
        for (attendance in workers) {
            if (attendance.user_id === item.user_id) {
                attendance.setSelected(false)
                break
            }
        }

        if (!silent) {
            jobWorkerListener.onSelectionUpdated(workers)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.job_worker_timesheet, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return workers.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever returns Holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindWorkers(holder as Holder, position)
    }

    /**
     * Order matters here: setProgressValue must set the bar before currentSeekBarValue is read,
     * because both seek bar callbacks compare the user's drag against that bound stage.
     */
    private fun bindWorkers(holder: Holder, position: Int) {
        val item = workers[position]
        val isClockedIn = isClockedIn(item)
        var isSelected = false
        val timeSheet = item.timeSheet
        // A null selected flag throws here, before any view is touched.
        val selected = item.selected ?: throw NullPointerException()

        isSelected = selected
        // The result is true when the worker has no validated segment, has no timesheet, or is
        // clocked in. The payment block below runs only when it is false.
        val validated = workerHasValidatedTimeSheets(item)

        holder.workerName.text = String.format("%s %s", item.first_name, item.last_name)
        //Set the hours today;
        if (timeSheet != null && timeSheet.activeTimeSheetSegment != null) {
            //Then the worker is clocked in.
            holder.hoursWorked.text = context.getString(R.string.active)
            holder.clockIn.text = context.getString(R.string.clocked_in)
            holder.clockedOut.text = context.getString(R.string.clock_out)
            holder.hoursValidated.visibility = View.GONE
            holder.paymentStatus.visibility = View.GONE
        } else {
            holder.hoursWorked.text = context.getString(R.string.hours_clocked_with_args, AppConfig.format("%.1f", item.hours_today))
            // Wraps the single worker in a list to reuse the multi-worker check: true only when
            // the timesheet has at least one segment and every segment is validated.
            if (checkWorkersTimeSheetValidated(mutableListOf(item))) {
                //Then display the worker validate hours
                holder.hoursValidated.visibility = View.VISIBLE
                // jobsModel must be set by now or binding throws.
                val validateHours = getValidatedHoursForBindPayments(item, jobsModel ?: throw NullPointerException())
                holder.hoursValidated.text = context.getString(R.string.validated_hours_, AppConfig.format("%.1f", validateHours))

            } else {
                //Nothing is validated then hide it.
                holder.hoursValidated.visibility = View.GONE
            }
            if (!validated) {
                //Show the payment status when the worker has validated time sheets.
                holder.paymentStatus.visibility = View.VISIBLE
                // The computed approval is written back onto the timesheet, so later readers of
                // isBulkApproved see the same state shown in this row.
                val approved = isBulkApproved(item.timeSheet)
                item.timeSheet!!.isBulkApproved = approved
                holder.workersPaymentStatus.text = context.getString(if (approved) R.string.paid else R.string.pending)
                holder.workersPaymentStatus.setTextColor(ContextCompat.getColor(context, if (approved) R.color.greenDark else R.color.pending_payments))
                // Throws if no job has been set.
                if (jobsModel!!.payment_scheme == PaymentScheme.lumpsum) {
                    //Then check if actually the worker completed the job coz we dont want to always show the payment of a worker.
                    if (lumpsumWorkerCompletedJob(item)) {
                        //Then the worker completed the job.
                        val pay = if (approved && item.timeSheet!!.paid != null)
                            item.timeSheet!!.paid
                        else
                            item.timeSheet!!.totalPay
                        setPay(holder, pay!!.prettyString())
                    } else {
                        //Then the worker is not done with the job but was still approved during lumpsum.
                        //Hide the pay status.
                        holder.paymentStatus.visibility = View.GONE
                    }
                } else {
                    // Same choice of amount for other schemes, but with no completion check, so
                    // the pay shows for any clocked-out worker with a validated segment.
                    val pay = if (approved && item.timeSheet!!.paid != null)
                        item.timeSheet!!.paid
                    else
                        item.timeSheet!!.totalPay

                    setPay(holder, pay!!.prettyString())
                }
            } else {
                holder.paymentStatus.visibility = View.GONE
            }
        }


        holder.checkBox.isChecked = isSelected

        // Initials are applied for every row. When avatar_url is present, Picasso then loads into
        // the same view, using the default avatar as both placeholder and error image.
        Utils.maybeSetInitials(holder.profileImage, item)

        if (Utils.present(item.avatar_url)) {
            Utils.maybeSetInitials(holder.profileImage, item)
            Utils.getPicasso(context).load(item.avatar_url).placeholder(Constants.defaultAvatar()).error(Constants.defaultAvatar()).into(holder.profileImage)
        }

        //Set the selection
        triggerWorkerSelection(holder, position, item)

        //Set progress
        setProgressValue(item, isClockedIn, holder)

        // Re-enabled on every bind because the listeners below disable the bar when they fire an
        // action; it stays disabled until the row is rebound.
        holder.seekbar.isEnabled = true

        //To start other activity;
        Utils.setOnClickListener(holder.itemView, object : View.OnClickListener {
            override fun onClick(view: View) {
                // Rows without a user_id do not open the single-worker screen.
                if (item.user_id != null) {
                    startSingleWorkerDashboard(item)
                }
            }
        })

        // Captured once per bind, so drags are compared with the stage the row was bound at, not
        // with the bar's last position. For example, a row bound at 1 validates on a move to 2 and
        // clocks out on a move back to 0.
        val currentSeekBarValue = holder.seekbar.progress
        // Whether the worker has an open segment right now; unlike isClockedIn, this comes from
        // the timesheet, not the clockedIn list.
        val isClockedInStatus = timeSheet != null && timeSheet.activeTimeSheetSegment != null

        holder.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Also fires with fromUser = false when setProgressValue assigns progress, including
            // the posted re-assignment, on whichever listener is attached at that time. Such calls
            // only refresh the thumb icon, since handleProgressChanges ignores non-user changes.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setWidgetThumbIcon(progress, holder)
                // At stage 0 with a timesheet that has recorded time, dragging only changes the
                // thumb icon here; onStopTrackingTouch acts on release.
                if (currentSeekBarValue == 0 && (item.timeSheet != null && item.timeSheet!!.getTotalDuration(true) > 0)) {
                    //empty for now.
                } else if (currentSeekBarValue <= 0) {
                    // Stage 0 with no timesheet: a one-step move to 1 clocks the worker in.
                    if (currentSeekBarValue == 0 && item.timeSheet == null) {
                        handleProgressChanges(fromUser, currentSeekBarValue, progress, item, position, isClockedInStatus, holder)
                    } else if (currentSeekBarValue == 0 && (item.timeSheet != null && item.timeSheet!!.getTotalDuration(true) <= 0) && progress != 2) {
                        handleProgressChanges(fromUser, currentSeekBarValue, progress, item, position, isClockedInStatus, holder)
                    }
                } else {
                    // Any bound stage above 0 goes straight to handleProgressChanges.
                    handleProgressChanges(fromUser, currentSeekBarValue, progress, item, position, isClockedInStatus, holder)
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // For a stage-0 row with recorded time, acts only where the thumb is released. A
            // release at 2 validates, taking its clocked-in flag from the clockedIn list rather
            // than the timesheet. A release at 1 clocks in or out. Any other release does nothing.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                //Check the current position
                if (seekBar != null && currentSeekBarValue == 0 && (item.timeSheet != null && item.timeSheet!!.getTotalDuration(true) > 0)) {
                    if (seekBar.progress == 2) {
                        holder.seekbar.isEnabled = false
                        triggerValidate(item, isClockedIn)
                    }
                    if (seekBar.progress == 1) {
                        holder.seekbar.isEnabled = false
                        triggerClockInClockOut(isClockedInStatus, item)
                    }
                }
            }
        })
    }

    /**
     * Accepts only user moves exactly one step forward from the bound stage, or 1→0. For example,
     * bound at 2 and dragged to 3 calls triggerSeekBarActions(3), which reaches onPayRate. The bar
     * is disabled before calling out, blocking further drags until the next bind re-enables it.
     */
    private fun handleProgressChanges(fromUser: Boolean, currentSeekBarValue: Int, progress: Int, item: Worker_Attendance, position: Int, isClockedInStatus: Boolean, holder: Holder) {
        if (fromUser && progress - currentSeekBarValue == 1) {
            holder.seekbar.isEnabled = false
            //If it is valid progression then it is jut incrementing.
            //Call only if it okay.
            //Take appropriate actions.
            triggerSeekBarActions(progress, isClockedInStatus, item, position)
        }

        // Only from bound stage 1, where isClockedInStatus is normally true, so this clocks the
        // worker out.
        if (fromUser && currentSeekBarValue == 1 && progress == 0) {
            holder.seekbar.isEnabled = false
            triggerClockInClockOut(isClockedInStatus, item)
        }
    }

    private fun setPay(holder: Holder, pay: String) {
        holder.workersPay.text = pay

    }

    /**
     * Stage 2 also marks the worker selected and rebinds the row, but only when the RecyclerView
     * is attached and not laying out. RecyclerView rejects change notifications made during
     * layout.
     */
    private fun triggerSeekBarActions(progress: Int, isClockedInStatus: Boolean, item: Worker_Attendance, position: Int) {
        if (progress == 2) {
            //Then the item completed everything concerning a worker.
            val worker = workers.firstOrNull { it.user_id == item.user_id } ?: throw NullPointerException()
            worker.setSelected(true)
            mRecyclerView?.run {
                if (!isComputingLayout) {
                    notifyItemChanged(position)
                }
            }

        }

        when (progress) {
            0 -> //empty one.
                Utils.doNothing()
            1 -> triggerClockInClockOut(isClockedInStatus, item)
            // Passes the timesheet-based clocked-in flag, so a clocked-in worker is clocked out
            // before validation.
            2 -> triggerValidate(item, isClockedInStatus)
            3 -> triggerPayRate(item)
            else -> Utils.doNothing()
        }

    }

    /**
     * Piecework and lumpsum show raw hours. Other schemes show validated_hours_today, falling back
     * to hours_today when it is exactly 0.0; for example, validated 0.0 and hours 6.5 gives 6.5.
     */
    private fun getValidatedHoursForBindPayments(item: Worker_Attendance, job: Jobs_Model): Double {
        if (job.payment_scheme == PaymentScheme.piecework || job.payment_scheme == PaymentScheme.lumpsum) {
            //Then we are interested in the actual hours.
            return item.hours_today
        }
        return if (item.validated_hours_today == 0.0) item.hours_today else item.validated_hours_today
    }

    /**
     * Pools segments from every listed worker; workers with no timesheet or no segments add
     * nothing. The result is true only if at least one segment exists and all are validated. For
     * example, [validated, validated] gives true, [validated, not] gives false, and no segments
     * gives false.
     */
    private fun checkWorkersTimeSheetValidated(workers: MutableList<Worker_Attendance>): Boolean {
        //Empty list
        val validated = arrayListOf<TimeSheetSegment>()
        val nonValidated = arrayListOf<TimeSheetSegment>()

        for (item in workers) {
            if (item.timeSheet != null && item.timeSheet!!.timeSheetSegments.isNotEmpty()) {
                item.timeSheet!!.timeSheetSegments.forEach {
                    if (it.isValidated) {
                        validated.add(it)
                    } else {
                        nonValidated.add(it)
                    }
                }
            }
        }

        return validated.isNotEmpty() && nonValidated.isEmpty()
    }

    /**
     * The list collects validated segments, and the result is true when it stays empty. A null
     * timesheet or an open segment skips the loop, so both also give true.
     */
    private fun workerHasValidatedTimeSheets(worker: Worker_Attendance): Boolean {
        val nonValidated = arrayListOf<Boolean>()

        if (worker.timeSheet != null && worker.timeSheet!!.activeTimeSheetSegment == null) {
            worker.timeSheet!!.timeSheetSegments.forEach {
                if (it.isValidated) {
                    nonValidated.add(true)
                }
            }
        }

        return nonValidated.isEmpty()

    }

    /**
     * True when the worker is clocked out and at least one segment has lumpsum status completed; a
     * null timesheet or an open segment gives false.
     */
    private fun lumpsumWorkerCompletedJob(worker: Worker_Attendance): Boolean {
        val completed = arrayListOf<Boolean>()
        if (worker.timeSheet != null && worker.timeSheet!!.activeTimeSheetSegment == null) {
            worker.timeSheet!!.timeSheetSegments.forEach {
                if (it.lumpsumWorkCompletionStatus == LumpsumJobStatus.completed)
                    completed.add(true)
            }
        }
        return completed.isNotEmpty()
    }

    /**
     * Searches the clockedIn list, not the timesheet, returning on the first entry for which
     * user.`is`(item.user_id) is true.
     */
    private fun isClockedIn(item: Worker_Attendance): Boolean {
        for (user in clockedIn) {
            if (user.`is`(item.user_id)) {
                return true
            }
        }
        return false
    }

    /**
     * Derives the stage as follows: bulk-approved gives 3; otherwise rated today gives 3, all
     * segments validated with none open gives 2, an open segment gives 1, and anything else gives
     * 0. For example, two validated segments, none open and no review today gives 2. It then sets
     * the labels, both bars, the highlights and the foreman labels.
     */
    private fun setProgressValue(worker: Worker_Attendance, status: Boolean, holder: Holder) {
        val value = if (!isBulkApproved(worker.timeSheet)) {
            val rated = ratedValue(worker)
            // ratedValue is null only when the timesheet has segments but jobsModel is null, and
            // that case throws here.
            if (rated == null) {
                throw NullPointerException()
            }
            if (rated)
                3
            else {
                if (getValidatedStatus(worker))
                    2
                else if (worker.timeSheet != null) {
                    if (worker.timeSheet!!.activeTimeSheetSegment != null) 1 else 0
                } else {
                    0
                }

            }
        } else {
            3
        }

        if (value == 1) {
            holder.clockIn.text = context.getString(R.string.clocked_in)
            holder.clockedOut.text = context.getString(R.string.clock_out)
        } else if (value == 0) {
            holder.clockedOut.text = context.getString(R.string.clocked_out)
            holder.clockIn.text = context.getString(R.string.clock_in)
        }

        if (value == 2) {
            holder.validateText.text = context.getString(R.string.validated)
        }

        // Assigned now so bindWorkers can read it back as currentSeekBarValue, then assigned again
        // through post so the value is re-applied later on the UI thread.
        holder.seekbar.progress = value
        holder.seekbar.post(object : Runnable {
            override fun run() {
                holder.seekbar.progress = value
            }
        })
        // seekbar_other mirrors the stage; this adapter attaches no listener to it.
        holder.seekbar_other.progress = value
        holder.seekbar_other.post(object : Runnable {
            override fun run() {
                holder.seekbar_other.progress = value
            }
        })
        setWidgetBackground(value, holder, worker)

        // Only a foreman gets the supervisor rate labels; for other users these texts keep
        // whatever was set before.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
            if (value == 2) {
                holder.ratePay.text = context.getString(R.string.supervisor_rate)
                holder.validateText.text = context.getString(R.string.validated)
            }
            if (value == 3) {
                holder.ratePay.text = context.getString(R.string.supervisor_rated)
                holder.validateText.text = context.getString(R.string.validated)
            }
        }

    }

    /**
     * Maps stage 0–3 to its thumb drawable in index order; any other value is reported through
     * ExceptionHandler and leaves the thumb as it was.
     */
    private fun setWidgetThumbIcon(value: Int, holder: Holder) {
        val thumbIcons = arrayOf(R.drawable.widget_thumb_clocked_out, R.drawable.widget_thumb_clocked_in, R.drawable.widget_thumb_validate, R.drawable.widget_thumb_rate)
        try {
            holder.seekbar.thumb = ContextCompat.getDrawable(context, thumbIcons[value])
        } catch (e: IndexOutOfBoundsException) {
            ExceptionHandler.handleAndContinue(e, value, thumbIcons)
        }

    }

    /**
     * The *Possible views highlight the next reachable steps. At 0 the clock-in highlight shows,
     * plus validate when the timesheet has recorded time. At 1 clock-out and validate show, at 2
     * payment, and at 3 none. Tick marks are then set by stage, and any view a case does not touch
     * keeps its previous visibility.
     */
    private fun setWidgetBackground(value: Int, holder: Holder, item: Worker_Attendance) {
        if (value == 0) {
            holder.clockInOutPossible.setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.clockInOutPossible.visibility = View.VISIBLE
            holder.paymentPossible.visibility = View.INVISIBLE
            holder.validatePossible.visibility = View.INVISIBLE
            if (item.timeSheet != null && item.timeSheet!!.getTotalDuration(true) > 0) {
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

        when (value) {
            1 -> {
                run {
                    holder.clockInTickMark.visibility = View.VISIBLE
                    holder.ratePayTickMark.visibility = View.GONE
                    holder.validateTickMark.visibility = View.VISIBLE
                }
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
                if (item.timeSheet != null && item.timeSheet!!.getTotalDuration(true) > 0) {
                    holder.validateTickMark.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Used both for the paid/pending label and to force stage 3. all() alone would return true on
     * an empty list, which the early return prevents.
     */
    private fun isBulkApproved(timeSheet: TimeSheet?): Boolean {

        // A null timesheet, or a null or empty segment list, counts as not approved.
        if (timeSheet == null || timeSheet.timeSheetSegments == null || timeSheet.timeSheetSegments.isEmpty()) {
            return false
        }
        // Otherwise every segment must be approved.
        return timeSheet.timeSheetSegments.all { it.isApproved }

    }

    /**
     * Checks only the first segment's id against the reviews. No timesheet or no segments gives
     * false, while segments without a job give null, which setProgressValue turns into a throw.
     */
    private fun ratedValue(worker: Worker_Attendance): Boolean? {
        return if (worker.timeSheet != null && worker.timeSheet!!.timeSheetSegments.isNotEmpty()) {
            val segment = worker.timeSheet!!.timeSheetSegments[0]
            if (jobsModel != null) {
                isWorkerRated(worker, jobsModel!!, segment.id)
            } else {
                null
            }

        } else {
            false
        }
    }

    /**
     * Keeps reviews whose type_id matches the timesheet id and whose user_id matches the worker.
     * It then looks for one created after the start of today in the job's timezone (or the
     * default) and before the end of today. Even when such a review exists, only a foreman session
     * gets true.
     */
    private fun isWorkerRated(worker: Worker_Attendance, job: Jobs_Model, timeSheetID: ID.Timesheet): Boolean {
        val worker_reviews_for_timeSheet = reviews.filter {
            ID.`is`(it.type_id.`val`(), timeSheetID.`val`()) &&
                    ID.User.`is`(it.user_id, worker.user_id)
        }.toMutableList()

        val timeZone = job.timezone ?: Utils.getDefaultTimeZone()

        val date = Utils.endOfDay(Calendar.getInstance().time)
        val date2 = Utils.beginningOfDay(Calendar.getInstance().time, timeZone)

        if (!worker_reviews_for_timeSheet.isEmpty()) {
            val model = worker_reviews_for_timeSheet.firstOrNull {
                // Both bounds are strict, so a review stamped exactly at either bound is not
                // counted.
                it.created_at.after(date2) && it.created_at.before(date)
            }

            if (model != null) {
                return if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
                    true
                } else false
            }
        }
        return false

    }

    /**
     * True when the worker is clocked out and has at least one segment, with every segment
     * validated; unlike checkWorkersTimeSheetValidated, it gives false while a segment is open.
     */
    private fun getValidatedStatus(worker: Worker_Attendance): Boolean {
        val validated = arrayListOf<Boolean>()
        val non_validated = arrayListOf<Boolean>()

        if (worker.timeSheet != null && worker.timeSheet!!.activeTimeSheetSegment == null) {
            worker.timeSheet!!.timeSheetSegments.forEach {
                if (it.isValidated) {
                    validated.add(true)
                } else {
                    non_validated.add(false)
                }
            }
        }

        return validated.isNotEmpty() && non_validated.isEmpty()

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity. The business
     * id extra is null when no job is set.
     */
    private fun startSingleWorkerDashboard(worker: Worker_Attendance) {
        val intent = Intent(context, WorkerJobTimeSheetActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val name = String.format("%s %s", worker.first_name, worker.last_name)
        Utils.putIntentExtra(intent, ExtrasTag.user_id, worker.user_id.`val`())
        Utils.putIntentExtra(intent, ExtrasTag.name, name)
        Utils.putIntentExtra(intent, ExtrasTag.business_id, jobsModel?.businessId?.`val`())
        Utils.putIntentExtra(intent, ExtrasTag.avatar, worker.avatar_url)
        Utils.startActivity(context, intent)

    }

    /**
     * When clocked in, both a clock-out and a validation are sent; the validation follows only if
     * the timesheet still has an open segment.
     */
    private fun triggerValidate(worker: Worker_Attendance, isClockedInStatus: Boolean) {
        if (isClockedInStatus) {
            //A clocked in worker is clocked out first, then validated
            jobWorkerListener.onClockOut(worker)
            handleValidationAfterClockOut(worker)
        } else {
            jobWorkerListener.onValidate(worker)
        }
    }

    /**
     * Stamps the open segment with the current time and stores it back through
     * updateActiveSegment, so the worker handed to onValidate carries a clock-out time. With no
     * timesheet or no open segment, nothing is validated.
     */
    private fun handleValidationAfterClockOut(worker: Worker_Attendance) {
        if (worker.timeSheet != null) {
            val v = worker.timeSheet!!.activeTimeSheetSegment
            if (v != null) {
                v.clockOutDateTime = Calendar.getInstance().time
                worker.timeSheet!!.updateActiveSegment(v)
                jobWorkerListener.onValidate(worker)
            }
        }
    }

    private fun triggerPayRate(item: Worker_Attendance) {
        jobWorkerListener.onPayRate(item)
    }

    private fun triggerClockInClockOut(isClockedInStatus: Boolean, item: Worker_Attendance) {
        if (isClockedInStatus) {
            //Then the person was clocked in
            jobWorkerListener.onClockOut(item)
        } else {
            jobWorkerListener.onClockIn(item)
        }
    }

    /**
     * isSelected is captured at bind time, and each tap toggles from that value. notifyItemChanged
     * then rebinds the row, so the next tap sees the new value.
     */
    private fun triggerWorkerSelection(holder: Holder, position: Int, worker: Worker_Attendance) {
        val isSelected = worker.selected
        holder.checkBox.setOnClickListener(object : IbuildClickListener(this@JobWorkersAdapter, holder, worker) {
            override fun Click(view: View) {
                if (isSelected) {
                    removeSelection(worker, false)
                } else {
                    addSelection(worker)
                }
                notifyItemChanged(position)
                jobWorkerListener.selectionChanged()

            }
        })
    }

    /**
     * Builds a new list on each call; a worker whose selected flag is null throws.
     */
    val jobSelectedWorkers: MutableList<Worker_Attendance>
        get() {
            val selected = ArrayList<Worker_Attendance>()
            for (worker in workers) {
                if (worker.selected!!) {
                    selected.add(worker)
                }
            }
            return selected
        }

    /**
     * The *Possible views are the stage highlights that setWidgetBackground toggles, and the tick
     * marks are switched by stage in the same method.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var workerName: TextView
        internal var hoursWorked: TextView
        internal var checkBox: AppCompatCheckBox
        internal var profileImage: CircleImageView
        internal var seekbar: SeekBar
        internal var seekbar_other: SeekBar
        internal var clockedOut: TextView
        internal var clockIn: TextView
        internal var validateText: TextView
        internal var ratePay: TextView
        internal var paymentStatus: LinearLayout
        internal var workersPaymentStatus: TextView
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
            workerName = itemView.findViewById(R.id.worker_name)
            hoursWorked = itemView.findViewById(R.id.hours_worked)
            checkBox = itemView.findViewById(R.id.checkbox)
            profileImage = itemView.findViewById(R.id.profile_image)
            seekbar = itemView.findViewById(R.id.seekbar)
            seekbar_other = itemView.findViewById(R.id.seekbar_other)
            clockedOut = itemView.findViewById(R.id.clocked_out)
            clockIn = itemView.findViewById(R.id.clock_in)
            validateText = itemView.findViewById(R.id.validate)
            ratePay = itemView.findViewById(R.id.ratePay)
            paymentStatus = itemView.findViewById(R.id.paymentStatus)
            workersPaymentStatus = itemView.findViewById(R.id.workers_payment_status)
            workersPay = itemView.findViewById(R.id.workers_pay)
            hoursValidated = itemView.findViewById(R.id.hours_validated)

            clockInTickMark = itemView.findViewById(R.id.clocked_out_tickmark)
            clockOutTickMark = itemView.findViewById(R.id.clock_in_tickmark)
            validateTickMark = itemView.findViewById(R.id.validate_tickmark)
            ratePayTickMark = itemView.findViewById(R.id.ratePayTickmark)

            clockInOutPossible = itemView.findViewById(R.id.clockInPossible)
            validatePossible = itemView.findViewById(R.id.validatePossible)
            paymentPossible = itemView.findViewById(R.id.paymentPossible)
        }
    }

    /**
     * Each action method takes vararg workers, so one call can carry one or several; every action
     * call made from this adapter passes a single worker.
     */
    interface JobWorkerListener {
        fun onSelectionUpdated(selection: List<Worker_Attendance>)
        fun onPayRate(vararg workers: Worker_Attendance)
        fun onClick(position: Int)
        fun onValidate(vararg workers: Worker_Attendance)
        fun onClockOut(vararg workers: Worker_Attendance)
        fun onClockIn(vararg workers: Worker_Attendance)
        fun onSelected(position: Int)
        fun singleWorkerTimeSheetEdition(paymentScheme: String, numberOfWorkers: Int)
        fun selectionChanged()
    }
}
