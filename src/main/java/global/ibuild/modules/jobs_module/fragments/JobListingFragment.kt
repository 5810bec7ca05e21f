/*
 * Shows a paged, filterable list of jobs from the jobs API and routes taps on jobs and their
 * applications to navigation destinations or detail activities. The arguments set by newInstance
 * pick the load type and an optional status. ViewCreated wires the adapter, the scroll pager,
 * swipe refresh and the filter button, then calls loadJobs. loadJobs builds a query URL from the
 * load type, user type, status and filters, resets or advances currentPageNumber, and queues a
 * Volley GET whose response goes to processData, which appends the kept jobs and toggles the empty
 * layout. The list reloads after a pause-resume cycle and after an application status change
 * succeeds.
 */
package global.ibuild.modules.jobs_module.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.libraries.enums.JobStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.adapters.ApplicationsListingAdapter
import global.ibuild.modules.jobs_module.adapters.JobListingAdapter
import global.ibuild.modules.jobs_module.models.Job_Applications_Model
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.JobDetailsFragment
import global.ibuild.modules.jobs_module.timesheets.singleworker.JobDetailsActivity
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.main_files.filters.JobsFilter
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.fragment_job_listing.*
import org.json.JSONObject

class JobListingFragment : BaseFragment() {

    /**
     * Callbacks that carry a job and a worker once a confirmation is given; the supervisor-removal
     * variant also accepts a null worker.
     */
    interface ConfirmationListener {
        fun confirmed(job: Jobs_Model?, worker: Worker_Attendance)
        fun confirmedRemoveSuperVisor(job: Jobs_Model?, worker: Worker_Attendance?)
    }

    /**
     * Selects the URL loadJobs builds: ByProject filters by the project argument, ByBusiness by
     * the logged-in business, Open by radius and open status, and ALL or a missing value by radius
     * only.
     */
    enum class LoadType {
        ByBusiness, ByProject, Open, ALL;
    }
    companion object {
        /**
         * Both values are stored as Serializable; a null status means loadJobs adds no status
         * parameter and processData applies neither status-based filter.
         */
        fun newInstance(loadType: LoadType, status: JobStatus? = null) = JobListingFragment().apply {
            arguments = Bundle().apply {
                putSerializable("loadType", loadType)
                putSerializable("status", status)
            }
        }
    }

    private val TAG = javaClass.simpleName
    private var jobsAdapter: JobListingAdapter? = null
    private var loadType: LoadType? = null
    private var jobStatus: JobStatus? = null
    private val session: SessionManager = SessionManager.session()
    /**
     * Read once when the fragment is constructed; openJob reads the session's user type again for
     * its routing check.
     */
    private val userType = session.userTypeCurrentlyLoggedIn
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    /**
     * One-based page sent with every request; a fresh load resets it to 1 and each load-more
     * increments it before the request is built.
     */
    private var currentPageNumber: Int = 1
    /**
     * Kept so that pages requested by the scroll listener repeat the query of the load that
     * started the list.
     */
    private var currentSearchQuery: String? = null
    /**
     * Set by onPause and cleared on view creation, so onResume reloads only when the user comes
     * back to this screen, not on its first display.
     */
    private var isBackFromB = false

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Cleared here so a newly created view relies on the load in ViewCreated and does not also
        // reload in onResume.
        isBackFromB = false
        return inflater.inflate(R.layout.fragment_job_listing, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Safe casts leave the field null when the argument is missing or has another type.
        loadType = arguments?.getSerializable("loadType") as? LoadType
        jobStatus = arguments?.getSerializable("status") as? JobStatus

        jobsAdapter = JobListingAdapter(myActivity(), object : JobListingAdapter.JobListener {
            override fun onActionButton(job: Jobs_Model?, action: JobListingAdapter.Action) {
                onAction(job, action)
            }

            // Accordion behaviour: every other row is collapsed, but
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // only visible rows change. For example, expanding position 2 in a five-row list
            // collapses rows 0, 1, 3 and 4.
            override fun onExpand(pos: Int) {
                for (i in 0 until jobsAdapter?.jobs!!.size) {
                    if (pos != i) {
                        (recycler.findViewHolderForAdapterPosition(i) as JobListingAdapter.Holder?)?.collapse()
                    }
                }
                recycler.smoothScrollToPosition(pos)
            }

            override fun onCollapse(pos: Int) {

            }

            override fun onMainClick(job: Jobs_Model?) {
                openJob(job)
            }
        }, object : ApplicationsListingAdapter.ApplicationListener {
            override fun onActionButton(application: Job_Applications_Model?, action: ApplicationsListingAdapter.Action?) {
                when (action) {
                    // Navigation is tried first; if the activity has no navHostFragment or the
                    // destination is missing, navigate throws and DashboardActivity is launched
                    // with the same values instead. Missing ids become 0L on the navigation path
                    // but stay null in the fallback map.
                    ApplicationsListingAdapter.Action.ViewTimesheet -> {
                        try {
                            findNavController(myActivity(), R.id.navHostFragment).navigate(
                                R.id.openWorkerJobTimesheet,
                                Bundle().apply {
                                    putLong(ExtrasTag.job_id.name, application?.jobId?.`val`()?:0L)
                                    putString(ExtrasTag.title.name, getString(R.string.full_name_args, application?.firstName, application?.lastName))
                                    putLong(ExtrasTag.worker.name, application?.userId?.`val`()?:0L)
                                }
                            )
                        } catch (ex: Exception) {
                            goTo(DashboardActivity::class.java, map = mapOf(
                                ExtrasTag.job_id.name to application?.jobId?.`val`(),
                                ExtrasTag.title.name to getString(R.string.full_name_args, application?.firstName, application?.lastName),
                                ExtrasTag.worker.name to application?.userId?.`val`()
                            ))
                        }
                    }

                    // Recall passes a null status, which updateStatus turns into a DELETE of the
                    // application.
                    ApplicationsListingAdapter.Action.Recall -> {
                        confirmStatus(action, null, application!!)
                    }

                    else -> {}
                }
            }

            override fun onMainClick(application: Job_Applications_Model?) {

            }
        })
        recycler.adapter = jobsAdapter
        recycler.setHasFixedSize(true)
        // Assumes the layout gives the recycler a LinearLayoutManager; any other manager fails
        // this cast.
        initList(recycler.layoutManager as LinearLayoutManager)
        // A pull-to-refresh calls loadJobs without a query, so it also clears any active search.
        Utils.setOnRefreshListener(refresh, SwipeRefreshLayout.OnRefreshListener {
            loadJobs()
        })

        // The current filters go to the filter screen as a JSON string, and the edited filters
        // come back under the same key in onActivityResult.
        btn_filter.setOnClickListener {
            goTo(
                JobsFilter::class.java,
                map = mutableMapOf<String, String>().apply {
                    if (btn_filter.filters != null) {
                        this["filters"] = btn_filter.filters.toString()
                    }
                },
                requestCode = filterRequestCode
            )
        }
        emptyMessage.text = getString(R.string.no_jobs_found)
        loadJobs()
    }

