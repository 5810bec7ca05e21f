/*
 * Shows a development block passed in the intent as tabbed pages: a details tab built at once, and
 * a phases tab added only after the checklist request for the block succeeds. onCreate closes the
 * screen when the block extra is missing, so later code can rely on block being set. The pager
 * keeps the adapter created in initViews, and the response callback adds to that same adapter and
 * notifies it so the new tab appears.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import android.view.View

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.projects_module.fragments.PhaseListingFragment
import global.ibuild.modules.projects_module.fragments.developments.BlockDetailsFragment
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.DevelopmentBlock
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import kotlinx.android.synthetic.main.activity_development_block.*

import org.json.JSONObject

class DevelopmentBlockActivity : BaseActivity() {
    private val TAG = this::class.java.simpleName
    /**
     * Nullable because the extra is read with a safe cast; it is non-null from initViews onward.
     */
    private var block: DevelopmentBlock? = null
    private var checklist: CheckList? = null
    /**
     * The raw JSON of the chosen checklist, passed to the phases fragment along with the parsed
     * CheckList.
     */
    private var checkListRes: JSONObject? = null
    /**
     * Created in initViews before loadChecklist starts, because the request's callback adds a tab
     * to it.
     */
    private lateinit var pagerAdapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_development_block)
        block = Utils.getIntentSerializable(intent, ExtrasTag.block) as? DevelopmentBlock
        // Returning right after finish keeps initViews from running with a null block, where
        // block!! would throw.
        if(block == null){
            finish()
            return
        }
        initViews()
    }

    private fun initViews(){
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.let {
            // The built-in title is cleared because the block name is shown in toolbarTitle
            // instead.
            it.title = null
        }
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {
            onBackPressed()
        })
        toolbarTitle.text = block?.name
        pagerAdapter = PagerAdapter(supportFragmentManager, this).apply {
            addFrag(BlockDetailsFragment.newInstance(block!!), getString(R.string.details))
        }
        loadChecklist()
        viewpager.adapter = pagerAdapter
        tabs.setupWithViewPager(viewpager)
    }

    private fun loadChecklist(){
        ApiUtils.Builder(this)
            .url("${AppConfig.MIYAMOTO()}/checklists?item_id=${block?.id}")
            .showProgress { showProgress() }
            .hideProgress { hideProgress(); dismissProgress() }
            .get()
            .build { response, _ ->
                if(AppConfig.isResponseGoodToProceed_Without_Message(response, this)){
                    Utils.getJSONArray(response, "data")?.also { array ->
                        checklist = (0 until array.length()).map { array.getJSONObject(it) }.firstOrNull()?.let {
                            checkListRes = it
                            CheckList.fromJSON(it)
                        }
                        if(checklist != null){
                            // Added after details, so phases is always the second tab.
                            pagerAdapter.addFrag(PhaseListingFragment.newInstance(checklist, checkListRes, block?.id?.`val`()), getString(R.string.phases))
                            pagerAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
    }
}
