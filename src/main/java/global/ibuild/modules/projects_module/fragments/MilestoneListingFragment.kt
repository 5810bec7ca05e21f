/*
 * Shows a paged list of milestones fetched from the server, either for one project or for the
 * logged-in user, with filtering, search, pull-to-refresh and load-more on scroll. newInstance
 * packs the arguments into a Bundle, and ViewCreated reads them back and wires up the adapter,
 * scroll listener and filter button. onResume either renders a stored milestoneRes or calls
 * loadMilestones, which builds the query URL and sends the request. Each response goes to
 * processMilestonesData, which appends models to the adapter and toggles the empty state. Filters
 * chosen in MilestoneFilter come back through onActivityResult into btn_filter.filters, and the
 * next load reads them from there.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.MilestoneStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.main_files.filters.MilestoneFilter
import global.ibuild.modules.projects_module.activities.MilestoneDetailActivity
import global.ibuild.modules.projects_module.adapters.v2.MilestoneListingAdapter
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.libraries.IbuildJsonObjectRequest
import kotlinx.android.synthetic.main.fragment_milestone_listing.*
import org.json.JSONObject
import java.util.Locale

class MilestoneListingFragment : BaseFragment() {

	private val TAG = javaClass.simpleName
	/**
	 * Non-null assertion: creating this fragment without an active session throws at construction.
	 */
	val session = SessionManager.session()!!
	private val userType = session.userTypeCurrentlyLoggedIn
	private var milestoneAdapter: MilestoneListingAdapter? = null
	private var scrollListener: RecyclerViewLoadMoreScroll? = null
	private var quotationRequestId: ID.QuotationRequest? = null
	// Response shown on resume instead of fetching from the server
	var milestoneRes: JSONObject? = null
	private var projectId: ID.Project? = null
	private var status: MilestoneStatus? = null
	private lateinit var loadType: LoadType

	companion object {
		fun newInstance(
			loadType: LoadType,
			projectId: ID.Project? = null,
			status: MilestoneStatus? = null,
			quotationRequestId: ID.QuotationRequest? = null,
		): MilestoneListingFragment {
			val fragment = MilestoneListingFragment()
			// The quotation request id is only stored when a projectId is given.
			fragment.arguments = Bundle().apply {
				putSerializable(ExtrasTag.status.name, status)
				projectId?.let {
					putLong(ExtrasTag.projectId.name, it.`val`())
					putSerializable(ExtrasTag.requestId.name, quotationRequestId)
				}
				putSerializable(ExtrasTag.loadType.name, loadType)
			}
			return fragment
		}
	}

	enum class LoadType { ByUser, ByProject }

	override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_milestone_listing, container, false)

	override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
		super.ViewCreated(view, savedInstanceState)
		val isCustomer = session.userTypeCurrentlyLoggedIn == AppConfig.customer
		status = arguments?.getSerializable(ExtrasTag.status.name) as? MilestoneStatus
		// Bundle.getLong returns 0 when the key is absent, so an instance built without a
		// projectId passes 0 to wrap.
		projectId = ID.Project.wrap(arguments?.getLong(ExtrasTag.projectId.name))
		quotationRequestId = arguments?.getSerializable(ExtrasTag.requestId.name) as? ID.QuotationRequest
		// Hard cast, which throws if the argument is missing; newInstance always writes it.
		loadType = arguments?.getSerializable(ExtrasTag.loadType.name) as LoadType

		milestoneAdapter = MilestoneListingAdapter(
			myActivity(),
			object : MilestoneListingAdapter.MilestoneListener {
				override fun onMainClick(milestone: Milestones_Model?) {
					// The detail screen gets the milestone id value, or null when the clicked
					// milestone is null.
					goTo(
						MilestoneDetailActivity::class.java,
						false,
						mapOf(ExtrasTag.milestoneId.name to milestone?.milestoneId?.`val`())
					)
				}
			}
		)

		// Apply to recycler view
		recycler.adapter = milestoneAdapter
		recycler.setHasFixedSize(true)
		initList(recycler.layoutManager as LinearLayoutManager)
		Utils.setOnRefreshListener(refresh) { loadMilestones() }

		// Filter button
		view.findViewById<FilterButton>(R.id.btn_filter).setOnClickListener {
			goTo(
				MilestoneFilter::class.java,
				false,
				mutableMapOf<String, String?>().apply {
					// Passes the current filters as a JSON string so the filter screen can start
					// from them.
					btn_filter.filters?.let { put("filters", it.toString()) }
				},
				filterRequestCode
			)
		}
	}

	override fun onResume() {
		super.onResume()
		// A pending stored response takes priority over a network fetch.
		milestoneRes?.let { processMilestonesData(it) } ?: run { loadMilestones() }
	}

	private fun initList(layoutManager: LinearLayoutManager) {
		scrollListener = RecyclerViewLoadMoreScroll(layoutManager).also { listener ->
			listener.setOnLoadMoreListener { loadMilestones(true, currentSearchQuery) }
			recycler.addOnScrollListener(listener)
		}
	}

	fun search(query: String) {
		loadMilestones(searchQuery = query)
	}

	private var currentPageNumber = 1
	private var currentSearchQuery: String? = null

	private fun loadMilestones(more: Boolean = false, searchQuery: String? = null) {
		val businessId = session.businessLoggedInId
		val userId = session.userId

		// ───────── Reset pagination if needed ─────────
		if (!more) {
			currentSearchQuery = searchQuery
			currentPageNumber = 1
			milestoneAdapter?.milestones?.clear()
			recycler.recycledViewPool.clear()
			milestoneAdapter?.notifyDataSetChanged()
		} else currentPageNumber++

		val userRole = session.currentUserRole
		var url = when (loadType) {
			LoadType.ByProject -> {
				// The 50dp bottom padding is applied only when listing by project.
				recycler.setPadding(0, 0, 0, K.dpToPx(50, requireContext()))
				AppConfig.MILESTONES_URL() + "/?project_id=$projectId"
			}
			LoadType.ByUser -> {
				AppConfig.MILESTONES_URL() + "/?projects.user_id=$userId"
			}
		}

		// business_id is added only for business or contractor roles that have a business id.
		if (businessId != null && (userRole == AppConfig.business || userRole == AppConfig.contractor)) {
			url += "&business_id=$businessId"
		}
		quotationRequestId?.let { url += "&project_quotation_request_id=$it" }
		status?.let { url += "&status=${it.toKey()}" }

		// Filters are applied after the fixed parameters, and sort_by is always appended last.
		url = FilterUtils.applyFilters(url, btn_filter.filters)
		url += "&sort_by=sort_key"

		showProgress()

		val jsArrReq = object : IbuildJsonObjectRequest(
			Request.Method.GET,
			url,
			true,
			searchQuery,
			true,
			currentPageNumber,
			{ res ->
				Utils.LogI(TAG, "Response: ", res)
				try {
					// A new search clears the list again when its response arrives, so the results
					// replace whatever the list holds at that moment rather than adding to it.
					if (searchQuery != null && !more) {
						milestoneAdapter?.milestones?.clear()
						recycler.recycledViewPool.clear()
						milestoneAdapter?.notifyDataSetChanged()
					}
					processMilestonesData(res)
				} catch (e: Exception) {
					showEmptyState()
					ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, res)
				}
			},
			{ error ->
				if (more) currentPageNumber--
				hideProgress()
				// After a failure, the empty state appears only if nothing is listed, and the
				// scroll listener is released so scrolling can retry.
				if (milestoneAdapter?.milestones.isNullOrEmpty()) showEmptyState()
				scrollListener?.setLoaded()
			}
		) {
			override fun getHeaders() = AppConfig.getHeadersForJsonUSER(session, this@MilestoneListingFragment)
		}.apply {
			// The initial timeout is 0, with Volley's default retry count and backoff multiplier.
			setRetryPolicy(
				DefaultRetryPolicy(
					0,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
				)
			)
		}

		AppController.getInstance().addToRequestQueue(jsArrReq)
	}

	fun processMilestonesData(response: JSONObject) {
		hideProgress()
		// Rows are appended only when the response passes this check. The empty-state check below
		// runs either way.
		if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
			response.optJSONArray("data")?.let { arr ->
				(0 until arr.length()).map { arr.getJSONObject(it) }.map { Milestones_Model.fromJson(it) }
					.forEach { milestoneAdapter?.milestones?.add(it) }
				milestoneAdapter?.notifyDataSetChanged()
				scrollListener?.setLoaded()
			}
		} else Utils.doNothing(response)

		val milestones = milestoneAdapter?.milestones
		if (emptyState != null && milestones?.isEmpty() == true) {
			emptyState.visibility = View.VISIBLE
			// Contractors keep the layout's existing empty message instead of this text.
			if (userType != AppConfig.contractor) emptyState.setEmptyMessage(getString(R.string.no_milestones_created_yet))
		} else emptyState?.visibility = View.GONE

		// Clearing this makes the next onResume fetch from the server.
		milestoneRes = null
	}

	fun showEmptyState() {
		emptyState.setEmptyMessage(getString(R.string.no_milestones_created_yet))
		showViews(myActivity(), emptyState)
	}

	override fun showProgress() {
		// An empty list shows the full-screen loader. Otherwise a loading row is added at the end
		// of the list, and hideProgress removes it.
		if (milestoneAdapter?.milestones?.isEmpty() == true) {
			loader.visibility = View.VISIBLE
		} else milestoneAdapter?.addLoadingView()
	}

	override fun hideProgress() {
		// Does nothing when the loader view is not available, for example before the view exists.
		if (loader != null) {
			refresh?.isRefreshing = false
			loader?.visibility = View.GONE
			// Only a non-empty list can hold the loading row, since showProgress adds it only in
			// that case.
			milestoneAdapter?.milestones?.takeIf { it.isNotEmpty() }?.let { milestoneAdapter?.removeLoadingView() }
		}
	}

	private fun openActivity(detail: String) {
		val intent = Utils.Intent(myActivity(), SharedMainActivity::class.java)
		Utils.putIntentExtra(intent, ExtrasTag.name, detail)
		Utils.startActivity(this, intent)
	}

	/**
	 * Returns an empty list when the adapter or its list is null or empty. Names are lowercased
	 * with the default locale, and null names stay null.
	 */
	val milestoneNames: List<String?>?
		get() {
			return if (milestoneAdapter?.milestones.isNullOrEmpty()) emptyList()
			else milestoneAdapter?.milestones?.map { it?.milestoneName?.lowercase(Locale.getDefault()) }
		}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode == Activity.RESULT_OK && data != null) {
			// Only results from the filter screen are handled. The new filters are used by the
			// next loadMilestones call.
			if (requestCode == filterRequestCode) {
				data.getStringExtra("filters")?.let { btn_filter.filters = JSONObject(it) }
			}
		}
	}
}
