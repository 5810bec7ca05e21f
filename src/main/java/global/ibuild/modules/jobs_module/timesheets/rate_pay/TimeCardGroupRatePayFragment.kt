/*
 * Collects one set of star ratings for a group of checked workers. newInstance hands the job, all
 * job workers, the checked worker IDs, the dates chosen for payment and the listener to initArgs.
 * When the view is created, the fragment filters the checked workers, builds timesheet selections
 * for the chosen dates and shows both in a horizontal list. The next button requires all three
 * ratings, then writes one Rating onto every checked worker and returns the list through the
 * listener. The back button asks the listener for the previous fragment.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Rating
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import kotlinx.android.synthetic.main.timecard_group_rate_pay_fragment.*

class TimeCardGroupRatePayFragment : FormFragment() {

    internal var position = 0
    internal var steps = 0

    //job
    private var jobId: ID.Job? = null
    private var job: Jobs_Model? = null

    //ratings
    private var professionalismRating = 0.0
    private var qualityRating = 0.0
    private var speedRating = 0.0
    // Every worker passed in. The checked subset is copied into workers, while timesheet
    // selections are built from this full list.
    private var workersList: List<Worker_Attendance> = arrayListOf()
    //selections
    private var workers = mutableListOf<Worker_Attendance>()
    private var workerIDs: List<String> = arrayListOf()
    private var selections = mutableListOf<TimeSheetSelection>()
    // The adapter holds this list by reference, so its rows appear only after getSelectionData
    // fills it and notifies the adapter.
    private var workerSelections = mutableListOf<TimeSheetSelection>()

    // Only the date of each entry is used, as a filter on which timesheet dates become selections.
    private var selectedTimeSheetDatesToBePaid: List<TimeSheetSelection> = ArrayList()
    private lateinit var groupRateWorkerAdapter: GroupRateWorkerAdapter
    private lateinit var ratePayListener: RatePayActivity.RatePayListener

    fun initArgs(
        jobId: ID.Job,
        jobsModel: Jobs_Model,
        workers: List<Worker_Attendance>,
        workerIDs: List<String>,
        selectedTimeSheetDatesToBePaid: List<TimeSheetSelection>,
        ratePayListener: RatePayActivity.RatePayListener
    ) {
        this.jobId = jobId
        this.job = jobsModel
        this.ratePayListener = ratePayListener
        this.workersList = workers
        this.workerIDs = workerIDs
        this.selectedTimeSheetDatesToBePaid = selectedTimeSheetDatesToBePaid
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.timecard_group_rate_pay_fragment, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        val font = AppConfig.getAppFont(myActivity())
        // The adapter receives workers and workerSelections while both are still empty. They are
        // filled below, and the single notifyDataSetChanged in getSelectionData shows both, so
        // getJobWorkers must run before it.
        groupRateWorkerAdapter =
            GroupRateWorkerAdapter(activity!!.applicationContext, workers, workerSelections, job)
        selectedWorkers.setAdapter(groupRateWorkerAdapter)
        selectedWorkers.setHasFixedSize(true)
        selectedWorkers.setLayoutManager(
            LinearLayoutManager(
                myActivity(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        ratingViewSpeed.setTypeface(font)
        ratingViewProfessionalism.setTypeface(font)
        ratingViewQuality.setTypeface(font)
        Utils.setOnClickListener(btn_back, View.OnClickListener { ratePayListener.previousFragment() })
        Utils.setOnClickListener(btn_action_next, View.OnClickListener { validateRatingInputSelected() })
        getJobWorkers()
        // Passes the full workersList, not the filtered workers, so timesheets of unchecked
        // workers are grouped too. They are kept only if their date was chosen for payment.
        getSelectionData(workersList)

    }

    private fun getJobWorkers() {
        // IDs arrive as strings, and toLong throws NumberFormatException on any non-numeric entry.
        // Example: workerIDs ["12", "40"] keeps only the workers whose user_id is 12 or 40, in
        // workersList order.
        val checkedUserIds = workerIDs.map { it.toLong() }.toMutableList()
        workersList.forEach { worker ->
            if (worker.user_id.`val`() in checkedUserIds)
                workers.add(worker)
        }
    }

    private fun getSelectionData(workers: List<Worker_Attendance>) {
        //combine timesheet and pastTimeSheets
        val timesheets = arrayListOf<TimeSheet>()
        selections.clear()

        if (selections.isNotEmpty())
            selections.clear()

        workers.forEach { worker ->
            if (worker.timeSheet != null) {
                timesheets.add(worker.timeSheet as TimeSheet)
            }

            if (worker.pastTimeSheets.isNotEmpty()) {
                timesheets.addAll(worker.pastTimeSheets)
            }
        }

//then group  them by date
        timesheets.groupBy { it.date }.forEach { group ->
            val selection = TimeSheetSelection(
                date = group.key, selected = false,
                timeSheets = group.value.toMutableList()
            )
            // Example: timesheets dated A, A and B with only A chosen yield one selection for A
            // holding both A timesheets, and B is dropped. Each selection starts unselected.
            val selectedPays = selectedTimeSheetDatesToBePaid.groupBy { it.date }
            if (selectedPays.containsKey(group.key)) {
                selections.add(selection)
            }
        }
        // Appended rather than replaced, so workerSelections grows if this runs again.
        workerSelections.addAll(selections)
        groupRateWorkerAdapter.notifyDataSetChanged()
    }

    private fun validateRatingInputSelected() {
        // Checks run in the order quality, speed, professionalism and stop at the first zero
        // rating, showing only that message. Nothing is saved until all three are non-zero.
        if (ratingViewQuality.rating == 0) {
            Utils.toast(myActivity(), getString(R.string.select_a_rating_for_quality), Toast.LENGTH_LONG)
        } else if (ratingViewSpeed.rating == 0) {
            Utils.toast(myActivity(), getString(R.string.select_a_rating_for_speed), Toast.LENGTH_LONG)
        } else if (ratingViewProfessionalism.rating == 0) {
            Utils.toast(myActivity(), getString(R.string.select_a_rating_for_professionalism), Toast.LENGTH_LONG)
        } else {
            professionalismRating = ratingViewProfessionalism.rating.toDouble()
            qualityRating = ratingViewQuality.rating.toDouble()
            speedRating = ratingViewSpeed.rating.toDouble()

            savePayRateToList()
        }
    }

    private fun savePayRateToList() {
        // One Rating instance is assigned to every checked worker, so all of them share the same
        // object and the same three values.
        val rating = Rating()
        rating.sum_professionalism = professionalismRating
        rating.sum_quality = qualityRating
        rating.sum_speed = speedRating

        workers.forEach {
            it.rating = rating
        }
        // The listener receives the same mutable list that the adapter displays.
        ratePayListener.rateComplete(workers)
    }

    companion object {
        /**
         * jobId!! throws NullPointerException when jobId is null, before any state is set.
         */
        fun newInstance(
            jobId: ID.Job?,
            jobsModel: Jobs_Model,
            workers: List<Worker_Attendance>,
            workerIDs: List<String>,
            selectedTimeSheetDatesToBePaid: List<TimeSheetSelection>,
            ratePayListener: RatePayActivity.RatePayListener
        ): TimeCardGroupRatePayFragment {
            val frag = TimeCardGroupRatePayFragment()
            frag.initArgs(
                jobId!!,
                jobsModel,
                workers,
                workerIDs,
                selectedTimeSheetDatesToBePaid,
                ratePayListener
            )
            return frag
        }
    }
}
