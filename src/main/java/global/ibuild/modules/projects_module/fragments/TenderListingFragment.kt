/*
 * Shows a paged, searchable and filterable list of quotation requests, where a LoadType read from
 * the fragment arguments picks the server URL, the row filtering and what a tap opens. ViewCreated
 * reads the arguments, wires the adapter, the swipe refresh and the filter button. onResume,
 * refresh, search and scrolling all go through loadTenders, which builds the URL from the session,
 * appends the filters and queues a Volley GET whose response passes to processProjectsData. Taps
 * go through onAction and mainAction, which often write ids into the shared session before
 * starting another screen. currentPageNumber, currentSearchQuery and the scroll listener's loaded
 * flag are shared between a fresh load and the load-more calls that follow it.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Activity
import android.content.Intent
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
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExpressionOfInterestStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.main_files.filters.TenderFilter
import global.ibuild.modules.main_files.forms.quote_submission.SubmitQuoteActivity
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.activities.DevelopmentWorksActivity
import global.ibuild.modules.projects_module.activities.EOIDetailsActivity
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.activities.TenderDetailsActivity
import global.ibuild.modules.projects_module.activities.ViewCustomerInterestActivity
import global.ibuild.modules.projects_module.adapters.v2.TenderListingAdapter
import global.ibuild.modules.projects_module.adapters.v2.TenderListingAdapter.Action
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModelInSitu
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.Businesses_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Build it through newInstance so the "loadType", "withBids" and project id arguments are present
 * when ViewCreated and loadTenders read them.
 */
class TenderListingFragment : BaseFragment() {

