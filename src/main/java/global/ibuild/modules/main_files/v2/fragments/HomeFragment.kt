/*
 * Builds a home screen that depends on the logged-in user type from the session: a row of count
 * tiles, a list of action buttons and an optional promotional banner. ViewCreated sets up both
 * recyclers first and fills the action list straight away. It then sends one batched stats request
 * and one promotions request through the shared Volley queue. The stats batch is a JSON array of
 * URLs, and the response handler reads the results by the same positions. It turns the leading
 * results into tiles and stores the trailing reference data (wallet, sections, services, lenders,
 * skills) in the session, starting at an offset set per role. The loadingStats flag is checked by
 * both callers of initStats, ViewCreated and onActivityResult, so a new batch is not sent while
 * one is pending. Tapping the banner asks the server for the promotion's target link and opens it
 * either through an external ACTION_VIEW intent or in PromotionsWebViewActivity.
 */
package global.ibuild.modules.main_files.v2.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.libraries.enums.JobStatus
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.libraries.enums.QuotationStatus
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.v2.PromotionsWebViewActivity
import global.ibuild.modules.main_files.v2.adapters.NavItemAdapter
import global.ibuild.modules.main_files.v2.models.NavItem
import global.ibuild.modules.projects_module.fragments.BidsListingFragment
import global.ibuild.modules.projects_module.fragments.ProjectListingFragment
import global.ibuild.modules.projects_module.fragments.developments.DevelopmentsFragment
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.fragment_home.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Overrides the CreateView and ViewCreated hooks of IbuildFragment. Views are reached through
 * Kotlin synthetic properties generated from fragment_home, so code that touches them must run
 * while the view exists. That is why the network callbacks check fragment state or use safe calls
 * before touching views.
 */
class HomeFragment : IbuildFragment() {

    private val TAG = this.javaClass.simpleName
    /**
     * True from the moment a stats batch is queued until its response or error arrives. While it
     * is true, ViewCreated and onActivityResult do not send another batch. Any response clears it,
     * whether or not it parses.
     */
    private var loadingStats = false
    var navAdapter: NavItemAdapter? = null
    private var statsAdapter: NavItemAdapter? = null
    /**
     * Read once when the fragment is constructed. Every method reads the user type, ids and cached
     * reference data through this one reference, and the stats handler writes its results back
     * into it.
     */
    val session = SessionManager.session()

    /**
     * One listener instance is handed to both adapters, so taps on stat tiles and on action
     * buttons go through the same NavListener.
     */
    private val navListener: (NavItem) -> Unit = NavListener(this)

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    override fun CreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View = inflater.inflate(
            R.layout.fragment_home,
                container,
                false
        )

