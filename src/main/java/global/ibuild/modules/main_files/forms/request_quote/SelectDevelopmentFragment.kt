/*
 * Shows a form page where the user picks one development from a list fetched from the server, then
 * hands that choice to the hosting form. On view creation it fills optional prompts, binds the
 * picker field and starts a GET request. When the response arrives it turns the `data` array into
 * `Development` models and bottom-sheet choices, and attaches a tap handler that opens the sheet.
 * A pick stores the selected development in fields that `isGoodToGo` later writes into the form
 * payload and passes to the activity's `ProjectSelector`. The in-flight request is kept so it can
 * be cancelled when the view is destroyed.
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
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_select_project_form.view.*

import org.json.JSONArray

class SelectDevelopmentFragment : FormFragment() {
    companion object {
        /**
         * Only non-null prompts are put in the bundle, so a missing prompt leaves the layout's
         * default text in place.
         */
        fun newInstance(pagePrompt: String?, miniPrompt: String?): SelectDevelopmentFragment {
            val bundle = Bundle()
            pagePrompt?.let {
                bundle.putString("prompt", it)
            }
            miniPrompt?.let {
                bundle.putString("miniPrompt", it)
            }
            val fragment = SelectDevelopmentFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var session = SessionManager.session()
    private lateinit var developments: List<Development>
    private val TAG = javaClass.simpleName
    /**
     * Stays null when the host activity does not implement `ProjectSelector`, in which case a
     * confirmed choice is only written to the form data.
     */
    private var projectSelector: ProjectSelector? = null
    /**
     * Held so `onDestroyView` can cancel it; the callbacks call `requireView()`, which throws once
     * the view is gone.
     */
    private var pendingRequest: Request<*>? = null

    override fun CreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_select_project_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        hideViews(myActivity(), requireView().phase)
        // A safe cast, so a host that is not a `ProjectSelector` causes no crash.
        projectSelector = myActivity() as? ProjectSelector
        arguments?.let {
            val pagePrompt = it.getString("prompt")
            pagePrompt?.let { requireView().pagePrompt.text = it }
        }

        arguments?.let {
            val miniPrompt = it.getString("miniPrompt")
            miniPrompt?.let {
                requireView().miniPrompt.text = miniPrompt
            }
        }

        requireView().project.setPrompt(getString(R.string.pick_development))
        requireView().project.setHint(getString(R.string.select_from_your_developments))
        // Any data entered into the picker field lets the form's Next action become enabled.
        requireView().project.setOnData {
            formListener?.enableNext()
        }
        loadData()
    }

    private fun loadData() {
        val uid = session.user.uuid
        // Developer staff list their own developments; everyone else lists the business's
        val URL =
            if (session.userTypeCurrentlyLoggedIn == AppConfig.developer_staff) AppConfig.DEVELOPMENTS_URL() + "?user_id=$uid&shallow=true"
            else AppConfig.DEVELOPMENTS_URL() + "?shallow=true&business_id=${session.businessLoggedInId}"
        // Stays empty if the response has no `data` array, so the sheet then opens with no
        // choices.
        var selectionDevelopments = listOf<GridSelection>()
        requireView().project.showProgress()
        val request = object : IbuildJsonObjectRequest(Request.Method.GET,
            URL,
            Response.Listener { response ->
                Utils.LogI(TAG, "Response: $response")
                try {
                    response.get("data")?.let { developmentsArray ->
                        if (developmentsArray is JSONArray) {
                            // Maps each index 0..length-1 to a parsed `Development`, keeping the
                            // server's order.
                            developments = (0 until developmentsArray.length()).map {
                                val obj = developmentsArray.getJSONObject(it)
                                Development.fromJson(obj)
                            }
                            selectionDevelopments = developments.map {
                                GridSelection(
                                    title = it.name, value = it.id
                                )
                            }
                        }
                    }
                    // The tap handler is attached only after a successful response, so before the
                    // load finishes, or after a failed one, tapping the field opens nothing.
                    Utils.setOnClickListener(requireView().project, View.OnClickListener {
                        // Passes the current id so the sheet can mark the earlier pick; the
                        // callback looks up the full model by id so `isGoodToGo` can read its name
                        // and project id.
                        BottomSpinner.newInstance(
                            selectionDevelopments.toMutableList(),
                            selectedDevelopmentId,
                            itemListener = { id ->
                                selectedDevelopmentId = id.value as ID.Development
                                selectedDevelopment = developments.first { it.id == id.value }
                                requireView().project.setText(id.title)
                            }
                        ).show(childFragmentManager, "projects")
                    })
                } catch (e: Exception) {
                    // A parsing failure is reported with the URL and the raw response, and the
                    // page stays usable.
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),
                        this,
                        URL,
                        response
                    )
                }
                // Runs on both the success and the caught-failure paths, so the spinner never
                // stays visible after a response.
                requireView().project.hideProgress()
            },
            Response.ErrorListener { requireView().project.hideProgress() }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        // Volley's retry policy here sets a zero initial timeout, one retry and a backoff
        // multiplier of 1.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1F)
        pendingRequest = request
        AppController.getInstance().addToRequestQueue(request)
    }

    override fun onDestroyView() {
        pendingRequest?.cancel()
        pendingRequest = null
        super.onDestroyView()
    }

    private var selectedDevelopment: Development? = null
    private var selectedDevelopmentId: ID.Development? = null

    override fun onResume() {
        super.onResume()
        // Restores the name that `isGoodToGo` saved earlier, so returning to this page shows the
        // previous choice.
        if (formListener?.getPayloadValue("development_name").toString().isNotEmpty()) {
            requireView().project.setText(formListener?.getPayloadValue("development_name"))
        }
    }

    override fun isGoodToGo(): Boolean {
        // Only a valid field saves the name into the form payload and notifies the selector. If
        // nothing was picked, the id, project id and name passed on are null.
        return requireView().project.valid().also {
            if (it) {
                formListener?.updateFormData("development_name", selectedDevelopment?.name)
                projectSelector?.onDevelopmentSelected(selectedDevelopment?.id, selectedDevelopment?.projectId, selectedDevelopment?.name)
            }
        }
    }

}
