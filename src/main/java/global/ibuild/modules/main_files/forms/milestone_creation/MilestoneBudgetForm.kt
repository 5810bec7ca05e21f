/*
 * Fragment step in the milestone-creation flow that lists each project section or service with its
 * milestones, so the user can enter labor cost, enter material cost, or review the result before
 * submitting. newInstance puts the display mode and project id into the arguments and sets the
 * pojo map and documents as plain fields, and ViewCreated then builds a MilestoneBudgetAdapter
 * from those entries. In Review mode it also fetches the approved quotation and adds its bill of
 * quotations to the adapter. isGoodToGo copies the typed costs from the bound row views into the
 * pojos and pushes each one to the host activity. The bill-of-quantities path first stores the row
 * in pojoToPopulate and clears the session fields, then launches MilestoneBoqActivity;
 * onActivityResult reads the result back from the session.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.custom_views.getNumber
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.Quotations_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class MilestoneBudgetForm : FormFragment() {
    
    /**
     * Host activity cast to MilestoneCreator; when the cast fails it stays null and every
     * updatePojo call is silently skipped.
     */
    private var creator: MilestoneCreator? = null
    
    private var adapter: MilestoneBudgetAdapter? = null
    
    /**
     * Set only by newInstance and not saved in the arguments, so a fragment built any other way
     * starts with an empty map.
     */
    private var pojos: Map<ProjectSectionOrService, List<MilestoneCreationPojo>> = emptyMap()
    
    private var display: Display? = null
    
    private var documents: List<Document>? = null
    private var mediaAdapter: MediaAdapter? = null
    private var session: SessionManager = SessionManager.session()
    private val TAG: String = javaClass.simpleName
    var projectId: ID.Project? = null
    
    /**
     * Links a MilestoneBoqActivity launch to the row that asked for it; onRequestAddBoq sets it
     * and onActivityResult reads it.
     */
    private var pojoToPopulate: MilestoneCreationPojo? = null
    
    /**
     * Captured once when the fragment is created; isGoodToGo uses this value, while
     * onActivityResult reads session.currentUserCurrency again.
     */
    private var currency: Currency = session.currentUserCurrency
    
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_milestone_budget, container, false)
    }
    
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        
        creator = myActivity() as? MilestoneCreator
        
        display = arguments?.getSerializable("display") as? Display
        projectId = arguments?.getSerializable("project_id") as? ID.Project
        
        // The prompt depends on the mode; Edit, or a missing display argument, leaves the text
        // empty.
        requireView().findViewById<TextView>(R.id.pagePrompt).text = when (display) {
            Display.Review -> getString(R.string.review_milestones_before_submitting)
            Display.MaterialCost -> getString(R.string.please_enter_the_material_cost_optional)
            Display.LaborCost -> getString(R.string.please_provide_the_labor_cost_for_each_milestone)
            else -> ""
        }
        
        // Row taps open the section editor only in Review mode; in the other modes taps do
        // nothing.
        adapter = MilestoneBudgetAdapter(myActivity(), display, {
            if (display == Display.Review) {
                this.editSection(it)
            }
        }, object : MilestoneBudgetAdapter.BudgetProtocol {
            override fun onRequestAddBoq(pojo: MilestoneCreationPojo) {
                // Clearing both session fields first means onActivityResult sees a null BOQ,
                // rather than one left over from an earlier launch, if the activity returns
                // without storing a new one.
                session.detailedMilestoneBOQ = null
                session.detailedMilestoneBOQ_FOR_SERVER = null
                pojoToPopulate = pojo
                
                val intent = Intent(myActivity(), MilestoneBoqActivity::class.java)
                val secItem = pojo.projectSectionOrService
                val sectionOrServiceId = secItem.sectionOrServiceId
                val uuidOne = secItem.primaryID
                val DisplayName = secItem.displayName
                
                // The section/service type string is chosen from the primary id; an id matching
                // neither check leaves the previous session value in place.
                if (ID.ProjectSection.isSectionId(uuidOne.`val`())) {
                    session.typeOfSectionsAProjectIsHaving = "sections"
                }
                if (ID.ProjectService.isServiceId(uuidOne.`val`())) {
                    session.typeOfSectionsAProjectIsHaving = "services"
                }
                Utils.putIntentExtra(intent, ExtrasTag.sectionId, sectionOrServiceId as Serializable)
                Utils.putIntentExtra(intent, ExtrasTag.projectSectionId, uuidOne)
                Utils.putIntentExtra(intent, ExtrasTag.section, DisplayName)
                
                Utils.startActivityForResult(this@MilestoneBudgetForm, intent, BOQ_REQUEST_CODE)
            }
        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(false)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        
        // The quotation fetch is asynchronous, so the rows below are shown first and the bill of
        // quotations is added when the response arrives.
        if (display == Display.Review) {
            loadProjectBid()
        }
        
        adapter?.sectionServices?.addAll(pojos.entries)
        adapter?.notifyDataSetChanged()
        
        // Next is enabled at once; the actual check happens in isGoodToGo when the user moves on.
        formListener?.enableNext()
        
        // The documents list and its counter label appear only when at least one document was
        // passed in.
        if (!documents.isNullOrEmpty()) {
            val documents = documents!!
            mediaAdapter = MediaAdapter(myActivity(), documents.toMutableList(), MediaAdapter.DOCUMENT_VIEW) {}
            requireView().findViewById<IbuildRecyclerView>(R.id.docsRecycler).setHasFixedSize(false)
            requireView().findViewById<IbuildRecyclerView>(R.id.docsRecycler).addItemDecoration(SpacesItemDecoration(8))
            requireView().findViewById<IbuildRecyclerView>(R.id.docsRecycler).adapter = mediaAdapter
            
            requireView().findViewById<TextView>(R.id.docs_tag).run {
                visibility = View.VISIBLE
                text = getString(R.string.documents_args, documents.size.toString())
            }
        }
    }
    
    private fun loadProjectBid() {
        // The query filters quotations by this project, the logged-in business and approved
        // status.
        val SERVER = AppConfig.QUOTATIONS_URL() + "?project_id=" + projectId?.`val`() + "&business_id=" + session.businessLoggedInId.`val`() + "&status=approved"
        
        showProgress(getString(R.string.loading_bid_details))
        
        val request = object : IbuildJsonObjectRequest(Request.Method.GET,
                SERVER,
                Response.Listener<JSONObject> { response ->
                    hideProgress()
                    try {
                        val isGn = AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())
                        if (isGn) {
                            Utils.LogE(TAG, "BOQs -> $response")
                            val jsonArray = Utils.getJSONArray(response, "data")
                            // Only the first quotation in "data" is used, and its bill is added
                            // only when it is non-empty.
                            if (jsonArray.length() > 0) {
                                val current_json = Quotations_Model.fromJson(Utils.getJSONObject(jsonArray, 0))
                                
                                if (current_json.billOfQuotations != null && !current_json.billOfQuotations.isEmpty()) {
                                    adapter?.billOfQuotations?.addAll(current_json.billOfQuotations)
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Utils.LogE(TAG, "Error loading bid: $e")
                    }
                },
                Response.ErrorListener { error ->
                    hideProgress()
                    Utils.LogE(TAG, "Error loading bid: $error")
                }) {
            /**
             * Passing some request headers
             */
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        // Volley retry policy with a 0 ms initial timeout, one retry and a backoff multiplier of
        // 1.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }
    
    /**
     * Opens EditMilestones for one section. Its callback sends each edited pojo to the creator and
     * replaces every adapter entry whose key equals the edited section's key. Other sections stay
     * untouched.
     */
    private fun editSection(section: Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>) {
        if (adapter == null) {
            return
        }
        EditMilestones.newInstance(section) { newSection ->
            newSection.value.forEach { creator?.updatePojo(it) }
            (0 until adapter!!.sectionServices.size)
                    //Get only section
                    .filter { adapter!!.sectionServices[it].key == section.key }
                    .forEach { adapter!!.sectionServices[it] = newSection }
            adapter?.notifyDataSetChanged()
        }.show(childFragmentManager, "kj")
    }
    
    /**
     * Re-enables Next each time this page becomes visible, because another step may have disabled
     * it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && formListener != null) {
            formListener?.enableNext()
        }
    }
    
    /**
     * Values are read from the row views; a section row without a bound view holder is skipped.
     */
    override fun isGoodToGo(): Boolean {
        // Starts true and can only be switched to false, and only the LaborCost branch can switch
        // it.
        var goodToGo = true
        (0 until adapter!!.sectionServices.size)
                .forEach {
                    // Only rows currently bound to a view holder are found; rows scrolled off
                    // screen return null and are skipped through return@forEach.
                    val holder1 = requireView().findViewById<IbuildRecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(it) as? MilestoneBudgetAdapter.Holder
                    val recycler = holder1?.recycler ?: return@forEach
                    
                    // A row whose inner adapter is not a MilestoneMiniAdapter throws rather than
                    // being skipped.
                    val adapter2 = recycler!!.adapter as? MilestoneMiniAdapter ?: throw NullPointerException()
                    for (ii in 0 until adapter2.sectionMilestones.size) {
                        val pojo = adapter2.sectionMilestones[ii]
                        
                        //Get viewholder
                        val holder = recycler.findViewHolderForAdapterPosition(ii) as? MilestoneMiniAdapter.BaseHolder
                        
                        //get major view
                        if (display == Display.LaborCost) {
                            // A milestone with no bound holder or a blank field is stored as zero
                            // and also fails validation. For example, with labor fields "500" and
                            // "" the pojos get 500 and 0, and goodToGo becomes false.
                            val laborCost = holder?.laborCost
                            val number = laborCost?.getNumber() ?: Utils.BD_ZERO
                            pojo.laborCostQuantity = CurrencyQuantity(number, currency)
                            goodToGo = goodToGo && !(laborCost == null || laborCost!!.text.isNullOrBlank())
                        } else if (display == Display.MaterialCost) {
                            val materialCost = holder?.materialCost
                            // Material cost is optional and never blocks Next; a row without a
                            // bound holder keeps its stored value.
                            if (materialCost != null) {
                                val number = materialCost.getNumber() ?: Utils.BD_ZERO
                                pojo.materialCostQuantity = CurrencyQuantity(number, currency)
                            }
                            
                        }
                        
                        // Every visited pojo is pushed to the creator in every mode, even Review
                        // and Edit, where no value was changed.
                        creator?.updatePojo(pojo)
                    }
                }
        if (!goodToGo) {
            // The toast always asks for labor cost, because only the labor check can fail.
            Utils.toast(myActivity(), getString(R.string.please_provide_labor_cost), Toast.LENGTH_LONG)
        }
        return goodToGo
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code or request code is ignored, and so is a missing BOQ in the
        // session.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode != BOQ_REQUEST_CODE) {
            return
        }
        
        //If no JSON found
        if (session.detailedMilestoneBOQ == null) {
            Utils.LogI(TAG, "BOQ is null!")
            return
        }
        
        val obj = session.detailedMilestoneBOQ
        Utils.LogI(TAG, "BOQ", obj.toString())
        
        //BOQ arrays
        var boqArray: JSONArray? = null
        // A "sections" key takes priority; otherwise the array is read from "services".
        if (obj.has("sections")) {
            boqArray = Utils.getJSONArray(obj, "sections")
        } else {
            //work out SERVICES
            boqArray = Utils.getJSONArray(obj, "services")
        }
        
        
        //Validate
        if (boqArray == null || boqArray.length() == 0) {
            return
        }
        
        //Total cost
        val totalCost = Utils.getBigDecimal(boqArray.getJSONObject(0), "total_cost")
        //Update the pojo
        pojoToPopulate?.boqJson = Utils.simplifyCurrencies(obj) as JSONObject
        pojoToPopulate?.materialCostQuantity = CurrencyQuantity(totalCost, session.currentUserCurrency)
        // This step depends on pojoToPopulate having been set by onRequestAddBoq before the
        // activity was launched.
        creator?.updatePojo(pojoToPopulate!!)
        adapter?.notifyDataSetChanged()
    }
    
    /**
     * Chooses the prompt text, whether tapping a row opens the editor, whether the quotation is
     * fetched, and which cost field isGoodToGo reads.
     */
    enum class Display {
        MaterialCost,
        LaborCost,
        Review,
        Edit
    }
    
    companion object {
        /**
         * Only the display mode and the project id go into the arguments bundle; the pojos and
         * documents are assigned directly to the new fragment's fields.
         */
        fun newInstance(
                projectId: ID.Project?,
                pojos: Map<ProjectSectionOrService, List<MilestoneCreationPojo>>,
                display: Display,
                documents: List<Document>? = null): MilestoneBudgetForm {
            val fragment = MilestoneBudgetForm()
            val args = Bundle()
            args.putSerializable("display", display)
            args.putSerializable("project_id", projectId)
            fragment.pojos = pojos
            fragment.documents = documents
            fragment.arguments = args
            return fragment
        }
    }
    
    
    /**
     * The same code is passed to startActivityForResult and checked in onActivityResult, so
     * results from other launches are ignored.
     */
    private val BOQ_REQUEST_CODE = 909
}
