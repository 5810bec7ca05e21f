/*
 * A screen listing reports that are fetched from a paged GET endpoint for the session user,
 * optionally keeping only reports that have an open corrective action. ViewCreated wires the
 * toolbar, adapter, recycler, swipe refresh and search field, then calls initData for the first
 * page. initData either resets or advances currentPageNumber and queues the request. The response
 * goes through processData, which parses, filters and appends to the adapter's shared item list.
 * hideProgress runs on success and on error, hiding both the loader and the refresh spinner.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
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
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.projects_module.MiyamotoUtils
import global.ibuild.modules.projects_module.activities.ReportDetailsActivity
import global.ibuild.modules.projects_module.adapters.v2.ReportsAdapter
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.projects_module.models.Report
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class ReportListingMiyamoto : BaseFragment() {

    /**
     * Its item list is cleared in initData and in the search response, and appended to in
     * processData.
     */
    var adapter: ReportsAdapter? = null

    val session = SessionManager.session()

    /**
     * One-based page counter sent with each request; initData resets it to 1 for a fresh load and
     * increments it otherwise.
     */
    private var currentPageNumber = 1

    /**
     * Stays false when the arguments lack "cas"; processData checks it for each parsed report.
     */
    private var onlyWithCAs = false

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_report_listing, container, false)
    }

    private var scrollListener: RecyclerViewLoadMoreScroll? = null

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(requireView().findViewById(R.id.toolbar), { Navigation.findNavController(view).navigateUp() })
        // When set, only reports with at least one open corrective action are listed
        this.onlyWithCAs = arguments?.getBoolean("cas") ?: onlyWithCAs

        initHomeActionBar(requireView().findViewById(R.id.toolbar), requireView().findViewById(R.id.app_bar_layout))

        // On tap, loads data for report.itemId with progress shown, then opens the details screen.
        // It passes the raw JSON of the phase whose id equals report.phaseId, or null when the
        // checklist or a matching phase is absent, along with the report id.
        adapter = ReportsAdapter(myActivity()) { report ->

            MiyamotoUtils.loadMiyamotoData(myActivity(),
                    report.itemId,
                    this::showProgress,
                    this::hideProgress) { list: CheckList?, model: Projects_Model? ->
                goTo(ReportDetailsActivity::class.java,false,
                mapOf(
                        ExtrasTag.res.name to list?.phases?.find { it.id == report.phaseId }?.raw?.toString(),
                        ExtrasTag.reportId.name to report.id))
                }
        }

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addItemDecoration(MyDividerItemDecoration(myActivity(), DividerItemDecoration.VERTICAL, 0))
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        // The recycler's layout manager must be a LinearLayoutManager, otherwise this cast throws.
        initList(requireView().findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager)

        // A pull calls initData with its defaults: page 1, no query and a cleared list.
        Utils.setOnRefreshListener(requireView().findViewById(R.id.refresh),
                SwipeRefreshLayout.OnRefreshListener { initData() })

        // Each query reloads from page 1 with the text; clearing the field reloads page 1
        // unfiltered.
        requireView().findViewById<SearchField>(R.id.search).setOnQuery {
            initData(false, it)
        }

        requireView().findViewById<SearchField>(R.id.search).setOnEmpty {
            initData(false, null)
        }
        initData()

    }

    private fun initList(layoutManager: LinearLayoutManager) {

        // Kept in a field so that processData can call setLoaded after each batch.
        scrollListener = RecyclerViewLoadMoreScroll(layoutManager)
        scrollListener!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
            }
        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addOnScrollListener(scrollListener!!)
    }

    /**
     * Only an explicit false resets paging, so both null and true advance the page. For example,
     * initData() sends page 1, and two later initData(true) calls send pages 2 and 3.
     */
    fun initData(more: Boolean? = false, searchQuery: String? = null) {
        var userId = session.userId

        if (more == false) {
            currentPageNumber = 1
            // Cleared and redrawn before the request, so stale rows vanish at once.
            adapter?.items?.clear()
            adapter?.notifyDataSetChanged()
        } else
            currentPageNumber++

        val url = "${AppConfig.MIYAMOTO()}/reports/?user_id=$userId"
        requireView().findViewById<View>(R.id.loader)?.visibility = View.VISIBLE
        val stringRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.GET, url, true, searchQuery, true, currentPageNumber, Response.Listener { response: JSONObject ->

            try {

                // For a search, rows already added since the pre-request clear, such as those from
                // an earlier response arriving late, are dropped so that only this result shows.
                if (searchQuery != null) {
                    adapter?.items?.clear()
                    adapter?.notifyDataSetChanged()
                }
                processData(response)
            } catch (ex: Exception) {

                // Parse failures are reported with the URL and the raw response, and the screen
                // keeps running.
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this@ReportListingMiyamoto,
                        url, response)
            }

        }, Response.ErrorListener {

            hideProgress()
        }) {
            override fun getHeaders(): Map<String, String> {
                // Headers are built from the session on each request.
                return AppConfig.getHeadersForJsonUSER(session, this@ReportListingMiyamoto)
            }
        }
        // The arguments are the initial timeout in milliseconds, the retry count and the backoff
        // multiplier, so one retry is allowed.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f)
        AppController.getInstance().addToRequestQueue(stringRequest)
    }

    private fun processData(response: JSONObject) {
        // The loader is hidden before validation, so it also goes away for rejected responses.
        hideProgress()

        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
            // With no "data" array, the method returns before notifying the adapter and before
            // setLoaded.
            val items = response.optJSONArray("data") ?: return

            (0 until items.length()).map { items.getJSONObject(it) }.map { Report.fromJSON(it) }.forEach {
                // A report is kept if any checklist update has any corrective action with status
                // open. A report with two updates, one holding an open action, is kept; one whose
                // actions are all closed, or that has no updates, is dropped.
                if (onlyWithCAs) {
                    if (it.checklistUpdates.any {
                                it.checklistCorrectiveActions.any {
                                    it.status == CorrectiveActionStatus.open
                                }
                            }) {
                        adapter?.items?.add(it)
                    }
                } else {
                    adapter?.items?.add(it)
                }
            }
            adapter?.notifyDataSetChanged()


            // Marks the batch as finished so the scroll listener can trigger the next load.
            scrollListener?.setLoaded()
        } else {
            Utils.doNothing(response);
        }


    }

    override fun hideProgress() {
        super.hideProgress()

        // The view?. calls make these lines do nothing once the fragment's view is gone, for
        // example when a response arrives after leaving the screen.
        view?.findViewById<View>(R.id.loader)?.visibility = View.GONE
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

}
