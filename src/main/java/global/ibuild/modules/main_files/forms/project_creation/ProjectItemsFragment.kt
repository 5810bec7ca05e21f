/*
 * Shows one step of the project-creation form as a selectable list and writes the choice back into
 * the shared form payload; the step is picked by the SelectionType passed through newInstance.
 * ViewCreated reads that type and sets the prompt text. It fills the list from a fixed set of
 * options, from section data held in the session, or from a services request. populateList then
 * builds a GridSelectionAdapter, and prepopulateSections or prepopulateServices restores earlier
 * picks from the payload. isGoodToGo turns the adapter's selection into payload values, and on the
 * project-type page it also adds the later pages the chosen ProjectType needs.
 */
package global.ibuild.modules.main_files.forms.project_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.HasKey
import global.ibuild.libraries.enums.NamesIdModelStatus
import global.ibuild.libraries.enums.ProjectContractType
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.libraries.enums.Wizard
import global.ibuild.modules.fundimjanja.Adapters.GridSelectionAdapter
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.AvailabilityWindowForm
import global.ibuild.modules.main_files.forms.DatePickerForm
import global.ibuild.modules.main_files.forms.DocumentsForm
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.forms.FormType
import global.ibuild.modules.main_files.forms.LocationForm
import global.ibuild.modules.main_files.forms.MultiDatePickerForm
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel
import global.ibuild.modules.users_locations.models.SectionModel
import global.ibuild.modules.users_locations.models.ServiceModel

import kotlinx.android.synthetic.main.fragment_item_selection_form.*

import org.json.JSONArray
import org.json.JSONObject

class ProjectItemsFragment : FormFragment() {
    /**
     * Each value is one kind of page; newInstance stores it in the arguments Bundle as a
     * Serializable, which Kotlin enums are.
     */
    enum class SelectionType { ProjectType,
        SectionsNH, ServicesRW,
        SectionsRenovation1, SectionsRenovation2,
        ServicesContractor,InstallationType,ContractType,CivilWorks, SmallProject }

    /**
     * Set once in ViewCreated and read afterwards by populateList, prepopulateSections and
     * isGoodToGo to choose layout, payload keys and the forms to add.
     */
    var selectionType: SelectionType? = null

    private val session = SessionManager.session()
    /**
     * Rebuilt on every populateList call; its selection set is what prepopulate methods fill and
     * what isGoodToGo reads, so it is null until a list has been populated.
     */
    private var adapter: GridSelectionAdapter? = null

    var selectedItem: GridSelection? = null

    var selectedSkillLevel: GridSelection? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_item_selection_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The arguments must carry "selectionType": a missing value makes this non-null cast
        // throw, so instances should come from newInstance.
        selectionType = arguments?.getSerializable("selectionType") as SelectionType

