/*
 * Fetches the signed-in user's projects, lets the user pick one from a bottom sheet, and can also
 * offer a button that opens project creation. ViewCreated hides the phase input, applies the
 * optional prompts, and lets the project input enable the form's Next step once it holds data. It
 * then calls loadData, whose GET response builds the project list and the sheet choices and
 * attaches the click handlers. A pick stores the project's id and model, and isGoodToGo passes
 * that model to the host activity when it implements ProjectSelector.
 */
package global.ibuild.modules.main_files.forms.request_quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ShowingFragmentType
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.forms.project_creation.ProjectCreationActivity
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class SelectProjectForm : FormFragment() {
    /**
     * Assigned only in the response listener, so reading it before a successful response throws.
     */
    lateinit var projects: List<Projects_Model>
    /**
     * Assigned only when a pick other than the -1 entry is made in the sheet; isGoodToGo reads it
     * once the input is valid.
     */
    lateinit var selectedProject: Projects_Model
    /**
     * Read each time the sheet is opened, so every new sheet is given the latest pick.
     */
    var selectedProjectId: ID.Project? = null
    /**
     * Set by newInstance after construction and read when the response arrives, to show or hide
     * the "or" divider and the create-project input.
     */
    var canCreateNewProject = false

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_select_project_form, container, false)
    }
    var projectSelector: ProjectSelector? = null
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        myActivity().hideViews(requireView().findViewById<TextInput>(R.id.phase))
        // Stays null when the host activity does not implement ProjectSelector, and each ?. call
        // on it then does nothing.
        projectSelector = myActivity() as? ProjectSelector
        arguments?.getString("prompt")?.let {
            requireView().findViewById<TextView>(R.id.pagePrompt).setText(it)
        }
        arguments?.getString("miniPrompt")?.let {
            requireView().findViewById<TextView>(R.id.miniPrompt).setText(it)
        }
        requireView().findViewById<TextInput>(R.id.project).setOnData {
            getFormListener()?.enableNext()
        }
        loadData()
    }

    val TAG = this::class.java.simpleName
    private fun loadData() {
        // session is set when the fragment is constructed, so the user id is ready before this
        // runs.
        val url = "${AppConfig.PROJECTS_URL()}/?user_id=${session.userId}"
        requireView().findViewById<TextInput>(R.id.project).showProgress()
        val request = object : IbuildJsonObjectRequest(
            Request.Method.GET,
            url,
            true,
            null,
            false,
            1,
            Response.Listener<JSONObject> {
                Utils.LogI(TAG, "Response: ", it)
                // The view is null if it was destroyed before the response came back, and the
                // later requireView calls would then throw.
                if (view == null) return@Listener
                try {
                    val data = Utils.getJSONArray(it, "data")
                    // Turns each object of the "data" array into a model, in index order.
                    projects = (0 until data.length()).map {
                        Projects_Model.fromJson(data.getJSONObject(it), session)
                    }.toList()
                    // Each choice carries the project id as its value and the project name as its
                    // title, which the selection callback relies on.
                    val selectionProjects = projects.map {
                        GridSelection(
                            value = it.projectId,
                            title = it.projectName
                        )
                    }.toMutableList()
                    if (canCreateNewProject){
                        requireView().findViewById<TextInput>(R.id.or).apply {
                            setLineVisibility(false)
                            visibility = View.VISIBLE
                        }
                        requireView().findViewById<TextInput>(R.id.createProject).apply {
                            setPromptVisibility(false)
                            visibility = View.VISIBLE
                        }
                    }else{
                        requireView().findViewById<TextInput>(R.id.or).visibility = View.GONE
                        requireView().findViewById<TextInput>(R.id.createProject).visibility = View.GONE
                    }
                    // Attached even when the input is hidden; it can only be tapped when
                    // canCreateNewProject made it visible.
                    requireView().findViewById<TextInput>(R.id.createProject).setOnClickListener {
                        val intent = Utils.Intent(myActivity(), ProjectCreationActivity::class.java)
                        Utils.putIntentShowingFragmentType(intent, ShowingFragmentType.all)
                        Utils.startActivity(myActivity(), intent)
                    }
                    // A new sheet is built on every tap, so it always gets the current
                    // selectedProjectId.
                    Utils.setOnClickListener(requireView().findViewById<TextInput>(R.id.project), View.OnClickListener {
                        BottomSpinner
                            .newInstance(selectionProjects, selectedProjectId) { selection ->
                                requireView().findViewById<TextInput>(R.id.project).setText(selection.title)
                                // An Int value of -1 tells the selector with a null project and
                                // true; the stored id and model are left as they were.
                                if (selection.value is Int && selection.value == -1){
                                    projectSelector?.onProjectSelected(null, true)
                                }else {
                                    selectedProjectId = selection.value as ID.Project
                                    // first throws if no project has that id; the value comes from
                                    // the list built from projects, so a match exists.
                                    selectedProject =
                                        projects.first { it.projectId == selection.value }

                                }
                        }
                            .show(childFragmentManager, "projects")
                    })

                } catch (e: Exception) {
                    // Parse failures are reported with the URL and the raw response, and control
                    // then falls through to hide the progress.
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),
                        this@SelectProjectForm,
                        url,
                        it
                    )
                }

                // Reached whether parsing succeeded or its exception was caught.
                requireView().findViewById<TextInput>(R.id.project).hideProgress()



            },
            Response.ErrorListener {
                // Uses ?. because the view may already be gone when the error arrives.
                view?.findViewById<TextInput>(R.id.project)?.hideProgress()

            }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }

        // Volley retry policy with an initial timeout of 0 ms, one retry and a backoff multiplier
        // of 1.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)

    }
    override fun onResume() {
        super.onResume()
        // On each resume, puts the project_name held in the form payload back into the project
        // input.
        if (getFormListener()?.getPayloadValue("project_name").toString().isNotEmpty()){
            requireView().findViewById<TextInput>(R.id.project).setText(getFormListener()?.getPayloadValue("project_name"))
        }

    }
    /**
     * Before it reports true, the chosen project goes to the selector with false as the second
     * argument.
     */
    override fun isGoodToGo(): Boolean {
        val result =  requireView().findViewById<TextInput>(R.id.project).valid()
        if (result)
            projectSelector?.onProjectSelected(selectedProject, false)
        return result
    }

    var session = SessionManager.session()
    companion object {
        // Prompts that are null are left out of the arguments, so ViewCreated keeps the text from
        // the layout; canCreateNewProject is set as a field, not as an argument.
        fun newInstance(
            pagePrompt: String?,
            miniPrompt: String?,
            canCreateNewProject: Boolean = false
        ): SelectProjectForm {
            val args = Bundle()
            if (pagePrompt != null) {
                args.putString("prompt", pagePrompt)
            }
            if (miniPrompt != null) {
                args.putString("miniPrompt", miniPrompt)
            }
            return SelectProjectForm().apply {
                arguments = args
                this.canCreateNewProject = canCreateNewProject
            }
        }
    }
}
