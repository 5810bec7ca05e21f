/*
 * Shows developments in a list with a loader, an empty message and swipe-to-refresh, and opens a
 * details screen when an item is tapped. ViewCreated builds the adapter, connects the recycler and
 * the refresh gesture, and shows the loader. setData and showEmptyState read the view, and setData
 * also uses the adapter, so both must run after it. setData shows the list, and showEmptyState
 * swaps the list for the empty layout. Each swipe goes to a refresh listener chosen at that
 * moment.
 */
package global.ibuild.modules.projects_module.fragments.developments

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
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.projects_module.activities.DevelopmentDetailsActivity
import global.ibuild.modules.projects_module.adapters.v2.DevelopmentsAdapter
import global.ibuild.modules.projects_module.interfaces.MultiRefreshListener
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ListingViewType
import global.ibuild.modules.shared_files.Utils

class DevelopmentsListingFragment : BaseFragment() {

    /**
     * Assigned in ViewCreated, so calling setData before that throws because the property is not
     * yet initialised.
     */
    private lateinit var developmentsAdapter: DevelopmentsAdapter
    /**
     * When set, this takes priority over a parent fragment or activity that implements the
     * listener.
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

        // Tapping an item starts the details activity with the item's id value stored under the
        // enum constant's name, so the receiving screen must read it with that same key.
        developmentsAdapter =
            DevelopmentsAdapter(myActivity(), ListingViewType.LIST) {
                Utils.startActivity(
                    myActivity(),
                    Utils.Intent(myActivity(), DevelopmentDetailsActivity::class.java).apply {
                        putExtra(ExtrasTag.developmentId.name, it.id?.`val`())
                    }
                )
            }

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).apply {
            // The recycler's own size is treated as not depending on the adapter's contents, so
            // changes to the items don't resize the recycler itself.
            setHasFixedSize(true)
            layoutManager = IBuildLinearLayoutManager(myActivity())
            adapter = developmentsAdapter
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).apply {
            this.setOnRefreshListener {
                // The listener is resolved again on every swipe, so a parent or activity that
                // implements the listener is still found. The order is the listener from
                // newInstance, then the parent fragment, then the activity.
                val listener = refreshListener
                    ?: (parentFragment as? MultiRefreshListener)
                    ?: (getActivity() as? MultiRefreshListener)
                // With no listener the spinner stops at once, because otherwise it would stay
                // until setData runs.
                if (listener != null) listener.onRefresh() else this.isRefreshing = false
            }
        }

        // The loader stays visible until setData or showEmptyState hides it, and this step is
        // skipped when the fragment has no activity.
        getActivity()?.let { activity ->
            showViews(activity, requireView().findViewById<LoadingView>(R.id.loader))
        }
    }


    fun setData(developments: List<Development>) {

        // Hiding the empty layout as well lets a list that arrives after an empty result replace
        // the message.
        getActivity()?.let { activity ->
            hideViews(
                activity,
                requireView().findViewById<LoadingView>(R.id.loader),
                requireView().findViewById<View>(
                    R.id.empty_layout
                )
            )
        }
        getActivity()?.let { activity ->
            showViews(activity, requireView().findViewById<IbuildRecyclerView>(R.id.recycler))
        }

        // This ends the spinner of a swipe-triggered refresh if one is showing.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.apply {
            this.isRefreshing = false
        }

        developmentsAdapter.addDevelopments(developments)
    }

    /**
     * The adapter's items are left as they were, and only the visible views change.
     */
    fun showEmptyState() {
        requireView().findViewById<TextView>(R.id.emptyMessage)?.apply {
            this.text = getString(R.string.no_developments)
        }
        getActivity()?.let { activity ->
            hideViews(
                activity,
                requireView().findViewById<LoadingView>(R.id.loader),
                requireView().findViewById<IbuildRecyclerView>(
                    R.id.recycler
                )
            )
        }
        getActivity()?.let { activity ->
            showViews(
                activity, requireView().findViewById<View>(
                    R.id.empty_layout
                )
            )
        }
    }

    companion object {
        fun newInstance(refreshListener: MultiRefreshListener): DevelopmentsListingFragment {
            val instance = DevelopmentsListingFragment()
            // Only set here and not kept in the arguments bundle, so an instance the framework
            // recreates with its no-argument constructor has a null listener and swipes fall
            // back to a host that implements the listener, or just stop the spinner.
            instance.refreshListener = refreshListener
            return instance
        }
    }

}
