/*
 * Loads a job, its workers and their open timesheets, lets a manager set one value for the chosen
 * workers (hours, units or a lumpsum status), then patches and/or validates each timesheet segment
 * over the network. onCreate reads the intent extras and wires the buttons, and getData shows the
 * loader and posts FetchJobDataRunnable after a delay. getJobData stores jobModel from a job
 * response and calls getJobWorkers, which sends one batched list query and attaches timesheets to
 * Worker_Attendance items before setUpData fills the list and initValue seeds the input.
 * Submitting runs triggerValidation, which edits segments when the value was changed or the job is
 * lumpsum and validates them otherwise. The flags lastWorker, lastSegment and lastSegmentValidated
 * are shared between these calls and their response listeners, and the first successful validation
 * opens the success screen.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.LumpsumJobStatus
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.worker.WorkerTimecardValidationAdapter
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.timesheets_module.ui.models.Piecework
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen where a manager enters one value for the workers chosen on the previous screen: hours,
 * units delivered or a lumpsum status. It then edits and/or validates each pending timesheet
 * segment of those workers, and opens the success screen on the first validation that succeeds.
 */
class TimecardValidationActivity : BaseActivity() {
    /**
     * Log tag for the batched workers/timesheets response.
     */
    private val TAG = javaClass.simpleName

    /**
     * Created in setUpData; it is lateinit, so touching it before the data has loaded throws.
     */
    private lateinit var workerTimecardValidationAdapter: WorkerTimecardValidationAdapter

    var job: JSONObject? = null
    var workers: JSONArray? = null
    /**
     * The selected workers after setUpData. The upper-bound helpers read it to seed the input, and
     * the submit button filters it again to build the selection.
     */
    private var workersList: MutableList<Worker_Attendance> = mutableListOf<Worker_Attendance>()
    /**
     * Every worker of the job, with today's sheet and past sheets attached, filled from the
     * batched response. clear() empties only workersList, so this list is only appended to.
     */
    private val workersListObj: MutableList<Worker_Attendance> = mutableListOf<Worker_Attendance>()
    /**
     * Worker IDs from the intent as strings. Each filter converts them with toLong(), so a
     * non-numeric entry throws there. The list is handed back unchanged to the success screen.
     */
    private var workerIDs = mutableListOf<String>()

    private var trackValidations: Int = 0

    var jobId: ID.Job? = null
    /**
     * Shown in the header and passed to the success message; showSuccessPage asserts it non-null.
     */
    var mDate: String? = null
    var mDay: String? = null
    /**
     * The day whose timesheets getJobWorkers loads. It is also the reference day when attaching
     * today's sheet.
     */
    var timeSheetDate: Date? = null
    /**
     * Chooses the path in triggerValidation: false validates each worker's single current sheet,
     * and true walks every past sheet. It is dereferenced with !! there.
     */
    private var validatePastTimeSheet: Boolean? = null
    /**
     * Decides between patching the value and only validating. It becomes true after a plus or
     * minus press on a numeric scheme, and after any text change once initValue has attached its
     * watcher.
     */
    private var edited = false
    /**
     * True while the worker being queued is the last one in the selection. The response listeners
     * read it when a response arrives, not when the request is queued.
     */
    private var lastWorker = false
    /**
     * Set from the segment loops. Together with lastWorker it gates the success screen on the
     * lumpsum "still in progress" edit path.
     */
    private var lastSegment = false
    /**
     * Becomes true in showSuccessPage and is never reset. It keeps later responses from opening
     * the success screen a second time.
     */
    private var lastSegmentValidated = false

