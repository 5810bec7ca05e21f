/*
 * Builds the jobs screen as tabbed pages in a ViewPager, and the pages depend on the user type
 * stored in the session. Workers get four pages: open jobs, applications on open jobs, accepted
 * applications, and accepted applications on ended jobs. Contractors and foremen get business job
 * lists filtered by open, ongoing and ended status, and any other type gets no pages. The search
 * field sends each query, or null when it is emptied, to the page currently shown. A contractor
 * who arrives with FROM set to "show_active" starts on the second page.
 */
package global.ibuild.modules.jobs_module.fragments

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
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.libraries.enums.JobStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

class JobssFragment   : BaseFragment() {
    private var pagerAdapter: PagerAdapter? = null
    /**
     * Fetched once when the fragment is built; the user type is read each time the view is
     * created.
     */
    private  val session = SessionManager.session()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_jobs, container, false)
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view,savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(requireView().findViewById<Toolbar>(R.id.toolbar), View.OnClickListener { Navigation.findNavController(view).navigateUp() })
        initHomeActionBar(requireView().findViewById<Toolbar>(R.id.toolbar), requireView().findViewById<AppBarLayout>(R.id.app_bar_layout))

        // A new adapter is built on every view creation, so the pages are rebuilt from the session
        // each time.
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity())
        with(session){
           // A user type not matched here leaves the adapter without any pages.
           when(userTypeCurrentlyLoggedIn){
               AppConfig.worker -> {
                   pagerAdapter?.addFrag(JobListingFragment.newInstance(JobListingFragment.LoadType.Open),getString(R.string.open_jobs))
                   // Unlike the next two tabs, this one pairs APPLIED applications with open jobs,
                   // while the others use ACCEPTED alone or ACCEPTED with ended jobs.
                   pagerAdapter?.addFrag(ApplicationsListingFragment.newInstance(ApplicationsListingFragment.LoadType.ByUser, JobApplicationStatus.APPLIED, JobStatus.open), getString(R.string.applied))
                   pagerAdapter?.addFrag(ApplicationsListingFragment.newInstance(ApplicationsListingFragment.LoadType.ByUser, JobApplicationStatus.ACCEPTED), getString(R.string.active))
                   pagerAdapter?.addFrag(ApplicationsListingFragment.newInstance(ApplicationsListingFragment.LoadType.ByUser, JobApplicationStatus.ACCEPTED, JobStatus.ended), getString(R.string.complete))
               }
               AppConfig.contractor, AppConfig.foreman -> contractorPages()
               else -> {}
           }
        }

       requireView().findViewById<ViewPager>(R.id.viewpager).apply {
           adapter = pagerAdapter
       }
        requireView().findViewById<TabLayout>(R.id.tabLayout).apply {
            setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpager))
        }
        // Only the page at the current index receives the query, and page types other than the two
        // listed ignore it.
        requireView().findViewById<SearchField>(R.id.search).setOnQuery {
            val item = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
            when(val fragment = pagerAdapter?.get(item)) {
                is JobListingFragment -> fragment.search(it)
                is ApplicationsListingFragment -> fragment.search(it)
            }

        }

        // A null query is what each listing's search receives when the field is cleared.
        requireView().findViewById<SearchField>(R.id.search).setOnEmpty {
            val item = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
            when(val fragment = pagerAdapter?.get(item)) {
                is JobListingFragment -> fragment.search(null)
                is ApplicationsListingFragment -> fragment.search(null)
            }

        }

        // With a single page, the tab strip is hidden and that page's title becomes the toolbar
        // title.
        if (pagerAdapter?.size == 1){
            requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
            requireView().findViewById<Toolbar>(R.id.toolbar).title = pagerAdapter?.getPageTitle(0)
        }

        // Index 1 is the ongoing-jobs page built by contractorPages; foremen share those pages but
        // are not switched, and the "show_active" match ignores case.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor && arguments != null && arguments!!.containsKey(ExtrasTag.FROM.name) && arguments!!.getString(ExtrasTag.FROM.name).equals("show_active", ignoreCase = true)){
               requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        }

    }

    /**
     * All three pages load jobs by business, differing only in the JobStatus filter and the tab
     * title.
     */
    private fun contractorPages(){
        pagerAdapter?.addFrag(JobListingFragment.newInstance(JobListingFragment.LoadType.ByBusiness, JobStatus.open),getString(R.string.open_jobs))
        pagerAdapter?.addFrag(JobListingFragment.newInstance(JobListingFragment.LoadType.ByBusiness, JobStatus.ongoing),getString(R.string.active))
        pagerAdapter?.addFrag(JobListingFragment.newInstance(JobListingFragment.LoadType.ByBusiness, JobStatus.ended),getString(R.string.completed_1))
    }

}
