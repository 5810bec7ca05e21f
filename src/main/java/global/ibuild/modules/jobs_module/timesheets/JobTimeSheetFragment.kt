/*
 * Shows the workers of one job for one chosen day and lets the user select them and open clock-in,
 * clock-out, timecard validation, pay-rate and job-extension screens. initArgs sets the job, its
 * project and the viewed day, which starts as now. ViewCreated wires the list and buttons and
 * calls getData, a batched query for the job and a second timesheet set. Its first part goes to
 * getJobData, which calls getJobWorkers for the workers and their timesheets with computed pay;
 * those results refill workersList. startDateObj is the shared viewed day behind the date headers,
 * the queries and every screen opened from here.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.libraries.AbstractInternableModel
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.activities.ZombieResolutionActivity
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.rate_pay.BottomSheetHowToPay
import global.ibuild.modules.jobs_module.timesheets.rate_pay.PayRateOption
import global.ibuild.modules.jobs_module.timesheets.rate_pay.RatePayActivity
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.ui.models.Piecework
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils
import global.ibuild.modules.timesheets_module.ui.utils.ZombieUtils

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Button visibility comes from three handlers that run in a fixed order on the same buttons:
 * payment, then validation, then the general clock-in and clock-out rules. Where their buttons
 * overlap, the last one to run decides.
 */
class JobTimeSheetFragment : BaseFragment() {
    companion object {
        /**
         * The job and business are set by calling initArgs on the new instance, not through an
         * arguments bundle, so they are present only when the fragment is built through this
         * factory.
         */
        fun newInstance(jobId: ID.Job, businessID: ID.Business) =
            JobTimeSheetFragment().apply {
                initArgs(jobId, businessID)
            }
    }

    private val TAG: String = javaClass.simpleName

    /**
     * Obtained in CreateView with the activity as scope, so fragments of the same activity that
     * ask for this class get the same instance. It must exist before ViewCreated loads piecework
     * units and reviews.
     */
    private lateinit var jobTimeSheetViewModel: JobTimeSheetViewModel

    /**
     * Built in ViewCreated and used by onResume, the selection handlers and the network callbacks.
     * getJobData calls setJob on it, so it must exist before getData runs.
     */
    private lateinit var jobWorkerAdapter: JobWorkersAdapter

    private var jobId: ID.Job? = null
    private var bizID: ID.Business? = null

    /**
     * Read once when the fragment object is constructed; the non-null assertion throws at
     * construction if no session is available.
     */
    val session: SessionManager = SessionManager.session()!!

    /**
     * This list is passed to the adapter and is only ever cleared and refilled in place, never
     * replaced. Changes here show up in the list after notifyDataSetChanged.
     */
    private val workersList: MutableList<Worker_Attendance> = ArrayList()

    private var jobModel: Jobs_Model? = null
    private var projectModel: Projects_Model? = null
    /**
     * Holds the second part of getData's response, kept only when AppConfig accepts it. clockIn
     * reads its "data" array to decide whether to send the user to zombie resolution first.
     */
    private var zombiesObj: JSONObject? = null

    /**
     * The day being viewed. It stays a full instant with a time of day, because it comes from the
     * current time or from a Calendar that still holds the current time of day.
     */
    private var startDateObj: Date? = null
    private var endDateObj: Date? = null
    /**
     * Set only by setDates, one day after startDateObj. viewNextDay dereferences it, so setDates
     * must have run first.
     */
    private var nextDayDateObj: Date? = null

    private var projectID: ID.Project? = null

    /**
     * Each emission from the view model is appended to this list; it is not cleared first.
     */
    private var pieceworkUnits: MutableList<Piecework> = ArrayList()

    /**
     * Passed to the adapter and replaced completely on each reviews emission.
     */
    private var reviewsList: MutableList<Reviews_Model> = ArrayList()

    /**
     * Each read builds a new Calendar at the current instant in the app's default time zone. Two
     * reads therefore give two independent objects, which setDates and datePicker rely on.
     */
    val calendar: Calendar
        get() = Calendar.getInstance(Utils.getDefaultTimeZone())

    /**
     * Loads the job from AbstractInternableModel by id. It loads the project only when the job is
     * a project job and has a project id. Both start and end of the viewed range are set to now.
     */
    fun initArgs(jobId: ID.Job, businessID: ID.Business) {
        this.jobId = jobId
        this.jobModel = AbstractInternableModel.find(jobId, Jobs_Model::class.java)

        if (jobModel != null && jobModel!!.isProjectJob) {
            if (jobModel?.projectId != null) {
                projectID = jobModel?.projectId
                projectModel = AbstractInternableModel.find(
                    projectID,
                    Projects_Model::class.java
                )
            }
        }
        this.bizID = businessID

        startDateObj = calendar.time
        endDateObj = startDateObj
    }

    /**
     * Only gets the view model and inflates the layout. All view lookups wait until ViewCreated.
     */
    override fun CreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        jobTimeSheetViewModel = ViewModelProviders.of(
            myActivity(),
            JobTimeSheetViewModelFactory(WeakReference(myActivity()))
        )
            .get(JobTimeSheetViewModel::class.java)

