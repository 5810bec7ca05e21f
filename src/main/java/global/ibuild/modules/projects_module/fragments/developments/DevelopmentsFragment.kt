/*
 * Fetches the user's developments from the server and shows them in two tabs, a list and a map.
 * The request URL is built from the session's user type, the load type taken from the fragment
 * arguments, and the filters stored on the search view. A successful response is parsed into
 * Development objects and pushed to both child fragments. The filter screen's result replaces the
 * stored filters and triggers a new load. A refresh in the listing tab also re-runs the same load.
 */
package global.ibuild.modules.projects_module.fragments.developments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.filters.DevelopmentFilter
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.projects_module.interfaces.MultiRefreshListener
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.ViewPagerListener
import global.ibuild.modules.shared_files.ViewPagerListenerWrapper
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_developments.view.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Developments module entry fragment.
 * Displays developments in tabbed layout: Listing, Map.
 */
class DevelopmentsFragment : BaseFragment() {

    /**
     * Chosen through the fragment arguments; ONGOING adds an ongoing=true query parameter to the
     * request, while ALL adds nothing.
     */
    enum class LoadType {
        ALL, ONGOING
    }

    var session = SessionManager.session()
    private val TAG = javaClass.simpleName
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var listingFragment: DevelopmentsListingFragment
    private lateinit var mapFragment: DevelopmentsMapFragment
    private lateinit var loadType: LoadType

    /**
     * Handed to the listing tab, so a refresh there re-runs the whole request and updates the map
     * tab as well.
     */
    private val refreshListener = object : MultiRefreshListener {
        override fun onRefresh() {
            loadData()
        }
    }

    override fun CreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_developments, parent, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // getting data
        val params = arguments
        // A missing argument, or one that is not a LoadType, falls back to ALL; this must be set
        // before loadData reads the lateinit field.
        loadType = params?.getSerializable(ExtrasTag.loadType.name) as? LoadType ?: LoadType.ALL

        // header
        requireView().toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(requireView().toolbar, View.OnClickListener { Navigation.findNavController(view).navigateUp() })
        initHomeActionBar(requireView().toolbar, requireView().app_bar_layout)

        // initViews must run first, because processData writes to listingFragment and mapFragment,
        // which are lateinit and assigned only in initViews.
        initViews()
        loadData()

        // The button wiring is deferred with post to a later pass of the main thread.
        requireView().search.post {
            requireView().search.btnFilter.setOnClickListener {
                val extras = LinkedHashMap<String, String>()
                // The current filters travel to the filter screen as a JSON string; its answer
                // comes back in onActivityResult under filterRequestCode.
                if (requireView().search.filters != null) extras["filters"] = requireView().search.filters.toString()
                goTo(DevelopmentFilter::class.java, false, extras, filterRequestCode)
            }
        }
    }

    private fun initViews() {
        // Developments tabs: Item 1 = Listing, Item 2 = Map
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity()).apply {
            listingFragment = DevelopmentsListingFragment.newInstance(refreshListener)
            mapFragment = DevelopmentsMapFragment()
            addFrag(listingFragment, getString(R.string.list))
            addFrag(mapFragment, getString(R.string.map))
        }
        requireView().viewpager.adapter = pagerAdapter
        requireView().tabLayout.setupWithViewPager(requireView().viewpager)

        requireView().viewpager.addOnPageChangeListener(ViewPagerListenerWrapper(myActivity(), object : ViewPagerListener {
            override fun onPageSelected(position: Int) {
                // With two tabs, size - 1 is index 1, the map tab; selecting it collapses the app
                // bar with animation.
                if (position == pagerAdapter.size - 1) {
                    requireView().app_bar_layout.setExpanded(false, true)
                }
            }
        }))
    }

    private fun loadData() {
        val myId = session.user.uuid

        val endpoint: String
        // Developer staff are queried by their own user id, and everyone else by the logged-in
        // business id. For example, staff with ONGOING get
        // DEVELOPMENTS_URL()?user_id=<id>&shallow=true&ongoing=true before filters are applied.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.developer_staff) {
            endpoint = AppConfig.DEVELOPMENTS_URL() + "?user_id=" + myId + "&shallow=true"
        } else {
            endpoint = AppConfig.DEVELOPMENTS_URL() + "?shallow=true&business_id=" + session.businessLoggedInId
        }

        var mUrl = endpoint
        // The base URL already carries a query string, so further parameters are appended with &.
        if (loadType == LoadType.ONGOING) {
            mUrl += "&ongoing=true"
        }

        // apply filters
        mUrl = FilterUtils.applyFilters(mUrl, requireView().search.filters)

        val developmentsRequest = object : IbuildJsonObjectRequest(Request.Method.GET, mUrl, Response.Listener { response ->
            Utils.LogI(TAG, "Response: $response")
            // Exceptions thrown while parsing are reported to ExceptionHandler and the app carries
            // on; the tabs keep whatever they showed before.
            try {
                processData(response)
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@DevelopmentsFragment, mUrl, response)
            }
        }, Response.ErrorListener { error ->
            ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this@DevelopmentsFragment, mUrl, error)
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        // Sets an initial timeout of 0 ms, one retry and a backoff multiplier of 1.0.
        developmentsRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(developmentsRequest)
    }

    private fun processData(response: JSONObject) {
        // If this check fails, only the listing tab changes, to its empty state.
        val responseGoodToProceed_without_message = AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())

        if (responseGoodToProceed_without_message) {
            try {
                // A missing data key throws and lands in the catch below. A value that is not an
                // array becomes null through as?, giving an empty list.
                val data = response["data"] as? JSONArray
                val developments = data?.let {
                    (0 until it.length()).map { index ->
                        val item = it.getJSONObject(index)
                        Development.fromJson(item)
                    }
                } ?: listOf()

                // For an empty result the listing shows its empty state, while the map is still
                // handed the empty list.
                if (developments.isEmpty()) {
                    listingFragment.showEmptyState()
                    mapFragment.setData(developments)
                } else {
                    listingFragment.setData(developments)
                    mapFragment.setData(developments)
                }
            } catch (e: Exception) {
                // On a parse failure the map tab is not updated; only the listing switches to its
                // empty state.
                ExceptionHandler.handleAndContinue(e, response)
                listingFragment.showEmptyState()
            }
        } else {
            listingFragment.showEmptyState()
        }
    }

    // processing result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for this fragment's filter request code, carrying an intent, goes
        // further.
        if (resultCode != Activity.RESULT_OK || requestCode != filterRequestCode || data == null) return

        val filters = data.getStringExtra("filters")
        if (filters != null) {
            // The filter string is parsed into a JSONObject and stored on the search view, where
            // loadData reads it when building the next URL.
            requireView().search.filters = JSONObject(filters)
            loadData()
        }
    }
}
