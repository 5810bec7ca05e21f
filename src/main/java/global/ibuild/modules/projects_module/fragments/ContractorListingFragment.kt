/*
 * Shows a paged, searchable and filterable list of contractors from the businesses endpoint, and
 * sends taps to the profile, quote-request or hire screens. ViewCreated wires the toolbar, the
 * adapter callbacks, pull-to-refresh, the filter button, the "pg_bison_only" checkbox and the
 * search box, then loads the first page. loadProjects either resets or advances currentPageNumber,
 * builds the URL from radius arguments and btn_filter.filters, and queues a
 * ContractorListingRequest. Its listener passes the JSON to processProjectsData, which appends
 * models and re-arms the scroll listener. Filters edited in ContracorFilter come back through
 * onActivityResult and trigger a fresh load.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.filters.ContracorFilter
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.main_files.forms.contractor_hire.ContractorHireActivity
import global.ibuild.modules.main_files.forms.request_quote.RequestQuoteActivity
import global.ibuild.modules.projects_module.adapters.v2.ContractorListingAdapter
import global.ibuild.modules.projects_module.models.Contractor_Model
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity

import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.fragment_contractor_listing.*

import org.json.JSONObject

class ContractorListingFragment : BaseFragment() {
    companion object {
        /**
         * The Bundle is empty, so the "filters" parsing in ViewCreated only takes effect when a
         * caller adds that key.
         */
        fun newInstance(): ContractorListingFragment {
            val fragment = ContractorListingFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    private var projectsAdapter: ContractorListingAdapter? = null
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    private val TAG = javaClass.simpleName
    /**
     * This is a 1-based page index sent with each request: it is reset to 1 on a fresh load and
     * incremented on each load-more.
     */
    private var currentPageNumber = 1
    /**
     * Holds the query of the last fresh load, so that later pages fetched by load-more stay within
     * the same search.
     */
    private var currentSearchQuery: String? = null
    /**
     * Public because ContractorListingRequest reads it to build request headers.
     */
    val session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_contractor_listing, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {


            try {
                // findNavController throws when the view is not hosted by a navigation graph; the
                // catch falls back to the activity's back handling.
                val navController = Navigation.findNavController(view)
                navController.navigateUp()
            } catch (e: Exception) {
                Utils.LogE(TAG, "Error navigating: $e")
                this.myActivity().onBackPressed()
            }
        })


        initHomeActionBar(toolbar, app_bar_layout)

        projectsAdapter = ContractorListingAdapter(myActivity(), object : ContractorListingAdapter.BizListener {


            override fun onActionButton(contractor: Contractor_Model?) {
                // When this returns true, the user goes to the funder ID page instead of the quote
                // form.
                if (Utils.showAddFunderLoanNag(session)) {
                    Utils.startActivity(
                        myActivity(),
                        Utils.Intent(
                            myActivity(),
                            SharedMainActivity::class.java
                        ).putExtra("name", ActivityName.FUNDER_ID_PAGE)
                    )
                } else {
                    session.businessBeingViewedId = contractor?.contractorId
                    session.businessBeingViewedName = contractor?.contractorName
                    val x = Utils.Intent(myActivity(), RequestQuoteActivity::class.java)

                    x.putExtra(
                        ExtrasTag.item_type.name,
                        RequestQuoteActivity.Type.SPECIFIC_CONTRACTOR
                    )
                    x.putExtra(
                        ExtrasTag.requestType.name,
                        RequestQuoteActivity.RequestType.REQUEST_QUOTE
                    )
                    // The id goes under user_id as a string, while onMainClick passes the id's
                    // `val`() under business_id.
                    x.putExtra(ExtrasTag.user_id.name, contractor?.contractorId.toString())
                    x.putExtra(ExtrasTag.user_name.name, contractor?.contractorName)

                    Utils.startActivity(
                        myActivity(),
                        x
                    )

                }

            }

            override fun onMainClick(contractor: Contractor_Model?) {
                session.businessBeingViewedId = contractor?.contractorId
                session.businessBeingViewedName = contractor?.contractorName
                val i = Utils.Intent(myActivity(), ContractorProfileActivity::class.java)
                // The `!!` requires a non-null contractor and id; if either is null, this throws
                // NullPointerException.
                i.putExtra(ExtrasTag.business_id.name, contractor?.contractorId!!.`val`())
                i.putExtra(ExtrasTag.business_name.name, contractor?.contractorName ?: null)
                Utils.startActivity(myActivity(), i)
            }

            override fun hireContractor(contractor: Contractor_Model) {
                val i = Utils.Intent(myActivity(), ContractorHireActivity::class.java)
                i.putExtra(ExtrasTag.business_id.name, contractor.contractorId)
                i.putExtra(ExtrasTag.user_name.name, contractor.contractorName)
                Utils.startActivity(myActivity(), i)
            }

        })


        recycler.adapter = projectsAdapter
        recycler.setHasFixedSize(true)

        // The cast assumes the recycler already has a LinearLayoutManager; any other manager
        // throws ClassCastException.
        initList(recycler.layoutManager as LinearLayoutManager)
        Utils.setOnRefreshListener(refresh,
            SwipeRefreshLayout.OnRefreshListener {

                // Uses the default arguments, so a refresh reloads page 1 with no search query.
                loadProjects()
            })


        // A "filters" JSON argument preloads the filter button. The checkbox is set here, before
        // its listener is attached below, so this does not start an extra load.
        arguments?.let { b ->
            b.getString("filters")?.let {
                val json = JSONObject(it)
                btn_filter.filters = json
                if(json.has("pg_bison_only")){
                    pg_filter.isChecked=true
                }
            }

        }
        btn_filter.setOnClickListener {
            // Current filters are forwarded as the "filters" extra, and the edited set returns
            // through onActivityResult under filterRequestCode.
            goTo(
                ContracorFilter::class.java,
                false,
                LinkedHashMap<String, String>().apply {
                    if (btn_filter.filters != null) {
                        this["filters"] = btn_filter.filters.toString()
                    }
                },
                filterRequestCode
            )
        }
        // Checking the box puts "pg_bison_only"="true" into the existing filter object, or into a
        // new one; unchecking removes the key. Either way page 1 is reloaded with no search query.
        pg_filter.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val json = btn_filter.filters ?: JSONObject()
                json.put("pg_bison_only", "true")
                btn_filter.filters = json

            } else {
                btn_filter.removeFilter("pg_bison_only")
            }
            loadProjects()
        }
        // A query runs a fresh search load, and emptying the box reloads the list without a query.
        search.setOnQuery {
            search(it)
        }
        (search).setOnEmpty {
            loadProjects()
        }

        loadProjects()

    }

    private fun initList(mLayoutManager: LinearLayoutManager) {
        // The scroll listener calls onLoadMore near the end of the list; processProjectsData calls
        // setLoaded to allow the next page.
        scrollListener = RecyclerViewLoadMoreScroll(mLayoutManager)
        scrollListener!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {

                // Reuses the stored query so paging continues the current search. For example,
                // three scrolls after a fresh load request pages 2, 3 and 4.
                loadProjects(true, currentSearchQuery)

            }
        })
        recycler.addOnScrollListener(scrollListener!!)
    }

    fun search(query: String?) {
        loadProjects(searchQuery = query)
    }

    private fun loadProjects(more: Boolean = false, searchQuery: String? = null) {
        // A fresh load stores the query, resets to page 1 and clears the list. The adapter is
        // notified only later, in the response handling.
        if (more == false) {
            currentSearchQuery = searchQuery
            currentPageNumber = 1
            projectsAdapter?.contractors?.clear()
        } else {
            currentPageNumber += 1

        }
        // The URL combines the businesses base URL, radius arguments built with 150000, and the
        // contractor role and shallow parameters. FilterUtils.applyFilters then merges in the
        // current filter JSON.
        val url = FilterUtils.applyFilters(
            "${AppConfig.BUSINESSES_URL()}${Utils.radiusArgs(
                session,
                activity,
                150000
            )}&roles.name=contractor&shallow=true",
            btn_filter.filters
        )

        // After a fresh load has cleared the list, this shows the full-screen loader; on load-more
        // it appends a loading row.
        showProgress()
        // url and searchQuery go both to this class's own fields and to IbuildJsonObjectRequest,
        // along with the page number for paging.
        val myReq = object : ContractorListingRequest(
            this,
            url,
            searchQuery,
            Request.Method.GET,
            url,
            true,
            searchQuery,
            true,
            currentPageNumber,
            Response.Listener { response ->

                Utils.LogI(TAG, "Response: ", response)

                try {
                    // For a fresh search, the list is cleared again and the adapter notified
                    // before new rows arrive, because the earlier clear was not notified.
                    if (searchQuery != null && !more) {
                        projectsAdapter?.contractors?.clear()
                        projectsAdapter?.notifyDataSetChanged()
                    }
                    processProjectsData(response)
                } catch (e: Exception) {

                    // Parse failures are reported and swallowed; by then processProjectsData has
                    // already hidden the progress indicators.
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),

                        this,
                        url,
                        response
                    )
                }


            }, Response.ErrorListener { error ->

                hideProgress()


            }) {


        }


        // The DefaultRetryPolicy arguments are the initial timeout in ms (0), the maximum retries
        // (1) and the backoff multiplier (1).
        myReq.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1.0.toFloat()
        )

        AppController.getInstance().addToRequestQueue(myReq)

    }

    private fun processProjectsData(response: JSONObject) {
        hideProgress()


        // Rows are appended, and setLoaded is called, only when the response passes this check;
        // otherwise the response is handed to doNothing.
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
            response.optJSONArray("data")?.let {
                // Turns the JSONArray into JSONObjects. An empty array adds no rows, but the
                // adapter is still notified and paging re-armed.
                val list = (0 until it.length()).map { i -> it.getJSONObject(i) }

                for (adata in (list.map { Contractor_Model.fromJson(it) })) {
                    projectsAdapter?.contractors?.add(adata)
                }

                projectsAdapter?.notifyDataSetChanged()
                scrollListener?.setLoaded()
            }


        } else {
            Utils.doNothing(response)

        }
    }

    override fun showProgress() {
        // An empty list shows the full-screen loader; otherwise a loading row is appended at the
        // bottom of the list.
        if (projectsAdapter?.contractors?.isEmpty() == true) {
            loader?.let { it.visibility = View.VISIBLE }
        } else {
            projectsAdapter?.addLoadingView()
        }
    }

    override fun hideProgress() {
        // The synthetic refresh view is null once the fragment's view is gone, so a late response
        // skips the UI updates.
        if (refresh != null) {
            refresh.isRefreshing = false
            loader.visibility = View.GONE
            // The loading row is removed only when rows exist, matching showProgress, which adds
            // it only in that case.
            if (projectsAdapter?.contractors?.isNotEmpty() == true) {
                projectsAdapter?.removeLoadingView()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only results from the filter screen are handled: the returned JSON replaces the
            // current filters and starts a fresh load.
            if (requestCode == filterRequestCode) {
                data.getStringExtra("filters")?.let {
                    btn_filter.filters = JSONObject(it)
                    loadProjects()
                }
            }
        }

    }
}
