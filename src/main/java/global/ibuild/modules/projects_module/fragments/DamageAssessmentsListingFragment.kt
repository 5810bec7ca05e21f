/*
 * Shows the list tab of damage assessments: a recycler, a loader, an empty layout and
 * swipe-to-refresh. The parent creates it through newInstance, which stores a refresh callback. A
 * swipe calls that callback instead of loading anything here. When the view is created only the
 * loader is shown. The parent later calls setData or showEmptyState, which hide the loader, switch
 * between the recycler and the empty layout and stop the refresh spinner. Tapping a row opens
 * DamageAssessmentActivity with the assessment as an extra.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.projects_module.activities.DamageAssessmentActivity
import global.ibuild.modules.projects_module.adapters.v2.DamageAssessmentsAdapter
import global.ibuild.modules.projects_module.interfaces.MultiRefreshListener
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ListingViewType
import global.ibuild.modules.shared_files.Utils

class DamageAssessmentsListingFragment : BaseFragment() {
    private lateinit var assessmentsAdapter: DamageAssessmentsAdapter
    companion object {
        /**
         * The callback is set on the new instance through apply, before the fragment is attached.
         */
        fun newInstance(refreshListener:MultiRefreshListener) =
            DamageAssessmentsListingFragment().apply {
                this.refreshListener = refreshListener
            }
    }
    /**
     * Stays null unless newInstance sets it. While it is null, a swipe calls nothing.
     */
    private var refreshListener: MultiRefreshListener? = null
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_miyamoto_assessments_listing, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        assessmentsAdapter = DamageAssessmentsAdapter(myActivity(), ListingViewType.LIST, object : DamageAssessmentsAdapter.AssessmentsListener{
            override fun onAssessmentClicked(assessment: DamageAssessment) {
                val intent = Utils.Intent(myActivity(), DamageAssessmentActivity::class.java)
                Utils.putIntentExtra(intent, ExtrasTag.assessment, assessment)
                Utils.startActivity(myActivity(), intent)
            }

        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setLayoutManager(IBuildLinearLayoutManager(myActivity()))
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setAdapter(assessmentsAdapter)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            if (refreshListener != null) refreshListener!!.onRefresh()
        }
        // The loader stays visible until the parent calls setData or showEmptyState.
        activity?.let { showViews(it, requireView().findViewById(R.id.loader)) }
    }

    /**
     * Calls requireView, so it must only be called while this fragment's view exists. It hides the
     * loader and the empty layout before showing the recycler.
     */
    fun setData(data:List<DamageAssessment>){
        activity?.let { hideViews(it, requireView().findViewById(R.id.loader), requireView().findViewById(R.id.empty_layout)) }
        activity?.let { showViews(it, requireView().findViewById(R.id.recycler)) }
        // This stops the swipe spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        // The list is given to the adapter through its addData method.
        assessmentsAdapter.addData(data)
    }

    /**
     * Sets the empty-assessments message, hides the loader and the recycler, shows the empty
     * layout and stops the swipe spinner. Like setData, it needs the view to exist.
     */
    fun showEmptyState(){
        requireView().findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.empty_damage_assessments)
        activity?.let { hideViews(it, requireView().findViewById(R.id.loader),requireView().findViewById(R.id.recycler)) }
        activity?.let { showViews(it, requireView().findViewById(R.id.empty_layout)) }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
    }

}
