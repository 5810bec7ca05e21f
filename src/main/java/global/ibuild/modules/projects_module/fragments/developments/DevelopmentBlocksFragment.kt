/*
 * Lists the blocks of one development, lets the user open a block or choose filters, and reloads
 * the list from the server when either screen returns. initList fills the adapter from the
 * development's clusters without a network call, and reloadData later replaces those rows with the
 * server's filtered list. The filter button holds the current filters as a JSON object:
 * BlocksFilter sends them back through onActivityResult, and every reload builds its query from
 * them. onActivityResult tells the two screens apart by request code.
 */
package global.ibuild.modules.projects_module.fragments.developments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.filters.BlocksFilter
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.projects_module.activities.DevelopmentBlockActivity
import global.ibuild.modules.projects_module.adapters.DevelopmentBlocksAdapter
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.projects_module.models.DevelopmentBlock
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class DevelopmentBlocksFragment : BaseFragment(){

    companion object{
        fun newInstance(development: Development):DevelopmentBlocksFragment{
            val fragment=DevelopmentBlocksFragment()
            // The development is kept in a field, not in the arguments Bundle, so only fragments
            // built through this method have it, and a page the system restores removes itself in
            // onCreate.
            fragment.development=development
            return fragment
        }
    }
    private var adapter: DevelopmentBlocksAdapter?=null
    private var development:Development?=null
    /**
     * Request code for DevelopmentBlockActivity. It must differ from filterRequestCode, because
     * the when in onActivityResult takes the first branch that matches, so equal codes would send
     * filter results to the reload branch.
     */
    private var DONE_CHANGE_REQUEST_CODE=567

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost the development that
        // newInstance set. It is removed, and its host adds a new one once it has the development.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_development_blocks, container, false)

    override fun ViewCreated(view: View,savedInstanceState: Bundle?) {
        super.ViewCreated(view,savedInstanceState)

        requireView().findViewById<FilterButton>(R.id.btn_filter).setOnClickListener {
            val map=mutableMapOf<String,String>()
            // only pass the current filters along when some are set
            if(requireView().findViewById<FilterButton>(R.id.btn_filter).filters!=null){
                map["filters"]=requireView().findViewById<FilterButton>(R.id.btn_filter).filters.toString()
            }
            // The current filters go out as a JSON string under "filters", and BlocksFilter's
            // answer comes back under filterRequestCode.
            goTo(BlocksFilter::class.java,false,map,filterRequestCode)
        }

        initList()

    }

    private fun initList() {
        // Clicking a block opens DevelopmentBlockActivity with that block under ExtrasTag.block,
        // and waits for a result under DONE_CHANGE_REQUEST_CODE.
        adapter=DevelopmentBlocksAdapter(myActivity(),{
            goToX(DevelopmentBlockActivity::class.java,mapOf(ExtrasTag.block to it),false,DONE_CHANGE_REQUEST_CODE)
        })
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter=adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        // Joins every cluster's blocks into one list in cluster order, so clusters holding 2 and 3
        // blocks give 5 rows. A null development or null clusters leaves the list empty.
        development?.clusters?.map { it.blocks }?.flatten()?.let { adapter?.blocks?.addAll(it) }
        adapter?.notifyDataSetChanged()

    }

    private fun reloadData() {

        // The base query limits blocks to this development's id. The filters are appended next, so
        // the development condition is always part of the URL.
        var url= AppConfig.DEVELOPMENT_BLOCKS_URL()+"/?development_block_type.development_id="+development?.id?.`val`()

        url=FilterUtils.applyFilters(url,requireView().findViewById<FilterButton>(R.id.btn_filter).filters)

        ApiUtils.Builder(activity!!)
            .url(url)
            .get()
            .showProgress {
                showViews(
                    requireView().findViewById<LoadingView>(R.id.loader)
                )
            }
            .hideProgress {
                hideViews(
                    requireView().findViewById<LoadingView>(R.id.loader)
                )

            }
            .build { response, _ ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, activity)) {
                    Utils.getJSONArray(response, "data")
                        ?.let { blocksArray ->

                            val ls=(0 until blocksArray.length()).map { index ->
                                DevelopmentBlock.fromJson(blocksArray.getJSONObject(index))
                            }
                            // Clearing before adding replaces every row, including the ones
                            // initList took from the development, so the list shows only the
                            // server's filtered result.
                            adapter?.blocks?.clear()
                            adapter?.blocks?.addAll(ls)
                            adapter?.notifyDataSetChanged()
                        }
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result other than RESULT_OK, such as the user pressing back, leaves both the filters
        // and the list unchanged.
        if(resultCode==Activity.RESULT_OK){
            when(requestCode){
                DONE_CHANGE_REQUEST_CODE->{
                    reloadData()
                }
                filterRequestCode->{
                    if(data!=null){
                        val filtersExtra=data.getStringExtra("filters")
                        if(filtersExtra!=null){
                            // The filters are stored on the button before reloadData runs, because
                            // reloadData reads them back from the button to build its URL. A
                            // result with no "filters" string changes nothing.
                            val filters= JSONObject(filtersExtra)
                            requireView().findViewById<FilterButton>(R.id.btn_filter).filters=filters
                            reloadData()
                        }
                    }
                }
            }
        }
    }

}
