/*
 * Hosts a three-tab insurance screen (offerings, policies, claims) in a ViewPager with a linked
 * tab layout and a back-arrow toolbar. It passes itself as the InsuranceProtocol to every tab, so
 * a tab can ask to switch to the offerings page. The starting tab comes from the fragment
 * arguments.
 */
package global.ibuild.modules.insurance_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.insurance_module.interfaces.InsuranceProtocol
import global.ibuild.modules.shared_files.IBuildTabLayout
import global.ibuild.modules.shared_files.Utils

class InsuranceFragment : BaseFragment(), InsuranceProtocol {

    /**
     * Tab index to open: 0 is offerings, 1 policies and 2 claims, following the order the pages
     * are added in initViews.
     */
    private var page: Int = 0

    override fun CreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? =

            inflater.inflate(R.layout.fragment_insurance, container, false)

    override fun ViewCreated(
            view: View,
            savedInstanceState: Bundle?) {

        super.ViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(requireView().findViewById<Toolbar>(R.id.toolbar), View.OnClickListener {
            try {
                // Navigating up requires this view to sit under a NavController. When
                // findNavController throws, the host activity is finished instead.
                Navigation.findNavController(view).navigateUp()
            } catch (ignored: Exception) {
                myActivity().finish()
            }
        })
        initHomeActionBar(requireView().findViewById(R.id.toolbar))

        // Read from arguments under the name of ExtrasTag.tab, falling back to 0 when there are no
        // arguments. For example, an argument of 2 opens the claims tab.
        page = arguments?.getInt(ExtrasTag.tab.name) ?: 0

        initViews()
    }

    private fun initViews() {

        // childFragmentManager makes the tab fragments children of this fragment, and each tab
        // receives this fragment as its protocol.
        val adapter = PagerAdapter(childFragmentManager, myActivity())
        adapter.addFrag(InsuranceOfferingsFragment.newInstance(this), getString(R.string.offerings))
        adapter.addFrag(InsurancePoliciesFragment.newInstance(this), getString(R.string.your_policies))
        adapter.addFrag(InsuranceClaimsFragment.newInstance(this), getString(R.string.your_claims))

        requireView().findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        requireView().findViewById<IBuildTabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewpager))
        // Set only after the adapter and tab layout are wired, so the page shown and the tab
        // highlighted match.
        requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = page
    }

    /**
     * Child tabs call this to jump to index 0, which is offerings because that page is added
     * first.
     */
    override fun browseOfferings() {
        requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 0
    }
}
