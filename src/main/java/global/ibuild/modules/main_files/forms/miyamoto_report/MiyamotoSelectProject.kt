/*
 * Runs one step of a report form in which the user picks what the report is about, in one of three
 * modes set by the Type argument. Project mode loads the user's projects and then the phases of
 * the chosen project. Development mode loads developments, then the blocks of the chosen
 * development, then that block's phases. Building mode loads damage assessments. Each list is
 * fetched over the network and offered in a BottomSpinner once it arrives, and each pick is stored
 * in a field that later loaders and isGoodToGo read.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.MiyamotoUtils
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.projects_module.models.DevelopmentBlock
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.libraries.IbuildJsonObjectRequest

import org.json.JSONArray
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [MiyamotoSelectProject.newInstance] factory method to
 * create an instance of this fragment.
 */
class MiyamotoSelectProject : FormFragment() {

    /**
     * Phase id picked in the phase spinner; it is written to the form as phase_id and passed to
     * MiyamotoSelector.
     */
    internal var selectedPhase: ID.Phase? = null
    /**
     * Project id picked in the project spinner. loadPhases uses it only when no block is selected.
     */
    internal var selectedItemId: Long? = null
    /**
     * Block picked in development mode. While it is set, loadPhases loads the checklist for this
     * block instead of for selectedItemId.
     */
    internal var selectedBlock: DevelopmentBlock? = null
    /**
     * Development picked in development mode. loadBlocksData reads its id to fetch that
     * development's blocks.
     */
    internal var selectedDevelopment: Development? = null
    private var miyamotoSelector: MiyamotoSelector? = null
    private var buildingSelector: BuildingSelector? = null
    /**
     * Checklist most recently returned by loadPhases; it is handed to MiyamotoSelector together
     * with the phase.
     */
    private var selectedCheckList: CheckList? = null
    /**
     * Assessment picked in building mode. It supplies building_id and assessment_id to the form.
     */
    internal var selectedAssessment: DamageAssessment? = null

    /**
     * Read from the fragment arguments in ViewCreated; it stays null if the fragment was not built
     * through newInstance.
     */
    private var type: Type? = null
    /**
     * Taken once, when the fragment is constructed. The loaders dereference it with !!, so a null
     * session throws when a loader starts.
     */
    internal var session: SessionManager? = SessionManager.session()
    private val TAG = this.javaClass.simpleName

    /**
     * Called to decide whether the form may advance. The picks are written to the form data before
     * the result is known, so they reach the form even when validation fails. The activity
     * callback fires only when the step is valid.
     */
    override fun isGoodToGo(): Boolean {
            var valid = false

            // Project mode: both the project and phase inputs must pass their own validation.
            if (type == Type.PROJECT_PHASE) {
                valid = requireView().findViewById<TextInput>(R.id.project).valid() && requireView().findViewById<TextInput>(R.id.phase).valid()
                formListener?.updateFormData("project_id", selectedItemId)
                formListener?.updateFormData("phase_id", selectedPhase?.`val`())

                if (valid && miyamotoSelector != null) {
                    miyamotoSelector?.onDataSelected(selectedPhase, selectedCheckList, selectedItemId)
                }
            } else if (type == Type.DEVELOPMENT) {

                // Development mode checks the same two inputs and reports the same keys as project
                // mode. The blocks input is not checked.
                valid =
                        requireView().findViewById<TextInput>(R.id.project).valid() && requireView().findViewById<TextInput>(R.id.phase).valid()
                formListener?.updateFormData("project_id", selectedItemId)
                formListener?.updateFormData("phase_id", selectedPhase?.`val`())

                if (valid && miyamotoSelector != null) {
                    miyamotoSelector?.onDataSelected(selectedPhase, selectedCheckList, selectedItemId)
                }
            } else
            {
                // Reached for BUILDING and for any other type value, including null. Only the
                // project input, which holds the assessment here, is validated.
                valid = requireView().findViewById<TextInput>(R.id.project).valid()
                formListener?.updateFormData("building_id", selectedAssessment?.buildingId?.`val`())
                formListener?.updateFormData("assessment_id", selectedAssessment?.id?.`val`())

                if (valid && buildingSelector != null) {
                    // Passes true for selfNavigate, overriding the interface default of false, and
                    // canSelfNavigate is set to the same validity just below.
                    buildingSelector?.onBuildingSelected(selectedAssessment, true)
                }
                canSelfNavigate = valid


            }
            return valid
        }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching to the container, so the fragment machinery adds the view
        // itself.
        return inflater.inflate(R.layout.fragment_select_project_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Safe casts yield null when the activity does not implement an interface, and isGoodToGo
        // then skips that callback.
        miyamotoSelector = myActivity() as? MiyamotoSelector
        buildingSelector = myActivity() as? BuildingSelector

        type = arguments?.getSerializable("type") as? Type

        (requireView().findViewById<View>(R.id.phase) as TextInput).setOnData { formListener?.enableNext() }

        // The development and building branches return early. Project mode and a null type fall
        // through to the project-and-phase prompt and loadData.
        if (type != null) {
            when (type) {
                Type.DEVELOPMENT -> {
                    (requireView().findViewById<View>(R.id.pagePrompt) as TextView).text = getString(R.string.please_specify_the_development)
                    requireView().findViewById<TextInput>(R.id.project).setPrompt(getString(R.string.pick_development))
                    loadDevelopmentData()
                    return
                }

                Type.BUILDING ->                 {
                    (requireView().findViewById<View>(R.id.pagePrompt) as TextView).text = getString(R.string.please_specify_the_building)
                    requireView().findViewById<TextInput>(R.id.project).setPrompt(getString(R.string.select_assessment))
                    loadAssessmentData()
                    return
                }

                else -> {}
            }
        }
        (requireView().findViewById<View>(R.id.pagePrompt) as TextView).text = getString(R.string.please_specify_the_project_and_phase_for_the_report)
        loadData()
    }

