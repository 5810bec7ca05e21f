/*
 * Shows the session user's jobs in a list and lets them clock workers in and out and resolve
 * zombie timesheets. jobList is shared with WorkerJobsAdapter, and the network callbacks rewrite
 * it. fetchJobData loads approved or accepted job applications, keeps only jobs that are still
 * running and have approved applicants, then redraws the adapter. It runs on start, on search
 * changes, on swipe and whenever the per-second timer sees the session's changed-status flag set.
 * Adapter callbacks send clock-in through a location check into a POST, clock-out into a PUT, and
 * zombie resolution either to TimecardClockInOutActivity or to a bottom sheet. The bottom sheet's
 * chosen time is written into the shared calendar before clockOutZombies sends it.
 */
package global.ibuild.modules.jobs_module.timesheets.worker

import android.app.TimePickerDialog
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
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request.Method
import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.TimecardClockInOutActivity
import global.ibuild.modules.jobs_module.timesheets.singleworker.BottomSheetZombieResolution
import global.ibuild.modules.jobs_module.timesheets.singleworker.WorkerJobsAdapter
import global.ibuild.modules.jobs_module.timesheets.singleworker.ZombieResolutionInterface
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.TimeSheetValidationReminder

import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WorkerAllTimeSheetFragment : BaseFragment() {

    val TAG = javaClass.simpleName
    /**
     * Single session object used throughout: it supplies userId, the changed-status flag polled by
     * the refresh timer, request headers and the last known location.
     */
    val session = SessionManager.session()

    /**
     * Created once per fragment, so repeated clock-outs reuse the same reminder instance, and
     * validateTimeSheetsReminder checks its dialog state.
     */
    private val timeSheetValidationReminder = TimeSheetValidationReminder.newInstance()
    /**
     * Refresh poller started in onResume and cancelled in onPause and onDestroy; at most one runs
     * because a new one cancels the previous one first.
     */
    private var runnableCounter: CountDownTimer? = null
    /**
     * Rebuilt by initTimePicker every time the bottom sheet asks for a clock-out time.
     */
    private var timePickerDialog: TimePickerDialog? = null
    /**
     * Set in onTimeSet to the chosen clock-out moment in milliseconds.
     */
    private var clocks: Long? = null
    /**
     * Set in onTimeSet to the same moment as clocks, as a Date.
     */
    private var clockOutDate: Date? = null
    private var startDateObj: Date? = null
    private var endDateObj: Date? = null
    private var userID: ID.User? = null
    private var searchQuery: String? = null
    /**
     * This same list instance is handed to WorkerJobsAdapter, so it is cleared and refilled in
     * place and then followed by an adapter notify; replacing it would leave the adapter showing
     * the old list.
     */
    private val jobList = mutableListOf<Jobs_Model>()
    private lateinit var workerJobsAdapter: WorkerJobsAdapter
    /**
     * Assigned in showSetTimeDialog; the resolution callbacks and onTimeSet use it, so those must
     * only run after a sheet has been shown.
     */
    private lateinit var bottomSheetZombieResolution: BottomSheetZombieResolution

    /**
     * Timesheet segment IDs gathered by onResolveZombie and sent by clockOutZombies; each
     * resolution clears the list first, so it never mixes two requests.
     */
    private val zombies = mutableListOf<ID.Timesheet>()
    /**
     * Shared clock-out moment: onResolveZombie sets its date, onTimeSet sets its hour and minute,
     * and clockOutZombies sends its millis, so those steps must run in that order.
     */
    private val calendar = Calendar.getInstance()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.worker_jobs_timesheets_fragment, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // This local shadows the calendar field for the rest of the method, which is why the
        // adapter callback below has to qualify the field.
        val calendar = Calendar.getInstance()
        startDateObj = calendar.time
        endDateObj = calendar.time

        // Clears the flag before the first load so the refresh timer does not trigger a second,
        // duplicate fetch.
        session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(false)
        userID = session.userId

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).setColorSchemeResources(R.color.colorPrimary, R.color.color_maroon, R.color.colorPrimary, R.color.color_maroon)
        // Size 0 is SwipeRefreshLayout.LARGE; the spinner is recoloured here and reset to
        // not-refreshing by every fetch.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).setSize(0)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).setProgressBackgroundColorSchemeResource(R.color.color_white)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).setOnRefreshListener {
            // Only refetches when a connection is available; offline, the swipe does nothing
            // further.
            if (AppConfig.hasActiveInternetConnection(myActivity())) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).isRefreshing = false
                fetchJobData()
            }else{
                Utils.doNothing()
            }
        }

        // The listener routes each row action back into this fragment's network and navigation
        // helpers; userID must already be read from the session, or the !! throws.
        workerJobsAdapter = WorkerJobsAdapter(
            myActivity(),
            jobList,
            userID!!,
            mutableListOf<Reviews_Model>(),
            myActivity(),
            object : WorkerJobsAdapter.WorkerJobWorkerListener {

               // Group zombie resolution for a given day hands off to TimecardClockInOutActivity
               // with status false and zombies true, instead of using the in-place bottom sheet.
               override fun onResolveZombies(
                   position: Int,
                   job: Jobs_Model,
                   zombiesDate: Date,
                   vararg workers: Worker_Attendance
               ) {
                   promptGroupClockIn(
                       workers.toMutableList(),
                       false,
                       job,
                       true,
                       zombiesDate
                   )
               }

               override fun onValidatePastTimeSheet(
                   position: Int,
                   job: Jobs_Model,
                   timeSheetDate: Date,
                   vararg workers: Worker_Attendance
               ) {
                   Utils.doNothing()
               }

                // Single-row zombie resolution: it flattens every given timesheet's segment IDs
                // into zombies and opens the bottom sheet to pick a clock-out time.
                override fun onResolveZombie(
                    position: Int,
                    job: Jobs_Model,
                    vararg timeSheets: TimeSheet
                ) {
                    if (zombies.isNotEmpty()) {
                        zombies.clear()
                    }

                    // Example: two timesheets with segments [a, b] and [c] leave zombies as [a, b,
                    // c].
                    timeSheets.map { timesheet -> timesheet.segmentIds }.forEach { timeSheetIDs ->
                        timeSheetIDs.forEach { timeSheetID ->
                            zombies.add(timeSheetID)
                        }
                    }

                    // Qualified to reach the field rather than ViewCreated's local calendar. Only
                    // the first timesheet's date is used, so every segment gets clocked out on
                    // that day.
                    this@WorkerAllTimeSheetFragment.calendar.time = timeSheets[0].date
                    showSetTimeDialog()
                }

                override fun onClockIn(
                    position: Int,
                    job: Jobs_Model,
                    vararg workers: Worker_Attendance
                ) {
                    clockIn(position, workers.toMutableList(), job)
                }

                override fun onClockOut(
                    position: Int,
                    job: Jobs_Model,
                    vararg workers: Worker_Attendance
                ) {
                    // Spreads the vararg back into handleClockOut's vararg; there is no location
                    // check here, unlike clock-in.
                    handleClockOut(position, job, *workers.toMutableList().toTypedArray())
                }

                override fun onPayRate(
                    position: Int,
                    job: Jobs_Model,
                    vararg workers: Worker_Attendance
                ) {
                }

                override fun onValidate(
                    position: Int,
                    job: Jobs_Model,
                    vararg workers: Worker_Attendance
                ) {
                }

            })

        requireView().findViewById<IbuildRecyclerView>(R.id.recyclerview_worker_jobs).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recyclerview_worker_jobs).layoutManager = LinearLayoutManager(myActivity(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<IbuildRecyclerView>(R.id.recyclerview_worker_jobs).adapter = workerJobsAdapter

        // A new query replaces searchQuery and reloads; searchQuery is passed into the request
        // built by fetchJobData.
        requireView().findViewById<SearchField>(R.id.searchField).setOnQuery { query: String ->
            searchQuery = query

            fetchJobData()
        }
        // Clearing the field drops the query so the next load is unfiltered.
        requireView().findViewById<SearchField>(R.id.searchField).setOnEmpty {
            searchQuery = null

            fetchJobData()
        }

        fetchJobData()
    }

    /**
     * Packs the job, business, formatted date header, short day name, raw date, zombie flag, clock
     * status and worker user IDs as a String array into extras for TimecardClockInOutActivity.
     */
    private fun promptGroupClockIn(
        workers: MutableList<Worker_Attendance>,
        clockInOutStatus: Boolean,
        job: Jobs_Model,
        zombies: Boolean,
        timeSheetDate: Date
    ) {
        val date = Utils.getTimeSheetDateHeaders(myActivity(), timeSheetDate)
        val dayName = Utils.getTimeSheetDateDayShort(timeSheetDate)
        // User IDs are pulled from the attendance entries in the order given, and then turned into
        // strings via val().
        val workersAssigned = getWorkerIds(workers)

        goTo(
            TimecardClockInOutActivity::class.java,
            false,
            mapOf(
                ExtrasTag.job_id.name to job.id?.`val`(),
                ExtrasTag.business_id.name to job.businessId?.`val`(),
                ExtrasTag.date.name to date,
                ExtrasTag.name.name to dayName,
                ExtrasTag.timeSheetDate.name to timeSheetDate,
                ExtrasTag.zombies.name to zombies,
                ExtrasTag.status.name to clockInOutStatus,
                ExtrasTag.worker.name to mutableListOf<String>().apply {
                    workersAssigned.forEach { w ->
                        add(w.`val`().toString())
                    }
                }.toTypedArray()
            )
        )
    }

    /**
     * Builds a fresh bottom sheet each time and stores it in the field so the callbacks and
     * onTimeSet act on the sheet currently shown.
     */
    private fun showSetTimeDialog() {
        bottomSheetZombieResolution =
            BottomSheetZombieResolution.newInstance(object : ZombieResolutionInterface {
                // Asking for a time builds a new picker, so its listener always writes into the
                // shared calendar, which already holds the zombie date.
                override fun setClockOutTime() {
                    initTimePicker()

                    timePickerDialog?.show()
                }

                // Dismisses the sheet before sending; clockOutZombies may still stop with a toast
                // if no time was set.
                override fun clockOutTimeSheet() {
                    bottomSheetZombieResolution.dismiss()

                    clockOutZombies(zombies)
                }

            })

        bottomSheetZombieResolution.show(childFragmentManager, "pin_request")
    }

    /**
     * The picker opens at 17:00 and shows a 12-hour clock because is24HourView is false, but
     * onTimeSet still receives the hour as 0–23.
     */
    private fun initTimePicker() {
        timePickerDialog = TimePickerDialog(myActivity(), object : TimePickerDialog.OnTimeSetListener {

            override fun onTimeSet(timePicker: TimePicker?, hours: Int, mins: Int) {
                // Zero-pads only the minute for the label; example: hours 9, mins 5 shows "9:05",
                // and hours 17, mins 30 shows "17:30".
                val minutes = if (mins < 10) {
                    "0$mins"
                }else{
                    "$mins"
                }

                // Only hour and minute change, so the date that onResolveZombie set stays, and
                // seconds and millis keep whatever getInstance gave the calendar.
                calendar.set(Calendar.HOUR_OF_DAY, hours)
                calendar.set(Calendar.MINUTE, mins)

                clocks = calendar.timeInMillis
                clockOutDate = calendar.time

                // Passes the label and the full Date to the sheet so it can show the picked time.
                bottomSheetZombieResolution.changeSelectedTime("$hours:$minutes", calendar.time)

                Log.e("SET TIME", calendar.time.toString())
            }
        }, 17, 0, false)
    }

    /**
     * Clock-in requires location services to be on, because handleClockIn attaches the last known
     * location; otherwise it only prompts, and the user must tap clock-in again after enabling
     * location.
     */
    fun clockIn(
        position: Int,
        selection: MutableList<Worker_Attendance>,
        job: Jobs_Model
    ) {
        val locationEnabled = isLocationEnabled()
        if (locationEnabled) {
            handleClockIn(position, job, *selection.toTypedArray())
        } else {
            displayPromptForEnablingGPS()
        }
    }

    /**
     * Reloads jobList from the server. It also clears the changed-status flag so the polling timer
     * fires at most one reload per flag change.
     */
    fun fetchJobData() {
        session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(false)

        showLoader()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).isRefreshing = false

        // Filters server-side to this user's approved or accepted job applications.
        val url = AppConfig.JOB_APPLICATIONS() + "/jobs?user_id=${session.userId}&jobs_applications.status=approved,accepted"
        val stringRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
            Method.GET, url, true, searchQuery, false, null, Response.Listener { response: JSONObject ->
                Utils.LogD("response", response)
                try {
                    Utils.LogI("RESPONSE", response)

                    // Data and message are read from a re-parsed copy of the response text rather
                    // than the response object itself.
                    val copy = JSONObject(response.toString())

                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list) != null) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).isRefreshing = false
                    }

                    // On failure the server's message is toasted and jobList is left untouched, so
                    // the list keeps its last good contents.
                    val goodToProceed = AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                        response,
                        AppController.getAppContext()
                    )
                    if (goodToProceed) {
                        hideLoader()

                        if (jobList.isNotEmpty()) {
                            jobList.clear()
                        }

                        // getJSONArray throws when "data" is missing; the catch below hides the
                        // loader and logs.
                        val dataArray = copy.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val modelTimeSheet = Jobs_Model.fromJson(dataArray.getJSONObject(i))

                            val endDate = modelTimeSheet.endDate
                            val calendar = Calendar.getInstance()
                            // Keeps only jobs whose end date is still in the future and that have
                            // at least one approved applicant; a job that already ended or has 0
                            // approved applicants is dropped.
                            if (endDate.after(calendar.time) && modelTimeSheet.numberOfApprovedApplicants > 0) {
                                jobList.add(modelTimeSheet)
                            }
                        }

                        // An empty result after filtering shows the placeholder text and a toast,
                        // even when the server returned jobs.
                        if (jobList.size == 0) {
                            requireView().findViewById<iBUILDTextView>(R.id.noActiveTimeSheetsFound).visibility = View.VISIBLE
                            Utils.toast(myActivity(), R.string.no_active_timesheets_were_found)
                        }else{
                            requireView().findViewById<iBUILDTextView>(R.id.noActiveTimeSheetsFound).visibility = View.GONE
                        }

                        // Whole-list notify because jobList was rebuilt in place.
                        workerJobsAdapter.notifyDataSetChanged()
                    }else{
                        hideLoader()
                        Utils.toast(myActivity(), copy.getString("message"))
                    }
                }catch (e: Exception) {
                    // The view can be gone by the time the response arrives; hideLoader calls
                    // requireView, so it is skipped then.
                    if (view != null) hideLoader()
                    ExceptionHandler.handleAndContinue(e, this@WorkerAllTimeSheetFragment, url, response)
                }
            }, Response.ErrorListener { error: VolleyError ->
                ExceptionHandler.handleAndContinue(error, this@WorkerAllTimeSheetFragment, url, error)
                hideLoader()
                Utils.toast(
                    myActivity(),
                    AppController.getAppContext().getString(R.string.error_encountered_please_try_again)
                )
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@WorkerAllTimeSheetFragment)
            }
        }
        // Volley retry policy: initial timeout 0 ms, one retry, backoff multiplier 1; the same
        // policy is used on every request here.
        stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        // The tag groups this request in the shared queue.
        AppController.getInstance().addToRequestQueue(stringRequest, "fetching_worker_jobs")
    }

    /**
     * Polls the session flag once a second for as long as the fragment is resumed. When another
     * screen sets the flag, the next tick reloads the list, and fetchJobData then clears the flag.
     */
    private fun runnableHandlingRefreshing() {
        if (runnableCounter != null) {
            runnableCounter?.cancel()
        }
        // Total duration 600 * 60 * 10000 = 360,000,000 ms, about 100 hours, ticking every 1000
        // ms; onFinish does nothing, so polling simply stops after that.
        runnableCounter = object : CountDownTimer(600 * 60 * 10000, 1000) {
            override fun onTick(l: Long) {
                Utils.LogI(TAG, "runnableHandlingRefreshability - WorkerAllTimeSheetFragment")
                if (session.IsCurrentWorkerBeingViewedWorkingStatusChanged()) {
                    fetchJobData()
                }
            }

            override fun onFinish() {}
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Restarted on each resume, so returning to the screen picks up status changes made
        // elsewhere.
        runnableHandlingRefreshing()
    }

    override fun onPause() {
        // Stops polling while hidden so no fetch runs against a paused view.
        super.onPause()
        if (runnableCounter != null) {
            runnableCounter?.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (runnableCounter != null) {
            runnableCounter?.cancel()
        }
    }

    /**
     * Both loader helpers call requireView, which throws once the view is destroyed, so callers
     * from async callbacks must still have a view.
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
     * From API 28 (P) onward LocationManager reports the switch directly; before that the secure
     * LOCATION_MODE setting is read, and a missing value counts as off.
     */
    private fun isLocationEnabled(): Boolean {
        val locationMode: Int
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager = myActivity().getSystemService(LocationManager::class.java)
            locationManager.isLocationEnabled
        } else {
            locationMode = Settings.Secure.getInt(myActivity().contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * OK opens the system location settings screen; Cancel just closes the dialog. Neither resumes
     * the pending clock-in.
     */
    private fun displayPromptForEnablingGPS() {
        val builder = AlertDialog.Builder(myActivity())
        val action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        val message = myActivity().getString(R.string.enable_location)

        builder.setMessage(message)
            .setPositiveButton(myActivity().getString(R.string.okay))
            { dialog, i ->
                myActivity().startActivity(Intent(action))
                dialog.dismiss()
            }
            .setNegativeButton(myActivity().getString(R.string.cancel))
            { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    /**
     * Maps attendance entries to their user IDs, keeping the input order and any duplicates.
     */
    private fun getWorkerIds(selection: MutableList<Worker_Attendance>): MutableList<ID.User> {
        val workerIDSelection = mutableListOf<ID.User>()
        for (worker_attendance in selection) {
            val userID = worker_attendance.getUser_id()
            workerIDSelection.add(userID)
        }

        return workerIDSelection
    }

    /**
     * Converts each ID to its value via val() and appends it with Utils.jaAdd to build the user_id
     * array for multi-worker requests.
     */
    private fun toJSONArray(workerIDSelection: MutableList<ID.User>): JSONArray {
        val user_id: JSONArray = JSONArray()
        for (ID in workerIDSelection) {
            Utils.jaAdd(user_id, ID.`val`())
        }
        return user_id
    }

    /**
     * Posts a clock-in for one or more workers on the job, sending user_id as an array when there
     * are several workers and as a single ID otherwise. On success it patches the cached job
     * through onClockedInSuccess.
     */
    private fun handleClockIn(
        position: Int,
        jobsModel: Jobs_Model,
        vararg worker: Worker_Attendance
    ) {
        val url = AppConfig.TIMESHEETS_URL()
        val body = JSONObject()

        val workerAttendance = worker.toMutableList()
        val workerIds = getWorkerIds(workerAttendance)

        // With no workers no request is sent and no progress dialog is shown.
        if (worker.isNullOrEmpty()) {
            return
        }

        val workerIDSelection = mutableListOf<ID.User>()
        for (wid in workerIds) {
            workerIDSelection.add(wid)
        }

        // A JSONException is only logged; the request is still sent with whatever fields were
        // already added.
        try {
            body.put("job_id", jobsModel.id)
            if (worker.size > 1) {
                body.put("user_id", toJSONArray(workerIDSelection))
            }else{
                body.put("user_id", worker[0].getUser_id())
            }
            // Adds the last known location under the keys "latitude" and "longitude"; this is why
            // clockIn insists that location is enabled.
            session.addUserLastKnownLocation(body, "latitude", "longitude")
        }catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this, worker, url, body, workerIds)
        }

        showProgress(getString(R.string.clocking_worker_in___))
        val jsonObjectRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Method.POST, url, body, Response.Listener { response: JSONObject ->
            try {
                Utils.LogI("RESPONSE", response)

                val goodToProceed = AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())
                // Each branch hides progress itself, because the dialog opened above is not closed
                // anywhere else.
                if (goodToProceed) {
                    hideProgress()

                    // Updates only local state and the row at position; the list is not refetched.
                    onClockedInSuccess(position, jobsModel, *workerIds.toTypedArray())

                }else{
                    hideProgress()
                    Utils.toast(context, response.getString("message"))
                }
            } catch (e: Exception) {
                // As in the other response handlers here, a failure while handling the clock-in
                // response is logged and continued.
                hideProgress()
                ExceptionHandler.handleAndContinue(e, this@WorkerAllTimeSheetFragment, url, body, response)
            }
        }, Response.ErrorListener { error: VolleyError ->
            hideProgress()
            ExceptionHandler.handleAndContinue(error, this@WorkerAllTimeSheetFragment, url, body)
            Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@WorkerAllTimeSheetFragment)
            }
        }
        // Tagged "clock_in" in the shared queue.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "clock_in")
    }

    /**
     * Mirror of handleClockIn, sent as a PUT to the clockout endpoint without location. On success
     * it toasts, closes the active segment locally and then shows the validation reminder.
     */
    private fun handleClockOut(
        position: Int,
        jobsModel: Jobs_Model,
        vararg worker: Worker_Attendance
    ) {
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val body = JSONObject()

        val workerAttendance = worker.toMutableList()
        val workerIds = getWorkerIds(workerAttendance)

        // With no workers no request is sent and no progress dialog is shown.
        if (worker.isNullOrEmpty()) {
            return
        }

        val workerIDSelection = mutableListOf<ID.User>()
        for (wid in workerIds) {
            workerIDSelection.add(wid)
        }

        try {
            body.put("job_id", jobsModel.id)
            if (worker.size > 1) {
                body.put("user_id", toJSONArray(workerIDSelection))
            }else{
                body.put("user_id", worker[0].getUser_id())
            }
        }catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this, worker, url, body, workerIds)
        }

        showProgress(getString(R.string.clocking_worker_out___))
        val jsonObjectRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
            Method.PUT, url, body, Response.Listener { response: JSONObject ->
                var copy: JSONObject? = null
                var code: Int? = null
                try {
                    Utils.LogI("RESPONSE", response)

                    copy = JSONObject(response.toString())
                    // copy and code are kept outside the try so the exception handler receives
                    // whatever was parsed before a failure.
                    code = Utils.getStatusCode(copy)

                    val goodToProceed = AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())
                    if (goodToProceed) {
                        hideProgress()

                        Utils.toast(myActivity(), myActivity().getString(R.string.successfully_clocked_out))

                        // The worker IDs are passed along, but onClockedOutSuccess reads the job's
                        // own first attendance entry.
                        onClockedOutSuccess(position, jobsModel, *workerIds.toTypedArray())
                    }else{
                        hideProgress()
                        Utils.toast(myActivity(), copy.getString("message"))
                    }
                }catch (e: Exception) {
                    // Unlike the other handlers, this catch does not hide the progress dialog.
                    ExceptionHandler.handleAndContinue(e, this@WorkerAllTimeSheetFragment, url, body, response, copy, code)
                }
            }, Response.ErrorListener { error: VolleyError ->
                hideProgress()
                ExceptionHandler.handleAndContinue(error, this@WorkerAllTimeSheetFragment, url, body)
                Utils.toast(context, AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@WorkerAllTimeSheetFragment)
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Gives the job's first attendance entry a new timesheet dated now, with one segment clocked
     * in now. It then replaces the matching cached job's attendance list with just that entry and
     * redraws its row.
     */
    private fun onClockedInSuccess(position: Int, job: Jobs_Model, vararg workerIDs: ID.User) {
        val list = mutableListOf<Worker_Attendance>()
        // Throws IndexOutOfBoundsException when the job has no attendance entries.
        val workerAttendance = job.workerAttendanceList[0]
        val timeSheet = TimeSheet(workerAttendance.getUser_id(), Date())
        val segment = TimeSheetSegment()
        segment.clockInDateTime = Calendar.getInstance().time
        timeSheet.setTimeSheetSegments(listOf(segment))
        workerAttendance.setTimeSheet(timeSheet)

        list.add(workerAttendance)

        // Finds the cached job with the same id; the !! throws NullPointerException when jobList
        // no longer contains it, for example after a reload removed it.
        val jobsModel = jobList.firstOrNull { ID.Job.`is`(it.id, job.id) }!!
        jobsModel.workerAttendanceList = list

        // position comes from the adapter callback and is assumed to still point at this job's
        // row.
        workerJobsAdapter.notifyItemChanged(position)
    }

    /**
     * Stamps now as the clock-out time on the first attendance entry's active segment, then writes
     * it back and redraws the row. Without a timesheet or active segment nothing changes locally.
     */
    private fun onClockedOutSuccess(position: Int, job: Jobs_Model, vararg workerIDs: ID.User) {
        val list = mutableListOf<Worker_Attendance>()
        val workerAttendance = job.workerAttendanceList[0]
        if (workerAttendance.timeSheet != null) {
            if (workerAttendance.timeSheet!!.activeTimeSheetSegment != null) {
                val segment = workerAttendance.timeSheet!!.activeTimeSheetSegment
                segment?.clockOutDateTime = Calendar.getInstance().time
                // updateActiveSegment receives the same segment object just modified, so the
                // timesheet stores the new clock-out time.
                workerAttendance.timeSheet!!.updateActiveSegment(segment!!)

                list.add(workerAttendance)

                // Same lookup as on clock-in: the !! throws when the job is no longer cached.
                val jobsModel = jobList.firstOrNull { ID.Job.`is`(it.id, job.id) }!!
                jobsModel.workerAttendanceList = list

                workerJobsAdapter.notifyItemChanged(position)
            }else{
                Utils.doNothing()
            }
        }else{
            Utils.doNothing()
        }

        // Runs whether or not the local update happened, so every successful clock-out prompts
        // validation.
        validateTimeSheetsReminder()
    }

    /**
     * Sends one PUT that clocks out every collected zombie segment at the time held in calendar.
     * On success it reloads the whole list instead of patching rows.
     */
    private fun clockOutZombies(timeSheetIDs: MutableList<ID.Timesheet>) {
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val body = JSONObject()

        // Stops with a toast unless the view with id timePicker, looked up in this fragment's
        // view, carries a tag.
        if (requireView().findViewById<iBUILDButton>(R.id.timePicker).getTag() == null) {
            Utils.toast(myActivity(), getString(R.string.please_set_time_to_clock_out))
            return
        }

        try {
            // All IDs go in one array, so the server clocks them out together.
            body.put("timesheet_id", ID.toJSONArray(*timeSheetIDs.toTypedArray()))
            // Milliseconds since the epoch, built from the zombie date plus the picked hour and
            // minute.
            body.put("clockout_time", calendar.timeInMillis)
        }catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this, timeSheetIDs, url, body, Companion)
        }

        Log.e("BODY", body.toString())

        showProgress(getString(R.string.clocking_worker_out___))
        // Progress is hidden first, so every path below runs with the dialog closed.
        val jsonObjectRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Method.PUT, url, body, Response.Listener { response ->
            hideProgress()

            var copy: JSONObject? = null
            var code: Int? = null
            try {
                Log.e("RESPONSE", response.toString())

                copy = JSONObject(response.toString())
                code = Utils.getStatusCode(copy)

                // The server message is shown on success and on failure alike; a missing "message"
                // throws into the catch before the success check runs.
                Utils.toast(myActivity(), copy.getString("message"))
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    if (jobList.isNotEmpty()) {
                        jobList.clear()
                    }

                    // fetchJobData clears and refills jobList itself; the clear here only empties
                    // the list before the reload finishes.
                    fetchJobData()
                }
            }catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, this@WorkerAllTimeSheetFragment, url, body, response, copy, code)
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            ExceptionHandler.handleAndContinue(error, this@WorkerAllTimeSheetFragment, url, body)
            Utils.toast(myActivity(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
        })
        {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@WorkerAllTimeSheetFragment)
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )

        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Shows the validation reminder unless its dialog is currently showing; a reminder that is
     * still showing but being removed is shown again.
     */
    private fun validateTimeSheetsReminder() {
        if (timeSheetValidationReminder.dialog != null) {
            // dialog is null until the reminder has been shown once, so the first call always
            // shows it.
            if (!timeSheetValidationReminder.dialog!!.isShowing || timeSheetValidationReminder.isRemoving()) {
                timeSheetValidationReminder.show(fragmentManager!!, "validate_time_sheet_reminder")
            }else{
                Utils.doNothing()
            }
        }else{
            timeSheetValidationReminder.show(fragmentManager!!, "validate_time_sheet_reminder")
        }
    }

    /**
     * Plain factory with no arguments; the fragment reads all of its state from the session.
     */
    companion object {
        fun newInstance(): WorkerAllTimeSheetFragment {
            return WorkerAllTimeSheetFragment()
        }
    }
}
