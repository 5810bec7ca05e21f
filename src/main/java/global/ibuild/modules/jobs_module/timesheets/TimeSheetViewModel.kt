/*
 * Loads a job and its workers' timesheets, works out hours and pay for each worker, and sends
 * clock in and clock out requests. getJobData batches a job lookup with a timesheet query and
 * posts the results to jobModel and zombiesObj. getJobWorkers batches three queries: the workers,
 * the timesheets in a date range (or today), and all timesheets for the job. It merges them into
 * Worker_Attendance items priced by getTimeSheetPay and posts those to workersList. startDateObj
 * and endDateObj default to today, are overwritten by each getJobWorkers call, and are read again
 * when its response is filtered. The clock requests post the IDs they sent to their LiveData, but
 * only once the response passes the status check.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is held weakly, so every activity.get() used for toasts, status checks and headers
 * may return null once the activity is gone. Network callbacks publish through postValue, which
 * may be called from any thread.
 */
class TimeSheetViewModel(//region ---------------------------------- Context and other init fields ----------------------------------
        val activity: WeakReference<Activity>) : ViewModel() {
    //endregion

    //region------------------------------------------ Fields ------------------------------------------------
    private val TAG = this.javaClass.simpleName
    /**
     * Set once in init and reused for every query body and every request's headers.
     */
    internal val session: SessionManager
    /**
     * Current loading status of the ViewModel.
     */
    private val loadingJobs: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Timesheets response received together with the job data.
     */
    private var zombiesObj: MutableLiveData<JSONObject> = MutableLiveData()
    /**
     * The loaded job.
     */
    private var jobModel: MutableLiveData<Jobs_Model> = MutableLiveData()
    /**
     * The job's workers together with their attendance.
     */
    private var workersList: MutableLiveData<List<Worker_Attendance>?> = MutableLiveData()
    /**
     * IDs of the workers whose clock in or clock out request succeeded.
     */
    private var clockInWorkerIDs: MutableLiveData<List<ID.User>> = MutableLiveData()

    private var clockOutWorkerIDs: MutableLiveData<List<ID.User>> = MutableLiveData()
    /**
     * These two dates hold the range of the latest getJobWorkers call. The response listener reads
     * these fields, not its parameters, when it filters timesheets. A second call made before the
     * first response arrives therefore changes the filter the first response uses.
     */
    private var startDateObj: Date? = null
    private var endDateObj: Date? = null
    //endregion

    //region---------------------------------------- Initialization ----------------------------------------------
    init {
        this.session = SessionManager.session()
        // After construction both dates hold the same instant, so they are non-null before
        // getJobWorkers ever runs.
        setDefaultTimeSheetDatesToday()
    }

    private fun setDefaultTimeSheetDatesToday() {
        //DATES TO 'TODAY' ON INIT
        val today = Calendar.getInstance().time
        // Property initializers run before the init block, so both fields are null here on the
        // first pass, and both take the same instant.
        if (startDateObj == null || endDateObj == null) {
            startDateObj = today
            endDateObj = today
        }
    }
    //endregion

    //region ---------------------------------- Network Requests ----------------------------------
    /**
     * Fetches Job Data from the Server
     *
     * @param jobId ID of the job to request the data of
     */
    fun getJobData(jobId: ID.Job) {
        val controller = AppController.getInstance()
        // This is the first operation in the batch, the job record. MAIN_URL is the second, the
        // job's timesheets joined with Users.
        val jobOp = AppConfig.JOBS() + "/" + jobId
        val MAIN_URL = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId + "&flip_polarity=true" + "&return_joined=Users"
        // Only the success and error paths of getJobWorkers post false to loadingJobs.
        this.loadingJobs.postValue(true)
        // Both operations are sent in one request. The listener reads the results by position:
        // index 0 for the job, index 1 for the timesheets.
        val op_array = Utils.makeSimpleListQueryBody(session, jobOp, MAIN_URL)

        val responseListener = object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                Utils.LogI(TAG, "Response: ", jObj)
                try {
                    val data = jObj.optJSONArray("data")
                    if (data != null) {
                        // getJSONObject throws JSONException when the index is missing, and that
                        // lands in the catch below.
                        val dataDataArray = data.getJSONObject(0)

                        // Each part is checked separately. A failed job part does not stop the
                        // timesheet part at index 1 from being posted.
                        if (AppConfig.isResponseGoodToProceed_Without_Message(dataDataArray, activity.get())) {
                            val job = dataDataArray.optJSONObject("data")
                            jobModel.postValue(Jobs_Model.fromJson(job))
                        }

                        val zombiesData = data.getJSONObject(1)
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(zombiesData, activity.get())) {
                            zombiesObj.postValue(zombiesData)
                        }
                    }
                } catch (e: Exception) {
                    //for context detached exceptions
                    if (!Utils.unattached(e)) {
                        // Exceptions that Utils.unattached reports are dropped without logging.
                        // All others go to the handler together with the request body and the
                        // response.
                        ExceptionHandler.handleAndContinue(e, this, this, op_array, jObj)
                    }
                }
            }
        }

        val simpleRequest = Utils.makeSimpleListQuery(session, activity.get(), responseListener, op_array)
        // The policy is a 0 ms initial timeout, one retry and a backoff multiplier of 1.0. The
        // same policy is set on every request in this class.
        simpleRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        controller.addToRequestQueue(simpleRequest)
    }


    /**
     * Fetches Job Workers from the Server
     *
     * @param timeSheetStartDate first day of the period to fetch the timesheets of
     */
    private fun getJobWorkers(timeSheetStartDate: Date, timeSheetEndDate: Date, jobModel: Jobs_Model,
                              projectModel: Projects_Model, jobId: ID.Job?) {
        startDateObj = timeSheetStartDate
        endDateObj = timeSheetEndDate

        // The zone is chosen in this order: the job's zone, then the project's zone, then
        // Utils.getDefaultTimeZone(). It is used to widen the range to whole days and is sent to
        // the server.
        var jobTimeZone: TimeZone? = jobModel.timezone
        val projTimeZone = projectModel.timezone
        if (jobTimeZone == null) {
            if (projTimeZone != null) {
                jobTimeZone = projTimeZone
            } else {
                jobTimeZone = Utils.getDefaultTimeZone()
            }
        }

        val startDateDb: Date
        val endDateDb: Date
        var startDateServerParam = ""

        // The range is widened to whole days in that zone. With a start and end on Tuesday, the
        // range runs from Tuesday's beginning of day to Tuesday's end of day.
        startDateDb = Utils.beginningOfDay(startDateObj, jobTimeZone)
        endDateDb = Utils.endOfDay(endDateObj, jobTimeZone)

        val todaysDate = Calendar.getInstance().time
        //don't send startDate, endDate and timezone if the user is only interested in today's date
        val todayBeginningOfDay = Utils.beginningOfDay(todaysDate, jobTimeZone)
        // Only the start day is compared with today. A range that begins today drops start_date,
        // end_date and timezone, whatever the end date is.
        if (startDateDb?.compareTo(todayBeginningOfDay) == 0) {
            startDateServerParam = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId
        } else {
            // Both dates are sent as epoch milliseconds. The zone ID goes through Utils.urlVal
            // before it is appended.
            startDateServerParam = (AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId
                    + "&start_date=" + startDateDb?.time + "&end_date=" + endDateDb?.time + if (jobTimeZone != null) "&timezone=" + Utils.urlVal(jobTimeZone!!.id) else "")
        }

        // These lists are filled inside the response listener. attendanceList is what gets posted
        // when the parse finishes.
        val attendanceList = ArrayList<Worker_Attendance>()
        val clockedInWorkers = ArrayList<ID.User>()

        val jobOp = AppConfig.JOBS() + "/" + jobId + "/workers"

        // This is the same timesheet query as getJobData's second operation. Its result, at index
        // 2, is parsed below as the past timesheets.
        val allPaymentsFromAllUsers = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId + "&flip_polarity=true" + "&return_joined=Users"

        // There are three operations, read back by position: 0 for the workers, 1 for the range or
        // today's timesheets, and 2 for all of the job's timesheets.
        val op_array = Utils.makeSimpleListQueryBody(session, jobOp,
                startDateServerParam, allPaymentsFromAllUsers)

        val responseListener = object : Response.Listener<JSONObject> {
            override fun onResponse(jsonObject: JSONObject) {
                Utils.LogI(TAG, "Response: ", jsonObject)
                try {
                    val data = jsonObject.optJSONArray("data")
                    if (data != null) {
                        val dataDataArray = data.getJSONObject(0)
                        val timeSheetsDataArray = data.getJSONObject(1)
                        val pastTimeSheetsDataArray = data.getJSONObject(2)
                        // Only the workers part passes the status check. The two timesheet parts
                        // are read without a check, inside the same branch.
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(dataDataArray, activity.get())) {
                            val dataObj = dataDataArray.getJSONArray("data")
                            val dataObjLen = dataObj.length()
                            for (i in 0 until dataObjLen) {
                                val attendance = Worker_Attendance.fromJson(dataObj.getJSONObject(i))
                                // Each worker starts unselected and is typed as PAYMENTS before
                                // any timesheet is attached.
                                attendance.selected = false
                                attendance.setType(Worker_Attendance.ItemType.PAYMENTS)
                                attendanceList.add(attendance)
                            }

                            val timeSheetsToday = timeSheetsDataArray.getJSONArray("data")
                            val timeSheetsPast = pastTimeSheetsDataArray.getJSONArray("data")

                            val timeSheetsListObj = timeSheetsToday.length()
                            var timeSheetsUtil: JSONObject?
                            var timeZoneStr: String?
                            var startDate: Long?
                            var from: Date?
                            var until: Date?
                            var timeZoneObj: TimeZone?
                            for (i in 0 until timeSheetsListObj) {
                                timeSheetsUtil = timeSheetsToday.getJSONObject(i)
                                // The zone comes from job_timezone and falls back to
                                // project_timezone. day_start is parsed in that zone.
                                timeZoneStr = Utils.getString(timeSheetsUtil, "job_timezone")
                                val projTimezoneStr = Utils.getString(timeSheetsUtil, "project_timezone")
                                if (timeZoneStr == null) timeZoneStr = projTimezoneStr
                                timeZoneObj = TimeZone.getTimeZone(timeZoneStr)
                                val timeSheet = TimeSheet(Utils.getUserID(timeSheetsUtil, "user_id"),
                                        Utils.getDate(timeSheetsUtil, "day_start", timeZoneObj!!))
                                from = timeSheet.date

                                // Despite their names, until holds the beginning of the start day
                                // and startDate holds the beginning of the end day. For a Monday
                                // to Wednesday range, a Wednesday 00:00 day_start is kept and a
                                // Thursday one is skipped.
                                until = Utils.beginningOfDay(startDateObj, timeZoneObj)
                                startDate = Utils.beginningOfDay(endDateObj, timeZoneObj)?.time
                                if (from?.time!! < until!!.time || from.time > startDate!!) {
                                    continue
                                }

                                val segmentsForDayJSONArray: JSONArray
                                val segmentsForDayArrayList = ArrayList<TimeSheetSegment>()
                                // getJSONArray throws if "timesheets" is missing. That ends the
                                // whole parse, and the workers filled so far are still posted
                                // below.
                                segmentsForDayJSONArray = timeSheetsUtil.getJSONArray("timesheets")
                                val segmentsForDayLen = segmentsForDayJSONArray.length()
                                for (j in 0 until segmentsForDayLen) {
                                    segmentsForDayArrayList.add(TimeSheetSegment.fromJson(segmentsForDayJSONArray.getJSONObject(j)))
                                }
                                timeSheet.setTimeSheetSegments(segmentsForDayArrayList)

                                // A timesheet with an open segment marks its user as clocked in.
                                if (timeSheet.activeTimeSheetSegment != null) {
                                    clockedInWorkers.add(timeSheet.user_id)
                                }

                                // Each timesheet goes to the first worker with the same user ID.
                                // Timesheets for users who are not in the workers list are
                                // dropped.
                                for (j in attendanceList.indices) {
                                    val attendanceA = attendanceList[j]
                                    if (ID.User.`is`(attendanceA.user_id, timeSheet.user_id)) {
                                        attendanceA.setTimeSheet(getTimeSheetPay(timeSheet, jobModel))
                                        attendanceList[j] = attendanceA
                                        break
                                    }
                                }
                            }

                            val pastTimeSheetsArrayList = ArrayList<TimeSheet>()
                            val timeSheetsListObjPast = timeSheetsPast.length()

                            var timeZoneObjPast: TimeZone?
                            for (i in 0 until timeSheetsListObjPast) {
                                // Past timesheets are not filtered by date.
                                timeSheetsUtil = timeSheetsPast.getJSONObject(i)
                                timeZoneStr = Utils.getString(timeSheetsUtil, "job_timezone")
                                val projTimezoneStr = Utils.getString(timeSheetsUtil, "project_timezone")
                                if (timeZoneStr == null) timeZoneStr = projTimezoneStr
                                timeZoneObjPast = TimeZone.getTimeZone(timeZoneStr)
                                val timeSheet = TimeSheet(Utils.getUserID(timeSheetsUtil, "user_id"),
                                        Utils.getDate(timeSheetsUtil, "day_start", timeZoneObjPast))
                                val segmentsForDayJSONArray: JSONArray
                                val segmentsForDayArrayList = ArrayList<TimeSheetSegment>()
                                segmentsForDayJSONArray = timeSheetsUtil.getJSONArray("timesheets")
                                val segmentsForDayLen = segmentsForDayJSONArray.length()
                                var segment: TimeSheetSegment
                                for (j in 0 until segmentsForDayLen) {
                                    segment = TimeSheetSegment.fromJson(segmentsForDayJSONArray.getJSONObject(j))
                                    // Only segments with a clock-out time are kept, so an open
                                    // segment never counts toward past hours or validation.
                                    if (segment.clockOutDateTime != null)
                                        segmentsForDayArrayList.add(segment)
                                }
                                timeSheet.setTimeSheetSegments(segmentsForDayArrayList)
                                pastTimeSheetsArrayList.add(timeSheet)
                            }

                            // Each worker takes only the first past timesheet that matches its
                            // user. pastTimeSheets always becomes a one-element list.
                            for (j in attendanceList.indices) {
                                val attendanceA = attendanceList[j]
                                for (timeSheet in pastTimeSheetsArrayList) {
                                    val workerIdA = attendanceA.user_id
                                    val workerIdPastTimesheet = timeSheet.user_id
                                    if (ID.User.`is`(workerIdA, workerIdPastTimesheet)) {
                                        // A matched past timesheet with no closed segments counts
                                        // as fully validated. Otherwise TimeSheetUtils decides
                                        // from its segments.
                                        if (timeSheet.timeSheetSegments!!.isEmpty()) {
                                            attendanceA.allPastTimeSheetsValidated = true
                                        } else {
                                            attendanceA.allPastTimeSheetsValidated = TimeSheetUtils.verifyAllTimeSheetsValidated(timeSheet.timeSheetSegments as MutableList<TimeSheetSegment>)
                                        }

                                        attendanceA.pastTimeSheets = listOf(getTimeSheetPay(timeSheet, jobModel))
                                        attendanceList[j] = attendanceA
                                        break
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // After the handler runs, execution continues. loadingJobs is reset and the
                    // partly built list can still be posted.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsonObject)
                }

                loadingJobs.postValue(false)
                // clear() posts an empty list only when the last delivered list is non-empty. If
                // both posts happen before the main thread runs, LiveData delivers only the latest
                // value.
                clear()
                // Workers are published only when the job has at least one approved applicant.
                // Otherwise only the clear above reaches workersList.
                if (jobModel.numberOfApprovedApplicants!!.toInt() > 0) {
                    jobModel.workerAttendanceList = attendanceList
                    workersList.postValue(attendanceList)
                }
            }
        }
        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(volleyError: VolleyError) {
                // Errors are dropped, and loadingJobs is reset to false on this path.
                Utils.doNothing(volleyError)
                loadingJobs.postValue(false)
            }
        }

        val simpleRequest = Utils.makeSimpleListQuery(session, activity.get(), responseListener, errorListener, op_array)
        simpleRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        AppController.getInstance().addToRequestQueue(simpleRequest)
    }
    //endregion

    //region ---------------------------------------- Timesheet Methods -------------------------------------------

    /**
     * Sets the timesheet pay for the delegated `timeSheet` object, based on a specified
     * `job` object.
     */
    private fun getTimeSheetPay(timeSheet: TimeSheet, job: Jobs_Model): TimeSheet {
        val timeSheetSegments = timeSheet.timeSheetSegments
        // A timesheet with no segments is returned unchanged, with no total or paid amount set.
        if (!timeSheetSegments!!.isEmpty()) {
            val hoursForPaidTimeSegments = timeSheet.totalDurationForPaidSegments
            // The total is the sum of all segments' durations. When the first segment has
            // validatedHours, that value replaces the total.
            var hoursForUnPaidTimeSegments = timeSheet.totalDurationForAllSegments
            if (timeSheet.timeSheetSegments!![0].validatedHours != null) {
                hoursForUnPaidTimeSegments = timeSheet.timeSheetSegments!![0].validatedHours!!.toDouble()
            }
            // The cap is the job's hours_per_day times the number of distinct days among the
            // segments.
            val currentJobMaxHoursAllowedForPeriodOfTimeSegments = getMaxHoursAllowedPerJobFromTimeSegments(timeSheet.timeSheetSegments, job.hours_per_day!!)
            // This holds the hours not yet paid before capping. For example, a total of 14 with 3
            // paid gives 11.
            var hoursForUnPaidTimeSegments_ = hoursForUnPaidTimeSegments - hoursForPaidTimeSegments

            // Over the cap, the unpaid hours are cut to whatever is left under it. With a cap of
            // 8, 3 paid and 11 unpaid, the result is 5. With a cap of 8 and 10 paid, the result is
            // 0.
            if (hoursForUnPaidTimeSegments_ > currentJobMaxHoursAllowedForPeriodOfTimeSegments) {
                if (currentJobMaxHoursAllowedForPeriodOfTimeSegments < hoursForPaidTimeSegments) {
                    hoursForUnPaidTimeSegments_ = 0.0
                } else {
                    hoursForUnPaidTimeSegments_ = currentJobMaxHoursAllowedForPeriodOfTimeSegments - hoursForPaidTimeSegments
                }
            } else {
                if (timeSheet.timeSheetSegments!![0].validatedHours == null) {
                    // Under the cap with no validated hours, the plain difference is dropped and
                    // getTotalDuration(true) is used instead.
                    hoursForUnPaidTimeSegments_ = timeSheet.getTotalDuration(true)
                } else {
                    // validated hours below the paid hours are used as they are
                    if (hoursForUnPaidTimeSegments < hoursForPaidTimeSegments) {
                        hoursForUnPaidTimeSegments_ = hoursForUnPaidTimeSegments
                    }
                }
            }
            // The total pay is priced from the capped unpaid hours. The lots delivered come from
            // the first segment only, with null read as 0.0.
            timeSheet.setTotalPay(MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(job.paymentRatePerHourQuantity, hoursForUnPaidTimeSegments_, job.payment_scheme, job.hours_per_day, job.lumpsum_amount_quantity, getWorkerNumberOfLotsDelivered(timeSheet.timeSheetSegments!![0].numberOfLotsDelivered), job.ratePerLotQuantity))
            // The paid amount uses the same scheme and job rates, but its hours come from
            // getHoursPaidHours.
            timeSheet.setPaid(MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(job.paymentRatePerHourQuantity, getHoursPaidHours(hoursForPaidTimeSegments, currentJobMaxHoursAllowedForPeriodOfTimeSegments, timeSheet), job.payment_scheme, job.hours_per_day, job.lumpsum_amount_quantity, getWorkerNumberOfLotsDelivered(timeSheet.timeSheetSegments!![0].numberOfLotsDelivered), job.ratePerLotQuantity))
        }
        return timeSheet
    }

    /**
     * Determines, using its passed parameter values, the number of hours to be paid, and to be be marked
     * as paid.
     *
     * @return A double value representing the amount of hours to be paid.
     */
    private fun getHoursPaidHours(hoursForPaidTimeSegments: Double, currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double, timeSheet: TimeSheet): Double {
        // Paid hours above the cap are cut to the cap. For example, 10 paid with a cap of 8 gives
        // 8.
        var paidHours: Double = hoursForPaidTimeSegments
        if (paidHours > currentJobMaxHoursAllowedForPeriodOfTimeSegments) {
            paidHours = currentJobMaxHoursAllowedForPeriodOfTimeSegments
        } else {
            // Under the cap, validated hours on the first segment replace the paid hours. For
            // example, 3 paid with 6 validated gives 6.
            if (timeSheet.timeSheetSegments!![0].validatedHours != null) {
                paidHours = getTotalDurationForPaidSegments(timeSheet)
            }
        }
        return paidHours
    }

    /**
     * Fetches the `TimeSheetSegment`s for the delegated `TimeSheet` instance presently
     * approved, and returns the combined total duration.
     *
     * @param timeSheet A `TimeSheet` instance to calculate paid hours from.
     * @return A double value representing the total hours paid.
     */
    private fun getTotalDurationForPaidSegments(timeSheet: TimeSheet): Double {
        var totalDuration = 0.0
        for (segment in timeSheet.timeSheetSegments!!) {
            // The approved segments are summed first. When the first segment has validatedHours,
            // that value overrides the sum, and this class calls the method only in that case.
            if (segment.isApproved) {
                totalDuration += segment.totalDuration
            }
        }
        if (timeSheet.timeSheetSegments!![0].validatedHours != null) {
            totalDuration = timeSheet.timeSheetSegments!![0].validatedHours!!.toDouble()
        }
        return totalDuration
    }

    /**
     * Clears the workers list
     */
    private fun clear() {
        // value reflects the last list delivered on the main thread. A list still waiting in
        // postValue is not counted.
        val size = workersList.value?.size ?: 0
        val shouldClear = size > 0
        if (shouldClear) {
            workersList.postValue(ArrayList())
        }
    }

    /**
     * Fetches the max number of hours allowed from the delegated `List` of `TimeSheetSegment`s.
     *
     * @param timeSheetSegments A `List` of `TimeSheetSegment`s belonging to a given user.
     * @return A double value representing the maximum amount of hours allowed for each day, for the passed
     * `List` of `TimeSheetSegment`s.
     */
    private fun getMaxHoursAllowedPerJobFromTimeSegments(timeSheetSegments: List<TimeSheetSegment>?, jobHoursPerDay: Double): Double {
        // An empty list gives a cap of zero, so any unpaid hours above zero would be capped to 0.
        if (timeSheetSegments!!.isEmpty()) {
            return 0.0
        }

        var numberOfDays = 1
        val firstSegmentDate = timeSheetSegments[0].date
        // Each segment after the first whose day differs from the previous segment's day adds one
        // day. Mon, Tue, Tue at 8 h/day gives 2 × 8 = 16.0. Days are compared with beginningOfDay
        // without a zone argument.
        for (i in 1..timeSheetSegments.size - 1) {
            val segmentDate = timeSheetSegments[i].date
            if (Utils.beginningOfDay(timeSheetSegments[i - 1].date)!!.compareTo(Utils.beginningOfDay(segmentDate)) != 0) {
                numberOfDays += 1
            }
        }
        return numberOfDays * jobHoursPerDay
    }

    private fun getWorkerNumberOfLotsDelivered(numberOfLotsDelivered: Double?): Double? {
        // A null count becomes 0.0, so the method never returns null despite its nullable type.
        var finalNumberOfLotsDelivered = 0.0

        if (numberOfLotsDelivered != null) {
            finalNumberOfLotsDelivered = numberOfLotsDelivered
        }
        return finalNumberOfLotsDelivered
    }

    /**
     * Returns true when no validated segment is found. That happens when the worker has no
     * timesheet, when a segment is still open, or when none of the segments is validated. A closed
     * sheet with one validated segment returns false.
     */
    fun workerHasValidatedTimeSheets(worker: Worker_Attendance): Boolean {
        val timeSheetsValidated = ArrayList<Boolean>()
        if (worker.timeSheet != null) {
            if (worker.timeSheet!!.activeTimeSheetSegment == null)
                for (segment in worker.timeSheet!!.timeSheetSegments!!) {
                    if (segment.isValidated) {
                        timeSheetsValidated.add(true)
                    }
                }
        }
        return timeSheetsValidated.isEmpty()
    }


    /**
     * Returns true when any worker has a segment that is not validated and has a duration above
     * zero. Workers with no timesheet or with no segments are skipped.
     */
    fun checkWorkersTimeSheetValidated(workers: List<Worker_Attendance>): Boolean {
        val timeSheetsValidated = ArrayList<TimeSheetSegment>()

        for (worker in workers)
            if (worker.timeSheet != null && !worker.timeSheet!!.timeSheetSegments!!.isEmpty())
                for (segment in worker.timeSheet!!.timeSheetSegments!!) {
                    if (!segment.isValidated && segment.totalDuration > 0) {
                        timeSheetsValidated.add(segment)
                    }
                }
        return !timeSheetsValidated.isEmpty()
    }
    //endregion


    //region------------------------------------------ Sever Tasks -------------------------------------------
    /**
     * Handles clock in action
     * Accepts: array of workers
     *
     * @param workers needs the entire Worker Attendance list if clocking in for all members,
     * otherwise it can be filled with 1 item
     */
    private fun handleClockIn(jobsModel: Jobs_Model, vararg workers: Worker_Attendance) {
        val url = AppConfig.TIMESHEETS_URL()
        val payload = JSONObject()

        // The IDs are collected before the empty check. An empty vararg list therefore builds an
        // empty list and sends nothing.
        val workerIDs = getWorkerIds(workers.toList())

        if (workers.size < 1) {
            return
        }

        val workerIdList = ArrayList<ID.User>()
        for (x in workerIDs) workerIdList.add(x)

        try {
            payload.put("job_id", jobsModel.id)
            // Several workers are sent as a JSON array of ID values. A single worker's user_id is
            // put in as the value itself, not as an array.
            if (workers.size > 1) {
                payload.put("user_id", toJSONArray(workerIdList))
            } else {
                payload.put("user_id", workers[0].user_id)
            }

            // The last known location goes under latitude and longitude. The clock-out payload
            // does not include it.
            session.addUserLastKnownLocation(payload, "latitude", "longitude")

        } catch (e: JSONException) {
            //is logged
            ExceptionHandler.handleAndContinue(e, this, workers, url, payload, workerIDs)
        }

        val jsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.POST, url, payload,

                Response.Listener { response ->
                    try {
                        Utils.LogI("RESPONSE", response)
                        // The status check uses the application context, not the activity.
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            Utils.toast(activity.get(), activity.get()?.getString(R.string.successfully_clocked_in))

                            // The posted list is every ID that was sent, not a per-worker result
                            // from the server.
                            this.clockInWorkerIDs.postValue(workerIDs)
                        }
                    } catch (ex: Exception) {
                        // An exception while handling the response is rethrown as a runtime
                        // exception from the listener rather than logged and dropped.
                        throw ExceptionHandler.asRuntime(ExceptionHandler.except(ex, response))
                    }
                },
                Response.ErrorListener { error ->
                    ExceptionHandler.handleAndContinue(error, this@TimeSheetViewModel, url, payload)
                    // The toast shows the message that AppConfig derives from the Volley error.
                    Utils.toast(activity.get(), AppConfig.getVolleyErrorMessageToDisplay(error))
                }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, activity.get())
            }
        }

        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        // This request is queued under the tag "clock_in". The clock-out request is queued without
        // a tag.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "clock_in")
    }

    /**
     * Handles clock out action.
     * Accepts: array of workers.
     *
     * @param workers `Worker_Attendance` objects to clock out from work.
     */
    private fun handleClockOut(jobsModel: Jobs_Model, vararg workers: Worker_Attendance) {
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val payload = JSONObject()

        // The same empty-list rule applies as for clock in: no workers means no request.
        val workerIDs = getWorkerIds(workers.toList())

        if (workers.size < 1) {
            return
        }

        val workerIdList = ArrayList<ID.User>()
        for (x in workerIDs) workerIdList.add(x)

        try {
            payload.put("job_id", jobsModel.id)
            if (workers.size > 1) {
                payload.put("user_id", toJSONArray(workerIdList))
            } else {
                payload.put("user_id", workers[0].user_id)
            }
        } catch (e: JSONException) {
            //this exception is logged
            ExceptionHandler.handleAndContinue(e, this, workers, url, payload, workerIDs)
        }

        val jsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.POST, url, payload,

                Response.Listener { response ->
                    var jObj: JSONObject? = null
                    var statusCode: Int? = null
                    try {
                        Utils.LogI("RESPONSE", response)
                        // The response is parsed again only so that its status code can be passed
                        // to the exception handler if handling fails.
                        jObj = JSONObject(response.toString())
                        statusCode = Utils.getStatusCode(jObj)
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            // This toast is shown only after the status check passes.
                            Utils.toast(activity.get(), activity.get()?.getString(R.string.successfully_clocked_out))
                            this.clockOutWorkerIDs.postValue(workerIDs)
                        }
                    } catch (ex: Exception) {
                        //logged
                        ExceptionHandler.handleAndContinue(ex, this, url, payload, response, jObj, statusCode)
                    }
                },
                Response.ErrorListener { error ->
                    ExceptionHandler.handleAndContinue(error, this@TimeSheetViewModel, url, payload)
                    // Unlike clock in, the toast shows a fixed error string rather than a message
                    // derived from the error.
                    Utils.toast(activity.get(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
                }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, activity.get())
            }
        }

        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    //endregion


    //region---------------------------------- Utility Methods----------------------------------------------------
    /**
     * Converts the `List` instance passed as a parameter to a `JSONArray` object.
     *
     * @return `JSONArray` instance contained the passed `List`s elements
     */
    private fun toJSONArray(workerList: List<ID.User>): JSONArray {
        val idArray = JSONArray()
        for (worker_id in workerList) {
            // Each ID's val() is appended in list order.
            Utils.jaAdd(idArray, worker_id.`val`())
        }
        return idArray
    }

    /**
     * Retrieves a `List` of user IDs from the delegated `List` containing
     * `Workers_Attendance` instances.
     *
     * @param workers A `List` of `Worker_Attendance` instances to fetch user IDs from.
     * @return A `List` of every `User` instance corresponding to the `Worker_Attendance`
     * instances passed.
     */
    private fun getWorkerIds(workers: List<Worker_Attendance>): List<ID.User> {
        val finalResult = ArrayList<ID.User>()
        for (respCurrent in workers) {
            // IDs are taken in the same order as the workers, and duplicates are kept.
            val us = respCurrent.user_id
            finalResult.add(us)
        }
        return finalResult
    }

    //endregion
}
