/*
 * Shows a screen with three tabs in a view pager under a collapsing app bar: recent hardwares,
 * favourite hardwares and orders. It also has a search card that opens SearchActivity with a
 * shared-element transition. ViewCreated wires the toolbar's back button, calls initHomeActionBar
 * and then initUI. initUI fills the lazily built adapter once and attaches it to the pager and tab
 * layout.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.ActivityOptions
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation

import com.google.android.material.appbar.AppBarLayout
import com.kogitune.activity_transition.ActivityTransitionLauncher

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Activities.SearchActivity
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.fragment_order_materials.*

class OrderMaterialsFragment : BaseFragment() {
    private val TAG = javaClass.simpleName
    // Built on first use inside initUI, once the view exists. It lives as long as the fragment
    // instance, so it can outlast a destroyed and recreated view.
    private val pagerAdapter: PagerAdapter by lazy {
        PagerAdapter(childFragmentManager, myActivity())
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_order_materials, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {
            try {
                // navigateUp throws when the view has no NavController, so the catch falls back to
                // the activity's own back handling.
                Navigation.findNavController(view).navigateUp()
            }
            catch (e: Exception){
                Utils.LogE(TAG, "Error navigating: $e")
                myActivity().onBackPressed()
            }
        })
        initHomeActionBar(toolbar, app_bar_layout)
        initUI()
    }

    private fun initUI() {
        search_card.setClickable()
        Utils.setOnClickListener(search_card, View.OnClickListener { openSearch() })
        // The adapter can survive view recreation, so tabs are added only when it is empty;
        // otherwise a second pass would add three duplicate tabs.
        if(pagerAdapter.size == 0){
            pagerAdapter.addFrag(HardwaresFragment.newInstance(HardwaresFragment.LoadType.Recent), getString(R.string.recents))
            pagerAdapter.addFrag(HardwaresFragment.newInstance(HardwaresFragment.LoadType.Favorite), getString(R.string.favourites))
            pagerAdapter.addFrag(QuotesFragment(), getString(R.string.orders))
        }
        viewpager.adapter = pagerAdapter
        //Show orders tab as default
        viewpager.currentItem = 2
        // Runs after the adapter is set, so the tab titles come from the titles passed to addFrag.
        tabLayout.setupWithViewPager(viewpager)
        // Show the search action only while the app bar is fully collapsed
        Utils.addOnOffsetChangedListener(app_bar_layout, AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            val item = toolbar.menu?.findItem(R.id.action_search)
            // Offset is 0 when expanded and minus totalScrollRange when fully collapsed. With a
            // range of 300, an offset of -300 gives 300 - 300 = 0 and the item shows, while -150
            // gives -150 and it hides. The menu or item may be absent, hence the null checks.
            if(item != null) item.isVisible = Math.abs(offset) - appBarLayout.totalScrollRange == 0
        })
    }

    // The search card calls this with no query, so no "query" extra is added in that case.
    private fun openSearch(query: String? = null) {
        val intent = Utils.Intent(myActivity(), SearchActivity::class.java)
        if(query != null) intent.putExtra("query", query)
        // Scene transitions exist only from Lollipop on; older devices use the library launcher,
        // which animates from the card instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            Utils.startActivity(
                myActivity(), intent,
                ActivityOptions.makeSceneTransitionAnimation(
                    myActivity(), search_card, "searchCard"
                ).toBundle()
            )
        else ActivityTransitionLauncher.with(myActivity())
            .from(search_card).launch(intent)
    }
}
