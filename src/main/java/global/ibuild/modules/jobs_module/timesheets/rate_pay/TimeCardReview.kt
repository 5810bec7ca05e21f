/*
 * Shows a vertical review list of the checked workers for a job, together with the timesheet dates
 * chosen for payment. newInstance passes the job, all workers, the checked IDs, the chosen dates
 * and the listener into initArgs. ViewCreated builds the adapter over the empty workers list, then
 * getWorkers fills that list and notifies the adapter. The listener is stored here but never
 * called.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.ID
import kotlinx.android.synthetic.main.timecard_reviews_fragment.*

class TimeCardReview : FormFragment() {

    //job
    private var jobId: ID.Job? = null
    private var job: Jobs_Model? = null
    private var workersList: List<Worker_Attendance> = arrayListOf()
    private var workers = mutableListOf<Worker_Attendance>()
    private var workerIDs: List<String> = arrayListOf()
    private var selectedTimeSheetDatesToBePaid: List<TimeSheetSelection> = ArrayList()
    private lateinit var timeCardsAdapter: TimeCardReviewAdapter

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
        this.ratePayListener = ratePayListener
        this.workersList = workers
        job = jobsModel
        this.workerIDs = workerIDs
        this.selectedTimeSheetDatesToBePaid = selectedTimeSheetDatesToBePaid
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.timecard_reviews_fragment, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)


        // job!! throws if job is null, so initArgs must have run first, as newInstance ensures.
        timeCardsAdapter =
            TimeCardReviewAdapter(
                activity!!.applicationContext,
                workers,
                job!!,
                selectedTimeSheetDatesToBePaid
            )
        timecards.setAdapter(timeCardsAdapter)
        timecards.setHasFixedSize(true)
        timecards.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        getWorkers()
    }

    private fun getWorkers() {
        // Clearing first keeps workers from holding duplicates when the view is created again for
        // the same fragment instance.
        if (!workers.isEmpty()) {
            workers.clear()
        }

        val checkedUserIds = workerIDs.map { it.toLong() }.toMutableList()

        // Keeps the workers whose user_id matches a checked ID, in workersList order. An ID that
        // matches nobody adds nothing, and a non-numeric ID makes toLong throw.
        workers.addAll(
            workersList.filter { it.user_id.`val`() in checkedUserIds })
        // Needed because the adapter holds this same list by reference and was built before the
        // list was filled.
        timeCardsAdapter.notifyDataSetChanged()


    }

    companion object {
        /**
         * jobId!! throws NullPointerException for a null jobId.
         */
        fun newInstance(
            jobId: ID.Job?,
            jobsModel: Jobs_Model,
            workers: List<Worker_Attendance>,
            workerIDs: List<String>,
            selectedTimeSheetDatesToBePaid: List<TimeSheetSelection>,
            ratePayListener: RatePayActivity.RatePayListener
        ): TimeCardReview {
            val frag = TimeCardReview()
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
