/*
 * Shows one worker's timesheet state on one job and drives clock-in, clock-out, validation,
 * pay-rate and zombie-resolution actions from a stepped seek bar. The job and worker IDs come from
 * initArgs or from fragment arguments, and ViewCreated resolves the cached job and optional
 * project, fills the header, then calls fetchWorkerJobTimeSheets. That fetch sends one combined
 * list query for today's and past timesheets, builds a single Worker_Attendance on
 * job.workerAttendanceList, and setWorkerDetails renders progress, hours, pay totals and the
 * past-timesheet list from it. Every successful clock, validate or zombie request ends by calling
 * fetchWorkerJobTimeSheets again, so the screen is rebuilt from server data rather than patched
 * locally. Mutable fields carry the chosen zombie segment IDs, the picked clock-out time and the
 * piecework units collected from a view model shared with the activity.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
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

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback

import global.ibuild.R
import global.ibuild.libraries.AbstractInternableModel
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.BottomSheetValidateTimeSheet
import global.ibuild.modules.jobs_module.timesheets.JobTimeSheetViewModel
import global.ibuild.modules.jobs_module.timesheets.JobTimeSheetViewModelFactory
import global.ibuild.modules.jobs_module.timesheets.TimeSheetSharedOperations
import global.ibuild.modules.jobs_module.timesheets.TimecardValidationActivity
import global.ibuild.modules.jobs_module.timesheets.rate_pay.RatePayActivity
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.PhotoItemUniform
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.TimeSheetValidationReminder
import global.ibuild.modules.timesheets_module.ui.models.Piecework
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Both job and userID must be set before ViewCreated runs, because ViewCreated and the refresh
 * listener dereference them with !! when calling fetchWorkerJobTimeSheets.
 */
class SingleJobWorkerViewTimeSheetFragment : BaseFragment() {
    /**
     * The worker whose timesheets are shown; each parsed timesheet is compared with it through
     * ID.User.is, and entries for other users are dropped from the pay, hours and list views.
     */
    var userID: ID.User? = null
    private var bottomSheetValidation: BottomSheetValidateTimeSheet? = null
    /**
     * End angle in degrees for the state arrow when the child section is expanded; toggle pairs it
     * with rotatedPosition.
     */
    private var initialPosition = 0f
    val TAG = this.javaClass.simpleName
    /**
     * Cached job model for jobID; initArgs and ViewCreated both fill it, and a null value makes
     * the first fetch throw at the !! dereference.
     */
    var job: Jobs_Model? = null
    private var jobID: ID.Job? = null
    private var projectID: ID.Project? = null
    private var projectModel: Projects_Model? = null
    /**
     * Half-turn angle used by toggle; the collapse animation runs from its negative to its
     * positive value.
     */
    private val rotatedPosition = 180f
    private var searchQuery: String? = null
    val session: SessionManager = SessionManager.session()
    private val timeSheetValidationReminder: TimeSheetValidationReminder = TimeSheetValidationReminder.newInstance()
    /**
     * Shared calendar for zombie clock-out: triggerResolveZombies sets its date, the time picker
     * then overwrites hour and minute, and clockOutZombies sends its millis. If no time is picked,
     * the time of day sent is whatever workers[0].date carried.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Searched by onClockedInSuccess and onClockedOutSuccess for a job with the same ID, and
     * cleared after a successful zombie clock-out.
     */
    private val jobList: MutableList<Jobs_Model> = mutableListOf()
    /**
     * Segment IDs chosen for zombie resolution; triggerResolveZombies replaces the whole content
     * each time, so only the latest selection is sent by clockOutZombies.
     */
    private val zombies: MutableList<ID.Timesheet> = mutableListOf()
    private lateinit var jobTimeSheetViewModel: JobTimeSheetViewModel
    /**
     * Set to the moment of initialisation; onValidate reads it for the date header, the short day
     * name and the timesheet date passed on.
     */
    private var startDateObj: Date? = null
    /**
     * The refresh countdown; at most one runs, since runnableHandlingRefreshing cancels the old
     * one before starting a new one.
     */
    private var runnableCounter: CountDownTimer? = null
    private var endDateObj: Date? = null
    /**
     * Piecework units from the shared view model, handed to the validation bottom sheet; each
     * emission is appended to what is already here.
     */
    private var pieceworkUnits: MutableList<Piecework> = arrayListOf()
    /**
     * The picked clock-out time as a Date, written by the time picker listener together with
     * clocks as millis.
     */
    private var clockOutDate: Date? = null
    private var clocks: Long? = null
    /**
     * Amount shown as paid; setPaymentStatus recomputes it from approved timesheets on every
     * render, and setViews resets it to zero first.
     */
    private var amountPaidThusFar: CurrencyQuantity = Utils.getCurrencyQuantity(session)
    /**
     * Sum of the pay for the worker's validated timesheets, recomputed by setPaymentStatus.
     */
    private var totalAmountForWork: CurrencyQuantity = Utils.getCurrencyQuantity(session)
    /**
     * Created in showSetTimeDialog; the time picker listener and clockOutTimeSheet use it, so they
     * must only run after that dialog has been shown.
     */
    private lateinit var bottomSheetZombieResolution: BottomSheetZombieResolution
    /**
     * Total minus paid, recomputed by setPaymentStatus; a value at or below zero is displayed as
     * zero.
     */
    private var amountBalanceToBePaid: CurrencyQuantity = Utils.getCurrencyQuantity(session)
    /**
     * Rebuilt by initTimePicker each time the user asks to set a clock-out time.
     */
    private var timePickerDialog: TimePickerDialog? = null

    /**
     * Stores the IDs directly on the instance, resets the start and end dates to now, and resolves
     * the job through AbstractInternableModel.find. The project is looked up only for a project
     * job whose projectId is non-null, so projectModel stays null for other jobs.
     */
    fun initArgs(userID: ID.User, jobID: ID.Job) {
        this.userID = userID
        this.jobID = jobID
        startDateObj = Calendar.getInstance().time
        endDateObj = startDateObj
        job = AbstractInternableModel.find(jobID, Jobs_Model::class.java)
        if (job != null && job!!.isProjectJob) {
            if (job?.projectId != null) {
                projectID = job?.projectId
                projectModel =
                    AbstractInternableModel.find(projectID, Projects_Model::class.java)
            }
        }
    }

