/*
 * Shows damage assessments in a two-tab pager, a list tab and a map tab, and fetches the signed-in
 * user's assessments from the server. Once the view exists it builds the pager and schedules the
 * first load. The reply is parsed and handed to both child fragments, or the list tab is told to
 * show its empty state. A swipe in the list child comes back through refreshListener and reruns
 * loadData. The filter button opens AssessmentFilter, and a returned filters string is stored on
 * the search field; each load adds the search field's current filters to the URL.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.filters.AssessmentFilter
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.projects_module.interfaces.MultiRefreshListener
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.ViewPagerListener
import global.ibuild.modules.shared_files.ViewPagerListenerWrapper
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class DamageAssessmentsFragment : BaseFragment() {
    private lateinit var assessmentsListingFragment: DamageAssessmentsListingFragment
    private lateinit var assessmentsMapFragment: DamageAssessmentsMapFragment
    private lateinit var pagerAdapter: PagerAdapter
    /**
     * Supplies the user UUID for the query string and the session for the request headers.
     */
    var session: SessionManager = SessionManager.session()
    private val TAG = javaClass.simpleName

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_miyamoto_assessment, container, false)

    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(
            requireView().findViewById<Toolbar>(R.id.toolbar),
            View.OnClickListener { Navigation.findNavController(view).navigateUp() })
        initHomeActionBar(requireView().findViewById(R.id.toolbar), requireView().findViewById(R.id.app_bar_layout))
        initViews()
        // The first load waits 800 ms. The view check skips it if the view is gone by then,
        // because loadData calls requireView, which throws when there is no view.
        Handler().postDelayed({ if (this.view != null) loadData() }, 800)
        // The click listener is attached inside a Runnable posted to the search field, so it is
        // set when that Runnable runs rather than right away.
        requireView().findViewById<SearchField>(R.id.search)
            .post(Runnable { requireView().findViewById<SearchField>(R.id.search).btnFilter.setOnClickListener {
                val params: MutableMap<String, String> = LinkedHashMap()
                // Existing filters are passed to the filter screen only when the search field has
                // some. filterRequestCode lets onActivityResult recognise the reply.
                if (requireView().findViewById<SearchField>(R.id.search).filters != null) params["filters"] =
                    requireView().findViewById<SearchField>(R.id.search).filters.toString()
                goTo(
                    AssessmentFilter::class.java,
                    false,
                    params,
                    filterRequestCode
                )
            } })
    }


    private fun initViews() {
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity())
        // The listing child gets this fragment's refreshListener, so its swipe-to-refresh reloads
        // through loadData here.
        this.assessmentsListingFragment = DamageAssessmentsListingFragment.newInstance(refreshListener)
        assessmentsMapFragment = DamageAssessmentsMapFragment()
        pagerAdapter!!.addFrag(assessmentsListingFragment!!, getString(R.string.list))
        pagerAdapter!!.addFrag(assessmentsMapFragment!!, getString(R.string.map))

        val viewPager = requireView().findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = pagerAdapter
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewpager))

        viewPager.addOnPageChangeListener(
            ViewPagerListenerWrapper(
                myActivity(), object : ViewPagerListener {
                    override fun onPageSelected(position: Int) {
                        // The map fragment is added last, so selecting the last page collapses the
                        // app bar with animation. Other pages leave the app bar as it is.
                        if (position == pagerAdapter!!.size - 1) {
                            requireView().findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(
                                false,
                                true
                            )
                        }
                    }
                })
        )
    }


    private val refreshListener = object : MultiRefreshListener {
        override fun onRefresh() {
            loadData()
        }

    }

    private fun loadData() {
        // The URL is the assessments endpoint plus "?uuid=" and the user's UUID. FilterUtils then
        // adds the search field's filters to it.
        val uuidQuery = "?uuid=" + session.getUser().getUUID()
        var url = AppConfig.GET_DAMAGE_ASSESSMENTS() + uuidQuery
        url = FilterUtils.applyFilters(url, requireView().findViewById<SearchField>(R.id.search).getFilters())
        val request = object :
            IbuildJsonObjectRequest(
                Request.Method.GET, url,
                { response ->
                    Utils.LogI(TAG, "Response: $response")
                    // Parsing errors, including a missing "data" or "assessments" key, are passed
                    // to ExceptionHandler together with the URL and the response. Network errors
                    // go through the same handler, with the error as the payload.
                    try {
                        processData(response)
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(
                            e,
                            AppController.getAppContext(),
                            this@DamageAssessmentsFragment,
                            url,
                            response
                        );
                    }
                },
                { error: VolleyError? ->
                    ExceptionHandler.handleAndContinue(
                        error,
                        AppController.getAppContext(),
                        this@DamageAssessmentsFragment,
                        url,
                        error
                    );
                }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        // DefaultRetryPolicy takes the initial timeout in milliseconds, the maximum number of
        // retries and the backoff multiplier, here 0, 1 and 1f.
        request.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Reads response.data.assessments only when AppConfig accepts the response. An empty or null
     * list, or a rejected response, updates only the list tab's empty state and leaves the map as
     * it was.
     */
    private fun processData(response: JSONObject) {
        val flag: Boolean =
            AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())
        if (flag) {
            val assessments: List<DamageAssessment>? =
                DamageAssessment.fromJsonArray(response.getJSONObject("data").getJSONArray("assessments"))
            if (assessments.isNullOrEmpty())
                assessmentsListingFragment!!.showEmptyState()
            else {
                assessmentsListingFragment!!.setData(assessments!!)
                assessmentsMapFragment!!.setData(assessments!!)
            }
        }
        else{
            assessmentsListingFragment!!.showEmptyState()
        }

    }

    /**
     * Only an OK result for filterRequestCode that carries a "filters" string is applied. That
     * string is parsed as a JSON object, stored on the search field, and a new load starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == filterRequestCode && data != null && data.getStringExtra(
                "filters"
            ) != null) {
            requireView().findViewById<SearchField>(R.id.search).setFilters(JSONObject(data.getStringExtra("filters")))
            loadData()
        }
    }
}
