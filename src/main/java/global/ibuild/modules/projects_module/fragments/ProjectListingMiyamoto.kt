/*
 * Shows a list of projects, parsed from a JSON array string, in a recycler view, and opens the
 * project details screen when a row is tapped. The adapter is built in ViewCreated; initData then
 * replaces its whole list and stops the swipe spinner. A swipe hands the reload to the
 * MultiRefreshListener, which is expected to come back through initData. initChecklistData loads
 * checklists for the listed project ids through MiyamotoUtils, counts open corrective actions per
 * checklist on a worker thread, and gives that map to the adapter on the UI thread.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.projects_module.MiyamotoUtils
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.adapters.v2.ProjectListingAdapter
import global.ibuild.modules.projects_module.interfaces.MultiRefreshListener
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONArray

import java.io.Serializable

class ProjectListingMiyamoto : BaseFragment() {

    /**
     * Passed to Projects_Model.fromJson for each object that initData parses.
     */
    private val session = SessionManager.session()
    /**
     * Stays null until ViewCreated, so initData uses safe calls and initChecklistData returns
     * early before then.
     */
    var adapter: ProjectListingAdapter? = null
    /**
     * Kept only in memory, so an instance built without newInstance, such as one the system
     * recreates, has a null listener here.
     */
    private var multiRefreshListener: MultiRefreshListener? = null

    companion object {
        /**
         * Only "data" goes into the arguments bundle. The listener is set on this instance alone,
         * so with a null listener the swipe only stops its spinner.
         */
        fun newInstance(data: String?, refreshListener: MultiRefreshListener): ProjectListingMiyamoto {
            val fragment = ProjectListingMiyamoto()
            fragment.multiRefreshListener = refreshListener
            val bundle = Bundle()
            bundle.putString("data", data)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must contain the recycler and refresh ids looked up below.
        return inflater.inflate(R.layout.fragment_my_hardwares, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        adapter = ProjectListingAdapter(
            myActivity(),
            object : ProjectListingAdapter.ProjectListener {
                override fun onMainClick(project: Projects_Model?) {
                    val intent = Utils.Intent(myActivity(), ProjectDetailsActivity::class.java)
                    // A null project or id puts a null extra under the projectId key.
                    intent.putExtra(ExtrasTag.projectId.name, project?.projectId?.`val`() as Serializable?)
                    Utils.startActivity(this@ProjectListingMiyamoto, intent)
                }

                override fun onActionButton(project: Projects_Model?, action: ProjectListingAdapter.Action) {

                }
            })
        adapter!!.viewType = 480
        // Fixed size tells the recycler that content changes never resize it, which saves a layout
        // pass on each notify.
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setAdapter(adapter)

        // The spinner started by this swipe is stopped in initData, or here when no listener is set.
        Utils.setOnRefreshListener(requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)) {
            // Copied to a local so the mutable property can be smart-cast after the null check.
            val listener = multiRefreshListener
            if (listener != null) {
                listener.onRefresh()
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            }
        }
    }

    fun initData(data: String?) {
        // Clearing first means a null data string leaves an empty list, and malformed JSON, which
        // makes JSONArray throw JSONException, happens after the list is already shown empty.
        adapter?.projects?.clear()
        adapter?.notifyDataSetChanged()
        data?.let {
            val jsArray = JSONArray(it)
            // Indices 0 until length keep the JSON order, so an array of two objects yields two
            // models at positions 0 and 1.
            adapter?.projects?.addAll((0 until jsArray.length()).map { i ->
                Projects_Model.fromJson(jsArray.getJSONObject(i), session)
            })
        }
        adapter?.notifyDataSetChanged()
        // The spinner is stopped whether or not any data came in.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.let {
            it.isRefreshing = false
        }
    }

    private fun initChecklistData() {
        // Both guards make the method a no-op before the view and adapter exist.
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refresh) == null)
            return
        if (adapter == null)
            return
        // Progress per checklist, keyed by checklist itemId.
        val projectMap = mutableMapOf<Long, Double>()
        val openCorrectiveActions = mutableMapOf<Long, Int>()
        MiyamotoUtils.loadAllMiyamotoData(
            myActivity(),
            adapter!!.projects.map { it?.projectId!! }.toMutableList(),
            {
                // The first two lambdas turn the spinner on and off; the third receives the loaded
                // checklists.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.let {
                    it.isRefreshing = true
                }
            }, {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.let {
                    it.isRefreshing = false
                }
            }, {
                // Progress and open corrective actions per checklist are computed off the main thread
                Thread {
                    it.forEach { jsonArray ->
                        val checklist = jsonArray
                        projectMap[checklist.itemId] = MiyamotoUtils.calculateProjectProgress(checklist)
                        // Starting each itemId at 0 guarantees the non-null assertion below finds
                        // a value.
                        openCorrectiveActions[checklist.itemId] = 0

                        checklist.phases?.forEach { phase ->
                            phase.reports?.forEach { report ->
                                report?.checklistUpdates?.forEach { update ->
                                    if (update?.checklistCorrectiveActions != null) {
                                        // Adds this update's open actions to the running total, so
                                        // updates with 3 and 1 open actions give 4 for that
                                        // checklist.
                                        openCorrectiveActions[checklist.itemId] = openCorrectiveActions[checklist.itemId]!!
                                            .plus(update.checklistCorrectiveActions.count { action ->
                                                action.status == CorrectiveActionStatus.open
                                            })
                                    }
                                }
                            }
                        }
                    }

                    // Adapter changes must run on the UI thread; if myActivity() returns null, the
                    // adapter is not updated.
                    myActivity()?.runOnUiThread {
                        adapter?.correctiveActions = openCorrectiveActions
                        adapter?.notifyDataSetChanged()
                    }
                }.start()

            }
        )
    }

}