    private lateinit var jobTimeSheetViewModel: JobTimeSheetViewModel
    /**
     * Piecework units from the view model, used to name the unit label. The observer appends to
     * it.
     */
    private var pieceworkUnits = mutableListOf<Piecework>()
    /**
     * Null until getJobData succeeds. setApplyButtonActivity keeps submit disabled while it is
     * null, and most other methods dereference it with !!.
     */
    private var jobModel: Jobs_Model? = null
    private var bizId: ID.Business? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.timecard_validation_activity)

        // Pans the window instead of resizing it, so the soft keyboard does not cover the value
        // field.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // The factory receives only a weak reference to this activity, so the view model does not
        // keep the activity alive.
        jobTimeSheetViewModel = ViewModelProviders.of(this, JobTimeSheetViewModelFactory(WeakReference(this)
        ))
                .get(JobTimeSheetViewModel::class.java)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The toolbar's navigation icon behaves like the back button.
        findViewById<Toolbar>(R.id.toolbar)?.let {
            Utils.setNavigationOnClickListener(it, object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
        }

        // The intent carries the job, business, selected worker IDs, the display date and day, the
        // past-sheet flag and the sheet date.
        jobId = ID.Job.wrap(Utils.getIntentLong(intent, ExtrasTag.job_id))
        bizId = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id))
        workerIDs = Utils.getIntentStringArray(
                intent,
                ExtrasTag.worker
        ).toMutableList()
        mDate = Utils.getIntentString(intent, ExtrasTag.date)
        mDay = Utils.getIntentString(intent, ExtrasTag.name)
        validatePastTimeSheet = Utils.getIntentBoolean(
                intent,
                ExtrasTag.status
        )
        // The caller must pass a Date under this extra; the non-null cast throws otherwise.
        timeSheetDate =
                Utils.getIntentSerializable(intent, ExtrasTag.timeSheetDate) as Date
        findViewById<iBUILDTextView>(R.id.current_date).text = mDate
        findViewById<iBUILDTextView>(R.id.current_date_day).text = mDay
        // The load is requested first, then observed; the observer appends whatever list the
        // LiveData delivers.
        jobTimeSheetViewModel.loadSupportedPieceWorkUnits()

        observePieceworkUnits()

        Utils.setOnClickListener(findViewById<TextView>(R.id.cancel), View.OnClickListener {
            onBackPressed()
        })

        // jobModel is still null here, so this leaves submit disabled. It is re-evaluated in
        // initValue and after each plus or minus press.
        setApplyButtonActivity()

        Utils.setOnClickListener(findViewById<TextView>(R.id.submit_validated_time), View.OnClickListener {
            // Re-filters workersList by the intent IDs. Before the data loads the selection is
            // empty and the press does nothing. The raw field text is passed on, so for lumpsum it
            // is a status label, not a number.
            val selection = workersList.filter { it.user_id.`val`() in workerIDs.map { it.toLong() } }.toMutableList()
            if (selection.isNotEmpty()) {
                triggerValidation(findViewById<EditText>(R.id.value).text.toString(), edited, selection)
            }
        })

        // Both step buttons read jobModel with !!, so they act only on a loaded job.
        Utils.setOnClickListener(findViewById<ImageButton>(R.id.minus), View.OnClickListener {
            decrement()
        })

        Utils.setOnClickListener(findViewById<ImageButton>(R.id.plus), View.OnClickListener {
            increment()
        })

        // Starts the delayed load; the loader stays visible until the batched response is handled.
        getData()
    }

    /**
     * Submit is enabled once a job is loaded, except on hourly, piecework and daily jobs, whose
     * value must have an integer part above zero. For example, "0.75" truncates to 0 and disables
     * the button, while "1.5" enables it. Monthly, weekly and lumpsum jobs are always enabled once
     * loaded.
     */
    private fun setApplyButtonActivity() {
        if (jobModel != null) {
            findViewById<TextView>(R.id.submit_validated_time).isEnabled = true
            findViewById<TextView>(R.id.submit_validated_time).setBackgroundResource(
                    R.color.ibuildBlue
            )
            if (jobModel!!.payment_scheme == PaymentScheme.hourly || jobModel!!.payment_scheme == PaymentScheme.piecework || jobModel!!.payment_scheme == PaymentScheme.daily) {
                // An empty field counts as 0.0.
                val value =
                        if (findViewById<EditText>(R.id.value).text.toString().isNotEmpty()) Utils.toDouble(findViewById<EditText>(R.id.value).text.toString()) else 0.0
                if (value.toInt() <= 0) {
                    findViewById<TextView>(R.id.submit_validated_time).isEnabled = false
                    findViewById<TextView>(R.id.submit_validated_time).setBackgroundResource(
                            R.drawable.gray_btn
                    )
                }
            }
        } else {
            findViewById<TextView>(R.id.submit_validated_time).isEnabled = false
            findViewById<TextView>(R.id.submit_validated_time).setBackgroundResource(
                    R.drawable.gray_btn
            )
        }
    }

    /**
     * Each worker goes down at most one path. With the past-sheet flag off, the worker's current
     * sheet is used and a worker without one is skipped. With it on, every past sheet is used and
     * a worker with none is skipped. lastWorker is true only on the final index, so for a
     * selection of three it is false, false, true.
     */
    private fun triggerValidation(validated: String, edited: Boolean, selection: MutableList<Worker_Attendance>) {
        trackValidations = 0
        selection.forEachIndexed { index, workerAttendance ->
            trackValidations++
            lastWorker = index == selection.size - 1
            if (!validatePastTimeSheet!! && workerAttendance.timeSheet != null) {
                invokeValidation(validated, edited, workerAttendance, selection.size)
            }
            if (validatePastTimeSheet!! && workerAttendance.pastTimeSheets.isNotEmpty()) {
                invokeValidationPastTimeSheet(validated, edited, workerAttendance, selection.size)
            }
        }
    }

    /**
     * Handler() binds to the looper of the calling thread (the main thread from onCreate). It runs
     * FetchJobDataRunnable after 2000 ms. The loader is hidden in getJobWorkers' response
     * listener.
     */
    private fun getData() {
        val mLoaderView = findViewById<LoadingView>(R.id.loader)
        mLoaderView.visibility = View.VISIBLE
        Handler().postDelayed(FetchJobDataRunnable(this), 2000)
    }

    /**
     * Only a response that passes the check updates jobModel and leads on to the workers request.
     */
    fun getJobData(response: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
            jobModel = Jobs_Model.fromJson(response.optJSONObject("data"))
            getJobWorkers()
        }
    }

    /**
     * Builds one list query for three URLs: the job's workers, the timesheets for the chosen day,
     * and all of the job's timesheets with users joined. The response is read back by position, so
     * the argument order here must match the indexes 0, 1 and 2 below.
     */
    private fun getJobWorkers() {
        val currentDate = Calendar.getInstance().time
        // Day bounds in the default time zone. They are used for the date-range query and for the
        // today check.
        val start_date = Utils.beginningOfDay(timeSheetDate, Utils.getDefaultTimeZone())
        val end_date = Utils.endOfDay(timeSheetDate)

        val today = Utils.beginningOfDay(Calendar.getInstance().time, Utils.getDefaultTimeZone())

        val workerTimeSheets = mutableListOf<Worker_Attendance>()

        val workersUrl = AppConfig.JOBS() + "/" + jobId + "/workers"
        var timeSheetsUrl: String? = null
        val timeZoneTimeSheetUrl = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId + "&flip_polarity=true&return_joined=Users"

        // When the chosen day's start equals today's start, no date range is sent. Any other day
        // is queried with its start and end times in milliseconds.
        if (start_date.compareTo(today) == 0) {
            timeSheetsUrl = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId
        } else {
            timeSheetsUrl =
                    AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId + "&start_date=" + start_date.time + "&end_date=" + end_date.time
        }

        // The three URLs are listed in the order the listener reads the results back.
        val listUrlsArray = Utils.makeSimpleListQueryBody(
                session, workersUrl, timeSheetsUrl, timeZoneTimeSheetUrl
        )
        val responselistener = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Utils.LogI(TAG, "Response: ", response)
                try {
                    val totalResponse = response.optJSONArray("data")
                    if (totalResponse != null) {
                        // getJSONObject throws if fewer than three results come back. The catch
                        // below then logs the error, and the list is still shown with whatever
                        // workers had been added.
                        val firstGroupValue = totalResponse.getJSONObject(0)
                        val secondGroupValue = totalResponse.getJSONObject(1)
                        val thirdGroupValue = totalResponse.getJSONObject(2)

                        val firstGroupResponseMessage = AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                firstGroupValue, IbuildLocatingAppCompatActivity.context
                        )
                        // The timesheet groups are processed only when the workers group passes
                        // the check, since sheets are attached to those workers.
                        if (firstGroupResponseMessage) {
                            val data = firstGroupValue.getJSONArray("data")
                            for (i in 0 until data.length()) {
                                val `object` = data.getJSONObject(i)
                                val worker_attendance = Worker_Attendance.fromJson(`object`)
                                // Every worker starts unselected and typed as a payments item.
                                worker_attendance.setSelected(false)
                                worker_attendance.setType(Worker_Attendance.ItemType.PAYMENTS)
                                workerTimeSheets.add(worker_attendance)
                            }

                            //////TIME SHEETS////////////////////////
                            val timeSheetsArray = secondGroupValue.getJSONArray("data")
                            //////TIME SHEETS TIMEZONE////////////////////////
                            val timeSheetsWithTimeZoneArray = thirdGroupValue.getJSONArray("data")

                            for (i in 0 until timeSheetsArray.length()) {
                                val timeSheetObj = timeSheetsArray.getJSONObject(i)

                                val job_timezone_str = Utils.getString(
                                        timeSheetObj,
                                        "job_timezone"
                                )

                                val project_timezone_str = Utils.getString(
                                        timeSheetObj,
                                        "project_timezone"
                                )

                                // The job's zone wins over the project's zone.
                                // TimeZone.getTimeZone returns GMT for an ID it does not
                                // recognise.
                                val selected_timezone = job_timezone_str ?: project_timezone_str

                                val time_zone = TimeZone.getTimeZone(selected_timezone)

                                val timeSheet = TimeSheet(
                                        Utils.getUserID(timeSheetObj, "user_id"),
                                        Utils.getDate(timeSheetObj, "day_start", time_zone)
                                )

                                val timeSheetDate = timeSheet.date
                                val start_date = Utils.beginningOfDay(this@TimecardValidationActivity.timeSheetDate, time_zone)
                                val upperEnd = Utils.beginningOfDay(this@TimecardValidationActivity.timeSheetDate, time_zone)
                                if (timeSheetDate.time >= start_date.time && timeSheetDate.time <= upperEnd.time) {
                                    val timeSheetSegmentsArray = timeSheetObj.getJSONArray("timesheets")

                                    val timeSheetSegments: MutableList<TimeSheetSegment> = mutableListOf()

                                    for (j in 0 until timeSheetSegmentsArray.length()) {
                                        val segmentObj = timeSheetSegmentsArray.getJSONObject(j)
                                        val timeSheetSegment = TimeSheetSegment.fromJson(segmentObj)
                                        // Approved segments are dropped, so they are neither
                                        // counted in the pay nor sent again for editing or
                                        // validation.
                                        if (!timeSheetSegment.isApproved) {
                                            timeSheetSegments.add(timeSheetSegment)
                                        }
                                    }

                                    timeSheet.setTimeSheetSegments(timeSheetSegments)
                                    timeSheet.totalPay = getTotalPay(timeSheet, jobModel!!)

                                    // The sheet is attached to the first worker with the same user
                                    // ID, and the break stops the search there. A later sheet for
                                    // the same user replaces an earlier one.
                                    for (j in 0 until workerTimeSheets.size) {
                                        val worker_Attendance = workerTimeSheets[j]
                                        if (ID.User.`is`(worker_Attendance.user_id, timeSheet.user_id)) {
                                            worker_Attendance.setTimeSheet(timeSheet)
                                            workerTimeSheets.set(j, worker_Attendance)
                                            break
                                        }
                                    }
                                }
                            }


                            val timeSheetWithTimeZone = mutableListOf<TimeSheet>()
                            for (i in 0 until timeSheetsWithTimeZoneArray.length()) {
                                val timeSheetObj = timeSheetsWithTimeZoneArray.getJSONObject(i)

                                val job_timezone_str = Utils.getString(
                                        timeSheetObj,
                                        "job_timezone"
                                )

                                val project_timezone_str = Utils.getString(
                                        timeSheetObj,
                                        "project_timezone"
                                )

                                val selected_timezone = job_timezone_str ?: project_timezone_str

                                val time_zone = TimeZone.getTimeZone(selected_timezone)

                                val timeSheet = TimeSheet(
                                        Utils.getUserID(timeSheetObj, "user_id"),
                                        Utils.getDate(timeSheetObj, "day_start", time_zone)
                                )

                                // Unlike the day's sheets, these keep only segments that have a
                                // clock-out time and are not approved, so a segment still clocked
                                // in is left out.
                                val timeSheetSegmentsArray = timeSheetObj.getJSONArray("timesheets")

                                val timeSheetSegments: MutableList<TimeSheetSegment> = mutableListOf()

                                for (j in 0 until timeSheetSegmentsArray.length()) {
                                    val segmentObj = timeSheetSegmentsArray.getJSONObject(j)
                                    val timeSheetSegment = TimeSheetSegment.fromJson(segmentObj)
                                    if (timeSheetSegment.getClockOutDateTime() != null && !timeSheetSegment.isApproved()) {
                                        timeSheetSegments.add(timeSheetSegment)
                                    }
                                }

                                timeSheet.setTimeSheetSegments(timeSheetSegments)
                                timeSheet.totalPay = getTotalPay(timeSheet, jobModel!!)
                                // Only sheets with positive pay become past sheets. A sheet left
                                // with no segments gets zero from getTotalPay and is dropped.
                                if (timeSheet.totalPay.GT0()) {
                                    timeSheetWithTimeZone.add(timeSheet)
                                }
                            }

                            // Every past sheet of the worker is kept; the all-validated flag
                            // holds only while each of them is validated.
                            for (i in 0 until workerTimeSheets.size) {
                                val worker_Attendance = workerTimeSheets[i]
                                val timeSheets: MutableList<TimeSheet> = mutableListOf<TimeSheet>()
                                for (j in timeSheetWithTimeZone) {
                                    if (ID.User.`is`(worker_Attendance.user_id, j.user_id)) {
                                        timeSheets.add(j)
                                    }
                                    if (ID.User.`is`(worker_Attendance.user_id, j.user_id)) {
                                        if (j.timeSheetSegments.isEmpty()) {
                                            worker_Attendance.setAllPastTimeSheetsValidated(true)
                                        } else {
                                            worker_Attendance.setAllPastTimeSheetsValidated(
                                                    worker_Attendance.getAllPastTimeSheetsValidated() && TimeSheetUtils.verifyAllTimeSheetsValidated(j.timeSheetSegments)
                                            )
                                        }
                                        workerTimeSheets[i] = worker_Attendance
                                    }
                                }
                                // Every worker gets a past-sheet list, even an empty one.
                                // triggerValidation checks it with isNotEmpty.
                                worker_Attendance.setPastTimeSheets(timeSheets)
                            }
                        }
                    }
                } catch (exception: Exception) {
                    // Any parse failure is logged with the response and execution continues, so
                    // the loader is still hidden and the list is still built.
                    ExceptionHandler.handleAndContinue(
                            exception, AppController.getAppContext(), this,
                            response
                    )
                }
                val mLoaderView = findViewById<LoadingView>(R.id.loader)
                mLoaderView.visibility = View.GONE
                // The selection list is emptied and the loaded workers are appended before
                // setUpData filters them.
                clear()
                workersListObj.addAll(workerTimeSheets)
                setUpData()
            }
        }

        val request = Utils.makeSimpleListQuery(
                session, this, responselistener,
                ValidationWorkersErrorListener, listUrlsArray
        )
        // Zero initial timeout, one retry and a backoff multiplier of 1.0; the edit and validate
        // requests use the same policy.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Builds two separate filtered lists of the same workers. The adapter gets one and workersList
     * gets the other, so later changes to workersList do not reach the adapter. workersList must
     * be filled before initValue, because the upper-bound helpers read it.
     */
    private fun setUpData() {
        val workers = workersListObj.filter { it.user_id.`val`() in workerIDs.map { it.toLong() } }.toMutableList()
        val selection = workersListObj.filter { it.user_id.`val`() in workerIDs.map { it.toLong() } }.toMutableList()
        workersList.clear()
        if (workersList.isNotEmpty()) {
            workersList.clear()
        }

        this.workerTimecardValidationAdapter = WorkerTimecardValidationAdapter(
                applicationContext,
                workers
        )

        findViewById<IbuildRecyclerView>(R.id.selectedWorkers).setAdapter(
                workerTimecardValidationAdapter
        )
        findViewById<IbuildRecyclerView>(R.id.selectedWorkers).setHasFixedSize(true)
        findViewById<IbuildRecyclerView>(R.id.selectedWorkers).setLayoutManager(
                LinearLayoutManager(
                        applicationContext, LinearLayoutManager.HORIZONTAL, false
                )
        )
        // Fills workersList just before initValue reads it.
        workersList.addAll(selection)
        workerTimecardValidationAdapter.notifyDataSetChanged()

        // The prompt title depends on the payment scheme.
        findViewById<iBUILDTextView>(R.id.validate_title).text = schemeTitle
        // Reading the property runs its getter, which sets the unit label next to the value; the
        // bare expression is there for that side effect.
        schemeStatus
        // For lumpsum the buttons cycle through statuses instead of counting, so they show
        // chevrons.
        if (jobModel!!.payment_scheme == PaymentScheme.lumpsum) {
            findViewById<ImageButton>(R.id.plus).setImageResource(R.drawable.ic_chevron_right)
            findViewById<ImageButton>(R.id.minus).setImageResource(R.drawable.ic_chevron_left)
        }
        initValue()
    }

    /**
     * Works out the hours the manager pays for, then prices them by scheme. Only the first
     * segment's validatedHours and lot count are used, and hours_per_day must be set. Suppose the
     * validated hours are 12, 0 are paid and the cap is 8: the remainder 12 exceeds 8 and 8 is not
     * below 0, so 8 - 0 = 8 hours are priced. With 5 validated, 2 paid and a cap of 8, the
     * remainder 3 is used. With no validated hours and no overflow, the sheet's
     * getTotalDuration(true) is used.
     */
    private fun getTotalPay(timeSheet: TimeSheet, job: Jobs_Model): CurrencyQuantity {
        if (timeSheet.timeSheetSegments.isEmpty()) {
            // An empty sheet pays zero in the session user's currency.
            return CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency)
        }
        val alreadyPaidHrs = timeSheet.totalDurationForPaidSegments
        var totalDurationForManager: Double = timeSheet.totalDurationForAllSegments
        if (timeSheet.timeSheetSegments[0].validatedHours != null) {
            totalDurationForManager = timeSheet.timeSheetSegments[0].validatedHours.toDouble()
        }
        // Caps the hours at hours_per_day times the number of distinct consecutive days among the
        // segments.
        val maxHoursAllowedPerJob: Double = getMaxHoursAllowedPerJobFromTimeSegments(
                timeSheet.timeSheetSegments, job.hours_per_day!!
        )
        val remainingHrs = totalDurationForManager - alreadyPaidHrs

        // A remainder above the cap is clamped. The result is the full cap when more than the cap
        // is already paid, and the cap minus the paid hours otherwise.
        if (remainingHrs > (maxHoursAllowedPerJob)) {
            totalDurationForManager = if (maxHoursAllowedPerJob < alreadyPaidHrs) maxHoursAllowedPerJob
            else maxHoursAllowedPerJob - alreadyPaidHrs
        } else if (timeSheet.timeSheetSegments[0].validatedHours == null) {
            totalDurationForManager = timeSheet.getTotalDuration(true).toDouble()
        } else if (!(totalDurationForManager < alreadyPaidHrs)) {
            totalDurationForManager = remainingHrs
        }

        // The scheme, hourly rate, hours per day, lumpsum amount, lots delivered and rate per lot
        // all feed the priced result.
        val totalPay = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                job.paymentRatePerHourQuantity,
                totalDurationForManager,
                job.payment_scheme,
                job.hours_per_day,
                job.lumpsum_amount_quantity,
                getWorkerNumberOfLotsDelivered(timeSheet.timeSheetSegments[0].numberOfLotsDelivered),
                job.ratePerLotQuantity
        )

        return totalPay
    }

    /**
     * Empties only the selection list before the loaded workers are re-filtered into it.
     */
    private fun clear() {
        if (workersList.isNotEmpty()) {
            workersList.clear()
        }
    }

    /**
     * The count is one for the first segment's day plus one for every later segment whose day
     * differs from the previous segment's day. Days A, A, B and A, B, B both give 2; with 8 hours
     * per day that caps at 16 hours.
     */
    private fun getMaxHoursAllowedPerJobFromTimeSegments(
            timeSheetSegments: List<TimeSheetSegment>, jobHoursPerDay: Double
    ): Double {
        // An empty list caps at zero hours.
        if (timeSheetSegments.isEmpty()) {
            return 0.00
        }
        var countOfDays = 1
        val startSheet = timeSheetSegments[0]
        for (j in 1 until timeSheetSegments.size) {
            if (Utils.beginningOfDay(timeSheetSegments[j - 1].getDate())
                    .compareTo(Utils.beginningOfDay(timeSheetSegments[j].getDate())) != 0
            ) {
                countOfDays++
            }
        }

        return countOfDays * jobHoursPerDay
    }

    /**
     * A missing lot count prices as zero lots.
     */
    private fun getWorkerNumberOfLotsDelivered(numberOfLotsDelivered: Double?): Double? {
        return numberOfLotsDelivered?.toDouble() ?: 0.00
    }

    /**
     * Results are appended, not replaced. getPieceWorkName takes the first match, so a repeated
     * emission does not change the name it finds.
     */
    private fun observePieceworkUnits() {
        jobTimeSheetViewModel.pieceWorkList.observe(this, Observer { result ->
            if (result != null) {
                pieceworkUnits.addAll(result)
            }
        })
    }

    /**
     * For hourly, piecework and daily jobs, the value is truncated, then raised by one: "2.7"
     * becomes "3" and an empty field becomes "1". For lumpsum jobs the text is compared with
     * status labels.
     */
    private fun increment() {
        if (jobModel!!.payment_scheme == PaymentScheme.hourly || jobModel!!.payment_scheme == PaymentScheme.piecework || jobModel!!.payment_scheme == PaymentScheme.daily) {
            val value =
                    if (findViewById<EditText>(R.id.value).text.toString().isNotEmpty()) Utils.toDouble(findViewById<EditText>(R.id.value).text.toString()) else 0.0

            // setText fires the watcher from initValue, which also sets edited.
            findViewById<EditText>(R.id.value).setText(
                    Editable.Factory.getInstance().newEditable((value.toInt() + 1).toString())
            )
            edited = true
        }

        // The three checks run in sequence on the text as just updated, so one press can pass
        // through more than one block. The block order decides the resulting status. For example,
        // "still in progress" becomes "completed" and no later block matches it.
        if (jobModel!!.payment_scheme == PaymentScheme.lumpsum) {

            if (findViewById<EditText>(R.id.value).text.toString().contentEquals(
                            applicationContext.getString(
                                    R.string.job_application_status_completed
                            )
                    )
            ) {
                findViewById<EditText>(R.id.value).setText(
                        Editable.Factory.getInstance()
                                .newEditable(applicationContext.getString(R.string.not_started))
                )
            }
            if (findViewById<EditText>(R.id.value).text.toString().contentEquals(
                            applicationContext.getString(
                                    R.string.job_application_status_still_in_progress
                            )
                    )
            ) {
                findViewById<EditText>(R.id.value).setText(
                        Editable.Factory.getInstance()
                                .newEditable(
                                        applicationContext.getString(
                                                R.string.job_application_status_completed
                                        )
                                )
                )
                edited = true
            }
            if (findViewById<EditText>(R.id.value).text.toString().contentEquals(
                            applicationContext.getString(
                                    R.string.not_started
                            )
                    )
            ) {
                findViewById<EditText>(R.id.value).setText(
                        Editable.Factory.getInstance()
                                .newEditable(
                                        applicationContext.getString(
                                                R.string.job_application_status_still_in_progress
                                        )
                                )
                )
            }
        }
        // Re-checks the submit rule for the new value.
        setApplyButtonActivity()
    }

    /**
     * Steps the value down for the numeric schemes and changes the status for lumpsum jobs. It
     * then re-checks the submit rule.
     */
    private fun decrement() {
        if (jobModel!!.payment_scheme == PaymentScheme.hourly || jobModel!!.payment_scheme == PaymentScheme.piecework || jobModel!!.payment_scheme == PaymentScheme.daily) {
            val value =
                    if (findViewById<EditText>(R.id.value).text.toString().isNotEmpty()) Utils.toDouble(findViewById<EditText>(R.id.value).text.toString()) else 0.0

            // The value is truncated and never goes below zero: "2.7" becomes "1", and "0" stays
            // "0".
            val valueToSet = if (value.toInt() != 0) value.toInt() - 1 else value.toInt()
            findViewById<EditText>(R.id.value).setText(
                    Editable.Factory.getInstance().newEditable(valueToSet.toString())
            )
            edited = true
        }

        // As in increment, these checks run in sequence on the updated text, so the block order
        // decides where a press ends.
        if (jobModel!!.payment_scheme == PaymentScheme.lumpsum) {
            if (findViewById<EditText>(R.id.value).text.toString().contentEquals(
                            applicationContext.getString(
                                    R.string.completed
                            )
                    )
            ) {
                findViewById<EditText>(R.id.value).setText(
                        Editable.Factory.getInstance().newEditable(
                                applicationContext.getString(
                                        R.string.job_application_status_still_in_progress
                                )
                        )
                )
            }
            if (findViewById<EditText>(R.id.value).text.toString().contentEquals(
                            applicationContext.getString(
                                    R.string.job_application_status_still_in_progress
                            )
                    )
            ) {
                findViewById<EditText>(R.id.value).setText(
                        Editable.Factory.getInstance()
                                .newEditable(applicationContext.getString(R.string.not_started))
                )
            }

            if (findViewById<EditText>(R.id.value).text.toString().contentEquals(
                            applicationContext.getString(
                                    R.string.not_started
                            )
                    )
            ) {
                findViewById<EditText>(R.id.value).setText(
                        Editable.Factory.getInstance().newEditable(
                                applicationContext.getString(
                                        R.string.job_application_status_completed
                                )
                        )
                )
                edited = true
            }
        }
        setApplyButtonActivity()
    }

    /**
     * The prompt for piecework asks for units and for lumpsum asks for a status. Every other
     * scheme asks for time worked, including any value not listed.
     */
    private val schemeTitle: String
        get() {
            when (jobModel!!.payment_scheme) {
                PaymentScheme.hourly -> return applicationContext.getString(R.string.please_validate_time_worked)
                PaymentScheme.piecework -> return applicationContext.getString(R.string.please_validate_units_delivered)
                PaymentScheme.daily -> return applicationContext.getString(R.string.please_validate_time_worked)
                PaymentScheme.monthly -> return applicationContext.getString(R.string.please_validate_time_worked)
                PaymentScheme.weekly -> return applicationContext.getString(R.string.please_validate_time_worked)
                PaymentScheme.lumpsum -> return applicationContext.getString(R.string.please_validate_lumpsum_status)
            }
            return applicationContext.getString(R.string.please_validate_time_worked)
        }

    /**
     * A Unit-typed property evaluated only for its side effect: it shows and fills the unit label,
     * or hides it for lumpsum jobs.
     */
    private val schemeStatus: Unit
        get() {
            when (jobModel!!.payment_scheme) {
                PaymentScheme.daily -> hoursTitle()

                PaymentScheme.piecework -> pieceWorkTitle()

                PaymentScheme.lumpsum -> lumpsumTitle()

                else -> hoursTitle()
            }
        }

    /**
     * Used for daily jobs and, through the else branch, for hourly, monthly and weekly jobs.
     */
    private fun hoursTitle() {
        findViewById<EditText>(R.id.valueStatus).visibility = View.VISIBLE
        findViewById<EditText>(R.id.valueStatus).setText(
                Editable.Factory.getInstance().newEditable(applicationContext.getString(R.string.hours))
        )
    }

    private fun lumpsumTitle() {
        findViewById<EditText>(R.id.valueStatus).visibility = View.GONE
    }

    /**
     * The label is set once, in setUpData. Units that the observer adds later do not update it.
     */
    private fun pieceWorkTitle() {
        findViewById<EditText>(R.id.valueStatus).visibility = View.VISIBLE
        findViewById<EditText>(R.id.valueStatus).setText(
                Editable.Factory.getInstance().newEditable(
                        if (jobModel!!.piecework_unit_id != null)
                            getPieceWorkName(jobModel!!.piecework_unit_id!!)
                        else applicationContext.getString(R.string.lots_delivered)
                )
        )
    }

    /**
     * Returns the name of the first loaded unit whose ID equals the job's unit ID. If none is
     * loaded yet, it falls back to the generic lots label.
     */
    private fun getPieceWorkName(pieceWorkUnitNameID: ID.PieceworkUnit): String {
        var workUnitName = applicationContext.getString(R.string.lots_delivered)
        for (pwUnit in pieceworkUnits) {
            if (pwUnit.id == pieceWorkUnitNameID) {
                workUnitName = pwUnit.name
                break
            }
        }
        return workUnitName
    }

    /**
     * Seeds the value with the highest figure among the selected workers for the job's scheme. It
     * then shows the highest hours clocked as hours, minutes and seconds. For example, 2.25 hours
     * gives 2, then 0.25 × 60 = 15 minutes, then 0 seconds, shown as 02:15:00.
     */
    private fun initValue() {
        val start_value_initiator: String = when (jobModel!!.payment_scheme) {
            PaymentScheme.lumpsum -> getUpperBoundStatusLumpums()
            PaymentScheme.piecework -> getUpperBoundLotsDelivered()
            else -> getUpperBoundHoursForWorkers()
        }
        findViewById<EditText>(R.id.value).setText(
                Editable.Factory.getInstance().newEditable(start_value_initiator)
        )
        val totalHrs = getUpperBoundHoursClocked()
        val hours = totalHrs.toInt()
        // The fractional hour is turned into minutes, and the fraction of the minute into seconds;
        // each step truncates.
        val frac2 = (totalHrs - hours) * 60
        val minute = frac2.toInt()
        val sec = ((frac2 - minute) * 60).toInt()
        findViewById<iBUILDTextView>(R.id.clocked_time).text = applicationContext.getString(
                R.string.res_00_00_00_args, AppConfig.format("%02d", hours), AppConfig.format(
                "%02d", minute
        ), AppConfig.format("%02d", sec)
        )
        // The watcher is attached after the field is seeded, so the seeded value does not count as
        // an edit. Any later change, typed or set by plus or minus, sets edited.
        findViewById<EditText>(R.id.value).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                edited = true
            }
        })
        // Enables or disables submit now that jobModel and the seeded value are in place.
        setApplyButtonActivity()
    }

    /**
     * Takes the largest hours_today among the selected workers, formatted to three decimals: 6.5
     * becomes "6.500". With no workers it returns "0.000", which leaves submit disabled on the
     * hour-based schemes.
     */
    private fun getUpperBoundHoursForWorkers(): String {
        var currentValue = 00.00
        for (workerAttendance in workersList) {
            if (workerAttendance.hours_today > currentValue) {
                currentValue = workerAttendance.hours_today
            }
        }
        return AppConfig.format("%.3f", currentValue)
    }

    /**
     * The same maximum as a Double, used for the clocked-time display.
     */
    private fun getUpperBoundHoursClocked(): Double {
        var currentValue = 00.00
        for (workerAttendance in workersList) {
            if (workerAttendance.hours_today > currentValue) {
                currentValue = workerAttendance.hours_today
            }
        }
        return currentValue
    }

    /**
     * Takes the largest lot count from the first segment of each selected worker's current sheet,
     * truncated to an Int. Workers without a sheet, segments or a count are skipped, and the
     * result is "0" when none qualifies.
     */
    private fun getUpperBoundLotsDelivered(): String {
        var currentValue = 0
        for (workerAttendance in workersList) {
            if (workerAttendance.timeSheet != null && workerAttendance.timeSheet.timeSheetSegments != null && workerAttendance.timeSheet.timeSheetSegments.isNotEmpty() && workerAttendance.timeSheet.timeSheetSegments[0].numberOfLotsDelivered != null) {
                val lotsDelivered = workerAttendance.timeSheet.timeSheetSegments[0].numberOfLotsDelivered
                if (lotsDelivered!!.toInt() > currentValue) {
                    currentValue = workerAttendance.timeSheet.timeSheetSegments[0].numberOfLotsDelivered!!.toInt()
                }
            }
        }
        return currentValue.toString()
    }

    /**
     * Collects the first-segment lumpsum status from the job model's own attendance list, not from
     * the selected workers. It returns the highest stage present, with completed ranked above in
     * progress and in progress above not started. Any status other than not started or in progress
     * counts as completed.
     */
    private fun getUpperBoundStatusLumpums(): String {
        val not_started: MutableList<LumpsumJobStatus> = ArrayList()
        val in_progress: MutableList<LumpsumJobStatus> = ArrayList()
        val completed: MutableList<LumpsumJobStatus> = ArrayList()

        for (workerAttendance in jobModel!!.getWorkerAttendanceList()) {
            if (workerAttendance.timeSheet != null && workerAttendance.timeSheet.timeSheetSegments != null && workerAttendance.timeSheet.timeSheetSegments[0].lumpsumWorkCompletionStatus != null) {
                val lumpsumWorkCompletionStatus = workerAttendance.timeSheet.timeSheetSegments[0].lumpsumWorkCompletionStatus
                if (lumpsumWorkCompletionStatus != null) when (lumpsumWorkCompletionStatus) {
                    LumpsumJobStatus.not_started -> not_started.add(LumpsumJobStatus.not_started)
                    LumpsumJobStatus.in_progress -> in_progress.add(LumpsumJobStatus.in_progress)
                    else -> completed.add(LumpsumJobStatus.completed)
                } else {
                    completed.add(LumpsumJobStatus.completed)
                }
            }
        }
        return when {
            completed.isNotEmpty() -> applicationContext.getString(
                    R.string.job_application_status_completed
            )
            in_progress.isNotEmpty() -> applicationContext.getString(
                    R.string.job_application_status_still_in_progress
            )
            else -> applicationContext.getString(R.string.not_started)
        }
    }

    /**
     * Lumpsum jobs always patch, because the status has to be written. Other schemes patch only
     * when the value was changed and otherwise just validate. The same string is passed as both
     * the lot count and the hours, and editWorkerTimeSheets picks the field by scheme.
     */
    private fun invokeValidation(
            validated: String,
            edited: Boolean,
            workerAttendance: Worker_Attendance,
            numberOfWorkers: Int
    ) {
        val job = jobModel!!
        val timeSheet = workerAttendance.timeSheet
        if (job.payment_scheme == PaymentScheme.lumpsum || edited) {
            triggerEditWorkerTimeSheets(
                    job, workerAttendance, timeSheet, validated, validated, numberOfWorkers
            )
        } else {
            triggerValidateWorkerTimeSheets(job, workerAttendance, timeSheet, numberOfWorkers)
        }
    }

    /**
     * Applies the same edit-or-validate rule to each past sheet of the worker in turn. All sheets
     * share the one value entered on screen.
     */
    private fun invokeValidationPastTimeSheet(
            validated: String,
            edited: Boolean,
            workerAttendance: Worker_Attendance,
            numberOfWorkers: Int
    ) {
        for (timeSheet in workerAttendance.pastTimeSheets) {
            val job = jobModel!!
            if (job.payment_scheme == PaymentScheme.lumpsum) {
                triggerEditWorkerTimeSheets(
                        job, workerAttendance, timeSheet, validated, validated, numberOfWorkers
                )
            } else {
                if (edited) {
                    triggerEditWorkerTimeSheets(
                            job, workerAttendance, timeSheet, validated, validated, numberOfWorkers
                    )
                } else {
                    triggerValidateWorkerTimeSheets(job, workerAttendance, timeSheet, numberOfWorkers)
                }
            }
        }
    }

    /**
     * Sends one PATCH per segment. lastSegment is updated only on the lumpsum "still in progress"
     * path, because that path opens the success screen from the edit response instead of
     * validating.
     */
    private fun triggerEditWorkerTimeSheets(
            job: Jobs_Model,
            worker: Worker_Attendance,
            timeSheet: TimeSheet,
            numberOfLotsDelivered: String,
            hours: String,
            numberOfWorkers: Int
    ) {
        timeSheet.timeSheetSegments.forEachIndexed { index, segment ->
            trackValidations++
            if (job.payment_scheme == PaymentScheme.lumpsum && hours.contentEquals(
                            applicationContext.getString(
                                    R.string.job_application_status_still_in_progress
                            )
                    )
            ) {
                lastSegment = index == timeSheet.timeSheetSegments.size - 1
            }
            editWorkerTimeSheets(
                    job, worker, segment.id, timeSheet, numberOfLotsDelivered,
                    hours, numberOfWorkers
            )
        }
    }

    /**
     * Builds the PATCH body by scheme: the lot count for piecework, a status derived from the
     * label for lumpsum, and validated_hours for the rest. A number that does not parse leaves its
     * field out. A segment without an ID is only logged, and no request is sent.
     */
    private fun editWorkerTimeSheets(
            job: Jobs_Model,
            worker: Worker_Attendance,
            timesheetID: ID.Timesheet?,
            timeSheet: TimeSheet,
            numberOfLotsDelivered: String,
            hours: String,
            numberOfWorkers: Int
    ) {
        if (timesheetID != null) {
            val url = AppConfig.TIMESHEETS_URL() + "/" + timesheetID
            val body = JSONObject()
            val lotsDelivered = Utils.toDouble(numberOfLotsDelivered)
            val validatedHours = Utils.toDouble(hours)
            try {
                if (job.payment_scheme == PaymentScheme.piecework) {
                    if (lotsDelivered != null) body.put("number_of_lots_delivered", lotsDelivered)
                } else if (job.payment_scheme == PaymentScheme.lumpsum) {
                    body.put(
                            "lumpsum_work_completion_status",
                            TimeSheetUtils.determineLumpsumStatus(hours, applicationContext)
                    )
                } else {
                    if (validatedHours != null) {
                        body.put("validated_hours", validatedHours)
                    }
                }
            } catch (ex: JSONException) {
                ExceptionHandler.handleAndContinue(ex, this, url, body)
            }
            Utils.LogI("BODY", body)

            // The request object also receives the job, the value, the worker and the sheet, along
            // with the method, URL, body and both listeners.
            val request = EditWorkerTimeSheetJsonRequest(
                    this, url, body, job, hours, numberOfWorkers, worker, timeSheet,
                    Request.Method.PATCH, url, body,
                    object : Response.Listener<JSONObject> {
                        override fun onResponse(response: JSONObject) {
                            var response_JSON: JSONObject? = null
                            var status: Int? = null
                            try {
                                Utils.LogI("RESPONSE", response)
                                // A copy of the response is kept so the exception handler can log
                                // it with the status.
                                response_JSON = JSONObject(response.toString())
                                status = Utils.getStatusCode(response_JSON)

                                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                                response, AppController.getAppContext()
                                        )
                                ) {
                                    // A lumpsum job still in progress is not validated after the
                                    // edit. The success screen opens only when the last worker's
                                    // last segment was queued and it has not been shown yet.
                                    if (job.payment_scheme == PaymentScheme.lumpsum && hours.contentEquals(
                                                    applicationContext.getString(
                                                            R.string.job_application_status_still_in_progress
                                                    )
                                            )
                                    ) {
                                        if (lastWorker && lastSegment && !lastSegmentValidated) showSuccessPage(
                                                numberOfWorkers.toString(), job.title,
                                                mDate!!
                                        )
                                        return
                                    }
                                    // A successful edit is followed by validating every segment of
                                    // the same sheet, not only the edited one.
                                    triggerValidateWorkerTimeSheets(
                                            job, worker, timeSheet, numberOfWorkers
                                    )
                                } else {
                                    // A failed edit shows the server's message and stops there for
                                    // that segment.
                                    Utils.toast(
                                            applicationContext, response.getString("message")
                                    )
                                }
                            } catch (exception: Exception) {
                                ExceptionHandler.handleAndContinue(
                                        exception, this@TimecardValidationActivity, url,
                                        body, response, response_JSON, status
                                )
                            }
                        }
                    },
                    EditWorkerTimeSheetErrorListener
            )
            // Queued with a tag naming the operation.
            request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
            AppController.getInstance().addToRequestQueue(request, "patch workers time sheet")
        } else {
            Utils.LogW("Missing ID in editWorkerTimeSheets")
        }
    }

    /**
     * Sends one validate request per segment. lastSegment is true only while the final segment is
     * queued; for a sheet with two segments it is false, then true.
     */
    private fun triggerValidateWorkerTimeSheets(
            job: Jobs_Model,
            worker: Worker_Attendance,
            timeSheets: TimeSheet,
            numberOfWorkers: Int
    ) {
        timeSheets.timeSheetSegments.forEachIndexed { index, segment ->
            trackValidations++
            lastSegment = index == timeSheets.timeSheetSegments.size - 1
            approveTimeSheetSegments(job, worker, segment.id, numberOfWorkers)
        }
    }

    /**
     * Marks one segment as validated with a PUT to its validate endpoint. A segment without an ID
     * is only logged, and no request is sent.
     */
    private fun approveTimeSheetSegments(
            job: Jobs_Model,
            worker: Worker_Attendance,
            timesheetID: ID.Timesheet?,
            numberOfWorkers: Int
    ) {
        if (timesheetID != null) {
            val url = AppConfig.TIMESHEETS_URL() + "/" + timesheetID + "/validate"
            val body = JSONObject()
            try {
                body.put("is_validated", true)
            } catch (ex: JSONException) {
                ExceptionHandler.handleAndContinue(ex, this, url, body)
            }
            Utils.LogI("BODY", body)

            val request = ApproveTimeSheetJsonRequest(
                    this, url, body, numberOfWorkers, job, Request.Method.PUT, url, false,
                    null, false, null, body,
                    object : Response.Listener<JSONObject> {
                        override fun onResponse(response: JSONObject) {
                            var response_JSON: JSONObject? = null
                            var status: Int? = null
                            try {
                                Utils.LogI("RESPONSE", response)
                                response_JSON = JSONObject(response.toString())
                                status = Utils.getStatusCode(response_JSON)
                                // The first successful validation response opens the success screen. The flag
                                // keeps responses that arrive later from opening it again.
                                if (!lastSegmentValidated && AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                                response, AppController.getAppContext()
                                        )
                                ) {
                                    showSuccessPage(
                                            numberOfWorkers.toString(), job.title,
                                            mDate!!
                                    )
                                }
                            } catch (exception: Exception) {
                                ExceptionHandler.handleAndContinue(
                                        exception, this@TimecardValidationActivity, url,
                                        body, response, response_JSON, status
                                )
                            }
                        }
                    },
                    Response.ErrorListener { volleyError ->
                        ExceptionHandler.handleAndContinue(
                                volleyError, this@TimecardValidationActivity, url, body
                        )
                        // A network error is logged with the URL and body, and the user sees a
                        // generic retry message.
                        Utils.toast(
                                IbuildLocatingAppCompatActivity.context, AppController.getAppContext().getString(
                                R.string.error_encountered_please_try_again
                        )
                        )
                    }

            )
            // Same zero-timeout, single-retry policy as the other requests.
            request.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
            AppController.getInstance().addToRequestQueue(request)
        } else {
            Utils.LogW("No ID found in approveTimesheetSegments")
        }
    }

    /**
     * Sets the flag first, so responses that arrive later see it and do not open a second success
     * screen. The extras give the success screen the title, the action text, a message with the
     * worker count, the job title and the date, and the IDs it needs to return. finish() then
     * removes this screen from the back stack.
     */
    private fun showSuccessPage(numberOfWorkers: String, job: String, date: String) {
        lastSegmentValidated = true
        val data = mapOf(
                ExtrasTag.title.name to getString(R.string.timecards_validated),
                ExtrasTag.name.name to getString(R.string.return_to_timesheets_to_pay),
                ExtrasTag.message.name to getString(R.string.timecard_validation_status, numberOfWorkers, job, date),
                ExtrasTag.job_id.name to jobId?.`val`(),
                ExtrasTag.state.name to true,
                ExtrasTag.business_id.name to bizId?.`val`(),
                ExtrasTag.worker.name to workerIDs.toTypedArray()
        )
        goTo(TimeSheetSuccessActivity::class.java, false, data)
        finish()
    }
}
