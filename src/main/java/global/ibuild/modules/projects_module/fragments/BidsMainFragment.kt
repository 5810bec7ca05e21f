/*
 * Hosts a tabbed pager of bid and tender lists, chosen by the logged-in user's type, and routes
 * the shared search field to whichever tab is showing. On view creation it wires the toolbar's
 * back arrow to navigate up. It then fills a PagerAdapter with two list fragments for a customer
 * or two for a contractor. Finally it attaches the adapter to the ViewPager and binds the
 * TabLayout to it. The search field's query and empty callbacks look up the current page in the
 * adapter and call its search, passing the text or null.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.libraries.enums.QuotationStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

class BidsMainFragment : BaseFragment() {
    private val session = SessionManager.session()
    private var pagerAdapter: PagerAdapter? = null

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_bids, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(
            view.findViewById<Toolbar>(R.id.toolbar),
            View.OnClickListener { Navigation.findNavController(view).navigateUp() })

        initHomeActionBar(view.findViewById(R.id.toolbar))

        // The adapter works over childFragmentManager, so the tab fragments belong to this
        // fragment rather than to the activity.
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity())

        // The when has no else branch: for any other user type no tab is added, the pager stays
        // empty and both search callbacks return early.
        when (session.userTypeCurrentlyLoggedIn) {
            AppConfig.customer -> {
                // Customer tabs: tenders loaded as ExpressedInterest, then bids loaded ByUser and
                // limited to OPEN status.
                pagerAdapter?.addFrag(
                    TenderListingFragment.newInstance(TenderListingFragment.LoadType.ExpressedInterest),
                    getString(R.string.expressed_interest)
                )
                pagerAdapter?.addFrag(
                    BidsListingFragment.newInstance(
                        BidsListingFragment.LoadType.ByUser,
                        QuotationStatus.OPEN
                    ), getString(R.string.incoming_bids)
                )
            }
            AppConfig.contractor -> {
                // Contractor tabs: bids loaded ByBusiness with no status filter, then the same
                // source limited to APPROVED.
                pagerAdapter?.addFrag(
                    BidsListingFragment.newInstance(
                        BidsListingFragment.LoadType.ByBusiness
                    ), getString(R.string.all_bids)
                )
                pagerAdapter?.addFrag(
                    BidsListingFragment.newInstance(
                        BidsListingFragment.LoadType.ByBusiness,
                        QuotationStatus.APPROVED
                    ), getString(R.string.approved)
                )
            }
        }

        view.findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        // Binding only after the adapter is set lets the TabLayout build one tab per page already
        // added.
        view.findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(view.findViewById(R.id.viewpager))

        view.findViewById<SearchField>(R.id.search).setOnQuery {
            if ((pagerAdapter?.count ?: 0) == 0) return@setOnQuery
            // currentItem is the index of the visible page, so 1 picks the second added fragment;
            // get is reached only when the adapter holds at least one page.
            val frag = pagerAdapter?.get(view.findViewById<ViewPager>(R.id.viewpager).currentItem)

            if (frag is TenderListingFragment) {
                frag.search(it)
            } else if (frag is BidsListingFragment) {
                frag.search(it)
            }
        }
        // Clearing the field sends null, not an empty string, to the visible page's search.
        view.findViewById<SearchField>(R.id.search).setOnEmpty {
            if ((pagerAdapter?.count ?: 0) == 0) return@setOnEmpty
            val frag = pagerAdapter?.get(view.findViewById<ViewPager>(R.id.viewpager).currentItem)

            if (frag is TenderListingFragment) {
                frag.search(null)
            } else if (frag is BidsListingFragment) {
                frag.search(null)
            }
        }
    }
}
