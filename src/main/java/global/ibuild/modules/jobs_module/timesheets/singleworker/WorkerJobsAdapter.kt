/*
 * Shows one card per job for a single worker's timesheets, and turns a staged seek bar on each
 * card into calls on WorkerJobWorkerListener. Each bind fills the job's fixed text and starts a
 * timesheet request for that job. The response builds one Worker_Attendance, stores it on
 * jobs[position] and, if the holder still shows that position, fills the hours, the payment
 * totals, the nested past-timesheet list and the seek bar. Pay comes from
 * MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes, with hours capped at hours_per_day
 * times the number of distinct days the timesheet's segments cover. The three adapter-level
 * currency totals are reset on every bind and overwritten by every response, so they hold only the
 * figures of the row computed last.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonArrayRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.main_files.custom_views.PhotoItemUniform
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * jobs is read by position on every bind, and its entries get a new workerAttendanceList when a
 * response arrives. workerID filters every timesheet that is shown, summed or checked for
 * validation. reviews is searched to decide whether today's timesheet is already rated.
 */
class WorkerJobsAdapter(

    // store a context
    var context: Context,
    // array holding data to display
    var jobs: MutableList<Jobs_Model>,
    private var workerID: ID.User,
    var reviews: List<Reviews_Model>,
    var activity: Activity,
    private val workerJobWorkerListener: WorkerJobWorkerListener


) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once from the constructor context and reused for every row inflation.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val TAG: String = javaClass.simpleName
    /**
     * Set when the adapter is attached. It is used only to skip notifyItemChanged while the
     * RecyclerView is computing a layout, because RecyclerView throws if it is told of a change at
     * that moment.
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * Rotation angles of the expand arrow in the header: 180 degrees when the child panel is open
     * and 0 when it is closed.
     */
    private val ROTATED_POSITION = 180f
    private var INITIAL_POSITION = 0f
    /**
     * Supplies the logged-in user type, which gates the seek bar actions, and the currency of
     * every zero CurrencyQuantity built here.
     */
    val session = SessionManager.session()

    /**
     * Running totals shared by all rows. setPaymentStatus overwrites them for whichever row's
     * response arrives, and onBindViewHolder resets them.
     */
    private var amountPaidThusFar: CurrencyQuantity = Utils.getCurrencyQuantity(session)
    private var totalAmountForWork: CurrencyQuantity = Utils.getCurrencyQuantity(session)
    private var amountBalanceToBePaid: CurrencyQuantity = Utils.getCurrencyQuantity(session)


    /**
     * Every callback gets the row position and the job, so the host can refresh that row after
     * acting. The adapter always passes a single worker in the vararg.
     */
    interface WorkerJobWorkerListener {
        fun onPayRate(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance)
        fun onValidate(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance)
        fun onResolveZombie(position: Int, job: Jobs_Model, vararg timeSheets: TimeSheet)
        fun onClockIn(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance)
        fun onClockOut(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance)
        fun onResolveZombies(
            position: Int,
            job: Jobs_Model,
            zombiesDate: Date,
            vararg workers: Worker_Attendance
        )

        fun onValidatePastTimeSheet(
            position: Int,
            job: Jobs_Model,
            timeSheetDate: Date,
            vararg workers: Worker_Attendance
        )
    }

    /**
     * Every row uses the same layout, so viewType is ignored and every holder is a Holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate the row layout
        val view = inflater.inflate(R.layout.row_worker_jobs_adapter, parent, false)

        return Holder(view)
    }

    /**
     * Keeps the RecyclerView so later notifyItemChanged calls can check isComputingLayout first.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * Counts the jobs list as it is now, so the caller must notify the adapter after changing that
     * list.
     */
    override fun getItemCount() = jobs.size

    /**
     * Fills the parts that need no network call, then starts a request whose response fills the
     * worker-specific parts. A recycled holder therefore shows old worker figures until that
     * response arrives.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val model = jobs[position]


        // Resets the shared totals to zero in the session currency before this row's figures are
        // computed.
        totalAmountForWork = Utils.getCurrencyQuantity(session)
        amountBalanceToBePaid = Utils.getCurrencyQuantity(session)
        amountPaidThusFar = Utils.getCurrencyQuantity(session)


        (holder as Holder).apply {
            val mainName = model.title
            jobName.text = mainName

            // Header text combines the formatted start date, the number of days running and the
            // singular or plural day word. For example, 1 day picks R.string.day and 3 days picks
            // R.string.days.
            val name = Utils.getTimeSheetDateHeaders(context, model.startDate).toString()
            val daysRunning = model.number_of_days.toString()
            var day = if (model.number_of_days == 1) context.getString(R.string.day) else context.getString(
                R.string.days
            )
            val jobDateAndNumberOfDaysRunning =
                context.getString(R.string.job_running, name, daysRunning, day)

            // The location is joined from sub-county, county and country, but the view is then
            // hidden, so the text is set without being seen.
            val locationText =
                model.locationSubCounty + "," + model.locationCounty + ", " + model.locationCountry


            // Location
            location.visibility = View.GONE
            location.text = (locationText)

            date.text = jobDateAndNumberOfDaysRunning

            // Payment rate
            payRate.text =
                ("@ " + CurrencyQuantity.prettyString(model.payment_interval_amount_quantity) + " " + model.payment_scheme)

            // Load image with Shimmer effect
            parentShimmerLayout.startShimmerAnimation()

            // When the check passes, Picasso loads the featured image, and the shimmer is hidden
            // only after the image arrives. When it fails, any pending Picasso load into this
            // recycled ImageView is cancelled, so an older row's image cannot land in it, and the
            // fallback icon is shown.
            if (Utils.present(model.skillFeaturedImageLinkColor)) {
                Utils.getPicasso(context).load(model.skillFeaturedImageLink)
                    .into(photo, object : Callback {
                        override fun onSuccess() {
                            parentShimmerLayout.visibility = View.GONE
                            photo.visibility = View.VISIBLE
                            parentShimmerLayout.stopShimmerAnimation()
                        }

                        override fun onError(e: Exception) {
                            // A failed download falls back to the same icon as a missing link.
                            onErrorIconLoad(holder)
                        }
                    })
            } else {
                Picasso.get().cancelRequest(photo)
                onErrorIconLoad(this)
            }


            // Every bind starts the card collapsed, whatever state the recycled holder was in.
            child.visibility = View.GONE

            // Toggle expand collapse
            Utils.setOnClickListener(state, View.OnClickListener { holder.toggle() })
        }

        // Fetches today's and past timesheets for this job. The position is captured so the
        // response can check that the holder was not recycled for another row.
        getWorkerJobTimeSheets(model, workerID, position, holder)
    }


    /**
     * An empty list shows the "no past timesheets" text in place of the nested RecyclerView.
     * Otherwise the list is shown and the text is hidden.
     */
    private fun showNoPastTimeSheets(pastTimeSheets: List<TimeSheet?>, holder: Holder) {
        holder.apply {
            if (pastTimeSheets.size < 1) {
                noPastTimeSheets.visibility = View.VISIBLE
                recycler.visibility = View.GONE
            } else {
                // hide
                noPastTimeSheets.visibility = View.GONE
                recycler.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Binds the seek bar for one worker. clockInStatus and the starting progress are read once,
     * here, and captured by the listener, so a drag acts on the state shown at bind time, not on
     * any state reached later.
     */
    private fun setProgressData(
        worker: Worker_Attendance,
        holder: Holder,
        job: Jobs_Model,
        position: Int
    ) {

        // the worker is clocked in when the current timesheet has an active segment
        val clockInStatus = worker.timeSheet != null && worker.timeSheet.getActiveTimeSheetSegment() != null
        // Must run before the progress is read below, because it sets the seek bar to the stage
        // worked out from the timesheet.
        setProgressValue(worker, holder, job)
        holder.seekbar.isEnabled = true
        // Programmatic progress changes made later, including the posted ones, reach the listener
        // with fromUser false, and handleProgressChanges ignores those.
        val currentSeekBarValue = holder.seekbar.progress

        // When a worker is logged in the bar stays disabled, so only other user types can drag it.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            holder.seekbar.isEnabled = false
        }



        // Replaces any listener left on a recycled holder, so old rows' callbacks stop firing on
        // this bar.
        holder.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // At stage 0, a timesheet with no recorded time, or no timesheet at all, acts as
                // soon as the progress moves. At stage 0 with recorded time, nothing happens here,
                // and the drag is settled in onStopTrackingTouch.
                if (currentSeekBarValue == 0 && worker.timeSheet != null && worker.timeSheet.getTotalDuration(
                        true
                    ) <= 0
                ) {
                    handleProgressChanges(
                        fromUser,
                        currentSeekBarValue,
                        progress,
                        worker,
                        position,
                        clockInStatus,
                        holder, job
                    )
                } else if (currentSeekBarValue <= 0) {
                    // No timesheet yet: a drag from 0 is handled at once, which normally leads to
                    // a clock in.
                    if (currentSeekBarValue == 0 && worker.timeSheet == null) {
                        handleProgressChanges(
                            fromUser,
                            currentSeekBarValue,
                            progress,
                            worker,
                            position,
                            clockInStatus,
                            holder,
                            job
                        )
                    } else if (currentSeekBarValue == 0 && worker.timeSheet != null && worker.timeSheet.getTotalDuration(
                            true
                        ) <= 0
                    ) {
                        // Branch kept for a timesheet with zero duration; a move to 2 is ignored
                        // here.
                        if (progress != 2)
                            handleProgressChanges(
                                fromUser,
                                currentSeekBarValue,
                                progress,
                                worker,
                                position,
                                clockInStatus,
                                holder, job
                            )
                    }
                } else {
                    // At stage 1 or higher every move is passed on, and handleProgressChanges
                    // decides whether it is a single step forward or a step back from 1 to 0.
                    handleProgressChanges(
                        fromUser,
                        currentSeekBarValue,
                        progress,
                        worker,
                        position,
                        clockInStatus,
                        holder, job
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // Settles drags that start from stage 0 when the timesheet already has time. For
            // example, releasing on 2 disables the bar and validates; releasing on 1 disables it
            // and clocks in or out. Any other release does nothing, so the bar stays where it was
            // dropped.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null && currentSeekBarValue == 0 && worker.timeSheet != null && worker.timeSheet.getTotalDuration(
                        true
                    ) > 0
                ) {
                    if (seekBar.progress == 2) {
                        holder.seekbar.isEnabled = false
                        triggerValidate(position, worker, job, clockInStatus)
                    }
                    if (seekBar.progress == 1) {
                        holder.seekbar.isEnabled = false
                        triggerClockInClockOut(position, clockInStatus, worker, job)
                    }
                }
            }
        })
    }

    /**
     * Accepts only user moves. It acts on a forward step of exactly one, or a step back from 1 to
     * 0. A jump such as 0 to 2 matches neither rule and triggers nothing. Each accepted action
     * disables the bar so one drag cannot fire a second call before the row is rebound.
     */
    private fun handleProgressChanges(
        fromUser: Boolean,
        currentSeekBarValue: Int,
        progress: Int,
        worker: Worker_Attendance,
        position: Int,
        clockInStatus: Boolean,
        holder: Holder,
        job: Jobs_Model
    ) {
        // Exactly one step forward. For example, 1 to 2 validates, 2 to 3 opens the pay rate, and
        // 0 to 1 clocks in.
        if (fromUser) {
            if (progress - currentSeekBarValue == 1) {
                // A worker may clock in and out but not validate. A step onto 2 puts the bar back
                // on 1 and shows a toast instead of calling the listener.
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
                    if (progress == 2) {
                        holder.seekbar.progress = 1
                        Utils.toast(
                            context,
                            context.getString(R.string.only_the_contractor_can_validate_timesheets)
                        )
                    } else {
                        holder.seekbar.isEnabled = false
                        triggerSeekBarActions(
                            progress,
                            clockInStatus,
                            worker,
                            job,
                            position, clockInStatus
                        )
                    }
                } else {
                    holder.seekbar.isEnabled = false
                    triggerSeekBarActions(
                        progress,
                        clockInStatus,
                        worker,
                        job,
                        position, clockInStatus
                    )
                }
            }
        }

        // Dragging back from stage 1 to 0 toggles the clock as well. With clockInStatus true this
        // clocks out.
        if (fromUser) {
            if (currentSeekBarValue == 1 && progress == 0) {
                holder.seekbar.isEnabled = false
                triggerClockInClockOut(position, clockInStatus, worker, job)
            }
        }
    }

    /**
     * Worked hours add up every timesheet's total duration. Validated hours count only timesheets
     * whose first segment is validated. Both are formatted to three decimals.
     */
    private fun setHoursWorked(holder: Holder, timeSheets: MutableList<TimeSheet>) {
        // Hours worked
        holder.clockedTime.setName(
            context.getString(
                R.string.hours_with_arg,
                AppConfig.format(
                    "%.3f",
                    getTotalHoursWorkerdSofar(timeSheets)
                )
            )
        )

        // Hours validated
        holder.validatedTime.setName(
            context.getString(
                R.string.hours_with_arg,
                AppConfig.format(
                    "%.3f Hours",
                    getTotalHoursValidatedSofar(timeSheets)
                )
            )
        )
    }

    /**
     * Sums the amount due and the amount paid over the timesheets it is given, which
     * setWorkerDetails limits to those with a validated segment. Timesheets with no segments, or
     * with a segment still running, are skipped, so a clocked-in day adds nothing until it is
     * clocked out.
     */
    private fun setPaymentStatus(holder: Holder, timeSheets: MutableList<TimeSheet>, job: Jobs_Model) {

        var totalAmount = Utils.getCurrencyQuantity(session)
        var totalPaid = Utils.getCurrencyQuantity(session)
        var amountPaidFortotalDurationWorkedOut = Utils.getCurrencyQuantity(session)

        // Each timesheet is priced separately. Its hours are first capped by the distinct days it
        // covers, and the priced amounts are then added up.
        for (timeSheet in timeSheets) {
            //track-header-timesheet
            if (timeSheet.timeSheetSegments.isNotEmpty() && timeSheet.getActiveTimeSheetSegment() == null) {
                val totalDurationForPaidSegments = timeSheet.getTotalDurationForPaidSegments()
                // The first segment's validatedHours, when present, stands for the whole
                // timesheet's duration in place of the summed segments.
                val totalDurationForAllSegments = if (timeSheet.getTimeSheetSegments()[0].validatedHours != null) {
                    timeSheet.getTimeSheetSegments()[0].validatedHours.toDouble()
                } else {
                    timeSheet.getTotalDurationForAllSegments()
                }


                // hours_per_day is asserted non-null here, so a job without it throws before any
                // total is shown.
                val maxHoursAllowedPerJob =
                    getMaxHoursAllowedPerJobFromTimeSegments(
                        timeSheet.getTimeSheetSegments(),
                        job.hours_per_day!!
                    )

                // The unpaid hours are capped by the allowance. For example, 10 hours all, 0 paid
                // and an allowance of 8 gives 10 above 8, and since 8 is not below 0 the result is
                // 8 minus 0, so 8. With 6 all, 2 paid and validatedHours set, 4 is within 8, 6 is
                // not below 2, so the result is 4. Without validatedHours, the result is
                // getTotalDuration(true) whatever the paid hours are.
                val currentHours = if (totalDurationForAllSegments - totalDurationForPaidSegments > maxHoursAllowedPerJob) {
                    if (maxHoursAllowedPerJob < totalDurationForPaidSegments) {
                        maxHoursAllowedPerJob
                    } else {
                        maxHoursAllowedPerJob - totalDurationForPaidSegments
                    }
                } else {
                    if (timeSheet.getTimeSheetSegments()[0].validatedHours == null) {

                        timeSheet.getTotalDuration(true)
                    } else if (totalDurationForAllSegments.compareTo(
                            totalDurationForPaidSegments
                        ) < 0
                    ) {
                        totalDurationForAllSegments
                    } else {
                        totalDurationForAllSegments - totalDurationForPaidSegments
                    }
                }

                // Prices the capped hours with the job's scheme, hourly rate, lump sum and per-lot
                // rate. A missing lot count is treated as 0.
                val currentTimeSheetTotalDuration = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                    job.getPaymentRatePerHourQuantity(),
                    currentHours, job.payment_scheme, job.hours_per_day,
                    job.lumpsum_amount_quantity,
                    getWorkerNumberOfLotsDelivered(timeSheet.getTimeSheetSegments()[0].numberOfLotsDelivered),
                    job.getRatePerLotQuantity()
                )

                // Under the lump-sum scheme a timesheet adds to the amount due only once it is
                // marked completed; until then it adds zero.
                val amountForWork = if (job.payment_scheme == PaymentScheme.lumpsum) {
                    var bool = timeSheet.getLumpusmPaymentForCompletedStatus()
                    if (bool) {
                        currentTimeSheetTotalDuration
                    } else {
                        CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency())
                    }
                } else {
                    currentTimeSheetTotalDuration
                }

                // if approved return the paid value, else, return a zero for payment status
                val currentTimeSheetPayment = if (timeSheet.getTimeSheetSegments()[0].isApproved()) {
                    // Paid hours come from getHoursPaidHours, which caps them at the same
                    // allowance or takes validatedHours, so paid and due are priced on the same
                    // hour basis.
                    MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                        job.getPaymentRatePerHourQuantity(), getHoursPaidHours(
                            totalDurationForPaidSegments,
                            maxHoursAllowedPerJob, timeSheet
                        ),
                        job.payment_scheme, job.hours_per_day, job.lumpsum_amount_quantity,
                        getWorkerNumberOfLotsDelivered(timeSheet.getTimeSheetSegments()[0].numberOfLotsDelivered),
                        job.getRatePerLotQuantity()
                    )
                } else {
                    CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency())
                }

                // update the variables the total duration worked out
                amountPaidFortotalDurationWorkedOut = Utils.add(
                    amountPaidFortotalDurationWorkedOut,
                    getCurrencyForWorkedOutPut(
                        totalDurationForAllSegments, maxHoursAllowedPerJob, job,
                        timeSheet
                    )
                )

                // set the overall payments

                totalAmount = Utils.add(totalAmount, amountForWork)
                totalPaid = Utils.add(totalPaid, currentTimeSheetPayment)
            }
        }
        // These shared fields are read only within this call, so a later response for another row
        // cannot change what this row shows.
        totalAmountForWork = totalAmount
        amountPaidThusFar = totalPaid

        // A total paid of zero or less is replaced with a fresh zero in the session currency
        // before the balance is taken.
        if (totalPaid.LTE0()) {
            amountPaidThusFar = Utils.getCurrencyQuantity(session)
        }

        // The balance is total minus paid. The pending figure shows zero whenever that balance is
        // zero or below. For example, total 100 and paid 60 give a balance
        // of 40, and pending shows 40.
        amountBalanceToBePaid = Utils.subtract(totalAmountForWork, amountPaidThusFar)

        // Payment state
        holder.pendingPayment.setName(
            CurrencyQuantity.prettyString(
                if (amountBalanceToBePaid.LTE0()) CurrencyQuantity(
                    Utils.BD_ZERO,
                    session.getCurrentUserCurrency()
                ) else amountBalanceToBePaid
            )
        )
        // Payment state
        holder.paymentStatus.text =
            context.getString(
                R.string.total_amount_paid_value_args,
                CurrencyQuantity.prettyString(amountPaidThusFar),
                CurrencyQuantity.prettyString(totalAmount)
            )
    }

    /**
     * Prices the hours worked, capped at the allowance, under the job's payment scheme. For
     * example, 10 hours with an allowance of 8 is priced as 8, and 5 hours as 5.
     */
    private fun getCurrencyForWorkedOutPut(
        currentHours: Double,
        currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double,
        job: Jobs_Model,
        timeSheet: TimeSheet
    ): CurrencyQuantity {


        val hours = if (currentHours > currentJobMaxHoursAllowedForPeriodOfTimeSegments) {
            currentJobMaxHoursAllowedForPeriodOfTimeSegments
        } else {
            currentHours
        }


        var payment = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
            job.getPaymentRatePerHourQuantity(), hours, job.payment_scheme,
            job.hours_per_day, job.lumpsum_amount_quantity,
            getWorkerNumberOfLotsDelivered(timeSheet.getTimeSheetSegments()[0].numberOfLotsDelivered),
            job.getRatePerLotQuantity()
        )
        // Under the lump-sum scheme the amount is replaced with zero until the timesheet is marked
        // completed.
        if (job.payment_scheme == PaymentScheme.lumpsum) {
            val completed = timeSheet.getLumpusmPaymentForCompletedStatus()
            if (!completed) {
                payment = Utils.getCurrencyQuantity(session)
            }
        }
        return payment
    }

    // Show the fallback icon and stop the shimmer
    private fun onErrorIconLoad(holder: Holder) {
        // Also used when the image link is missing, so both paths leave the shimmer stopped on the
        // fallback icon.
        holder.photo.setImageResource(R.drawable.ic_walling_50x50)
        holder.parentShimmerLayout.stopShimmerAnimation()
    }

    // Return the number of hours worked so far
    private fun getTotalHoursWorkerdSofar(allTimeTimesheets: MutableList<TimeSheet>): Double {
        // Adds getTotalDuration(false) for every timesheet, including the current one. An empty
        // list gives 0.0.
        var hoursTally = 0.0

        if (!allTimeTimesheets.isEmpty()) {
            for (timeSheet in allTimeTimesheets) {
                hoursTally += timeSheet.getTotalDuration(false)
            }
        }
        return hoursTally
    }

    // Return the number of hours validated so far
    private fun getTotalHoursValidatedSofar(allTimeTimesheets: MutableList<TimeSheet>): Double {
        // Counts a timesheet only when its first segment is validated. That segment's
        // validatedHours replaces the payable segments' duration. For example, validatedHours 7.5
        // adds 7.5 however many segments are recorded.
        var hoursTally = 0.0

        if (!allTimeTimesheets.isEmpty()) {
            for (timeSheet in allTimeTimesheets) {
                if (timeSheet.timeSheetSegments
                        .isNotEmpty()
                ) {
                    if (timeSheet.getTimeSheetSegments()[0].isValidated()) {

                        // validated hours capture
                        if (timeSheet.getTimeSheetSegments()[0].validatedHours != null) {
                            hoursTally += timeSheet.getTimeSheetSegments()[0].validatedHours.toDouble()
                        } else {
                            hoursTally += timeSheet.getTotalDurationForPayableSegments()
                        }
                    }
                }
            }
        }

        return hoursTally
    }

    /**
     * Returns the paid hours capped at the allowance, or validatedHours when the paid hours are
     * within it. For example, paid 10 with an allowance of 8 gives 8. Paid 5 with validatedHours 6
     * gives 6. Paid 5 without validatedHours stays 5. The timesheet must have at least one
     * segment.
     */
    private fun getHoursPaidHours(
        hoursForPaidTimeSegments: Double,
        currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double,
        timeSheet: TimeSheet
    ): Double {
        var hours = hoursForPaidTimeSegments
        if (hours > currentJobMaxHoursAllowedForPeriodOfTimeSegments) {
            hours = currentJobMaxHoursAllowedForPeriodOfTimeSegments

            // validated hours capture

        } else if (timeSheet.getTimeSheetSegments()[0].validatedHours != null) {
            hours = getTotalDurationForPaidSegments(timeSheet)
        }
        return hours
    }

    /**
     * Adds the duration of the approved segments, then lets the first segment's validatedHours
     * override that sum when present. An empty segment list throws at the index.
     */
    private fun getTotalDurationForPaidSegments(timeSheet: TimeSheet): Double {
        var durationForPaidSegmentsForTimeSheet = 0.0
        for (segment in timeSheet.getTimeSheetSegments()) {
            if (segment.isApproved) {
                durationForPaidSegmentsForTimeSheet += segment.getTotalDuration()
            }
        }
        // validated hours capture
        if (timeSheet.getTimeSheetSegments()[0].validatedHours != null) {
            durationForPaidSegmentsForTimeSheet =
                timeSheet.getTimeSheetSegments()[0].validatedHours.toDouble()
        }
        return durationForPaidSegmentsForTimeSheet
    }

    /**
     * Requests the job's worker list and looks for the entry whose user_id matches userId. For
     * that entry it reads payments.totals, using zero when the value is absent, and the session
     * currency.
     */
    private fun fetchAmountPaidSoFar(
        jobsModel: Jobs_Model,
        userId: ID.User,
        holder: Holder,
        totalAmountForWorker: CurrencyQuantity
    ) {
        // The URL is the jobs endpoint followed by the job id and "/workers".
        val amountPaidSoFarUrl = AppConfig.JOBS() + "/" + jobsModel.id + "/workers"
        val jsonObjReq = object : JsonObjectRequest(
            Request.Method.GET,
            amountPaidSoFarUrl,
            JSONObject(),
            Response.Listener<JSONObject> { response ->


                try {
                    Utils.LogD("JOB WORKERS response", response)
                    // The response is copied into a new JSONObject, and its "data" array is read
                    // from that copy.
                    val `object` = JSONObject(response.toString())
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                            response,
                            AppController.getAppContext()
                        )
                    ) {
                        val data = `object`.optJSONArray("data")
                        if (data != null) {
                            for (i in 0 until data.length()) {
                                val `object1` = data.getJSONObject(i)
                                val userId1 = ID.User.wrap(userId.`val`())
                                // userId is wrapped again as ID.User before being compared with
                                // the user_id parsed from each entry.
                                if (userId1 == Utils.getUserID(`object1`, "user_id")) {
                                    val deductions =
                                        Utils.getBigDecimal(`object1`.getJSONObject("payments"), "totals")
                                            ?: Utils.BD_ZERO
                                    val currency = session.getCurrentUserCurrency()
                                }
                            }
                        }
                    } else {
                        Utils.toast(context, response.getString("message"))
                    }
                } catch (e: Exception) {
                    // A parse failure is wrapped with the response and rethrown as a
                    // RuntimeException from inside the Volley listener.
                    throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response))
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    // Network errors are logged with the adapter, the job and the URL, and then
                    // the user sees a generic retry message.
                    ExceptionHandler.handleAndContinue(
                        error, this@WorkerJobsAdapter,
                        jobsModel, amountPaidSoFarUrl
                    )
                    Utils.toast(
                        context,
                        AppController.getAppContext()
                            .getString(R.string.error_encountered_please_try_again)
                    )
                }
            }
        ) {}
        // DefaultRetryPolicy takes an initial timeout in ms, a maximum number of retries and a
        // backoff multiplier: here 0, 1 and 1f.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )
        AppController.getInstance().addToRequestQueue(jsonObjReq, "fetch_timesheets")
    }

    /**
     * A missing lot count becomes 0.0, so the lot-based scheme prices an undelivered timesheet at
     * zero lots.
     */
    private fun getWorkerNumberOfLotsDelivered(numberOfLotsDelivered: Double?): Double? {
        return numberOfLotsDelivered?.toDouble() ?: 0.0
    }

    /**
     * Return the total amount of hours assigned to the job based on time segments
     */
    private fun getMaxHoursAllowedPerJobFromTimeSegments(
        timeSheetSegments: List<TimeSheetSegment>,
        jobHoursPerDay: Double
    ): Double {
        // No segments means no allowance, so every capped hour figure for such a timesheet becomes
        // 0.
        if (timeSheetSegments.isEmpty()) {
            return 0.0
        }
        var hours = 0.0
        val firstSegmentForTimeSheet: TimeSheetSegment = timeSheetSegments[0]
        var counter = 1
        // counter starts at 1 for the first segment's day. It then adds one for every later
        // segment whose day differs from every earlier segment's day. For example, segments on Mon,
        // Mon, Tue, Tue give counter 2; with hours_per_day 8 that is 16 hours.
        for (i in 1 until timeSheetSegments.size) {
            // Counts how many earlier segments fall on the same start of day as segment i. A count
            // of 0 means segment i opens a new day.
            val compare: Int = timeSheetSegments.subList(0, i).count {
                Utils.beginningOfDay(it.date).compareTo(Utils.beginningOfDay(timeSheetSegments[i].date)) == 0
            }
            if (compare == 0) {
                counter++
            }
        }
        // The allowance is the number of distinct days times the job's hours per day.
        hours += counter.toDouble() * jobHoursPerDay
        return hours
    }

    /**
     * Inner so that it can read the rotation angles. The views are looked up once when the holder
     * is created and reused on every bind.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var jobName = itemView.findViewById<TextView>(R.id.title)
        internal var location = itemView.findViewById<TextView>(R.id.location)
        internal var date = itemView.findViewById<TextView>(R.id.date)
        internal var paymentStatus = itemView.findViewById<TextView>(R.id.payment_status)
        internal var payRate = itemView.findViewById<TextView>(R.id.payRate)
        internal var noPastTimeSheets = itemView.findViewById<TextView>(R.id.noPastTimeSheets)
        internal var photo = itemView.findViewById<ImageView>(R.id.icon)
        internal var card = itemView.findViewById<MaterialCardView>(R.id.card)
        internal var child = itemView.findViewById<LinearLayout>(R.id.child)
        internal var recycler = itemView.findViewById<RecyclerView>(R.id.recycler)
        internal var header = itemView.findViewById<LinearLayout>(R.id.header)
        internal var state = itemView.findViewById<ImageView>(R.id.state)
        internal var pendingPayment = itemView.findViewById<PhotoItemUniform>(R.id.pendingPayment)

        // Worked and validated hours
        internal var clockedTime = itemView.findViewById<PhotoItemUniform>(R.id.clockedTime)
        internal var validatedTime = itemView.findViewById<PhotoItemUniform>(R.id.validatedTime)

        // Shimmer Loading
        internal var parentShimmerLayout = itemView.findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout)
        internal var seekbar = itemView.findViewById<SeekBar>(R.id.seekbar)
        internal var seekbar_other = itemView.findViewById<SeekBar>(R.id.seekbar_other)
        internal var clockedOut = itemView.findViewById<TextView>(R.id.clocked_out)
        internal var clockIn = itemView.findViewById<TextView>(R.id.clock_in)
        internal var validateText = itemView.findViewById<TextView>(R.id.validate)
        internal var ratePay = itemView.findViewById<TextView>(R.id.ratePay)
        internal var clockInTickMark = itemView.findViewById<ImageView>(R.id.clocked_out_tickmark)
        internal var clockOutTickMark = itemView.findViewById<ImageView>(R.id.clock_in_tickmark)
        internal var validateTickMark = itemView.findViewById<ImageView>(R.id.validate_tickmark)
        internal var ratePayTickMark = itemView.findViewById<ImageView>(R.id.ratePayTickmark)
        internal var clockInOutPossible = itemView.findViewById<View>(R.id.clockInPossible)
        internal var validatePossible = itemView.findViewById<View>(R.id.validatePossible)
        internal var paymentPossible = itemView.findViewById<View>(R.id.paymentPossible)

        /**
         * Does nothing when already open. It opens the child panel, raises the card, refreshes the
         * nested list and sets the arrow straight to the open angle, with no animation.
         */
        fun expand(notify: Boolean?) {
            if (isExpanded!!) return
            card.cardElevation = 5f
            child.visibility = View.VISIBLE
            // notify adapter
            if (recycler.adapter != null) {
                recycler.adapter!!.notifyDataSetChanged()
            }
            state.rotation = ROTATED_POSITION
        }

        /**
         * Does nothing when already closed. It hides the child panel, lowers the card and resets
         * the arrow angle.
         */
        fun collapse(notify: Boolean?) {
            if (!isExpanded!!) return
            card.cardElevation = 2f
            child.visibility = View.GONE
            state.rotation = INITIAL_POSITION
        }

        /**
         * Flips the child panel's visibility and the card elevation first, then picks the arrow
         * animation from the new visibility.
         */
        fun toggle() {
            if (child.visibility == View.GONE) {
                child.visibility = View.VISIBLE
                card.cardElevation = 5f
            } else {
                card.cardElevation = 2f
                child.visibility = View.GONE
            }

            // rotate icon
            val rotateAnimation: RotateAnimation
            // Collapsing plays the arrow from -180 to 180 degrees, and expanding plays it from 180
            // back to 0, both around the icon's centre.
            rotateAnimation = if (child.visibility == View.GONE) {
                RotateAnimation(
                    -1 * ROTATED_POSITION,
                    ROTATED_POSITION,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                )
            } else {
                RotateAnimation(
                    ROTATED_POSITION,
                    INITIAL_POSITION,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                )
            }
            // A 200 ms turn. fillAfter keeps the icon at its end angle once the animation stops.
            rotateAnimation.duration = 200
            rotateAnimation.fillAfter = true
            state.startAnimation(rotateAnimation)
        }

        /**
         * Read from the child panel's visibility, so no separate flag has to be kept in step with
         * toggle, expand and collapse.
         */
        private val isExpanded: Boolean?
            get() = child.visibility == View.VISIBLE
    }

    /**
     * Uses only the first attendance on the job, which the response always builds for this
     * adapter's worker. A null or empty list leaves the row's worker views unset.
     */
    private fun setWorkerDetails(job: Jobs_Model, holder: Holder, position: Int) {

        if (job.workerAttendanceList != null && !job.workerAttendanceList.isEmpty()) {
            // get worker details
            val worker: Worker_Attendance = job.workerAttendanceList.get(0)
            var timeSheets = mutableListOf<TimeSheet>()
            if (!timeSheets.isEmpty()) {
                timeSheets.clear()
            }

            // Set the basic selection state of this row
            setProgressData(worker, holder, job, position)

            // The current timesheet is counted only if it belongs to workerID. The worker's past
            // timesheets that pass the same check are added after it.
            if (worker.timeSheet != null && ID.User.`is`(workerID, worker.timeSheet.user_id))
                timeSheets.add(worker.timeSheet)

            if (worker.pastTimeSheets != null && !worker.pastTimeSheets.isEmpty()) {
                for (pastTimeSheet in worker.pastTimeSheets) {
                    if (ID.User.`is`(workerID, pastTimeSheet.user_id)) {
                        timeSheets.add(pastTimeSheet)
                    }
                }
            }


            // Worked hours cover every gathered timesheet, while the payment totals use only those
            // with at least one validated segment.
            setHoursWorked(holder, timeSheets)

            val validatedTimeSheets =
                getValidatedTimeSheets(timeSheets)
            setPaymentStatus(holder, validatedTimeSheets, job)
            // The nested adapter gets an empty list that is filled further down and then refreshed
            // with notifyDataSetChanged.
            val pastTimeSheets = mutableListOf<TimeSheet>()
            val adapter = WorkerPastTimeSheetAdapter(
                context, pastTimeSheets, job, worker,
                object : WorkerPastTimeSheetAdapter.JobWorkerListener {
                    // A past-timesheet validation is passed up as onValidatePastTimeSheet for this
                    // row, with the row's worker, and the workers given by the nested adapter are
                    // dropped.
                    override fun onValidate(timeSheetDate: Date, vararg workers: Worker_Attendance) {
                        workerJobWorkerListener.onValidatePastTimeSheet(position, job, timeSheetDate, worker)
                    }

                    override fun onPayRate(vararg workers: Worker_Attendance) {
                        workerJobWorkerListener.onPayRate(position, job, worker)
                    }

                    // Resolving past timesheets passes only the first timesheet's date up to
                    // onResolveZombies. An empty call sends nothing.
                    override fun onResolveZombie(vararg timeSheets: TimeSheet) {
                        val allWorkers: MutableList<Worker_Attendance> = mutableListOf()
                        allWorkers.add(worker)
                        val timesheetList = timeSheets.toMutableList()
                        if (!timesheetList.isEmpty())
                            workerJobWorkerListener.onResolveZombies(
                                position,
                                job,
                                timesheetList[0].date,
                                worker
                            )

                    }

                    // Clocking in or out is not offered from past timesheets, so these callbacks
                    // do nothing.
                    override fun onClockIn(vararg workers: Worker_Attendance) {
                        Utils.doNothing()
                    }

                    override fun onClockOut(vararg workers: Worker_Attendance) {
                        Utils.doNothing()
                    }
                }
            )





            // A new adapter and layout manager are set on every response, so a recycled holder's
            // nested list never keeps a previous row's timesheets.
            holder.recycler.adapter = adapter
            holder.recycler.layoutManager = LinearLayoutManager(
                context,
                RecyclerView.VERTICAL,
                false
            )

            // set up array
            if (worker.pastTimeSheets != null && !worker.pastTimeSheets.isEmpty()) {
                // The same workerID filter as above, so the nested list holds this worker's past
                // timesheets only.
                for (pastTimeSheetObj in worker.pastTimeSheets) {
                    if (ID.User.`is`(workerID, pastTimeSheetObj.user_id)) {
                        pastTimeSheets.add(pastTimeSheetObj)
                    }
                }
            }

            // notify adapter of data change
            adapter.notifyDataSetChanged()

            // show and hide the past time sheets
            showNoPastTimeSheets(pastTimeSheets, holder)
        }
    }

    /**
     * Keeps a timesheet when at least one of its segments is validated, even if others are not.
     * The order of the input is kept.
     */
    private fun getValidatedTimeSheets(timeSheets: MutableList<TimeSheet>): MutableList<TimeSheet> {
        var validatedTimeSheets = mutableListOf<TimeSheet>()
        for (timeSheet in timeSheets) {
            var validatedSegments = timeSheet.getTimeSheetSegments().toList().filter {
                it.isValidated()
            }
            if (!validatedSegments.isEmpty()) {
                validatedTimeSheets.add(timeSheet)
            }
        }
        return validatedTimeSheets
    }

    /**
     * Writes totalPay and paid onto the given timesheet and returns the same object. It works out
     * the hours the same way as setPaymentStatus. A timesheet with no segments is returned
     * unchanged.
     */
    private fun getTimeSheetPay(
        timeSheet: TimeSheet,
        job: Jobs_Model
    ): TimeSheet {

        if (timeSheet.timeSheetSegments.isNotEmpty()) {
            val totalDurationForPaidSegments = timeSheet.getTotalDurationForPaidSegments()
            val totalDurationForAllSegments = if (timeSheet.getTimeSheetSegments()[0].validatedHours != null) {
                timeSheet.getTimeSheetSegments()[0].validatedHours.toDouble()
            } else {
                timeSheet.getTotalDurationForAllSegments()
            }

            val maxHoursAllowedPerJob =
                getMaxHoursAllowedPerJobFromTimeSegments(
                    timeSheet.getTimeSheetSegments(),
                    job.hours_per_day!!
                )

            // Same capping as in setPaymentStatus, so the amounts shown in the past-timesheet list
            // agree with the row totals for the same inputs.
            val currentHours = if (totalDurationForAllSegments - totalDurationForPaidSegments > maxHoursAllowedPerJob) {
                if (maxHoursAllowedPerJob < totalDurationForPaidSegments) {
                    maxHoursAllowedPerJob
                } else {
                    maxHoursAllowedPerJob - totalDurationForPaidSegments
                }
            } else {
                if (timeSheet.getTimeSheetSegments()[0].validatedHours == null) {
                    timeSheet.getTotalDuration(true)
                } else if (totalDurationForAllSegments.compareTo(
                        totalDurationForPaidSegments
                    ) < 0
                ) {
                    totalDurationForAllSegments
                } else {
                    totalDurationForAllSegments - totalDurationForPaidSegments
                }
            }


            // The amount due is priced from the capped current hours.
            timeSheet.totalPay = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                job.getPaymentRatePerHourQuantity(), currentHours, job.payment_scheme,
                job.hours_per_day, job.lumpsum_amount_quantity,
                getWorkerNumberOfLotsDelivered(timeSheet.getTimeSheetSegments()[0].numberOfLotsDelivered),
                job.getRatePerLotQuantity()
            )
            // The paid amount is priced from getTotalDurationForPaidSegments as the timesheet
            // reports it, not through getHoursPaidHours.
            timeSheet.paid = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                job.getPaymentRatePerHourQuantity(), totalDurationForPaidSegments,
                job.payment_scheme, job.hours_per_day, job.lumpsum_amount_quantity,
                getWorkerNumberOfLotsDelivered(timeSheet.getTimeSheetSegments()[0].numberOfLotsDelivered),
                job.getRatePerLotQuantity()
            )
        }
        return timeSheet
    }

    /**
     * Sends one list query that carries two URLs, then builds the worker's current timesheet and
     * past timesheets from the two result blocks, in that order. The listener runs on the main
     * thread after the bind has returned, so it checks the holder's position again before touching
     * views.
     */
    private fun getWorkerJobTimeSheets(
        job: Jobs_Model,
        workerId: ID.User,
        position: Int,
        holder: Holder
    ) {

        // Both range ends are taken as now, so the date filter below compares with the start of
        // today only.
        val startDateObj = Calendar.getInstance().time
        val endDateObj = Calendar.getInstance().time

        var url: String
        // The start of today in the device time zone, used to choose between the two forms of the
        // URL.
        val startDateTemp = Calendar.getInstance().let {
            Utils.beginningOfDay(it.time, TimeZone.getDefault())
        }
        val startDateBodObj = Utils.beginningOfDay(startDateTemp, TimeZone.getDefault())
        val endDateBodObj = Utils.endOfDay(startDateTemp)

        // check if Date is today
        url = if (startDateBodObj.compareTo(startDateTemp) == 0) {
            // When the start-of-day check matches, the URL filters by job only. Otherwise it adds
            // start_date and end_date as epoch milliseconds.
            AppConfig.TIMESHEETS_URL() + "/?job_id=" + job.id
        } else {
            AppConfig.TIMESHEETS_URL() +
                    "/?job_id=" + job.id +
                    "&start_date=" + startDateBodObj.time +
                    "&end_date=" + endDateBodObj.time
        }
        // The second URL asks for all of the job's timesheets with flip_polarity set and the Users
        // join. Its results become the past timesheets.
        val timeSheetsAllUrl =
            AppConfig.TIMESHEETS_URL() + "/?job_id=" + job.id + "&flip_polarity=true&return_joined=Users"
        // Both URLs go into one request body. The response's data array is read as two blocks,
        // index 0 for the first URL and index 1 for the second.
        val requestBody = Utils.makeSimpleListQueryBody(session, url, timeSheetsAllUrl)
        val requestListener = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Utils.LogI(TAG, "Response: ", response)

                // Getting sub array
                val worker = Worker_Attendance()
                worker.user_id = (workerId)

                try {
                    val mainHeadArray = response.optJSONArray("data")

                    if (mainHeadArray != null) {

                        // Both blocks are read by index. A response with fewer than two throws
                        // here and is handled by the catch below, which leaves the worker empty.
                        val timeSheetObj = mainHeadArray.getJSONObject(0)
                        val timeSheetSeparateObj = mainHeadArray.getJSONObject(1)
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                timeSheetObj,
                                context
                            )
                        ) {

                            val mainDataArray = timeSheetObj.getJSONArray("data")

                            // Builds today's timesheet from each entry and keeps the last one in
                            // the data that belongs to workerID.
                            for (ii in 0 until mainDataArray.length()) {

                                val jsonObject = mainDataArray.getJSONObject(ii)

                                // Timezone
                                val jobTz = Utils.getString(jsonObject, "job_timezone")
                                val projectTz = Utils.getString(jsonObject, "project_timezone")
                                val timeZone: TimeZone
                                // The job's time zone is used when present, otherwise the
                                // project's. Dates and start-of-day bounds are then computed in
                                // that zone.
                                timeZone = if (jobTz == null) TimeZone.getTimeZone(projectTz) else TimeZone.getTimeZone(
                                    jobTz
                                )


                                // Create the timesheet
                                val userId = Utils.getUserID(jsonObject, "user_id")
                                val timeSheet =
                                    TimeSheet(userId, Utils.getDate(jsonObject, "day_start", timeZone))

                                // check if the date is within the array Range
                                val timesheetBod: Date = timeSheet.date /** The date Returned from the server */
                                val startDateBod = Utils.beginningOfDay(
                                    startDateObj,
                                    timeZone
                                ) /** The absorbed start date for range*/
                                val endDateBod = Utils.beginningOfDay(
                                    endDateObj,
                                    timeZone
                                ) /** The absorbed end date for range*/


                                // Both bounds are the start of today in the entry's zone, so an
                                // entry passes only when its day_start is exactly that instant.
                                if (timesheetBod.time >= startDateBod.time && timesheetBod.time <= endDateBod.time) {
                                    val mainSegments: JSONArray = jsonObject.getJSONArray("timesheets")
                                    val segmentArray = mutableListOf<TimeSheetSegment>()
                                    for (j in 0 until mainSegments.length()) {
                                        val mainSegment = mainSegments.getJSONObject(j)
                                        val segment = TimeSheetSegment.fromJson(mainSegment)
                                        segmentArray.add(segment)
                                    }
                                    // append all time sheet segments to the timesheet object
                                    timeSheet.timeSheetSegments = segmentArray

                                    // Only this worker's timesheet is priced and set as the
                                    // current one; other users' entries are parsed and then
                                    // dropped.
                                    if (ID.User.`is`(workerID, timeSheet.user_id)) {
                                        // set total values
                                        timeSheet.let { getTimeSheetPay(it, job) }.apply {
                                            worker.timeSheet = this
                                        }
                                    }
                                }
                            }
                        }

                        /**
                         * get past time sheets
                         */
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                timeSheetSeparateObj,
                                context
                            )
                        ) {
                            // Past timesheets are parsed without a date filter and kept in the
                            // order they arrive.
                            val mainDataArray = timeSheetSeparateObj.getJSONArray("data")
                            val pastWorkerTimeSheets = mutableListOf<TimeSheet>()
                            for (ii in 0 until mainDataArray.length()) {
                                val jsonObject = mainDataArray.getJSONObject(ii)

                                // Timezone
                                val jobTz = Utils.getString(jsonObject, "job_timezone")
                                val projectTz = Utils.getString(jsonObject, "project_timezone")
                                val timeZone: TimeZone
                                timeZone = if (jobTz == null) TimeZone.getTimeZone(projectTz) else TimeZone.getTimeZone(
                                    jobTz
                                )


                                // Create the timesheet
                                val userId = Utils.getUserID(jsonObject, "user_id")
                                val timeSheet =
                                    TimeSheet(userId, Utils.getDate(jsonObject, "day_start", timeZone))


                                /**
                                 * Get all segments for time sheet
                                 */
                                val mainSegments: JSONArray = jsonObject.getJSONArray("timesheets")
                                val segmentArray = mutableListOf<TimeSheetSegment>()
                                for (j in 0 until mainSegments.length()) {
                                    val mainSegment = mainSegments.getJSONObject(j)
                                    val segment = TimeSheetSegment.fromJson(mainSegment)
                                    segmentArray.add(segment)
                                }
                                // append all time sheet segments to the timesheet object
                                timeSheet.timeSheetSegments = segmentArray

                                // add timesheet for user only
                                if (ID.User.`is`(workerID, timeSheet.user_id)) {
                                    // Only this worker's timesheets with some recorded time are
                                    // kept, and each is priced before being added.
                                    if (timeSheet.getTotalDurationForAllSegments() > 0) {
                                        val timeSheetWithPay = getTimeSheetPay(timeSheet, job)
                                        pastWorkerTimeSheets.add(timeSheetWithPay)
                                    }
                                }
                            }

                            // allPastValidated starts true and is ANDed with each timesheet's
                            // check, so one unvalidated past timesheet makes it false for good.
                            // The flag is written on every pass, so an empty list leaves it as it
                            // was on the new attendance.
                            var allPastValidated = true
                            for (workerPastTimeSheet in pastWorkerTimeSheets) {
                                if (workerPastTimeSheet.timeSheetSegments.isEmpty()) {
                                    worker.setAllPastTimeSheetsValidated(allPastValidated)
                                } else {
                                    val allPastTimeSheetsValidated =
                                        TimeSheetUtils.verifyAllTimeSheetsValidated(
                                            workerPastTimeSheet.getTimeSheetSegments()
                                        )
                                    allPastValidated = allPastValidated && allPastTimeSheetsValidated
                                    worker.setAllPastTimeSheetsValidated(allPastValidated)
                                }
                            }
                            // Set only when the second block passes the response check.
                            worker.pastTimeSheets = pastWorkerTimeSheets
                        }
                    }
                } catch (e: Exception) {
                    // Errors are logged and the listener carries on, so whatever was parsed before
                    // the failure is still attached and shown below.
                    ExceptionHandler.handleAndContinue(
                        e, AppController.getAppContext(),
                        this, response
                    )
                }

                // Attach the attendance to the job
                val list: MutableList<Worker_Attendance> = mutableListOf()
                // A one-element list, so setWorkerDetails always reads this worker at index 0.
                list.add(worker)
                // The attendance is written back into jobs[position] before setWorkerDetails reads
                // job.workerAttendanceList. This works because job is the same object taken from
                // jobs[position] at bind time. The error listener disables the row's seek bar, so a
                // failed request leaves no action bound to the row.
                if (!jobs.isEmpty()) jobs.get(position).workerAttendanceList = (list)

                // A holder recycled for another position while the request was in flight is left
                // alone. The data is still stored on the job for the next bind.
                if (holder.adapterPosition == position) setWorkerDetails(job, holder, position)
            }
        }

        // Build the list query request
        val workersRequest: IbuildJsonArrayRequest = Utils.makeSimpleListQuery(
            session,
            activity, requestListener, Response.ErrorListener {
                // Only the holder still bound to this position is touched.
                if (holder.adapterPosition == position) {
                    holder.seekbar.setOnSeekBarChangeListener(null)
                    holder.seekbar.isEnabled = false
                }
            }, requestBody
        )
        // An initial timeout of 0 ms, one retry and a backoff multiplier of 1, as in
        // fetchAmountPaidSoFar.
        workersRequest.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )
        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(workersRequest)
    }


    /**
     * Maps the worker's current timesheet to a seek bar stage, sets both bars and the labels to
     * it, then highlights the next possible step.
     */
    private fun setProgressValue(
        worker: Worker_Attendance,
        holder: Holder,
        job: Jobs_Model
    ) {

        /**
         * set a required seek bar progress
         * 0 -> clock in /out
         * 1 -> validate
         * 2 -> Rating
         * 3 -> Complete Open to further action
         */
        var timeSheetStage = -1

        // Checks run in order of priority. Fully approved, or rated today by a foreman, gives 3.
        // Otherwise every segment validated gives 2. Otherwise a running segment gives 1. Anything
        // else gives 0. A timesheet with no segments passes isBulkApproved and so lands on 3.
        timeSheetStage = if (isBulkApproved(worker.timeSheet)
            || ratedValue(worker, job)!!
        ) {
            3
        } else if (getValidatedStatus(worker)) {
            2
        } else if (worker.timeSheet != null && worker.timeSheet!!.getActiveTimeSheetSegment() != null) {
            1
        } else {
            0
        }





        // Labels for stages 0 and 1 say whether the worker is clocked in or out. Stage 2 marks
        // validation as done, and stage 3 keeps whatever text the layout or a previous bind left.
        if (timeSheetStage == 1) {
            holder.clockIn.text = context.getString(R.string.clocked_in)
            holder.clockedOut.text = context.getString(R.string.clock_out)
        } else if (timeSheetStage == 0) {
            holder.clockedOut.text = context.getString(R.string.clocked_out)
            holder.clockIn.text = context.getString(R.string.clock_in)
        }

        if (timeSheetStage == 2) {
            holder.validateText.text = context.getString(R.string.validated)
        }
        // Set at once, so setProgressData reads the stage right after this call.
        holder.seekbar.progress = timeSheetStage

        // post a progress bar task to enable swipe change animation on the progressbar
        holder.seekbar.post(Runnable { holder.seekbar.progress = timeSheetStage })

        // The second bar mirrors the same stage.
        holder.seekbar_other.progress = timeSheetStage

        // post a progress bar task to enable swipe change animation on the progressbar
        holder.seekbar_other.post(Runnable { holder.seekbar_other.progress = timeSheetStage })
        setWidgetBackground(timeSheetStage, holder, worker)

        // For a foreman the rate and validate labels always read as done, whatever the stage.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.foreman) {
            holder.ratePay.text = context.getString(R.string.supervisor_rated)
            holder.validateText.text = context.getString(R.string.validated)
        }
    }

    /**
     * False when there is no timesheet or it has no segments. Otherwise the first segment's id is
     * used to look for today's review.
     */
    private fun ratedValue(worker: Worker_Attendance, jobsModel: Jobs_Model): Boolean? {

        if (worker.timeSheet != null && worker.timeSheet!!.getTimeSheetSegments().isNotEmpty() == true) {
            val anySegment = worker.timeSheet!!.getTimeSheetSegments()[0]
            return if (jobsModel != null) {
                val timeSheetID = anySegment.id
                isWorkerRated(worker, jobsModel, timeSheetID)
            } else {
                null
            }
        } else {
            return false
        }
    }

    private fun isWorkerRated(
        worker: Worker_Attendance,
        job: Jobs_Model,
        timeSheetID: ID.Timesheet
    ): Boolean {

        // Keeps reviews whose type_id is this timesheet segment's id and whose user_id is the
        // worker.
        val timeSheetReviews: MutableList<Reviews_Model> = reviews
            .filter { `object` ->
                ID.`is`(`object`.type_id.`val`(), timeSheetID.`val`()) &&
                        ID.User.`is`(`object`.user_id, worker.user_id)
            }.toMutableList()

        // The job's time zone sets the start of today, falling back to the default zone. The end
        // of today uses Utils.endOfDay with no zone given.
        val timeZone = if (job.timezone != null) job.timezone else Utils.getDefaultTimeZone()
        // end of time today
        val endDate = Utils.endOfDay(Calendar.getInstance().time)

        // begninning of today
        val startDate = Utils.beginningOfDay(Calendar.getInstance().time, timeZone)

        // A review counts only when it was created strictly after the start of today and strictly
        // before the end of today.
        val review: Reviews_Model? = timeSheetReviews.find { model ->
            model.created_at.after(startDate) && model.created_at.before(endDate)
        }


        // Even with such a review, only a logged-in foreman sees the timesheet as rated, and that
        // rating moves it to stage 3.
        return if (review != null && session.getUserTypeCurrentlyLoggedIn() == AppConfig.foreman) {
            true
        } else {
            false
        }
    }

    /**
     * Shows the highlight behind the step or steps that can be taken next, and sets the tick marks
     * for the stage.
     */
    private fun setWidgetBackground(
        timeSheetStage: Int,
        holder: Holder,
        worker: Worker_Attendance
    ) {

        // At stage 0, clocking is always offered. Validation is offered too once the timesheet has
        // recorded time, which matches the release handling in setProgressData.
        if (timeSheetStage == 0) {
            holder.clockInOutPossible
                .setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.clockInOutPossible.visibility = View.VISIBLE
            holder.paymentPossible.visibility = View.INVISIBLE
            holder.validatePossible.visibility = View.INVISIBLE
            if (worker.timeSheet != null && worker.timeSheet!!.getTotalDuration(true) > 0) {
                holder.validatePossible
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
                holder.validatePossible.visibility = View.VISIBLE
            } else {
                holder.validatePossible.visibility = View.INVISIBLE
            }
        }

        // While clocked in, the worker can either clock out or go straight to validation, which
        // clocks out first.
        if (timeSheetStage == 1) {
            holder.validatePossible
                .setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.clockInOutPossible
                .setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.validatePossible.visibility = View.VISIBLE
            holder.paymentPossible.visibility = View.INVISIBLE
            holder.clockInOutPossible.visibility = View.VISIBLE
        }

        // After validation only payment is offered.
        if (timeSheetStage == 2) {
            holder.paymentPossible
                .setBackgroundColor(ContextCompat.getColor(context, R.color.timesheet_progress_background))
            holder.paymentPossible.visibility = View.VISIBLE
            holder.validatePossible.visibility = View.INVISIBLE
            holder.clockInOutPossible.visibility = View.INVISIBLE
        }

        // At stage 3 every highlight is hidden and no step is offered.
        if (timeSheetStage == 3) {
            holder.validatePossible.visibility = View.INVISIBLE
            holder.clockInOutPossible.visibility = View.INVISIBLE
            holder.paymentPossible.visibility = View.INVISIBLE
        }

        // Tick marks follow the stage. At stage 0 the validate tick shows only when time has been
        // recorded.
        when (timeSheetStage) {
            1 -> {
                holder.clockInTickMark
                    .visibility = View.VISIBLE
                holder.ratePayTickMark.visibility = View.GONE
                holder.validateTickMark.visibility = View.VISIBLE
            }
            2 -> {
                holder.clockInTickMark.visibility = View.GONE
                holder.clockOutTickMark.visibility = View.GONE
                holder.ratePayTickMark
                    .visibility = View.VISIBLE
            }
            3 -> {
                holder.clockInTickMark.visibility = View.GONE
                holder.validateTickMark.visibility = View.GONE
                holder.clockOutTickMark.visibility = View.GONE
            }
            else -> {
                holder.ratePayTickMark
                    .visibility = View.GONE
                holder.validateTickMark.visibility = View.GONE
                if (worker.timeSheet != null && worker.timeSheet.getTotalDuration(true) > 0) {
                    holder.validateTickMark.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * isClockedIn and clockInStatus carry the same value here. Progress 1 toggles the clock, 2
     * validates, 3 opens the pay rate, and any other value does nothing.
     */
    private fun triggerSeekBarActions(
        progress: Int,
        isClockedIn: Boolean,
        worker: Worker_Attendance,
        job: Jobs_Model,
        position: Int, clockInStatus: Boolean
    ) {

        // Moving to 2 first asks for the row to be rebound, so the bar is reset from the data and
        // not left where it was dropped. The request is skipped while a layout is running, because
        // RecyclerView rejects it then.
        if (progress == 2) {
            if (mRecyclerView != null && !mRecyclerView!!.isComputingLayout) {
                notifyItemChanged(position)
            }
        }
        when (progress) {
            1 -> {

                // toggle appropriate action
                triggerClockInClockOut(
                    position, isClockedIn, worker,
                    job
                )
            }
            2 ->
                triggerValidate(position, worker, job, clockInStatus)
            3 ->
                triggerPayRate(position, worker, job)
            else -> {
                Utils.doNothing()
            }
        }
    }

    /**
     * If the worker is still clocked in, the clock-out is sent first and validation follows
     * through handleValidationAfterClockOut. Otherwise validation is asked for at once.
     */
    private fun triggerValidate(
        position: Int,
        worker: Worker_Attendance,
        job: Jobs_Model,
        clockInStatus: Boolean
    ) {


        if (clockInStatus) {
            workerJobWorkerListener.onClockOut(position, job, worker)
            handleValidationAfterClockOut(worker, position, job)
        } else {
            workerJobWorkerListener.onValidate(position, job, worker)
        }
    }

    /**
     * Updates the local copy only. The running segment's clock-out time is set to now and written
     * back, so the validation screen sees a closed segment before any server state changes.
     * Without a running segment nothing is sent.
     */
    private fun handleValidationAfterClockOut(
        worker: Worker_Attendance,
        position: Int,
        job: Jobs_Model
    ) {
        if (worker.timeSheet != null && worker.timeSheet?.getActiveTimeSheetSegment() != null) {
            // by default consider the most active timesheet
            val timeSheetSegment: TimeSheetSegment? =
                worker.timeSheet?.getActiveTimeSheetSegment()

            // update the clock out time as now
            timeSheetSegment?.clockOutDateTime = Calendar.getInstance().time

            // update the new timesheet
            worker.timeSheet?.updateActiveSegment(timeSheetSegment)

            // navigate user to validate his timesheets
            workerJobWorkerListener.onValidate(position, job, worker)
        }
    }

    /**
     * Passes this row's worker on as the only worker.
     */
    private fun triggerPayRate(
        position: Int,
        worker: Worker_Attendance,
        job: Jobs_Model
    ) {

        workerJobWorkerListener.onPayRate(position, job, worker)
    }

    /**
     * Clocking out is never blocked. Clocking in is allowed only when every past timesheet of this
     * worker is validated.
     */
    private fun triggerClockInClockOut(
        position: Int, isClockedIn: Boolean,
        worker: Worker_Attendance, job: Jobs_Model
    ) {

        if (isClockedIn) {
            workerJobWorkerListener.onClockOut(position, job, worker)
        } else {
            // check if all past time sheets have been validated
            val pastTimeSheetsValidationStatus: Boolean =
                checkPastTimeSheetsValidationStatus(worker)
            // When past timesheets are not validated, the row is rebound to put the bar back. Then
            // one toast lists the unvalidated dates and a second gives the general message, both
            // shown for a long time.
            if (pastTimeSheetsValidationStatus) {
                workerJobWorkerListener.onClockIn(position, job, worker)
            } else {
                if (mRecyclerView != null && !mRecyclerView!!.isComputingLayout) {
                    notifyItemChanged(position)
                }
                val dates: String = TimeSheetUtils.getDatesOfUnvalidatedTimeSheets(
                    TimeSheetUtils.getWorkerPastTimeSheetSegment(mutableListOf(worker)),
                    context
                )
                Utils.toast(
                    context, context.getString(
                        R.string.previous_timesheets_not_validated_args,
                        dates
                    ), Toast.LENGTH_LONG
                )
                Utils.toast(
                    context, context.getString(
                        R.string.previous_timesheets_not_validated
                    ), Toast.LENGTH_LONG
                )
            }
        }
    }

    /**
     * Collects the segments of all of this worker's past timesheets into one list and checks them
     * together. Validation status is only read from that list.
     */
    private fun checkPastTimeSheetsValidationStatus(worker: Worker_Attendance): Boolean {
        var allTimeTimeSheetSegments = mutableListOf<TimeSheetSegment>()
        if (!allTimeTimeSheetSegments.isEmpty()) {
            allTimeTimeSheetSegments.clear()
        }

        if (worker.pastTimeSheets != null && !worker.pastTimeSheets.isEmpty()) {
            for (pastTimeSheet in worker.pastTimeSheets) {
                if (ID.User.`is`(workerID, pastTimeSheet.user_id)) {
                    allTimeTimeSheetSegments.addAll(
                        pastTimeSheet.getTimeSheetSegments()
                    )
                }
            }
        }
        // Without past timesheets, the list is empty and the result is whatever the helper returns
        // for no segments.
        return TimeSheetUtils.verifyAllTimeSheetsValidated(allTimeTimeSheetSegments)
    }

    /**
     * A null timesheet is not approved. Otherwise the first unapproved segment returns false, so
     * an empty segment list counts as approved.
     */
    private fun isBulkApproved(timeSheet: TimeSheet?): Boolean {

        if (timeSheet == null || timeSheet.getTimeSheetSegments() == null) {
            return false
        } else {
            for (segment in timeSheet.getTimeSheetSegments()) {
                if (!segment.isApproved) {
                    return false
                }
            }
        }
        return true
    }


    /**
     * Sorts the current timesheet's segments into validated and unvalidated ones. It does this
     * only when no segment is running, so a clocked-in timesheet, a missing timesheet or one with
     * no segments never counts as validated.
     */
    private fun getValidatedStatus(worker: Worker_Attendance): Boolean {
        val validatedTimeSheets = mutableListOf<Boolean>()
        val unValidatedTimeSheets = mutableListOf<Boolean>()

        if (worker.timeSheet != null && worker.timeSheet.getActiveTimeSheetSegment() == null) {
            for (segment in worker.timeSheet.getTimeSheetSegments()) {
                if ((segment.isValidated)) {
                    validatedTimeSheets.add(true)
                } else {
                    unValidatedTimeSheets.add(false)
                }
            }
        }

        // the whole timesheet is marked validated only when every segment is validated
        return (!validatedTimeSheets.isEmpty() && unValidatedTimeSheets.isEmpty()) || false
    }
}
