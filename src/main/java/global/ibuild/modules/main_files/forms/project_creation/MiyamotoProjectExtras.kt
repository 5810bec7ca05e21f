/*
 * A form step in which the user picks a checklist and enters a developer for a new project. When
 * the view is created, the step fetches checklists over Volley and fills a bottom-sheet picker
 * with them. It restores any checklist id already in the form payload. The picked id lives in
 * selectedCheckList, which isGoodToGo writes to the form data along with the developer text and
 * the project type.
 */
package global.ibuild.modules.main_files.forms.project_creation

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONArray
import org.json.JSONObject

class MiyamotoProjectExtras : FormFragment() {
    private val TAG: String = javaClass.simpleName
    /**
     * Set when a previous choice is restored or the spinner returns a pick, and read by
     * isGoodToGo; null until either happens.
     */
    private var selectedCheckList: ID.CheckList? = null
    private var session: SessionManager = SessionManager.session()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_miyamoto_project_extras_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Any data arriving in the checklist input unlocks the next button, even before isGoodToGo
        // validates it.
        this.view!!.findViewById<TextInput>(R.id.checklist).setOnData {
            formListener?.enableNext()
        }

        loadData()
    }

    /**
     * Pushes checklist_id, developer and type into the form data on every call, whether or not the
     * step is valid; the result depends only on the checklist input.
     */
    override fun isGoodToGo(): Boolean {
        if (formListener != null)
            // Sends null when no checklist has been chosen.
            formListener!!.updateFormData("checklist_id", if (selectedCheckList != null) selectedCheckList!!.`val`() else null)
        if (formListener != null)
            formListener!!.updateFormData("developer", view!!.findViewById<TextInput>(R.id.developer).text)
        if (formListener != null)
            formListener!!.updateFormData("type", ProjectType.NEW.toKey())
        return view!!.findViewById<TextInput>(R.id.checklist).valid()
    }

    private fun loadData() {
        var url = AppConfig.SUPPLIER_MODULE() + "/supplier/" + id
        // Only this endpoint reaches the request body built on the next line.
        url = AppConfig.MIYAMOTO() + "/checklists"
        val arr = Utils.makeSimpleListQueryBody(session, url)

        // Both inputs show progress until the response handler hides them.
        view!!.findViewById<TextInput>(R.id.checklist).showProgress()
        view!!.findViewById<TextInput>(R.id.developer).showProgress()
        val respListener = object : Response.Listener<JSONObject> {

            override fun onResponse(response: JSONObject) {
                Utils.LogI("DATA", "Response: ", response)
                // The response can arrive after the fragment's view is gone, and every later line
                // dereferences view with !!.
                if (view == null) return

                view!!.findViewById<TextInput>(R.id.checklist).hideProgress()
                view!!.findViewById<TextInput>(R.id.developer).hideProgress()
                val isGoodToGo = AppConfig.isResponseGoodToProceed_Without_Message(response, context)
                if (isGoodToGo) {
                    val data = response.optJSONArray("data");
                    if (data != null) {
                        // The checklists sit in the "data" array of the first element of the
                        // response's top-level "data" array.
                        val jsonObject = Utils.getJSONObject(data, 0)
                        val checklistData = Utils.getJSONArray(jsonObject, "data")
                        populateChecklists(checklistData)
                    }
                } else {
                    Utils.toast(context, Utils.getMessage(response))
                }

            }

        }

        val req = Utils.makeSimpleListQuery(session, myActivity() as Activity, respListener, arr)
        // No timeout, a single retry
        req.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        AppController.getInstance().addToRequestQueue(req)
    }

    private fun populateChecklists(data: JSONArray) {
        // Each checklist becomes a GridSelection, using its name as the title and its numeric id
        // as the value the picker returns.
        val list = (0 until data.length()).map { CheckList.fromJSON(Utils.getJSONObject(data, it)) }.map { GridSelection(title = it.name, value = it.id.`val`()) }.toMutableList()
        if(formListener != null) {
            // Restores a choice made earlier in the same form, for example when the user comes
            // back to this step.
            val checkListId = formListener!!.getPayloadValue("checklist_id")
            if(checkListId != null) {
                // The as? cast yields null when the stored value is not a Long.
                this.selectedCheckList = ID.CheckList.wrap(checkListId as? Long)
                // The matching entry is found by comparing item values with the stored id; find
                // returns null when no loaded checklist has that id.
                view!!.findViewById<TextInput>(R.id.checklist).setText(list.find { it.value == checkListId })
            }
        }

        view!!.findViewById<TextInput>(R.id.checklist).setOnClickListener(object : IbuildClickListener(this@MiyamotoProjectExtras) {

            override fun Click(v: View) {
                // The current selection is passed so the spinner opens with it preselected, and
                // the callback keeps the field and the input text in step.
                val spinner = BottomSpinner.newInstance(list, if (selectedCheckList != null) selectedCheckList!!.`val`() else null) { data ->
                    selectedCheckList = ID.CheckList.wrap(data.value as? Long)
                    view!!.findViewById<TextInput>(R.id.checklist).setText(data.title)
                }
                spinner.show(childFragmentManager, "countries")
            }
        })
    }
}
