/*
 * Shows a phase's checklist items, each with the updates already recorded for it, and opens an
 * update screen when an item is tapped. The phase comes in as JSON under "res" in the fragment
 * arguments, so newInstance must set those arguments before ViewCreated parses them. A result from
 * the update screen is parsed in onActivityResult. Its corrective actions are stored per item in
 * updatedCas, its documents go to the host activity, and the update is posted through the form
 * listener. updateChecklistItem attaches the stored actions to an update before adding it to the
 * adapter.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.ChecklistUpdatePhoto
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.fragment_checklist_items_form.*

import org.json.JSONArray
import org.json.JSONObject

class ChecklistItemsForm : FormFragment() {

    private var adapter: CheckListItemsAdapter? = null
    /**
     * onActivityResult acts only on results that carry this code, which are the ones started from
     * the item click handler.
     */
    private val REQUEST_CODE = 9009


    private var creator: DocumentProtocol? = null
    private var phase: Phase? = null
    /**
     * Holds the latest corrective actions returned for each item. A later result for the same item
     * replaces the earlier list.
     */
    private var updatedCas: MutableMap<ID.CheckListItem, List<ChecklistCorrectiveAction>> = mutableMapOf()


    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        args: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_checklist_items_form, container, false)
    }

    override fun ViewCreated(view: View, args: Bundle?) {
        super.ViewCreated(view, args)

        // If the host activity does not implement DocumentProtocol, creator stays null and the
        // addDocuments call in onActivityResult is skipped.
        creator = myActivity() as? DocumentProtocol

        phase = Phase.fromJSON(JSONObject(arguments?.getString("res")))


        adapter = CheckListItemsAdapter(
            myActivity(),
            childFragmentManager,
            {
                // The update screen receives the whole phase JSON, the project id and the id of
                // the tapped item.
                val intent = Utils.Intent(myActivity(), CheckListUpdateActivity::class.java)
                Utils.putIntentExtra(intent, ExtrasTag.res, phase?.raw.toString())
                Utils.putIntentExtra(
                    intent,
                    ExtrasTag.projectId,
                    ID.Project.wrap(arguments?.getLong(ExtrasTag.projectId.name))
                )
                Utils.putIntentExtra(intent, ExtrasTag.checklistItemId, it?.id)
                Utils.startActivityForResult(this, intent, REQUEST_CODE)
            }
        )
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        initData()
    }

    fun updateChecklistItem(update:ChecklistUpdate) {
        // This replaces any corrective actions already on the update. It becomes null when no
        // actions were returned for that item.
        update.checklistCorrectiveActions = updatedCas[update.checklistItemId]
        // orEmpty covers an item's first update. For example, an item with two updates ends up
        // with three.
        val list = adapter?.updates?.get(update.checklistItemId).orEmpty().plus(update)
        adapter?.updates?.set(update.checklistItemId, list)
        adapter?.notifyDataSetChanged()
    }

    private fun initData() {

        val items = phase?.checklistItems
        val reports = phase?.reports
        val updates = ArrayList<ChecklistUpdate>()
        // map is used only for its side effect. It flattens the updates of every report into one
        // list, in report order.
        reports?.map { it.checklistUpdates.map { updates.add(it) } }

        val allPhotos = ArrayList<ChecklistUpdatePhoto>()
        updates.forEach { allPhotos.addAll(it.checklistUpdatePhotos) }

        // Each item id maps to its updates in report order. Items with no updates get no key.
        val map = updates.groupBy { it.checklistItemId }.toMutableMap()

        // This throws if the phase or its checklist items are null.
        adapter?.setItems(items!!)
        adapter?.updates = map
        adapter?.notifyDataSetChanged()
    }

    /**
     * Holds the update JSON from the last accepted result, which is posted under
     * "checklist_update".
     */
    private var checklistUpdateData: JSONObject? = null


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val res = Utils.getIntentString(data, ExtrasTag.res)
            val docs = Utils.getIntentString(data, ExtrasTag.docs)
            val checkListItemId =
                Utils.getIntentId(data, ExtrasTag.checklistItemId) as ID.CheckListItem?


            checklistUpdateData = JSONObject(res)
            formListener?.enableNext()


            val jsonArrayDocs = JSONArray(docs)
            val documents = ArrayList<Document>()
            // Each element of the returned docs array becomes one Document.
            for (i in 0 until jsonArrayDocs.length()) {
                documents.add(
                    Document.fromJson(Utils.getJSONObject(jsonArrayDocs, i))
                )
            }

            if (checklistUpdateData != null) {
                // If the key is absent, updatedCas keeps any earlier list for the item. If it is
                // present, a result without an item id throws at the !!.
                if (checklistUpdateData!!.has("checklist_corrective_actions")) {
                    val arr: JSONArray = Utils.getJSONArray(
                        checklistUpdateData,
                        "checklist_corrective_actions"
                    )
                    val list = (0 until arr.length()).map {
                       ChecklistCorrectiveAction.fromJSON(Utils.getJSONObject(arr, it))
                    }
                    updatedCas[checkListItemId!!] = list
                }
            }
            // Documents reach the host activity before the update is stored in the form data and
            // posted.
            creator?.addDocuments(documents)
            formListener?.updateFormData("checklist_update", checklistUpdateData)
            formListener?.postData()

        }
    }

    companion object {
        /**
         * ViewCreated and the click handler read the project id back from the key made by the
         * enum's name.
         */
        fun newInstance(res: String, projectId: ID.Project) = ChecklistItemsForm().apply {

            val bundle = Bundle().apply {
                putString("res", res)
                putLong(ExtrasTag.projectId.name, projectId.`val`())
            }
            arguments = bundle
        }
    }

}