    override fun ViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The adapters must exist before initNavButtons and the stats response write into them.
        // Both of those go through nullable adapter references and would silently do nothing
        // otherwise.
        initRecyclers()
        initNavButtons()
        // When a batch from an earlier view is still pending, no new one is sent. That response
        // fills the retained statsAdapter, which the new statsRecycler is already showing.
        if (!loadingStats) initStats()
        initPromotions()
    }

    private fun initRecyclers() {
        // Recreated on every view creation, so initNavButtons' addAll starts from an empty list
        // and does not duplicate buttons after the view is rebuilt.
        navAdapter = NavItemAdapter(myActivity(), NavItemAdapter.NavType.normal, navListener)
        // Created only once per fragment instance. Tiles loaded for an earlier view survive view
        // recreation, and an in-flight stats response still lands in the adapter currently on
        // screen.
        if (statsAdapter == null) statsAdapter =
            NavItemAdapter(myActivity(), NavItemAdapter.NavType.stat, navListener)

        statsRecycler.setHasFixedSize(false)
        // Four columns. Each role branch in the stats handler adds exactly four tiles, so the
        // tiles fill one row.
        statsRecycler.layoutManager = GridLayoutManager(myActivity(), 4)
        statsRecycler.addItemDecoration(SpacesItemDecoration(K.dpToPx(4, myActivity())))
        statsRecycler.adapter = statsAdapter

        navRecycler.setHasFixedSize(false)
        navRecycler.layoutManager = LinearLayoutManager(myActivity())
        navRecycler.adapter = navAdapter
    }

    private fun initPromotions() {
        promotion_image.setInitialScale(1)
        promotion_image.webChromeClient = WebChromeClient()
        // Configures the banner WebView. The banner content is an HTML string passed to loadData.
        // JavaScript, overview mode and wide viewport are enabled so the page is laid out at its
        // full width and scaled to fit the view.
        promotion_image.settings.allowFileAccess = true
        promotion_image.settings.pluginState = WebSettings.PluginState.ON
        promotion_image.settings.pluginState = WebSettings.PluginState.ON_DEMAND
        promotion_image.webViewClient = WebViewClient()
        promotion_image.settings.javaScriptEnabled = true
        promotion_image.settings.loadWithOverviewMode = true
        promotion_image.settings.useWideViewPort = true

        // Hiding the layout only removes the banner from view. The click handler on
        // promotion_image_btn and the loaded content stay in place.
        close_promotion.setOnClickListener(object : IbuildClickListener(myActivity()) {
            override fun Click(v: View) { promotion_layout.visibility = View.GONE }
        })

        val url = AppConfig.ADVERT_URL()
        // Both the request and the listener hold a reference to this fragment. The listener runs
        // on the main thread, as Volley delivers responses there, so it may touch views directly.
        val jsonObjReq = PromotionRequest(this, url, Request.Method.GET, url, Response.Listener<String> { response ->
            if (isFragmentParticipating()) {
                try {
                    // The promotions endpoint is expected to return a top-level array. A non-array
                    // body throws JSONException, which the catch below reports.
                    val res = JSONArray(response)
                    val userType = session.userTypeCurrentlyLoggedIn

                    // each user type has its own slot in the promotions response
                    val jObj = (when (userType) {
                        AppConfig.contractor -> Utils.getJSONObject(res, 0)
                        AppConfig.architect,
                        AppConfig.engineer -> Utils.getJSONObject(res, 1)
                        AppConfig.customer -> Utils.getJSONObject(res, 2)
                        AppConfig.worker -> Utils.getJSONObject(res, 3)
                        AppConfig.supplier -> Utils.getJSONObject(res, 4)
                        else -> Utils.getJSONObject(res, 5)
                    } ?: return@Listener)["data"] as JSONArray? ?: return@Listener

                    // JSONArray.isNull is true both for a JSON null and for an index with no
                    // value. An empty array returns here, before random() is called on the empty
                    // range 0 until 0, which would throw.
                    if (jObj.isNull(0)) return@Listener
                    // Picks one promotion uniformly at random. For example, with 3 entries the
                    // range is 0..2, so each view creation may show a different banner.
                    val position = (0 until jObj.length()).random()
                    val obj = Utils.getJSONObject(jObj, position) ?: return@Listener
                    // Parsed before the banner is made visible, so an entry without an id leaves
                    // the layout hidden and goes to the catch.
                    val adID = obj.getLong("id")
                    promotion_layout.visibility = View.VISIBLE

                    // The image URL joins the image host, the entry's thumb_url and an app query
                    // parameter. The img tag's 100% width makes the image span the WebView.
                    val imageUrl = AppConfig.IMAGE_URL() + obj.getString("thumb_url") + "?app=" + AppConfig.getApp()
                    val data = "<html><body><img src='$imageUrl' width='100%'/></body></html>"
                    promotion_image.loadData(data, "text/html", "UTF-8")
                    // Safe call, because this button reference may be null. The captured adID is
                    // the entry chosen above, so every click on this view reports that one
                    // promotion.
                    promotion_image_btn?.setOnClickListener {
                        openPromotion(adID)
                    }

                } catch (e: Exception) {
                    // Parse and view errors are handed to ExceptionHandler together with the
                    // activity and fragment. Network errors take the separate toast path in the
                    // error listener.
                    ExceptionHandler.handle(e, activity, this)
                }
            }
        }, Response.ErrorListener { error -> Utils.toastException(context, error) })

        // Volley's DefaultRetryPolicy takes an initial timeout in milliseconds, a retry count and
        // a backoff multiplier. This one allows a single retry, and with a multiplier of 1 the
        // retry keeps the same timeout.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f
        )

        // Queued under the "advert_promotion" tag in the app-wide queue held by AppController.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "advert_promotion")
    }

    /**
     * Fills the action list for the current user type. An unrecognised type yields an empty list,
     * leaving navRecycler blank. Items carry either an R.id destination or a plain number (1002 to
     * 1006) in the same constructor slot, and NavListener receives them all through navListener.
     */
    private fun initNavButtons() {
        val items: MutableList<NavItem> =
            when (session.userTypeCurrentlyLoggedIn) {
                AppConfig.contractor -> {
                    // The safe call makes this expression null when the user has no country. Null
                    // does not match true, so those users get the full three-item contractor list,
                    // not the single tenders item.
                    when (session.userCountry?.isMonopolyFunder()) {
                        true -> mutableListOf(
                            NavItem(
                                getString(R.string.browse_open_tenders),
                                R.drawable.ic_search_job,
                                null,
                                R.id.viewTenders
                            )
                        )
                        else -> mutableListOf(
                            NavItem(
                                getString(R.string.browse_open_tenders),
                                R.drawable.ic_search_job,
                                null,
                                R.id.viewTenders
                            ),
                            NavItem(
                                getString(R.string.create_job),
                                R.drawable.ic_search_job,
                                null,
                                1004
                            ),
                            NavItem(
                                getString(R.string.order_materials),
                                R.drawable.ic_supplies_large,
                                null,
                                R.id.zuriTradersMainForm
                            ),
                        )
                    }
                }
                AppConfig.architect,
                AppConfig.engineer -> mutableListOf(
                    NavItem(
                        getString(R.string.create_new_project_),
                        R.drawable.ic_project_pro,
                        null,
                        1003
                    ),
                    NavItem(
                        getString(R.string.demolition_assessment),
                        R.drawable.ic_demolition_assessments,
                        null,
                        1006
                    ),
                    NavItem(
                        getString(R.string.submit_report),
                        R.drawable.ic_report_active,
                        null,
                        1005
                    ),
                )
                AppConfig.customer -> mutableListOf(
                    NavItem(
                        getString(R.string.create_new_project_),
                        R.drawable.ic_project_large,
                        null,
                        1003
                    ),
                    NavItem(
                        getString(R.string.browse_contractos),
                        R.drawable.ic_browse_contractor,
                        null,
                        R.id.browseContractors
                    ),
                    NavItem(
                        getString(R.string.order_materials),
                        R.drawable.ic_supplies_large,
                        null,
                        R.id.zuriTradersMainForm
                    ),
                )
                AppConfig.worker -> mutableListOf(
                    NavItem(
                        getString(R.string.browse_open_jobs),
                        R.drawable.ic_search_job,
                        null,
                        R.id.viewJobsMain
                    ),
                    NavItem(
                        getString(R.string.order_materials),
                        R.drawable.ic_supplies_large,
                        null,
                        R.id.zuriTradersMainForm
                    ),
                    NavItem(
                        getString(R.string.vr_training),
                        R.drawable.ic_vr,
                        null,
                        R.id.vrTraining,
                        null,
                        true,
                        "ymca"
                    ),
                )
                AppConfig.supplier -> mutableListOf(
                    NavItem(
                        getString(R.string.register_hardware),
                        R.drawable.ic_hardware_large,
                        null,
                        1002
                    ),
                    NavItem(
                        getString(R.string.update_products),
                        R.drawable.ic_products_large,
                        null,
                        R.id.viewMyHardwares
                    ),
                    NavItem(
                        getString(R.string.order_materials),
                        R.drawable.ic_supplies_large,
                        null,
                        R.id.zuriTradersMainForm
                    ),
                )
                AppConfig.foreman -> mutableListOf(
                    NavItem(
                        getString(R.string.hire_workers),
                        R.drawable.ic_search_job,
                        null,
                        R.id.viewAllWorkers
                    ),
                    NavItem(
                        getString(R.string.manage_timesheets),
                        R.drawable.ic_search_job,
                        null,
                        R.id.viewJobsMain
                    ),
                )
                AppConfig.developer,
                AppConfig.developer_staff,
                AppConfig.developer_administrator -> mutableListOf(
                    NavItem(
                        getString(R.string.submit_report),
                        R.drawable.ic_report_active,
                        null,
                        1005
                    ),
                    NavItem(
                        getString(R.string.browse_contractos),
                        R.drawable.ic_browse_contractor,
                        null,
                        R.id.browseContractors
                    ),
                    NavItem(
                        getString(R.string.order_materials),
                        R.drawable.ic_supplies_large,
                        null,
                        R.id.zuriTradersMainForm
                    ),
                )
                else -> mutableListOf<NavItem>()
        }

        // navAdapter was just recreated by initRecyclers, so addAll adds to an empty list. If
        // navAdapter or its list is null, the buttons are silently not shown.
        navAdapter?.navItems?.addAll(items)
        navAdapter?.notifyDataSetChanged()
    }

    /**
     * Sends one batched request holding several API calls and turns its results into the stat
     * tiles and session caches. The URL order in each branch is a contract with the response
     * handler below: the handler reads results by index, so adding, removing or reordering a URL
     * here requires the matching indices and offsets there to change too.
     */
    private fun initStats() {
        Utils.LogI(TAG, "Start initStats")
        val uid = session.userId
        val bid = session.businessLoggedInId
        val cid = session.userCountryId
        val country = ClientCountry.get(cid)
        var sectionsAndServicesSupported = false

        // For the contractor branch, the indices are involved projects 0, quotations 1, jobs 2,
        // job applications 3, business wallet 4, piecework units 5, personal wallet 6, then
        // sections 7, services 8, lenders 9, skills 10 and skill levels 11. The handler sets
        // offset to 6 to match.
        val jsonArray: JSONArray = when(session.userTypeCurrentlyLoggedIn) {
            AppConfig.contractor -> {
                Utils.makeSimpleListQueryBody(
                    session,
                    "/businesses/${bid}/involvedprojects/?count=true&projects.status=ongoing&shallow=true&offset=0&limit=1000000",
                    "/projectsquotations/?business_id=${bid}&count=true&offset=0&limit=10000000",
                    "/jobs/?count=true&business_id=${bid}&limit=100000000",
                    "jobapplications/?businesses.id=${bid}&count=true&offset=0&limit=100000000",
                    "/businesses/${bid}/walletbalance?wallet_id=${Utils.selectedWalletForContext(session, activity, false)}",
                    "pieceworkunits/",
                    "/wallet/balance/${uid}",
                    "/sections", "/services", "/businesses/${cid}/lenders", "/skills", "/skilllevels"
                )
            }
            // Customer indices are milestones 0, ongoing projects 1, open quotations 2, quotation
            // requests 3 and wallet 4, followed by the five reference lists. This matches offset 4
            // in the handler.
            AppConfig.customer -> {
                Utils.makeSimpleListQueryBody(
                    session,
                    "/milestones/?projects.user_id=${uid}&count=true&shallow=true&count=true&offset=0&limit=100000",
                    "/projects/?user_id=${uid}&status=ongoing&count=true&shallow=true&offset=0&limit=100000",
                    "/projectsquotations/?user_id=${uid}&count=true&status=open&shallow=true&offset=0&limit=100000",
                    "projectsquotationrequests/?user_id=${uid}&count=true",
                    "/wallet/balance/${uid}",
                    "/sections", "/services", "/businesses/${cid}/lenders", "/skills", "/skilllevels"
                )
            }
            // The worker batch has no skills or skill-levels URLs, which is why the handler skips
            // offset+4 and offset+5 for workers. Index 3, the user record, feeds
            // processWorkerProfile.
            AppConfig.worker -> {
                Utils.makeSimpleListQueryBody(
                    session,
                    "/jobapplications/?status=${JobApplicationStatus.ACCEPTED.toKey()}&count=true&offset=0&limit=100000&shallow=true&user_id=$uid",
                    "/jobapplications/?count=true&shallow=true&offset=0&limit=100000&user_id=$uid",
                    "/jobs/${Utils.radiusArgs(session, activity)}&count=true&status=${JobStatus.open.toKey()}" +
                            "&flip_polarity=true&end_date=now&shallow=true&offset=0&limit=100000&user_not_involved=$uid",
                    "/users/${uid}",
                    "/wallet/balance/${uid}",
                    "/sections", "/services", "/businesses/${cid}/lenders"
                )
            }
            // Supplier stats come from a single aggregate endpoint at index 0, and the wallet sits
            // at index 1, matching offset 1.
            AppConfig.supplier -> {
                Utils.makeSimpleListQueryBody(
                    session,
                    "/suppliermodule/stats/${uid}",
                    "/wallet/balance/${uid}",
                    "/sections", "/services", "/businesses/${cid}/lenders", "/skills", "/skilllevels"
                )
            }
            // The foreman batch has only three entries and no wallet or reference lists. Piecework
            // units sit at index 2.
            AppConfig.foreman -> {
                Utils.makeSimpleListQueryBody(
                    session,
                    "/jobs/?count=true&business_id=${bid}&limit=100000000",
                    "jobapplications/?businesses.id=${bid}&count=true&offset=0&limit=100000000",
                    "pieceworkunits/"
                )
            }
            // Index 0 holds the tile counts, index 1 the stabilization repair types and index 2
            // the wallet, matching offset 2.
            AppConfig.architect,
            AppConfig.engineer -> {
                Utils.makeSimpleListQueryBody(
                    session,
                    "/miyamoto/stats",
                    "/miyamoto/demolition-assessment/stabilization-repair-types",
                    "/wallet/balance/${uid}",
                    "/sections", "/services", "/businesses/${cid}/lenders", "/skills", "/skilllevels",
                )
            }
            AppConfig.developer,
            AppConfig.developer_administrator,
            AppConfig.developer_staff -> {
                // Staff get a different summary endpoint, but both variants sit at index 0. There
                // is no wallet entry, so sections follow at index 1.
                Utils.makeSimpleListQueryBody(
                    session,
                    if (session.userTypeCurrentlyLoggedIn == AppConfig.developer_staff) {
                        "/developments/summary/staff"
                    } else {
                        "/developments/summary"
                    },
                    "/sections", "/services", "/businesses/${cid}/lenders", "/skills", "/skilllevels"
                )
            }
            else -> JSONArray()
        }

        // Added after the role-specific entries so it takes the last position and does not shift
        // the indices the handler reads.
        jsonArray.put(
            Utils.toJsonObject(
                "url", "/users/${uid}${Utils.recordActivityUrl(context)}",
                "method", "PUT"
            )
        )
        // Set only after the body is built, just before the request is queued. Both callers check
        // this flag before calling initStats.
        loadingStats = true


        // Utils.makeSimpleListQuery receives the batch body as its last argument. The response's
        // "data" array is read by the same positions as that body.
        val req = Utils.makeSimpleListQuery(session, this, object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                val userType = session.userTypeCurrentlyLoggedIn
                Utils.LogI(TAG, "Response to initStats (userType = $userType): ", jObj)
                // Cleared before the liveness check, so a response that arrives after the fragment
                // is detached still lets a later ViewCreated or onActivityResult send a new batch.
                loadingStats = false
                // Returns before any view, adapter or session write when the fragment is not alive
                // or not added. In that case the results of this batch are discarded, including
                // the session caches.
                if (!isAlive || !isAdded) return
                try {
                    // Without a "data" array, the handler returns with the progress bar still
                    // visible and the previous tiles untouched.
                    val data = jObj.optJSONArray("data") ?: return

                    progressBar?.let { it.visibility = View.GONE }
                    statsRecycler?.let { it.visibility = View.VISIBLE }
                    // Old tiles are removed before the new ones are added, so each successful
                    // response replaces the whole row rather than appending to it.
                    statsAdapter?.navItems?.clear()

                    // index of the wallet balance response; sections, services, lenders,
                    // skills and skill levels follow it in that order
                    var offset = 0

                    when (userType) {
                        // Each getCountForIndex call reads the count returned by the matching URL
                        // in the contractor body, from index 0 to index 3.
                        AppConfig.contractor -> {
                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.ongoing_projects),
                                    null,
                                    getCountForIndex(0, data).toString(),
                                    R.id.viewProjectsListing,
                                    mutableListOf(
                                            ExtrasTag.status.name to JobStatus.ongoing,
                                            ExtrasTag.loadType.name to ProjectListingFragment.LoadType.Active
                                    )))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.my_bids),
                                    null,
                                    getCountForIndex(1, data).toString(),
                                    R.id.viewBidsMain
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.created_jobs),
                                    null,
                                    getCountForIndex(2, data).toString(),
                                    R.id.viewJobsMain,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.job_applications),
                                    null,
                                    getCountForIndex(3, data).toString(),
                                    R.id.viewAllWorkers,
                            ))

                            // getJSONObject throws JSONException if index 5 is missing or is not
                            // an object. The catch below then handles it, and the tiles already
                            // added stay in the list without notifyDataSetChanged being called.
                            initPieceworkUnits(data.getJSONObject(5))
                            // The personal wallet sits at index 6. The shared block below then
                            // reads sections at 7, services at 8, lenders at 9, skills at 10 and
                            // skill levels at 11.
                            offset = 6
                            sectionsAndServicesSupported = true
                        }
                        AppConfig.architect,
                        AppConfig.engineer -> {
                            // All four architect and engineer counts come from the nested "data"
                            // object of the aggregate stats result at index 0, not from per-URL
                            // counts.
                            val details = Utils.getJSONObject(Utils.getJSONObject(data, 0), "data")

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.assigned_homes),
                                    null,
                                    Utils.getInteger(details, "assigned_homes").toInt().toString(),
                                    R.id.navigation_miyamoto_projects,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.submitted_reports),
                                    null,
                                    Utils.getInteger(details, "submitted_reports").toInt().toString(),
                                    R.id.navigation_reports,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.new_messages),
                                    null,
                                    Utils.getInteger(details, "new_messages").toInt().toString(),
                                    R.id.messages,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.corrective_actions),
                                    null,
                                    Utils.getInteger(details, "corrective_actions").toInt().toString(),
                                    R.id.navigation_reports,
                                    mutableListOf("cas" to true)
                            ))

                            val repairTypesData = Utils.getJSONObject(data, 1)
                            // Caches the repair-type list from index 1 in the session, where other
                            // screens can read it without fetching it again.
                            session.stabilizationRepairTypeData = repairTypesData

                            offset = 2
                            sectionsAndServicesSupported = true
                        }
                        // Offset stays 0 for this branch, and the shared block below gives
                        // developers no wallet. As a result it reads sections at index 1, services
                        // at 2, lenders at 3, skills at 4 and skill levels at 5, which matches the
                        // developer body.
                        AppConfig.developer,
                        AppConfig.developer_administrator,
                        AppConfig.developer_staff -> {
                            val details = Utils.getJSONObject(Utils.getJSONObject(data, 0), "data")

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.ongoing_developments),
                                    null,
                                    Utils.getInteger(details, "ongoing_developments").toInt().toString(),
                                    R.id.navigation_developments,
                                    mutableListOf(ExtrasTag.loadType.name to DevelopmentsFragment.LoadType.ONGOING)
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.pending_deliveries),
                                    null,
                                    Utils.getInteger(details, "pending_deliveries").toInt().toString(),
                                    R.id.viewQuotes,
                                    mutableListOf("state" to QuotationState.STATUS_PAID)
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.new_quotes),
                                    null,
                                    Utils.getInteger(details, "open_quotes").toInt().toString(),
                                    R.id.viewQuotes,
                                    mutableListOf("state" to QuotationState.STATUS_ACTIVE)
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.milestones_to_review),
                                    null,
                                    Utils.getInteger(details, "pending_milestones").toInt().toString(),
                                    R.id.openMilestones,
                            ))

                            sectionsAndServicesSupported = true
                        }
                        AppConfig.customer -> {
                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.active_milestones),
                                    null,
                                    getCountForIndex(0, data).toString(),
                                    R.id.openMilestones,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.ongoing_projects),
                                    null,
                                    getCountForIndex(1, data).toString(),
                                    R.id.viewProjectsListing,
                                    mutableListOf(ExtrasTag.loadType.name to ProjectListingFragment.LoadType.Active)
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.incoming_bids),
                                    null,
                                    getCountForIndex(2, data).toString(),
                                    R.id.viewBids,
                                    mutableListOf(
                                            "loadType" to BidsListingFragment.LoadType.ByUser,
                                            "status" to QuotationStatus.OPEN
                                    )
                            ))

                            // The fourth tile reads the same count (index 3) and opens the same
                            // destination in both branches; only its label depends on whether the
                            // user's country is a monopoly funder.
                            if (session.userCountry?.isMonopolyFunder() == true) {
                                statsAdapter?.navItems?.add(NavItem(
                                        getString(R.string.request_bids),
                                        null,
                                        getCountForIndex(3, data).toString(),
                                        R.id.viewBidsMain
                                ))
                            } else {
                                statsAdapter?.navItems?.add(NavItem(
                                        getString(R.string.expressed_interest),
                                        null,
                                        getCountForIndex(3, data).toString(),
                                        R.id.viewBidsMain
                                ))
                            }

                            offset = 4
                            sectionsAndServicesSupported = true
                        }
                        AppConfig.supplier -> {
                            // Hardware and product counts are read from the top-level "data" of
                            // the supplier stats. Open and paid quote counts are read from its
                            // nested "state_counts" object.
                            val responseData = Utils.getJSONObject(Utils.getJSONObject(data, 0), "data")
                            val stateCounts = Utils.getJSONObject(responseData, "state_counts")

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.my_hardwares),
                                    null,
                                    Utils.getInteger(responseData, "hardware_count").toInt().toString(),
                                    R.id.viewMyHardwares))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.my_products),
                                    null,
                                    Utils.getInteger(responseData, "product_count").toInt().toString(),
                                    R.id.viewMyHardwares))

                            // A missing state key shows as 0 rather than failing. For example, a
                            // state_counts of {"PAID": 2} gives an open-quotes tile of 0 and a
                            // pending-deliveries tile of 2.
                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.open_quotes),
                                    null,
                                    (Utils.getInteger(stateCounts, "ACTIVE") ?: 0).toString(),
                                    R.id.viewQuotes,
                                    mutableListOf("state" to QuotationState.STATUS_ACTIVE)))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.pending_deliveries),
                                    null,
                                    (Utils.getInteger(stateCounts, "PAID") ?: 0).toString(),
                                    R.id.viewQuotes,
                                    mutableListOf("state" to QuotationState.STATUS_PAID)))
                            // The wallet sits at index 1, so sections, services, lenders, skills
                            // and skill levels follow at indices 2 to 6.
                            offset = 1
                            sectionsAndServicesSupported = true
                        }
                        // This branch leaves sectionsAndServicesSupported false, so the shared
                        // block below does not run. The foreman batch has no wallet or reference
                        // entries to read.
                        AppConfig.foreman -> {
                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.ongoing_jobs),
                                    null,
                                    getCountForIndex(0, data).toString(),
                                    R.id.viewJobs,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.supervised_workers),
                                    null,
                                    getCountForIndex(1, data).toString(),
                                    R.id.viewJobsMain,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.active_timesheets),
                                    null,
                                    getCountForIndex(1, data).toString(),
                                    R.id.viewJobsMain,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.job_applications),
                                    null,
                                    getCountForIndex(1, data).toString(),
                                    R.id.viewAllWorkers,
                            ))

                            initPieceworkUnits(data.getJSONObject(2))
                        }
                        AppConfig.worker -> {
                            // Runs first so the session's hours counter is updated from the user
                            // record at index 3 before the tiles are built. A JSONException from
                            // it skips all worker tiles.
                            processWorkerProfile(data.getJSONObject(3))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.ongoing_jobs),
                                    null,
                                    getCountForIndex(0, data).toString(),
                                    R.id.viewJobApplications,
                                    mutableListOf(ExtrasTag.status.name to JobApplicationStatus.ACCEPTED)
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.my_applications),
                                    null,
                                    getCountForIndex(1, data).toString(),
                                    R.id.viewJobApplications,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.open_jobs),
                                    null,
                                    getCountForIndex(2, data).toString(),
                                    R.id.viewJobs,
                            ))

                            statsAdapter?.navItems?.add(NavItem(
                                    getString(R.string.hours_worked_),
                                    null,
                                    session.allMyHoursWorkedCOUNTERstr,
                                    R.id.viewTimesheets,
                            ))

                            sectionsAndServicesSupported = true
                            // The worker wallet is at index 4. Sections, services and lenders
                            // follow at 5, 6 and 7, and the skill reads are skipped because the
                            // worker batch has no such entries.
                            offset = 4
                        }
                    }

                    if (sectionsAndServicesSupported) {
                        // Developers get null here because their batch has no wallet entry. Every
                        // other role that reaches this block has a wallet object at index offset.
                        val walletBalance = when (userType) {
                            AppConfig.developer,
                            AppConfig.developer_administrator,
                            AppConfig.developer_staff -> null
                            else -> data.getJSONObject(offset)
                        }

                        // getJSONObject throws if an entry is missing, which aborts the rest of
                        // the block in the catch. Lenders, skills and skill levels use
                        // optJSONObject, which yields null instead of throwing.
                        session.projectSectionsData = data.getJSONObject(offset + 1)
                        session.projectServicesData = data.getJSONObject(offset + 2)
                        session.setFunderBusinessees(data.optJSONObject(offset + 3))
                        if (userType != AppConfig.worker) {
                            session.skillsData = data.optJSONObject(offset + 4)
                            session.skillLevelsData = data.optJSONObject(offset + 5)
                        }

                        // Both wallet steps are skipped when walletBalance is null, leaving the
                        // previous personal wallet and currency in the session.
                        walletBalance?.let { Utils.setPersonalWalletFromJson(it) }
                        // Currency.find receives the currency_code from the wallet's nested "data"
                        // object. The block is skipped only when "data" itself is missing or is
                        // not an object.
                        walletBalance?.optJSONObject("data")?.optString("currency_code")?.apply {
                            session.currentUserCurrency = Currency.find(this)
                        }
                    }

                    // Called once after all tiles and session writes, so the grid redraws with the
                    // full set of four tiles at a time.
                    statsAdapter?.notifyDataSetChanged()

                } catch (e: Exception) {
                    // Exceptions that Utils.unattached recognises are dropped silently. Others are
                    // reported together with both the request body and the raw response.
                    if (!Utils.unattached(e)) {
                        ExceptionHandler.handleAndContinue(e, activity, this, jsonArray, jObj)
                    }
                }
            }
        }, Response.ErrorListener { error ->
            loadingStats = false
            // Clears the flag so a later ViewCreated or onActivityResult can retry. The tiles from
            // any earlier success remain on screen.
            ExceptionHandler.handleAndContinue(error, this, jsonArray)
        }, jsonArray)

        // The same single-retry policy as the promotions request, with the backoff multiplier of 1
        // keeping each attempt's timeout unchanged.
        req.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f
        )
        // Queued without a tag, unlike the two promotion requests.
        AppController.getInstance().addToRequestQueue(req)
    }

    /**
     * Returns the integer under "data" in the result at the given index. For example, a result of
     * {"data": 12} gives 12, while a missing result or a missing or non-numeric "data" gives 0.
     */
    private fun getCountForIndex(index: Int, data: JSONArray) = Utils.getJSONObject(data, index)?.optInt("data", 0) ?: 0

    /**
     * Records the click through the advert click endpoint for this id. The server's reply carries
     * the link to open, so the target is decided by the response, not by the banner.
     */
    fun openPromotion(id: Long) {
        val url = AppConfig.ADVERT_URL() + "/click/" + id
        val jsonObjReq = OpenPromotionRequest(this, url, Request.Method.GET, url, Response.Listener<JSONObject> { response ->
            if (!response.isNull("data")) {
                val link = response.getString("data")
                // Links containing this marker string are handed to the system through
                // ACTION_VIEW, which lets any installed app that accepts the link open it. All
                // other links open inside the app.
                if (link.contains("links.example")) {
                    val browsable: Intent = Utils.Intent(Intent.ACTION_VIEW)
                    browsable.data = Uri.parse(link)
                    Utils.startActivity(myActivity(), browsable)
                } else {
                    val openURL: Intent = Utils.Intent(myActivity(), PromotionsWebViewActivity::class.java)
                    // With FLAG_ACTIVITY_SINGLE_TOP, if PromotionsWebViewActivity is already on
                    // top of the task, it is reused rather than stacked again.
                    openURL.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    Utils.putIntentExtra(openURL, ExtrasTag.url, link)
                    Utils.startActivity(myActivity(), openURL)
                }
            }
        }, Response.ErrorListener { error -> Utils.toastException(context, error) })
        // The same single-retry policy as the other requests in this fragment.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
                0,
                1,
                1f
        )
        AppController.getInstance().addToRequestQueue(jsonObjReq, "advert_promotion_clicked")
    }

    // Estimates worked hours from the largest non-zero unit only (8 hours a day, 30 days a month, 360 days a year)
    @Throws(JSONException::class)
    private fun processWorkerProfile(rawData: JSONObject) {
        // Only parses the profile when the response passes AppConfig's check without showing a
        // message. Otherwise the stored hours counter is left unchanged.
        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawData, myActivity())
        ) {
            // Each getJSONObject and getInt throws JSONException when its key is missing, and the
            // exception propagates to the stats handler's catch.
            val workerProfile = rawData.getJSONObject("data")
                    .getJSONObject("worker_profile")
            val durationWorked = workerProfile.getJSONObject("duration_worked")
            val years = durationWorked.getInt("years")
            val months = durationWorked.getInt("months")
            val days = durationWorked.getInt("days")
            val hours = durationWorked.getInt("hours")
            val minutes = durationWorked.getInt("minutes")
            // Worked values: days 3 gives 3 × 8 = 24 hours; years 1 with months 5 gives 1 × 360 ×
            // 8 = 2880 hours; minutes 90 alone gives 90 / 60 = 1 hour in integer division; and
            // minutes 59 alone gives 0.
            var totalHours = 0
            if (years == 0) {
                if (months == 0) {
                    if (days == 0) {
                        if (hours == 0) {
                            if (minutes == 0) {
                            } else {
                                totalHours += minutes / 60
                            }
                        } else {
                            totalHours += hours
                        }
                    } else {
                        totalHours += days * 8
                    }
                } else {
                    totalHours += months * 30 * 8
                }
            } else {
                totalHours += years * 360 * 8
            }
            // Stored in the session, which is where the worker hours tile reads its text.
            session.setAllMyHoursWorkedCOUNTER(totalHours)
        }
    }

    /**
     * Caches the whole piecework-units result in the session. It is called by both the contractor
     * and foreman branches of the stats handler, with the result at index 5 and index 2
     * respectively.
     */
    private fun initPieceworkUnits(pieceworkUnits: JSONObject) {
        session.pieceWorkUnits = pieceworkUnits
    }

    /**
     * A successful result from any activity started by this fragment refreshes the tiles, unless a
     * batch is already pending. In that case the pending response supplies the update.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && !loadingStats) {
            initStats()
        }
    }

    companion object {
        /**
         * Lives on the companion object, so a single list is shared by every HomeFragment instance
         * for the life of the process.
         */
        var unlockedFeatures: MutableList<Any?> = ArrayList()
    }
}
