/*
 * Lets the logged-in business pick one of its quotation requests for the current project as the
 * basis of a new milestone. On view creation it relabels the shared project-picker layout, hides
 * the phase field and starts a GET request. The response becomes parallel lists of models and
 * GridSelection entries, which a BottomSpinner shows when the input is tapped. The chosen model
 * lives in quotationRequestModel. isGoodToGo reads it, saves its title under "rfq_name" and hands
 * it to a MilestoneCreator activity, while onResume only puts that saved title back into the
 * input.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request.Method
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONArray
import org.json.JSONObject

class MilestoneQuotationRequestForm : FormFragment() {
    /**
     * Set only by newInstance and used as the project filter in loadData's query string.
     */
    private var projectId: ID.Project? = null
    val TAG = javaClass.simpleName
    /**
     * Null until the user picks an entry in the spinner; isGoodToGo fails while it is null.
     */
    var quotationRequestModel: ProjectQuotationRequestModel? = null
    val session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_project_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        myActivity().hideViews(
            requireView().findViewById(R.id.phase)
        )
        requireView().findViewById<TextView>(R.id.pagePrompt).text =
            getString(R.string.which_quotation_request_create_milestone)
        requireView().findViewById<TextView>(R.id.miniPrompt).text =
            getString(R.string.select_existing_quotation_request)
        requireView().findViewById<TextInput>(R.id.project)
            .setPrompt(getString(R.string.pick_quotation_request))
        requireView().findViewById<TextInput>(R.id.project)
            .setHint(getString(R.string.select_from_your_quotation_requests))
        // Any data on the input enables the next button; the real check happens later in
        // isGoodToGo.
        requireView().findViewById<TextInput>(R.id.project)?.setOnData {
            formListener?.enableNext()
        }
        loadData()
    }

    private fun loadData() {
        // For example, business 7 and project 12 give
        // ...?expression_of_interest.business_id=7&projects.project_id=12.
        val url = AppConfig.QUOTATION_REQUESTS() +
                "?expression_of_interest.business_id=${session.businessLoggedInId.`val`()}" +
                "&projects.project_id=${projectId?.`val`()}"
        // Both lists start empty, so the picker opens with no items if the response has no data
        // array.
        var quotationRequests = listOf<GridSelection>()
        var quotationRequestModels = listOf<ProjectQuotationRequestModel>()
        requireView().findViewById<TextInput>(R.id.project).showProgress()
        val listener = Response.Listener { response: JSONObject ->
            Utils.LogI(TAG, "Response: $response")
            // The response can arrive after the view is destroyed, and requireView below would
            // then throw.
            if (view == null) return@Listener
            try {

                // A missing "data" key throws and lands in the catch block; a non-array value
                // gives null and leaves the lists empty.
                val data = response["data"] as? JSONArray

                data?.let {
                    // Models and selections come from the same array in the same order, so each
                    // selection's value is some model's id.
                    quotationRequestModels = (0 until data.length()).map {
                        ProjectQuotationRequestModel.fromJson(
                            data.getJSONObject(it),
                            false,
                            session
                        )
                    }.toList()
                    quotationRequests = quotationRequestModels.map { quotation ->
                        GridSelection(
                            title = quotation.quoteRequestTitle,
                            value = quotation.id
                        )
                    }
                }
                // Opens a picker with the loaded quotation requests
                Utils.setOnClickListener(requireView().findViewById<TextInput>(R.id.project)) {

                    // The current selection's id, or null if nothing has been picked yet, is
                    // passed along with the entries.
                    BottomSpinner.newInstance(
                        quotationRequests.toMutableList(),
                        quotationRequestModel?.id,
                    ) { quotationRequest: GridSelection ->
                        quotationRequestModel =
                            quotationRequestModels.first { quotation -> quotation.id == quotationRequest.value }
                        requireView().findViewById<TextInput>(R.id.project)
                            .setText(quotationRequest.title)

                    }.show(childFragmentManager, "rfqs")
                }
            } catch (e: Exception) {
                // Parse errors are reported without rethrowing, so the progress indicator below is
                // still hidden.
                ExceptionHandler.handleAndContinue(
                    e,
                    AppController.getAppContext(),
                    this,
                    url,
                    response
                )
            }

            // Null-checked lookups skip this when the view is already gone.
            view?.findViewById<TextInput>(R.id.project)?.hideProgress()
        }

        // On failure the progress is hidden and no click listener is attached, so tapping the
        // input opens nothing.
        val errorListener = Response.ErrorListener {
            view?.findViewById<TextInput>(R.id.project)?.hideProgress()
        }

        val req = object : IbuildJsonObjectRequest(
            Method.GET, url, listener,
            errorListener
        ) {
            // Headers are built on each call from the session and the hosting activity.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(
                    session,
                    myActivity()
                )
            }
        }
        // DefaultRetryPolicy arguments: initial timeout 0 ms, 1 retry, backoff multiplier 1.
        req.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(req)
    }


    companion object {
        /**
         * Use this instead of the constructor so that projectId is set before the fragment is
         * shown.
         */
        fun newInstance(projectId: ID.Project?): MilestoneQuotationRequestForm {
            return MilestoneQuotationRequestForm().apply {
                this.projectId = projectId
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This sets only the input text. quotationRequestModel stays as it was, so a null model
        // still fails isGoodToGo.
        val quotationTitle = formListener?.getPayloadValue("rfq_name") as? String
        quotationTitle?.let {
            requireView().findViewById<TextInput>(R.id.project).setText(it)
        }
    }

    override fun isGoodToGo(): Boolean {
        val valid = requireView().findViewById<TextInput>(R.id.project).valid() &&
                quotationRequestModel != null
        // On success the title is saved for onResume, and the model is passed on only when the
        // activity is a MilestoneCreator.
        if (valid) {
            formListener?.updateFormData("rfq_name", quotationRequestModel?.quoteRequestTitle)
            (activity as? MilestoneCreator)?.setQuotationRequest(quotationRequestModel!!)
        }
        return valid
    }

}
