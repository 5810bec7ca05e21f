/*
 * Lists one status's projects with pull-to-refresh and search. The status comes from the loadType
 * argument that newInstance stores. loadProjects builds a GET URL from the session's user type and
 * the status, and queues it on the app's Volley queue. Both the success and the error path end in
 * showProjects, which refills the adapter and toggles the empty layout. Row taps and action
 * buttons go to openProject, which starts ProjectDetailsActivity on a chosen tab, or to onAction,
 * which confirms deletion or starts a bid request.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.forms.request_quote.RequestQuoteActivity
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.adapters.v2.ProjectListingAdapter
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

/**
 * The logged-in user's projects in one state (a customer's own projects, a contractor's
 * business's projects). A row opens the project; its action button requests bids or quotes,
 * deletes the project, or opens the project on its bids or works.
 */
class ProjectListingFragment : BaseFragment() {

    /**
     * Used only to tag the request URL in the log.
     */
    private val TAG: String = this.javaClass.simpleName
    private val session = SessionManager.session()
    /**
     * Stays Active when the arguments lack a LoadType under loadType.
     */
    private var loadType: LoadType = LoadType.Active
    private lateinit var adapter: ProjectListingAdapter

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_project_listing, container, false)

    /**
     * Reads loadType, then wires the adapter's callbacks; a row tap opens the project on its first
     * tab.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        (arguments?.getSerializable(ExtrasTag.loadType.name) as? LoadType)?.let { loadType = it }

        adapter = ProjectListingAdapter(myActivity(), object : ProjectListingAdapter.ProjectListener {
            override fun onMainClick(project: Projects_Model?) {
                openProject(project, 0)
            }

            override fun onActionButton(project: Projects_Model?, action: ProjectListingAdapter.Action) {
                onAction(project, action)
            }
        })
        view.findViewById<IbuildRecyclerView>(R.id.recycler).let {
            it.setHasFixedSize(true)
            it.adapter = adapter
        }
        // A pull-to-refresh reloads without any search text.
        Utils.setOnRefreshListener(view.findViewById<SwipeRefreshLayout>(R.id.refresh)) { loadProjects() }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return, so a project edited, deleted or sent out for bids elsewhere
        // shows in its new state.
        loadProjects()
    }

    /**
     * The query applies to this load only; the next onResume, refresh or delete reload fetches
     * without it.
     */
    fun search(query: String?) {
        loadProjects(query)
    }

    /**
     * Needs a live view because of requireView, so it must not run before the view is created or
     * after it is destroyed.
     */
    private fun loadProjects(searchQuery: String? = null) {
        // A customer's projects are filtered by user_id and any other user type's by business_id,
        // both written with the string form of the session's ID objects.
        val owner = if (session.userTypeCurrentlyLoggedIn == AppConfig.customer) "user_id=${session.userId}"
        else "business_id=${session.businessLoggedInId}"
        // The status parameter is the key of loadType's ProjectStatus, so the Completed type asks
        // for COMPLETED.toKey(). The search text goes to the request object, not into the URL.
        val url = "${AppConfig.PROJECTS_URL()}/?$owner&status=${loadType.status.toKey()}"
        Utils.LogE(TAG, "Fetching URL: $url")
        requireView().findViewById<LoadingView>(R.id.loader).visibility = View.VISIBLE

        // The error listener also calls showProjects, with null, so a failed request still hides
        // the loader and shows the empty message.
        val request = object : IbuildJsonObjectRequest(
            Request.Method.GET, url, true, searchQuery, false, 1,
            { response ->
                try {
                    showProjects(response)
                } catch (e: Exception) {
                    // A failure while parsing the response is reported through ExceptionHandler
                    // with the URL and response, instead of crashing the app.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@ProjectListingFragment, url, response)
                }
            },
            { showProjects(null) }) {
            override fun getHeaders(): Map<String, String> = AppConfig.getHeadersForJsonUSER(session, this@ProjectListingFragment)
        }
        // With an initial timeout of 0 ms and a backoff multiplier of 1, each retry adds 0 × 1 and
        // the timeout stays 0; the retry count is Volley's default.
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun showProjects(response: JSONObject?) {
        // The answer can arrive after the fragment has gone.
        if (!isAlive) return
        val view = requireView()
        view.findViewById<LoadingView>(R.id.loader).visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        // Cleared before the response is checked, so a failed or rejected load leaves an empty
        // list rather than the old rows.
        adapter.projects.clear()
        if (response != null && AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
            val data = Utils.getJSONArray(response, "data")
            // A response with no data array leaves the list empty.
            if (data != null)
                for (i in 0 until data.length())
                    adapter.projects.add(Projects_Model.fromJson(Utils.getJSONObject(data, i), session))
        }
        adapter.notifyDataSetChanged()
        view.findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.no_projects_found)
        // The empty layout shows only when no project was added.
        view.findViewById<View>(R.id.empty_layout).visibility = if (adapter.projects.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onAction(project: Projects_Model?, action: ProjectListingAdapter.Action) {
        // A null project does nothing.
        if (project == null) return
        when (action) {
            // Deletion waits for the user to confirm in the BottomAlert. When
            // ProjectUtils.deleteProject calls back, the list is fetched again.
            ProjectListingAdapter.Action.Delete -> BottomAlert.newInstance(
                getString(R.string.delete_project),
                getString(R.string.are_you_sure_you_want_to_delete_project_with_arg, project.projectName),
                getString(R.string.delete),
                { ProjectUtils.deleteProject(project, myActivity(), this::showProgress, this::hideProgress) { loadProjects() } }
            ).show(childFragmentManager, "delete")
            // Both actions start the same bid request for the project.
            ProjectListingAdapter.Action.RequestBid, ProjectListingAdapter.Action.RequestQuotes -> {
                // The project is stored in the session as well as in the intent's extras.
                session.quotationRequestTypeBeingSent = "bid"
                session.projectBeingViewedID = project.projectId
                session.projectBeingViewedNAME = project.projectName
                val intent = Utils.Intent(myActivity(), RequestQuoteActivity::class.java)
                Utils.putIntentExtra(intent, ExtrasTag.item_type, RequestQuoteActivity.Type.GENERAL)
                Utils.putIntentExtra(intent, ExtrasTag.requestType, RequestQuoteActivity.RequestType.BID)
                Utils.putIntentExtra(intent, ExtrasTag.projectId, project.projectId?.`val`().toString())
                Utils.startActivity(this, intent)
            }
            // The project's second tab holds its quotes (customers) or milestones (contractors).
            ProjectListingAdapter.Action.ViewBids, ProjectListingAdapter.Action.ActiveWorks -> openProject(project, 1)
            // Opens the first tab, as a row tap does.
            ProjectListingAdapter.Action.HireWorkers -> openProject(project, 0)
        }
    }

    private fun openProject(project: Projects_Model?, tab: Int) {
        val intent = Utils.Intent(myActivity(), ProjectDetailsActivity::class.java)
        // A null project or project id puts a null id extra.
        Utils.putIntentExtra(intent, ExtrasTag.projectId, project?.projectId?.`val`())
        intent.putExtra("tab", tab)
        Utils.startActivity(this, intent)
    }

    /**
     * Maps each listing to the ProjectStatus whose key is sent as the status parameter.
     */
    enum class LoadType(val status: ProjectStatus) {
        Draft(ProjectStatus.DRAFTS), OutForBids(ProjectStatus.BID), Active(ProjectStatus.ONGOING), Completed(ProjectStatus.COMPLETED)
    }

    companion object {
        fun newInstance(loadType: LoadType): ProjectListingFragment {
            val fragment = ProjectListingFragment()
            // Kept in the arguments so that a re-created fragment reads the same type back in
            // ViewCreated.
            fragment.arguments = Bundle().apply { putSerializable(ExtrasTag.loadType.name, loadType) }
            return fragment
        }
    }
}
