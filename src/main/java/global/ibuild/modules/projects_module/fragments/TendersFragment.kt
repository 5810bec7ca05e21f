/*
 * Builds a tabbed tender screen whose pages depend on the logged-in user type, and sends search
 * text to whichever page is showing. ViewCreated sets up the back arrow and action bar, fills a
 * PagerAdapter with TenderListingFragment pages, attaches it to the view pager and tabs, then
 * wires the search box. The search handlers read the adapter and current pager item when they
 * fire, so the adapter must already be filled.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.shared_files.IbuildOnPageChangeListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_tenders.*

class TendersFragment : BaseFragment() {

    private var pagerAdapter: PagerAdapter? = null

    // Obtained once when the fragment object is constructed, not each time its view is created.
    private var session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tenders, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        toolbar.setNavigationIcon( R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(toolbar, object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Uses the view passed to ViewCreated to find the navigation controller for going
                // back.
                Navigation.findNavController(view).navigateUp()
            }
        })

        initHomeActionBar(toolbar, app_bar_layout)

        // A new adapter on the child fragment manager is built each time the view is created, so
        // pages are nested in this fragment.
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity())


        val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn
        // Tab order follows addFrag order: customers get two tabs, contractors three, and any
        // other user type gets none.
        if (userTypeCurrentlyLoggedIn == AppConfig.customer) {

            pagerAdapter?.addFrag(
                TenderListingFragment.newInstance(TenderListingFragment.LoadType.ExpressedInterest),
                getString(R.string.expressed_interest)
            )

            pagerAdapter?.addFrag(
                TenderListingFragment.newInstance(TenderListingFragment.LoadType.ByUser),
                getString(R.string.quotations)
            )

        } else if (userTypeCurrentlyLoggedIn == AppConfig.contractor) {


            pagerAdapter?.addFrag(
                TenderListingFragment.newInstance(TenderListingFragment.LoadType.OpenTenders),
                getString(R.string.open_tenders)
            )

            pagerAdapter?.addFrag(
                TenderListingFragment.newInstance(TenderListingFragment.LoadType.PrivateInvites),
                getString(R.string.private_invites)
            )

            pagerAdapter?.addFrag(
                TenderListingFragment.newInstance(TenderListingFragment.LoadType.ExpressedInterest),
                getString(R.string.expressed_interest)
            )

        }

        viewpager.adapter = pagerAdapter

        // Tab titles come from the adapter, so this must run after the adapter is set.
        tabLayout.setupWithViewPager(viewpager)

        // All three callbacks are left empty, so page changes trigger nothing here.
        viewpager.addOnPageChangeListener(object: IbuildOnPageChangeListener(this) {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun PageSelected(position: Int) {

            }

        })

        search.setOnQuery {
            // With zero pages, as for an unmatched user type, this returns before indexing; the
            // cast holds because only TenderListingFragment pages are added.
            if ((pagerAdapter?.count ?: 0) == 0) return@setOnQuery
            ((pagerAdapter?.get(viewpager.currentItem)) as TenderListingFragment)
                .search(it)
        }

        search.setOnEmpty {
            // A cleared query passes null to the current page's search.
            if ((pagerAdapter?.count ?: 0) == 0) return@setOnEmpty
            ((pagerAdapter?.get(viewpager.currentItem)) as TenderListingFragment)
                .search(null)
        }
    }
}