    private val TAG: String = this.javaClass.simpleName
    /**
     * Null when the arguments carry no loadType; every when below then takes its else branch.
     */
    private var loadType: LoadType? = null
    /**
     * One-based page index: reset to 1 by a fresh load, raised by one for each load-more, and
     * lowered again when that load-more request fails.
     */
    private var currentPageNumber = 1
    /**
     * When true, processProjectsData uses the contractor filtering rules even if the logged-in
     * user is not a contractor.
     */
    private var withBids = false
    private lateinit var tenderAdapter: TenderListingAdapter
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    /**
     * Set at the start of every loadTenders call; with ByProject it stops onResume from reloading
     * after the first load.
     */
    private var loadedOnce = false
    /**
     * Remembered so that load-more pages keep asking for the same search as the page that started
     * the list.
     */
    private var currentSearchQuery: String? = null
    /**
     * Shared session; the QuoteForBid and ExpressedInterest paths write business, request and
     * project ids into it before opening the next screen.
     */
    val session = SessionManager.session()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tender_listing, container, false)

    /**
     * loadType and withBids must be read first, because the empty message, the adapter and
     * initList all depend on them.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        this.loadType = arguments?.getSerializable("loadType") as? LoadType
        this.withBids = arguments?.getBoolean("withBids", false) ?: false

        if (loadType == LoadType.OpenTenders || loadType == LoadType.ExpressedInterest) {
        }

        showEmptyMessage()

        // The recycler's layout manager must already be an IBuildLinearLayoutManager, or the cast
        // below throws ClassCastException.
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).let {
            tenderAdapter = TenderListingAdapter(myActivity(), object : TenderListingAdapter.TenderListener {
                override fun onActionButton(
                    projectQuotationRequest: ProjectQuotationRequestModel,
                    action: TenderListingAdapter.Action?
                ) {
                    onAction(projectQuotationRequest, action)
                }

                override fun onMainClick(projectQuotationRequest: ProjectQuotationRequestModel) {
                    mainAction(projectQuotationRequest)
                }
            }, loadType, withBids)
            it.adapter = tenderAdapter
            it.setHasFixedSize(true)
            val layoutManager = it.layoutManager
            initList(layoutManager as IBuildLinearLayoutManager)
        }

        // A refresh calls loadTenders with its defaults: back to page 1 and no search query, so an
        // active search is dropped.
        Utils.setOnRefreshListener(requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)) { loadTenders() }

        // Opens TenderFilter with the current filters as a JSON string under "filters", or with no
        // extras when none are set; the result comes back in onActivityResult under
        // filterRequestCode.
        requireView().findViewById<FilterButton>(R.id.btn_filter).setOnClickListener { v ->
            goTo(
                TenderFilter::class.java,
                false,
                (requireView().findViewById<FilterButton>(R.id.btn_filter).filters?.let { mapOf("filters" to it.toString()) }
                    ?: mapOf()),
                filterRequestCode
            )
        }

    }

    /**
     * Reloads from page 1 on every resume, so the list reflects changes made on the screens opened
     * from it; a ByProject list is only loaded once.
     */
    override fun onResume() {
        super.onResume()
        if (loadedOnce && loadType == LoadType.ByProject) return
        loadTenders()
    }


    /**
     * A null action falls back to mainAction. ExpressInterest sends the request straight from the
     * list, QuoteForBid fills the session and opens SubmitQuoteActivity, and any other action
     * behaves like a tap on the row.
     */
    private fun onAction(
        projects_Model: ProjectQuotationRequestModel?,
        action: TenderListingAdapter.Action?
    ) {
        action?.let {
            when (it) {
                Action.ExpressInterest -> sendInterestRequest(projects_Model)
                Action.QuoteForBid -> {
                    session.businessBeingViewedId = projects_Model?.businessId
                    session.businessBeingViewedName = projects_Model?.contractorName
                    session.quotationRequestbeingViewedID = projects_Model?.request_id
                    session.projectBeingViewedTYPE = projects_Model?.project?.projectType

                    val intent = Utils.Intent(myActivity(), SubmitQuoteActivity::class.java)
                    Utils.putIntentExtra(intent, ExtrasTag.tenderId, projects_Model?.id?.`val`().toString())
                    Utils.startActivity(this, intent)
                }
                else -> mainAction(projects_Model)
            }

            return
        }
        mainAction(projects_Model)
    }


    /**
     * With ExpressedInterest there are three cases: a contractor opens the project or development
     * screen; another user opens the first interested business's details when there is one;
     * otherwise the project opens. All other load types open the tender details.
     */
    private fun mainAction(projectQuotationRequest: ProjectQuotationRequestModel?) {

        val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn
        when (loadType) {
            LoadType.ExpressedInterest -> {
                if (userTypeCurrentlyLoggedIn == AppConfig.contractor) {
                    session.businessBeingViewedId = projectQuotationRequest?.businessId
                    session.businessBeingViewedName = projectQuotationRequest?.contractorName
                    session.quotationRequestbeingViewedID = projectQuotationRequest?.request_id
                    session.projectBeingViewedTYPE = projectQuotationRequest?.project?.projectType
                    session.projectBeingViewedID = projectQuotationRequest?.projectId
                    if (projectQuotationRequest?.project?.projectType == ProjectType.DEVELOPMENT)
                        openDevelopment(projectQuotationRequest)
                    else openProject(projectQuotationRequest)
                    return
                }

                // Rows built by processProjectsData's per-business branch carry exactly one
                // business, so index 0 is the business that row stands for.
                if (projectQuotationRequest?.businesses_expressing_interest.isNullOrEmpty().not()) {
                    val businesses_expressing_interest =
                        projectQuotationRequest?.businesses_expressing_interest!![0]
                    // REPAIR projects get the whole request serialized as JSON under the raw extra
                    // instead of the customer interest screen.
                    if (listOf(ProjectType.REPAIR).contains(projectQuotationRequest?.project?.projectType)) {
                        goToX(
                            EOIDetailsActivity::class.java, mapOf(
                                ExtrasTag.raw to (projectQuotationRequest?.toJSON().toString())
                            )
                        )
                        return
                    }
                    ViewCustomerInterestActivity.open(
                        myActivity(),
                        ProjectQuotationRequestModelInSitu(
                            businesses_expressing_interest,
                            projectQuotationRequest?.projectName
                        ), projectQuotationRequest?.projectId, projectQuotationRequest?.request_id
                    )
                    return
                }
                openProject(projectQuotationRequest)
                return
            }
            else -> Unit

        }

        // Picks what the details screen offers. For example, in OpenTenders a user whose country
        // is a monopoly funder gets QuoteForBid and everyone else gets ExpressInterest. Every
        // other load type gets QuoteForBid.
        val action =
            if (loadType == LoadType.OpenTenders) {
                if (session.userCountry.isMonopolyFunder) Action.QuoteForBid
                else Action.ExpressInterest
            } else Action.QuoteForBid

        // Throws if the request is null.
        openTenderDetails(projectQuotationRequest!!.id.`val`().toString(), action)

    }

    /**
     * Passes the project and request ids plus the logged-in business's expression-of-interest
     * status as a key string.
     */
    private fun openProject(projectQuoteReq: ProjectQuotationRequestModel?) {
        val projectDetails = Utils.Intent(myActivity(), ProjectDetailsActivity::class.java)

        projectDetails.putExtra(ExtrasTag.projectId.name, projectQuoteReq?.projectId?.`val`())
        projectDetails.putExtra(ExtrasTag.requestId.name, projectQuoteReq?.request_id?.`val`())

        val businessLoggedInId = session.businessLoggedInId
        Utils.putIntentExtra(projectDetails, ExtrasTag.interest_status, projectQuoteReq?.getEoiStatus(businessLoggedInId)?.toKey())

        startActivity(projectDetails)
    }

    /**
     * Throws if the request is null. A null quotation id, name or location is sent as an empty
     * string, so those extras are never null.
     */
    private fun openDevelopment(projectQuoteReq: ProjectQuotationRequestModel?) {

        val businessLoggedInId = session.businessLoggedInId
        val status = projectQuoteReq?.getEoiStatus(businessLoggedInId)?.toKey()

        val projectDetails = Utils.Intent(context, DevelopmentWorksActivity::class.java)

        projectDetails.putExtra(ExtrasTag.projectId.name, projectQuoteReq!!.projectId.`val`())
        projectDetails.putExtra(ExtrasTag.quoteId.name, projectQuoteReq.quotationId ?: "")
        projectDetails.putExtra(ExtrasTag.name.name, projectQuoteReq.projectName ?: "")
        projectDetails.putExtra(ExtrasTag.location.name, projectQuoteReq.projectLocation ?: "")
        projectDetails.putExtra(ExtrasTag.requestId.name, projectQuoteReq.request_id?.`val`())
        projectDetails.putExtra(ExtrasTag.interest_status.name, status)

        Utils.startActivity(context, projectDetails)
    }

    /**
     * The privateTender flag is true only for the PrivateInvites list.
     */
    private fun openTenderDetails(s: String, action: Action) {
        val tenderDetails = Utils.Intent(myActivity(), TenderDetailsActivity::class.java)
        Utils.putIntentExtra(tenderDetails, ExtrasTag.tenderId, s)
        Utils.putIntentExtra(tenderDetails, ExtrasTag.action, action)
        Utils.putIntentExtra(tenderDetails, ExtrasTag.privateTender, loadType == LoadType.PrivateInvites)

        // CAUTION: PutIntentExtra for boolean
        Utils.startActivity(this, tenderDetails)
    }


    /**
     * Load-more reuses currentSearchQuery, so later pages match the first one. ByProject never
     * gets the scroll listener, so it only ever shows one page. The same condition is passed to
     * the request as loadType != ByProject.
     */
    private fun initList(layoutManager: IBuildLinearLayoutManager) {
        scrollListener = RecyclerViewLoadMoreScroll(layoutManager)
        scrollListener?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadTenders(more = true, searchQuery = currentSearchQuery)
            }
        })

        if (loadType != LoadType.ByProject)
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addOnScrollListener(scrollListener!!)
    }

    /**
     * Starts a fresh load from page 1 with this query; null clears the search.
     */
    fun search(query: String?) {
        loadTenders(searchQuery = query)
    }

    /**
     * A fresh load resets the page, query, rows and empty view, while more=true only advances the
     * page. For example, after page 1 a scroll asks for page 2; if that fails, the error callback
     * puts the page back to 1.
     */
    private fun loadTenders(more: Boolean = false, searchQuery: String? = null) {
        loadedOnce = true

        val userId = session.userId
        val businessLoggedInId = session.businessLoggedInId
        val tab = session.userTypeCurrentlyLoggedIn
        val roleId = session.userTypeCurrentlyLoggedIn.id

        // Bundle.getLong returns 0 when no project id was put in newInstance, and null only when
        // there are no arguments at all.
        val project_id = arguments?.getLong(ExtrasTag.projectId.name)

        if (!more) {
            currentSearchQuery = searchQuery
            currentPageNumber = 1
            tenderAdapter.clear()
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).recycledViewPool.clear()
            hideViews(requireView().findViewById<View>(R.id.empty_layout))
        } else currentPageNumber += 1

        // For a contractor in ExpressedInterest with business 42 and project 7, the URL becomes
        // QUOTATION_REQUESTS()?expression_of_interest.business_id=42&projects.project_id=7. The
        // project part is left out when the id is 0 or null, and non-contractors query by user_id.
        // ByBusiness, ALL and a null loadType use the roles list URL.
        var url: String = when (loadType) {
            LoadType.OpenTenders -> AppConfig.QUOTATION_REQUESTS() + Utils.radiusArgs(session, activity) +
                    "&role_id=" + roleId +
                    "&business_not_involved=" + businessLoggedInId +
                    "&projects_quotation_requests.status=open"
            LoadType.PrivateInvites -> AppConfig.BUSINESSES_URL() + "/" + businessLoggedInId + "/quotationrequests"
            LoadType.ByUser -> AppConfig.QUOTATION_REQUESTS() + "/?user_id=" + userId
            LoadType.ByProject -> AppConfig.QUOTATION_REQUESTS() + "/?projects.project_id=" + project_id
            LoadType.ExpressedInterest -> if (tab == AppConfig.contractor) "${AppConfig.QUOTATION_REQUESTS()}?expression_of_interest.business_id=$businessLoggedInId${if ((project_id ?: 0) > 0) "&projects.project_id=$project_id" else ""}"
            else
                AppConfig.QUOTATION_REQUESTS() + "/?user_id=" + userId
            else -> AppConfig.ROLES_LISTS_URL() + "/" + roleId + "/quotationrequests"
        }

        // The filters from the filter button are appended here, so a new filter set takes effect
        // on the next load of any kind.
        url = FilterUtils.applyFilters(
            url,
            requireView().findViewById<FilterButton>(R.id.btn_filter).filters
        )

        Utils.LogE(TAG, "Fetching URL: $url for $loadType")
        showProgress()

        // The search query and page number are handed to IbuildJsonObjectRequest together with the
        // URL.
        val request = object : IbuildJsonObjectRequest(
            Request.Method.GET, url, true, searchQuery, loadType != LoadType.ByProject,
            currentPageNumber,
            { response ->
                Utils.LogI(TAG, "Response: ", response)

                try {
                    // For a fresh search, the rows are cleared again when the response arrives, so
                    // only this response's rows are shown.
                    if (searchQuery != null && !more) {
                        tenderAdapter.clear()
                        requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.recycledViewPool?.clear()
                    }
                    processProjectsData(response)
                } catch (e: Exception) {
                    view?.findViewById<View>(R.id.empty_layout)?.let { showViews(it) }
                    ExceptionHandler.handleAndContinue(
                        e, AppController.getAppContext(),
                        this@TenderListingFragment, url, response
                    )
                }
            },
            {
                // Lowering the page makes the next load-more retry the same page, and setLoaded
                // lets the scroll listener fire again.
                hideProgress()
                if (more) currentPageNumber -= 1
                scrollListener?.setLoaded()
                view?.findViewById<View>(R.id.empty_layout)?.let { showViews(it) }
            }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@TenderListingFragment)
            }
        }

        // Volley policy with an initial timeout of 0 ms, Volley's default retry count and a
        // backoff multiplier of 1.
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f)
        AppController.getInstance().addToRequestQueue(request)

    }

    /**
     * hideProgress runs before the isAlive check so the loaders are cleared even when the result
     * is dropped. Each item in data is parsed and added or skipped according to the user type,
     * withBids and the logged-in business's interest status.
     */
    private fun processProjectsData(response: JSONObject) {
        hideProgress()
        if (!isAlive) return

        val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn
        val goodToProceedNoMessage = AppConfig.isResponseGoodToProceed_Without_Message(
            response, myActivity()
        )

        if (goodToProceedNoMessage) {
            val array: JSONArray? = response.optJSONArray("data")
            val businessId = session.businessLoggedInId

            if (array != null) {
                for (i in 0 until array.length()) {
                    val tender_obj = array.getJSONObject(i)
                    val projectQuotationRequestModel = ProjectQuotationRequestModel.fromJson(tender_obj, false, session)

                    // OpenTenders drops APPROVED and PRIVATE_INVITE requests, PrivateInvites keeps
                    // only _OTHER, PRIVATE_INVITE or missing statuses, and every other type drops
                    // only PRIVATE_INVITE.
                    if (userTypeCurrentlyLoggedIn == AppConfig.contractor || withBids) {
                        when (loadType) {
                            LoadType.OpenTenders -> {
                                if (projectQuotationRequestModel.getEoiStatus(businessId) != ExpressionOfInterestStatus.APPROVED &&
                                    projectQuotationRequestModel.getEoiStatus(businessId) != ExpressionOfInterestStatus.PRIVATE_INVITE
                                )
                                    tenderAdapter.addQuotation(projectQuotationRequestModel)
                            }
                            LoadType.PrivateInvites -> {
                                if (projectQuotationRequestModel.getEoiStatus(businessId) == ExpressionOfInterestStatus._OTHER ||
                                    projectQuotationRequestModel.getEoiStatus(businessId) == ExpressionOfInterestStatus.PRIVATE_INVITE ||
                                    projectQuotationRequestModel.getEoiStatus(businessId) == null
                                )
                                    tenderAdapter.addQuotation(projectQuotationRequestModel)
                            }
                            else -> {
                                if (projectQuotationRequestModel.getEoiStatus(businessId) != ExpressionOfInterestStatus.PRIVATE_INVITE)
                                    tenderAdapter.addQuotation(projectQuotationRequestModel)
                            }
                        }
                    } else {
                        // One list entry per business whose interest is still undecided
                        projectQuotationRequestModel.businesses_expressing_interest?.forEach { businesses_expressing_interest: Businesses_Model ->
                            if (projectQuotationRequestModel.getExpression_of_interestStatus(
                                    businesses_expressing_interest.id
                                ) == ExpressionOfInterestStatus.UNKNOWN ||
                                projectQuotationRequestModel.getExpression_of_interestStatus(
                                    businesses_expressing_interest.id
                                ) ==  ExpressionOfInterestStatus._OTHER
                            ) {

                                // The JSON is parsed again for each business so every row owns its
                                // own model. For example, a request with three businesses where
                                // two are UNKNOWN or _OTHER becomes two rows, each holding one
                                // business.
                                val businessTender =
                                    ProjectQuotationRequestModel.fromJson(tender_obj, false, session)
                                businessTender.businesses_expressing_interest =
                                    listOf(businesses_expressing_interest)
                                tenderAdapter.addQuotation(businessTender)

                            }

                        }

                    }
                }

                // Marks the page as done so the scroll listener can ask for the next one.
                scrollListener?.setLoaded()

                // Shows the empty view only when no rows are left after this page's filtering.
                if (tenderAdapter.isEmpty()) {
                    showViews(requireView().findViewById<View>(R.id.empty_layout))
                } else hideViews(requireView().findViewById<View>(R.id.empty_layout))
            } else {
                requireView().findViewById<View>(R.id.empty_layout)?.let {
                    showViews(it)
                }
            }
        } else requireView().findViewById<View>(R.id.empty_layout)?.let {

            showViews(it)
            Utils.doNothing(response)
        }
    }

    /**
     * ExpressedInterest, ByUser, ByProject, ByBusiness, ALL and a null loadType all share the
     * expression-of-interest message.
     */
    private fun showEmptyMessage() {
        val emptyMessage = when (this.loadType) {
            LoadType.OpenTenders -> getString(R.string.no_open_tenders)
            LoadType.PrivateInvites -> getString(R.string.you_have_no_private_invites)
            else -> getString(R.string.no_open_expression_of_nterests)
        }

        requireView().findViewById<TextView>(R.id.emptyMessage)?.text = emptyMessage
    }

    /**
     * An empty list shows the full-screen loader. Otherwise a single loading row is appended,
     * posted to the recycler so the adapter change runs after the current layout or scroll pass.
     */
    override fun showProgress() {

        if (tenderAdapter.isEmpty()) {
            requireView().findViewById<LoadingView>(R.id.loader).visibility = View.VISIBLE
        } else if (!tenderAdapter.isShowingLoading()) {
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler).post {
                tenderAdapter.addLoadingView()
            }
        }
    }

    /**
     * requireView throws once the view is gone, for example when a response arrives after the
     * fragment is destroyed, so that exception is caught and ignored here.
     */
    override fun hideProgress() {
        try {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            requireView().findViewById<LoadingView>(R.id.loader).visibility = View.GONE

            if (!tenderAdapter.isEmpty()) {
                tenderAdapter.removeLoadingView()
            }

            super.hideProgress()
        } catch (e: Exception) {
            Utils.ignoreException(e, this)
        }
    }

    /**
     * No progress dialog is shown for PrivateInvites. A successful request reloads the list from
     * page 1. Throws if the request or its request_id is null.
     */
    private fun sendInterestRequest(projectQuoteReq: ProjectQuotationRequestModel?) {
        if (loadType != LoadType.PrivateInvites)
            showProgress(getString(R.string.please_wait))

        ProjectUtils.sendInterestRequest(
            myActivity(), session, projectQuoteReq?.request_id!!,
            onSuccess = {
                loadTenders()
            },
            onDismiss = { this.hideProgress() })
    }

    companion object {
        /**
         * The project id is stored only when given. Without it, loadTenders reads 0, and the
         * ExpressedInterest URL then has no project part.
         */
        fun newInstance(loadType: LoadType, projectId: ID.Project? = null, withBids: Boolean = false): TenderListingFragment {
            val fragment = TenderListingFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("loadType", loadType)
                projectId?.let { putLong(ExtrasTag.projectId.name, it.`val`()) }
                putBoolean("withBids", withBids)
            }
            return fragment
        }
    }

    // Applies the filters returned by TenderFilter
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == filterRequestCode) {
            val filtersJson = data.getStringExtra("filters")
            if (filtersJson != null) {
                // Only stores the filters; the next loadTenders call picks them up through
                // FilterUtils.applyFilters.
                requireView().findViewById<FilterButton>(R.id.btn_filter).filters = JSONObject(filtersJson)
            }
        }
    }

    /**
     * ByBusiness and ALL have no branches of their own: they load from the roles list URL and show
     * the expression-of-interest empty message.
     */
    enum class LoadType {
        OpenTenders, PrivateInvites, ExpressedInterest, ByBusiness, ByUser, ByProject, ALL
    }

}
