/*
 * Builds the projects screen: a toolbar that navigates up, a tabbed ViewPager of
 * ProjectListingFragment pages chosen by the logged-in user type, and a search field that forwards
 * queries to the page on screen. Customers get four tabs and contractors two, while any other user
 * type gets no pages, and the search handlers then return at once.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

class ProjectsFragment : BaseFragment() {

    private var pagerAdapter: PagerAdapter? = null
    /**
     * Read once in ViewCreated to decide which tabs exist.
     */
    private var session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_projects, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(requireView().findViewById<Toolbar>(R.id.toolbar), View.OnClickListener {
            // Goes up one level on the navigation graph that holds this view.
            Navigation.findNavController(view).navigateUp()
        })
        initHomeActionBar(requireView().findViewById<Toolbar>(R.id.toolbar),requireView().findViewById<AppBarLayout>(R.id.app_bar_layout))

        // The child fragment manager makes the pages nested fragments owned by this screen.
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity())

        val userType = session.userTypeCurrentlyLoggedIn
        // Tab order follows addFrag order, so for a customer position 2 is the Active page.
        if (userType == AppConfig.customer) {
            pagerAdapter!!.addFrag(ProjectListingFragment.newInstance(ProjectListingFragment.LoadType.Draft), getString(R.string.draft_projects_button))
            pagerAdapter!!.addFrag(ProjectListingFragment.newInstance(ProjectListingFragment.LoadType.OutForBids), getString(R.string.out_for_bids_))
            pagerAdapter!!.addFrag(ProjectListingFragment.newInstance(ProjectListingFragment.LoadType.Active), getString(R.string.active_projects))
            pagerAdapter!!.addFrag(ProjectListingFragment.newInstance(ProjectListingFragment.LoadType.Completed), getString(R.string.completed_projects))
        } else if (userType == AppConfig.contractor) {
            // For a contractor position 0 is Active and 1 is Completed.
            pagerAdapter!!.addFrag(ProjectListingFragment.newInstance(ProjectListingFragment.LoadType.Active), getString(R.string.active_projects))
            pagerAdapter!!.addFrag(ProjectListingFragment.newInstance(ProjectListingFragment.LoadType.Completed), getString(R.string.completed_projects))
        }

        val vp = requireView().findViewById<ViewPager>(R.id.viewpager)
        vp.adapter = pagerAdapter

        // The adapter is set before this call, so the tabs are built from pages that already
        // exist.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpager))

        requireView().findViewById<SearchField>(R.id.search).setOnQuery{
            // With no pages there is no fragment at currentItem, so the query is dropped.
            if ((pagerAdapter?.count ?: 0) == 0) return@setOnQuery
            val position = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
            (pagerAdapter?.get(position) as ProjectListingFragment).search(it)
        }
        requireView().findViewById<SearchField>(R.id.search).setOnEmpty{
            if ((pagerAdapter?.count ?: 0) == 0) return@setOnEmpty
            val position = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
            (pagerAdapter?.get(position) as ProjectListingFragment).search(null)
        }
    }

}
