/*
 * Shows a paged list of job applications from the job-applications endpoint, scoped by the
 * LoadType and the optional application and job statuses that newInstance stores in the arguments.
 * ViewCreated reads those arguments and wires the adapter, the load-more scroll listener,
 * pull-to-refresh and the filter button. onResume then calls loadApplications, which resets or
 * advances currentPageNumber, builds the query URL and sends a GET whose response processData
 * appends to the adapter's list. Action buttons go through onAction to dialogs that call
 * updateStatus, which sends a PUT or DELETE and reloads page one on success. showProgress and
 * hideProgress use a full-screen loader while the list is empty and an in-list loading row
 * otherwise.
 */
package global.ibuild.modules.jobs_module.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.libraries.enums.JobStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.adapters.ApplicationsListingAdapter
import global.ibuild.modules.jobs_module.models.Job_Applications_Model
import global.ibuild.modules.jobs_module.timesheets.singleworker.JobDetailsActivity
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.main_files.filters.JobApplicationFilter
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.activities.ProfileActivity

import java.net.URLEncoder

import org.json.JSONObject

class ApplicationsListingFragment : BaseFragment() {

    /**
     * Picks the query parameter that scopes the list in loadApplications; ALL, like a missing
     * argument, falls to the else branch and sends no scoping parameter.
     */
    enum class LoadType {
        ByBusiness,
        ByProject,
        ByJob,
        ByUser,
        ALL
    }

    private val TAG = this.javaClass.simpleName
    /**
     * Page number sent with each GET; a fresh load resets it to 1 and each load-more request
     * increments it first.
     */
    private var currentPageNumber = 1
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    private var jobsAdapter: ApplicationsListingAdapter? = null
    private var loadType: LoadType? = null
    private var applicationStatus: JobApplicationStatus? = null
    private var jobStatus: JobStatus? = null
    /**
     * Search text of the last fresh load, reused by load-more requests so later pages keep the
     * same search; a fresh load without a query sets it back to null.
     */
    private var currentSearchQuery: String? = null
    internal val session = SessionManager.session()
    /**
     * Read once when the fragment is built; it decides row-click routing and whether the business
     * query adds the for_supervisor parameter.
     */
    private val userType: UserRoleModel? = session.userTypeCurrentlyLoggedIn

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_application_listing, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // A missing argument or one of another type becomes null through the safe cast, and a null
        // loadType makes loadApplications use the unscoped URL.
        loadType = arguments?.getSerializable("loadType") as? LoadType
        applicationStatus = arguments?.getSerializable("status") as? JobApplicationStatus
        jobStatus = arguments?.getSerializable("jobStatus") as? JobStatus

        jobsAdapter = ApplicationsListingAdapter(myActivity(), object : ApplicationsListingAdapter.ApplicationListener {

            override fun onMainClick(job: Job_Applications_Model?) {
                // Contractors and foremen open the applicant's profile; every other role opens the
                // job itself.
                if (userType == AppConfig.contractor || userType == AppConfig.foreman)
                    openWorker(job)
                else
                    openJob(job)
            }

            override fun onActionButton(job: Job_Applications_Model?, action: ApplicationsListingAdapter.Action?) {
                if (action != null) {
                    onAction(job, action)
                }
            }
        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = jobsAdapter

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        // The recycler must already have a LinearLayoutManager from its layout, or this cast
        // throws before the scroll listener is attached.
        initList(requireView().findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager)

        // A pull-to-refresh is a fresh load with no search query, so it drops any active search
        // and goes back to page one.
        Utils.setOnRefreshListener(requireView().findViewById(R.id.refresh)) { loadApplications() }

        requireView().findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.no_applications_found)

        // The current filters go to the filter screen as a JSON string so it can prefill them; the
        // chosen filters come back through onActivityResult.
        requireView().findViewById<FilterButton>(R.id.btn_filter).setOnClickListener {
            val extras = mutableMapOf<String, Any?>()
            requireView().findViewById<FilterButton>(R.id.btn_filter).filters?.let { extras["filters"] = it.toString() }
            goTo(JobApplicationFilter::class.java, map = extras, requestCode = filterRequestCode)
        }
    }

    /**
     * Every resume reloads from page one, so this also runs the first load after ViewCreated, and
     * filters set in onActivityResult take effect on this reload.
     */
    override fun onResume() {
        super.onResume()
        loadApplications()
    }

