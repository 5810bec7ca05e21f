/*
 * Shows a tabbed FAQ screen with four FAQFragment pages, one per audience key, held by a
 * PagerAdapter inside a ViewPager that the TabLayout follows. The toolbar becomes the action bar,
 * and its navigation click closes the activity. The pages are built once in onCreate and are not
 * changed afterwards.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.fundimjanja.Fragments.FAQFragment
import global.ibuild.modules.shared_files.Utils

class FAQActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener { finish() })

        val adapter = PagerAdapter(supportFragmentManager, this)
        // Fragments and titles pair up by position, so both calls must keep the same order and
        // count.
        adapter.addAllFrags(FAQFragment.instance("general"), FAQFragment.instance("clients"), FAQFragment.instance("suppliers"), FAQFragment.instance("agents"))
        adapter.addAllTitles("General", "Clients", "Suppliers", "Agents")
        findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager))
    }
}
