/*
 * Lists the current user's projects filtered by is_miyamoto in two tabs that share one download: a
 * list page and a map page held by a PagerAdapter. Each onResume builds the query URL, adds the
 * search field's filters and sends a Volley request. The "data" array of the reply goes, as a
 * string, to both pages. The list page's refresh listener reloads without the progress overlay,
 * and the filter button opens ProjectFilter, whose result replaces the search field's filters and
 * reloads.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.tabs.TabLayout
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.main_files.filters.ProjectFilter
import global.ibuild.modules.projects_module.interfaces.MultiRefreshListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONArray
import org.json.JSONObject

class MiyamotoProjectsFragment : BaseFragment() {
    var pagerAdapter: PagerAdapter? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_miyamoto_projects, container, false)
    }

    /**
     * Read once when the fragment object is built, so mUser is the user logged in at that moment,
     * not at each load.
     */
    val session = SessionManager.session()
    private val mUser: UserModel = session.user
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(getString(R.string.assigned_homes))

        Utils.setNavigationOnClickListener(requireView().findViewById(R.id.toolbar), object : View.OnClickListener {
            override fun onClick(v: View) {
                Navigation.findNavController(view).navigateUp()
            }

        })

        initHomeActionBar(requireView().findViewById(R.id.toolbar))
        initFragments()

        // The click listener is set inside post, on a later pass of the view's message queue
        // rather than during view creation.
        requireView().findViewById<SearchField>(R.id.search).post {
            requireView().findViewById<SearchField>(R.id.search).btnFilter.setOnClickListener {
                // The current filters go to ProjectFilter as a JSON string under "filters", only
                // when the field has any; the answer comes back to onActivityResult under
                // filterRequestCode.
                goTo(ProjectFilter::class.java, false, object : LinkedHashMap<String, String?>() {
                    init {
                        if (requireView().findViewById<SearchField>(R.id.search).filters != null)
                            put("filters", requireView().findViewById<SearchField>(R.id.search).filters.toString())
                    }
                }, filterRequestCode)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so the projects are fetched again, with the progress overlay, every
        // time the fragment returns to the front.
        loadData(false)
    }

    private var projectListingMiyamoto: ProjectListingMiyamoto? = null
    private var projectsListingMap: ProjectsListingMap? = null
    private fun initFragments() {
        // refreshListener is initialized with the fragment object, before ViewCreated runs, so the
        // list page receives a non-null listener.
        projectListingMiyamoto = ProjectListingMiyamoto.newInstance(null, refreshListener)
        projectsListingMap = ProjectsListingMap.newInstance(null)
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity() as Context)
        pagerAdapter?.addFrag(projectListingMiyamoto!!, getString(R.string.list))
        pagerAdapter?.addFrag(projectsListingMap!!, getString(R.string.map))

        requireView().findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter

        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpager))
    }


    /**
     * Only an explicit false shows the overlay: true (the list page's refresh) and null both skip
     * showProgress, while hideProgress runs on every reply.
     */
    private fun loadData(refresh: Boolean? = false) {
        // For a user uuid u, the base query is PROJECTS_URL + "/?user_id=u&is_miyamoto=true";
        // FilterUtils.applyFilters then adds the search field's filters to it.
        var url = (AppConfig.PROJECTS_URL()
                + "/?user_id=" + mUser.uuid + "&is_miyamoto=true")
        if (refresh == false)
            showProgress()
        url = FilterUtils.applyFilters(url, requireView().findViewById<SearchField>(R.id.search).filters)
        val jsonObjReq: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
                Request.Method.GET,
                url,
                true,
                null,
                false,
                1,
                Response.Listener { `object` ->
                    Utils.LogI("RESPONSE", "Response: ", `object`)
                    try {
                        // Both pages get the same array serialized to its own string; if reading
                        // or handing it over throws, ExceptionHandler records it with the URL and
                        // reply, and the progress is still hidden.
                        val jsonArray: JSONArray = Utils.getJSONArray(`object`, "data")
                        projectListingMiyamoto?.initData(jsonArray.toString())
                        projectsListingMap?.initData(jsonArray.toString())
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@MiyamotoProjectsFragment, url, `object`)
                    }
                    hideProgress()
                },
                Response.ErrorListener { e ->
                    hideProgress()
                }) {

            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity() as Activity)
            }
        }
        // Initial timeout of 0 ms with Volley's default retry count and backoff multiplier.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(jsonObjReq)
    }

    private val refreshListener = object : MultiRefreshListener {
        override fun onRefresh() {
            loadData(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the filter screen counts; a cancelled filter screen, or
        // one without a "filters" string, leaves the current filters and list as they are.
        if (resultCode == Activity.RESULT_OK && requestCode == filterRequestCode) {
            if (data != null) {
                val jsonStr = data.getStringExtra("filters")
                if (jsonStr != null) {
                    // The returned string is parsed before the reload, so the new filters are
                    // already on the search field when loadData builds the URL.
                    requireView().findViewById<SearchField>(R.id.search).filters = JSONObject(jsonStr)
                    loadData()
                }
            }
        }
    }

}
