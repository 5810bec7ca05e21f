/*
 * Loads one project from the server and fills a details screen with its status, description,
 * contract-type indicators and list of repair services. initData has to run before the view is
 * created, because ViewCreated immediately calls loadProject, which builds the URL from the stored
 * request's projectId. The call is a Volley GET sent through the shared AppController queue with
 * session headers. Its success callback parses the data object into Projects_Model and updates the
 * views, and both success and error dismiss the progress dialog shown before sending.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ProjectContractType
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.PhotoItem
import global.ibuild.modules.projects_module.adapters.ProjectRepairsAdapter
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.projects_module.models.RepairDetailsModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

class EOIDetailsFragment: BaseFragment() {

    /**
     * Read once when the fragment is constructed, then reused both for parsing the response and
     * for building the request headers.
     */
    private var session = SessionManager.session()

    private var request: ProjectQuotationRequestModel? = null

    override fun CreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_e_o_i_details, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        loadProject()
    }

    /**
     * A null argument leaves any previously stored request in place instead of clearing it.
     */
    fun initData(param: ProjectQuotationRequestModel?) {
        if (param != null) {
            request = param
        }
    }

    private fun loadProject() {

        // With no request stored, the safe call yields null, and string concatenation then puts
        // the word null into the path.
        val url = AppConfig.PROJECTS_URL() + "/" + request?.projectId

        showProgress(getString(R.string.loading))

        val jsonRequest: IbuildJsonObjectRequest =
            object : IbuildJsonObjectRequest(
                Request.Method.GET, url, true,
                null, false, 1,
                Response.Listener { response ->

                    hideProgress()

                    // The response can arrive after the fragment is detached or its view is
                    // destroyed. Returning here keeps requireView and requireContext below from
                    // throwing, and the progress dialog is already hidden above either way.
                    if (!isAdded || view == null) return@Listener

                    // Only a response the helper accepts is used. Any other result falls to the
                    // empty else branch, which leaves the views as the layout defines them.
                    when (AppConfig.isResponseGoodToProceed_Without_Message(
                        response,
                        requireContext()
                    )) {
                        true -> {
                            val projectsModel = Projects_Model.fromJson(response.optJSONObject("data"), session)

                            requireView().findViewById<TextView>(R.id.project_status).text = projectsModel.projectStatus?.localize(requireContext())
                            requireView().findViewById<TextView>(R.id.description).text = projectsModel.projectDescription
                            // The layout's defaults are adjusted per contract type. Full labor and
                            // materials shows the plus icon, labor-only hides the materials item,
                            // and materials-only hides the labor item. Any other type keeps the
                            // layout unchanged.
                            when (projectsModel.projectContractType) {
                                ProjectContractType.FULL_LABOR_AND_MATERIALS -> {
                                    requireView().findViewById<ImageView>(R.id.plus).visibility = View.VISIBLE
                                }
                                ProjectContractType.LABOR_ONLY -> {
                                    requireView().findViewById<PhotoItem>(R.id.materials).visibility = View.GONE
                                }
                                ProjectContractType.MATERIALS_ONLY -> {
                                    requireView().findViewById<PhotoItem>(R.id.labor).visibility = View.GONE
                                }
                                else -> {}
                            }

                            // A new adapter is attached on each successful load. Fixed size is
                            // turned off because the number of rows depends on the project's
                            // services.
                            val adapter =
                                ProjectRepairsAdapter()
                            requireView().findViewById<RecyclerView>(R.id.recycler)
                                .apply {
                                    this.adapter = adapter
                                    setHasFixedSize(false)
                                }
                            // Each project service is converted into a RepairDetailsModel. When
                            // services is null, no data is ever set on the attached adapter.
                            if (projectsModel.services != null) {
                                adapter.setData(projectsModel.services.map { RepairDetailsModel.fromProjectService(it) })
                            }
                        }
                        else -> {}
                    }

                }, Response.ErrorListener {
                    // A failed request only dismisses the progress dialog; nothing is reported to
                    // the user here.
                    hideProgress()
                }) {

                // Volley builds the headers when it sends the request. Because they come from
                // requireActivity, the fragment must still be attached at that point.
                override fun getHeaders(): Map<String, String> {
                    return AppConfig.getHeadersForJsonUSER(
                        session,
                        requireActivity()
                    )
                }
            }

        // The timeout of 0 is passed to DefaultRetryPolicy together with the library's default
        // retry count and backoff multiplier.
        val socketTimeout = 0
        val policy: RetryPolicy =
            DefaultRetryPolicy(
                socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        jsonRequest.retryPolicy = policy

        AppController.getInstance().addToRequestQueue(jsonRequest)
    }
}
