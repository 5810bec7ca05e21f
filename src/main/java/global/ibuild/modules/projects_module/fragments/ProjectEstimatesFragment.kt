/*
 * Lists a project's estimates by merging three server queries into one adapter list: quotation
 * requests from private invites, one row per business that expressed interest in a request, and
 * quotations. The list is reloaded on resume, on pull-to-refresh and on scrolling to the end, each
 * time through a single batched request whose response rebuilds the adapter's estimates from
 * scratch. The project id travels in the fragment arguments written by newInstance. The loader is
 * shown before each request and hidden once the response handler finishes, whether parsing
 * succeeded or threw.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.projects_module.adapters.ProjectEstimateAdapter
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Quotations_Model
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONArray
import org.json.JSONObject

class ProjectEstimatesFragment : BaseFragment() {
    private lateinit var adapter: ProjectEstimateAdapter
    /**
     * Created once in initList and attached to the recycler; reaching the list end calls back into
     * loadEstimates.
     */
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    private val TAG = javaClass.simpleName
    /**
     * Passed to the query builders and to ProjectQuotationRequestModel parsing.
     */
    private val session: SessionManager = SessionManager.session()

    /**
    * companion objects block
    */
    companion object {
        // With a null id the key is never written, so Bundle.getLong later returns 0 and the URLs
        // are built with project id 0.
        fun newInstance(projectId: ID.Project? = null): ProjectEstimatesFragment {
            val f = ProjectEstimatesFragment()
            val args = Bundle()
            if (projectId != null)
                args.putLong(ExtrasTag.projectId.name, projectId.`val`())
            f.arguments = args
            return f
        }
    }

    /**
     * override region.(lifecycle of fragments)
     */
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_estimate_listing, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Sets the placeholder text before the adapter exists, so an empty screen already shows
        // it.
        showEmptyMessage()

        // The adapter must be assigned here because onResume, which runs after this, calls
        // loadEstimates and that touches the lateinit adapter.
        adapter = ProjectEstimateAdapter(requireContext(), {})
        view.findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        view.findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        // The cast only succeeds if the recycler already holds an IBuildLinearLayoutManager;
        // otherwise a ClassCastException is thrown here.
        initList(view.findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager as IBuildLinearLayoutManager)
        Utils.setOnRefreshListener(requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)) {
            loadEstimates()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment returns to the foreground, so the list reflects changes
        // made on other screens.
        loadEstimates()
    }

    private fun initList(layoutManager: IBuildLinearLayoutManager) {
        scrollListener = RecyclerViewLoadMoreScroll(layoutManager as LinearLayoutManager)
        // The load-more callback runs the same three-part query as a refresh.
        scrollListener?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadEstimates(true)
            }
        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addOnScrollListener(scrollListener!!)
    }

   private fun loadEstimates(more: Boolean? = false) {
       // Reads 0 when the key is absent, and null only when the fragment has no arguments at all.
       val activityId: Long? = arguments?.getLong(ExtrasTag.projectId.name)
       // Drops cached view holders before the list contents are replaced.
       requireView().findViewById<IbuildRecyclerView>(R.id.recycler).recycledViewPool.clear()

       // The order of these three URLs matters: the response's data array is read back by index,
       // with 0 for private invites, 1 for expressions of interest and 2 for quotations.
       val requestUrl1 = "${AppConfig.QUOTATION_REQUESTS()}/?projects.project_id=${activityId}&private_invite=true"
       val requestUrl2 = "${AppConfig.QUOTATION_REQUESTS()}/?projects.project_id=${activityId}&expression_of_interest.project_id=$activityId"
       val quotationUrl = "${AppConfig.QUOTATIONS_URL()}/?projects.project_id=${activityId}"

       // The same specs are sent with the request and handed to ExceptionHandler, so a failure
       // report carries the exact query.
       val specs = Utils.makeSimpleListQueryBody(
           session,
           requestUrl1,
           requestUrl2,
           quotationUrl
       )

       showProgress(getString(R.string.loading_data___))
       val request = Utils.makeSimpleListQuery(
           session,
           this,
           object : Response.Listener<JSONObject> {
               override fun onResponse(jObj: JSONObject) {
                   try {

                       //get data ranges
                       val data: JSONArray? = jObj.optJSONArray("data")
                       // If data is missing, the list is left as it was, but hideProgress below
                       // still runs.
                       if (data != null) {
                           val requestData1 = Utils.getJSONObject(data, 0)
                           val requestData2 = Utils.getJSONObject(data, 1)
                           val quoteData = Utils.getJSONObject(data, 2)

                           // Clearing first makes each response replace the list rather than
                           // append to it, for refreshes and load-more alike.
                           adapter.estimates.clear()

                           //loop quotation requests
                           if (AppConfig.isResponseGoodToProceed_Without_Message(requestData1, requireContext())) {
                               // Each private-invite request becomes one row, added in server
                               // order.
                               Utils.getDataArray(requestData1)?.asList()?.map {
                                   ProjectQuotationRequestModel.fromJson(it, false, session)
                               }?.forEach {
                                   adapter.estimates.add(it)
                               }
                           }

                           //loop request of interests
                           if (AppConfig.isResponseGoodToProceed_Without_Message(requestData2, requireContext())) {
                               // An interested request is expanded into one row per business. A
                               // request with three interested businesses yields three rows, each
                               // listing a single business; a request with none yields no row.
                               Utils.getDataArray(requestData2)?.asList()?.forEach { dataItem ->
                                   ProjectQuotationRequestModel.fromJson(dataItem, false, session).apply {
                                       val businesses_expressing_interest = this.businesses_expressing_interest
                                       businesses_expressing_interest.forEach {
                                           // The JSON is parsed again for each business, so each
                                           // row gets its own model instance and changing one
                                           // row's image or business list leaves the others
                                           // untouched.
                                           val model = ProjectQuotationRequestModel.fromJson(dataItem, false, session)
                                           model.apply {
                                               // The row only takes the business's featured image,
                                               // or else its default image, when the request itself
                                               // has no image.
                                               if (this.imageUrl.isNullOrEmpty()) {
                                                   this.imageUrl = it.featured_image_url ?: it.featured_image_default
                                               }

                                               this.businesses_expressing_interest = listOf(it)
                                           }

                                           adapter.estimates.add(model)
                                       }
                                   }
                               }
                           }

                           //quotations before the approved one, then the approved one last
                           if (AppConfig.isResponseGoodToProceed_Without_Message(quoteData, requireContext())) {
                               // Items for which fromJson returns null are dropped.
                               val quotations = Utils.getDataArray(quoteData)?.asList()?.mapNotNull {
                                   Quotations_Model.fromJson(it)
                               }

                               // If several quotations are approved, find picks the first one in
                               // response order.
                               val approvedQuotation = quotations?.find { it.quotationStatus == QuotationStatus.APPROVED }

                               quotations?.forEach { quote ->
                                   if (approvedQuotation == null) {
                                       adapter.estimates.add(quote)
                                   } else {
                                       // The cutoff is the approval date, or the creation date
                                       // when there is no approval date.
                                       val approvedFor = approvedQuotation.approvalDate ?: approvedQuotation.createdAt

                                       // Example: approved on day 10, with other quotes created on
                                       // day 5 and day 12. Day 5 is kept and day 12 is dropped,
                                       // then the approved quote is appended last. Because before
                                       // is strict, a quote created at exactly the cutoff is
                                       // dropped.
                                       if (quote.quotationId != approvedQuotation.quotationId && quote.createdAt.before(approvedFor)) {
                                           adapter.estimates.add(quote)
                                       }
                                   }
                               }

                               if (approvedQuotation != null) adapter.estimates.add(approvedQuotation)
                           }

                           // Only sets the placeholder text; nothing here hides it when rows
                           // exist.
                           if (adapter.estimates.isEmpty()) {
                               showEmptyMessage()
                           }

                           adapter.notifyDataSetChanged()
                       }
                   } catch (e: Exception) {
                       // Exceptions for which Utils.unattached returns true are dropped silently;
                       // all others are reported together with the specs and the raw response.
                       if (!Utils.unattached(e)) {
                           ExceptionHandler.handleAndContinue(
                               e,
                               this,
                               this,
                               specs,
                               jObj)
                       }
                   }

                   // Placed outside try/catch so the loader and refresh spinner stop on both the
                   // success path and the failure path.
                   hideProgress()
               }
           },
           specs
       )

       request.setRetryPolicy(DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
       // Volley delivers the response on the main thread, so the adapter is changed from the UI
       // thread.
       AppController.getInstance().addToRequestQueue(request)
    }



    private fun showEmptyMessage() {
        // The safe call skips layouts that have no emptyMessage view.
        requireView().findViewById<TextView>(R.id.emptyMessage)?.text = getString(R.string.nothing_yet)
    }

    /**
     * fragment's override methods(Overriding block)
     */
    override fun showProgress() {
        requireView().findViewById<LoadingView>(R.id.loader)?.visibility = View.VISIBLE
    }

    /**
     * The loader view has no text, so msg is not shown; this only makes the loader visible.
     */
    override fun showProgress(msg: String) {
        showProgress()
    }


    override fun hideProgress() {
        super.hideProgress()
        // Also ends the pull-to-refresh spinner, so a refresh started by the user stops once its
        // response has been handled.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

        requireView().findViewById<LoadingView>(R.id.loader)?.visibility = View.GONE
    }
}
