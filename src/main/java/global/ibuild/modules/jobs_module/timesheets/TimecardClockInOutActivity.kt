/*
 * Runs the screen that clocks the selected workers of one job in and out for a chosen day, and
 * that edits the clock-in and clock-out times of a single worker's segments. onCreate reads the
 * job, workers, day and flags from the intent. getData then fetches the job, and getJobWorkers
 * fetches the job's workers, that day's time sheets and the open past time sheets in one batched
 * request, attaching the sheets to each worker before setUpData fills the lists and clock fields.
 * Clock-in, clock-out, past-sheet clock-out and time edits each send one Volley request and, on
 * success, reload through getData, either at once or after a two-second delay. The shared calendar
 * carries picked times into the edit PATCH and into handleZombies, and isClockedOut decides which
 * button shows and whether the clocked time is a fixed span or a running count.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.app.TimePickerDialog
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.format.DateUtils
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.location.LocationServices

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.worker.WorkerTimecardClockInOutAdapter
import global.ibuild.modules.jobs_module.timesheets.worker.WorkerTimecardValidationAdapter
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.timesheets_module.ui.models.Piecework
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.android.synthetic.main.timecard_clock_in_out_activity.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TimecardClockInOutActivity : BaseActivity() {
    var workers: JSONArray? = null
    private val TAG = javaClass.simpleName
    /**
     * Read from the intent. When true, setUpData adds each selected worker's open past sheets to
     * the clock display, clock-out goes through handleZombies instead of handleClockOut, and
     * onCreate shows a notice dialog.
     */
    var zombies: Boolean? = null
    /**
     * Read from the intent and then flipped by successful clock-in or clock-out responses.
     * handleClockViews uses it to show exactly one of the two buttons, and setClockedHours uses it
     * to choose between a fixed span and the one-second ticker.
     */
    private var isClockedOut: Boolean? = null
    var job: JSONObject? = null
    /**
     * Filled by the piecework observer. Each non-empty emission is appended, and nothing here
     * clears the list.
     */
    private var pieceworkUnits: MutableList<Piecework> = ArrayList()
    /**
     * Holds only the selected workers, taken from the last load, with their attached time sheets.
     * The clock actions, getWorkers and handleZombies all read it.
     */
    private var workersList: MutableList<Worker_Attendance> = ArrayList()
    /**
     * Holds every worker of the job from the last getJobWorkers response. setUpData filters it
     * down into workersList.
     */
    private val workersListObj = ArrayList<Worker_Attendance>()
    /**
     * Worker ids kept as strings from the intent. Each use parses them with Long.parseLong, so a
     * non-numeric entry throws NumberFormatException at that point.
     */
    private var workerIDs: MutableList<String> = ArrayList()
    private var jobId: ID.Job? = null
    private var bizId: ID.Business? = null
    var mDate: String? = null
    var mDay: String? = null
    /**
     * Reset to 0 on each button press and incremented once per successful response.
     */
    private var workersForClockIn = 0
    private var workersForClockOut = 0
    var timeSheetDate: Date? = null
    private var jobModel: Jobs_Model? = null
    /**
     * This same list object is handed to WorkerTimecardClockInOutAdapter. getTimeSheetSegments
     * clears and refills it in place so that the adapter sees the new rows.
     */
    private var timeSheetSegments: MutableList<TimeSheetSegment> = ArrayList()
    private lateinit var workerTimeCardClockInOutAdapter: WorkerTimecardClockInOutAdapter
    /**
     * Created when the activity is built. The time picker overwrites only its hour and minute, and
     * handleZombies sends its current millis as the clock-out time, so the date part stays the day
     * the screen was opened.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Set only after a successful clock-out edit. While it is set, handleClockOut sends it as
     * clockout_time, and it is cleared after a successful clock-out.
     */
    private var modifiedClockOutTime : Calendar? = null
    private lateinit var jobTimeSheetViewModel: JobTimeSheetViewModel
    private var timePickerDialog: TimePickerDialog? = null
    /**
     * Holds the segment whose time is being edited, together with the JSON attribute name in
     * clockStatus. The adapter callbacks set both before opening the picker, and the picker
     * listener reads both.
     */
    private var timeSheetEdition: TimeSheetSegment? = null
    private var clockStatus: String? = null
    /**
     * Drives only the one-second clocked-time ticker. It is cleared before each new ticker, when a
     * clocked-out span is shown, and in onDestroy.
     */
    val mainHandler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.timecard_clock_in_out_activity)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // The factory receives the activity through a WeakReference, and ViewModelProviders keeps
        // one JobTimeSheetViewModel per activity across configuration changes.
        jobTimeSheetViewModel = ViewModelProviders.of(
                this, JobTimeSheetViewModelFactory(WeakReference(this)))
                .get(JobTimeSheetViewModel::class.java)

        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // jobModel is assigned only in getJobData, so at this point the fallback from
        // Utils.getDefaultTimeZone is the one that applies.
        val timeZone = jobModel?.timezone ?: Utils.getDefaultTimeZone()
        calendar.timeZone = timeZone
        timeDialog()
        Utils.setNavigationOnClickListener(toolbar) { goBack() }
        // The intent values must be read before the first network call and before
        // handleClockViews, because both depend on them.
        isClockedOut = Utils.getIntentBoolean(intent, ExtrasTag.status)
        jobId = ID.Job.wrap(Utils.getIntentLong(intent, ExtrasTag.job_id))
        bizId = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id))
        workerIDs = Utils.getIntentStringArray(intent, ExtrasTag.worker).toMutableList()
        mDate = Utils.getIntentString(intent, ExtrasTag.date)
        mDay = Utils.getIntentString(intent, ExtrasTag.name)
        // The extra is cast to a non-null Date, so if it is missing the cast throws and onCreate
        // stops here.
        timeSheetDate = Utils.getIntentSerializable(intent, ExtrasTag.timeSheetDate) as Date
        zombies = Utils.getIntentBoolean(intent, ExtrasTag.zombies)
        current_date.text = mDate
        current_date_day.text = mDay
        jobTimeSheetViewModel.loadSupportedPieceWorkUnits()
        observePieceworkUnits()
        // This first call shows the button that matches the intent's status. setUpData calls it
        // again after each reload.
        handleClockViews()
        Utils.setOnClickListener(cancel) { goBack() }
        // Passes false as jobStarted. promptTimeCardsValidations then opens the validation screen
        // and finishes this one.
        Utils.setOnClickListener(submit_validated_time) { promptTimeCardsValidations(workersList, false) }

        // Starts the chain getData, then getJobData, then getJobWorkers, then setUpData. The clock
        // buttons below do nothing useful until jobModel and workersList are filled by it.
        getData()

        Utils.setOnClickListener(clockIn) {
            // The counter is reset before each press so it counts only the successes of that
            // press.
            workersForClockIn = 0
            clockingIn()
        }
        Utils.setOnClickListener(clockOut) {
            workersForClockOut = 0
            clockingOut()
        }
        // The !! means a missing zombies extra, which getIntentBoolean is expected to return as
        // non-null, would throw here.
        if (zombies!!) AlertDialog.Builder(this)
                .setMessage(getString(R.string.you_have_past_time_sheets))
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    private fun goBack() {
        finish()
    }

    /**
     * Rebuilds the picker with 17:00 as its initial time in 12-hour mode. On a pick, the hour and
     * minute go into the shared calendar and the resulting instant is sent as the attribute chosen
     * in clockStatus for the segment in timeSheetEdition.
     */
    private fun timeDialog() {
        timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minutes ->
            calendar[Calendar.HOUR_OF_DAY] = hourOfDay
            calendar[Calendar.MINUTE] = minutes
            val time = calendar.time
            changeClockInTime(timeSheetEdition!!.id, time.time, clockStatus!!)
        }, 17, 0, false)
    }

    private fun clockingIn() {
        val ids = workerIDs.map { java.lang.Long.parseLong(it) }.toMutableList()
        // Before the first load workersList is empty, so the filtered array is empty and
        // handleClockIn returns without sending anything.
        val clockWorkers = workersList.filter { it.user_id.`val`() in ids }.toMutableList()
        // Nothing is sent until getData has loaded jobModel.
        handleClockIn(jobModel ?: return, *clockWorkers.toTypedArray())
    }

    private fun clockingOut() {
        val ids = workerIDs.map { java.lang.Long.parseLong(it) }.toMutableList()
        val clockWorkers = workersList.filter { it.user_id.`val`() in ids }.toMutableList()
        // With zombies set, all open segments are closed through handleZombies even before
        // jobModel is loaded. Otherwise clock-out waits for jobModel like clock-in does.
        if (zombies!!) handleZombies() else handleClockOut(jobModel ?: return, *clockWorkers.toTypedArray())
    }

    /**
     * Sends a PATCH to the single time sheet segment with one field, attribute, set to the new
     * time in epoch milliseconds. For example, {"clock_in_datetime": 1700000000000}.
     */
    private fun changeClockInTime(timeSheetID: ID.Timesheet, newTime: Long, attribute: String) {
        loader.visibility = View.VISIBLE
        val url = AppConfig.TIMESHEETS_URL() + "/$timeSheetID"
        val jsonRequest = JSONObject()
        jsonRequest.put(attribute, newTime)
        val stringRequest = object : JsonObjectRequest(Request.Method.PATCH, url, jsonRequest, Response.Listener<JSONObject> { response ->
            dismissProgress()
            var jsonResponse: JSONObject? = null
            var status: Int? = null
            try {
                Utils.LogI("RESPONSE", response)
                jsonResponse = JSONObject(response.toString())
                status = Utils.getStatusCode(jsonResponse)
                // The server message is shown before the success check, so it appears on both
                // outcomes. A response without "message" throws here and goes to the catch block.
                Utils.toast(this, jsonResponse.getString("message"))
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    loader.visibility = View.GONE
                    Utils.toast(this, getString(R.string.timesheet_updated))
                    // This keeps a copy of the shared calendar, so a later pick in the time dialog
                    // does not move the clock-out time that handleClockOut will send.
                    if (attribute == "clock_out_datetime") modifiedClockOutTime = calendar.clone() as Calendar
                    // A new picker is built after each successful edit, and getData reloads the
                    // segments so that the list shows the stored times.
                    timeDialog()
                    getData()
                }
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, this, url, jsonRequest, response, jsonResponse, status)
            }
        }, Response.ErrorListener { error ->
            run {
                dismissProgress()
                ExceptionHandler.handleAndContinue(error, this, url, jsonRequest)
                Utils.toast(this, AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
            }
        }) {}
        // Volley's DefaultRetryPolicy arguments are the initial timeout in milliseconds, the
        // maximum retry count of 1, and a backoff multiplier of 1.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f)
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "re_login_social")

    }

    private fun observePieceworkUnits() {
        jobTimeSheetViewModel.pieceWorkList.observe(this,
                Observer<List<Piecework>?> {
                    // Null and empty emissions are ignored. Anything else is appended to
                    // pieceworkUnits.
                    if (!it.isNullOrEmpty()) {
                        pieceworkUnits.addAll(it)
                    }
                })
    }

    /**
     * Fetches the job record through the session's list-query body. The first element of the
     * response's "data" array is passed on to getJobData, which reads its own nested "data"
     * object.
     */
    private fun getData() {
        loader.visibility = View.VISIBLE
        val jobUrl = AppConfig.JOBS() + "/" + jobId
        val jObjRequest = Utils.makeSimpleListQueryBody(session, jobUrl)
        val stringReq = object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                Utils.LogI(TAG, "Response: ", jObj)
                try {
                    // A missing "data" array skips parsing. An empty array throws inside
                    // getJSONObject(0) and is caught below.
                    jObj.optJSONArray("data")?.getJSONObject(0)?.let { getJobData(it) }
                } catch (e: Exception) {
                    // Exceptions for which Utils.unattached returns true are dropped without
                    // reporting. All others go to ExceptionHandler.
                    if (!Utils.unattached(e))
                        ExceptionHandler.handleAndContinue(e, this, this, jObjRequest, jObj)
                }
            }
        }
        val req = Utils.makeSimpleListQuery(session, this, stringReq, jObjRequest)
        // Adding request to request queue
        req.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(req)
    }

    private fun getJobData(response: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
            // This is the only place jobModel is assigned. The worker load that follows needs it
            // for the pay calculations, which use jobModel!!.
            jobModel = Jobs_Model.fromJson(response.optJSONObject("data"))
            getJobWorkers()
        }
    }

    // Loads the job's workers, the time sheets of the selected day and the open past time sheets in one request
    private fun getJobWorkers() {
        // workersListObj is cleared before the request goes out, and it is filled again only when
        // the response listener runs.
        if (workersListObj.isNotEmpty()) workersListObj.clear()
        val currentDate = Calendar.getInstance().time
        val start = Utils.beginningOfDay(timeSheetDate, Utils.getDefaultTimeZone())
        // Unlike start, end is computed without passing a time zone.
        val end = Utils.endOfDay(timeSheetDate)
        val today = Utils.beginningOfDay(Calendar.getInstance().time, Utils.getDefaultTimeZone())
        val workers = ArrayList<Worker_Attendance>()
        val workersURL = AppConfig.JOBS() + "/" + jobId + "/workers"
        // compareTo returns 0 only when the selected day starts at the same instant as today. In
        // that case the sheets are requested without a date range. Any other day sends start_date
        // and end_date in epoch milliseconds.
        val timeSheetDateRangeURL = if (start.compareTo(today) == 0)
            AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId
        else
            AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId.toString() + "&start_date=" + start.time + "&end_date=" + end.time
        val zombieTimeSheetsURL = (AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId
                + "&flip_polarity=true&return_joined=Users")
        // The order of the three URLs sets the order of the batched results. The listener reads
        // index 0 as workers, index 1 as the selected day's sheets and index 2 as the past sheets.
        val requestBody = Utils.makeSimpleListQueryBody(
                session, workersURL, timeSheetDateRangeURL, zombieTimeSheetsURL)
        val workersRequest = Utils.makeSimpleListQuery(session, this, object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                Utils.LogI(TAG, "Response: ", jObj)
                try {
                    val jArr = jObj.optJSONArray("data")
                    if (jArr != null) {
                        val workersJson = jArr.getJSONObject(0)
                        val pastTimeSheets = jArr.getJSONObject(1)
                        val zombieTimeSheets = jArr.getJSONObject(2)
                        // The sheets are parsed only when the workers part passes the response
                        // check. Otherwise workers stays empty, and setUpData receives an empty
                        // list.
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(workersJson, IbuildLocatingAppCompatActivity.context)) {
                            val jArrWorkers = workersJson.getJSONArray("data")
                            val len = jArrWorkers.length()
                            for (i in 0 until len) {
                                val jObjWorker = jArrWorkers.getJSONObject(i)
                                val worker = Worker_Attendance.fromJson(jObjWorker)
                                worker.selected = false
                                worker.type = Worker_Attendance.ItemType.PAYMENTS
                                workers.add(worker)
                            }
                            val pastTimeSheetList = pastTimeSheets.getJSONArray("data")
                            val zombieTimeSheetList = zombieTimeSheets.getJSONArray("data")
                            val len1 = pastTimeSheetList.length()
                            for (j in 0 until len1) {
                                val jPastTimeSheet = pastTimeSheetList.getJSONObject(j)
                                val jobTimeZone = Utils.getString(jPastTimeSheet, "job_timezone")
                                val projectTimeZone = Utils.getString(jPastTimeSheet, "project_timezone")
                                // The job's time zone wins over the project's. Whichever is used
                                // determines both how day_start is parsed and where the filter day
                                // begins.
                                val tz = jobTimeZone ?: projectTimeZone
                                val timeZone = TimeZone.getTimeZone(tz)
                                val timeSheet = TimeSheet(
                                        Utils.getUserID(jPastTimeSheet, "user_id"),
                                        Utils.getDate(jPastTimeSheet, "day_start", timeZone))
                                val timeSheetDate = timeSheet.date
                                // Both bounds are the start of the selected day in the sheet's
                                // zone. So the condition below holds only when the sheet's
                                // day_start equals that instant, which is the case for a sheet of
                                // that same day.
                                val filterStart = Utils.beginningOfDay(this@TimecardClockInOutActivity.timeSheetDate, timeZone)
                                val filterEnd = Utils.beginningOfDay(this@TimecardClockInOutActivity.timeSheetDate, timeZone)
                                if (timeSheetDate.time >= filterStart.time && timeSheetDate.time <= filterEnd.time) {
                                    val jArrTimeSheetSegments = jPastTimeSheet.getJSONArray("timesheets")
                                    val timeSheetSegments = ArrayList<TimeSheetSegment>()
                                    val len2 = jArrTimeSheetSegments.length()
                                    for (k in 0 until len2) {
                                        val jTimeSheetSegment = jArrTimeSheetSegments.getJSONObject(k)
                                        val timeSheetSegment = TimeSheetSegment.fromJson(jTimeSheetSegment)
                                        // Approved segments are dropped, so the pay and the
                                        // segment list cover only segments still awaiting
                                        // approval.
                                        if (!timeSheetSegment.isApproved) {
                                            timeSheetSegments.add(timeSheetSegment)
                                        }
                                    }
                                    timeSheet.timeSheetSegments = timeSheetSegments
                                    timeSheet.totalPay = getTotalPay(timeSheet, jobModel!!)
                                    // The sheet is attached to the first worker whose user id
                                    // matches. If a second sheet for the same user passes the
                                    // filter, it replaces the first.
                                    for (i in workers.indices) {
                                        val currentWorker = workers[i]
                                        if (ID.User.`is`(currentWorker.user_id, timeSheet.user_id)) {
                                            currentWorker.timeSheet = timeSheet
                                            workers[i] = currentWorker
                                            break
                                        }
                                    }
                                }
                            }
                            val pastTimeSheetsList = ArrayList<TimeSheet>()
                            for (m in 0 until zombieTimeSheetList.length()) {
                                val jZombieTimeSheet = zombieTimeSheetList.getJSONObject(m)
                                val zombieJobTimeZone = Utils.getString(jZombieTimeSheet, "job_timezone")
                                val zombieProjectTimeZone = Utils.getString(jZombieTimeSheet, "project_timezone")
                                val zombieTimeZone = zombieJobTimeZone ?: zombieProjectTimeZone
                                val zombieTimeSheet = TimeSheet(
                                        Utils.getUserID(jZombieTimeSheet, "user_id"),
                                        Utils.getDate(jZombieTimeSheet, "day_start", TimeZone.getTimeZone(zombieTimeZone))
                                )
                                val jZombieTimeSheetSegments = jZombieTimeSheet.getJSONArray("timesheets")
                                val zombieTimeSheetSegments = ArrayList<TimeSheetSegment>()
                                val len3 = jZombieTimeSheetSegments.length()
                                for (n in 0 until len3) {
                                    val jZombieTimeSheetSegment = jZombieTimeSheetSegments.getJSONObject(n)
                                    val zombieTimeSheetSegment = TimeSheetSegment.fromJson(jZombieTimeSheetSegment)
                                    // Segments not yet approved are kept for past sheets, open
                                    // ones included so the zombie clock-out closes them. The sheet
                                    // is then kept only if its total pay is GT0 or it is still open.
                                    if (!zombieTimeSheetSegment.isApproved) {
                                        zombieTimeSheetSegments.add(zombieTimeSheetSegment)
                                    }
                                }
                                zombieTimeSheet.timeSheetSegments = zombieTimeSheetSegments
                                zombieTimeSheet.totalPay = getTotalPay(zombieTimeSheet, jobModel!!)
                                // A sheet with zero pay and no open segment is left out, so it
                                // neither shows nor counts toward the validated flag.
                                if (zombieTimeSheet.totalPay.GT0() || zombieTimeSheet.activeTimeSheetSegment != null) {
                                    pastTimeSheetsList.add(zombieTimeSheet)
                                }
                            }
                            for (i in workers.indices) {
                                val currentWorker = workers[i]
                                val zombies = ArrayList<TimeSheet>()
                                // Every matching sheet goes into pastTimeSheets, and the
                                // validated flag holds only while each of them is validated.
                                for (zombie in pastTimeSheetsList) {
                                    if (ID.User.`is`(currentWorker.user_id, zombie.user_id)) {
                                        zombies.add(zombie)
                                    }
                                    if (ID.User.`is`(currentWorker.user_id, zombie.user_id)) {
                                        // A sheet with no segments sets the flag to true outright.
                                        // That drops whatever earlier sheets decided, so the flag
                                        // reflects only the sheets after the last empty one,
                                        // combined with the value that Worker_Attendance.fromJson
                                        // set.
                                        if (zombie.timeSheetSegments.isEmpty()) {
                                            currentWorker.allPastTimeSheetsValidated = true
                                        } else {
                                            currentWorker.allPastTimeSheetsValidated = currentWorker.allPastTimeSheetsValidated && TimeSheetUtils.verifyAllTimeSheetsValidated(zombie.timeSheetSegments)
                                        }
                                        workers[i] = currentWorker
                                    }
                                }
                                currentWorker.pastTimeSheets = zombies
                            }
                        }
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(
                            e, AppController.getAppContext(),
                            this, jObj)
                }
                // This runs after any parse exception as well, so whatever was collected before
                // the failure is what setUpData shows.
                loader.visibility = View.GONE
                workersListObj.clear()
                workersListObj.addAll(workers)
                setUpData()
            }
        }, Response.ErrorListener {
            ExceptionHandler.handleAndContinue(
                    it, AppController.getAppContext())
        }, requestBody)

        workersRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(workersRequest)
    }

    private fun setUpData() {
        val selectedWorkerIds = workerIDs.map { java.lang.Long.parseLong(it) }.toMutableList()

        // This is the attendance list of the job record, filtered to the selected ids. It controls
        // whether workersList is filled and which workers the horizontal list shows.
        val workersAttendance = jobModel?.workerAttendanceList
                ?.filter { it.user_id.`val`() in selectedWorkerIds }
                ?.toMutableList()

        val workersFromList = workersListObj
                .filter { it.user_id.`val`() in selectedWorkerIds }
                .toMutableList()

        // workersList is filled from the loaded workers only when the job's attendance list has at
        // least one selected worker. Otherwise it stays empty, and the clock buttons then send
        // nothing.
        if (!workersList.isNullOrEmpty()) workersList.clear()
        if (!workersAttendance.isNullOrEmpty()) workersList.clear()
        if (!workersAttendance.isNullOrEmpty()) workersList.addAll(workersFromList)

        // set selected workerRV
        if (workersAttendance != null) {
            // The horizontal list takes its order from the job's attendance list, but it shows the
            // loaded worker objects, which carry the time sheets.
            val workerValidationAdapter = WorkerTimecardValidationAdapter(this, getWorkers(workersAttendance))
            selectedWorkers.adapter = workerValidationAdapter
            selectedWorkers.setHasFixedSize(true)
            selectedWorkers.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            workerValidationAdapter.notifyDataSetChanged()
        }
        // set clock time
        val allTimeSheets = ArrayList<TimeSheet>()
        // get worker time sheets
        for (workerAttendance in workersList) {
            // Each selected worker's sheet for the day is included. With zombies set, the worker's
            // past sheets that still have an open segment are added too.
            if (workerAttendance.timeSheet != null) allTimeSheets.add(workerAttendance.timeSheet!!)
            if (zombies!!) {
                val zombieTimeSheets = workerAttendance.pastTimeSheets.filter { it.activeTimeSheetSegment != null }
                allTimeSheets.addAll(zombieTimeSheets)
            }

        }
        // With several workers, only the combined clock fields are shown. A single worker with
        // sheets also gets the editable segment list.
        if (workersList.size > 1) {
            groupClocks.visibility = View.VISIBLE
            timeSheets.visibility = View.GONE
            setClockedHours(allTimeSheets)
        } else {
            groupClocks.visibility = View.GONE
            if (allTimeSheets.isNullOrEmpty()) {
                clockInTitles.visibility = View.GONE
                timeSheets.visibility = View.GONE
            } else {
                timeSheets.visibility = View.VISIBLE
                clockInTitles.visibility = View.VISIBLE
                setClockedHours(allTimeSheets)
                // The adapter holds the shared timeSheetSegments list. The two callbacks record
                // which segment and which attribute the picker should update.
                workerTimeCardClockInOutAdapter = WorkerTimecardClockInOutAdapter(this, timeSheetSegments, jobModel!!,
                        object : WorkerTimecardClockInOutAdapter.TimeSegmentEdition {
                            override fun clockInTimeEdit(timeSegment: TimeSheetSegment?) {
                                timeSheetEdition = timeSegment
                                clockStatus = "clock_in_datetime"
                                timePickerDialog?.show()
                            }

                            override fun clockOutTimeEdit(timeSegment: TimeSheetSegment?) {
                                timeSheetEdition = timeSegment
                                clockStatus = "clock_out_datetime"
                                timePickerDialog?.show()
                            }

                        })
                timeSheets.adapter = workerTimeCardClockInOutAdapter
                timeSheets.setHasFixedSize(true)
                timeSheets.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                // This must run after the adapter is assigned, because getTimeSheetSegments
                // notifies workerTimeCardClockInOutAdapter, which is lateinit.
                getTimeSheetSegments(allTimeSheets)

            }

        }
        handleClockViews()

    }

    /**
     * Maps each attendance entry to the workersList entry with the same user id. Entries with no
     * loaded match are skipped, and a null input gives an empty list.
     */
    private fun getWorkers(workerAttendance: List<Worker_Attendance>?): List<Worker_Attendance> {
        val workers = ArrayList<Worker_Attendance>()
        workerAttendance?.forEach { attendance ->
            workersList.firstOrNull { ID.User.`is`(it.user_id, attendance.user_id) }?.let { workers.add(it) }
        }
        return workers
    }

    private fun setClockedHours(todayTimeSheets: List<TimeSheet>) {
        // When clocked out, the ticker is stopped and the fields show the earliest clock-in, the
        // latest clock-out and the span between them.
        if (isClockedOut!!) {
            mainHandler.removeCallbacksAndMessages(null)
            clocked_time.text = showClockedHours(0.0)
            val clockOutTime = getClockOutTime(todayTimeSheets)
            clockOutTime?.let {
                this.clockOutTime.text = Editable.Factory.getInstance().newEditable(showClockedTime(it))
            }

            val clockInTime = getClockInTime(todayTimeSheets)
            clockInTime?.let {
                this.clockInTime.text = Editable.Factory.getInstance().newEditable(showClockedTime(it))
            }
            if (clockOutTime != null && clockInTime != null) {
                // The difference in milliseconds is turned into hours. Clock-in at 08:00 and
                // clock-out at 16:30 give 30,600,000 ms, which is 8.5 hours and is shown as
                // 08:30:00.
                clocked_time.text = showClockedHours((clockOutTime.time - clockInTime.time) / (60.0 * 60.0 * 1000.0))
                // Submitting for validation is enabled only when both times were found. The
                // clocked-in branch below always disables it.
                submit_validated_time.isEnabled = true
            }
        } else {
            submit_validated_time.isEnabled = false
            val clockInTime = getClockInTime(todayTimeSheets)
            clockInTime?.let {
                this.clockInTime.text = Editable.Factory.getInstance().newEditable(showClockedTime(it))
            }
            updateClockedTime(todayTimeSheets)
        }

    }

    /**
     * Flattens the segments of every given sheet into the shared list, in sheet order. Sheets with
     * a null segment list are skipped.
     */
    private fun getTimeSheetSegments(timeSheets: List<TimeSheet>) {
        if (timeSheetSegments.isNotEmpty()) timeSheetSegments.clear()
        for (timeSheet in timeSheets) {
            if (timeSheet.timeSheetSegments != null)
                timeSheetSegments.addAll(timeSheet.timeSheetSegments)
        }
        workerTimeCardClockInOutAdapter.notifyDataSetChanged()
    }

    private fun updateClockedTime(timeSheets: List<TimeSheet>) {
        mainHandler.removeCallbacksAndMessages(null)
        // The runnable recomputes the time from the earliest clock-in until now and posts itself
        // again every 1000 ms. The removeCallbacksAndMessages call just before ensures only one
        // such loop runs at a time.
        mainHandler.post(object : Runnable {
            override fun run() {
                val now = Calendar.getInstance().time.time
                val clockIn = getClockInTime(timeSheets)
                if (clockIn != null) {
                    val clockHours = now - clockIn.time
                    clocked_time.text = showClockedHours(clockHours / (60.0 * 60.0 * 1000.0))
                }
                mainHandler.postDelayed(this, 1000)
            }
        })
    }

    private fun getClockInTime(timeSheets: List<TimeSheet>): Date? {
        var earliestTimeSheet: TimeSheet? = null
        // reduce throws on an empty list, so it runs only when there is at least one sheet. On
        // equal dates the earlier sheet in the list is kept.
        if (timeSheets.iterator().hasNext()) {
            earliestTimeSheet = timeSheets.reduce { earliest, timeSheet ->
                val day = timeSheet.date
                (if (earliest.date <= day) earliest else timeSheet)
            }
        }
        var earliestSegment: TimeSheetSegment? = null
        if (earliestTimeSheet != null && earliestTimeSheet.timeSheetSegments != null && earliestTimeSheet.timeSheetSegments.isNotEmpty()) {
            // Within the earliest-dated sheet, the segment with the smallest clock-in wins.
            // Segments of other sheets are not considered.
            val clockInDay = earliestTimeSheet.timeSheetSegments.reduce { earliest, timeSheet ->
                (if (earliest.clockInDateTime <= timeSheet.clockInDateTime) earliest else timeSheet)
            }
            earliestSegment = clockInDay
        }
        return earliestSegment?.clockInDateTime
    }

    private fun getClockOutTime(timeSheets: List<TimeSheet>): Date? {
        var latestTimeSheet: TimeSheet? = null
        if (timeSheets.iterator().hasNext()) {
            // This mirrors getClockInTime. It takes the sheet with the latest date, keeping the
            // earlier list entry on ties, and then that sheet's segment with the greatest
            // clock-out.
            latestTimeSheet = timeSheets.reduce { earliest, timeSheet ->
                val day = timeSheet.date
                (if (earliest.date >= day) earliest else timeSheet)
            }
        }
        var highestSegment: TimeSheetSegment? = null
        if (latestTimeSheet != null && latestTimeSheet.timeSheetSegments != null && latestTimeSheet.timeSheetSegments.isNotEmpty()) {
            val clockInDay = latestTimeSheet.timeSheetSegments.reduce { earliest, timeSheet ->
                (if (earliest.clockOutDateTime >= timeSheet.clockOutDateTime) earliest else timeSheet)
            }
            highestSegment = clockInDay
        }
        return highestSegment?.clockOutDateTime
    }

    /**
     * Splits fractional hours into whole hours, minutes and seconds, truncating each part. For
     * example, 1.5125 gives 1 hour; 0.5125 × 60 = 30.75 gives 30 minutes; 0.75 × 60 = 45 gives 45
     * seconds. The result is 01:30:45.
     */
    private fun showClockedHours(clockedTime: Double): String {
        val hours = clockedTime.toInt()
        val minutes = (clockedTime - hours) * 60.0
        val minutes1 = minutes.toInt()
        val seconds = (minutes - minutes1) * 60.0
        return getString(R.string.res_00_00_00_args, AppConfig.format("%02d", hours), AppConfig.format("%02d", minutes1), AppConfig.format("%02d", seconds.toInt()))
    }

    private fun showClockedTime(clockedDate: Date): String {
        val calendar = Calendar.getInstance()
        calendar.time = clockedDate
        val timeZone = jobModel?.timezone ?: Utils.getDefaultTimeZone()
        calendar.timeZone = timeZone
        // Calendar.HOUR runs from 0 to 11, so both noon and midnight come out as 0, and the return
        // below shows the hour_12 string for them.
        val hours = calendar[Calendar.HOUR]
        val minutes = calendar[Calendar.MINUTE]
        val seconds = calendar[Calendar.SECOND]
        val zoneName = timeZone.displayName
        // The short zone name is the first letter of each word of the display name. For example,
        // "East Africa Time" becomes "EAT".
        val zoneShortName = zoneName.split(" ").map { it.first() }.joinToString("")
        val amPm = DateUtils.getAMPMString(calendar[Calendar.AM_PM])
        return getString(R.string.res_00_00_00_am_args,
                if (hours == 0)
                    getString(R.string.hour_12) else AppConfig.format("%02d", hours), AppConfig.format("%02d", minutes), AppConfig.format("%02d", seconds), amPm, zoneShortName)
    }

    /**
     * Passes the job, day and selected worker ids on to TimecardValidationActivity as string
     * extras, then finishes this screen. jobModel ids are null if the job has not loaded yet.
     */
    private fun promptTimeCardsValidations(workers: List<Worker_Attendance>, jobStarted: Boolean) {
        val workerIds = getWorkerIds(workers)
        val workerItems = ArrayList<String>()
        workerIds.forEach {
            workerItems.add(it.`val`().toString())
        }
        goTo(TimecardValidationActivity::class.java, false, mapOf(
                ExtrasTag.job_id.name to jobModel?.id?.`val`(),
                ExtrasTag.business_id.name to jobModel?.businessId?.`val`(),
                ExtrasTag.date.name to mDate,
                ExtrasTag.name.name to mDay,
                ExtrasTag.timeSheetDate.name to timeSheetDate,
                ExtrasTag.status.name to jobStarted,
                ExtrasTag.worker.name to workerItems.toTypedArray()
        ))
        finish()
    }

    private fun getTotalPay(timeSheet: TimeSheet, job: Jobs_Model): CurrencyQuantity {
        // A sheet with no segments pays zero in the session user's currency.
        return if (timeSheet.timeSheetSegments.isEmpty())
            CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency)
        else {
            val paidSegments = timeSheet.getTotalDurationForPaidSegments()
            var totalHoursClocked = timeSheet.getTotalDurationForAllSegments()
            if (timeSheet.timeSheetSegments[0].validatedHours != null)
                // Validated hours taken from the first segment replace the clocked total after
                // truncation to whole hours. For example, 7.5 becomes 7.0.
                totalHoursClocked = timeSheet.timeSheetSegments[0].validatedHours.toInt().toDouble()
            val maxHoursAllowed = getMaxHoursAllowedPerJobFromTimeSegments(timeSheet.timeSheetSegments,
                    job.hours_per_day!!)
            val unpaidHours = totalHoursClocked - paidSegments

            // Example with hours_per_day 8 over one day, so at most 8 hours: 10 hours clocked with
            // 1 paid leaves 9 unpaid. That is over 8, and 8 is not below 1, so 8 − 1 = 7 hours are
            // paid. Without validated hours and within the limit, getTotalDuration(true) is used
            // instead.
            val totalTimeToPay: Double =
                    when {
                        unpaidHours > maxHoursAllowed ->
                            if (maxHoursAllowed < paidSegments) maxHoursAllowed
                            else maxHoursAllowed - paidSegments
                        timeSheet.timeSheetSegments[0].validatedHours == null ->
                            timeSheet.getTotalDuration(true)
                        else ->
                            if (totalHoursClocked < paidSegments) totalHoursClocked else unpaidHours
                    }

            // The pay scheme, rate, lump sum and per-lot rate come from the job. The lots
            // delivered are read from the first segment only, with null treated as 0.
            val calcTotalPay = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                    job.paymentRatePerHourQuantity,
                    totalTimeToPay,
                    job.payment_scheme,
                    job.hours_per_day,
                    job.getLumpsum_amount_quantity(),
                    getWorkerNumberOfLotsDelivered(timeSheet.timeSheetSegments[0].numberOfLotsDelivered),
                    job.ratePerLotQuantity)
            calcTotalPay
        }


    }

    /**
     * The day count starts at 1 and adds one for every later segment whose day differs from the
     * previous segment's day. Segments dated A, B, B give 2 days, and with hours_per_day 8 that
     * allows 16 hours.
     */
    private fun getMaxHoursAllowedPerJobFromTimeSegments(timeSheetSegments: List<TimeSheetSegment>, jobHoursPerDay: Double): Double {
        if (timeSheetSegments.isEmpty()) return 0.0

        var numberOfDays = 1
        val firstTimeSegment = timeSheetSegments[0]
        for (i in 1 until timeSheetSegments.size) {
            // Only neighbouring segments are compared. So days ordered A, B, A count as 3 days,
            // while A, A, B count as 2.
            if (Utils.beginningOfDay(timeSheetSegments[i - 1].date)
                    .compareTo(Utils.beginningOfDay(timeSheetSegments[i].date)) != 0) numberOfDays += 1
        }
        return numberOfDays.toDouble() * jobHoursPerDay
    }

    private fun getWorkerNumberOfLotsDelivered(numberOfLotsDelivered: Double?): Double? {
        return numberOfLotsDelivered ?: 0.0
    }

    private fun handleClockIn(jobsModel: Jobs_Model, vararg workers: Worker_Attendance) {
        val url = AppConfig.TIMESHEETS_URL()
        val jObjRequest = JSONObject()
        val workerIds = getWorkerIds(workers.toList())
        // An empty worker set returns here, after the ids are built and before any request or
        // location lookup.
        if (workers.isEmpty()) return
        val nonNullList = workerIds.map { it }.toMutableList()
        try {
            jObjRequest.put("job_id", jobsModel.id)
            // A single worker is sent as one user_id value. Several workers are sent as a JSON
            // array of their raw long ids.
            if (workers.size > 1) jObjRequest.put("user_id", toJSONArray(nonNullList)) else
                jObjRequest.put("user_id", workers[0].user_id)
            session.addUserLastKnownLocation(jObjRequest, "latitude", "longitude")
        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(
                    e, this, workers, url,
                    jObjRequest, workerIds)
        }
        // The POST is sent only if the session managed to put both coordinates into the body.
        // Otherwise the user is asked to enable location, and the GPS check loop starts again.
        if (jObjRequest.has("latitude") && jObjRequest.has("longitude")) {
            loader.visibility = View.VISIBLE
            val jsonRequest = object : JsonObjectRequest(Request.Method.POST, url, jObjRequest, Response.Listener<JSONObject> { response ->
                try {
                    Utils.LogI("RESPONSE", response)
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, this)) {
                        workersForClockIn++
                        Utils.toast(this, getString(R.string.successfully_clocked_in))
                        isClockedOut = false
                        // refreshData waits two seconds before reloading, and it shows the loader
                        // in the meantime.
                        refreshData()
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(
                            e, AppController.getAppContext(),
                            this, url, response, response)
                    Utils.toast(this, getString(R.string.unable_to_clock_in))
                }
            }, Response.ErrorListener { error ->
                ExceptionHandler.handleAndContinue(
                        error, this, url, jObjRequest)
                Utils.toast(this, getString(R.string.unable_to_clock_in))
            }) {}
            jsonRequest.retryPolicy = DefaultRetryPolicy(
                    0,
                    1,
                    1f)
            AppController.getInstance().addToRequestQueue(jsonRequest, "clock_in")
        } else {
            Utils.toast(this, getString(R.string.please_enable_location_to_continue))
            checkForLocation()
        }

    }

    private fun handleClockOut(jobsModel: Jobs_Model, vararg workers: Worker_Attendance) {
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val jObjRequest = JSONObject()
        val workerIds = getWorkerIds(workers.toList())
        if (workers.isEmpty()) return
        val nonNullList = workerIds.map { it }.toMutableList()
        try {
            jObjRequest.put("job_id", jobsModel.id)
            if (workers.size > 1) jObjRequest.put("user_id", toJSONArray(nonNullList)) else
                jObjRequest.put("user_id", workers[0].user_id)
            // clockout_time is added only when a clock-out edit has been saved earlier. Otherwise
            // the body carries just job_id and user_id.
            if (modifiedClockOutTime != null) jObjRequest.put("clockout_time", modifiedClockOutTime?.timeInMillis)
        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(
                    e, this, workers, url,
                    jObjRequest, workerIds)
        }
        val jsonRequest = object : JsonObjectRequest(Request.Method.PUT, url, jObjRequest, Response.Listener<JSONObject> { response ->
            var jsonResponse: JSONObject? = null
            var status: Int? = null
            try {
                Utils.LogI("RESPONSE", response)
                jsonResponse = JSONObject(response.toString())
                status = Utils.getStatusCode(jsonResponse)
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    Utils.toast(this, getString(R.string.successfully_clocked_out))
                    // The edited time is cleared after a successful clock-out, so the next
                    // clock-out does not send it again.
                    modifiedClockOutTime = null
                    workersForClockOut++
                    isClockedOut = true
                    refreshData()
                }

            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(
                        e, this, url,
                        jObjRequest, response, jsonResponse, status)

            }

        }, Response.ErrorListener { error ->
            ExceptionHandler.handleAndContinue(
                    error, this, url, jObjRequest)
            Utils.toast(IbuildLocatingAppCompatActivity.context, AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
        }) {}
        jsonRequest.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f)
        AppController.getInstance().addToRequestQueue(jsonRequest)

    }

    /**
     * Clocks out every segment that has no clock-out time, by segment id rather than by user.
     * A worker with no timeSheet for the selected day contributes only past sheets.
     */
    private fun handleZombies() {
        // Collects each selected worker's sheet for the day and, with zombies set, all of that
        // worker's past sheets as well.
        val timeSheet = mutableListOf<TimeSheet>()
        workersList.forEach { worker ->
            worker.timeSheet?.let { timeSheet.add(it) }
            if (zombies!!) timeSheet.addAll(worker.pastTimeSheets)
        }
        val timeSheetSegments = mutableListOf<TimeSheetSegment>()
        timeSheet.forEach {
            if (it.timeSheetSegments != null && it.timeSheetSegments.isNotEmpty())
                it.timeSheetSegments.forEach { segment ->
                    if (segment.clockOutDateTime == null) {
                        timeSheetSegments.add(segment)
                    }
                }
        }
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val jObjRequest = JSONObject()
        val sheetSegmentIds = timeSheetSegments.map { it.id }.toMutableList()
        try {
            jObjRequest.put("timesheet_id", ID.toJSONArray(*sheetSegmentIds.toTypedArray()))
            // The clock-out instant comes from the shared calendar, which keeps the day the screen
            // was opened and any hour and minute picked in the dialog.
            jObjRequest.put("clockout_time", calendar.timeInMillis)
        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this, sheetSegmentIds, url, jObjRequest)
        }
        Utils.LogE("BODY", jObjRequest.toString())
        showProgress(getString(R.string.clocking_worker_out___))
        val jsonRequest = object : JsonObjectRequest(Request.Method.PUT, url,
                jObjRequest, Response.Listener<JSONObject> { response ->
            dismissProgress()
            var jsonResponse: JSONObject? = null
            var status: Int? = null
            try {
                Utils.LogE("RESPONSE", response.toString())
                jsonResponse = JSONObject(response.toString())
                status = Utils.getStatusCode(jsonResponse)
                Utils.toast(this, jsonResponse.getString("message"))


                // A good response marks the workers clocked out and reloads at once.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    isClockedOut = true
                    getData()
                }

            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(
                        e, this, url,
                        jObjRequest, response, jsonResponse, status)

            }

        }, Response.ErrorListener { error ->
            run {
                dismissProgress()
                ExceptionHandler.handleAndContinue(
                        error, this, url, jObjRequest)
                Utils.toast(this, AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
            }
        }) {}
        jsonRequest.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f)
        AppController.getInstance().addToRequestQueue(jsonRequest)
    }


    private fun refreshData() {
        loader.visibility = View.VISIBLE
        // Handler() binds to the looper of the calling thread. Here that is the main thread, so
        // getData runs there after 2000 ms.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                getData()
            }
        }, 2000)

    }

    /**
     * Keeps the input order. Duplicate workers give duplicate ids.
     */
    private fun getWorkerIds(list: List<Worker_Attendance>): List<ID.User> {
        return list.map { it.user_id }.toMutableList()
    }

    /**
     * Writes each id as its raw long value, which is the form handleClockIn sends for several
     * workers.
     */
    private fun toJSONArray(ids: List<ID.User>): JSONArray {
        val array = JSONArray()
        ids.forEach {
            Utils.jaAdd(array, it.`val`())
        }
        return array
    }

    private fun handleClockViews() {
        if (isClockedOut!!) {
            clockOut.visibility = View.GONE
            clockIn.visibility = View.VISIBLE
        } else {
            clockOut.visibility = View.VISIBLE
            clockIn.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts a new location check, which keeps polling until GPS is on.
        checkForLocation()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun checkForLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        Utils.LogE(TAG, "Location provider: $gps_enabled")
        // While the GPS provider is off, this check is scheduled again every second. Once it is
        // on, the last known location is fetched a single time.
        if (!gps_enabled) {
            Handler().postDelayed(object : Runnable {
                override fun run() {

                    checkForLocation()

                }

            }, 1000)
        } else {
            updateLocation()
        }
    }

    private fun updateLocation() {
        // The location is read only if checkforPerms passes for both the fine and the coarse
        // permission. Otherwise nothing is fetched.
        if (
                checkforPerms(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The fused provider's last known location may be null, which happens when no fix is
            // cached. In that case it is only logged. Otherwise it is handed to
            // Utils.handleFoundLocation with the session.
            LocationServices.getFusedLocationProviderClient(this)
                    .lastLocation.addOnSuccessListener(this) { location ->
                        if (location != null) Utils.handleFoundLocation(
                                session, location, null, this, null)
                        else
                            Utils.LogE(TAG, "Location not found")
                    }
        }
    }
}