    /**
     * The dialog text includes the action's name, and only the positive button sends the update.
     */
    private fun confirmStatus(action: ApplicationsListingAdapter.Action, status: JobApplicationStatus?, application: Job_Applications_Model) {
        AlertDialog.Builder(myActivity())
            .setTitle(getString(R.string.confirm))
            .setMessage(getString(R.string.are_you_sure_you_want_to_application_args, action.name))
            .setPositiveButton(getString(R.string.proceed)) { dialog, which -> updateStatus(status, application) }
            .setNegativeButton(getString(R.string.cancel)) { dialog, which -> }
            .create().show()
    }

    private fun updateStatus(status: JobApplicationStatus?, application: Job_Applications_Model) {
        val url = when (status) {
            JobApplicationStatus.ACCEPTED -> AppConfig.JOB_APPLICATIONS() + "/${application.id}/acceptance"
            JobApplicationStatus.REJECTED -> AppConfig.JOB_APPLICATIONS() + "/${application.id}/rejection"
            else -> AppConfig.JOB_APPLICATIONS() + "/${application.id}"
        }
        val method = if (status == null) Request.Method.DELETE else Request.Method.PUT
        showProgress(getString(R.string.please_wait_))
        val jsonObjectRequest = object : IbuildJsonObjectRequest (
            method, url, JSONObject(),
            Response.Listener { response ->
                Utils.LogI(TAG, "Response: ", response)
                hideProgress()
                // The list reloads only when the response passes the check; the error listener
                // only clears the progress display.
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                    loadJobs()
                }
            },
            Response.ErrorListener {
                hideProgress()
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@JobListingFragment)
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * ViewApplications opens the applications screen in ByJob mode with the job id (0 when
     * absent). ManageSupervisors passes the supervisors' uuids as a long array, which is null when
     * the job or its supervisor list is null. Every other action opens the job.
     */
    private fun onAction(job: Jobs_Model?, action: JobListingAdapter.Action) {
        val bundle = Bundle()
        when (action) {
            JobListingAdapter.Action.ViewApplications -> {
                bundle.apply {
                    putSerializable("loadType", ApplicationsListingFragment.LoadType.ByJob)
                    putLong(ExtrasTag.job_id.name, job?.id?.`val`() ?: 0L)
                }
                findNavController(myActivity(), R.id.navHostFragment).navigate(R.id.viewJobApplications, bundle)
            }

            JobListingAdapter.Action.ViewWorkers -> {
                openJob(job)
            }

            JobListingAdapter.Action.ManageSupervisors -> {
                findNavController(myActivity(), R.id.navHostFragment).navigate(
                    R.id.showJobSupervisors,
                    Bundle().apply {
                        putLongArray(ExtrasTag.supervisors.name, job?.supervisors?.map { it.uuid.`val`() }?.toLongArray())
                        putLong(ExtrasTag.job_id.name, job?.id?.`val`() ?: 0L)
                    }
                )
            }

            else -> {
                openJob(job)
            }
        }
    }

    private fun openJob(job: Jobs_Model?) {
        // viewContext is for the singleworker JobDetailsActivity: APPLY for Open lists, TIMESHEETS
        // for contractors, otherwise null. context, on the next line, is for the jobs_module
        // activity and also gives TIMESHEETS to foremen.
        var viewContext = if (loadType == LoadType.Open) JobDetailsActivity.ViewContext.APPLY else if (userType == AppConfig.contractor) JobDetailsActivity.ViewContext.TIMESHEETS  else null
        var context = if (loadType == LoadType.Open) JobDetailsFragment.ViewContext.APPLY else if (userType == AppConfig.contractor) JobDetailsFragment.ViewContext.TIMESHEETS else if (userType == AppConfig.foreman) JobDetailsFragment.ViewContext.TIMESHEETS else null

        // Contractors and foremen get the jobs_module activity for ongoing lists, or for open
        // lists once a job has at least one approved applicant. For example, an open job with 0
        // approved falls through to the singleworker activity below.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor || session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
            val selected = job?.numberOfApprovedApplicants?:0
            if (jobStatus == JobStatus.ongoing || (jobStatus == JobStatus.open && selected > 0)) {
                goTo(global.ibuild.modules.jobs_module.activities.JobDetailsActivity::class.java, map = mapOf(
                    ExtrasTag.job_id.name to job?.id?.`val`(),
                    ExtrasTag.business_id.name to job?.businessId?.`val`(),
                    ExtrasTag.name.name to job?.title,
                    ExtrasTag.date.name to job?.let { it.endDate },
                    ExtrasTag.viewContext.name to context
                ))
                return
            }
        }

        goTo( JobDetailsActivity::class.java, map = mapOf(
            ExtrasTag.job_id.name to job?.id?.`val`(),
            ExtrasTag.business_id.name to job?.businessId?.`val`(),
            ExtrasTag.date.name to job?.let { it.endDate },
            ExtrasTag.name.name to job?.title,
            ExtrasTag.viewContext.name to viewContext
        ))
    }

