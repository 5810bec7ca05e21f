/*
 * Shows one development in a tabbed screen. The development comes either ready-made from the
 * launching intent or from the developments endpoint, looked up by development id or, failing
 * that, by project id. onCreate reads the extras and sets up the toolbar, then either calls
 * showData directly or calls loadDevelopment, whose response passes through processData before
 * showData runs. showData builds the pager tabs and the floating action buttons, and adds extra
 * tabs and wires the buttons only when isInvolvedInDevelopment holds. A failed request, a rejected
 * response or a missing development finishes the activity.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.Fragments.QuotesFragment
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.forms.miyamoto_report.ReportCreationActivity
import global.ibuild.modules.main_files.forms.request_quote.RequestQuoteActivity
import global.ibuild.modules.projects_module.fragments.TenderListingFragment
import global.ibuild.modules.projects_module.fragments.developments.DevelopmentBlocksFragment
import global.ibuild.modules.projects_module.fragments.developments.DevelopmentDetailsFragment
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.IBuildTabLayout
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import org.json.JSONObject

class DevelopmentDetailsActivity : BaseActivity() {

    private var projectId: ID.Project? = null
    private var developmentId: ID.Development? = null
    /**
     * Shared by showData, handleActionButtons and isInvolvedInDevelopment, which dereference it
     * with !!, so it must be non-null before showData runs.
     */
    private var development: Development? = null
    private val TAG = this.javaClass.simpleName

    private lateinit var pagerAdapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_development_details)

        // The safe cast gives null when the extra is absent or not a Development, which sends
        // onCreate to the id-based loading below.
        development = Utils.getIntentSerializable(intent, ExtrasTag.development) as? Development
        developmentId = ID.Development.wrap(Utils.getIntentLong(intent, ExtrasTag.developmentId))
        projectId     = ID.Project.wrap(Utils.getIntentLong(intent, ExtrasTag.projectId))

        initViews()

        // Branch order sets the priority: a ready object wins over a development id, which wins
        // over a project id. With none of them the activity finishes and returns before any
        // loading.
        when {
            development != null -> showData()

            // ✅ Prefer development id
            developmentId != null -> {
                // loadDevelopment appends its argument after a slash, so development id 12
                // requests <developments url>/12.
                loadDevelopment(developmentId!!.`val`().toString())
            }

            // ✅ Fallback to project
            projectId != null -> {
                // Project 7 gives <developments url>/?project_id=7, a query that processData may
                // receive as an array under "data".
                loadDevelopment("?project_id=" + projectId!!.`val`())
            }

            else -> { finish(true); return }
        }
    }


    private fun initViews() {
        //create actionbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        //add back button to actionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is cleared so that only the toolbarTitle view, filled in showData, shows the
        // development name.
        supportActionBar?.title = null

        Utils.setNavigationOnClickListener(findViewById(R.id.toolbar)) {
            onBackPressed()
        }
    }

    private fun loadDevelopment(id: String) {

        // The loader stays visible until processData hides it on a good response; every failure
        // path finishes the activity instead.
        showViews(this, findViewById<LoadingView>(R.id.loader))

        val url = AppConfig.DEVELOPMENTS_URL() + "/" + id

        val req = object : IbuildJsonObjectRequest(Request.Method.GET, url, Response.Listener { data ->
            Utils.LogI(TAG, "Response: $data")

            // Any exception thrown while parsing or showing the data finishes the activity and is
            // reported together with the url and the raw response.
            try {
                processData(data)
            } catch (e: Exception) {
                this@DevelopmentDetailsActivity.finish(true)
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@DevelopmentDetailsActivity, url, data)
            }
        }, Response.ErrorListener { volleyError: VolleyError? ->
            this@DevelopmentDetailsActivity.finish(true)
            ExceptionHandler.handleAndContinue(volleyError!!, AppController.getAppContext(), this@DevelopmentDetailsActivity, url, volleyError)
        }) {
            // Headers are built from the current session on each call, so they reflect the user
            // logged in when the request is sent.
            override fun getHeaders(): Map<String, String?> {
                return AppConfig.getHeadersForJsonUSER(session, this@DevelopmentDetailsActivity)
            }
        }

        // disable volley request timeout
        val socketTimeout = 0
        // Only the timeout differs from Volley's defaults; the retry count and backoff multiplier
        // stay at the library defaults.
        val retryPolicy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        req.retryPolicy = retryPolicy

        AppController.getInstance().addToRequestQueue(req)

    }

    private fun processData(data: JSONObject) {

        // The response is checked without showing the user a message; a rejected response reaches
        // the else branch and finishes the activity.
        if (AppConfig.isResponseGoodToProceed_Without_Message(data, this)) {
            hideViews(this, findViewById<LoadingView>(R.id.loader))

            // An object under "data" is used as is. For an array, as returned by a project query,
            // only element 0 is used, so any later developments are ignored.
            development = when {
                Utils.getJSONObject(data, "data") != null -> {
                    Development.fromJson(Utils.getJSONObject(data, "data"))
                }
                Utils.getJSONArray(data, "data") != null -> {
                    Development.fromJson(Utils.getJSONObject(Utils.getJSONArray(data, "data"), 0))
                }
                else -> {
                    null
                }
            }

            if (development == null)  {
                finish(true)
                return
            }
            else {
                showData()
            }

        }
        else {
            finish(true)
        }

    }

    private fun showData() {
        Utils.LogE(TAG, "Project: " + development?.projectId)
        // Stores the development's project id in the session before the tabs are built.
        session.projectBeingViewedID = development?.projectId

        //add title to actionbar layout
        findViewById<TextView>(R.id.toolbarTitle).text = development?.name

        // The image is loaded only when the thumbnail document has a link; otherwise the image
        // view keeps its layout content.
        development?.thumbnailDocument?.link?.let {
            K.loadImageFromUrl(
                it,
                development?.thumbnail,
                findViewById<IbuildCircularImageView>(R.id.developmentImage),
                R.drawable.ibuild_default
            )
        }

        //set page fragments
        showViews(this, findViewById<FloatingActionMenu>(R.id.fab_menu), findViewById<ViewPager>(R.id.viewpager))

        // Tab order is Details first, then Works, Orders and Blocks for involved users. Works is
        // skipped when projectId is null, so an involved user can see three tabs and anyone else
        // sees one.
        pagerAdapter = PagerAdapter(supportFragmentManager, this)
        pagerAdapter.addFrag(DevelopmentDetailsFragment.newInstance(development!!, isInvolvedInDevelopment()), getString(R.string.details))
        if (isInvolvedInDevelopment()) {
            development!!.projectId?.let {
                pagerAdapter.addFrag(TenderListingFragment.newInstance(TenderListingFragment.LoadType.ByProject, it, true), getString(R.string.works))
            }
            pagerAdapter.addFrag(QuotesFragment.newInstance(developmentId = development!!.id), getString(R.string.orders))
                pagerAdapter.addFrag(DevelopmentBlocksFragment.newInstance(development = development!!), getString(R.string.blocks))
        }

        // The adapter is attached before setupWithViewPager so the tab layout can take its titles
        // from the adapter.
        findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        findViewById<IBuildTabLayout>(R.id.tabs).setupWithViewPager(findViewById(R.id.viewpager))

        // Uninvolved users get the menu hidden again right after it was shown above, and none of
        // its buttons are wired.
        if (isInvolvedInDevelopment()) {
            handleActionButtons()
        }
        else {
            hideViews(this, findViewById<FloatingActionMenu>(R.id.fab_menu))
        }
    }

    /**
     * Two buttons open FragmentHolderActivity with a menu id as load type, one opens report
     * creation, and one opens a bid request for this development.
     */
    private fun handleActionButtons() {

        Utils.setOnClickListener(findViewById<FloatingActionButton>(R.id.browseContractors)) {
            Utils.startActivity(this, Utils.Intent(this, FragmentHolderActivity::class.java).apply {
                putExtra(ExtrasTag.loadType.name, R.id.contractor_search)
            })
        }
        Utils.setOnClickListener(findViewById<FloatingActionButton>(R.id.orderMaterials)) {
            Utils.startActivity(this, Utils.Intent(this, FragmentHolderActivity::class.java).apply {
                putExtra(ExtrasTag.loadType.name, R.id.browse_material_categories)
            })
        }
        Utils.setOnClickListener(findViewById<FloatingActionButton>(R.id.sendReport)) {
            Utils.startActivity(this, Utils.Intent(this, ReportCreationActivity::class.java))
        }
        Utils.setOnClickListener(findViewById<FloatingActionButton>(R.id.requestBids)) {
            // The bid request is sent as a general item of request type BID, tied to this
            // development's id and its project id.
            Utils.startActivity(this, Utils.Intent(this, RequestQuoteActivity::class.java).apply {
                putExtra(ExtrasTag.item_type.name, RequestQuoteActivity.Type.GENERAL)
                putExtra(ExtrasTag.requestType.name, RequestQuoteActivity.RequestType.BID)
                putExtra(ExtrasTag.developmentId.name, development?.id?.`val`())
                putExtra(ExtrasTag.projectId.name, development?.projectId?.`val`().toString())
            })
        }
    }

    private fun isInvolvedInDevelopment(): Boolean {
        val currentlyLoggedInAs = session.userTypeCurrentlyLoggedIn
        val currentUserId = session.user.uuid
        // Holds only for the developer, developer staff or developer administrator user types, and
        // then only if the user created the development, the user's uuid is among the assigned
        // staff, or the logged-in business id matches businessId. For example, a staff user listed
        // in assignedStaff passes, but the same user logged in as another type does not.
        return (currentlyLoggedInAs in listOf(AppConfig.developer, AppConfig.developer_staff, AppConfig.developer_administrator)) && ((currentUserId == development!!.createdBy || development!!.assignedStaff.map {it.uuid}.contains(currentUserId)) || (session.businessLoggedInId == (development!!.businessId ?: false)))
    }

}