    /**
     * Fetches the projects available to the current user for this report type. Once they arrive,
     * the project input opens a spinner of them, and a pick triggers loadPhases.
     */
    private fun loadData() {
        val url = AppConfig.PROJECTS_URL() + "/?user_id=" + session!!.getUserId() + "&is_miyamoto=true"
        requireView().findViewById<TextInput>(R.id.project).showProgress()
        // Volley request with custom headers. On success the project picker is wired up; on error
        // only the progress indicator is cleared.
        val jsonArrayRequest = object : IbuildJsonObjectRequest(Request.Method.GET, url, true, null, false, 1, Response.Listener<JSONObject> { response ->
            Utils.LogI("RESPONSE", "Response: ", response)
            try {
                val data = Utils.getJSONArray(response, "data")

                // Each element of the data array becomes a project model. The spinner shows the
                // project name and carries the project id as its value.
                val projects = (0 until data.length()).map { Projects_Model.fromJson(data.getJSONObject(it), session) }
                val selections = projects.map { GridSelection(title = it.projectName, value = it.projectId.`val`()) }


                // The click handler is attached only inside the response, so the picker is
                // reachable only after the list has loaded.
                Utils.setOnClickListener(requireView().findViewById(R.id.project)) {
                    BottomSpinner.newInstance(
                        items = selections.toMutableList(),
                        selected = selectedItemId
                    ) { selection ->
                        selectedItemId = selection.value as Long
                        requireView().findViewById<TextInput>(R.id.project).setText(selection.title)
                        loadPhases()
                    }.show(childFragmentManager, "projects")
                }

            } catch (e: Exception) {
                // Parse errors are reported and swallowed, so the progress indicator below is
                // still hidden.
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response)
            }

            requireView().findViewById<TextInput>(R.id.project).hideProgress()
        }, Response.ErrorListener {
            requireView().findViewById<TextInput>(R.id.project).hideProgress()
        }) {

            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }

