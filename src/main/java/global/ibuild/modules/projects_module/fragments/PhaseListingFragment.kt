/*
 * Shows the phases of one checklist in a recycler list and opens a phase's detail screen on tap.
 * The checklist, its raw JSON and the item id arrive through newInstance and are kept across
 * re-creation by onSaveInstanceState and onCreate. Each tap opens PhaseDetailActivity with those
 * values plus the phase id and whether it may proceed. When that screen returns RESULT_OK, the
 * fragment passes RESULT_OK on to its host activity, fetches the checklist again by item id
 * through MiyamotoUtils and rebuilds the list from it.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.projects_module.MiyamotoUtils
import global.ibuild.modules.projects_module.activities.PhaseDetailActivity
import global.ibuild.modules.projects_module.adapters.v2.PhaseListingAdapter
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class PhaseListingFragment : BaseFragment() {
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_phase_listing, container, false)
    }

    private val TAG = javaClass.simpleName
    private val session = SessionManager.session()
    private var phaseAdapter: PhaseListingAdapter? = null
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    /**
     * Set by newInstance, restored from saved state or replaced after a successful detail screen;
     * initData reads the phases from here.
     */
    private var checkList: CheckList? = null
    private var itemId: Long? = null
    /**
     * Raw checklist JSON, sent as the "res" extra to the detail screen.
     */
    private var checkListRes: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost what newInstance set:
        // the checklist, its JSON and the item come back from the saved state.
        if (savedInstanceState != null) {
            checkList = savedInstanceState.getString("checklist")?.let { CheckList.fromJSON(JSONObject(it)) }
            checkListRes = savedInstanceState.getString("res")?.let { JSONObject(it) }
            // The item id is stored as a Serializable, so a missing key casts to null rather than
            // failing.
            itemId = savedInstanceState.getSerializable("item_id") as Long?
        }
    }

    /**
     * Keys here must match the ones read in onCreate; a null checklist or response stores a null
     * string, which onCreate turns back into null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("checklist", checkList?.raw?.toString())
        outState.putString("res", checkListRes?.toString())
        outState.putSerializable("item_id", itemId)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Tapping a phase opens its detail screen; the result comes back to onActivityResult under
        // REPORT_REQUEST_CODE.
        phaseAdapter = PhaseListingAdapter(myActivity() as Context, object : PhaseListingAdapter.MilestoneListener {
            override fun onMainClick(phase: Phase?, canProceed: Boolean) {
                // A null phase or phase id sends a null phase id extra.
                goTo(PhaseDetailActivity::class.java,
                        false,
                        mapOf(
                                "res" to checkListRes?.toString(),
                                "item_id" to itemId,
                                ExtrasTag.phaseId.name to phase?.id?.`val`(),
                                ExtrasTag.canProceed.name to canProceed
                        ),
                        REPORT_REQUEST_CODE
                )
            }

        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = phaseAdapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        // The recycler's layout manager must be a LinearLayoutManager, or this cast throws.
        initList(requireView().findViewById<IbuildRecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager)
        initData()
    }

    private fun initData() {
        // Clearing first keeps repeated calls from piling up: a checklist with 3 phases leaves
        // exactly 3 rows however often this runs, and a null checklist leaves the list empty.
        phaseAdapter?.phases?.clear()
        phaseAdapter?.notifyDataSetChanged()

        phaseAdapter?.phases?.addAll(checkList?.phases ?: ArrayList())
        phaseAdapter?.notifyDataSetChanged()
    }

    private fun initList(layoutManager: LinearLayoutManager) {
        scrollListener = RecyclerViewLoadMoreScroll(layoutManager)
        scrollListener?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
            }
        })

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addOnScrollListener(scrollListener!!)
    }

    companion object {
        /**
         * The values are stored in fields, not in the fragment's arguments bundle, so
         * onSaveInstanceState is what carries them through re-creation.
         */
        fun newInstance(checkList: CheckList?, checkListRes: JSONObject?, itemId: Long?): PhaseListingFragment {
            val fragment: PhaseListingFragment = PhaseListingFragment()
            fragment.checkList = checkList
            fragment.checkListRes = checkListRes
            fragment.itemId = itemId
            return fragment
        }
    }

    override fun showProgress() {
        requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE
    }

    /**
     * Stops the pull-to-refresh spinner, hides the loader and drops the adapter's loading row, the
     * last only when phases are present.
     */
    override fun hideProgress() {
        if (requireView().findViewById<View>(R.id.loader) != null) {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.refresh) != null)
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            if (requireView().findViewById<View>(R.id.loader) != null)
                requireView().findViewById<View>(R.id.loader).visibility = View.GONE
            if (phaseAdapter?.phases?.isNotEmpty() == true)
                phaseAdapter?.removeLoadingView()
        }
    }

    /**
     * Matched in onActivityResult to tell the detail screen's return apart from other results.
     */
    private val REPORT_REQUEST_CODE = 902
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REPORT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Passing RESULT_OK up lets the caller of the host activity receive a successful
                // result as well.
                activity?.setResult(Activity.RESULT_OK)
                MiyamotoUtils.loadMiyamotoData(
                        myActivity(),
                        itemId!!,
                        showProgress = {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
                        },
                        dismissProgress = {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        },
                        onResult = { checkList, projectsModel ->
                            this.checkList = checkList
                            this.checkListRes = checkList?.raw
                            initData()
                        }
                )
            }
        }

    }
}