        return inflater.inflate(R.layout.job_timesheet_fragment, container, false)
    }

    /**
     * Shows the host activity's toolbar and tab layout each time the fragment returns to the
     * front. It then redraws the rows from workersList as they are; nothing is fetched again here.
     */
    override fun onResume() {
        super.onResume()

        val toolbar = myActivity().findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE
        val tabLayout = myActivity().findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.visibility = View.VISIBLE

        jobWorkerAdapter.notifyDataSetChanged()
    }

    /**
     * setDates runs first, so the header labels and nextDayDateObj exist before any button can be
     * pressed. The adapter is created before getData because the response path calls methods on
     * it.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        setDates()
        // Tapping the loader only makes it visible; nothing is hidden or cancelled.
        Utils.setOnClickListener(requireView().findViewById<LoadingView>(R.id.loader), object : View.OnClickListener {
            override fun onClick(v: View) {
                val loadingButton: LoadingView = requireView().findViewById(R.id.loader)
                loadingButton.setVisibility(View.VISIBLE)
            }
        })

        // Row callbacks from the adapter come back here. Selection changes go to
        // selectionCounterChanged, and the row actions open the same screens as the group buttons.
        jobWorkerAdapter = JobWorkersAdapter(
            myActivity(),
            workersList,
            jobModel,
            reviewsList,
            object : JobWorkersAdapter.JobWorkerListener {
                override fun selectionChanged() {
                    selectionCounterChanged(jobWorkerAdapter.jobSelectedWorkers)
                }

                // A row's clock-in goes straight to the clock-in screen. It skips the zombie,
                // validation and location checks that the group clock-in button runs through
                // clockIn.
                override fun onClockIn(vararg workers: Worker_Attendance) {
                    promptGroupClockIn(workers.toMutableList(), true, startDateObj!!, false)
                }

                override fun onClockOut(vararg workers: Worker_Attendance) {
                    promptGroupClockIn(workers.toMutableList(), false, startDateObj!!, false)
                }

                override fun onValidate(vararg workers: Worker_Attendance) {
                    promptTimeCardsValidations(workers.toMutableList())
                }

                // Only the first worker passed in is rated, always with the "individually" scheme.
                // The job must already be loaded because jobModel is dereferenced with !!.
                override fun onPayRate(vararg workers: Worker_Attendance) {
                    val workerId = workers.toMutableList().get(0).user_id
                    val workerList = mutableListOf<String>()
                    workerList.add(workerId.`val`().toString())
                    goToRating(jobModel!!.id.`val`(), jobModel!!.businessId.`val`(), workerList, "individually")
                }

                // These callbacks are required by the listener interface and do nothing here.
                override fun singleWorkerTimeSheetEdition(paymentScheme: String, numberOfWorkers: Int) {}
                override fun onClick(position: Int) {}
                override fun onSelected(position: Int) {}
                override fun onSelectionUpdated(selection: List<Worker_Attendance>) {}
            })

        // One RecyclerView shows workersList through the adapter in a vertical linear layout.
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers).adapter =
            jobWorkerAdapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers).layoutManager =
            LinearLayoutManager(myActivity(), LinearLayoutManager.VERTICAL, false)


        // The click listener reads the checkbox after it has toggled, so isChecked is the new
        // state that checkAllWorkers applies to every worker.
        Utils.setOnClickListener(
            requireView().findViewById<CheckBox>(R.id.select_all_chk), object : View.OnClickListener {
                override fun onClick(v: View) {
                    val checkAllCheckBox: CheckBox = requireView().findViewById(R.id.select_all_chk)
                    checkAllWorkers(checkAllCheckBox.isChecked)
                }
            })
        // Both the previous-day and next-day strips open the same date picker; neither steps a day
        // by itself.
        Utils.setOnClickListener(requireView().findViewById<LinearLayout>(R.id.yesterday), object : View.OnClickListener {
            override fun onClick(view: View) {
                datePicker()
            }
        })
        Utils.setOnClickListener(requireView().findViewById<LinearLayout>(R.id.tomorrow), object : View.OnClickListener {
            override fun onClick(view: View) {
                datePicker()
            }
        })

        // The load is requested before the observer is attached. Observing through
        // viewLifecycleOwner stops updates when the view is destroyed.
        jobTimeSheetViewModel.loadSupportedPieceWorkUnits()
        observePieceworkUnits()

        getData()

        // Group clock-in goes through groupClockIn, which checks zombies, validation and location
        // before opening the screen. Group clock-out opens the screen directly.
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_action_clock_in), object : View.OnClickListener {
            override fun onClick(view: View) {
                val workers = jobWorkerAdapter.jobSelectedWorkers
                groupClockIn(workers)
            }
        })

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_action_clock_out), object : View.OnClickListener {
            override fun onClick(view: View) {
                val workers = jobWorkerAdapter.jobSelectedWorkers
                promptGroupClockIn(workers, false, startDateObj!!, false)
            }
        })

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_action_validate), object : View.OnClickListener {
            override fun onClick(view: View) {
                val workers = jobWorkerAdapter.jobSelectedWorkers
                promptTimeCardsValidations(workers)
            }
        })
        // The edit and pay-rate buttons get their listeners here. Their visibility is set later by
        // the selection handlers.
        triggerGroupEdit()
        triggerGroupPayRate()

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_extend_job), object : View.OnClickListener {
            override fun onClick(view: View) {
                extendJob()
            }
        })
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_view_next_day), object : View.OnClickListener {
            override fun onClick(view: View) {
                viewNextDay()
            }
        })
    }

    /**
     * Empties the shared list before refetching so rows from the previous load are not shown with
     * the new ones. The response callback clears it again before adding.
     */
    fun updateFragmentData() {
        if (workersList.isNotEmpty()) workersList.clear()

        getData()
    }

    /**
     * Passes the job id, business id, title and the job end date as user-facing text to the
     * extension screen. Null values are passed through as they are.
     */
    private fun extendJob() {
        val intent = Intent(myActivity(), JobExpirationExtension::class.java)
        Utils.putIntentExtra(intent, ExtrasTag.job_id, jobId?.`val`())
        Utils.putIntentExtra(intent, ExtrasTag.business_id, bizID?.`val`())
        Utils.putIntentExtra(intent, ExtrasTag.name, jobModel?.title)
        Utils.putIntentExtra(intent, ExtrasTag.date, Utils.userStringFromDate(jobModel?.endDate))
        Utils.startActivity(myActivity(), intent)
    }

    private fun observePieceworkUnits() {
        jobTimeSheetViewModel.pieceWorkList.observe(viewLifecycleOwner, object : Observer<List<Piecework>> {
            override fun onChanged(value: List<Piecework>?) {
                value?.let { pieceworkUnits.addAll(it) }
            }
        })
    }

    /**
     * Called from every getData, so each refresh adds one more observer. Each observer replaces
     * reviewsList completely, so several emissions still leave a single copy of the latest list.
     */
    private fun observeReviews() {
        jobTimeSheetViewModel.reviewsList.observe(viewLifecycleOwner, object : Observer<List<Reviews_Model>> {
            override fun onChanged(value: List<Reviews_Model>?) {
                value?.let { reviewsList.clear(); reviewsList.addAll(it) }
            }
        })
    }

    /**
     * Compares full instants, not calendar days. nextDayDateObj keeps the time of day of
     * startDateObj, and calendar.time is the current instant.
     */
    private fun viewNextDay() {
        if (nextDayDateObj!!.after(calendar.time)) {
            val msg = myActivity().getString(
                R.string.next_day_is_future,
                Utils.getTimeSheetDateHeaders(context, nextDayDateObj)
            )
            showTimeSheetToast(msg)
        } else {
            // The new day replaces the viewed day. refreshData then redraws the headers and
            // reloads the workers for it.
            startDateObj = nextDayDateObj
            refreshData()
        }
    }

    /**
     * Refreshes the select-all label and checked state and the action buttons for the current selection
     */
    fun selectionCounterChanged(workers: List<Worker_Attendance>) {
        // Counts selected workers in the list passed in, but compares the count with workersList.
        // For example, 3 of 3 selected checks the box and labels it "(3)". A null selected flag
        // throws.
        var selected = 0

        for (attendance in workers) if (attendance.selected!!) selected++

        val label = myActivity().getString(R.string.select_all) + " (" + selected + ")"
        val checkAllCheckBox: CheckBox =
            requireView().findViewById(R.id.select_all_chk)
        checkAllCheckBox.isChecked = workersList.size == selected
        checkAllCheckBox.text = if (selected <= 0) myActivity().getString(R.string.select_all) else label
        // The handlers run in this order on purpose, because they set overlapping buttons. For
        // example, validation may hide rate pay when every segment is validated, and
        // handleSelectionUpdated may show it again.
        handleSelectionUpdatedForPayment(workersList)
        handleSelectionUpdatedForValidation(workersList)
        handleSelectionUpdated(workersList)

        // The adapter is refreshed only when the RecyclerView is not computing a layout.
        // RecyclerView throws IllegalStateException if notifyDataSetChanged is called during
        // layout, which can happen when this runs from a row callback.
        if (requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers) != null && !requireView().findViewById<IbuildRecyclerView>(
                R.id.recycler_view_workers
            ).isComputingLayout
        ) {
            jobWorkerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Writes the header and weekday labels for the day before, the viewed day and the day after,
     * all taken from startDateObj. It also stores the day after for viewNextDay.
     */
    private fun setDates() {
        // The two reads of calendar are separate instances, so moving one back a day does not move
        // the other.
        val oneDayAhead: Calendar = calendar
        val oneDayBehind: Calendar = calendar

        val today: String = Utils.getTimeSheetDateHeaders(context, startDateObj)
        val currentDate: String = Utils.getTimeSheetDateDay(startDateObj)
        oneDayAhead.time = startDateObj
        oneDayBehind.time = startDateObj
        // Calendar.DATE arithmetic rolls over months and years. For example, from 1 March one day
        // back gives the last day of February.
        oneDayBehind.add(Calendar.DATE, -1)
        oneDayAhead.add(Calendar.DATE, 1)

        val yesterday: String = Utils.getTimeSheetDateHeaders(context, oneDayBehind.time)
        val previousDate: String = Utils.getTimeSheetDateDay(oneDayBehind.time)

        val tomorrow: String = Utils.getTimeSheetDateHeaders(context, oneDayAhead.time)
        val nextDate: String = Utils.getTimeSheetDateDay(oneDayAhead.time)

        val previousDatePicker: iBUILDTextView = requireView().findViewById(R.id.previous_date)
        previousDatePicker.text = yesterday
        val previousDayPicker: iBUILDTextView = requireView().findViewById(R.id.previous_date_day)
        previousDayPicker.text = previousDate

        val nextDatePicker: iBUILDTextView = requireView().findViewById(R.id.next_date)
        nextDatePicker.text = tomorrow
        val nextDayPicker: iBUILDTextView = requireView().findViewById(R.id.next_date_day)
        nextDayPicker.text = nextDate

        val currentDatePicker: iBUILDTextView = requireView().findViewById(R.id.current_date)
        currentDatePicker.text = today
        val currentDayPicker: iBUILDTextView = requireView().findViewById(R.id.current_date_day)
        currentDayPicker.text = currentDate

        nextDayDateObj = oneDayAhead.time
    }

    /**
     * Sets every worker to the same state. The count covers all of workersList either way, but it
     * is shown only when checking; with 5 workers, checking shows "(5)" and unchecking shows the
     * plain label.
     */
    private fun checkAllWorkers(checkedStatus: Boolean) {
        var selected = 0

        for (attendance in workersList) {
            selected++
            attendance.selected = checkedStatus
        }

        val label = myActivity().getString(R.string.select_all) + " (" + selected + ")"
        var labelText = label
        if (!checkedStatus) {
            labelText = myActivity().getString(R.string.select_all)
        }

        val checkAllCheckBox: CheckBox =
            requireView().findViewById(R.id.select_all_chk)
        checkAllCheckBox.text = labelText
        checkAllCheckBox.isChecked = checkedStatus
        handleSelectionUpdatedForPayment(workersList)
        handleSelectionUpdatedForValidation(workersList)
        handleSelectionUpdated(workersList)

        if (requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers) != null && !requireView().findViewById<IbuildRecyclerView>(
                R.id.recycler_view_workers
            ).isComputingLayout
        ) {
            jobWorkerAdapter.notifyDataSetChanged()
        }
    }

    //Group Buttons
    private fun handleSelectionUpdated(workers: MutableList<Worker_Attendance>) {
        val clockedIn: MutableList<Worker_Attendance> = ArrayList()
        val clockedOut: MutableList<Worker_Attendance> = ArrayList()
        val unValidated: MutableList<Worker_Attendance> = ArrayList()
        var hasClockedInWorkers = false
        for (attendance in workers) {
            // A selected worker with an active segment goes to clockedIn even when other segments
            // of that timesheet are unvalidated.
            if (attendance.timeSheet != null && attendance.timeSheet.activeTimeSheetSegment != null && attendance.selected!!) {
                clockedIn.add(attendance)
            } else if (attendance.selected!!) {
                if (attendance.timeSheet != null) {
                    val allValidated = !atLeastOneWorkerTimeSheetNotValidated(listOf(attendance))
                    if (!hasClockedInWorkers) {
                        // Once true, it stays true. It means at least one selected worker with a
                        // timesheet has a validated segment or a segment of zero or negative
                        // duration.
                        hasClockedInWorkers = atLeastOneWorkerTimeSheetValidated(listOf(attendance))
                    }
                    if (allValidated) {
                        unValidated.add(attendance)
                    } else {
                        clockedOut.add(attendance)
                    }
                } else {
                    unValidated.add(attendance)
                }
            }
        }

        // When anyone is clocked in and nobody is in unValidated, only clock-out is offered. The
        // clock-in button's visibility is left as it was.
        if (clockedIn.isNotEmpty() && unValidated.isEmpty()) {
            hideBtnExtendJob()
            hideBtnViewNextDay()
            showBtnClockOut()
            hideBtnGroupEdit()
            hideBtnGroupValidate()
        } else if (clockedIn.isEmpty() && clockedOut.isNotEmpty()) {
            hideBtnExtendJob()
            hideBtnViewNextDay()
            showBtnGroupValidate()
            hideBtnClockIn()
            hideBtnClockOut()
        } else if (clockedIn.isEmpty() && unValidated.isNotEmpty()) {
            hideBtnExtendJob()
            hideBtnViewNextDay()
            hideBtnGroupValidate()
            if (hasClockedInWorkers) {
                showBtnRatePay()
                hideBtnClockIn()
                hideBtnClockOut()
            } else {
                showBtnClockIn()
                hideBtnClockOut()
                hideBtnRatePay()
            }
        } else {
            disableBtnClockIn()
            disableBtnClockOut()
            showBtnExtendJob()
            showBtnViewNextDay()
        }
    }

    /**
     * Each show, hide, enable and disable helper looks its view up again and does nothing if the
     * layout lacks it.
     */
    private fun showBtnExtendJob() {
        if (requireView().findViewById<TextView>(R.id.btn_extend_job) != null) {
            requireView().findViewById<TextView>(R.id.btn_extend_job).visibility = View.VISIBLE
        }
    }

    private fun showBtnViewNextDay() {
        if (requireView().findViewById<TextView>(R.id.btn_view_next_day) != null) {
            requireView().findViewById<TextView>(R.id.btn_view_next_day).visibility = View.VISIBLE
        }
    }

    private fun hideBtnExtendJob() {
        if (requireView().findViewById<TextView>(R.id.btn_extend_job) != null) {
            requireView().findViewById<TextView>(R.id.btn_extend_job).visibility = View.GONE
        }
    }

    private fun hideBtnViewNextDay() {
        if (requireView().findViewById<TextView>(R.id.btn_view_next_day) != null) {
            requireView().findViewById<TextView>(R.id.btn_view_next_day).visibility = View.GONE
        }
    }

    private fun disableBtnClockIn() {
        if (requireView().findViewById<TextView>(R.id.btn_action_clock_in) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_clock_in).isEnabled = false
        }
    }

    private fun disableBtnClockOut() {
        if (requireView().findViewById<TextView>(R.id.btn_action_clock_out) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_clock_out).isEnabled = false
        }
    }

    private fun hideBtnClockOut() {
        if (requireView().findViewById<TextView>(R.id.btn_action_clock_out) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_clock_out).visibility = View.GONE
        }
    }

    private fun hideBtnClockIn() {
        if (requireView().findViewById<TextView>(R.id.btn_action_clock_in) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_clock_in).visibility = View.GONE
        }
    }

    /**
     * Also re-enables the button, which undoes an earlier disableBtnClockIn.
     */
    private fun showBtnClockIn() {
        if (requireView().findViewById<TextView>(R.id.btn_action_clock_in) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_clock_in).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_action_clock_in).isEnabled = true
        }
    }

    private fun showBtnClockOut() {
        if (requireView().findViewById<TextView>(R.id.btn_action_clock_out) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_clock_out).isEnabled = true
            requireView().findViewById<TextView>(R.id.btn_action_clock_out).visibility = View.VISIBLE
        }
    }

    //Group Validate
    private fun handleSelectionUpdatedForValidation(workers: MutableList<Worker_Attendance>) {
        val unValidated: MutableList<Worker_Attendance> = ArrayList()

        for (attendance in workers) {
            if (attendance.selected!!) {
                unValidated.add(attendance)
            }
        }

        if (unValidated.isNotEmpty()) {
            val allValidated = !atLeastOneWorkerTimeSheetNotValidated(unValidated)
            enableBtnGroupValidate(allValidated)
            if (!allValidated) {
                showBtnGroupValidate()
                hideBtnClockOut()
                hideBtnGroupEdit()
            } else {
                hideBtnGroupValidate()
                hideBtnGroupEdit()
            }
        } else {
            // With nothing selected the validate button is only disabled; its visibility stays as
            // set before.
            disableBtnGroupValidate()
            hideBtnGroupEdit()
        }
    }

    private fun disableBtnGroupValidate() {
        if (requireView().findViewById<TextView>(R.id.btn_action_validate) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_validate).isEnabled = false
        }
    }

    /**
     * The presence check is on the validate button, but when everything is validated this also
     * hides the rate-pay button. The validate button is enabled exactly when some segment still
     * needs validation.
     */
    private fun enableBtnGroupValidate(allValidated: Boolean) {
        if (requireView().findViewById<TextView>(R.id.btn_action_validate) != null) {
            if (allValidated) requireView().findViewById<TextView>(R.id.btn_action_rate_pay).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.btn_action_validate).isEnabled = !allValidated
        }
    }

    private fun showBtnGroupValidate() {
        if (requireView().findViewById<TextView>(R.id.btn_action_validate) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_validate).visibility =
                View.VISIBLE
        }
    }

    private fun hideBtnGroupValidate() {
        if (requireView().findViewById<TextView>(R.id.btn_action_validate) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_validate).visibility = View.GONE
        }
    }

    private fun showBtnGroupEdit() {
        if (requireView().findViewById<TextView>(R.id.btn_action_edit) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_edit).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_action_edit).isEnabled = true
        }
    }

    private fun hideBtnGroupEdit() {
        if (requireView().findViewById<TextView>(R.id.btn_action_edit) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_edit).isEnabled = false
            requireView().findViewById<TextView>(R.id.btn_action_edit).visibility = View.GONE
        }
    }

    //Group PayRate
    private fun handleSelectionUpdatedForPayment(workers: MutableList<Worker_Attendance>) {
        val unPaid: MutableList<Worker_Attendance> = ArrayList()

        for (attendance in workers) {
            if (attendance.timeSheet != null && attendance.selected!! && !workerHasValidatedTimeSheets(
                    attendance
                ) && !isBulkApproved(attendance.timeSheet)
            ) {
                unPaid.add(attendance)
            }
        }

        // The whole decision is skipped if the extend-job button is missing from the layout.
        if (requireView().findViewById<TextView>(R.id.btn_extend_job) != null) {
            if (unPaid.isNotEmpty()) {
                hideBtnExtendJob()
                hideBtnClockOut()
                hideBtnClockIn()
                showBtnRatePay()
            } else {
                showBtnExtendJob()
                hideBtnRatePay()
            }
        }
    }

    private fun showBtnRatePay() {
        if (requireView().findViewById<TextView>(R.id.btn_action_rate_pay) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_rate_pay).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_action_rate_pay).isEnabled = true
        }
    }

    private fun hideBtnRatePay() {
        if (requireView().findViewById<TextView>(R.id.btn_action_rate_pay) != null) {
            requireView().findViewById<TextView>(R.id.btn_action_rate_pay).isEnabled = false
            requireView().findViewById<TextView>(R.id.btn_action_rate_pay).visibility = View.GONE
        }
    }

    /**
     * Returns true only when the segment list exists and every segment is approved. An empty list
     * counts as approved, and a null timesheet or null list counts as not approved.
     */
    private fun isBulkApproved(timeSheet: TimeSheet?): Boolean {
        if (timeSheet != null && timeSheet.timeSheetSegments != null) {
            for (timeSheetSegment in timeSheet.timeSheetSegments) {
                if (!timeSheetSegment.isApproved) return false
            }
            return true
        }
        return false
    }

    /**
     * Returns true when no validated segment was found, including when the timesheet is null or
     * has an active segment. For example, a closed timesheet with one validated segment gives
     * false.
     */
    private fun workerHasValidatedTimeSheets(worker: Worker_Attendance): Boolean {
        val paid: MutableList<Boolean> = ArrayList()
        if (worker.timeSheet != null && worker.timeSheet.activeTimeSheetSegment == null) {
            for (timeSheetSegment in worker.timeSheet.timeSheetSegments) {
                if (timeSheetSegment.isValidated) {
                    paid.add(true)
                }
            }
        }

        return paid.isEmpty()
    }

    /**
     * Segments with zero or negative duration never need validation here, so a worker whose only
     * segment lasted 0 hours gives false.
     */
    private fun atLeastOneWorkerTimeSheetNotValidated(workers: List<Worker_Attendance>): Boolean {
        val needsValidation: MutableList<TimeSheetSegment> = ArrayList()
        for (attendance in workers) {
            if (attendance.timeSheet != null && attendance.timeSheet.timeSheetSegments.isNotEmpty()) {
                for (segment in attendance.timeSheet.timeSheetSegments) {
                    if (!segment.isValidated && segment.totalDuration > 0) needsValidation.add(
                        segment
                    )
                }
            }
        }
        return needsValidation.isNotEmpty()
    }

    /**
     * A segment counts as validated when it is validated or has no positive duration. One worker
     * can make both this and atLeastOneWorkerTimeSheetNotValidated true.
     */
    private fun atLeastOneWorkerTimeSheetValidated(workers: List<Worker_Attendance>): Boolean {
        val Validated: MutableList<TimeSheetSegment> = ArrayList()
        for (attendance in workers) {
            if (attendance.timeSheet != null && attendance.timeSheet.timeSheetSegments.isNotEmpty()) {
                for (segment in attendance.timeSheet.timeSheetSegments) {
                    if (segment.isValidated || segment.totalDuration <= 0)
                        Validated.add(segment)
                }
            }
        }
        return Validated.isNotEmpty()
    }

    /**
     * A worker counts as clocked in if any segment lacks a clock-out time. The set drops repeated
     * workers, so the sizes match only when every distinct worker in the list is clocked in and
     * the list has no duplicates. An empty list gives true.
     */
    private fun allWorkersClockedIn(workers: List<Worker_Attendance>): Boolean {
        val clockedIn: MutableSet<Worker_Attendance> = HashSet()
        for (attendance in workers) {
            if (attendance.timeSheet != null && attendance.timeSheet.timeSheetSegments.isNotEmpty()) {
                for (segment in attendance.timeSheet.timeSheetSegments) {
                    if (null == segment.clockOutDateTime)
                        clockedIn.add(attendance)
                }
            }
        }
        return clockedIn.size == workers.size
    }

    /**
     * Group edit opens the same validation screen as group validate, for the adapter's current
     * selection.
     */
    private fun triggerGroupEdit() {
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_action_edit), object : View.OnClickListener {
            override fun onClick(view: View) {
                val workers = jobWorkerAdapter.jobSelectedWorkers
                promptTimeCardsValidations(workers)
            }
        })
    }

    /**
     * One selected worker goes straight to individual rating, which needs a loaded job. Any other
     * count opens the scheme choice when the job is loaded, including an empty selection, which
     * sends an empty id list.
     */
    private fun triggerGroupPayRate() {
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_action_rate_pay), object : View.OnClickListener {
            override fun onClick(view: View) {
                val workers: List<Worker_Attendance> = jobWorkerAdapter.jobSelectedWorkers
                val workerIds = getWorkerIds(workers)
                val workerList = mutableListOf<String>()
                for (ids in workerIds) {
                    workerList.add(ids.`val`().toString())
                }
                if (workers.size == 1) {
                    goToRating(jobModel!!.id.`val`(), jobModel!!.businessId.`val`(), workerList, "individually")
                } else if (jobModel != null) {
                    startGroupRate(jobModel!!.id.`val`(), jobModel!!.businessId.`val`(), workerList)
                }
            }
        })
    }

    /**
     * The bottom sheet's two choices map to the scheme strings "individually" and "group". Both
     * pass the same ids to goToRating.
     */
    private fun startGroupRate(jobID: Long, businessID: Long, idList: List<String>) {
        val bottomSheet = BottomSheetHowToPay.newInstance(object : PayRateOption {
            override fun individually() {
                goToRating(jobID, businessID, idList, "individually")
            }

            override fun group() {
                goToRating(jobID, businessID, idList, "group")
            }
        })
        // Shown with the child fragment manager, so the sheet belongs to this fragment's
        // lifecycle.
        bottomSheet.show(childFragmentManager, "time_sheet_payment")
    }

    /**
     * The rating screen gets the job and business ids, the scheme string and the worker ids as a
     * String array.
     */
    private fun goToRating(jobID: Long, businessID: Long, idList: List<String>, ratingScheme: String) {
        goTo(
            RatePayActivity::class.java,
            map = mapOf(
                Pair(ExtrasTag.job_id.name, jobID),
                Pair(ExtrasTag.business_id.name, businessID),
                Pair(ExtrasTag.rate.name, ratingScheme),
                Pair(ExtrasTag.worker.name, idList.toTypedArray())
            )
        )
    }

    /**
     * Network Related Methods
     */
    private fun getData() {
        // Reviews are requested on every load whenever a business id is set.
        if (bizID != null) jobTimeSheetViewModel.getWorkerReviews(bizID!!)
        observeReviews()
        if (startDateObj != null && jobModel?.startDate != null) {
            if (startDateObj!!.before(jobModel?.startDate)) {
                requireView().findViewById<iBUILDTextView>(R.id.noWorkers).visibility = View.VISIBLE
                requireView().findViewById<iBUILDTextView>(R.id.noWorkers).text =
                    myActivity().getString(R.string.no_active_timesheets_for_date)
                requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers).visibility =
                    View.GONE
                requireView().findViewById<CheckBox>(R.id.select_all_chk).visibility = View.INVISIBLE
                requireView().findViewById<View>(R.id.separator).visibility = View.INVISIBLE
                return
            }
        }

        requireView().findViewById<iBUILDTextView>(R.id.noWorkers).visibility = View.GONE
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers).visibility = View.VISIBLE
        requireView().findViewById<CheckBox>(R.id.select_all_chk).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.separator).visibility = View.VISIBLE
        // Select-all is reset because the list is about to be rebuilt with every worker
        // unselected.
        requireView().findViewById<CheckBox>(R.id.select_all_chk).isChecked = false
        val URL = AppConfig.JOBS() + "/" + jobId
        val URL_2 = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId +
                "&flip_polarity=true&return_joined=Users"
        val specs = Utils.makeSimpleListQueryBody(session, URL, URL_2)
        showProgress(getString(R.string.loading_data___))
        val jobWorkerDataResponseListener: Response.Listener<JSONObject> =
            object : Response.Listener<JSONObject> {
                override fun onResponse(jObj: JSONObject) {
                    Utils.LogI(TAG, "Response: ", jObj)
                    try {
                        // The batched reply is read by position: index 0 is the job and index 1 is
                        // the timesheet set. getJobData runs before the second part is stored, so
                        // zombiesObj may still hold the previous load's value while getJobWorkers
                        // runs.
                        val jsonArray: JSONArray? = jObj.optJSONArray("data")
                        if (jsonArray != null) {
                            getJobData(jsonArray.getJSONObject(0))
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                    jsonArray.getJSONObject(1), myActivity()
                                )
                            ) {
                                zombiesObj = jsonArray.getJSONObject(1)
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions that Utils.unattached recognises are dropped silently. Only
                        // the others are reported and hide the progress view; on success, hiding
                        // progress is left to getJobWorkers.
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, this, this, specs, jObj)
                            hideProgress()
                        }
                    }
                }
            }

        val jsonObjectRequest = Utils.makeSimpleListQuery(
            session, this,
            jobWorkerDataResponseListener, specs
        )
        // Volley retry settings: an initial timeout of 0 ms with Volley's default retry count and
        // backoff multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Runs only while the fragment's view still has the noWorkers view. The job JSON is parsed
     * twice, once into jobModel and once into a separate object for the adapter, and then the
     * workers are loaded for the viewed day.
     */
    private fun getJobData(response: JSONObject) {
        if (requireView().findViewById<iBUILDTextView>(R.id.noWorkers) != null) {
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                val data = response.optJSONObject("data")
                jobModel = Jobs_Model.fromJson(data)
                val dDay = Jobs_Model.fromJson(data)
                jobWorkerAdapter.setJob(dDay)
                getJobWorkers(startDateObj, startDateObj)
            } else {
                hideProgress()
            }
        }
    }

    /**
     * The time zone is chosen in order: job zone, then project zone, then the app default. For
     * example, a job with no zone in a project set to UTC+2 uses UTC+2. The viewed day's start and
     * end in that zone bound the query.
     */
    private fun getJobWorkers(timeSheetStartDate: Date?, timeSheetEndDate: Date?) {
        startDateObj = timeSheetStartDate
        endDateObj = timeSheetEndDate

        var jobTimeZone: TimeZone? = null
        var projectTimeZone: TimeZone? = null
        if (jobModel != null) {
            jobTimeZone = jobModel?.timezone
        }
        if (projectModel != null) {
            projectTimeZone = projectModel?.timezone
        }
        var timeZone = jobTimeZone
        if (timeZone == null) timeZone = projectTimeZone
        if (timeZone == null) {
            timeZone = Utils.getDefaultTimeZone()
        }

        val startTS: Date = Utils.beginningOfDay(startDateObj, timeZone)
        val endTS: Date = Utils.endOfDay(endDateObj, timeZone)
        val today: Date = Utils.beginningOfDay(calendar.time, timeZone)

        val payments: MutableList<Worker_Attendance> = ArrayList()
        val timeSheets: MutableList<TimeSheet> = ArrayList()
        val zombies: MutableList<ID.User> = ArrayList()

        val URL_0: String = AppConfig.JOBS() + "/" + jobId + "/workers"

        val URL_1: String
        // For today the timesheet query has no date range. For any other day it sends the start
        // and end of that day in milliseconds, plus the zone id.
        URL_1 = if (startTS.compareTo(today) == 0) {
            AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId
        } else {
            AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId +
                    "&start_date=" + startTS.time + "&end_date=" + endTS.time +
                    (if (timeZone != null) "&timezone=" + Utils.urlVal(timeZone.id) else "")
        }
        // One batched request carries three queries, answered in order: workers, timesheets for
        // the day, and the flip_polarity timesheets with joined users.
        val URL_2: String = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId +
                "&flip_polarity=true&return_joined=Users"
        val reverseJSON: JSONArray? = Utils.makeSimpleListQueryBody(session, URL_0, URL_1, URL_2)

        val jobWorkerDataResponseListener: Response.Listener<JSONObject> =
            object : Response.Listener<JSONObject> {
                override fun onResponse(jsonObject: JSONObject) {
                    Utils.LogI(TAG, "Response: ", jsonObject)
                    try {
                        val jsonArray: JSONArray? = jsonObject.optJSONArray("data")
                        if (jsonArray != null) {
                            val response1 = jsonArray.getJSONObject(0)
                            val response2 = jsonArray.getJSONObject(1)
                            val response3 = jsonArray.getJSONObject(2)
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                    response1,
                                    context
                                )
                            ) {
                                // Every worker starts unselected and typed as PAYMENTS, whatever
                                // the selection was before the reload.
                                val data = response1.getJSONArray("data")
                                for (i in 0 until data.length()) {
                                    val worker = Worker_Attendance.fromJson(data.getJSONObject(i))
                                    worker.selected = false
                                    worker.type =
                                        Worker_Attendance.ItemType.PAYMENTS
                                    payments.add(worker)
                                }
                                val tSheets = response2.getJSONArray("data")
                                val zombiesArray = response3.getJSONArray("data")
                                for (i in 0 until tSheets.length()) {
                                    val attendanceObject = tSheets.getJSONObject(i)
                                    val jobTimezone =
                                        Utils.getString(attendanceObject, "job_timezone")
                                    val projectTimezone =
                                        Utils.getString(attendanceObject, "project_timezone")
                                    // The sheet's own job zone is preferred to its project zone.
                                    // Per TimeZone.getTimeZone, an unrecognised id gives GMT.
                                    val timeZone: TimeZone = TimeZone.getTimeZone(if (jobTimezone != null) jobTimezone else projectTimezone)
                                    val timeSheet = TimeSheet(
                                        Utils.getUserID(attendanceObject, "user_id"),
                                        Utils.getDate(attendanceObject, "day_start", timeZone)
                                    )
                                    val timeSheetDate = timeSheet.date

                                    // block out filtered timesheet
                                    val timeSheetStartTime: Date =
                                        Utils.beginningOfDay(startDateObj, timeZone)
                                    val timeSheetEndDate: Date =
                                        Utils.beginningOfDay(endDateObj, timeZone)
                                    // Both bounds are beginnings of days and start equals end
                                    // here, so a sheet passes only when its date is exactly the
                                    // start of the viewed day in its own zone.
                                    if (timeSheetDate.time >= timeSheetStartTime.time &&
                                        timeSheetDate.time <= timeSheetEndDate.time
                                    ) {
                                        val segments =
                                            attendanceObject.getJSONArray("timesheets")
                                        val segmentList: MutableList<TimeSheetSegment?> =
                                            ArrayList()
                                        for (j in 0 until segments.length()) {
                                            segmentList.add(
                                                TimeSheetSegment.fromJson(
                                                    segments.getJSONObject(j)
                                                )
                                            )
                                        }
                                        timeSheet.timeSheetSegments = segmentList
                                        // Any sheet with an active segment adds its user to
                                        // zombies.
                                        if (timeSheet.activeTimeSheetSegment != null) zombies.add(
                                            timeSheet.user_id
                                        )
                                        val size: Int = payments.size
                                        // Each sheet goes to the first worker with the same user
                                        // id, after its pay is computed. The inner loop's i hides
                                        // the outer one only inside this loop.
                                        for (i in 0 until size) {
                                            val attendance: Worker_Attendance = payments[i]
                                            if (ID.User.`is`(attendance.user_id, timeSheet.user_id)) {
                                                attendance.setTimeSheet(
                                                    getTimeSheetPay(
                                                        timeSheet,
                                                        jobModel!!
                                                    )
                                                )
                                                payments[i] = attendance
                                                break
                                            }
                                        }
                                    }
                                }
                                // In the second timesheet set, only segments with a clock-out time
                                // are kept. These become the workers' past timesheets below.
                                for (i in 0 until zombiesArray.length()) {
                                    val attendanceObject =
                                        zombiesArray.getJSONObject(i)
                                    val jobTimezone =
                                        Utils.getString(attendanceObject, "job_timezone")
                                    val projectTimezone =
                                        Utils.getString(attendanceObject, "project_timezone")
                                    val timeZone: TimeZone = TimeZone.getTimeZone(if (jobTimezone != null) jobTimezone else projectTimezone)
                                    val timeSheet = TimeSheet(
                                        Utils.getUserID(attendanceObject, "user_id"),
                                        Utils.getDate(attendanceObject, "day_start", timeZone)
                                    )
                                    val segments =
                                        attendanceObject.getJSONArray("timesheets")
                                    val segmentList: MutableList<TimeSheetSegment?> =
                                        ArrayList()
                                    for (j in 0 until segments.length()) {
                                        val timeSheetSegment: TimeSheetSegment =
                                            TimeSheetSegment.fromJson(segments.getJSONObject(j))
                                        if (timeSheetSegment.clockOutDateTime != null) segmentList.add(
                                            timeSheetSegment
                                        )
                                    }
                                    timeSheet.timeSheetSegments = segmentList
                                    timeSheets.add(timeSheet)
                                }

                                val wSize: Int = payments.size
                                for (i in 0 until wSize) {
                                    val attendance: Worker_Attendance = payments[i]
                                    val tSize: Int = timeSheets.size
                                    for (j in 0 until tSize) {
                                        val sheet = timeSheets[j]
                                        val userID = attendance.user_id
                                        if (ID.User.`is`(userID, sheet.user_id)) {
                                            // A sheet with no closed segments counts as fully
                                            // validated. Otherwise TimeSheetUtils decides from the
                                            // closed segments.
                                            if (sheet.timeSheetSegments.isEmpty()) {
                                                attendance.setAllPastTimeSheetsValidated(true)
                                            } else {
                                                attendance.setAllPastTimeSheetsValidated(
                                                    TimeSheetUtils.verifyAllTimeSheetsValidated(
                                                        sheet.timeSheetSegments
                                                    )
                                                )
                                            }
                                            // Each worker keeps one past sheet, the first matching
                                            // one in the response, with its pay computed.
                                            attendance.pastTimeSheets = listOf(
                                                getTimeSheetPay(
                                                    sheet,
                                                    jobModel!!
                                                )
                                            )
                                            payments[i] = attendance
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // After a parse error the code below still runs. Workers parsed before the
                        // failure are shown, and those after it are missing.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsonObject)
                    }
                    hideProgress()
                    // Clearing here, right before the add, means a reload never shows workers
                    // twice even if updateFragmentData did not clear first.
                    clear()
                    // Workers are shown only when the job has at least one approved applicant.
                    // Otherwise the cleared list makes the adapter show no rows.
                    if (jobModel!!.numberOfApprovedApplicants.toInt() > 0) {
                        jobModel!!.workerAttendanceList = payments
                        workersList.addAll(payments)
                        handleSelectionUpdatedForPayment(workersList)
                        handleSelectionUpdatedForValidation(workersList)
                        handleSelectionUpdated(workersList)

                        if (requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view_workers) != null && !requireView().findViewById<IbuildRecyclerView>(
                                R.id.recycler_view_workers
                            ).isComputingLayout
                        ) {
                            jobWorkerAdapter.notifyDataSetChanged()
                        }
                    } else {
                        jobWorkerAdapter.notifyDataSetChanged()
                    }
                }
            }

        // The error path hides progress and shows the Volley error text, but only while isAlive
        // reports the fragment as still attached.
        val jsonObjectRequest = Utils.makeSimpleListQuery(
            session, myActivity(), jobWorkerDataResponseListener,
            Response.ErrorListener { error ->
                if (isAlive()) {
                    hideProgress()
                    showTimeSheetToast(AppConfig.getVolleyErrorMessageToDisplay(error))
                }
            }, reverseJSON
        )
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Adds pay to a timesheet that has segments. The first segment's validatedHours, when set,
     * replaces the summed duration. The unpaid and already paid hours are each capped by the job's
     * daily allowance and turned into amounts through MainTimeSheetViewHolder. A timesheet with no
     * segments is returned unchanged.
     */
    private fun getTimeSheetPay(timeSheet: TimeSheet, job: Jobs_Model): TimeSheet {
        if (timeSheet.timeSheetSegments.isNotEmpty()) {
            val totalDurationForPaidTimeSegments = timeSheet.totalDurationForPaidSegments
            var totalDuration = timeSheet.totalDurationForAllSegments
            if (timeSheet.getTimeSheetSegments().get(0).validatedHours != null) totalDuration =
                timeSheet.getTimeSheetSegments().get(0).validatedHours.toDouble()
            // The cap is hours_per_day times the number of distinct segment days; hours_per_day
            // must be set, since it is asserted non-null.
            val currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double = getMaxHoursAllowedPerJobFromTimeSegments(timeSheet.getTimeSheetSegments(),
                job.hours_per_day!!
            )
            // hours still to be paid, capped by the hours the job allows for these days
            val hoursForUnpaidTimeSegments: Double =
                if (totalDuration - totalDurationForPaidTimeSegments
                    > currentJobMaxHoursAllowedForPeriodOfTimeSegments
                ) {
                    // Example with 8 hours per day over two days (cap 16), 4 paid hours and 22
                    // hours in total. 22 − 4 = 18 exceeds 16, and 16 is not below 4, so the unpaid
                    // hours are 16 − 4 = 12. With a cap of 3, which is below the 4 paid hours,
                    // nothing is payable.
                    if (currentJobMaxHoursAllowedForPeriodOfTimeSegments <
                        totalDurationForPaidTimeSegments
                    ) 0.0 else currentJobMaxHoursAllowedForPeriodOfTimeSegments -
                            totalDurationForPaidTimeSegments
                } else if (timeSheet.getTimeSheetSegments().get(0).validatedHours == null) {
                    // Without validated hours the unpaid figure is getTotalDuration(true) instead
                    // of a difference.
                    timeSheet.getTotalDuration(true)
                } else if (totalDuration < totalDurationForPaidTimeSegments) {
                    // When validated hours are below the paid hours, the validated figure itself
                    // is used. For example, validated 3 and paid 5 gives 3.
                    totalDuration
                } else {
                    // For example, 6 validated hours with 2 already paid and a cap of 8 leaves 4
                    // unpaid.
                    totalDuration - totalDurationForPaidTimeSegments
                }
            // The lot count comes only from the first segment, and a missing count becomes 0
            // through getWorkerNumberOfLotsDelivered.
            var amount = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                job.paymentRatePerHourQuantity, hoursForUnpaidTimeSegments,
                job.payment_scheme, job.hours_per_day, job.lumpsum_amount_quantity,
                getWorkerNumberOfLotsDelivered(
                    timeSheet.getTimeSheetSegments().get(0).getNumberOfLotsDelivered()
                ),
                job.ratePerLotQuantity
            )
            // totalPay holds the amount for the hours still unpaid. paid, set below, holds the
            // amount for the hours already paid, using the same scheme and rates.
            timeSheet.setTotalPay(amount)

            //worker earnings
            amount = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
                job.paymentRatePerHourQuantity,
                getHoursPaidHours(
                    totalDurationForPaidTimeSegments,
                    currentJobMaxHoursAllowedForPeriodOfTimeSegments,
                    timeSheet
                ), job.payment_scheme, job.hours_per_day,
                job.lumpsum_amount_quantity,
                getWorkerNumberOfLotsDelivered(
                    timeSheet.getTimeSheetSegments().get(0).getNumberOfLotsDelivered()
                ),
                job.ratePerLotQuantity
            )
            timeSheet.setPaid(amount)
        }

        return timeSheet
    }

    /**
     * Paid hours above the allowance are cut to the allowance; for example, 20 paid against a cap
     * of 16 gives 16. Otherwise a first segment with validatedHours supplies them, and if there is
     * none, the paid hours pass through unchanged.
     */
    private fun getHoursPaidHours(
        hoursForPaidTimeSegments: Double,
        currentJobMaxHoursAllowedForPeriodOfTimeSegments: Double,
        timeSheet: TimeSheet
    ): Double {
        return if (hoursForPaidTimeSegments > currentJobMaxHoursAllowedForPeriodOfTimeSegments)
            currentJobMaxHoursAllowedForPeriodOfTimeSegments
        else if (timeSheet.getTimeSheetSegments().get(0).validatedHours != null)
            getTotalDurationForPaidSegments(timeSheet)
        else hoursForPaidTimeSegments
    }

    /**
     * Sums the approved segments, but a validatedHours value on the first segment replaces the
     * sum. Its only caller uses it when that value is set, so there the result is always the
     * validated hours.
     */
    private fun getTotalDurationForPaidSegments(timeSheet: TimeSheet): Double {
        var duration = 0.0
        for (segment in timeSheet.getTimeSheetSegments()) {
            if (segment.isApproved) duration += segment.totalDuration
        }

        if (timeSheet.timeSheetSegments.get(0).validatedHours != null) duration =
            timeSheet.timeSheetSegments.get(
                0
            ).validatedHours.toDouble()

        return duration
    }

    private fun clear() {
        if (workersList.isNotEmpty())
            workersList.clear()
    }

    /**
     * Returns the hours the job allows for these segments, which is hours_per_day times a day
     * count. The count starts at 1 and adds one for each later segment on a day not yet counted.
     * Segments on Mon, Tue, Tue give 2 days, so at 8 hours per day the result is 16 hours. An
     * empty list gives 0.
     */
    private fun getMaxHoursAllowedPerJobFromTimeSegments(
        timeSheetSegments: List<TimeSheetSegment>, jobHoursPerDay: Double
    ): Double {
        if (timeSheetSegments.isEmpty()) return 0.0

        var numberOfDays = 1
        val firstCheckedSegment: TimeSheetSegment = timeSheetSegments.get(0)
        val countedDays: MutableSet<Date> = HashSet()
        // Dates from Utils.beginningOfDay are equal in the set only when their millisecond values
        // match, so segments of one day collapse into one entry.
        countedDays.add(Utils.beginningOfDay(firstCheckedSegment.getDate()))
        for (i in 1 until timeSheetSegments.size) {
            if (countedDays.add(Utils.beginningOfDay(timeSheetSegments.get(i).getDate()))
            ) numberOfDays++
        }

        return numberOfDays * jobHoursPerDay
    }

    private fun getWorkerNumberOfLotsDelivered(numberOfLotsDelivered: Double?): Double {
        // A missing lot count becomes 0 lots.
        return numberOfLotsDelivered ?: 0.0
    }

    /**
     * The message is ignored; only the loader view is shown.
     */
    override fun showProgress(msg: String?) {
        val loadingButton: LoadingView = requireView().findViewById(R.id.loader)
        loadingButton.visibility = View.VISIBLE
    }

    /**
     * The base class is given its chance to hide its own progress first. The loader is then hidden
     * only if the view still contains it.
     */
    override fun hideProgress() {
        super.hideProgress()
        if (requireView().findViewById<LoadingView?>(R.id.loader) != null) {
            val loadingButton: LoadingView = requireView().findViewById(R.id.loader)
            loadingButton.visibility = View.GONE
        }
    }

    /** Date Picker Methods  */
    private fun datePicker() {
        // Two separate Calendar instances: myCalendar receives the picked date and supplies the
        // upper limit, and today supplies the picker's starting date.
        val myCalendar: Calendar = calendar
        // this is current date
        myCalendar.add(Calendar.DATE, 0)
        val today: Calendar = calendar
        val date =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar[Calendar.YEAR] = year
                // Only year, month and day are replaced. The time of day from when the picker
                // opened stays in startDateObj.
                myCalendar[Calendar.MONTH] = monthOfYear
                myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                startDateObj = myCalendar.time
                // refreshData rebuilds the headers from the new day and loads its workers.
                refreshData()
            }
        val datePickerDialog =
            DatePickerDialog(
                myActivity(), date, today[Calendar.YEAR], today[Calendar.MONTH],
                today[Calendar.DAY_OF_MONTH]
            )
        // The picker works in the device zone, so its upper limit is moved by the difference
        // between the app's zone and the device zone. For example, an app zone of UTC+3 on a UTC
        // device moves the limit 3 hours ahead, so the app zone's new day can already be picked.
        // Raw offsets leave daylight saving out.
        val selectedTZOffsetInMilli: Int = Utils.getDefaultTimeZone().rawOffset
        val userTZOffsetInMilli = TimeZone.getDefault().rawOffset
        val offset: Int = selectedTZOffsetInMilli - userTZOffsetInMilli
        datePickerDialog.datePicker.maxDate = myCalendar.timeInMillis + offset
        datePickerDialog.setOnDismissListener(DialogInterface.OnDismissListener { })
        datePickerDialog.show()
    }

    /**
     * setDates must come first so the headers and nextDayDateObj match the day getData loads.
     */
    private fun refreshData() {
        setDates()
        getData()
    }

    private fun groupClockIn(selection: MutableList<Worker_Attendance>) {
        clockIn(selection)
    }

    /**
     * Clock-in checks run in order. First, any zombies found by the last load send the user to
     * zombie resolution and stop here. Next, the selected workers' timesheets must be validated.
     * Last, location must be on before the clock-in screen opens.
     */
    private fun clockIn(selection: MutableList<Worker_Attendance>) {
        val zombies = zombiesObj?.getJSONArray("data")
        val hasZombies = zombies != null && zombies.length() > 0

        if (hasZombies && zombies != null) {
            if (ZombieUtils.zombiesExist(zombies)) {
                processZombieData(zombiesObj!!)
                return
            }
        }
        val validatedTimeSheets: Boolean =
            TimeSheetUtils.verifyValidatedTimeSheets(jobWorkerAdapter.jobSelectedWorkers)
        if (validatedTimeSheets) {
            if (isLocationEnabled()!!) {
                promptGroupClockIn(selection, true, startDateObj!!, false)
            } else {
                jobWorkerAdapter.notifyDataSetChanged()
                displayPromptForEnablingGPS()
            }
            val checkAllCheckBox: CheckBox =
                requireView().findViewById(R.id.select_all_chk)
            // Select-all is cleared whether the clock-in screen opened or the location prompt
            // appeared.
            checkAllCheckBox.isChecked = false
        } else {
            jobWorkerAdapter.notifyDataSetChanged()
            val unvalidatedDates: MutableList<Date>? =
                TimeSheetUtils.getDatesOfUnvalidatedTimeSheets(TimeSheetUtils.getWorkerPastTimeSheetSegment(selection))
            if (unvalidatedDates != null && !unvalidatedDates.isEmpty()) {
                // The view jumps to the first date TimeSheetUtils returns, and the dialog names
                // that date. The list is then reloaded for that day.
                startDateObj = unvalidatedDates[0]
                AlertDialog.Builder(myActivity())
                    .setMessage(
                        myActivity().getString(
                            R.string.unvalidated_timesheets,
                            Utils.getTimeSheetDateHeaders(myActivity(), startDateObj)
                        )
                    )
                    .setPositiveButton(
                        R.string.ok,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                    )
                    .show()
                refreshData()
            }
        }
    }

    /**
     * Collects the selected timesheet entries that still have open segments, taking the worker's
     * name and avatar from the first joined user. The first such sheet's date becomes zombiesDate.
     * The raw array is sent as JSON text to the resolution screen, which reports back through
     * onActivityResult.
     */
    private fun processZombieData(jsonObject: JSONObject) {
        try {
            val jsonArray = jsonObject.getJSONArray("data")
            if (jsonArray.length() > 0 && myActivity() != null) {
                if (ZombieUtils.zombiesExist(jsonArray)) {
                    val workers: MutableList<Worker_Attendance?> = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val attendanceObject = jsonArray.getJSONObject(i)
                        val user = attendanceObject.getJSONArray("joined_with").getJSONObject(0)

                        val jobTimezone = Utils.getString(attendanceObject, "job_timezone")
                        val projectTimezone = Utils.getString(attendanceObject, "project_timezone")
                        val timeZone: TimeZone = TimeZone.getTimeZone(if (jobTimezone != null) jobTimezone else projectTimezone)
                        val timeSheet = TimeSheet(
                            Utils.getUserID(attendanceObject, "user_id"),
                            Utils.getDate(attendanceObject, "day_start", timeZone)
                        )
                        val segments = attendanceObject.getJSONArray("timesheets")
                        val segmentArrayList: MutableList<TimeSheetSegment> = ArrayList()
                        for (j in 0 until segments.length()) {
                            val timeSheetSegment: TimeSheetSegment =
                                TimeSheetSegment.fromJson(segments.getJSONObject(j))
                            // Only segments with no clock-out time are kept, the reverse of the
                            // filter getJobWorkers applies to the same kind of data.
                            if (timeSheetSegment.clockOutDateTime == null) segmentArrayList.add(
                                timeSheetSegment
                            )
                        }
                        timeSheet.setTimeSheetSegments(segmentArrayList)
                        val attendance = Worker_Attendance(timeSheet.user_id)
                        attendance.first_name = Utils.getString(user, "first_name")
                        attendance.last_name = Utils.getString(user, "last_name")
                        attendance.avatar_url = Utils.getString(user, "avatar_url")
                        attendance.avatar_default = Utils.getString(user, "avatar_default")
                        attendance.timeSheet = timeSheet
                        if (!segmentArrayList.isEmpty()) workers.add(attendance)
                    }
                    val timeSheets: MutableList<TimeSheet?> = ArrayList()
                    for (worker in workers.filterNotNull()) {
                        if (worker.timeSheet != null) {
                            timeSheets.add(worker.timeSheet)
                        }
                    }

                    val dates: MutableList<Date> = ArrayList()
                    for (timeSheet in timeSheets.filterNotNull()) {
                        dates.add(timeSheet.date)
                    }
                    // If no worker had an open segment, zombiesDate keeps whatever value it had
                    // before.
                    if (dates.isNotEmpty()) zombiesDate = dates[0]

                    val intent = Utils.Intent(myActivity(), ZombieResolutionActivity::class.java)
                    intent.putExtra("data", jsonArray.toString())
                    Utils.startActivityForResult(this, intent, ZOMBIES_RESOLUTION_REQUEST)
                }
            }
        } catch (e: JSONException) {
            // Only JSON errors are caught here; they are reported and the resolution screen is not
            // opened.
            ExceptionHandler.handleAndContinue(e, this, jsonObject)
        }
    }

    /**
     * Request code that onActivityResult uses to recognise the zombie resolution result.
     */
    private val ZOMBIES_RESOLUTION_REQUEST = 11
    /**
     * Set by processZombieData. A non-null value makes a successful resolution open validation for
     * that date instead of reloading.
     */
    private var zombiesDate: Date? = null

    /**
     * A successful resolution with a known date opens timecard validation for that date and the
     * current selection. Without a date it reloads the list. A cancelled resolution does nothing,
     * and other request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ZOMBIES_RESOLUTION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (zombiesDate != null) {
                    val workers = jobWorkerAdapter.jobSelectedWorkers
                    val name = Utils.getTimeSheetDateHeaders(myActivity(), zombiesDate)
                    val date = Utils.getTimeSheetDateDayShort(zombiesDate)
                    val workerIds = getWorkerIds(workers)
                    val workerList = mutableListOf<String>()
                    for (ids in workerIds) {
                        workerList.add(ids.`val`().toString())
                    }
                    goTo(
                        TimecardValidationActivity::class.java,
                        map = mapOf(
                            Pair(ExtrasTag.job_id.name, jobModel?.getId()?.`val`()),
                            Pair(ExtrasTag.business_id.name, jobModel?.getBusinessId()?.`val`()),
                            Pair(ExtrasTag.date.name, name), Pair(ExtrasTag.name.name, date),
                            Pair(ExtrasTag.timeSheetDate.name, zombiesDate), Pair(ExtrasTag.status.name, false),
                            Pair(ExtrasTag.worker.name, workerList.toTypedArray())
                        )
                    )
                } else {
                    updateFragmentData()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Keeps the order of the input list and keeps any repeated ids.
     */
    private fun getWorkerIds(list: List<Worker_Attendance>): MutableList<ID.User> {
        var workerId: MutableList<ID.User> = mutableListOf()
        for (ids in list) {
            val ID = ids.user_id
            workerId.add(ID)
        }
        return workerId
    }

    /**
     * On API 28 and later it asks LocationManager directly. Earlier versions read the
     * LOCATION_MODE secure setting and treat a missing value as off. The result is never null.
     */
    private fun isLocationEnabled(): Boolean? {
        val gpsEnabled: Boolean
        gpsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager =
                myActivity().getSystemService(LocationManager::class.java)
            locationManager.isLocationEnabled
        } else {
            val locationMode = Settings.Secure.getInt(
                myActivity().contentResolver,
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF
            )
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        }
        return gpsEnabled
    }

    /**
     * OK opens the system location settings; Cancel only closes the dialog. The clock-in is not
     * retried automatically.
     */
    private fun displayPromptForEnablingGPS() {
        val builder = AlertDialog.Builder(myActivity())
        val action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        val message: String = myActivity().getString(R.string.enable_location)
        builder.setMessage(message)
            .setPositiveButton(
                myActivity().getString(R.string.okay),
                object : DialogInterface.OnClickListener {
                    override fun onClick(d: DialogInterface, id: Int) {
                        myActivity().startActivity(Intent(action))
                        d.dismiss()
                    }
                })
            .setNegativeButton(
                myActivity().getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        builder.create().show()
    }

    /**
     * Opens timecard validation for the viewed day, passing the date as a header label, a short
     * day label and a Date, with status false and the workers' ids.
     */
    private fun promptTimeCardsValidations(workers: MutableList<Worker_Attendance>) {
        val name = Utils.getTimeSheetDateHeaders(myActivity(), startDateObj)
        val date = Utils.getTimeSheetDateDayShort(startDateObj)

        val workerIds = getWorkerIds(workers)
        val workerList = mutableListOf<String>()
        for (ids in workerIds) {
            workerList.add(ids.`val`().toString())
        }
        goTo(
            TimecardValidationActivity::class.java,
            map = mapOf(
                Pair(ExtrasTag.job_id.name, jobModel?.getId()?.`val`()),
                Pair(ExtrasTag.business_id.name, jobModel?.getBusinessId()?.`val`()),
                Pair(ExtrasTag.date.name, name), Pair(ExtrasTag.name.name, date), Pair(ExtrasTag.timeSheetDate.name, startDateObj),
                Pair(ExtrasTag.status.name, false), Pair(ExtrasTag.worker.name, workerList.toTypedArray())
            )
        )
    }

    /**
     * status true means clock in and false means clock out. In the calls here the zombies flag is
     * always false. The screen gets the same date extras as validation.
     */
    private fun promptGroupClockIn(
        workers: MutableList<Worker_Attendance>,
        clockInOutStatus: Boolean, timeSheetDate: Date, zombies: Boolean
    ) {
        val name = Utils.getTimeSheetDateHeaders(myActivity(), timeSheetDate)
        val date = Utils.getTimeSheetDateDayShort(timeSheetDate)

        val workerIds = getWorkerIds(workers)
        val workerList = mutableListOf<String>()
        for (ids in workerIds) {
            workerList.add(ids.`val`().toString())
        }
        goTo(
            TimecardClockInOutActivity::class.java,
            map = mapOf(
                Pair(ExtrasTag.job_id.name, jobModel?.getId()?.`val`()),
                Pair(ExtrasTag.business_id.name, jobModel?.getBusinessId()?.`val`()),
                Pair(ExtrasTag.date.name, name), Pair(ExtrasTag.name.name, date), Pair(ExtrasTag.timeSheetDate.name, timeSheetDate),
                Pair(ExtrasTag.zombies.name, zombies), Pair(ExtrasTag.status.name, clockInOutStatus),
                Pair(ExtrasTag.worker.name, workerList.toTypedArray())
            )
        )
    }

    /**
     * Shows the message in a custom toast view placed at the bottom with a 300-pixel offset. A
     * NullPointerException, such as when the fragment has no activity, is caught and no toast
     * appears.
     */
    private fun showTimeSheetToast(message: String?) {
        try {
            val inflater = myActivity().layoutInflater
            val layout: View = inflater.inflate(
                R.layout.custom_timesheet_toast,
                requireView().findViewById<LinearLayout>(R.id.timesheet_toast)
            )
            val iconButton: TextView = layout.findViewById<TextView>(R.id.message)
            iconButton.text = message
            val context: Context? = activity!!.applicationContext
            val toast = Toast(context)
            toast.setGravity(Gravity.BOTTOM, 0, 300)
            toast.duration = Toast.LENGTH_LONG
            toast.view = layout
            toast.show()
        } catch (e: NullPointerException) {
            Utils.ignoreException(e)
        }
    }
}