        // Volley's DefaultRetryPolicy arguments: an initial timeout of 0 ms, one retry and a
        // backoff multiplier of 1.
        jsonArrayRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        AppController.getInstance().addToRequestQueue(jsonArrayRequest)
    }



    /**
     * Building mode: loads the user's damage assessments, identified by the session user's UUID,
     * and lets the user pick one. Picking an assessment enables Next directly, with no phase step.
     */
    private fun loadAssessmentData() {
        val url = AppConfig.GET_DAMAGE_ASSESSMENTS() + "?uuid=" + session!!.user.getUUID()

        ApiUtils.Builder(myActivity())
            .get().url(url)
            .showProgress{
                requireView().findViewById<TextInput>(R.id.project).showProgress()
            }.hideProgress {
                requireView().findViewById<TextInput>(R.id.project).hideProgress()
            }
            .build { response, data ->

                try {

                    val assessments = DamageAssessment.fromJsonArray(Utils.getJSONArray(data, "assessments"))

                    // The title joins the assessment name and its building name, for example an
                    // assessment "Survey 1" on building "Block A" shows as "Survey 1 - Block A".
                    // The whole assessment object is kept in raw so the pick can be restored from
                    // it.
                    val selections = assessments.map { assessment -> GridSelection(title = "${assessment.name} - ${assessment.building?.name}", raw = assessment, value = assessment.id )
                    }

                    Utils.setOnClickListener(requireView().findViewById(R.id.project)) {
                        BottomSpinner.newInstance(
                            items = selections.toMutableList(),
                            selected = selectedAssessment?.id
                        ) { selection ->
                            selectedAssessment = selection.raw as? DamageAssessment
                            requireView().findViewById<TextInput>(R.id.project).setText(selection.title)
                            formListener?.enableNext()
                        }.show(childFragmentManager, "projects")
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response)
                }

            }
    }



    /**
     * Shows the phase input and loads the checklist for the selected block or project. If the
     * callback gets a null checklist, the phase picker is left unwired.
     */
    internal fun loadPhases() {
        (requireView().findViewById<View>(R.id.phase) as TextInput).visibility = View.VISIBLE

        // A selected block takes precedence over the selected project
        val itemId = if (selectedBlock != null) selectedBlock!!.id?.`val`() else selectedItemId

        // The first two lambdas show and hide the phase input's progress indicator around the
        // request. The second value passed to the result callback is ignored.
        MiyamotoUtils.loadMiyamotoData(myActivity(), itemId, {
            requireView().findViewById<TextInput>(R.id.phase).showProgress()
        }, {
            requireView().findViewById<TextInput>(R.id.phase).hideProgress()
        }, { checkList, _ ->
            if (checkList != null) {
                selectedCheckList = checkList


                // A phase is offered only when the phase before it is submittable. The first phase
                // is always offered. For phases A, B, C and D, A is always kept, B needs A, C needs B,
                // and D needs C.
                val phasesWithChecklistItems = checkList.phases.filterIndexed { index, phase ->
                    val canProceed = if (index == 0) true else canSubmitReport(checkList.phases[index - 1])
                    canProceed
                }
                // The spinner shows each remaining phase's name and featured image, with its phase
                // id as the value.
                val selections = phasesWithChecklistItems.map { GridSelection(title = it.name, value = it.id, iconUrl = it.featured_image_link) }

                Utils.setOnClickListener(requireView().findViewById(R.id.phase)) {
                    BottomSpinner.newInstance(
                        items = selections.toMutableList(),
                        selected = selectedPhase
                    ) { selection ->
                        selectedPhase = selection.value as ID.Phase?
                        requireView().findViewById<TextInput>(R.id.phase).setText(selection.title)
                        formListener?.enableNext()
                    }.show(childFragmentManager, "projects")
                }
            }
        })
    }

    /**
     * Development mode: lists developments in a spinner and, on a pick, loads that development's
     * blocks. Developer staff are filtered by their own UUID; every other user type is filtered by
     * the logged-in business id.
     */
    private fun loadDevelopmentData() {
        val url = when (session?.userTypeCurrentlyLoggedIn) {
            AppConfig.developer_staff -> AppConfig.DEVELOPMENTS_URL() + "?user_id=" + session!!.user.getUUID() + "&shallow=true"
            else -> AppConfig.DEVELOPMENTS_URL() + "?shallow=true&business_id=" + session!!.businessLoggedInId
        }

        ApiUtils.Builder(myActivity())
            .get().url(url)
            .showProgress{
                requireView().findViewById<TextInput>(R.id.project).showProgress()
            }.hideProgress {
                requireView().findViewById<TextInput>(R.id.project).hideProgress()
            }

            .build { response, _ ->

                if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                    try {
                        // If data is missing or not an array, the list is empty and the spinner
                        // opens with no items.
                        val data = response.get("data") as? JSONArray
                        val developments = data?.let {
                            (0 until data.length()).map { index ->
                                val jsonObject = data.getJSONObject(index)
                                Development.fromJson(jsonObject)
                            }
                        } ?: listOf<Development>()
                        Utils.setOnClickListener(requireView().findViewById(R.id.project)) {
                            // Selections are rebuilt on each tap from the list captured when the
                            // response arrived.
                            val selections = developments.map { development -> GridSelection(title = development.name, value = development.id, raw = development )}
                            BottomSpinner.newInstance(
                                items = selections.toMutableList(),
                                selected = selectedDevelopment?.id
                            ){ selection ->
                                val development = selection.raw as? Development
                                selectedDevelopment = development
                                requireView().findViewById<TextInput>(R.id.project).setText(selection.title)
                                loadBlocksData()
                            }.show(childFragmentManager, "developments")
                        }


                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e,response)
                    }

                }
            }
    }

    /**
     * Reveals the blocks input and fetches the blocks of selectedDevelopment. Picking a block
     * stores it and calls loadPhases, which then loads the checklist by that block's id.
     */
    internal fun loadBlocksData() {

        val developmentBlocks = requireView().findViewById<TextInput>(R.id.blocks)
        developmentBlocks.visibility = View.VISIBLE
        val url = AppConfig.DEVELOPMENT_BLOCKS_URL() + "/?development_block_type.development_id=" + selectedDevelopment?.id?.`val`()

        // activity!! throws if the fragment is no longer attached when this runs.
        ApiUtils.Builder(activity!!).url(url).get()
            .showProgress {
                requireView().findViewById<TextInput>(R.id.blocks).showProgress()
            }
            .hideProgress {
                requireView().findViewById<TextInput>(R.id.blocks).hideProgress()
            }.build { response, _ ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, activity)) {
                    // The list and click handler are set up only when the response passes the
                    // check; otherwise the blocks input stays without a picker.
                    val data = Utils.getJSONArray(response, "data")

                    data?.let {

                        val developmentBlocks: List<DevelopmentBlock> = (0 until data.length()).map {index ->
                            val jsonObject = data.getJSONObject(index)
                            DevelopmentBlock.fromJson(jsonObject)
                        }


                        Utils.setOnClickListener(requireView().findViewById(R.id.blocks)) {

                            val selections = developmentBlocks.map { block -> GridSelection(title = block.name, value = block.id, raw = block)}
                            BottomSpinner.newInstance(
                                items = selections.toMutableList(),
                                selected = selectedBlock?.id
                            ){ selection ->
                                selectedBlock = selection.raw as? DevelopmentBlock
                                requireView().findViewById<TextInput>(R.id.blocks).setText(selection.title)
                                loadPhases()
                            }.show(childFragmentManager, "blocks")

                        }
                    }

                }
            }
    }


    /**
     * Implemented by the host activity to receive the phase, checklist and project id when a
     * project or development step is valid.
     */
    interface MiyamotoSelector {
        fun onDataSelected(phase_id: ID.Phase?, checkList: CheckList?, projectId: Long?)
    }

    /**
     * Implemented by the host activity to receive the chosen assessment in building mode.
     */
    interface BuildingSelector {
        fun onBuildingSelected(assessment: DamageAssessment?, selfNavigate: Boolean = false)
    }

    /**
     * True when every checklist item of the phase has a certified update. All updates from the
     * phase's reports are grouped by item id, each group must contain at least one certified
     * update, and the number of groups must equal the number of checklist items. Only the counts
     * are compared, not which ids appear. For example, with 3 items and certified updates for only
     * 2 of them there are 2 groups, 2 is not 3, and the result is false. A phase with no items and
     * no reports returns true.
     */
    internal fun canSubmitReport(phase: Phase): Boolean {

        val checkListItems = phase.checklistItems

        val checkListUpdates = arrayListOf<ChecklistUpdate>()
        // A null reports list leaves the update list empty.
        phase.reports?.let { it.forEach { checkListUpdates.addAll(it.checklistUpdates) } }


        val groups = checkListUpdates.groupBy { it.checklistItemId }

        val itemsWithSubmittedReport: Boolean = groups.entries.all { (_, updates) -> updates.any { it.setStatus == ChecklistUpdateStatus.certified } }

        return itemsWithSubmittedReport && groups.size == checkListItems.size
    }

    enum class Type {
        PROJECT_PHASE, BUILDING, DEVELOPMENT
    }

    companion object {

        /**
         * Stores the type under the "type" key, which ViewCreated reads back to choose the mode.
         */
        fun newInstance(type: Type): MiyamotoSelectProject {
            val fragment = MiyamotoSelectProject()
            val bundle = Bundle()
            bundle.putSerializable("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