    private fun initList(layoutManager: LinearLayoutManager) {
        // processData calls setLoaded after it appends each page, and each later load-more asks
        // for the next page with the remembered query.
        scrollListener = RecyclerViewLoadMoreScroll(layoutManager).also {
            it.setOnLoadMoreListener(object: OnLoadMoreListener {
                override fun onLoadMore() {
                    loadJobs(true, currentSearchQuery)
                }
            })
        }
        recycler.addOnScrollListener(scrollListener!!)
    }

    /**
     * Starts a fresh page-1 load with the given query; passing null clears the search.
     */
    fun search(query: String?) {
        loadJobs(searchQuery = query)
    }

    private fun loadJobs(more: Boolean = false, searchQuery: String? = null) {
        // When arguments exist but hold no project key, getLong yields 0; when arguments are
        // absent, the value passed to wrap is null.
        val projectId = ID.Project.wrap(arguments?.getLong(ExtrasTag.project.name))
        val businessId = session.businessLoggedInId
        val userId = session.userId

        // A fresh load clears the list before the request, so showProgress sees an empty list and
        // shows the full-screen loader rather than the in-list loading row.
        if (!more) {
            currentPageNumber = 1
            currentSearchQuery = searchQuery
            jobsAdapter?.jobs?.clear()
            jobsAdapter?.notifyDataSetChanged()
        } else {
            currentPageNumber++
        }

        var jobStr: String = when (loadType) {
            LoadType.ByProject -> AppConfig.JOBS() + "/?project_id=${projectId}"
            // Foremen and supervisors see jobs of the business filtered by their own id. Ended
            // lists add end_date=now alone, and other statuses add flip_polarity=true as well.
            LoadType.ByBusiness -> if (userType == AppConfig.foreman || userType == AppConfig.supervisor) {
                if (jobStatus == JobStatus.ended) {
                    AppConfig.JOBS() + "/?business_id=${businessId}&for_supervisor=${userId}&end_date=now"
                } else {
                    AppConfig.JOBS() + "/?business_id=${businessId}&for_supervisor=${userId}&flip_polarity=true&end_date=now"
                }
            } else {
                AppConfig.JOBS() + "/?business_id=${businessId}"
            }
            LoadType.Open ->  {
                if (userType == AppConfig.worker) {
                    // Workers also send user_not_involved with their own id; other user types get
                    // the same open-jobs query without it.
                    AppConfig.JOBS() + "/${Utils.radiusArgs(session, activity)}&status=open&flip_polarity=true&end_date=now&user_not_involved=${userId}"
                } else {
                    AppConfig.JOBS() + "/${Utils.radiusArgs(session, activity)}&status=open&flip_polarity=true&end_date=now"
                }
            }
            else -> AppConfig.JOBS() + "/${Utils.radiusArgs(session, activity)}"
        }

        // Appends the status key; ended also requests closed jobs, giving status=<ended
        // key>,<closed key>. A null status leaves the URL unchanged.
        jobStr = jobStatus?.let { "$jobStr&status=${it.toKey()}${if (it == JobStatus.ended) ",${JobStatus.closed.toKey()}" else ""}" }?:jobStr

        // Filters from the filter button are applied last, after the status parameter.
        jobStr = FilterUtils.applyFilters(jobStr, filters = btn_filter.filters)

        showProgress()
        // The search query and current page number travel with the GET request rather than in
        // jobStr.
        val jsonObjectRequest = object : IbuildJsonObjectRequest(
            Request.Method.GET, jobStr, true, searchQuery, true, currentPageNumber,
            Response.Listener { response ->
                Utils.LogI(TAG, "Response: ", response)
                try {
                    // A search replaces the results shown so far
                    if (searchQuery != null && !more) {
                        jobsAdapter?.jobs?.clear()
                        jobsAdapter?.notifyDataSetChanged()
                    }
                    processData(response)
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),
                        this@JobListingFragment,
                        jobStr,
                        response
                    )
                }
            },
            Response.ErrorListener {
                // On failure only the progress display is cleared; the list keeps the jobs it
                // already had.
                hideProgress()
            }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@JobListingFragment)
            }
        }

        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Progress is hidden first, so it clears even when the response fails the check. When the
     * response has no "data" array, nothing is appended and setLoaded is not called.
     */
    private fun processData(response: JSONObject) {
        hideProgress()
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())){
            response.optJSONArray("data")?.let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.map {
                    Jobs_Model.fromJson(it)
                }.filter {
                    // For open lists, a job stays only while approved applicants are fewer than
                    // open positions: 3 of 3 is dropped and 2 of 3 is kept. For ongoing lists,
                    // jobs whose end date Utils.dateIsOlder reports as past are dropped.
                    if (jobStatus == JobStatus.open) it.numberOfApprovedApplicants < it.positionsOpen else true
                }.filter {
                    if (jobStatus == JobStatus.ongoing) !Utils.dateIsOlder(it.endDate) else true
                }.forEach { jobsAdapter?.jobs?.add(it) }
                jobsAdapter?.notifyDataSetChanged()
                scrollListener?.setLoaded()
            }
        }else {
            Utils.doNothing(response)
        }

        // Decided on the whole list after appending, so a later page that adds nothing keeps
        // earlier jobs visible.
        if(jobsAdapter?.jobs?.isEmpty() == true) {
            empty_layout.visibility = View.VISIBLE
        }else{
            empty_layout.visibility = View.GONE
        }
    }

    /**
     * An empty list means a fresh load, which uses the full-screen loader; otherwise a load-more
     * shows a loading row at the end of the list.
     */
    override fun showProgress() {
        if (jobsAdapter?.jobs?.isEmpty() == true) {
            if (loader != null) {
                loader.visibility = View.VISIBLE
            }
        } else {
            jobsAdapter?.addLoadingView()
        }
    }

    override fun hideProgress() {
        // With synthetic views, refresh is null once the fragment's view is gone, so a response
        // that arrives after that skips all view updates.
        if (refresh != null) {
            refresh.isRefreshing = false
            loader.visibility = View.GONE
            if (jobsAdapter?.jobs?.isNotEmpty() == true) {
                jobsAdapter?.removeLoadingView()
            }
        }
    }

    private fun openActivity(detail: String) {
        val intent = Utils.Intent(myActivity(), SharedMainActivity::class.java)
        Utils.putIntentExtra(intent, ExtrasTag.name, detail)
        Utils.startActivity(this, intent)
    }

    override fun onResume() {
        super.onResume()
        // onActivityResult runs before onResume, so filters returned from the filter screen are
        // already set on btn_filter when this reload reads them.
        if (isBackFromB){
            loadJobs()
        }
    }

    override fun onPause() {
        super.onPause()
        isBackFromB = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored; only the filter request is
        // handled.
        if (resultCode != Activity.RESULT_OK) return
        if (data == null) return
        when (requestCode) {
            filterRequestCode -> {
                data.getStringExtra("filters")?.let {
                    btn_filter.filters = JSONObject(it)
                }
            }
        }
    }
}