    /**
     * Recall asks for confirmation before updateStatus sends a DELETE. Accept and Reject open the
     * same approve/reject dialog, so the dialog button, not the row button, decides the outcome.
     * ViewTimesheet navigates, and any other action does nothing.
     */
    private fun onAction(application: Job_Applications_Model?, action: ApplicationsListingAdapter.Action) {
        when (action) {
            ApplicationsListingAdapter.Action.Recall ->
                if (action == ApplicationsListingAdapter.Action.Recall) {
                    // The non-null assertion throws if the adapter passed a null application with
                    // this action.
                    confirmStatus(action, JobApplicationStatus.RECALLED, application!!)
                }

            ApplicationsListingAdapter.Action.Accept, ApplicationsListingAdapter.Action.Reject -> {
                selectStatus(application!!)
                return
            }

            ApplicationsListingAdapter.Action.ViewTimesheet -> {
                try {
                    // findNavController throws when the activity has no navigation controller for
                    // navHostFragment; the catch then opens the dashboard with the same extras,
                    // where missing ids stay null instead of 0.
                    val navController = Navigation.findNavController(myActivity(), R.id.navHostFragment)
                    val args = Bundle()
                    // A missing job or worker id is stored as 0 in the bundle.
                    args.putLong(ExtrasTag.job_id.name, application?.jobId?.`val`() ?: 0)
                    args.putString(ExtrasTag.title.name, getString(R.string.full_name_args, application?.firstName, application?.lastName))
                    args.putLong(ExtrasTag.worker.name, application?.userId?.`val`() ?: 0)
                    navController.navigate(R.id.openWorkerJobTimesheet, args)
                } catch (e: Exception) {
                    // No navigation host here, open the timesheet through the dashboard instead
                    goTo(DashboardActivity::class.java, map = mapOf(
                            ExtrasTag.job_id.name to application?.jobId?.`val`(),
                            ExtrasTag.title.name to getString(R.string.full_name_args, application?.firstName, application?.lastName),
                            ExtrasTag.worker.name to application?.userId?.`val`()
                    ))
                }
            }

            else -> {
            }
        }
    }

    /**
     * Approve maps to ACCEPTED and Reject to REJECTED, each sent by updateStatus as a PUT; the
     * neutral button only dismisses the dialog.
     */
    private fun selectStatus(application: Job_Applications_Model) {
        AlertDialog.Builder(myActivity())
                .setTitle(getString(R.string.approve_reject))
                .setMessage(getString(R.string.would_you_like_to_approve_or_reject))
                .setPositiveButton(getString(R.string.approve))
                { _, _ -> updateStatus(JobApplicationStatus.ACCEPTED, application) }
                .setNegativeButton(getString(R.string.reject))
                { _, _ -> updateStatus(JobApplicationStatus.REJECTED, application) }
                .setNeutralButton(R.string.cancel) { _, _ -> }
                .create().show()
    }

