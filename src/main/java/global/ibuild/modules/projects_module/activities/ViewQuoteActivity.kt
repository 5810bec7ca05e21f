/*
 * Shows one contractor quote: onCreate reads the quote id from the launching intent, then
 * initViews sets up the toolbar and adds the quote fragment into the holder view. The fragment
 * receives the id and a callback, and when it reports the fetched project name the activity shows
 * that name as the action bar subtitle.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.projects_module.fragments.ViewQuoteFragment
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.activity_view_quote.*

class ViewQuoteActivity : BaseActivity() {

    private lateinit var quotationId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_quote)
        // This must run before initViews, because the fragment is built from quotationId and the
        // lateinit field would throw if it were read unset.
        quotationId = Utils.getIntentString(intent, ExtrasTag.quoteId)
        initViews()
    }

    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.contractor_quote)

        // The toolbar's up arrow just calls onBackPressed, so it leaves the screen the same way
        // the system back button does.
        Utils.setNavigationOnClickListener(
            toolbar
        ) { onBackPressed() }

        // Add the quote fragment; the project name it fetches becomes the subtitle
        supportFragmentManager.beginTransaction()
            .add(R.id.holder, ViewQuoteFragment.newInstance(quotationId, object : ViewQuoteFragment.ProjectCallback {
                override fun onProjectFetched(name: String) {
                    supportActionBar?.subtitle = name
                }
            }))
            .disallowAddToBackStack()
            .commit()
    }
}
