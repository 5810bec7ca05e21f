/*
 * Hosts one update form for a single checklist item and returns the result to the screen that
 * opened it. `onCreate` parses the phase from the res extra as JSON, finds the item by the id
 * extra, titles the bar and adds the form. Documents reach this screen through `addDocuments`.
 * When the form posts, `postData` packs the item id, the form JSON and those documents into a
 * RESULT_OK intent and finishes, so documents must be added before posting to be included.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("Registered")
class CheckListUpdateActivity: FormActivity(), DocumentProtocol{
    private val TAG = javaClass.simpleName; private var checkListItem: ChecklistItem? = null
    private var phase: Phase? = null
    private var documents = mutableListOf<Document>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val item_id: ID.CheckListItem? = Utils.getIntentId(intent, ExtrasTag.checklistItemId)
        // `JSONObject` throws if the res extra is not valid JSON.
        phase = Phase.fromJSON(JSONObject(Utils.getIntentString(intent, ExtrasTag.res)))
        // Takes the first item whose id matches; when none matches, `checkListItem` stays null.
        checkListItem = phase?.checklistItems?.firstOrNull{it.id == item_id}
        supportActionBar?.title = checkListItem?.shortName
        val project_id: ID.Project = Utils.getIntentId(intent, ExtrasTag.projectId)
        // The `!!` throws if no item matched the id extra.
        addForm("update", ChecklistUpdateForm.newInstance(checkListItem!!, phase?.reports, project_id))

    }

    override fun postData(data: JSONObject, fromButton: Boolean) {
        val docsString = JSONArray()
        // Each document is serialised to JSON, so the docs extra is a JSON array string, which is
        // "[]" when no documents were added.
        documents.forEach { docsString.put(it.toSerialJSON()) }
        val out = Intent()
        Utils.putIntentExtra(out, ExtrasTag.checklistItemId, checkListItem?.id as Serializable?)
        Utils.putIntentExtra(out, ExtrasTag.res, data.toString())
        Utils.putIntentExtra(out, ExtrasTag.docs, docsString.toString())
        setResult(Activity.RESULT_OK, out)
        finish()
    }

    override fun addDocuments(docs: List<Document>?) {
        // Replaces rather than appends; passing null just empties the list.
        documents.clear(); if (docs != null){ documents.addAll(docs)}
    }

    override fun getAddedDocuments(): MutableList<Document> {
        // Returns the live list, so changes the caller makes to it change what `postData` sends.
        return documents
    }
}