    /**
     * The message embeds the action's enum name, so a recall reads with the text "Recall"; only
     * Proceed calls updateStatus.
     */
    private fun confirmStatus(action: ApplicationsListingAdapter.Action, status: JobApplicationStatus?, application: Job_Applications_Model) {
        AlertDialog.Builder(myActivity())
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.are_you_sure_you_want_to_application_args, action.name))
                .setPositiveButton(getString(R.string.proceed))
                { _, _ -> updateStatus(status, application) }
                .setNegativeButton(getString(R.string.cancel))
                { _, _ -> }
                .create().show()
    }

    /**
     * The profile is opened in the worker role with the job id and title, so it is shown in the
     * context of this application.
     */
    private fun openWorker(applicant: Job_Applications_Model?) {
        val intent = Utils.Intent(myActivity(), ProfileActivity::class.java)
        Utils.putIntentExtra(intent, ExtrasTag.user_id, applicant?.userId)
        Utils.putIntentExtra(intent, ExtrasTag.roleId, AppConfig.worker.id)
        Utils.putIntentExtra(intent, ExtrasTag.job_id, applicant?.jobId)
        Utils.putIntentExtra(intent, ExtrasTag.job, applicant?.jobTitle)
        Utils.startActivity(this@ApplicationsListingFragment, intent)
    }

    /**
     * The timesheet view context is passed only when listing the user's own accepted applications;
     * otherwise the extra is null.
     */
    private fun openJob(job: Job_Applications_Model?) {
        goTo(JobDetailsActivity::class.java, map = mapOf(
                ExtrasTag.job_id.name to job?.jobId?.`val`(),
                ExtrasTag.date.name to job?.createdAt,
                ExtrasTag.name.name to job?.jobTitle,
                ExtrasTag.viewContext.name to
                        (if (loadType == LoadType.ByUser && applicationStatus == JobApplicationStatus.ACCEPTED)
                            JobDetailsActivity.ViewContext.TIMESHEETS else null)
        ))
    }

    /**
     * For an application with id 42, ACCEPTED gives JOB_APPLICATIONS()/42/acceptance and REJECTED
     * gives .../42/rejection, both sent as PUT, while RECALLED gives .../42 sent as DELETE. The
     * body is always an empty JSON object.
     */
    private fun updateStatus(status: JobApplicationStatus?, application: Job_Applications_Model) {

        val url = when (status) {
            JobApplicationStatus.ACCEPTED -> AppConfig.JOB_APPLICATIONS() + "/" + application.id + "/acceptance"
            JobApplicationStatus.REJECTED -> AppConfig.JOB_APPLICATIONS() + "/" + application.id + "/rejection"
            else -> AppConfig.JOB_APPLICATIONS() + "/" + application.id
        }
        // A recall (or no status) deletes the application, any other status updates it
        val method = if (status == null || status == JobApplicationStatus.RECALLED) Request.Method.DELETE else Request.Method.PUT
        showProgress(getString(R.string.please_wait_))

        val request = object : IbuildJsonObjectRequest(method, url, JSONObject(), Response.Listener {
            Utils.LogE(TAG, "Response: ", it)
            hideProgress()

            // Only a response the server marks as good reloads page one, which also clears any
            // search. Only a recall shows a success toast, and only a recall shows an error toast
            // on failure.
            if (AppConfig.isResponseGoodToProceed_Without_Message(it, myActivity())) {
                loadApplications()
                if (status == JobApplicationStatus.RECALLED)
                    Utils.toast(myActivity(), getString(R.string.job_application_successfully_recalled))
            }
        }, Response.ErrorListener {
            hideProgress()
            if (status == JobApplicationStatus.RECALLED) {
                Utils.toast(myActivity(), getString(R.string.error_recalling_job_application))
            }
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ApplicationsListingFragment)
            }
        }
        // A zero initial timeout with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request)
    }


    /**
     * Each time the listener fires, it requests the next page with the remembered search;
     * processData calls setLoaded after every page that carries a data array.
     */
    private fun initList(linearLayoutManager: LinearLayoutManager) {
        scrollListener = RecyclerViewLoadMoreScroll(linearLayoutManager)
        scrollListener?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadApplications(true, currentSearchQuery)
            }
        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addOnScrollListener(scrollListener!!)
    }

    /**
     * Starts a fresh load from page one and stores the query, so later pages repeat the same
     * search.
     */
    fun search(query: String?) {
        loadApplications(searchQuery = query)
    }

    private fun loadApplications(more: Boolean = false, searchQuery: String? = null) {

        // Bundle.getLong gives 0 when the key is absent, and the safe call gives null when there
        // are no arguments; these ids are used only by ByProject and ByJob.
        val projectId = ID.Project.wrap(arguments?.getLong(ExtrasTag.project.name))
        val jobId = ID.Job.wrap(arguments?.getLong(ExtrasTag.job_id.name))

        val businessId= session.businessLoggedInId
        val userId=session.userId

        // A fresh load empties the adapter list before the request, so showProgress sees it empty
        // and shows the full-screen loader. After two load-more calls the page is 3, and the next
        // fresh load sets it back to 1.
        if (!more) {
            currentPageNumber = 1
            currentSearchQuery = searchQuery
            (jobsAdapter?.applications)?.clear()
        } else {
            currentPageNumber++
        }

        // Every branch ends so that the parameters added below can start with "&"; for ALL this
        // gives "/?&status=..." when a status is set.
        var url = when (loadType) {

            LoadType.ByProject -> "${AppConfig.JOB_APPLICATIONS()}/?project_id=" + projectId + "&return_joined=Jobs"
            LoadType.ByJob -> "${AppConfig.JOB_APPLICATIONS()}/?job_id=" + jobId + "&return_joined=Jobs"

            LoadType.ByBusiness -> {
                // Foremen and supervisors also send their own user id as for_supervisor, which
                // narrows the business-wide list.
                if (userType == AppConfig.foreman || userType == AppConfig.supervisor) {
                    "${AppConfig.JOB_APPLICATIONS()}/?jobs.business_id=" + businessId + "&for_supervisor=" + userId + "&return_joined=Jobs"
                } else {
                    "${AppConfig.JOB_APPLICATIONS()}/?jobs.business_id=" + businessId + "&return_joined=Jobs"
                }
            }

            LoadType.ByUser -> "${AppConfig.JOB_APPLICATIONS()}/?user_id=" + userId + "&return_joined=Jobs"

            else -> "${AppConfig.JOB_APPLICATIONS()}/?"
        }

        // Statuses are sent as their toKey values, the application status as status and the job
        // status as jobs.status on the joined job.
        applicationStatus?.let { url += "&status=${it.toKey()}" }
        jobStatus?.let { url += "&jobs.status=${it.toKey()}" }

        // The search text is URL-encoded as UTF-8 so spaces and symbols do not break the query
        // string.
        searchQuery?.let { url += "&search=" + URLEncoder.encode(it, "UTF-8") }

        // Filters from the filter button are applied last, on top of the scope, statuses and
        // search.
        url = FilterUtils.applyFilters(url, requireView().findViewById<FilterButton>(R.id.btn_filter).filters)

        showProgress()
        val req = object : IbuildJsonObjectRequest(Request.Method.GET, url, true, searchQuery, true, currentPageNumber,
                Response.Listener {
                    Utils.LogI(TAG, "Response: ", it)
                    try {
                        // A first page of search results replaces whatever is in the list when the
                        // response arrives, not only what was there when the request was sent.
                        if (searchQuery != null && !more) {
                            (jobsAdapter?.applications)?.clear()
                            jobsAdapter?.notifyDataSetChanged()
                        }
                        // Any exception from processData, for example a response without a count
                        // field, goes to ExceptionHandler together with the URL and the response.
                        processData(it)

                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@ApplicationsListingFragment, url, it)
                    }
                },
                Response.ErrorListener {
                    // A failed request only hides the progress indicators; the list keeps what it
                    // already showed.
                    hideProgress()
                }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ApplicationsListingFragment)
            }
        }

        req.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req)

    }

    /**
     * Appends every object in the data array to the adapter list. The empty state is shown only
     * when the server's count is 0 and the list is still empty. getInt throws if count is missing,
     * which the caller's catch handles.
     */
    private fun processData(response: JSONObject) {

        hideProgress()
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this@ApplicationsListingFragment.myActivity())) {

            val respData = response.optJSONArray("data")

            if (respData != null) {

                val models: List<JSONObject> = (0 until respData.length()).map { respData.getJSONObject(it) }

                for (applications in models.map { Job_Applications_Model.fromJson(it) }) {
                    jobsAdapter?.applications?.add(applications)
                }

                jobsAdapter?.notifyDataSetChanged()
                scrollListener?.setLoaded()

                if (requireView().findViewById<View>(R.id.empty_layout) != null) {
                    if ((response.getInt("count") == 0 && jobsAdapter?.applications?.isEmpty() == true)) {
                        requireView().findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                    } else requireView().findViewById<View>(R.id.empty_layout).visibility = View.GONE
                }

            } else {
                // With no data array, the empty state appears only if nothing is listed yet;
                // earlier pages stay visible.
                if (requireView().findViewById<View>(R.id.empty_layout) != null) {
                    if (jobsAdapter?.applications?.isEmpty() == true) {
                        requireView().findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // A response the server rejects also leaves existing rows alone and shows the empty
            // state only for an empty list.
            if (requireView().findViewById<View>(R.id.empty_layout) != null) {
                if (jobsAdapter?.applications?.isEmpty() == true) {
                    Utils.doNothing(response)
                    requireView().findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                }
            }

        }


    }

    /**
     * An empty list means a first page is loading, so the full-screen loader is shown; otherwise
     * the adapter appends a loading row below the existing items.
     */
    override fun showProgress() {

        if (jobsAdapter?.applications?.isEmpty() == true)
            requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE
        else
            jobsAdapter?.addLoadingView()

    }

    override fun hideProgress() {
        // The response can arrive after the fragment's view is gone, when requireView throws; the
        // catch keeps that from crashing the callback.
        try {
            super.hideProgress()

            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false

            requireView().findViewById<View>(R.id.loader).visibility = View.GONE
            // The loading row is removed only when the list has items, the only case in which
            // showProgress adds one.
            if (!jobsAdapter?.applications.isNullOrEmpty()) {
                jobsAdapter?.removeLoadingView()
            }

        } catch (e: Exception) {
            Utils.ignoreException(e, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results carrying data are used. A malformed filters string makes the JSONObject
        // constructor throw here, and the new filters are applied by the reload in onResume.
        if (resultCode == Activity.RESULT_OK && null != data) {
            val filters = data.getStringExtra("filters")
            when (requestCode) {
                filterRequestCode -> {
                    if (filters != null) {
                        requireView().findViewById<FilterButton>(R.id.btn_filter).filters = JSONObject(filters)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * A null status or job status is stored as null and read back as null in ViewCreated, so
         * it adds no parameter to the query.
         */
        fun newInstance(loadType: LoadType, status: JobApplicationStatus? = null, jobStatus: JobStatus? = null): ApplicationsListingFragment {
            val fr = ApplicationsListingFragment()
            val bundle = Bundle()
            bundle.putSerializable("loadType", loadType)
            bundle.putSerializable("status", status)
            bundle.putSerializable("jobStatus", jobStatus)
            fr.arguments = bundle
            return fr
        }
    }
}
