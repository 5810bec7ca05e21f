/*
 * Shows a paged, pull-to-refresh list of quotations fetched over Volley, with the endpoint chosen
 * by a load type plus optional status, project and request id carried in the fragment arguments.
 * newInstance packs those arguments, and ViewCreated reads them, wires the adapter, the load-more
 * scroll listener, the refresh gesture and the filter button, then starts the first load.
 * loadProjects builds the URL from that state and the current filters and sends the request, and
 * processProjectsData appends the parsed models and toggles the empty layout. currentPageNumber
 * and currentSearchQuery are shared between fresh loads, which reset them, and load-more calls,
 * which reuse them.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.filters.BidsFilter
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity
import global.ibuild.modules.projects_module.adapters.v2.BidsListingAdapter
import global.ibuild.modules.projects_module.models.Quotations_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class BidsListingFragment : BaseFragment() {
    private val TAG = this.javaClass.simpleName

    private var loadType: LoadType? = null
    private var status: QuotationStatus? = null
    private var projectsAdapter: BidsListingAdapter? = null
    /**
     * Page requested next; set to 1 on a fresh load, raised by one per load-more, and lowered
     * again when a load-more request fails.
     */
    private var currentPageNumber = 1
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    /**
     * Remembered from the last fresh load so that load-more pages keep the same search text.
     */
    private var currentSearchQuery: String? = null

    enum class LoadType {
        ByUser,
        ByProject,
        ByBusiness,
        ByRequest
    }


    internal val session = SessionManager.session()

    companion object {
        // status is stored even when null, while projectId and requestID are stored only when
        // given; the request id goes in as a raw long rather than as an ID object.
        fun newInstance(loadType: LoadType, status: QuotationStatus? = null, projectId: ID.Project? = null, requestID: ID.QuotationRequest? = null): BidsListingFragment {
            val fragment = BidsListingFragment()
            val args = Bundle()
            args.putSerializable("loadType", loadType)
            args.putSerializable("status", status)
            projectId?.let { args.putSerializable(ExtrasTag.projectId.name, it) }
            requestID?.let { args.putLong(ExtrasTag.requestId.name, it.`val`()) }
            fragment.arguments = args
            return fragment
        }
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bids_listing, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        arguments?.let {
            // The safe casts give null when an argument is missing, and a null loadType makes
            // loadProjects use the user URL branch.
            loadType = it.getSerializable("loadType") as? LoadType
            status = it.getSerializable("status") as? QuotationStatus

        }
        projectsAdapter = BidsListingAdapter(myActivity(), object : global.ibuild.modules.projects_module.adapters.v2.BidsListingAdapter.BidsListener {
            override fun onActionButton(
                project: Quotations_Model?,
                action: global.ibuild.modules.projects_module.adapters.v2.BidsListingAdapter.Action?
            ) {
                // Both callbacks open the same quote screen and ignore the action; the !! throws
                // if the model or its quotationId is null.
                viewQuotation(project?.quotationId!!)
            }

            override fun onMainClick(project: Quotations_Model?) {
                viewQuotation(project?.quotationId!!)
            }
        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = projectsAdapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        // The cast assumes the recycler's layout manager is a LinearLayoutManager, and it throws
        // otherwise.
        initList(requireView().findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager)
        Utils.setOnRefreshListener(requireView().findViewById(R.id.refresh)) {
            loadProjects()
        }
        requireView().findViewById<FilterButton>(R.id.btn_filter).setOnClickListener {
            // The current filters are passed as a JSON string only when some are set, and the
            // chosen ones come back through onActivityResult under filterRequestCode.
            goTo(BidsFilter::class.java, map = hashMapOf<String, String>().also {
                if (requireView().findViewById<FilterButton>(R.id.btn_filter).filters != null) {
                    it["filters"] = requireView().findViewById<FilterButton>(R.id.btn_filter).filters.toString()
                }
            }, requestCode = filterRequestCode)
        }
        showEmptyMessage()
        loadProjects()
    }

    private fun viewQuotation(quotationId: ID.Quotation) {
        Utils.startActivity(myActivity(), Utils.Intent(myActivity(), ViewQuoteActivity::class.java)
                .also { intent ->
                    Utils.putIntentExtra(intent, ExtrasTag.quoteId, quotationId.`val`().toString())
                })
    }

    private fun initList(mLayoutManager: LinearLayoutManager) {
        scrollListener = RecyclerViewLoadMoreScroll(mLayoutManager)

        scrollListener?.let {
            it.setOnLoadMoreListener(object : global.ibuild.libraries.adapterdelegates.OnLoadMoreListener {
                override fun onLoadMore() {
                    // Uses the stored query rather than a new one, so each further page matches
                    // the search of the last fresh load.
                    loadProjects(more = true, searchQuery = currentSearchQuery)
                }
            })

        }
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addOnScrollListener(scrollListener!!)
    }

    /**
     * Runs a fresh load from page one and replaces the stored query; a null query drops the
     * search.
     */
    fun search(query: String?) {
        loadProjects(searchQuery = query)
    }

    private fun loadProjects(more: Boolean? = false, searchQuery: String? = null) {
        val userId = session.userId
        val businessLoggedInId = session.businessLoggedInId
        val projectId = arguments?.getSerializable(ExtrasTag.projectId.name) as? ID.Project
        // the request id is stored as a long by newInstance
        val requestId = arguments?.get(ExtrasTag.requestId.name)?.toString()
        // Only an explicit false counts as a fresh load; null goes to the else branch and advances
        // the page like true.
        if (more == false) {
            currentPageNumber = 1
            currentSearchQuery = searchQuery
            projectsAdapter?.projects?.clear()
        } else {
            currentPageNumber++
        }

        // The ByBusiness URL gets &project_id= only when a project id was passed in the arguments.
        // The ByRequest URL has no query string, which the status step below relies on.
        var url: String = when (loadType) {
            LoadType.ByUser -> "${AppConfig.QUOTATIONS_URL()}/?user_id=$userId"
            LoadType.ByProject -> "${AppConfig.QUOTATIONS_URL()}/?project_id=$projectId"
            LoadType.ByBusiness -> "${AppConfig.QUOTATIONS_URL()}/?business_id=$businessLoggedInId" + (projectId?.let { "&project_id=$it" } ?: "")
            LoadType.ByRequest -> "${AppConfig.QUOTATION_REQUESTS()}/$requestId/quotations/"
            else -> "${AppConfig.QUOTATIONS_URL()}/?user_id=$userId"
        }

        // The separator depends on the URL so far, so ByRequest gets ?status=key and every other
        // branch gets &status=key.
        status?.let { url += (if (url.contains("?")) "&" else "?") + "status=${it.toKey()}" }

        // Filters are applied last, on top of the load-type and status parameters.
        url = FilterUtils.applyFilters(url, requireView().findViewById<FilterButton>(R.id.btn_filter).filters)

        // Runs before the request, so the full-screen loader shows for an empty list and a footer
        // loading row shows otherwise.
        showProgress()

        // On error, a load-more rolls currentPageNumber back so the next scroll asks for the same
        // page again, releases the scroll listener and hides progress; fresh loads keep page 1.
        val jsonObjReq = object : IbuildJsonObjectRequest(
            Request.Method.GET, url, true, searchQuery, true, currentPageNumber,
            com.android.volley.Response.Listener { response ->
                Utils.LogI(TAG, "Response: ", response)
                try {
                    //clear the list if searchquery is applied on a fresh load
                    searchQuery?.takeIf { more == false }?.let {
                        projectsAdapter?.projects?.clear()
                        projectsAdapter?.notifyDataSetChanged();
                    }
                    processProjectsData(response)
                } catch (e: Exception) {
                    // Parsing failures are reported with the URL and raw response, and the items
                    // added before the failure stay in the list.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@BidsListingFragment, url, response)
                }
            },
            com.android.volley.Response.ErrorListener { error ->
                if (more != false) currentPageNumber--
                scrollListener?.setLoaded()
                hideProgress()
            }) {
            override fun getHeaders(): Map<String, String> {
                // The headers are rebuilt from the session on each call, so the request carries
                // the current user's credentials.
                return AppConfig.getHeadersForJsonUSER(session, this@BidsListingFragment)

            }
        }
        // A zero initial timeout, one retry and a backoff multiplier of 1.0.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1.0f
        )
        AppController.getInstance().addToRequestQueue(jsonObjReq)
    }

    private fun processProjectsData(response: JSONObject) {
        // Progress is hidden before new items are added, so hideProgress still sees the old list
        // and may show the empty layout; the check below then corrects it.
        hideProgress()
        if (AppConfig.isResponseGoodToProceed_Without_Message(
                response,
                myActivity()
            )
        ) {

            // Each element of data is parsed into a model and appended; a non-object element
            // throws and goes to the handler in the response listener.
            response.optJSONArray("data")?.let {
                (0 until it.length()).map { i -> it.getJSONObject(i) }
                    .map { Quotations_Model.fromJson(it) }
                    .forEach { model ->
                        projectsAdapter?.projects?.add(model)
                    }
                projectsAdapter?.notifyDataSetChanged()
                // Releasing the scroll listener here lets the next scroll to the end request
                // another page.
                scrollListener?.setLoaded()
                if (projectsAdapter?.projects?.size == 0) {
                    requireView().findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                    return
                } else {
                    requireView().findViewById<View>(R.id.empty_layout).visibility = View.GONE
                }
            }
        } else {
            Utils.doNothing(response)
        }
    }

    /**
     * The footer loading row is used only when items already exist, which is also the only case
     * where hideProgress removes it.
     */
    override fun showProgress() {
        if (projectsAdapter?.projects?.isEmpty() == true) {
            requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE
        } else {
            projectsAdapter?.addLoadingView()
        }
    }

    override fun hideProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
        requireView().findViewById<View>(R.id.loader)?.visibility = View.GONE

        // True when the adapter or its list is null as well as when the list is empty; the loading
        // row is then left alone.
        if (projectsAdapter?.projects?.isEmpty() != false) {
            // show empty
            requireView().findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
            return
        } else {
            projectsAdapter?.removeLoadingView()
        }


    }

    /**
     * Starts SharedMainActivity with the given text under the name extra.
     */
    private fun openActivity(detail: String) {
        Utils.startActivity(this, Utils.Intent(myActivity(), SharedMainActivity::class.java)
                .also { intent ->
                    Utils.putIntentExtra(intent, ExtrasTag.name, detail)
                })
    }

    private fun showEmptyMessage() {
        // The lookup guards layouts that have no emptyMessage view.
        if (requireView().findViewById<TextView>(R.id.emptyMessage) != null) {
            requireView().findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.no_open_bids_found)
        }


    }

    /**
     * Called when an activity is finished
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with data from the filter screen is handled; every other result
        // is ignored.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == filterRequestCode) {
            val filtersString = data.getStringExtra("filters")

            filtersString?.let {
                // A malformed filters string makes the JSONObject constructor throw a
                // JSONException.
                requireView().findViewById<FilterButton>(R.id.btn_filter).filters = JSONObject(it)
                // Reloads from page one with no search query, so any stored search is cleared
                // along with the old list.
                loadProjects()
            }

        }
    }

}
