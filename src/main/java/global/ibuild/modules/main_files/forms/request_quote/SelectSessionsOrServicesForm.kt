/*
 * A quote-request form step that shows a checklist of a project's sections or services and stores
 * the user's picks in the shared form payload. newInstance sets the list type, a developer flag
 * and an optional project model; ViewCreated builds the adapter and the prompts for that type.
 * Each onResume fills the list from the project model and, for developers, also from a server
 * fetch, pre-checking entries already in the payload. When the form advances, isGoodToGo writes
 * the selected ids back under "sections" or "services", the same keys the loaders read.
 */
package global.ibuild.modules.main_files.forms.request_quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.fundimjanja.Commoners.isEmpty
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.users_locations.models.ServiceModel

import kotlinx.android.synthetic.main.fragment_select_sessions_or_services_form.*

import org.json.JSONArray
import org.json.JSONObject

class SelectSessionsOrServicesForm : FormFragment() {

    private val TAG = this.javaClass.simpleName

    private lateinit var selectionItemAdapter: SelectionItemAdapter


    private var projectsModel: Projects_Model? = null
    /**
     * Set only through newInstance; the view setup and every loader read it, so reading it before
     * it is set throws UninitializedPropertyAccessException.
     */
    private lateinit var type: Type
    /**
     * When true, onResume also downloads the service catalogue from the server.
     */
    private var isDeveloper:Boolean = false


    enum class Type {
        SECTIONS,
        SERVICES
    }

    companion object {
        /**
         * A null projectsModel leaves the field null, so onResume skips loadData and the list is
         * filled only by loadServices, if at all.
         */
        fun newInstance(isDeveloper:Boolean = false, type: Type, projectsModel: Projects_Model? = null): SelectSessionsOrServicesForm {
            val fragment = SelectSessionsOrServicesForm()
            fragment.isDeveloper = isDeveloper
            fragment.type = type
            if (projectsModel != null) {
                fragment.projectsModel = projectsModel
            }
            return fragment
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_select_sessions_or_services_form, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The adapter gets a callback that enables the host form's Next action.
        selectionItemAdapter = SelectionItemAdapter { getFormListener()?.enableNext() }

        recycler.apply {
            setHasFixedSize(true)
            layoutManager = IBuildLinearLayoutManager(myActivity())
            adapter = selectionItemAdapter
        }

        if (type == Type.SECTIONS) {
            pagePrompt.text = getString(R.string.sections_contractor_will_be_doing)
            subPrompt.text = getString(R.string.select_all_applicable_sections)
        } else {
            pagePrompt.text = getString(R.string.services_contractor_will_be_doing)
            subPrompt.text = getString(R.string.select_all_applicable_services)
        }
    }

    /**
     * Adds one GridSelection per project section or service to the adapter, marking it checked
     * when its id already appears in the payload saved by an earlier isGoodToGo.
     */
    fun loadData() {
        if (type == Type.SECTIONS) {
            val selectedSections:JSONArray? = getFormListener()?.getPayloadValue("sections") as? JSONArray
            // The non-null assertion holds on the onResume path, which only calls loadData when
            // projectsModel is set.
            selectionItemAdapter.addItems(projectsModel!!.sections.map {
                val id: ID.ProjectSection = it.id
                val name = it.localized_name
                val image_link = it.featured_image_link
                // A missing or empty payload array means nothing is checked; otherwise the match
                // is a text search, e.g. payload [3,7] gives "[3,7]", which contains "7", so
                // section 7 starts checked.
                val alreadySelected = if (selectedSections == null || selectedSections.isEmpty) false else selectedSections.toString().contains(it.section_id.toString())

                return@map GridSelection(image_link, name, value = alreadySelected, id = id)

            }.toMutableList())
        }
        if (type == Type.SERVICES) {
            val selectedServices:JSONArray? = getFormListener()?.getPayloadValue("services") as? JSONArray
            selectionItemAdapter.addItems(projectsModel!!.services.map {
                val id: ID.ProjectService = it.id
                val name = it.localized_name
                val image_link = it.featured_image_link
                // Same text search as for sections, against the "services" payload entry.
                val alreadySelected = if (selectedServices == null || selectedServices.isEmpty) false else selectedServices.toString().contains(it.service_id.toString())
                return@map GridSelection(image_link, name, value = alreadySelected, id = id)

            }.toMutableList())
        }
    }

    /**
     * Fetches the service catalogue with a GET request and appends one GridSelection per entry,
     * pre-checked by the same text search against the "services" payload.
     */
    private fun loadServices() {
        val selectedServices:JSONArray? = getFormListener()?.getPayloadValue("services") as? JSONArray
        val servicesListsRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.GET, AppConfig.SERVICES_LISTS(), JSONObject(), Response.Listener<JSONObject> { response ->
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, activity)) {
                // Each element of "data" is parsed by ServiceModel, while its image link is read
                // directly from the raw JSON object.
                val data_collection: JSONArray = response.getJSONArray("data")
                val temporary : MutableList<GridSelection> = mutableListOf()

                for (i in 0 until data_collection.length()) {
                    val data_obj = data_collection.getJSONObject(i)
                    val element = ServiceModel.fromJson(data_obj)
                    temporary.add(
                        GridSelection(
                            id = element.id,
                            iconUrl = Utils.getString(data_obj, "featured_image_link"),
                            title = element.name,
                            iconRes = R.drawable.ic_projects_normal,
                            value = if (selectedServices == null || selectedServices.isEmpty) false else selectedServices.toString().contains(element.id.toString()),
                        )
                    )

                }
                selectionItemAdapter.addItems(temporary.toList())
            }
            // The progress indicator is hidden whether or not the response passes the check, and
            // also on the error path below.
            hideProgress()
        }, Response.ErrorListener { error ->
            hideProgress()
            Utils.toastException(activity, error)
        }) {
            override fun getHeaders(): Map<String, String> = AppConfig.getHeadersForJson_LESS()
        }

        // Volley takes initial timeout in ms (0), max retries (1) and backoff multiplier (1f), so
        // a failed attempt is retried once and the timeout stays 0 because 0 × 2 is 0.
        servicesListsRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(servicesListsRequest, "services")
    }

    /**
     * Runs on every resume, so the list is refilled from the project model and, for developers,
     * from the network each time.
     */
    override fun onResume() {
        super.onResume()
        if (projectsModel != null) {
            loadData()
        }

        if (isDeveloper) {
            loadServices()
        }

        // Re-enables Next when a selection already exists, because the adapter callback fires only
        // on user action.
        if (selectionItemAdapter.hasSelected()) {
            getFormListener()?.enableNext()
        }
    }

    /**
     * Returns false and shows a toast when nothing is selected; otherwise stores the selected ids,
     * e.g. two checked items with ids 4 and 9 are stored as [4,9].
     */
    override fun isGoodToGo(): Boolean {
        val go = selectionItemAdapter.hasSelected()
        if (go) {
            val temp = JSONArray()
            selectionItemAdapter.selectedItems().forEach {
                temp.put(it.id)
            }
            // The type picks the payload key, matching the key loadData reads, so returning to
            // this step shows the saved picks checked.
            if (type == Type.SECTIONS) {
                getFormListener()?.updateFormData("sections", temp)
            } else {
                getFormListener()?.updateFormData("services", temp)
            }
        } else {
            Utils.toast(myActivity(), getString(R.string.please_select_atleast_one))
        }

        return go
    }
}
