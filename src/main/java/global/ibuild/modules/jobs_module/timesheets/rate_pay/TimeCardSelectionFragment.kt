/*
 * Builds a screen where the validated time sheets of chosen workers are grouped by date into
 * checkable entries, and reports the current choice to a rate-pay listener. newInstance hands job,
 * workers, worker IDs, listener and rating scheme to initArgs before the view exists. ViewCreated
 * then wires the two lists, keeps only workers whose IDs were given and fills the shared
 * selections list. It shows the worker strip only when the scheme contains "group". Selections is
 * shared by reference with both adapters, so changes happen in place and are followed by a notify.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.recyclerview.widget.LinearLayoutManager

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.util.ArrayList

class TimeCardSelectionFragment : BaseFragment() {
    private var job: Jobs_Model? = null
    private var jobId: ID.Job? = null
    private var workersList: List<Worker_Attendance> = ArrayList()
    private var workerIDs: List<String> = ArrayList()
    /**
     * Passed by reference to both adapters and never reassigned, only cleared and refilled, so the
     * adapters always read the current entries.
     */
    private val selections = mutableListOf<TimeSheetSelection>()
    /**
     * Passed empty to the worker adapter and filled once in ViewCreated, followed by
     * notifyDataSetChanged.
     */
    private val workers = mutableListOf<Worker_Attendance>()
    /**
     * Set only by initArgs; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var ratePayListener: RatePayActivity.RatePayListener
    private lateinit var timeCardSelectionAdapter: TimeCardSelectionAdapter
    private lateinit var groupRateWorkerAdapter: GroupRateWorkerAdapter
    private var ratingScheme: String? = null

    /**
     * Must run before ViewCreated, which reads these fields and forces ratingScheme to be
     * non-null.
     */
    fun initArgs(
        jobId: ID.Job,
        jobsModel: Jobs_Model?,
        workers: MutableList<Worker_Attendance>,
        workerIDs: MutableList<String>,
        ratePayListener: RatePayActivity.RatePayListener,
        ratingScheme: String
    ) {
        this.jobId = jobId
        this.job = jobsModel
        this.ratePayListener = ratePayListener
        workersList = workers
        this.workerIDs = workerIDs
        this.ratingScheme = ratingScheme
    }

    override fun CreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return layoutInflater.inflate(R.layout.timecard_selection_fragment, viewGroup, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        groupRateWorkerAdapter = GroupRateWorkerAdapter(
            activity!!.applicationContext, workers, selections, job
        )
        view.findViewById<IbuildRecyclerView>(R.id.selectedWorkers).adapter = groupRateWorkerAdapter
        view.findViewById<IbuildRecyclerView>(R.id.selectedWorkers).setHasFixedSize(true)
        view.findViewById<IbuildRecyclerView>(R.id.selectedWorkers).layoutManager = LinearLayoutManager(
            myActivity(), LinearLayoutManager.HORIZONTAL, false
        )

        // Must be assigned before getSelectionData runs, since that method notifies this adapter;
        // the callback forwards the adapter's selected and selectedSelections to the listener
        // after each toggle.
        timeCardSelectionAdapter = TimeCardSelectionAdapter(
            myActivity(),
            selections,
            object : ClickListener {
                override fun onSelection() {
                    ratePayListener.enableNext(timeCardSelectionAdapter.selected, timeCardSelectionAdapter.selectedSelections)
                }
            }
        )
        view.findViewById<IbuildRecyclerView>(R.id.timecards).adapter = timeCardSelectionAdapter
        view.findViewById<IbuildRecyclerView>(R.id.timecards).setHasFixedSize(true)
        view.findViewById<IbuildRecyclerView>(R.id.timecards).layoutManager = LinearLayoutManager(
            myActivity(),
            LinearLayoutManager.VERTICAL,
            false
        )

        // Toggling the box sets every date entry to the box's checked state through checkAll.
        Utils.setOnCheckedChangeListener(getView()!!.findViewById<CheckBox>(R.id.select_all), object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                checkAll(b)
            }

        })

        Utils.setOnClickListener(getView()!!.findViewById<CheckBox>(R.id.select_all), object: View.OnClickListener {
            override fun onClick(view: View?) {
                checkAll(getView()!!.findViewById<CheckBox>(R.id.select_all).isChecked)
            }

        })

        // IDs arrive as strings and are parsed to Long to match user_id values; a non-numeric
        // string throws NumberFormatException. Example: ["42"] keeps only the worker whose user_id
        // value is 42.
        val ids = workerIDs.map { id ->
            id.toLong()
        }.toMutableList()

        // Workers whose IDs were not given are dropped, so they contribute no time sheets.
        val workers  =  workersList.filter {
            worker -> ids.contains(worker.user_id.`val`())
        }.toMutableList()

        getSelectionData(workers)
        this.workers.addAll(workers)
        groupRateWorkerAdapter.notifyDataSetChanged()

        // Substring match, so any scheme text containing "group" shows the horizontal worker list.
        if(ratingScheme!!.contains("group")) {
            view.findViewById<IbuildRecyclerView>(R.id.selectedWorkers).visibility = View.VISIBLE
        } else {
            view.findViewById<IbuildRecyclerView>(R.id.selectedWorkers).visibility = View.GONE
        }
    }

    /**
     * Sets every entry to the same flag, redraws the list, and passes the adapter's selection
     * state to enableNext so the listener sees the new choice.
     */
    private fun checkAll(value: Boolean) {
        for(selection in selections) {
            selection.selected = value
        }
        timeCardSelectionAdapter.notifyDataSetChanged()
        ratePayListener.enableNext(timeCardSelectionAdapter.selected, timeCardSelectionAdapter.selectedSelections)
    }

    // Adds the time sheet once if any of its segments has been validated
    private fun accumulateValidatedTimesheets(
        timeSheet: TimeSheet,
        timeSheets: MutableList<TimeSheet>
    ) {
        // The break keeps a sheet with several validated segments from being added more than once.
        for (segment in timeSheet.timeSheetSegments) {
            if (segment.isValidated) {
                timeSheets.add(timeSheet)
                break
            }
        }
    }

    /**
     * Rebuilds selections from scratch using each worker's current and past sheets, keeping only
     * those with a validated segment. groupBy keeps dates in first-seen order. Example: validated
     * sheets dated D1, D2, D1 give two entries, D1 with two sheets and D2 with one. Empty input or
     * no validated sheets leaves selections empty.
     */
    private fun getSelectionData(results: List<Worker_Attendance>) {
        val timeSheets = mutableListOf<TimeSheet>()
        if (!selections.isEmpty()) {
            selections.clear()
        }
        for (result in results) {
            val timeSheet = result.timeSheet
            if (null != timeSheet) {
                accumulateValidatedTimesheets(timeSheet, timeSheets)
            }
            if (!result.pastTimeSheets.isEmpty()) {
                for (sheet in result.pastTimeSheets) {
                    accumulateValidatedTimesheets(sheet, timeSheets)
                }
            }
        }
        // One selection entry per date
        val groups = timeSheets.groupBy { ts ->
            ts.date
        }

        for ((key, value1) in groups) {
            val value = value1.toMutableList()
            // Every rebuilt entry starts unchecked, so earlier checks are lost.
            val oc = TimeSheetSelection(key, false, value)
            selections.add(oc)
        }
        timeCardSelectionAdapter.notifyDataSetChanged()
    }


    interface ClickListener {
        fun onSelection()
    }

    companion object {
        fun newInstance(
            jobId: ID.Job?,
            jobsModel: Jobs_Model?,
            workers: MutableList<Worker_Attendance>,
            workerIDs: MutableList<String>,
            ratePayListener: RatePayActivity.RatePayListener,
            ratingScheme: String
        ): TimeCardSelectionFragment {
            val fragment = TimeCardSelectionFragment()
            // jobId!! throws NullPointerException when no job ID is passed.
            fragment.initArgs(jobId!!, jobsModel, workers, workerIDs, ratePayListener, ratingScheme)
            return fragment
        }
    }
}