    /**
     * Builds the view model with the activity as ViewModelProviders scope, so every fragment of
     * the same activity gets the same instance and the same piecework list.
     */
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The factory receives the activity wrapped in a WeakReference, so the factory itself does
        // not keep the activity reachable.
        jobTimeSheetViewModel = ViewModelProviders.of(
            myActivity(), JobTimeSheetViewModelFactory(
                WeakReference(
                    myActivity()
                )
            )
        ).get(JobTimeSheetViewModel::class.java)
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.single_job_worker_view_timesheet_fragment,
            container,
            false
        )
    }

    /**
     * Order matters here: arguments are applied first, then the refresh spinner is styled, the
     * piecework observer registered, the header filled and the first fetch sent with job and
     * userID, which must both be non-null by then.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Only keys that are present overwrite the values from initArgs, and the job and project
        // are looked up again so a job ID from arguments takes effect. Without arguments the
        // values set by initArgs stay.
        arguments?.let {
            if (it.containsKey(ExtrasTag.job_id.name)) {
                jobID = ID.Job.wrap(it.getLong(ExtrasTag.job_id.name))
            }
            if (it.containsKey(ExtrasTag.worker.name)) {
                userID = ID.User.wrap(it.getLong(ExtrasTag.worker.name))
            }
            job = AbstractInternableModel.find(jobID, Jobs_Model::class.java)
            if (job != null && job!!.isProjectJob) {
                if (job?.projectId != null) {
                    projectID = job?.projectId
                    projectModel = AbstractInternableModel.find(
                        projectID,
                        Projects_Model::class.java
                    )
                }
            }
            // Start and end are reset to the same instant; fetchWorkerJobTimeSheets builds its own
            // dates and does not read these.
            startDateObj = Calendar.getInstance().time
            endDateObj = startDateObj
        }

        // Four colours in alternating order are cycled by the refresh spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_job).setColorSchemeResources(
            R.color.colorPrimary, R.color.color_maroon,
            R.color.colorPrimary, R.color.color_maroon
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_job)
            .setSize(SwipeRefreshLayout.LARGE)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_job)
            .setProgressBackgroundColorSchemeResource(R.color.color_white)

        // Must run after the view exists because the observer is bound to viewLifecycleOwner.
        observePieceworkUnits()
        // With a connection the spinner is stopped right away and a fresh fetch is sent; without
        // one nothing happens.
        Utils.setOnRefreshListener(
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_job),
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if (AppConfig.hasActiveInternetConnection(myActivity())) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_job)
                            .isRefreshing = false
                        fetchWorkerJobTimeSheets(job!!, userID!!)
                    } else {
                        Utils.doNothing()
                    }
                }
            }
        )

        // setViews resets the three amount fields to zero before the fetch response calls
        // setPaymentStatus.
        setViews(view)
        fetchWorkerJobTimeSheets(job!!, userID!!)
    }

    /**
     * Resets the pay amounts, then fills title, hidden location, running-date line and pay rate
     * from the job and starts the icon load behind a shimmer. Ends by wiring the arrow to toggle.
     */
    private fun setViews(view: View) {

        totalAmountForWork = Utils.getCurrencyQuantity(session)
        amountBalanceToBePaid = Utils.getCurrencyQuantity(session)
        amountPaidThusFar = Utils.getCurrencyQuantity(session)

        // This local holds the job model itself, not an ID; every header value below is read from
        // it.
        val jobID = job!!
        val jobTitle = jobID.title
        view.findViewById<TextView>(R.id.title).text = jobTitle

        // Built in the form subcounty,county, country and then hidden; the text is set even though
        // the view is gone.
        val location =
            jobID.locationSubCounty + ("," + jobID.locationCounty + ", " + job!!.locationCountry)
        requireView().findViewById<TextView>(R.id.location).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.location).text = location

        val timeSheetDateHeader =
            Utils.getTimeSheetDateHeaders(context, jobID.startDate).toString()
        val totalDays = jobID.number_of_days.toString()

        // Uses the singular day string only when number_of_days is exactly 1, for instance 1 gives
        // day and 5 gives days. A null count gives days and the text null from toString.
        val runningDate = myActivity().getString(
            R.string.job_running, timeSheetDateHeader, totalDays, if (jobID.number_of_days != null &&
                (jobID.number_of_days == 1)
            ) myActivity().getString(R.string.day) else myActivity().getString(
                R.string.days
            )
        )
        requireView().findViewById<TextView>(R.id.date).text = runningDate

        // Reads as @ followed by the pretty-printed interval amount and the payment scheme,
        // separated by a space.
        val formattedRate = "@ " + CurrencyQuantity.prettyString(jobID.payment_interval_amount_quantity) +
                " " + jobID.payment_scheme
        requireView().findViewById<TextView>(R.id.payRate).text = formattedRate

        // The shimmer runs until the icon loads, or until onErrorIconLoad stops it.
        requireView().findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout).startShimmerAnimation()

        // Picasso loads only when Utils.present accepts the link; on success the shimmer is hidden
        // and the icon shown, and on failure or a missing link the fallback drawable is set.
        if (Utils.present(jobID.skillFeaturedImageLinkColor)) {
            Utils.getPicasso(context).load(
                jobID.skillFeaturedImageLinkColor
            ).into(requireView().findViewById<ImageView>(R.id.icon), object : Callback {
                override fun onSuccess() {

                    requireView().findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout)
                        .visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout)
                        .stopShimmerAnimation()
                }

                override fun onError(e: Exception) {
                    onErrorIconLoad()
                }
            })
        } else {
            onErrorIconLoad()
        }

        Utils.setOnClickListener(requireView().findViewById<ImageView>(R.id.state),
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    toggle()
                }
            })
    }

    /**
     * Sets the fallback drawable and stops the shimmer but leaves both views' visibility as it
     * was.
     */
    private fun onErrorIconLoad() {
        requireView().findViewById<ImageView>(R.id.icon)
            .setImageResource(R.drawable.ic_walling_50x50)
        requireView().findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout)
            .stopShimmerAnimation()
    }

    /**
     * Expands or collapses the child section, raises the card to elevation 5 when open and 2 when
     * closed, then rotates the arrow.
     */
    fun toggle() {
        if (requireView().findViewById<LinearLayout>(R.id.child).getVisibility() == View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.child).setVisibility(View.VISIBLE)
            requireView().findViewById<MaterialCardView>(R.id.card).setCardElevation(5f)
        } else {
            requireView().findViewById<MaterialCardView>(R.id.card).setCardElevation(2f)
            requireView().findViewById<LinearLayout>(R.id.child).setVisibility(View.GONE)
        }
        val startAngle: Float
        val endAngle: Float
        // Visibility is read again after the flip, so the angles follow the new state: collapsing
        // animates from -180 to 180, expanding from 180 to initialPosition, which is 0.
        if (requireView().findViewById<LinearLayout>(R.id.child).getVisibility() == View.GONE) {
            startAngle = -1 * rotatedPosition
            endAngle = rotatedPosition
        } else {
            startAngle = rotatedPosition
            endAngle = initialPosition
        }
        val rotate = RotateAnimation(
            startAngle, endAngle, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotate.duration = 200
        // fillAfter keeps the arrow at the end angle after the 200 ms animation, since a
        // RotateAnimation does not change the view's own rotation.
        rotate.fillAfter = true
        requireView().findViewById<ImageView>(R.id.state).startAnimation(rotate)
    }

    /**
     * Sends one combined request for today's timesheet and the past timesheets of the job, parses
     * both into a new Worker_Attendance for workerId, and stores it as the only entry of
     * job.workerAttendanceList. The job parameter supplies the URLs and pay data; the timezone is
     * taken from this.job, then the project, then Utils.getDefaultTimeZone.
     */
    internal fun fetchWorkerJobTimeSheets(job: Jobs_Model, workerId: ID.User) {
        // Both are the current moment; they later give the lower and upper bound of the day filter
        // in each entry's timezone.
        val startDate = Calendar.getInstance().time
        val endDate = Calendar.getInstance().time

        val timezone = this.job?.timezone ?: projectModel?.timezone
        ?: Utils.getDefaultTimeZone()

        // todayDate is the start of today in the device zone, and fromDate applies beginningOfDay
        // to it once more.
        val todayDate = Utils.beginningOfDay(Calendar.getInstance().time, TimeZone.getDefault())

        val fromDate = Utils.beginningOfDay(todayDate, TimeZone.getDefault())
        val toDate = Utils.endOfDay(todayDate)

        // When fromDate compares equal to todayDate the URL carries only job_id; otherwise it adds
        // start and end millis and, if a timezone was found, its URL-encoded ID.
        val urlTimeSheet: String =
            if (fromDate.compareTo(todayDate) == 0) AppConfig.TIMESHEETS_URL() + "/?job_id=" + job.id else AppConfig.TIMESHEETS_URL() + "/?job_id=" + job.id + "&start_date=" + fromDate.time + "&end_date=" + toDate.time + if (timezone != null) "&timezone=" + Utils.urlVal(
                timezone.id
            ) else ""

        // The second query asks for past timesheets with joined Users; its result is read from the
        // second slot of the response data array.
        val urlPastTimeSheets =
            AppConfig.TIMESHEETS_URL() + "/?job_id=" + job.id + "&flip_polarity=true&return_joined=Users"

        // The response handler depends on the order of the two URLs here: entry 0 of the returned
        // data is today's query and entry 1 the past query.
        val JA = Utils.makeSimpleListQueryBody(session, urlTimeSheet, urlPastTimeSheets)

        val jobsData = object : Response.Listener<JSONObject> {
            override fun onResponse(responseJO: JSONObject) {
                Utils.LogI(TAG, "Response: ", responseJO)

                // A fresh attendance is built per response, so data from an older response never
                // carries over into this one.
                val timeSheetWorkerAttendance = Worker_Attendance()
                timeSheetWorkerAttendance.user_id = workerId
                try {
                    val dataArray = responseJO.optJSONArray("data")
                    if (dataArray != null) {

                        // getJSONObject throws when fewer than two entries arrive; the outer catch
                        // logs it and the still-empty attendance is published anyway.
                        val responseDayRunning = dataArray.getJSONObject(0)
                        val responsePastTimesheet = dataArray.getJSONObject(1)

                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                responseDayRunning,
                                context
                            )
                        ) {
                            val timesheetArrayDayRunning = responseDayRunning.getJSONArray("data")
                            var timesheet: TimeSheet
                            var timeSheetJO: JSONObject
                            var timesheetSegmentsList: MutableList<TimeSheetSegment>
                            var timesheetSegment: TimeSheetSegment
                            for (k in 0 until timesheetArrayDayRunning.length()) {
                                timeSheetJO = timesheetArrayDayRunning.getJSONObject(k)
                                val jobTimezone: String? = Utils.getString(timeSheetJO, "job_timezone")
                                val projectTimezone: String? = Utils.getString(timeSheetJO, "project_timezone")
                                // Each entry's zone is job_timezone when present, otherwise
                                // project_timezone, and day_start is parsed in that zone.
                                val timezone: TimeZone = TimeZone.getTimeZone(jobTimezone ?: projectTimezone)
                                timesheet = TimeSheet(Utils.getUserID(timeSheetJO, "user_id"), Utils.getDate(timeSheetJO, "day_start", timezone))

                                val day_dateStart = timesheet.date

                                // startDate and endDate are both the current moment, so both
                                // bounds come from beginningOfDay of now in the entry's zone and
                                // the range collapses to one instant: only a day_start exactly
                                // equal to it is kept.
                                val startDateTimeZone = Utils.beginningOfDay(startDate, timezone)
                                val endDateTimeZone = Utils.beginningOfDay(endDate, timezone)

                                if (day_dateStart.time >= startDateTimeZone.time && day_dateStart.time <= endDateTimeZone.time) {
                                    val workerDailyTimeSheets = timeSheetJO.getJSONArray("timesheets")
                                    timesheetSegmentsList = ArrayList()
                                    for (i in 0 until workerDailyTimeSheets.length()) {
                                        timesheetSegment = TimeSheetSegment.fromJson(workerDailyTimeSheets.getJSONObject(i))
                                        timesheetSegmentsList.add(timesheetSegment)
                                    }
                                    timesheet.timeSheetSegments = timesheetSegmentsList
                                    // Only a timesheet for this fragment's userID is priced and
                                    // attached; if several entries match, the last one processed
                                    // stays on the attendance.
                                    if (ID.User.`is`(userID, timesheet.user_id)) {
                                        timesheet = TimeSheetSharedOperations.getTimeSheetPay(timesheet, job)
                                        timeSheetWorkerAttendance.timeSheet = timesheet
                                    }
                                }
                            }
                        }

                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                responsePastTimesheet,
                                context
                            )
                        ) {
                            val timesheetArrayOldTimesheets =
                                responsePastTimesheet.getJSONArray("data")
                            val liveOldTimeSheetData = timesheetArrayOldTimesheets
                            val pastJA = mutableListOf<TimeSheet>()
                            var timeSheet: TimeSheet
                            var timeSheetJO: JSONObject
                            for (k in 0 until liveOldTimeSheetData.length()) {
                                timeSheetJO = liveOldTimeSheetData.getJSONObject(k)
                                val jobTimezone: String? = Utils.getString(timeSheetJO, "job_timezone")
                                val projectTimezone: String? = Utils.getString(timeSheetJO, "project_timezone")
                                val timezone: TimeZone = TimeZone.getTimeZone(jobTimezone ?: projectTimezone)
                                timeSheet = TimeSheet(Utils.getUserID(timeSheetJO, "user_id"), Utils.getDate(timeSheetJO, "day_start", timezone))
                                val timesheetArray = timeSheetJO.getJSONArray("timesheets")
                                val timesheetSegmentsList: MutableList<TimeSheetSegment> = ArrayList()
                                for (j in 0 until timesheetArray.length()) {
                                    val timesheetSegment = TimeSheetSegment.fromJson(timesheetArray.getJSONObject(j))
                                    timesheetSegmentsList.add(timesheetSegment)
                                }
                                timeSheet.timeSheetSegments = timesheetSegmentsList
                                // Days with no recorded duration are dropped before pricing, so
                                // they neither appear in the list nor count toward hours or pay.
                                if (timeSheet.totalDurationForAllSegments > 0) {
                                    pastJA.add(TimeSheetSharedOperations.getTimeSheetPay(timeSheet, job))
                                }

                            }
                            // allValidated turns false when any kept day has segments that
                            // verifyAllTimeSheetsValidated rejects. For example, three past days
                            // with one unvalidated segment on the second give false.
                            var allValidated = true
                            for (t in pastJA) {
                                if (t.timeSheetSegments.isNotEmpty() && !TimeSheetUtils.verifyAllTimeSheetsValidated(t.timeSheetSegments))
                                    allValidated = false
                            }
                            // The flag is written only when at least one past day was kept; with
                            // none, the attendance keeps its default value.
                            if (pastJA.isNotEmpty())
                                timeSheetWorkerAttendance.allPastTimeSheetsValidated = allValidated
                            // Assigned even when empty, so setWorkerDetails sees an empty list
                            // rather than a missing one after a good past response.
                            timeSheetWorkerAttendance.pastTimeSheets = pastJA
                        }
                    }
                } catch (e: Exception) {
                    // Parsing errors are reported and the handler carries on, so whatever was
                    // parsed before the failure is still rendered.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, responseJO)
                }
                val timeSheetWorkerAttendanceList: MutableList<Worker_Attendance> = ArrayList()
                timeSheetWorkerAttendanceList.add(timeSheetWorkerAttendance)
                // Replaces any earlier list, including a selection set by
                // showGroupEditBottomSheet, with this single attendance.
                job.workerAttendanceList = timeSheetWorkerAttendanceList
                // The response can arrive after the view is gone; rendering is skipped then
                // because setWorkerDetails calls requireView.
                if (view != null) setWorkerDetails(job)
            }
        }

        val req =
            Utils.makeSimpleListQuery(session, activity, jobsData, WorkersErrorListener, JA)

        // The first argument of DefaultRetryPolicy is the initial timeout in milliseconds, set to
        // 0 here; retry count and backoff multiplier keep Volley's defaults.
        val socketTimeout = 0
        val policy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        req.retryPolicy = policy

        AppController.getInstance().addToRequestQueue(req)
    }

    /**
     * Reads the single attendance written by fetchWorkerJobTimeSheets, sets the seek bar, sums
     * hours over today's and past timesheets, prices the validated ones and lists the past ones.
     * Nothing is rendered when the attendance list is null.
     */
    private fun setWorkerDetails(job: Jobs_Model) {
        if (job.workerAttendanceList != null) {
            val workerAttendance = job.workerAttendanceList!![0]

            val workerPaymentTSValidated: MutableList<TimeSheet> = ArrayList()

            if (workerPaymentTSValidated.isNotEmpty()) {
                workerPaymentTSValidated.clear()
            }

            // Runs before the hours and pay are set, so the seek bar state is in place before the
            // totals are computed.
            setProgressData(workerAttendance, job)

            // Today's timesheet counts toward hours and pay only when it belongs to userID; past
            // ones are filtered the same way below.
            if (workerAttendance.timeSheet != null && ID.User.`is`(userID, workerAttendance.timeSheet!!.user_id)) {
                workerPaymentTSValidated.add(workerAttendance.timeSheet!!)
            }
            if (workerAttendance.pastTimeSheets != null && workerAttendance.pastTimeSheets.isNotEmpty()) {
                for (timeSheet in workerAttendance.pastTimeSheets) {
                    if (ID.User.`is`(userID, timeSheet.user_id)) {
                        workerPaymentTSValidated.add(timeSheet)
                    }
                }
            }
            // Hours cover every collected timesheet, while pay only covers those that
            // getValidatedTimeSheets returns.
            setHoursWorked(workerPaymentTSValidated)
            setPaymentStatus(
                TimeSheetSharedOperations.getValidatedTimeSheets(workerPaymentTSValidated),
                job
            )

            // The adapter is created with this list while it is still empty; it is filled
            // afterwards and notifyDataSetChanged is called, so the rows appear only if the
            // adapter reads this same list instance.
            val selectedJobTimeSheet: MutableList<TimeSheet> = ArrayList()
            if (selectedJobTimeSheet.isNotEmpty()) {
                selectedJobTimeSheet.clear()
            }

            val adapter = WorkerPastTimeSheetAdapter(
                myActivity(), selectedJobTimeSheet, job, workerAttendance, object : WorkerPastTimeSheetAdapter.JobWorkerListener {
                    // Clock-in and clock-out from list rows are ignored here; those actions come
                    // only from the seek bar.
                    override fun onClockOut(vararg workers: Worker_Attendance) {
                        Utils.doNothing()
                    }

                    override fun onPayRate(vararg workers: Worker_Attendance) {
                        triggerPayRate(job)
                    }

                    override fun onResolveZombie(vararg timeSheets: TimeSheet) {
                        triggerResolveZombies(timeSheets.toMutableList())
                    }

                    // The date header, short day name and timesheet date are all built from
                    // startDateObj, and worker IDs are passed as decimal strings.
                    override fun onValidate(timeSheetDate: Date, vararg workers: Worker_Attendance) {


                        val startDatePassed =
                            Utils.getTimeSheetDateHeaders(myActivity(), startDateObj)
                        val dayName = Utils.getTimeSheetDateDayShort(startDateObj)

                        val workersList: List<ID.User> = getWorkerIds(workers.toMutableList())
                        val workerIDs: MutableList<String> = ArrayList<String>()
                        for (wkID in workersList) workerIDs.add("" + wkID.`val`())

                        goTo(
                            TimecardValidationActivity::class.java,
                            map = mapOf(
                                ExtrasTag.job_id.name to job.id?.`val`(),
                                ExtrasTag.business_id.name to job.businessId?.`val`(),
                                ExtrasTag.date.name to startDatePassed,
                                ExtrasTag.name.name to dayName,
                                ExtrasTag.status.name to false,
                                ExtrasTag.timeSheetDate.name to startDateObj,
                                ExtrasTag.worker.name to workerIDs.toTypedArray()
                            )
                        )
                    }

                    override fun onClockIn(vararg workers: Worker_Attendance) {
                        Utils.doNothing()
                    }
                })
            // The adapter is set before the layout manager; both must be set for the recycler to
            // lay out rows.
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager =
                LinearLayoutManager(
                    context,
                    LinearLayoutManager.VERTICAL, false
                )

            // Only past timesheets of userID are listed; today's timesheet is not added to the
            // list.
            if (workerAttendance.pastTimeSheets != null && workerAttendance.pastTimeSheets.isNotEmpty()) {
                for (timeSheet in workerAttendance.pastTimeSheets) {
                    if (ID.User.`is`(userID, timeSheet.user_id)) {
                        selectedJobTimeSheet.add(timeSheet)
                    }
                }
            }
            adapter.notifyDataSetChanged()

            // An empty list shows the no-past-timesheets text and hides the recycler; otherwise
            // the reverse.
            showNoPastTimeSheets(selectedJobTimeSheet)

        }
    }

    private fun showNoPastTimeSheets(selectedJobTimeSheet: MutableList<TimeSheet>) {
        if (selectedJobTimeSheet.isEmpty()) {
            requireView().findViewById<TextView>(R.id.noPastTimeSheets).visibility = View.VISIBLE
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.noPastTimeSheets).visibility = View.GONE
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).visibility = View.VISIBLE
        }
    }

    /**
     * Sets the seek bar from the worker's state, enables it except for a worker login, and
     * installs a listener that judges moves against currentSeekBarValue, the step read once at
     * render time. clockInStatus is true only when today's timesheet has an active segment.
     */
    private fun setProgressData(
        worker: Worker_Attendance,
        job: Jobs_Model
    ) {
        val clockInStatus: Boolean =
            if (worker.timeSheet != null && worker.timeSheet!!.activeTimeSheetSegment != null) {
                true
            } else {
                false
            }

        setProgressValue(worker)

        // The seek bar is enabled again on every render, which undoes the disabling done before
        // each action once the next fetch re-renders.
        requireView().findViewById<SeekBar>(R.id.seekbar).isEnabled = true

        // Read right after setProgressValue, whose immediate setProgress call makes the new step
        // visible here before the posted one runs.
        val currentSeekBarValue = requireView().findViewById<SeekBar>(R.id.seekbar).progress
        if (session.userTypeCurrentlyLoggedIn == AppConfig.worker) {
            requireView().findViewById<SeekBar>(R.id.seekbar).isEnabled = false
        }

        requireView().findViewById<SeekBar>(R.id.seekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progressValue: Int,
                    fromUser: Boolean
                ) {
                    // Moves go to handleProgressChanges when starting above 0, or at 0 with no
                    // timesheet or a timesheet of zero duration. At 0 with a positive duration,
                    // dragging does nothing here; for example 0 to 2 on a 3-hour timesheet is
                    // handled on release instead.
                    if ((currentSeekBarValue == 0 && worker.timeSheet != null && worker.timeSheet!!.getTotalDuration(
                            true
                        ) <= 0) || currentSeekBarValue > 0)
                        handleProgressChanges(
                            fromUser,
                            currentSeekBarValue,
                            progressValue,
                            worker,
                            clockInStatus,
                            job
                        )
                    else {
                        if (currentSeekBarValue == 0 && worker.timeSheet == null) {
                            handleProgressChanges(
                                fromUser,
                                currentSeekBarValue,
                                progressValue,
                                worker,
                                clockInStatus,
                                job
                            )
                        } else if (currentSeekBarValue == 0 && worker.timeSheet != null && worker.timeSheet!!.getTotalDuration(
                                true
                            ) <= 0 && progressValue != 2
                        )
                            handleProgressChanges(
                                fromUser,
                                currentSeekBarValue,
                                progressValue,
                                worker,
                                clockInStatus,
                                job
                            )
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                // Handles only the case skipped above: the bar started at 0 with a timesheet of
                // positive duration. Releasing at 2 opens validation, releasing at 1 runs clock in
                // or out, and releasing at 0 or 3 does nothing.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    if (seekBar != null && currentSeekBarValue == 0 && worker.timeSheet != null && worker.timeSheet!!.getTotalDuration(
                            true
                        ) > 0
                    ) {
                        // The bar is disabled before the action so further drags are ignored until
                        // a re-render enables it.
                        if (seekBar.progress == 2) {
                            requireView().findViewById<SeekBar>(R.id.seekbar)
                                .setEnabled(false)

                            // A worker who is still clocked in is clocked out before the validate dialog opens
                            if (clockInStatus) {
                                triggerClockOut(mutableListOf(worker))
                                // The local active segment is closed and the validation sheet
                                // opened right away, without waiting for the clock-out response.
                                handleValidationAfterClockOut(worker, job)
                            } else {
                                triggerValidate(worker, job)
                            }
                        }
                        if (seekBar.progress == 1) {
                            requireView().findViewById<SeekBar>(R.id.seekbar)
                                .setEnabled(false)
                            triggerClockInClockOut(clockInStatus, worker)
                        }
                    }
                }
            })
    }

    /**
     * Acts only on user moves of exactly one step forward, or from 1 back to 0. For instance 0 to
     * 1 clocks in, 1 to 2 validates, 2 to 3 opens pay rate, and a jump from 0 to 2 is ignored.
     */
    private fun handleProgressChanges(
        fromUser: Boolean,
        currentSeekBarValue: Int,
        progressValue: Int,
        worker: Worker_Attendance,
        clockInStatus: Boolean,
        job: Jobs_Model
    ) {

        if (fromUser && progressValue - currentSeekBarValue == 1) {
            if (session.userTypeCurrentlyLoggedIn == AppConfig.worker && progressValue == 2
            ) {
                // setProgress from code reports fromUser false, so snapping a worker back to 1
                // does not run this method's actions again.
                requireView().findViewById<SeekBar>(R.id.seekbar)
                    .setProgress(1)
                Utils.toast(
                    context,
                    myActivity().getString(R.string.only_the_contractor_can_validate_timesheets)
                )
            } else {
                requireView().findViewById<SeekBar>(R.id.seekbar)
                    .setEnabled(false)
                triggerSeekBarActions(progressValue, clockInStatus, worker, job)
            }
        }

        // Dragging from clocked in back to 0 goes to triggerClockInClockOut, which clocks out when
        // clockInStatus is true.
        if (fromUser && currentSeekBarValue == 1 && progressValue == 0) {
            requireView().findViewById<SeekBar>(R.id.seekbar)
                .setEnabled(false)
            triggerClockInClockOut(clockInStatus, worker)
        }
    }

    /**
     * Maps the worker's state to a step with this precedence: bulk approved 3, validated 2, active
     * segment 1, otherwise 0. A timesheet that is validated and still has an active segment
     * therefore shows 2.
     */
    private fun setProgressValue(worker: Worker_Attendance) {
        val value = if (TimeSheetSharedOperations.isBulkApproved(worker.timeSheet))
            3
        else {
            if (TimeSheetSharedOperations.getValidatedStatus(worker))
                2
            else {
                if (worker.timeSheet != null && worker.timeSheet!!.activeTimeSheetSegment != null)
                    1
                else
                    0
            }
        }

        // Steps 0 and 1 swap the labels of the two clock positions; steps 2 and 3 leave them as
        // they were.
        if (value == 1) {
            requireView().findViewById<TextView>(R.id.clocked_out)
                .setText(myActivity().getString(R.string.clock_out))
            requireView().findViewById<TextView>(R.id.clock_in)
                .setText(myActivity().getString((R.string.clocked_in)))
        } else if (value == 0) {
            requireView().findViewById<TextView>(R.id.clock_in)
                .setText(myActivity().getString(R.string.clock_in))
            requireView().findViewById<TextView>(R.id.clocked_out)
                .setText(myActivity().getString(R.string.clocked_out))
        }

        if (value == 2) {
            requireView().findViewById<TextView>(R.id.validate)
                .setText(myActivity().getString(R.string.validated))
        }

        // The value is set now so currentSeekBarValue can read it, and again in a posted call so
        // it also holds once layout has run; both seek bars get the same step.
        requireView().findViewById<SeekBar>(R.id.seekbar).setProgress(value)
        requireView().findViewById<SeekBar>(R.id.seekbar).post {
            requireView().findViewById<SeekBar>(R.id.seekbar).setProgress(
                value
            )
        }
        requireView().findViewById<SeekBar>(R.id.seekbar_other).setProgress(value)
        requireView().findViewById<SeekBar>(R.id.seekbar_other).post {
            requireView().findViewById<SeekBar>(R.id.seekbar_other).setProgress(
                value
            )
        }

        setWidgetBackground(value, worker)

        // For a foreman, steps 2 and 3 relabel the rate and validate positions; other users keep
        // the texts already set.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
            if (value == 2) {
                val payRate = myActivity().getString(R.string.supervisor_rate)
                requireView().findViewById<TextView>(R.id.ratePay).text = payRate
                val validateVal = myActivity().getString(R.string.validated)
                requireView().findViewById<TextView>(R.id.validate).text = validateVal
            }

            if (value == 3) {
                val supervisorPaid = myActivity().getString(R.string.supervisor_rated)
                requireView().findViewById<TextView>(R.id.ratePay).text = supervisorPaid
                val validated = myActivity().getString(R.string.validated)
                requireView().findViewById<TextView>(R.id.validate).text = validated
            }
        }

    }

    /**
     * Shows the marker views for the steps open from the current value and sets the tick marks.
     * Step 0 shows the clock-in marker and, only when the timesheet has positive duration, the
     * validate marker; 1 shows clock-in and validate; 2 shows payment; 3 hides all three.
     */
    private fun setWidgetBackground(
        value: Int,
        worker: Worker_Attendance
    ) {
        if (value == 0) {
            requireView().findViewById<View>(R.id.clockInPossible).setBackgroundColor(
                ContextCompat.getColor(
                    myActivity(),
                    R.color.timesheet_progress_background
                )
            )
            requireView().findViewById<View>(R.id.clockInPossible).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.paymentPossible).visibility =
                View.INVISIBLE
            requireView().findViewById<View>(R.id.validatePossible).visibility =
                View.INVISIBLE
            if (worker.timeSheet != null && worker.timeSheet!!.getTotalDuration(true) > 0) {
                requireView().findViewById<View>(R.id.validatePossible).setBackgroundColor(
                    ContextCompat.getColor(
                        myActivity(),
                        R.color.timesheet_progress_background
                    )
                )
                requireView().findViewById<View>(R.id.validatePossible).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.validatePossible).visibility =
                    View.INVISIBLE
            }
        }

        if (value == 1) {
            requireView().findViewById<View>(R.id.validatePossible).setBackgroundColor(
                ContextCompat.getColor(
                    myActivity(),
                    R.color.timesheet_progress_background
                )
            )
            requireView().findViewById<View>(R.id.clockInPossible).setBackgroundColor(
                ContextCompat.getColor(
                    myActivity(),
                    R.color.timesheet_progress_background
                )
            )
            requireView().findViewById<View>(R.id.validatePossible).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.paymentPossible).visibility =
                View.INVISIBLE
            requireView().findViewById<View>(R.id.clockInPossible).visibility =
                View.VISIBLE
        }

        if (value == 2) {
            requireView().findViewById<View>(R.id.paymentPossible).setBackgroundColor(
                ContextCompat.getColor(
                    myActivity(),
                    R.color.timesheet_progress_background
                )
            )
            requireView().findViewById<View>(R.id.paymentPossible).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.validatePossible).visibility =
                View.INVISIBLE
            requireView().findViewById<View>(R.id.clockInPossible).visibility =
                View.INVISIBLE
        }

        if (value == 3) {
            requireView().findViewById<View>(R.id.validatePossible).visibility =
                View.INVISIBLE
            requireView().findViewById<View>(R.id.clockInPossible).visibility =
                View.INVISIBLE
            requireView().findViewById<View>(R.id.paymentPossible).visibility =
                View.INVISIBLE
        }

        // Each case sets only some tick marks, so ticks not named keep the visibility of an
        // earlier render; clock_in_tickmark, for example, is hidden only at step 2 and never shown
        // here.
        when (value) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.ratePayTickmark).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.validate_tickmark).visibility =
                    View.GONE
                if (worker.timeSheet != null && worker.timeSheet!!.getTotalDuration(true) > 0) {
                    requireView().findViewById<ImageView>(R.id.validate_tickmark).visibility =
                        View.VISIBLE
                }
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.clocked_out_tickmark).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ratePayTickmark).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.validate_tickmark).visibility =
                    View.VISIBLE

            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.clocked_out_tickmark).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.clock_in_tickmark).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.ratePayTickmark).visibility =
                    View.VISIBLE
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.clocked_out_tickmark).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.validate_tickmark).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.ratePayTickmark).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Runs the action for the step the user reached: 1 clock in or out, 2 validate, 3 pay rate;
     * any other value does nothing.
     */
    private fun triggerSeekBarActions(
        position: Int,
        clockInStatus: Boolean,
        worker: Worker_Attendance,
        job: Jobs_Model
    ) {
        when (position) {
            1 -> triggerClockInClockOut(clockInStatus, worker)
            2 -> triggerValidate(worker, job)
            3 -> triggerPayRate(job)
            else -> {
                Utils.doNothing()
            }
        }
    }

    /**
     * Wraps the one worker in a selection list so the shared group bottom sheet can be used with a
     * size of 1.
     */
    private fun triggerValidate(
        worker: Worker_Attendance,
        job: Jobs_Model
    ) {
        val selection: MutableList<Worker_Attendance> = mutableListOf(
            worker
        )
        val selectionSize = selection.size
        showGroupEditBottomSheet(selectionSize, selection, job)
    }

    /**
     * Does nothing unless today's timesheet has an active segment; otherwise it closes that
     * segment locally with the current time and opens the validation sheet for this worker.
     */
    private fun handleValidationAfterClockOut(
        worker: Worker_Attendance,
        job: Jobs_Model
    ) {
        if (worker.timeSheet != null) {
            val activeTimeSheetSegment =
                worker.timeSheet!!.activeTimeSheetSegment
            if (activeTimeSheetSegment != null) {
                activeTimeSheetSegment.clockOutDateTime = Calendar.getInstance().time
                worker.timeSheet!!.updateActiveSegment(activeTimeSheetSegment)

                val selection = mutableListOf(worker)
                val selectionSize = selection.size
                showGroupEditBottomSheet(selectionSize, selection, job)
            }
        }
    }

    /**
     * Opens RatePayActivity for this fragment's worker only, with the rate mode set to
     * individually; userID must be non-null.
     */
    private fun triggerPayRate(job: Jobs_Model) {
        val workerIds: MutableList<String> = ArrayList()
        workerIds.add("" + userID!!.`val`())
        goTo(
            RatePayActivity::class.java,
            map = mapOf(
                ExtrasTag.job_id.name to job.id?.`val`(),
                ExtrasTag.business_id.name to job.businessId?.`val`(),
                ExtrasTag.rate.name to "individually",
                ExtrasTag.worker.name to workerIds.toTypedArray()
            )
        )
    }

    /**
     * Collects every segment ID of the given timesheets into zombies, takes the date from the
     * first timesheet, then opens the resolution dialog. For example timesheets with segments [a,
     * b] and [c] give [a, b, c]; an empty argument throws at workers[0].
     */
    private fun triggerResolveZombies(workers: MutableList<TimeSheet>) {
        if (zombies.isNotEmpty()) {
            zombies.clear()
        }
        zombies.addAll(
            workers.map { it.getSegmentIds() }.flatMap { it.map { ts -> ts } })
        calendar.time = workers[0].date
        showSetTimeDialog()
    }

    /**
     * Uses the fragment's job field, not a parameter, so job must already be set.
     */
    private fun triggerClockOut(workers: MutableList<Worker_Attendance>) {
        handleClockOut(job!!, *workers.toTypedArray())
    }

    private fun triggerClockIn(workers: MutableList<Worker_Attendance>) {
        clockIn(workers, job!!)
    }

    /**
     * Clocks out when the worker is clocked in. Otherwise it clocks in only when
     * checkPastTimeSheetsValidationStatus passes; if not, it starts a refetch and shows a long
     * toast listing the dates of unvalidated timesheets from the worker data already loaded.
     */
    private fun triggerClockInClockOut(
        clockInStatus: Boolean,
        worker: Worker_Attendance
    ) {
        if (clockInStatus)
            triggerClockOut(mutableListOf(worker))
        else {
            if (TimeSheetSharedOperations.checkPastTimeSheetsValidationStatus(worker, userID!!))
                triggerClockIn(mutableListOf(worker))
            else {
                // The refetch re-renders and re-enables the seek bar that the caller disabled
                // before this call.
                fetchWorkerJobTimeSheets(job!!, userID!!)
                val unvalidatedDates: String =
                    TimeSheetUtils.getDatesOfUnvalidatedTimeSheets(
                        TimeSheetUtils.getWorkerPastTimeSheetSegment(
                            mutableListOf(worker)
                        ), context
                    )
                Utils.toast(
                    context,
                    myActivity().getString(
                        R.string.previous_timesheets_not_validated_args,
                        unvalidatedDates
                    ),
                    Toast.LENGTH_LONG
                )
            }
        }
    }

    /**
     * Both figures use the %.3f pattern, so 7.5 hours reads as 7.500 Hours; the first is all hours
     * worked, the second the validated hours.
     */
    private fun setHoursWorked(workerTS: MutableList<TimeSheet>) {
        requireView().findViewById<PhotoItemUniform>(R.id.clockedTime).setName(
            AppConfig.format(
                "%.3f Hours",
                TimeSheetSharedOperations.getTotalHoursWorkerdSofar(workerTS)
            )
        )

        requireView().findViewById<PhotoItemUniform>(R.id.validatedTime).setName(
            AppConfig.format(
                "%.3f Hours",
                TimeSheetSharedOperations.getTotalHoursValidatedSofar(workerTS)
            )
        )
    }

    /**
     * Prices each finished timesheet into a total and an approved amount, then shows balance and
     * status. Timesheets with no segments or with an active segment are skipped. Hours to pay
     * start from the first segment's validatedHours, or all segments' duration when that is null,
     * minus the hours already paid, capped by the job's maximum for those segments.
     */
    private fun setPaymentStatus(
        selectedTimeSheets: List<TimeSheet>,
        job: Jobs_Model
    ) {
        var secureTotalAmountForWork = Utils.getCurrencyQuantity(session)
        var secureAmountPaidThusFar = Utils.getCurrencyQuantity(session)
        var secureAmountBalanceToBePaid = Utils.getCurrencyQuantity(session)

        selectedTimeSheets.forEach { timeSheet ->
            if (timeSheet.timeSheetSegments.isNotEmpty() && timeSheet.activeTimeSheetSegment == null) {

                val totalHoursWorkerdSofar: Double =
                    timeSheet.totalDurationForPaidSegments

                var finalHoursWorkedOKToBeValidated: Double =
                    timeSheet.totalDurationForAllSegments

                if (timeSheet.timeSheetSegments[0].validatedHours != null)
                    finalHoursWorkedOKToBeValidated =
                        timeSheet.timeSheetSegments[0].validatedHours.toDouble()

                // hours_per_day is dereferenced with !!, so a job without it throws here for the
                // first priced timesheet.
                val currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double =
                    TimeSheetSharedOperations.getMaxHoursAllowedPerJobFromTimeSegments(
                        timeSheet.timeSheetSegments,
                        job.hours_per_day!!
                    )

                // Worked example: final 12, paid 2, max 8 gives 10, above 8, so 8 minus 2 is 6.
                // Final 20, paid 10, max 8 gives 10, above 8, and since 8 is below 10 the result
                // is 8.
                var currentValidatedHours =
                    finalHoursWorkedOKToBeValidated - totalHoursWorkerdSofar
                if (currentValidatedHours > currentJobMaxHoursAllowedForPeriodOfTimeSegments) {
                    currentValidatedHours =
                        if (currentJobMaxHoursAllowedForPeriodOfTimeSegments < totalHoursWorkerdSofar)
                            currentJobMaxHoursAllowedForPeriodOfTimeSegments
                        else
                            currentJobMaxHoursAllowedForPeriodOfTimeSegments - totalHoursWorkerdSofar
                } else {
                    // Below the cap: with no earlier validation the whole duration is used; with a
                    // validation lower than the hours paid, the validated figure is used. For
                    // example validated 4, paid 6, max 8 gives 4 instead of -2.
                    if (timeSheet.timeSheetSegments[0].validatedHours == null)//means no previous validation
                    {
                        currentValidatedHours = timeSheet.getTotalDuration(true)
                    } else if (finalHoursWorkedOKToBeValidated < totalHoursWorkerdSofar)//means now was validated less that previous val
                    {
                        currentValidatedHours = finalHoursWorkedOKToBeValidated
                    }
                }

                var currencyOfInitialHoursWorked = CurrencyQuantity(
                    Utils.BD_ZERO,
                    session.currentUserCurrency
                )

                val currencyOfInitialValidatedHours: CurrencyQuantity

                // Pay depends on the scheme: hourly rate, hours per day, lump-sum amount, and lots
                // delivered from the first segment times the rate per lot.
                currencyOfInitialHoursWorked = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                    job.paymentRatePerHourQuantity,
                    currentValidatedHours,
                    job.payment_scheme,
                    job.hours_per_day,
                    job.lumpsum_amount_quantity,
                    TimeSheetSharedOperations.getWorkerNumberOfLotsDelivered(
                        timeSheet.timeSheetSegments[0].numberOfLotsDelivered
                    ),
                    job.ratePerLotQuantity
                )

                if (job.payment_scheme == PaymentScheme.lumpsum) {
                    if (timeSheet.lumpusmPaymentForCompletedStatus)//a lumpsum not set to completed status gets no amount allocated
                        currencyOfInitialHoursWorked =
                            currencyOfInitialHoursWorked
                    else//not set to completed status
                        currencyOfInitialHoursWorked = CurrencyQuantity(
                            Utils.BD_ZERO,
                            session.currentUserCurrency
                        )
                }

                // The paid amount is counted only when the first segment is approved, and uses
                // getHoursPaidHours instead of currentValidatedHours.
                if (timeSheet.timeSheetSegments[0].isApproved) {
                    currencyOfInitialValidatedHours = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                        job.paymentRatePerHourQuantity,
                        TimeSheetSharedOperations.getHoursPaidHours(
                            totalHoursWorkerdSofar,
                            currentJobMaxHoursAllowedForPeriodOfTimeSegments,
                            timeSheet
                        ),
                        job.payment_scheme,
                        job.hours_per_day,
                        job.lumpsum_amount_quantity,
                        TimeSheetSharedOperations.getWorkerNumberOfLotsDelivered(
                            timeSheet.timeSheetSegments[0].numberOfLotsDelivered
                        ),
                        job.ratePerLotQuantity
                    )
                } else {
                    currencyOfInitialValidatedHours = CurrencyQuantity(
                        Utils.BD_ZERO,
                        session.currentUserCurrency
                    )
                }

                secureTotalAmountForWork = Utils.add(
                    secureTotalAmountForWork,
                    currencyOfInitialHoursWorked
                )
                secureAmountPaidThusFar = Utils.add(
                    secureAmountPaidThusFar,
                    currencyOfInitialValidatedHours
                )
                // Adds the pay for the final hours, capped at the maximum, to a running balance
                // kept for each timesheet.
                secureAmountBalanceToBePaid = Utils.add(
                    secureAmountBalanceToBePaid,
                    getCurrencyForWorkedOutPut(
                        finalHoursWorkedOKToBeValidated,
                        currentJobMaxHoursAllowedForPeriodOfTimeSegments,
                        job,
                        timeSheet
                    )
                )
            }
        }

        totalAmountForWork = secureTotalAmountForWork

        amountPaidThusFar = secureAmountPaidThusFar

        // A paid total at or below zero is replaced by a fresh zero, so a paid sum of -5 shows as
        // 0 and the balance equals the full total.
        if (secureAmountPaidThusFar.LTE0()) {
            amountPaidThusFar = Utils.getCurrencyQuantity(session)
        }

        amountBalanceToBePaid =
            Utils.subtract(secureTotalAmountForWork, amountPaidThusFar)

        // The pending figure shows zero whenever the balance is zero or less. Example 1: total
        // 100, paid 60 shows 40. Example 2: total 100, paid 110 shows 0.
        requireView().findViewById<PhotoItemUniform>(R.id.pendingPayment).setName(
            CurrencyQuantity.prettyString(
                if (amountBalanceToBePaid.LTE0())
                    CurrencyQuantity(
                        Utils.BD_ZERO,
                        session.currentUserCurrency
                    )
                else
                    amountBalanceToBePaid
            )
        )
        // The status line shows paid against total, both pretty-printed.
        requireView().findViewById<TextView>(R.id.payment_status).text =
            myActivity().getString(
                R.string.total_amount_paid_value_args,
                CurrencyQuantity.prettyString(amountPaidThusFar),
                CurrencyQuantity.prettyString(secureTotalAmountForWork)
            )
    }

    /**
     * Caps the hours at the allowed maximum before pricing: 10 hours with a maximum of 8 are
     * priced as 8, while 6 hours stay 6. A lump-sum timesheet not marked completed returns zero.
     */
    private fun getCurrencyForWorkedOutPut(
        currentHours: Double,
        currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double,
        job: Jobs_Model,
        timeSheet: TimeSheet
    ): CurrencyQuantity {

        val currentValidatedHours: Double =
            if (currentHours > currentJobMaxHoursAllowedForPeriodOfTimeSegments)
                currentJobMaxHoursAllowedForPeriodOfTimeSegments
            else
                currentHours

        var currencyAmount = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
            job.paymentRatePerHourQuantity,
            currentValidatedHours,
            job.payment_scheme,
            job.hours_per_day,
            job.lumpsum_amount_quantity,
            TimeSheetSharedOperations.getWorkerNumberOfLotsDelivered(
                timeSheet.timeSheetSegments[0].numberOfLotsDelivered
            ),
            job.ratePerLotQuantity
        )

        if (job.payment_scheme == PaymentScheme.lumpsum) {
            if (!timeSheet.lumpusmPaymentForCompletedStatus)//a lumpsum not set to completed status gets no amount allocated
                currencyAmount = Utils.getCurrencyQuantity(session)
        }

        return currencyAmount
    }

    /**
     * Opens the zombie bottom sheet with two actions: pick a clock-out time, or clock out the
     * collected segments with the calendar's current time.
     */
    private fun showSetTimeDialog() {
        bottomSheetZombieResolution = BottomSheetZombieResolution
            .Companion.newInstance(
                object : ZombieResolutionInterface {
                    override fun setClockOutTime() {
                        // A new picker is built on every request, so it always starts at its
                        // default rather than at the last picked time.
                        initTimePicker()
                        if (timePickerDialog != null)
                            timePickerDialog!!.show()
                    }

                    override fun clockOutTimeSheet() {
                        bottomSheetZombieResolution.dismiss()
                        clockOutZombies(zombies)
                    }
                })
        bottomSheetZombieResolution.show(childFragmentManager, "pin_request")
    }

    /**
     * The picker starts at 17:00 in 12-hour mode. Only hour and minute of the shared calendar
     * change, so the date set by triggerResolveZombies stays. Minutes under 10 get a leading zero,
     * for instance 9 and 5 read 9:05; hours are not padded.
     */
    private fun initTimePicker() {
        timePickerDialog = TimePickerDialog(myActivity(),
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                val minuteString = if (minute < 10) "0$minute" else minute.toString()

                calendar[Calendar.HOUR_OF_DAY] = hourOfDay
                calendar[Calendar.MINUTE] = minute
                clocks = calendar.timeInMillis
                clockOutDate = calendar.time

                bottomSheetZombieResolution.changeSelectedTime(
                    hourOfDay.toString() + ":" + minuteString,
                    calendar.time
                )
                Log.e("SET TIME", calendar.time.toString())
            }, 17, 0, false)
    }


    /**
     * Clock-in is sent only when location is on; otherwise the settings prompt opens and no
     * request is made.
     */
    fun clockIn(
        selection: MutableList<Worker_Attendance>,
        job: Jobs_Model
    ) {
        if (isLocationEnabled()!!) {
            handleClockIn(job, *selection.toTypedArray())
        } else {
            displayPromptForEnablingGPS()
        }
    }

    /**
     * The observer is bound to the view lifecycle, so it stops with the view; each non-null list
     * is added to pieceworkUnits.
     */
    private fun observePieceworkUnits() {
        jobTimeSheetViewModel.pieceWorkList.observe(
            viewLifecycleOwner, Observer { pieces ->
                pieces?.let {
                    pieceworkUnits.addAll(it)
                }
            }
        )
    }

    /**
     * The old countdown is cancelled before a new one starts, so resuming repeatedly never leaves
     * two running.
     */
    private fun runnableHandlingRefreshing() {
        runnableCounter?.cancel()
        runnableCounter = RunnableHandlingRefreshing1(
            this, 1000, 360000000L, 1000
        )
            .start()
    }

    /**
     * The countdown runs only between onResume and onPause, and onDestroy cancels it once more.
     */
    override fun onResume() {
        super.onResume()
        runnableHandlingRefreshing()
    }

    override fun onPause() {
        super.onPause()
        runnableCounter?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        runnableCounter?.cancel()
    }

    /**
     * findViewById returns null when the layout has no loader, so the null check skips the change
     * in that case.
     */
    private fun showLoader() {
        if (requireView().findViewById<LoadingView>(R.id.loader) != null) {
            requireView().findViewById<LoadingView>(R.id.loader).visibility = View.VISIBLE
        }
    }

    private fun hideLoader() {
        if (requireView().findViewById<LoadingView>(R.id.loader) != null) {
            requireView().findViewById<LoadingView>(R.id.loader).visibility = View.GONE
        }
    }

    /**
     * From Android 9 the LocationManager flag is used; on older versions the secure LOCATION_MODE
     * setting is read, defaulting to off when it is unset, and any mode other than off counts as
     * enabled.
     */
    private fun isLocationEnabled(): Boolean? {
        var locationMode = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val manager = myActivity().getSystemService(LocationManager::class.java)
            locationMode = manager.isLocationEnabled
        } else {
            val mode = Settings.Secure.getInt(
                myActivity().contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            )
            locationMode = mode != Settings.Secure.LOCATION_MODE_OFF
        }
        return locationMode
    }

    /**
     * The positive button opens the system location settings and dismisses the dialog; the
     * negative button uses CancelGpsPromptClickListener.
     */
    private fun displayPromptForEnablingGPS() {
        val builder = AlertDialog.Builder(myActivity())
        builder.setMessage(myActivity().getString(R.string.enable_location))

            .setPositiveButton(myActivity().getString(R.string.okay),
                DialogInterface.OnClickListener { d, id ->
                    myActivity().startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    d.dismiss()
                })
            .setNegativeButton(
                myActivity().getString(R.string.cancel),
                CancelGpsPromptClickListener
            )
        builder.create().show()
    }

    /**
     * Returns the attendance user IDs in the same order as the input, duplicates included.
     */
    private fun getWorkerIds(JA: List<Worker_Attendance>): MutableList<ID.User> {
        val workerID = mutableListOf<ID.User>()
        for (i in JA) {
            workerID.add(i.user_id)
        }
        return workerID
    }

    /**
     * Puts the raw value of each ID into the array, in input order, for multi-worker request
     * bodies.
     */
    private fun toJSONArray(workerIds: List<ID.User>): JSONArray {
        val JA = JSONArray()
        for (i in workerIds) {
            Utils.jaAdd(JA, i.`val`())
        }
        return JA
    }

    /**
     * Sets job.workerAttendanceList to the selection before creating the sheet, so the job handed
     * over carries exactly the selected workers until the next fetch replaces it. Cancel
     * refetches; confirm goes to triggerValidation with the chosen value and the edited flag.
     */
    private fun showGroupEditBottomSheet(
        selectionSize: Int,
        selection: MutableList<Worker_Attendance>,
        job: Jobs_Model
    ) {
        job.workerAttendanceList = selection
        bottomSheetValidation = BottomSheetValidateTimeSheet.newInstance(
            job,
            selectionSize,
            pieceworkUnits,
            object : BottomSheetValidateTimeSheet.ValidatedTimeListener {
                override fun onValidatedTimeCancelled() {

                    fetchWorkerJobTimeSheets(job, userID!!)
                }

                override fun onValidatedTimeConfirmed(
                    validated: String,
                    edited: Boolean
                ) {

                    triggerValidation(
                        validated,
                        edited,
                        selection,
                        job
                    )
                }
            })
        bottomSheetValidation!!.show(childFragmentManager, "group_edit")
    }

    /**
     * The sheet is dismissed and released first; dismissAllowingStateLoss does not throw when the
     * activity state is already saved. Workers without a timesheet are skipped, and each other
     * worker gets its own validation call.
     */
    private fun triggerValidation(
        validated: String,
        edited: Boolean,
        selection: MutableList<Worker_Attendance>,
        job: Jobs_Model
    ) {
        bottomSheetValidation!!.dismissAllowingStateLoss()
        bottomSheetValidation = null
        val timeSheets: MutableList<TimeSheet> = ArrayList()

        for (worker in selection) {
            if (timeSheets.isNotEmpty()) timeSheets.clear()
            if (worker.timeSheet != null) {
                timeSheets.add(worker.timeSheet!!)
                invokeValidation(validated, edited, worker, job)
            }
        }
    }

    /**
     * Lump-sum jobs and edited values are first written to each segment and validated after the
     * edit succeeds; unedited values for other schemes are validated directly. The same string
     * serves as both lots delivered and validated hours.
     */
    private fun invokeValidation(
        validated: String,
        edited: Boolean,
        worker: Worker_Attendance,
        job: Jobs_Model
    ) {

        when {
            job.payment_scheme == PaymentScheme.lumpsum -> //Edit first, then approve
                triggerEditWorkerTimeSheets(
                    job,
                    worker,
                    worker.timeSheet!!,
                    validated,
                    validated
                )
            edited -> //Edit first, then approve
                triggerEditWorkerTimeSheets(
                    job,
                    worker,
                    worker.timeSheet!!,
                    validated,
                    validated
                )
            else -> triggerValidateWorkerTimeSheets(
                job,
                worker,
                worker.timeSheet!!
            )
        }
    }

    /**
     * True when the chosen status equals the in-progress string, ignoring case.
     */
    private fun checkLumpsumStatusInProgress(selectedStatus: String): Boolean {
        return if (selectedStatus.equals(
                myActivity().getString(R.string.job_application_status_in_progress_upper),
                true
            )
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Sends one edit per segment; each successful edit response validates every segment of the
     * worker's timesheet, so two segments lead to two edit responses that each send two validate
     * requests.
     */
    private fun triggerEditWorkerTimeSheets(
        job: Jobs_Model,
        workerAttendance: Worker_Attendance,
        timeSheets: TimeSheet,
        numberOfLotsDelivered: String,
        validatedHours: String
    ) {
        for (i in 0 until timeSheets.timeSheetSegments.size) {
            editWorkerTimeSheets(
                job,
                workerAttendance,
                timeSheets.timeSheetSegments[i].id,
                numberOfLotsDelivered,
                validatedHours
            )
        }
    }

    /**
     * The body field depends on the scheme: piecework sends the lots count, lump sum a status from
     * determineLumpsumStatusEdited, any other scheme validated hours. For piecework and hourly
     * schemes the string must hold a whole number, since it is converted with toInt.
     */
    private fun editWorkerTimeSheets(
        job: Jobs_Model,
        workerAttendance: Worker_Attendance,
        timesheetID: ID.Timesheet?,
        numberOfLotsDelivered: String,
        validatedHours: String
    ) {
        if (timesheetID != null) {
            val url = AppConfig.TIMESHEETS_URL() + "/" + timesheetID
            val jsonObject = JSONObject()
            try {
                when {
                    job.payment_scheme == PaymentScheme.piecework -> jsonObject.put("number_of_lots_delivered", numberOfLotsDelivered.toInt())
                    job.payment_scheme == PaymentScheme.lumpsum -> jsonObject.put(
                        "lumpsum_work_completion_status",
                        TimeSheetUtils.determineLumpsumStatusEdited(validatedHours)
                    )
                    else -> jsonObject.put("validated_hours", validatedHours.toInt())
                }
            } catch (e: JSONException) {
                ExceptionHandler.handleAndContinue(e, this, url, jsonObject)
            }

            Utils.LogI("BODY", jsonObject)

            val req = EditWorkerTimeSheetsEditJsonObjReq1(
                this,
                url, jsonObject,
                job, validatedHours, workerAttendance,
                7, url, jsonObject,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        var res: JSONObject? = null
                        var statusCode: Int? = null
                        try {
                            Utils.LogI("RESPONSE", response)
                            res = JSONObject(response.toString())
                            statusCode = Utils.getStatusCode(res)
                            // getString throws when the reply has no message; the catch below
                            // reports it and no follow-up request is sent.
                            val message = res.getString("message")
                            Utils.toast(context, message, Toast.LENGTH_SHORT)
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                    response,
                                    AppController.getAppContext()
                                )
                            ) {
                                if (job.payment_scheme == PaymentScheme.lumpsum && validatedHours.equals(
                                        myActivity().getString(R.string.job_application_status_in_progress_upper),
                                        true
                                    )
                                ) {
                                    //A lumpsum job still in progress is not validated, only refetched
                                    fetchWorkerJobTimeSheets(job, userID!!)
                                } else {
                                    // Validation reads the worker's timesheet again, so it must
                                    // still be set when the response arrives.
                                    triggerValidateWorkerTimeSheets(
                                        job, workerAttendance,
                                        workerAttendance.timeSheet!!
                                    )
                                }
                            } else {
                                Utils.toast(
                                    myActivity(),
                                    response.getString("message")
                                )
                            }
                        } catch (th: Exception) {
                            ExceptionHandler.handleAndContinue(
                                th,
                                this@SingleJobWorkerViewTimeSheetFragment,
                                url, jsonObject, response, res, statusCode
                            )
                        }
                    }
                }, EditWorkerTimeSheetsEditJsonObjReq3
            )

            req.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            // Queued under a named tag, unlike the validate request below.
            AppController.getInstance().addToRequestQueue(req, "patch workers time sheet")
        } else {
            Utils.LogW("Missing ID in editWorkerTimeSheets")
        }
    }

    /**
     * Sends one validate request per segment, and each success refetches, so a timesheet with
     * three segments causes three refetches.
     */
    private fun triggerValidateWorkerTimeSheets(
        job: Jobs_Model,
        workerAttendance: Worker_Attendance,
        timeSheets: TimeSheet
    ) {
        for (i in 0 until timeSheets.timeSheetSegments.size) {
            approveTimeSheetSegments(job, workerAttendance, timeSheets.timeSheetSegments[i].id)
        }
    }

    private fun approveTimeSheetSegments(
        job: Jobs_Model,
        workerAttendance: Worker_Attendance,
        timesheetID: ID.Timesheet?
    ) {
        if (timesheetID != null) {
            // Each segment is validated on its own URL under the timesheets endpoint, with
            // is_validated set to true.
            val url =
                AppConfig.TIMESHEETS_URL() + "/" + timesheetID + "/validate"
            val jsonObject: JSONObject = JSONObject()
            try {
                jsonObject.put("is_validated", true)
            } catch (e: JSONException) {
                ExceptionHandler.handleAndContinue(e, this, url, jsonObject)
            }

            Utils.LogI("BODY", jsonObject)

            val req = ApproveTimeSheetSegmentsJsonObjReq1(
                this,
                url, jsonObject,
                job,
                2, url, false, null, false,
                null, jsonObject,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        var res: JSONObject? = null
                        var statusCode: Int? = null
                        try {
                            Utils.LogI("RESPONSE", response)
                            res = JSONObject(response.toString())
                            statusCode = Utils.getStatusCode(res)
                            val message = res.getString("message")
                            Utils.toast(context, message, Toast.LENGTH_SHORT)
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                    response,
                                    AppController.getAppContext()
                                )
                            ) {
                                fetchWorkerJobTimeSheets(job, userID!!)
                            } else {
                                Utils.toast(
                                    myActivity(),
                                    response.getString("message")
                                )
                            }
                        } catch (e: Exception) {
                            ExceptionHandler.handleAndContinue(
                                e,
                                this@SingleJobWorkerViewTimeSheetFragment,
                                url, jsonObject, response, res, statusCode
                            )
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        ExceptionHandler.handleAndContinue(
                            error,
                            this@SingleJobWorkerViewTimeSheetFragment, url, jsonObject
                        )
                        Utils.toast(
                            context,
                            AppController.getAppContext().getString(R.string.error_encountered_please_try_again)
                        )
                    }
                })

            req.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            AppController.getInstance().addToRequestQueue(req)
        } else {
            Utils.LogW("No ID found in approveTimesheetSegments")
        }
    }

    /**
     * Builds a clock-in body with job_id, user_id as a single value for one worker or a JSON array
     * for several, and the last known location from the session, then queues it behind a progress
     * dialog. An empty worker list returns before any dialog shows.
     */
    private fun handleClockIn(job: Jobs_Model, vararg clockIns: Worker_Attendance) {
        val url = AppConfig.TIMESHEETS_URL()
        val jsonObject = JSONObject()
        val workerIds = getWorkerIds(clockIns.toList())
        if (clockIns.isEmpty()) return
        val userIDS = mutableListOf<ID.User>()
        for (wk in workerIds) userIDS.add(wk)
        try {
            jsonObject.put("job_id", job.id)
            if (clockIns.size > 1) jsonObject.put(
                "user_id",
                toJSONArray(userIDS)
            ) else jsonObject.put("user_id", clockIns[0].user_id)

            session.addUserLastKnownLocation(jsonObject, "latitude", "longitude")

        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(
                e, this, clockIns, url, jsonObject, workerIds
            )
        }
        // Every response path hides this dialog again: success, failure message and network error.
        showProgress(getString(R.string.clocking_worker_in___))
        val req: Request<*> = HandleClockInJsonObjReq1(
            this, url, jsonObject, job,
            workerIds, 1, url, jsonObject,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    try {
                        Utils.LogI("RESPONSE", response)
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                            )
                        ) {
                            hideProgress()
                            Utils.toast(
                                myActivity(), myActivity().getString(R.string.successfully_clocked_in)
                            )

                            onClockedInSuccess(job, *workerIds.toTypedArray())
                        } else {
                            hideProgress()
                            Utils.toast(
                                myActivity(),
                                response.optString(
                                    "message",
                                    AppController.getAppContext().getString(R.string.error_encountered_please_try_again)
                                )
                            )
                        }
                    } catch (e: Exception) {
                        // A failure while handling the reply is rethrown as a runtime exception
                        // instead of being reported and skipped as in the other handlers.
                        throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response))
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    hideProgress()
                    ExceptionHandler.handleAndContinue(
                        error,
                        this@SingleJobWorkerViewTimeSheetFragment, url, jsonObject
                    )
                    Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
                }
            }
        )
        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(req, "clock_in")
    }

    /**
     * Same request shape as clock-in, without location fields, posted to the clockout URL; on
     * success onClockedOutSuccess updates local data and refetches.
     */
    private fun handleClockOut(
        jobsModel: Jobs_Model,
        vararg clockOuts: Worker_Attendance
    ) {
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val jsonObject = JSONObject()
        val workerIds = getWorkerIds(clockOuts.toList())
        if (clockOuts.isEmpty()) return
        val userIDS = mutableListOf<ID.User>()
        for (wk in workerIds) userIDS.add(wk)
        try {
            jsonObject.put("job_id", jobsModel.id)
            if (clockOuts.size > 1)
                jsonObject.put(
                    "user_id",
                    toJSONArray(userIDS)
                )
            else jsonObject.put(
                "user_id", clockOuts[0].user_id
            )

        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(
                e,
                this,
                jobsModel,
                clockOuts,
                url,
                jsonObject,
                workerIds,
                userIDS
            )
        }
        showProgress(getString(R.string.clocking_worker_out___))
        val req: Request<*> = HandleClockOutJsonObjReq1(
            this, url, jsonObject, jobsModel,
            workerIds, clockOuts, userIDS, 2, url, jsonObject,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    var res: JSONObject? = null
                    var statusCode: Int? = null
                    try {
                        Utils.LogI("RESPONSE", response)
                        res = JSONObject(response.toString())
                        statusCode = Utils.getStatusCode(res)
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                            )
                        ) {
                            hideProgress()
                            Utils.toast(
                                myActivity(), myActivity().getString(R.string.successfully_clocked_out)
                            )
                            onClockedOutSuccess(jobsModel, *workerIds.toTypedArray())
                        } else {
                            hideProgress()
                            Utils.toast(
                                myActivity(),
                                response.optString(
                                    "message",
                                    AppController.getAppContext().getString(R.string.error_encountered_please_try_again)
                                )
                            )
                        }
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(
                            e, this@SingleJobWorkerViewTimeSheetFragment,
                            jobsModel, clockOuts, url, jsonObject,
                            response, workerIds, userIDS, res, statusCode
                        )
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    hideProgress()
                    ExceptionHandler.handleAndContinue(
                        error, this@SingleJobWorkerViewTimeSheetFragment,
                        jobsModel, clockOuts, url, jsonObject, workerIds, userIDS
                    )
                    Utils.toast(
                        context,
                        AppController.getAppContext().getString(R.string.error_encountered_please_try_again)
                    )
                }
            })
        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(req)
    }

    /**
     * Gives the first attendance a new local timesheet with one segment clocked in now, copies it
     * to any job in jobList with the same ID, then refetches, which replaces the local data with
     * the server's. Only JSONException is caught here.
     */
    private fun onClockedInSuccess(job: Jobs_Model, vararg workerIDs: ID.User) {
        try {
            val selectedJobWorkerAttendance: MutableList<Worker_Attendance> = ArrayList()
            var workerAttendance: Worker_Attendance =
                job.workerAttendanceList!![0]
            val timeSheet =
                TimeSheet(workerAttendance.user_id, Date())

            val segment = TimeSheetSegment()
            val cal: Calendar = Calendar.getInstance()
            segment.clockInDateTime = cal.time
            timeSheet.timeSheetSegments = listOf(segment)
            workerAttendance.timeSheet = timeSheet
            selectedJobWorkerAttendance.add(workerAttendance)

            var internableJobFound: Jobs_Model? = null

            for (i in jobList)
                if (ID.Job.`is`(i.id, job.id)) {
                    internableJobFound = i
                    break
                }

            internableJobFound?.workerAttendanceList = selectedJobWorkerAttendance

            fetchWorkerJobTimeSheets(job, userID!!)

        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(
                e, this, job, workerIDs
            )
        }
    }

    /**
     * Closes the first attendance's active segment locally with the current time and copies it to
     * any matching job in jobList; with no timesheet or no active segment nothing is changed. The
     * validation reminder is shown and a refetch is sent in every case.
     */
    private fun onClockedOutSuccess(job: Jobs_Model, vararg workerIDs: ID.User) {
        val selectedJobWorkerAttendance: MutableList<Worker_Attendance> =
            ArrayList()
        var workerAttendance: Worker_Attendance =
            job.workerAttendanceList!![0]
        var activeSegment: TimeSheetSegment? = null
        if (workerAttendance.timeSheet != null) {
            activeSegment = workerAttendance.timeSheet!!
                .activeTimeSheetSegment

            if (activeSegment != null) {
                activeSegment.clockOutDateTime = Calendar.getInstance().time
                //Close the active segment with the clock out time

                workerAttendance.timeSheet!!.updateActiveSegment(activeSegment)
                selectedJobWorkerAttendance.add(workerAttendance)

                var internableJobFound: Jobs_Model? = null

                for (i in jobList)
                    if (ID.Job.`is`(i.id, job.id)) {
                        internableJobFound = i
                        break
                    }

                internableJobFound?.workerAttendanceList =
                    selectedJobWorkerAttendance
            } else {
                Utils.doNothing() //Means clock without even clocking in
            }
        } else
            Utils.doNothing()//Means clock without clocking in

        //Show the reminder to validate timesheets

        validateTimeSheetsReminder()

        fetchWorkerJobTimeSheets(job, userID!!)
    }

    /**
     * Sends every collected zombie segment ID with the calendar's time in millis as the clock-out
     * time. The progress dialog is hidden as soon as any response or error arrives; on success
     * jobList is cleared and the timesheets fetched again.
     */
    private fun clockOutZombies(timeSheetIDs: MutableList<ID.Timesheet>) {
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val jsonObject = JSONObject()
        try {
            jsonObject.put("timesheet_id", ID.toJSONArray(*timeSheetIDs.toTypedArray()))
            jsonObject.put("clockout_time", calendar.timeInMillis)
        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(
                e,
                this,
                timeSheetIDs,
                url,
                jsonObject,
                WorkerJobsTimeSheetsFragment
            )
        }
        // Logs the outgoing body at error level, as the response below is also logged.
        Log.e("BODY", jsonObject.toString())
        showProgress(getString(R.string.clocking_worker_out___))
        val req: Request<*> = ClockOutZombiesJsonObjReq1(this,
            url, jsonObject, 2, url, jsonObject,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    hideProgress()
                    var res: JSONObject? = null
                    var statusCode: Int? = null
                    try {
                        Log.e("RESPONSE", response.toString())
                        res = JSONObject(response.toString())
                        statusCode = Utils.getStatusCode(res)
                        val message = res.getString("message")
                        Utils.toast(myActivity(), message)
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                            )
                        ) {
                            if (jobList.isNotEmpty())
                                jobList.clear()
                            fetchWorkerJobTimeSheets(job!!, userID!!)
                        }
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(
                            e,
                            this@SingleJobWorkerViewTimeSheetFragment, url, jsonObject,
                            response, res, statusCode
                        )
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    hideProgress()
                    ExceptionHandler.handleAndContinue(
                        error,
                        this@SingleJobWorkerViewTimeSheetFragment, url, jsonObject
                    )
                    Utils.toast(
                        myActivity(),
                        AppController.getAppContext()
                            .getString(R.string.error_encountered_please_try_again)
                    )
                }
            })
        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(req)
    }

    private fun validateTimeSheetsReminder() {

        // Shows the reminder when no dialog exists yet, when it is not showing, or while the
        // fragment is being removed; an already visible reminder is left alone.
        if (timeSheetValidationReminder.dialog == null || !timeSheetValidationReminder.dialog!!.isShowing || timeSheetValidationReminder.isRemoving)
            timeSheetValidationReminder.show(
                fragmentManager!!,
                "validate_time_sheet_reminder"
            )
        else
            Utils.doNothing()
    }

    companion object {
        /**
         * Sets the IDs through initArgs rather than an arguments bundle; ViewCreated reads job_id
         * and worker from arguments only when those keys are present.
         */
        fun newInstance(
            userID: ID.User,
            jobID: ID.Job
        ): SingleJobWorkerViewTimeSheetFragment {
            val singleJobWorkerViewTimeSheetFragment =
                SingleJobWorkerViewTimeSheetFragment()
            singleJobWorkerViewTimeSheetFragment.initArgs(userID, jobID)
            return singleJobWorkerViewTimeSheetFragment
        }
    }
}