        when (selectionType) {
            // Project types are a fixed local list, so no request or progress indicator is
            // involved.
            SelectionType.ProjectType -> {
                loadProjectTypes()
                pagePrompt.text = getString(R.string.what_type_of_project_are_you_looking_to_start)
            }
            SelectionType.ContractType -> {
                // Contract choices map to ProjectContractType, whose key isGoodToGo later stores
                // under "contract_type".
                val items = mutableListOf(
                    (GridSelection(null, getString(R.string.labor_only), R.drawable.ic_labor_selector, false, ProjectContractType.LABOR_ONLY)),
                    (GridSelection(null, getString(R.string.labor___materials), R.drawable.ic_materials_selector, false, ProjectContractType.FULL_LABOR_AND_MATERIALS))
                )
                populateList(items)
                pagePrompt.text = getString(R.string.what_type_of_contract_are_you_looking_for_)
            }
            SelectionType.SectionsNH -> {
                // Sections come from session data, not from a request, so populateList runs
                // synchronously inside loadSections.
                loadSections()
                pagePrompt.text = getString(R.string.what_sections_do_you_plan_on_completing)
            }
            SelectionType.SectionsRenovation1 -> {
                // Clearing "completed_sections" before loadSections makes isAlreadySorted find no
                // names, so every section on this page loads as NOT_COMPLETED; the page then
                // offers all sections and enableNext is called at once rather than from the
                // adapter callback.
                formListener?.updateFormData("completed_sections", JSONArray())

                loadSections()
                pagePrompt.text = getString(R.string.what_sections_do_you_plan_on_completing)
                formListener?.enableNext()
            }
            SelectionType.SectionsRenovation2 -> {
                // This page runs after SectionsRenovation1, so sections named in the
                // "completed_sections" written there load marked COMPLETED.
                loadSections()
                pagePrompt.text = getString(R.string.which_sections_are_you_focusing_on_for_this_project_)
            }
            SelectionType.ServicesRW, SelectionType.InstallationType -> {
                // Both types fetch their wizard data by key but load the unfiltered services list;
                // the two requests run independently and may finish in either order.
                val wizard = if (selectionType == SelectionType.ServicesRW ) Wizard.REPAIR.toKey() else Wizard.INSTALLATION.toKey()
                getWizard(wizard)
                loadServices()
                val prompt = when (selectionType) {
                    SelectionType.InstallationType -> getString(R.string.what_kind_of_install_do_you_need)
                    else -> getString(R.string.are_there_specific_services_you_need)
                }
                pagePrompt.text = prompt
            }
            SelectionType.ServicesContractor -> {
                loadServices()
                pagePrompt.text = getString(R.string.what_kind_of_contractor_services_need)
            }
            SelectionType.CivilWorks -> {
                // Unlike the repair and installation pages, the service list here is filtered by
                // the wizard id, and the wizard data is fetched as well.
                val id = Wizard.CIVIL_WORKS.getID()
                loadServices(id)

                val wizard = Wizard.CIVIL_WORKS.toKey()
                getWizard(wizard)

                pagePrompt.text = getString(R.string.select_type_of_civil_works_to_complete)
            }
            SelectionType.SmallProject -> {
                val id = Wizard.SMALL_PROJECT.getID()
                loadServices(id)

                val wizard = Wizard.SMALL_PROJECT.toKey()
                getWizard(wizard)

                pagePrompt.text = getString(R.string.select_type_of_projects_to_complete)
                // Only this page fills and shows the secondary prompt view.
                prompt.text = getString(R.string.which_type_of_small_projects_to_complete)
                showViews(prompt)
            }
        }
    }

    private fun loadProjectTypes() {
        val items = mutableListOf(
            GridSelection(null, getString(R.string.new_home), R.drawable.ic_home, false, ProjectType.NEW),
            GridSelection(null, getString(R.string.renovation), R.drawable.ic_renovation, false, ProjectType.RENOVATION),
            GridSelection(null, getString(R.string.project_type_repair), R.drawable.ic_repair, false, ProjectType.REPAIR),
            GridSelection(null, getString(R.string.project_type_installation), R.drawable.ic_installation, false, ProjectType.INSTALLATION),
            GridSelection(null, getString(R.string.project_type_commercial), R.drawable.ic_commercial, false, ProjectType.COMMERCIAL),
            GridSelection(null, getString(R.string.project_type_small_project), R.drawable.ic_small_project, false, ProjectType.SMALL_PROJECT),
            GridSelection(null, getString(R.string.project_type_incremental), R.drawable.ic_incremental, false, ProjectType.INCREMENTAL),
            GridSelection(null, getString(R.string.project_type_civil_works), R.drawable.ic_civil_works, false, ProjectType.CIVIL_WORKS),
            GridSelection(null, getString(R.string.project_type_multi_unit), R.drawable.ic_multi_unit, false, ProjectType.MULTI_UNIT)
        )

        populateList(items)
    }

    private fun populateList(listItems: MutableList<GridSelection>) {
        // loadServices reaches this method from a network callback, so it returns without touching
        // views or the adapter once alive is false.
        if (!alive) return

        input_view.hideProgress()

        // Pages in these three groups get a single-column list; everything else, in practice
        // ProjectType and ContractType, gets the padded grid below.
        val sectionTypes = arrayOf(SelectionType.SectionsNH, SelectionType.SectionsRenovation1, SelectionType.SectionsRenovation2)
        val serviceTypes = arrayOf(SelectionType.ServicesContractor, SelectionType.ServicesRW, SelectionType.InstallationType)
        val wizardTypes = arrayOf(SelectionType.CivilWorks, SelectionType.SmallProject)

        if (selectionType !in serviceTypes && selectionType !in sectionTypes && selectionType !in wizardTypes) {
            // Example of the padding: with 3 columns and 7 items the remainder is 1, so 2 empty
            // cells are appended and the last row has 3 cells; the 9 project types and 2 contract
            // types divide evenly and get no padding.
            val numColumns = if (selectionType == SelectionType.ProjectType) 3 else 2
            val count = listItems.size
            val remainder = count % numColumns

            // Pad the last grid row with empty cells
            if (remainder != 0) {
                val extraCount = numColumns - remainder
                for (i in 0 until extraCount) {
                    val item = GridSelection(null, null, null, true)
                    listItems.add(item)
                }
            }

            // The payload key matches the one isGoodToGo writes for this page, so reopening the
            // page highlights the stored choice.
            val key = when (selectionType) {
                SelectionType.ProjectType -> "type"
                SelectionType.ContractType -> "contract_type"
                else -> ""
            }

            // The stored value is compared as text with each item's HasKey key; padding cells have
            // no value and never match. This local selectedItem is separate from the field of the
            // same name.
            val value = formListener?.getPayloadValue(key)?.toString()
            val selectedItem = listItems.firstOrNull { (it.value as? HasKey)?.toKey() == value }

            // activity!! requires the fragment to be attached; the callback only enables Next, and
            // the selection itself stays inside the adapter.
            adapter = GridSelectionAdapter(activity!!, listItems, true, GridSelectionAdapter.ItemLayout.FlatBlue, selectedItem) {
                formListener?.enableNext()
            }

            val manager = GridLayoutManager(activity, numColumns)
            recycler?.layoutManager = manager
            recycler?.setHasFixedSize(false)
            recycler?.adapter = adapter
            adapter?.notifyDataSetChanged()
        } else {
            // List pages start with no preselected item; earlier picks are added afterwards by
            // prepopulateSections or prepopulateServices. The third argument is true only for
            // CivilWorks.
            adapter = GridSelectionAdapter(activity!!, listItems, selectionType == SelectionType.CivilWorks, GridSelectionAdapter.ItemLayout.Flat, null) {
                formListener?.enableNext()
            }

            val manager = LinearLayoutManager(activity)
            recycler?.layoutManager = manager
            recycler?.setHasFixedSize(true)
            recycler?.adapter = adapter
            recycler?.setBackgroundResource(android.R.color.transparent)
            adapter?.notifyDataSetChanged()
        }

        // Runs at the end of both branches, so the list is re-constrained however it was laid out.
        constrainRecycler()
    }

    private fun constrainRecycler() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraint)
        // Ties the list's bottom to the parent's bottom; ConstraintSet margins are in pixels, so
        // the 16 is not scaled by density.
        constraintSet.connect(recycler.id, ConstraintSet.BOTTOM, constraint.id, ConstraintSet.BOTTOM, 16)
        constraintSet.applyTo(constraint)

        val layoutParams = recycler.layoutParams
        layoutParams.height = K.dpToPx(0, activity)
        recycler.layoutParams = layoutParams
    }

    /**
     * With a wizard id the services list is narrowed by the wizard_services.wizard_id query
     * parameter; without one the full list is requested.
     */
    private fun loadServices(wizardId: String? = null) {
        var url = AppConfig.SERVICES_LISTS()
        wizardId?.let { url += "?wizard_services.wizard_id=$it" }

        val listItems = mutableListOf<GridSelection>()
        showProgress()

        val jsonObjReq = object : IbuildJsonObjectRequest(Request.Method.GET, url, JSONObject(), Response.Listener<JSONObject> { response ->
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, activity)) {
                val data = response.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val dataItem = data.getJSONObject(i)
                    val serviceModel = ServiceModel.fromJson(dataItem)

                    val imageLink = Utils.getString(dataItem, "featured_image_link")
                    // Each service keeps its ServiceModel as the value, which is what isGoodToGo
                    // later reads ids and localization tags from; the drawable is a fallback
                    // beside the image link.
                    val service = GridSelection(imageLink, serviceModel.name, R.drawable.ic_projects_normal, false, serviceModel)

                    listItems.add(service)
                }
                populateList(listItems)
                // Must follow populateList, because restoring picks writes into the adapter that
                // populateList has just created.
                prepopulateServices()
            }
            hideProgress()
        }, Response.ErrorListener { error ->
            hideProgress()
            // A failed request leaves the list empty and reports the error in a toast.
            Utils.toastException(activity, error)
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJson_LESS()
            }
        }

        // Volley retry settings: a timeout argument of 0, one retry and a backoff multiplier of 1.
        jsonObjReq.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        // The "services" tag is the request-queue tag for this request.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "services")
    }

    /**
     * Builds section rows from session.projectSectionsData; if that is null nothing is listed, and
     * any exception while parsing skips populateList entirely, so the page stays empty.
     */
    private fun loadSections() {
        val sections = mutableListOf<AbstractSectionOrServiceModel>()

        val sectionsData = session.projectSectionsData
        sectionsData?.let { section_data ->
            try {
                val data = section_data.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val dataItem = data.getJSONObject(i)
                    val name = dataItem.getString("name")
                    val model = SectionModel.fromJson(dataItem)
                    // The section is matched by name against "completed_sections" in the payload,
                    // and the result sets its status before it becomes a row.
                    val isAlreadyScored = isAlreadySorted(name)

                    if (isAlreadyScored) {
                        model.status = NamesIdModelStatus.COMPLETED
                    } else {
                        model.status = NamesIdModelStatus.NOT_COMPLETED
                    }

                    Utils.LogI("SECTION==> ", name)

                    sections.add(model)
                }

                val items = mutableListOf<GridSelection>()
                for (section in sections) {
                    // The completion flag is passed as the last argument, so COMPLETED sections
                    // carry that state into the adapter.
                    val item = GridSelection(section.featured_image_link, section.localized_name, null,
                        false, section, section.status == NamesIdModelStatus.COMPLETED)
                    items.add(item)
                }

                populateList(items)
                prepopulateSections()
            } catch (e: Exception) { ExceptionHandler.handleAndContinue(e, ExceptionHandler.getCurrentActivity(), sections) }
        }
    }

    private fun prepopulateSections() {
        // Restores a previous selection from the payload: section objects, or the plain ids that
        // isGoodToGo saves, taken from the listed sections (ids not listed are skipped). Entries
        // that fail to parse are reported and skipped, and the remaining entries are still added.
        // The completed-sections page starts empty, as "sections" holds the focus page's choice.
        val sections = (if (selectionType == SelectionType.SectionsRenovation1) null
            else formListener?.getPayloadValue("sections") as? JSONArray) ?: JSONArray()
        // Example: a payload of [12, 15] where only section 12 is listed adds one selection; 15 is
        // skipped by the continue.
        for (i in 0 until sections.length()) {
            try {
                val section = Utils.getJSONObject(sections, i)?.let { SectionModel.fromJson(it) }
                    ?: adapter?.items?.firstOrNull { (it.value as? SectionModel)?.id == sections.getLong(i) }?.value as? SectionModel ?: continue
                val s = GridSelection(section.featured_image_link, section.localized_name,
                    null, false, section, section.status == NamesIdModelStatus.COMPLETED)
                adapter?.selection?.add(s)
            } catch (e: Exception) { ExceptionHandler.handleAndContinue(e, sections, i) }
        }

        // Redraws the list so that the restored selections appear.
        adapter?.notifyDataSetChanged()
    }

    private fun prepopulateServices() {
        // As for sections: service objects, or the plain ids that isGoodToGo saves.
        val services = formListener?.getPayloadValue("services")  as? JSONArray ?: JSONArray()
        // Each entry is tried first as a full service object; if it is not one, its id is matched
        // against the loaded adapter items.
        for (i in 0 until services.length()) {
            try {
                val service = Utils.getJSONObject(services, i)?.let { ServiceModel.fromJson(it) }
                    ?: adapter?.items?.firstOrNull { (it.value as? ServiceModel)?.id == services.getLong(i) }?.value as? ServiceModel ?: continue
                val s = GridSelection(service.featured_image_link, service.localized_name,
                    null, false, service, service.status == NamesIdModelStatus.COMPLETED)
                adapter?.selection?.add(s)
            } catch (e: Exception) { ExceptionHandler.handleAndContinue(e, services, i) }
        }

        // Redraws the list so that the restored services appear selected.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns true when nameIncoming equals any stored completed-section name, ignoring case; an
     * empty or missing "completed_sections" gives false. The loop does not stop at the first
     * match, and a bad entry is reported and skipped.
     */
    private fun isAlreadySorted(nameIncoming: String): Boolean {
        var isScored = false

        val sections = formListener?.getPayloadValue("completed_sections")  as? JSONArray ?: JSONArray()
        for (j in 0 until sections.length()) {
            try {
                // Lowercasing both sides makes "Kitchen" and "kitchen" count as the same section;
                // toLowerCase here uses the default locale.
                val name = sections.getString(j).toLowerCase()
                if (name == nameIncoming.toLowerCase())
                    isScored = true
            } catch (e: Exception) { ExceptionHandler.handleAndContinue(e, nameIncoming, isScored, sections, j) }
        }

        return isScored
    }

    /**
     * Fetches the wizard named by the key and stores the whole response in the session via
     * setProjectRepairCategory for later pages; the error listener is empty, so a failure leaves
     * the session value unchanged and shows nothing.
     */
    private fun getWizard(wizard: String) {
        val map = HashMap<String, String>()
        val url = "${AppConfig.WIZARD_URL()}/$wizard"

        // The body is an empty JSON object built from an empty map.
        val jsonObjReq = object : IbuildJsonObjectRequest(Request.Method.GET, url, JSONObject(map as Map<*, *>), Response.Listener<JSONObject> {
            response ->
            session.setProjectRepairCategory(response)
        }, Response.ErrorListener {
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, activity)
            }
        }

        jsonObjReq.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        AppController.getInstance().addToRequestQueue(jsonObjReq, "wizard")
    }

    /**
     * Stores this page's selection in the payload under the key its page type uses and returns
     * whether the adapter holds at least one selection; with no adapter it returns false.
     */
    override fun isGoodToGo(): Boolean {
        when (selectionType) {
            SelectionType.ServicesRW,SelectionType.InstallationType,
            SelectionType.CivilWorks, SelectionType.SmallProject -> {
                // Categories (localization tag ids) go to the session, while service ids go to the
                // payload; services with a null tag or id are left out of that array.
                val categories = JSONArray()
                val services = JSONArray()
                adapter?.selection?.forEach {
                    val service = it.value as? ServiceModel
                    service?.localization_tag_id?.let { categories.put(it) }
                    service?.id?.let { services.put(it) }
                }

                session.setSelectedItemsServicesIDs(categories)
                formListener?.updateFormData("services", services)
            }

            SelectionType.SectionsNH -> {
                val sections = JSONArray()
                adapter?.selection?.forEach {
                    // Sections are saved as plain ids, which prepopulateSections resolves back
                    // against the listed sections.
                    it.value?.let { sections.put((it as SectionModel).id) }
                }
                formListener?.updateFormData("sections", sections)
            }
            SelectionType.SectionsRenovation1 -> {
                val sections = JSONArray()
                adapter?.selection?.forEach {
                    // Names, not ids, are stored here because isAlreadySorted matches completed
                    // sections by name on the following page.
                    sections.put((it.value as SectionModel).name)
                }
                formListener?.updateFormData("completed_sections", sections)
            }
            SelectionType.SectionsRenovation2 -> {
                val sections = JSONArray()
                adapter?.selection?.forEach {
                    sections.put((it.value as SectionModel).id)
                }
                formListener?.updateFormData("sections", sections)
            }
            SelectionType.ServicesContractor -> {
                val services = JSONArray()
                adapter?.selection?.forEach {
                    (it.value as ServiceModel).id?.let { id -> services.put(id) }
                }
                formListener?.updateFormData("services", services)
            }
            SelectionType.ContractType -> {
                // Only the first selection is used; with nothing selected the key stored is null.
                val value = adapter?.selection?.firstOrNull()?.value as? ProjectContractType
                formListener?.updateFormData("contract_type", value?.toKey())
            }
            SelectionType.ProjectType -> {
                val value = adapter?.selection?.firstOrNull()?.value as? ProjectType
                formListener?.updateFormData("type", value?.toKey())

                // The follow-up pages are added only when a project type is actually selected; the
                // name and description forms come first, then the type-specific pages, then the
                // shared pages.
                if (selectionType == SelectionType.ProjectType && value != null) {
                    formListener?.enableNext()
                    addDetailsForms()

                    when (value) {
                        ProjectType.NEW -> {
                            // A new home gets extras, section and service pages, followed by the
                            // two wizard question pages.
                            formListener?.addForm("extras", ProjectExtras())
                            formListener?.addForm("sections", newInstance(SelectionType.SectionsNH))
                            formListener?.addForm("services", newInstance(SelectionType.ServicesRW))
                            addWizardQuestionsForm()
                        }
                        ProjectType.RENOVATION -> {
                            // Renovation uses two extras pages in place of a sections page.
                            formListener?.addForm("extras1", ProjectExtras.newInstance(ProjectExtras.ProjectExtrasType.RENOVATION1))
                            formListener?.addForm("extras2", ProjectExtras.newInstance(ProjectExtras.ProjectExtrasType.RENOVATION2))
                            formListener?.addForm("services", newInstance(SelectionType.ServicesRW))
                            addWizardQuestionsForm()
                        }
                        ProjectType.REPAIR -> {
                            formListener?.addForm("services", newInstance(SelectionType.ServicesRW))
                            addWizardQuestionsForm()
                        }
                        ProjectType.INSTALLATION -> {
                            formListener?.addForm("services", newInstance(SelectionType.InstallationType))
                            addWizardQuestionsForm()
                        }
                        // Commercial and multi-unit projects share one extras variant and the
                        // repair-style services page.
                        ProjectType.COMMERCIAL, ProjectType.MULTI_UNIT -> {
                            formListener?.addForm("extras", ProjectExtras.newInstance(ProjectExtras.ProjectExtrasType.COMMERCIAL))
                            formListener?.addForm("services", newInstance(SelectionType.ServicesRW))
                            addWizardQuestionsForm()
                        }
                        ProjectType.INCREMENTAL -> {
                            formListener?.addForm("extras", ProjectExtras())
                            // Incremental projects use both section pages: first the completed
                            // sections, then the ones this project focuses on.
                            formListener?.addForm("sections", newInstance(SelectionType.SectionsRenovation1))
                            formListener?.addForm("sections2", newInstance(SelectionType.SectionsRenovation2))
                            formListener?.addForm("services", newInstance(SelectionType.ServicesRW))
                            addWizardQuestionsForm()
                        }
                        ProjectType.CIVIL_WORKS -> {
                            formListener?.addForm("works", newInstance(SelectionType.CivilWorks))
                            addWizardQuestionsForm()
                        }
                        ProjectType.SMALL_PROJECT -> {
                            formListener?.addForm("small_project", newInstance(SelectionType.SmallProject))
                            addWizardQuestionsForm()
                        }
                    }

                    // For these types the shared pages use multiple quotation dates plus an
                    // availability window; the other types (new, commercial, multi-unit,
                    // incremental) get a single date picker.
                    val multiUnit = listOf(ProjectType.RENOVATION, ProjectType.REPAIR,
                        ProjectType.INSTALLATION, ProjectType.CIVIL_WORKS, ProjectType.SMALL_PROJECT)
                        .contains(value)
                    addSharedForms(multiUnit)
                }
            }
        }

        return adapter?.selection?.isNotEmpty() ?: false
    }

    /**
     * The last argument is the length passed to each input form: 50 for the name and 300 for the
     * description.
     */
    private fun addDetailsForms() {
        formListener?.addForm("name", SingleInputForm.newInstance(SingleInputForm.Type.NAME,
            getString(R.string.give_your_project_a_name), getString(R.string.add_a_name), null, 50))
        formListener?.addForm("desc", SingleInputForm.newInstance(SingleInputForm.Type.DESCRIPTION,
            getString(R.string.describe_project), getString(R.string.enter_description_here), null, 300))
    }

    /**
     * Adds the contract, location, dates and documents pages in that order; only the dates page
     * depends on multiDate.
     */
    private fun addSharedForms(multiDate: Boolean = false) {
        formListener?.addForm("contract", newInstance(SelectionType.ContractType))
        formListener?.addForm("location", LocationForm.newInstance(getString(R.string.where_will_the_work_be_done), FormType.Project))

        if (multiDate) {
            formListener?.addForm("dates", MultiDatePickerForm.newInstance(getString(R.string.select_dates_for_quotation)))
            formListener?.addForm("availability", AvailabilityWindowForm.newInstance(getString(R.string.set_your_availability_window_for_quotation_visits)))
        } else {
            formListener?.addForm("dates", DatePickerForm.newInstance(FormType.Project))
        }

        formListener?.addForm("docs", DocumentsForm.newInstance(FormType.Project))
    }

    /**
     * Adds two question pages, created with "first" and "second".
     */
    private fun addWizardQuestionsForm() {
        formListener?.addForm("questions", RepairQuestionsFragment.newInstance("first"))
        formListener?.addForm("questions2", RepairQuestionsFragment.newInstance("second"))
    }

    companion object {
        /**
         * This is the way to create this fragment so that ViewCreated finds "selectionType" in its
         * arguments.
         */
        fun newInstance(selectionType: SelectionType): ProjectItemsFragment {
            val fragment = ProjectItemsFragment()
            val arguments = Bundle()
            arguments.putSerializable("selectionType", selectionType)
            fragment.arguments = arguments
            return fragment
        }
    }
}
