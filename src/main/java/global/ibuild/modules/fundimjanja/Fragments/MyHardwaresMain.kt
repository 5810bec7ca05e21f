/*
 * Hosts a toolbar and a tabbed pager with two pages, the MyHardwares list and the MyHardwaresMap
 * map, both created fresh in initFragments. loadData fetches the current user's hardware from the
 * supplier module through the Volley queue. It hands the same "data" JSON array string to each
 * page's initData. The first load in ViewCreated shows a progress indicator, while reloads from
 * onResume or the list page's swipe (through refreshListener) run without it. initFragments must
 * run before loadData, or the page references are still null and the response is dropped.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import global.ibuild.libraries.IbuildJsonObjectRequest

import kotlinx.android.synthetic.main.fragment_my_hardwares_main.*

class MyHardwaresMain : BaseFragment() {
    // Set in initFragments and replaced each time the view is created; responses go only to the
    // current pages.
    private var myHardwares : MyHardwares? = null
    private var hardwaresMap : MyHardwaresMap? = null
    var pagerAdapter: PagerAdapter? = null
    val session:SessionManager = SessionManager.session()
    // Read once when the fragment is constructed; its UUID forms the query string of every
    // request.
    private val mUser:UserModel = session.getUser()

    // Given to the list page, so both its swipe and its onResume end in a silent reload of both
    // pages.
    private val refreshListener = object: MyHardwares.MultiRefreshListener {
        override fun onRefresh() {
            loadData(true)
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_hardwares_main, container, false)
    }


    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener { Navigation.findNavController(view).navigateUp() })
        initHomeActionBar(toolbar)

        initFragments()
        loadData()
    }

    private fun initFragments() {
        myHardwares = MyHardwares.newInstance(null, refreshListener)
        hardwaresMap = MyHardwaresMap.newInstance(null)

        pagerAdapter = PagerAdapter(childFragmentManager, myActivity() as Context)

        // Tab order follows the order of adding: list first, then map.
        pagerAdapter?.addFrag(myHardwares as Fragment, getString(R.string.list))
        pagerAdapter?.addFrag(hardwaresMap as Fragment, getString(R.string.map))
        viewpager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewpager)
    }

    // The progress indicator is shown only when refresh is exactly false. loadData() shows it,
    // while loadData(true) and loadData(null) do not. Both the success path and the error path
    // call hideProgress either way.
    private fun loadData(refresh:Boolean? = false) {
        val url = AppConfig.SUPPLIER_MODULE() + "/hardware?user_id=" + mUser.UUID
        if (refresh == false) showProgress()

        val jRequest = object : IbuildJsonObjectRequest(Request.Method.GET, url, true, null, false, 1, Response.Listener { response ->
            Utils.LogI("RESPONSE", "Response: ", response)
            // A missing "data" array or a JSONException from either page's initData is passed to
            // ExceptionHandler along with the url and raw response. Then execution continues to
            // hideProgress.
            try {
                val jarr = Utils.getJSONArray(response, "data")
                myHardwares?.initData(jarr.toString())
                hardwaresMap?.initData(jarr.toString())
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@MyHardwaresMain, url, response)
            }

            hideProgress()
        }, Response.ErrorListener {
            hideProgress()
        }) {
            // Headers are rebuilt from the session for each request, and the cast requires the
            // fragment to still have its activity.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity() as Activity)
            }
        }

        // Volley's policy arguments are the initial timeout in milliseconds, the maximum number of
        // retries and the backoff multiplier.
        jRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(jRequest)
    }

    // Every resume triggers another silent reload, including the first resume after ViewCreated
    // has already started a load.
    override fun onResume() {
        super.onResume()
        loadData(true)
    }
}
