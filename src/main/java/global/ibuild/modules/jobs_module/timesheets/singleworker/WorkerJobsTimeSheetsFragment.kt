/*
 * Shows the jobs a single worker holds approved or accepted applications for, and runs their
 * timesheet actions: clock in and out, validation, pay rate and the resolution of zombie
 * timesheets. fetchJobData fills jobList, which is handed to WorkerJobsAdapter. The adapter's row
 * callbacks either open another activity through goTo or send a Volley request from this fragment.
 * Successful requests either patch the matching Jobs_Model in jobList and notify one row, or fetch
 * the whole list again. The fragment must be built through newInstance so that userID and
 * startDateObj are set before the view is created; both are later read with !!. A
 * RefreshCountDownTimer runs while the fragment is resumed and is cancelled on pause and on
 * destroy.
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
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.R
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
import global.ibuild.modules.jobs_module.timesheets.TimecardClockInOutActivity
import global.ibuild.modules.jobs_module.timesheets.TimecardValidationActivity
import global.ibuild.modules.jobs_module.timesheets.rate_pay.RatePayActivity
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.TimeSheetValidationReminder
import global.ibuild.modules.timesheets_module.ui.models.Piecework
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WorkerJobsTimeSheetsFragment : BaseFragment() {

    val TAG = this.javaClass.simpleName

    /**
     * Held so the running timer can be cancelled before a new one starts and in onPause and
     * onDestroy, so this fragment has at most one running at a time.
     */
    private var runnableCounter: CountDownTimer? = null

    /**
     * Set only by initArgs; it is dereferenced with !! when the adapter is built and in onPayRate,
     * so it must be set before ViewCreated runs.
     */
    private var userID: ID.User? = null
    /**
     * When this is null, fetchJobData skips the reviews request and still loads the jobs.
     */
    private var bizID: ID.Business? = null

    /**
     * Used to reset the working-status-changed flag on every fetch and to add the last known
     * location to the clock-in body.
     */
    val session = SessionManager.session()
    private var timePickerDialog: TimePickerDialog? = null
    /**
     * Created once per fragment; validateTimeSheetsReminder inspects its dialog so that it is not
     * shown twice.
     */
    private val timeSheetValidationReminder = TimeSheetValidationReminder.newInstance()

    /**
     * Shared by the zombie flow. onResolveZombie sets it to the first timesheet's date, the time
     * picker changes only its hour and minute, and clockOutZombies sends its timeInMillis as
     * clockout_time. If no time is picked, the clock-out instant is that timesheet date unchanged.
     */
    private val calendar: Calendar = Calendar.getInstance()
    private var clocks: Long? = null
    private var clockOutDate: Date? = null

    private var searchQuery: String? = null

    /**
     * initArgs sets this to the moment of creation. It is the date used for current-day clock in,
     * clock out and validation.
     */
    private var startDateObj: Date? = null
    private var endDateObj: Date? = null

    /**
     * The same list object is given to the adapter and is refilled in place by observeReviews; it
     * is never replaced.
     */
    private var reviewsList = mutableListOf<Reviews_Model>()

    private lateinit var workerJobsAdapter: WorkerJobsAdapter
    /**
     * Passed to the adapter and mutated in place, so every change here must be followed by a
     * notify call on workerJobsAdapter.
     */
    private val jobList = mutableListOf<Jobs_Model>()

    /**
     * Segment IDs gathered by onResolveZombie; clockOutZombies reads them when the user confirms
     * in the resolution sheet.
     */
    private val zombies = mutableListOf<ID.Timesheet>()
    private lateinit var jobTimeSheetViewModel: JobTimeSheetViewModel
    /**
     * Assigned in showSetTimeDialog. The time picker callback uses it, so initTimePicker is only
     * safe to run after a sheet has been created.
     */
    private lateinit var bottomSheetZombieResolution: BottomSheetZombieResolution

    /**
     * The observer appends to this list without clearing it. It is passed to the validation bottom
     * sheet.
     */
    private var pieceworkUnits = mutableListOf<Piecework>()

    /**
     * Kept so that triggerValidation can dismiss the sheet that produced the confirmation; it is
     * set back to null afterwards.
     */
    private var bottomSheetValidation: BottomSheetValidateTimeSheet? = null

    companion object {

        /**
         * The only shown way to get a fragment with userID, bizID and the dates set. These values
         * are stored in plain fields, not in a Bundle.
         */
        fun newInstance(userID: ID.User, businessID: ID.Business) =

            WorkerJobsTimeSheetsFragment().apply {
                initArgs(userID, businessID)
            }
    }

    /**
     * Sets start and end to the same current instant, so the list first works on today.
     */
    fun initArgs(userID: ID.User, businessID: ID.Business) {

        this.userID = userID

        val endDate = Calendar.getInstance().time

        this.endDateObj = endDate

        this.startDateObj = endDate
        this.bizID = businessID
    }

    /**
     * The view model is scoped to the host activity, so it lives longer than this fragment's view.
     * It must exist before ViewCreated registers observers and fetches.
     */
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        jobTimeSheetViewModel = ViewModelProviders.of(
            myActivity(),
            JobTimeSheetViewModelFactory(WeakReference(myActivity()))
        ).get(
            JobTimeSheetViewModel::class.java
        )

        return inflater.inflate(R.layout.worker_jobs_timesheet_fragment, container, false)

    }


    /**
     * The order matters. The adapter and the RecyclerView are set up before fetchJobData, because
     * the response handler calls notifyDataSetChanged on workerJobsAdapter.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(
            R.id.swipe_list
        ).setColorSchemeResources(
            R.color.colorPrimary,
            R.color.color_maroon,
            R.color.colorPrimary,
            R.color.color_maroon
        )

        requireView().findViewById<SwipeRefreshLayout>(
            R.id.swipe_list
        ).setSize(SwipeRefreshLayout.LARGE)

        requireView().findViewById<SwipeRefreshLayout>(
            R.id.swipe_list
        ).setProgressBackgroundColorSchemeResource(R.color.color_white)

        //Initializing Listeners
        Utils.setOnRefreshListener(requireView().findViewById(R.id.swipe_list),
            SwipeRefreshLayout.OnRefreshListener {
                // When online, the spinner is stopped at once and fetchJobData shows its own
                // loader instead; when offline, nothing is done.
                if (AppConfig.hasActiveInternetConnection(myActivity())) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).isRefreshing =
                        false
                    fetchJobData()
                } else {
                    Utils.doNothing()
                }
            })

        // Each callback turns a row action into navigation or a zombie flow. The fragment's
        // startDateObj is the date for current-day actions.
        this.workerJobsAdapter = WorkerJobsAdapter(context=myActivity(),jobs = jobList,workerID = (this.userID!!),reviews = (this.reviewsList),activity = myActivity(), workerJobWorkerListener = object: WorkerJobsAdapter.WorkerJobWorkerListener{
            override fun onClockIn(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance) {


                // status=true means clock in. promptGroupClockIn hands off to
                // TimecardClockInOutActivity and finishes the host activity.
                promptGroupClockIn(workers = workers.toList(), clockInOutStatus = true,job = job, zombies = false, timeSheetDate = this@WorkerJobsTimeSheetsFragment.startDateObj!!)

            }

            override fun onClockOut(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance) {

                promptGroupClockIn(workers = workers.toList(), clockInOutStatus = false,job = job, zombies = false, timeSheetDate = this@WorkerJobsTimeSheetsFragment.startDateObj!!)

            }

            // Opens validation for startDateObj with status=false. Unlike the past-timesheet path,
            // the host activity is not finished.
            override fun onValidate(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance) {

                val headerDate = Utils.getTimeSheetDateHeaders(
                    myActivity(),
                    this@WorkerJobsTimeSheetsFragment.startDateObj
                )

                val dayName = Utils.getTimeSheetDateDayShort(this@WorkerJobsTimeSheetsFragment.startDateObj)
                // IDs are sent as an array of strings taken from each user ID's val().
                val userIds = getWorkerIds(workers.toList()).map {
                    it.`val`().toString()
                }
                goTo(
                    TimecardValidationActivity::class.java,
                    map = mapOf(
                        ExtrasTag.job_id.name to (job.id?.`val`()),
                        ExtrasTag.business_id.name to (job.businessId?.`val`()),
                        ExtrasTag.date.name to headerDate,
                        ExtrasTag.name.name to dayName,
                        ExtrasTag.status.name to false,
                        ExtrasTag.timeSheetDate.name to this@WorkerJobsTimeSheetsFragment.startDateObj,
                        ExtrasTag.worker.name to userIds.toTypedArray()
                    )
                )
            }

            // Past-day validation: it uses the row's own timeSheetDate, sends status=true, and
            // finishes the host activity after the launch.
            override fun onValidatePastTimeSheet(
                position: Int,
                job: Jobs_Model,
                timeSheetDate: Date,
                vararg workers: Worker_Attendance
            ) {
                val headerDate = Utils.getTimeSheetDateHeaders(
                    myActivity(),
                    timeSheetDate
                )

                val dayName =
                    Utils.getTimeSheetDateDayShort(timeSheetDate)
                val userIds = getWorkerIds(workers.toList()).map {
                    it.`val`().toString()
                }
                goTo(
                    TimecardValidationActivity::class.java,
                    map = mapOf(
                        ExtrasTag.job_id.name to (job.id?.`val`()),
                        ExtrasTag.business_id.name to (job.businessId?.`val`()),
                        ExtrasTag.date.name to headerDate,
                        ExtrasTag.name.name to dayName,
                        ExtrasTag.timeSheetDate.name to timeSheetDate,
                        ExtrasTag.status.name to true,
                        ExtrasTag.worker.name to userIds.toTypedArray()

                    )
                )
                myActivity().finish()

            }

            // Precondition: at least one timesheet, or timeSheets[0] throws. The list is cleared
            // first so that IDs from an earlier selection are not clocked out with this one.
            override fun onResolveZombie(
                position: Int,
                job: Jobs_Model,
                vararg timeSheets: TimeSheet
            ) {
                if (zombies.isNotEmpty()) {
                    zombies.clear()
                }
                // Flattens the segment IDs of every given timesheet. For example, two timesheets
                // with 2 and 1 segments yield 3 IDs.
                timeSheets.map { it.segmentIds }.forEach {
                    it.forEach { id ->
                        zombies.add(id)
                    }
                }

                // Sets the day for the picked time. For a date of 08:12 on some day, picking 17:30
                // gives 17:30 on that same day; seconds and milliseconds are kept from the date.
                calendar.setTime(timeSheets[0].date)
                showSetTimeDialog()
            }

            // The group variant does not use the in-fragment sheet. It goes to the clock-in/out
            // activity with zombies=true and status=false for zombiesDate.
            override fun onResolveZombies(
                position: Int,
                job: Jobs_Model,
                zombiesDate: Date,
                vararg workers: Worker_Attendance
            ) {
                promptGroupClockIn(
                    workers = workers.toList(), clockInOutStatus = false,
                    job = job, zombies = true, timeSheetDate = zombiesDate
                )
            }

            // Only this fragment's own userID is sent, whatever workers the row passes, and the
            // rate mode is fixed to "individually".
            override fun onPayRate(position: Int, job: Jobs_Model, vararg workers: Worker_Attendance) {

                val userIds= mutableListOf<String>()

                userIds.add(this@WorkerJobsTimeSheetsFragment.userID!!.`val`().toString())

                goTo(
                    RatePayActivity::class.java,
                    map = mapOf(
                        ExtrasTag.job_id.name to (job.id?.`val`()),
                        ExtrasTag.business_id.name to (job.businessId?.`val`()),
                        ExtrasTag.rate.name to "individually",
                        ExtrasTag.worker.name to userIds.toTypedArray()
                    )
                )


            }

        })

        requireView().findViewById<IbuildRecyclerView>(R.id.recyclerview_worker_jobs)
            .setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recyclerview_worker_jobs)
            .setLayoutManager(
                LinearLayoutManager(
                    this.myActivity(),
                    LinearLayoutManager.VERTICAL,
                    false
                )
            )
        requireView().findViewById<IbuildRecyclerView>(R.id.recyclerview_worker_jobs)
            .adapter = workerJobsAdapter

        observePieceworkUnits()

        fetchJobData()

    }

    /**
     * Builds the extras from the date: the localized header text, the short day name and the Date
     * itself, together with the worker IDs as strings. It then finishes the host activity, so this
     * screen does not stay beneath the launched one.
     */
    private fun promptGroupClockIn(
        workers: List<Worker_Attendance>,
        clockInOutStatus: Boolean,
        job: Jobs_Model,
        zombies: Boolean,
        timeSheetDate: Date
    ) {

        val headerDate = Utils.getTimeSheetDateHeaders(
            myActivity(),
            timeSheetDate
        )

        val dayName = Utils.getTimeSheetDateDayShort(timeSheetDate)
        val userIds = getWorkerIds(workers).map {
            it.`val`().toString()
        }
        goTo(
            TimecardClockInOutActivity::class.java,
            map = mapOf(
                ExtrasTag.job_id.name to (job.id?.`val`()),
                ExtrasTag.business_id.name to (job.businessId?.`val`()),
                ExtrasTag.date.name to headerDate,
                ExtrasTag.name.name to dayName,
                ExtrasTag.timeSheetDate.name to timeSheetDate,
                ExtrasTag.zombies.name to zombies,
                ExtrasTag.status.name to clockInOutStatus,
                ExtrasTag.worker.name to userIds.toTypedArray()
            )
        )
        myActivity().finish()
    }

    /**
     * Runs on every fetchJobData, and each call adds another observer tied to the view lifecycle.
     * A non-null list replaces the contents of reviewsList; null is ignored.
     */
    private fun observeReviews() {
        jobTimeSheetViewModel.reviewsList.observe(viewLifecycleOwner, object : Observer<List<Reviews_Model>> {
            override fun onChanged(t: List<Reviews_Model>?) {
                if (t != null) {
                    this@WorkerJobsTimeSheetsFragment.reviewsList.clear()
                    this@WorkerJobsTimeSheetsFragment.reviewsList.addAll(t)
                }
            }

        })
    }

    /**
     * Public entry point for callers outside the fragment to reload the job list.
     */
    fun updateFragmentData() {
        fetchJobData()
    }


    /**
     * The sheet offers two actions. The first creates a new time picker and shows it. The second
     * dismisses the sheet and clocks out the collected zombies at the calendar's current instant.
     */
    private fun showSetTimeDialog() {
        this.bottomSheetZombieResolution =
            BottomSheetZombieResolution.newInstance(object : ZombieResolutionInterface {
                override fun setClockOutTime() {
                    initTimePicker()
                    this@WorkerJobsTimeSheetsFragment.timePickerDialog?.show()
                }

                override fun clockOutTimeSheet() {
                    bottomSheetZombieResolution.dismiss()
                    clockOutZombies(zombies)
                }


            })
        this.bottomSheetZombieResolution.show(
            childFragmentManager, "pin_request"
        )
    }


    /**
     * The picker opens at 17:00 in 12-hour display mode. A new dialog is built on every call, so
     * the initial time is always 17:00.
     */
    private fun initTimePicker() {
        this.timePickerDialog = TimePickerDialog(
            myActivity(),
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                    // Pads minutes under 10, so 9 becomes "09" and the label reads "17:09". The
                    // hour is not padded and is in 24-hour form, so 07:05 shows as "7:05".
                    var minutes = minute.toString()
                    if (minute < 10) {
                        minutes = "0$minute"
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    calendar.set(Calendar.MINUTE, minute)

                    clocks = calendar.timeInMillis
                    clockOutDate = calendar.time

                    bottomSheetZombieResolution.changeSelectedTime(
                        time = "$hourOfDay:$minutes",
                        selectedDate = calendar.time
                    )
                    Log.e("SET TIME", calendar.time.toString())

                }
            },
            17,
            0,
            false
        )
    }


    /**
     * Clock-in requires location services. When they are off, the row is rebound to reset its
     * state and the user is prompted to turn on GPS; no request is sent.
     */
    fun clockIn(position: Int, selection: List<Worker_Attendance>, job: Jobs_Model) {
        // isLocationEnabled returns a non-null value on both of its branches, so the !! does not
        // throw here.
        if (isLocationEnabled()!!) {

            handleClockIn(
                position,
                job,
                *selection.toTypedArray()
            )


        } else {
            this.workerJobsAdapter.notifyItemChanged(position)
            displayPromptForEnablingGPS()
        }
    }

    /**
     * Each call requests reviews (when bizID is set), adds a reviews observer, resets the session
     * flag, shows the loader and sends the jobs GET. The response replaces jobList with the "data"
     * array and refreshes the adapter.
     */
    fun fetchJobData() {

        if (bizID != null) {
            jobTimeSheetViewModel.getWorkerReviews(bizID!!)
        }

        observeReviews()

        session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(false)

        showLoader()

        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list) != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).isRefreshing = false
        }

        // Inserts the user ID through its string form and filters applications by the approved and
        // accepted statuses.
        val url = AppConfig.JOB_APPLICATIONS() + "/jobs?user_id=${this.userID}" +
                "&jobs_applications.status=approved,accepted"


        val request = FetchJobDataRequest(
            this,
            url,
            Request.Method.GET,
            url,
            true,
            searchQuery,
            false,
            null,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    Utils.LogD("response", response)
                    try {

                        Utils.LogI("RESPONSE", response)

                        // Reparses the response into a new JSONObject; "data" and "message" are
                        // read from this copy.
                        val jsonObject: JSONObject = JSONObject(response.toString())

                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list) != null) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_list).isRefreshing =
                                false
                        }

                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                            )
                        ) {
                            hideLoader()

                            // Clearing first makes a refetch replace the list rather than append
                            // to it.
                            if (jobList.isNotEmpty()) {
                                jobList.clear()
                            }

                            val ja = jsonObject.getJSONArray("data")

                            val count = ja.length()

                            // Each element of "data" becomes one Jobs_Model, in server order. A
                            // malformed element throws, and the catch below handles it.
                            for (i in 0 until count) {
                                jobList.add(Jobs_Model.fromJson(ja.getJSONObject(i)))
                            }


                            // With zero jobs, the empty label is shown along with a toast. The
                            // adapter is still notified, so old rows disappear.
                            if (jobList.size == 0) {
                                requireView().findViewById<iBUILDTextView>(R.id.noActiveTimeSheetsFound).visibility =
                                    View.VISIBLE

                                Utils.toast(
                                    myActivity(),
                                    R.string.no_active_timesheets_were_found
                                )
                            }

                            workerJobsAdapter.notifyDataSetChanged()
                        } else {

                            hideLoader()
                            // The server's "message" is shown when the response is rejected. If
                            // the key is missing, getString throws and the catch below handles it.
                            Utils.toast(myActivity(), jsonObject.getString("message"))
                        }
                    } catch (e: Exception) {

                        // hideLoader calls requireView, which throws once the view is destroyed,
                        // so the loader is hidden only while a view exists.
                        if (view != null) {
                            hideLoader()
                        }
                        ExceptionHandler.handleAndContinue(e, this, url, response)

                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {

                    // Network failure: the error is logged through ExceptionHandler, the loader is
                    // hidden and a generic retry message is shown. jobList is left unchanged.
                    ExceptionHandler.handleAndContinue(error, this, url, error)
                    hideLoader()

                    Utils.toast(
                        myActivity(),
                        AppController.getAppContext()
                            .getString(R.string.error_encountered_please_try_again)
                    )
                }
            })

        // Every request in this fragment uses this same policy: an initial timeout of 0 with
        // Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT.toFloat()
            )
        )
        // The tag lets the queue cancel this request by name.
        AppController.getInstance().addToRequestQueue(
            request,
            "fetching_worker_jobs"
        )

    }


    /**
     * Each non-null emission is appended without clearing, so the list grows with every emission
     * rather than being replaced.
     */
    private fun observePieceworkUnits() {
        this.jobTimeSheetViewModel.pieceWorkList.observe(
            viewLifecycleOwner,
            object : Observer<List<Piecework>> {
                override fun onChanged(t: List<Piecework>?) {
                    if (t != null) {
                        this@WorkerJobsTimeSheetsFragment.pieceworkUnits.addAll(t)
                    }
                }

            })
    }


    /**
     * Cancels any running timer before starting a new one. The third argument evaluates to
     * 360,000,000 (60,000 × 60 × 100), which fits in an Int.
     */
    private fun runnableHandlingRefreshing() {
        if (this.runnableCounter != null) {
            this.runnableCounter!!.cancel()
        }
        runnableCounter = RefreshCountDownTimer(
            this,
            1000,
            60000 * 60 * 100,
            1000
        ).start()
    }

    /**
     * Paired with onPause, the timer runs only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        runnableHandlingRefreshing()
    }

    override fun onPause() {
        super.onPause()
        if (this.runnableCounter != null) {
            this.runnableCounter!!.cancel()
        }

    }

    /**
     * Also cancels here, in case the fragment is destroyed without a preceding pause path.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.runnableCounter != null) {
            this.runnableCounter!!.cancel()
        }
    }

    /**
     * requireView throws if the view is gone. The null check only covers a layout without
     * R.id.loader.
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
     * On API 28 and above it asks LocationManager directly. Below that it reads the LOCATION_MODE
     * secure setting, using OFF as the default, so any mode other than OFF counts as enabled.
     */
    private fun isLocationEnabled(): Boolean? {
        var locationMode = 0

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            val lm = myActivity().getSystemService(
                LocationManager::class.java
            )
            return lm.isLocationEnabled()
        } else {
            locationMode = Settings.Secure.getInt(
                myActivity().contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            )
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
        }

    }

    /**
     * OK opens the system location settings screen and then closes the dialog. The result is not
     * read back, so the user has to retry clock-in.
     */
    private fun displayPromptForEnablingGPS() {


        val builder = AlertDialog.Builder(myActivity())
        val message = myActivity().getString(R.string.enable_location);

        builder.setMessage(message)
            .setPositiveButton(
                myActivity().getString(R.string.okay),
                DialogInterface.OnClickListener { d, id ->
                    run {
                        myActivity().startActivity(
                            Intent(
                                "android.settings.LOCATION_SOURCE_SETTINGS"
                            )
                        )
                        d.dismiss()
                    }
                })
            .setNegativeButton(
                myActivity().getString(R.string.cancel),
                DialogInterface.OnClickListener { d, _ -> d.dismiss() }
            );
        builder.create().show();

    }

    /**
     * Keeps the input order and any duplicates, one ID per attendance entry.
     */
    private fun getWorkerIds(list: List<Worker_Attendance>): MutableList<ID.User> {
        val res = mutableListOf<ID.User>()
        list.forEach {
            res.add(it.user_id)
        }
        return res
    }

    /**
     * Adds each ID's val() through Utils.jaAdd, in list order.
     */
    private fun toJSONArray(ids: List<ID.User>): JSONArray {
        val jsonArray = JSONArray()
        ids.forEach {
            Utils.jaAdd(jsonArray, it.`val`())
        }
        return jsonArray
    }

    /**
     * Stores workers on the job model before building the sheet, so the sheet sees this selection.
     * Cancelling only refreshes the adapter, which resets row state.
     */
    private fun showGroupEditBottomSheet(
        numberOfWorkers: Int,
        workers: List<Worker_Attendance>,
        job: Jobs_Model
    ) {
        job.workerAttendanceList=workers
        var bottomSheet = BottomSheetValidateTimeSheet.newInstance(
            job,
            numberOfWorkers,
            this.pieceworkUnits,
            object : BottomSheetValidateTimeSheet.ValidatedTimeListener {
                override fun onValidatedTimeConfirmed(
                    validated: String,
                    edited: Boolean
                ) {
                    triggerValidation(validated, edited, workers, job)
                }

                override fun onValidatedTimeCancelled() {
                    workerJobsAdapter.notifyDataSetChanged()
                }
            })
        bottomSheetValidation = bottomSheet
        bottomSheetValidation!!.show(childFragmentManager, "group_edit")
    }

    /**
     * Precondition: bottomSheetValidation is set; otherwise the !! throws.
     * dismissAllowingStateLoss lets the sheet close even after state has been saved.
     */
    private fun triggerValidation(
        validated: String,
        edited: Boolean,
        workers: List<Worker_Attendance>,
        job: Jobs_Model
    ) {
        bottomSheetValidation!!.dismissAllowingStateLoss()
        bottomSheetValidation = null;

        var timeSheetsInvolved = mutableListOf<TimeSheet>()
        // Workers without a timesheet are skipped. timeSheetsInvolved is cleared on each pass, so
        // it holds at most one timesheet.
        workers.forEach {

            if (timeSheetsInvolved.isNotEmpty()) {
                timeSheetsInvolved.clear()
            }

            if (it.timeSheet != null) {
                timeSheetsInvolved.add(it.timeSheet)
                invokeValidation(validated, edited, it, job)
            }

        }

    }

    /**
     * Lump-sum jobs are always edited first. Other schemes are edited only when the user changed
     * the value; otherwise their segments are validated directly. The validated value is passed
     * both as the lot count and as the hours.
     */
    private fun invokeValidation(
        validated: String,
        edited: Boolean,
        workerAttendance: Worker_Attendance,
        job: Jobs_Model
    ) {

        if (job.payment_scheme == PaymentScheme.lumpsum) {

            triggerEditWorkerTimeSheets(
                job, workerAttendance, workerAttendance.timeSheet, validated, validated
            )
        } else {

            if (edited) {

                triggerEditWorkerTimeSheets(
                    job, workerAttendance, workerAttendance.timeSheet, validated, validated
                )

            } else {

                triggerValidateWorkerTimeSheets(job, workerAttendance, workerAttendance.timeSheet)
            }
        }
    }

    /**
     * Sends one PATCH per segment, each carrying the same value.
     */
    private fun triggerEditWorkerTimeSheets(
        job: Jobs_Model, worker: Worker_Attendance, timeSheets: TimeSheet,
        numberOfLotsDelivered: String, hours: String
    ) {

        for (workerTimeSheetSegments in timeSheets.timeSheetSegments) {

            editWorkerTimeSheets(
                job,
                worker,
                workerTimeSheetSegments.id,
                numberOfLotsDelivered,
                hours
            )

        }

    }

    /**
     * Segments without an ID are logged and skipped. The body key depends on the scheme: piecework
     * sends number_of_lots_delivered, lump sum sends a completion status derived from the text,
     * and any other scheme sends validated_hours. For example, "8" is sent as the integer 8.
     */
    private fun editWorkerTimeSheets(
        job: Jobs_Model, worker: Worker_Attendance, timesheetID: ID.Timesheet?,
        numberOfLotsDelivered: String, hours: String
    ) {

        if (timesheetID != null) {

            val url = AppConfig.TIMESHEETS_URL() + "/" + timesheetID

            val body = JSONObject()

            try {

                if (job.payment_scheme == PaymentScheme.piecework)
                    body.put("number_of_lots_delivered", Integer.parseInt(numberOfLotsDelivered))
                else if (job.payment_scheme == PaymentScheme.lumpsum)
                    body.put(
                        "lumpsum_work_completion_status",
                        TimeSheetUtils.determineLumpsumStatusEdited(hours)
                    )
                else body.put("validated_hours", Integer.parseInt(hours));

            } catch (e: JSONException) {

                ExceptionHandler.handleAndContinue(e, this, url, body)

            }

            Utils.LogI("BODY", body)

            val request = EditWorkerTimeSheetsRequest(
                this,
                url,
                body,
                job,
                hours,
                worker,
                Request.Method.PATCH,
                url,
                body,
                Response.Listener { response ->
                    var jsonObject: JSONObject? = null
                    var statusCode: Int? = null
                    try {

                        Utils.LogI("RESPONSE", response)

                        jsonObject = JSONObject(response.toString())
                        statusCode = Utils.getStatusCode(jsonObject)

                        // The server message is shown before the success check, so it appears on
                        // both outcomes.
                        Utils.toast(this.context, jsonObject.getString("message"), Toast.LENGTH_SHORT)

                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                            )
                        ) {
                            // A lump-sum job whose value matches the in-progress label
                            // (case-insensitively) is only reloaded. Every other successful edit
                            // goes on to validate all segments of the worker's timesheet.
                            if (job.payment_scheme == PaymentScheme.lumpsum && hours.equals(
                                    myActivity().getString(R.string.job_application_status_in_progress_upper),
                                    ignoreCase = true
                                )
                            ) {

                                fetchJobData()

                            } else
                                triggerValidateWorkerTimeSheets(
                                    job,
                                    worker,
                                    worker.timeSheet
                                )

                        } else {
                            // This path reads "message" from the raw response rather than from the
                            // parsed copy.
                            Utils.toast(
                                this.myActivity(),
                                response.getString("message")
                            )
                        }
                    } catch (e: Exception) {

                        ExceptionHandler.handleAndContinue(e, this, url, body, response, jsonObject, statusCode)

                    }
                }, Response.ErrorListener { error -> error.printStackTrace() })

            request.setRetryPolicy(
                DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT.toFloat()
                )
            )
            AppController.getInstance().addToRequestQueue(request, "patch workers time sheet")

        } else {
            Utils.LogW("Missing ID in editWorkerTimeSheets")
        }
    }

    /**
     * Sends one validate PUT per segment of the given timesheet.
     */
    private fun triggerValidateWorkerTimeSheets(
        job: Jobs_Model,
        worker: Worker_Attendance, timeSheets: TimeSheet
    ) {

        for (workerTimeSheetSegments in timeSheets.timeSheetSegments) {
            approveTimeSheetSegments(job, worker, workerTimeSheetSegments.id)
        }

    }

    /**
     * Marks one segment as validated with a PUT to its /validate path. Each success reloads the
     * whole job list, so a timesheet with 3 segments triggers 3 reloads.
     */
    private fun approveTimeSheetSegments(
        job: Jobs_Model, worker: Worker_Attendance,
        timesheetID: ID.Timesheet?
    ) {

        if (timesheetID != null) {

            val url = AppConfig.TIMESHEETS_URL() + "/" + timesheetID + "/validate"

            val body = JSONObject()

            try {
                body.put("is_validated", true)
            } catch (e: JSONException) {

                ExceptionHandler.handleAndContinue(e, this, url, body)
            }

            Utils.LogI("BODY", body)

            val request = ApproveTimeSheetSegmentsRequest(
                this,
                url,
                body,
                Request.Method.PUT,
                url,
                false,
                null,
                false,
                null,
                body,
                Response.Listener { response ->
                    var jsonObject: JSONObject? = null
                    var statusCode: Int? = null
                    try {

                        Utils.LogI("RESPONSE", response)

                        jsonObject = JSONObject(response.toString())
                        statusCode = Utils.getStatusCode(jsonObject)

                        Utils.toast(this.context, jsonObject.getString("message"), Toast.LENGTH_SHORT)

                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                            )
                        ) {

                            fetchJobData()

                        } else {
                            Utils.toast(
                                this.myActivity(),
                                response.getString("message")
                            )
                        }

                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, this, url, body, response, jsonObject, statusCode)
                    }

                }, Response.ErrorListener { error ->

                    ExceptionHandler.handleAndContinue(error, this, url, body)

                    Utils.toast(
                        this.context,
                        AppController.getAppContext()
                            .getString(R.string.error_encountered_please_try_again)
                    )
                })

            request.setRetryPolicy(
                DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT.toFloat()
                )
            )
            AppController.getInstance().addToRequestQueue(request)

        } else {
            Utils.LogW("No ID found in approveTimesheetSegments")
        }

    }

    /**
     * Posts one clock-in for all the given workers: user_id is an array when there is more than
     * one worker and a single value otherwise. The last known location is attached. If there are
     * no workers, it returns before building the body.
     */
    private fun handleClockIn(
        position: Int,
        jobsModel: Jobs_Model,
        vararg workers: Worker_Attendance
    ) {

        val url = AppConfig.TIMESHEETS_URL()

        val body = JSONObject()

        val workerIds = getWorkerIds(workers.toList())

        if (workers.isEmpty()) {
            return
        }

        val users = mutableListOf<ID.User>()
        workerIds.forEach {
            users.add(it)
        }

        try {

            body.put("job_id", jobsModel.id)

            if (workers.size > 1) {
                body.put("user_id", toJSONArray(users))
            } else {
                body.put("user_id", workers[0].user_id)
            }

            // Adds the session's last known location under the latitude and longitude keys.
            session.addUserLastKnownLocation(body, "latitude", "longitude")

        } catch (e: JSONException) {

            ExceptionHandler.handleAndContinue(e, this, workers, url, body,workerIds)

        }

        // Progress is shown before the request, and every listener branch hides it again.
        showProgress(getString(R.string.clocking_worker_in___))

        val request = HandleClockInRequest(
            this,
            url,
            body,
            position,
            jobsModel,
            workerIds,
            Request.Method.POST,
            url,
            body,
            Response.Listener { response ->
                try {

                    Utils.LogI("RESPONSE", response)

                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                            response,
                            AppController.getAppContext()
                        )
                    ) {
                        this.hideProgress()
                        Utils.toast(
                            this.myActivity(),
                            this.myActivity().getString(R.string.successfully_clocked_in)
                        )
                        // Updates the model locally instead of reloading; see onClockedInSuccess.
                        this.onClockedInSuccess(
                            position,
                            jobsModel,
                            *workerIds.toTypedArray()
                        )
                    } else {
                        this.hideProgress()
                        Utils.toast(
                            this.myActivity(),
                            AppController.getAppContext()
                                .getString(R.string.error_encountered_please_try_again)
                        )
                    }

                } catch (e: Exception) {

                    // As in the other listeners, an error here is logged and skipped, so it does
                    // not propagate out of the Volley callback.
                    this.hideProgress()
                    ExceptionHandler.handleAndContinue(e, this, url, body, response)

                }
            }, Response.ErrorListener { error ->

                hideProgress()

                ExceptionHandler.handleAndContinue(error, this, url, body)

                // Unlike the other error paths, this one shows the message Volley derived from the
                // error rather than a generic retry text.
                Utils.toast(this.context, AppConfig.getVolleyErrorMessageToDisplay(error))
            })

        request.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT.toFloat()
            )
        )
        AppController.getInstance().addToRequestQueue(request, "clock_in")

    }

    /**
     * Same body shape as clock-in but without location, sent as a PUT to /clockout.
     */
    private fun handleClockOut(
        position: Int,
        jobsModel: Jobs_Model,
        vararg workers: Worker_Attendance
    ) {

        val url = AppConfig.TIMESHEETS_URL() + "/clockout"

        val body = JSONObject()

        val workerIds = getWorkerIds(workers.toList())

        if (workers.isEmpty()) {
            return
        }
        val users = mutableListOf<ID.User>()
        workerIds.forEach {
            users.add(it)
        }

        try {

            body.put("job_id", jobsModel.id)

            if (workers.size > 1) {
                body.put("user_id", toJSONArray(users))
            } else {
                body.put("user_id", workers[0].user_id)
            }

        } catch (e: JSONException) {

            ExceptionHandler.handleAndContinue(e, this, workers, url, body,workerIds)
        }

        showProgress(getString(R.string.clocking_worker_out___))

        val request = HandleClockOutRequest(
            this,
            url,
            body,
            position,
            jobsModel,
            workerIds,
            Request.Method.PUT,
            url,
            body,
            Response.Listener { response ->
                var jsonObject: JSONObject? = null
                var statusCode: Int? = null
                try {

                    Utils.LogI("RESPONSE", response)

                    jsonObject = JSONObject(response.toString())
                    statusCode = Utils.getStatusCode(jsonObject)

                    // The success text is shown before the response is checked.
                    Utils.toast(
                        this.myActivity(),
                        this.myActivity().getString(R.string.successfully_clocked_out)
                    )

                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                            response,
                            AppController.getAppContext()
                        )
                    ) {
                        this.hideProgress()

                        this.onClockedOutSuccess(
                            position,
                            jobsModel, *(workerIds.toTypedArray())
                        )
                    }

                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(
                        e,
                        this,
                        url,
                        body,
                        response,
                        jsonObject,
                        statusCode
                    )
                }
            }, Response.ErrorListener { error ->
                hideProgress()

                ExceptionHandler.handleAndContinue(error, this, url, body)

                Utils.toast(
                    this.context,
                    AppController.getAppContext()
                        .getString(R.string.error_encountered_please_try_again)
                )
            })

        request.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT.toFloat()
            )
        )
        AppController.getInstance().addToRequestQueue(request)

    }

    /**
     * Only the job's first attendance entry is updated. It gets a new TimeSheet dated now with one
     * segment clocked in now, and becomes the only entry in the matching job of jobList.
     * Preconditions: the attendance list is not empty and the job is in jobList; otherwise
     * indexing or the !! throws.
     */
    private fun onClockedInSuccess(
        position: Int,
        job: Jobs_Model,
        vararg workerIDs: ID.User
    ) {
        var list = mutableListOf<Worker_Attendance>()


        var attendance = job.workerAttendanceList[0]


        var sheet = TimeSheet(
            attendance.user_id,
            Date()
        )

        var segment = TimeSheetSegment()

        segment.setClockInDateTime(
            Calendar
                .getInstance().time
        )

        sheet.setTimeSheetSegments(listOf(segment))

        attendance.setTimeSheet(sheet)

        list.add(attendance)

        // Matches by job ID instead of by position, then notifies only the row at position.
        jobList.firstOrNull {
            ID.Job.`is`(it.id, job.id)
        }!!.setWorkerAttendanceList(list)


        workerJobsAdapter.notifyItemChanged(position)

    }


    /**
     * Closes the first attendance entry's active segment at the current time and writes it back
     * into the matching job. With no timesheet or no active segment, the model is left as it is.
     * The reminder is shown in every case.
     */
    private fun onClockedOutSuccess(
        position: Int,
        job: Jobs_Model,
        vararg workerIDs: ID.User
    ) {

        var list = mutableListOf<Worker_Attendance>()

        var attendance = job.workerAttendanceList[0]
        if (attendance.timeSheet != null) {

            if (attendance.timeSheet.activeTimeSheetSegment != null) {
                val segment =
                    attendance.timeSheet.activeTimeSheetSegment
                segment.setClockOutDateTime(Calendar.getInstance().time)
                attendance.timeSheet.updateActiveSegment(segment)
                list.add(attendance)

                jobList.firstOrNull {
                    ID.Job.`is`(it.id, job.id)
                }!!.setWorkerAttendanceList(list)



                workerJobsAdapter.notifyItemChanged(position)

            } else {
                Utils.doNothing()
            }
        } else {
            Utils.doNothing()
        }

        validateTimeSheetsReminder()
    }

    /**
     * Clocks out every collected segment in one PUT. The clock-out time is the calendar's epoch
     * milliseconds, set through onResolveZombie and the time picker.
     */
    private fun clockOutZombies(timeSheetIDs: List<ID.Timesheet>) {
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"

        val body = JSONObject()

        try {
            // All IDs go into one timesheet_id array; an empty selection sends an empty array.
            body.put("timesheet_id", ID.toJSONArray(*timeSheetIDs.toTypedArray()))
            body.put("clockout_time", calendar.timeInMillis)

        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(
                e,
                this,
                timeSheetIDs,
                url,
                body,
                Companion
            )
        }

        Log.e("BODY", body.toString())
        showProgress(getString(R.string.clocking_worker_out___))

        val request = ClockOutZombiesRequest(
            this,
            url,
            body,
            Request.Method.PUT,
            url,
            body,
            Response.Listener { response ->


                hideProgress()

                var jsonObject: JSONObject? = null
                var statusCode: Int? = null
                try {

                    Log.e("RESPONSE", response.toString())

                    jsonObject = JSONObject(response.toString())
                    statusCode = Utils.getStatusCode(jsonObject)

                    Utils.toast(this.myActivity(), jsonObject.getString("message"))

                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                            response,
                            AppController.getAppContext()
                        )
                    ) {

                        // Clears the rows before the reload so that stale open timesheets are not
                        // shown while it runs.
                        if (jobList.isNotEmpty()) {
                            jobList.clear()
                            workerJobsAdapter.notifyDataSetChanged()
                        }

                        fetchJobData()

                    }

                } catch (e: Exception) {

                    ExceptionHandler.handleAndContinue(
                        e,
                        this,
                        url,
                        body,
                        response,
                        jsonObject,
                        statusCode
                    )
                }
            }, Response.ErrorListener { error ->


                hideProgress()

                ExceptionHandler.handleAndContinue(error, this, url, body)

                Utils.toast(
                    this.myActivity(),
                    AppController.getAppContext()
                        .getString(R.string.error_encountered_please_try_again)
                )
            })

        request.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT.toFloat()
            )
        )
        AppController.getInstance().addToRequestQueue(request)

    }

    /**
     * The reminder is skipped only when its dialog exists, is showing and is not being removed;
     * otherwise it is shown again. fragmentManager is dereferenced with !!, so the fragment must
     * be attached.
     */
    private fun validateTimeSheetsReminder() {

        if (this.timeSheetValidationReminder.dialog != null) {
            if (this.timeSheetValidationReminder.dialog!!.isShowing) {
                if (!this.timeSheetValidationReminder.isRemoving) {
                    // The reminder is already being shown
                    Utils.doNothing()
                    return
                }
            }
        }

        this.timeSheetValidationReminder.show(
            this.fragmentManager!!,
            "validate_time_sheet_reminder"
        )

    }


}
