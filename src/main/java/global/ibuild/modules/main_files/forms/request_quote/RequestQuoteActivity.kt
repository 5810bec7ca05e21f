/*
 * Runs a multi-step form that sends a quote request or bid, either to one contractor
 * (SPECIFIC_CONTRACTOR) or openly (GENERAL). onCreate reads the request kind from intent extras.
 * For a specific contractor it first shows a project or development picker. For a general request
 * it resolves the project or development straight away. Once a target is known, onProjectSelected
 * or onDevelopmentSelected adds the remaining work-detail forms. On submit, postData reshapes the
 * form JSON, then UploadFile sends each attached document one after another and collects the
 * returned ids before uploadData posts the request; the success screen then leads to chat, the
 * project or development, or the dashboard.
 */
package global.ibuild.modules.main_files.forms.request_quote

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.main_files.forms.DatePickerForm
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.DocumentsForm
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.FormType
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.projects_module.activities.DevelopmentDetailsActivity
import global.ibuild.modules.projects_module.activities.DevelopmentWorksActivity
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

class RequestQuoteActivity : FormActivity(), ProjectSelector, DocumentProtocol {

    /**
     * Filled by the documents form through addDocuments; uploadDocuments and UploadFile index into
     * it with uploadedDocs, so it must not change while an upload chain is running.
     */
    var documents: MutableList<Document> = ArrayList()

    enum class Type {
        SPECIFIC_CONTRACTOR, GENERAL
    }

    enum class RequestType {
        REQUEST_QUOTE, BID
    }

    private val TAG: String = javaClass.simpleName
    /**
     * Defaults to GENERAL in onCreate when the extra is missing or not a Type; it decides the
     * forms, the target resolution path and the success buttons.
     */
    private lateinit var type: Type
    private var developmentId: ID.Development? = null
    private var projectId: Long? = null
    private var contractorId: String? = null
    private var contractorName: String? = null
    /**
     * Index of the next document to upload, which is also the count already processed; postData
     * resets it to 0 before each submission.
     */
    private var uploadedDocs: Int = 0
    /**
     * Server ids of the uploaded files, kept in upload order and attached to the payload as
     * "documents" once every file has been processed.
     */
    private val uploadedDocsIds = JSONArray()
    /**
     * Payload saved by postData and read again when the upload chain finishes; it is lateinit, so
     * reading it before postData has run throws.
     */
    private lateinit var data: JSONObject
    private var project: Projects_Model? = null
    /**
     * Defaults to BID; it decides whether the request targets a business or a role.
     */
    private lateinit var requestType: RequestType
    private var isDeveloper = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user counts as a developer when the logged-in user type equals any of the three
        // developer types; this flag picks development paths over project paths throughout the
        // class.
        isDeveloper = session.userTypeCurrentlyLoggedIn.let {
            it == AppConfig.developer ||
                    it == AppConfig.developer_administrator ||
                    it == AppConfig.developer_staff
        }
        type = Utils.getIntentSerializable(intent, ExtrasTag.item_type) as? Type ?: Type.GENERAL
        requestType =
                Utils.getIntentSerializable(intent, ExtrasTag.requestType) as? RequestType
                        ?: RequestType.BID
        supportActionBar?.title = getString(R.string.hiring_contractor)
        setFinalButtonText(when (type) {
            Type.SPECIFIC_CONTRACTOR -> getString(R.string.request_quote)
            else -> getString(R.string.request_quotes)
        })
        findViewById<TextView>(R.id.btn_back).text = getString(R.string.go_back)
        // Runs before the target is resolved so the picker form comes first; for GENERAL requests
        // it adds nothing.
        addForms()
        if (type == Type.GENERAL) {
            // The project id arrives as a string extra; a non-numeric value makes toLong throw
            // NumberFormatException.
            projectId = Utils.getIntentString(intent, ExtrasTag.projectId).toLong()
            if (isDeveloper) {
                developmentId = ID.Development.wrap(Utils.getIntentLong(intent, ExtrasTag.developmentId))
                // Developers get no picker for general requests; the development is applied
                // directly, which also adds the remaining forms. This needs projectId to be set,
                // because of the !!.
                onDevelopmentSelected(developmentId, ID.Project.wrap(projectId!!), null)
            } else {
                // Non-developers must fetch the project first; the remaining forms are added only
                // when that response arrives.
                loadProject()
            }
        } else {
            // The contractor id and name are kept for the success message and the chat shortcut.
            contractorId = Utils.getIntentString(intent, ExtrasTag.user_id)
            contractorName = Utils.getIntentString(intent, ExtrasTag.user_name)
        }

        // Roles are needed only for bids; roles already cached in the session are used without
        // calling getUserRoles.
        if (requestType == RequestType.BID) {
            if (session.allUserRolesData == null) {
                getUserRoles()
            } else {
                processRolesTypes(session.allUserRolesData)
            }
        }
    }

    private fun addForms() {
        // Only SPECIFIC_CONTRACTOR adds a picker; the user's choice comes back through
        // onProjectSelected or onDevelopmentSelected.
        when (type) {
            Type.SPECIFIC_CONTRACTOR -> {
                if (isDeveloper) {
                    addForm("development", SelectDevelopmentFragment.newInstance(
                            getString(R.string.which_development_request_quote_for),
                            getString(R.string.select_existing_development)))
                } else {
                    addForm("project", SelectProjectForm.newInstance(
                            getString(R.string.which_project_request_quote_for),
                            getString(R.string.select_existing_project), true))
                }
            }
        }
    }

    /**
     * The order of the addForm calls sets the page order: work name, sections, services, extra
     * notes, dates, documents. The keys given here are the form keys.
     */
    private fun addOtherForms() {
        addForm(
            "work", SingleInputForm.newInstance(
                SingleInputForm.Type.TITLE,
                getString(R.string.give_name_of_work_to_be_completed),
                getString(R.string.add_a_name), null, 50
            )
        )
        if (!isDeveloper) {
            // Sections are offered only to non-developers, and only when the loaded project has at
            // least one section.
            if (project?.sections?.isNotEmpty()!!) {
                addForm(
                    "sections", SelectSessionsOrServicesForm.newInstance(
                        isDeveloper,
                        SelectSessionsOrServicesForm.Type.SECTIONS, project
                    )
                )
            }
        }

        if (!isDeveloper) {
            if (project?.services?.isNotEmpty()!!) {
                addForm(
                    "services", SelectSessionsOrServicesForm.newInstance(
                        isDeveloper,
                        SelectSessionsOrServicesForm.Type.SERVICES, project
                    )
                )
            }
        } else {
            // Developers always get the services form, passing whatever project is set, which may
            // be null on the development path.
            addForm(
                "services", SelectSessionsOrServicesForm.newInstance(
                    isDeveloper,
                    SelectSessionsOrServicesForm.Type.SERVICES, project
                )
            )
        }
        addForm(
            "extra", SingleInputForm.newInstance(
                SingleInputForm.Type.NOTES,
                getString(R.string.extra_instructions),
                getString(R.string.write_extra_instructions_here___), null, 500
            )
        )
        addForm(
            "date", DatePickerForm.newInstance(
                FormType.Project,
                getString(R.string.set_the_start_and_end_dates)
            )
        )
        addForm(
            "documents", DocumentsForm.newInstance(
                FormType.Project, null,
                getString(R.string.please_add_any_relevant_documents)
            )
        )
    }

    /**
     * Example: a REQUEST_QUOTE with notes "x" becomes {"project_id":…, "note":"x",
     * "targets":{"businesses":[businessBeingViewedId]}}, while a BID gets
     * {"roles":[selectedTargetRoleId]} instead.
     */
    override fun postData(data: JSONObject, fromButton: Boolean) {
        data.put("project_id", projectId)
        // Together with the remove below, this renames the form's "notes" key to the "note" key
        // that is posted.
        data.put("note", data.get("notes"))

        val targets = JSONObject()
        val targetIds = JSONArray()
        if (requestType == RequestType.REQUEST_QUOTE) {
            targetIds.put(session.businessBeingViewedId)
            targets.put("businesses", targetIds)
        } else {
            targetIds.put(selectedTargetRoleId)
            targets.put("roles", targetIds)
        }
        data.put("targets", targets)
        data.remove("notes")
        this.data = data
        // Resetting the counter and emptying the id list lets a repeated submission start from the
        // first document without carrying over ids from the earlier attempt.
        uploadedDocs = 0
        while (uploadedDocsIds.length() > 0) uploadedDocsIds.remove(0)
        // The request itself is posted only at the end of the upload chain, never directly from
        // here.
        uploadDocuments()
    }

    private fun uploadData(data: JSONObject) {
        Utils.LogE(TAG, "RFQ: $data")
        showProgress("${getString(R.string.submitting_request___)}...")

        // Sends the final payload to the quotation-requests endpoint as a POST, with the user's
        // headers.
        val req =
            object : IbuildJsonObjectRequest(
                Request.Method.POST,
                AppConfig.QUOTATION_REQUESTS(),
                data,
                { response ->
                    dismissProgress()
                    Utils.LogI(TAG, "Response: ", response)
                    // The response is checked without showing a server message; on failure only a
                    // generic error toast appears.
                    val goodToProceed = AppConfig.isResponseGoodToProceed_Without_Message(
                        response,
                        this@RequestQuoteActivity
                    )
                    if (goodToProceed) {
                        showSuccess()
                    } else {
                        Utils.toast(
                            this@RequestQuoteActivity,
                            getString(R.string.error_requesting_quotes)
                        )
                    }
                },
                { error ->
                    dismissProgress()
                    Utils.LogD(TAG, "Error: ${error.message}")
                    Utils.toast(
                        baseContext, AppConfig.getVolleyErrorMessageToDisplay(error)
                    )
                }
            ) {
                override fun getHeaders(): Map<String, String> {
                    return AppConfig.getHeadersForJsonUSER(session, this@RequestQuoteActivity)
                }
            }

        // An initial timeout of 0 ms, combined with Volley's default retry count and backoff.
        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance()
            .addToRequestQueue(req, "submit_quote")

    }

    /**
     * The caller's arguments are ignored; the text, prompt, button and icon are always chosen here
     * from type and isDeveloper.
     */
    override fun showSuccess(message: String?, prompt: String?, button: String?, iconRes: Int?) {
        super.showSuccess(
            message = getString(R.string.request_quote_sent),
            prompt = when (type) {
                Type.SPECIFIC_CONTRACTOR -> getString(
                    R.string.your_request_for_quote_success_message,
                    contractorName
                )
                else -> getString(R.string.your_request_has_been_released)
            },
            button = when (type) {
                Type.SPECIFIC_CONTRACTOR -> getString(R.string.chat_with_contractor)
                else -> if (isDeveloper) getString(R.string.view_development) else getString(
                    R.string.view_project
                )
            },
            iconRes = R.drawable.icon_request_quote
        )

        // For a specific contractor the main button opens the chat, so the secondary goHome link
        // is relabelled to view the development or project.
        if (type == Type.SPECIFIC_CONTRACTOR)
            findViewById<iBUILDTextView>(R.id.goHome).text =
                if (isDeveloper) getString(R.string.view_development) else getString(R.string.view_project)

    }

    /**
     * The main success button opens a chat with the contractor (id and name as extras), or the
     * development or project for general requests; the parent action runs afterwards.
     */
    override fun successAction() {
        if (type == Type.SPECIFIC_CONTRACTOR)
            goTo(
                ChatActivity::class.java,
                map = mapOf(
                    ExtrasTag.user_id.name to contractorId.toString(),
                    ExtrasTag.username.name to contractorName
                )
            )
        else {
            if (isDeveloper)
                viewDevelopment()
            else
                viewProject()
        }
        super.successAction()
    }

    /**
     * For a specific contractor this opens the development or project; for general requests it
     * returns to the dashboard.
     */
    override fun afterPostAction() {
        if (type == Type.SPECIFIC_CONTRACTOR) {
            if (isDeveloper)
                viewDevelopment()
            else
                viewProject()
        } else {
            val intent = Utils.Intent(
                this,
                DashboardActivity::class.java
            )
            // CLEAR_TASK together with NEW_TASK leaves the dashboard as the only activity in the
            // task, so Back cannot return to this form.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            Utils.startActivity(this, intent)
        }
        super.afterPostAction()
    }

    /**
     * Requires project to be loaded. Development-type projects open the works screen with the id,
     * name and location (empty strings when these are missing); other projects open the details
     * screen with only the id.
     */
    private fun viewProject() {

        val intent: Intent =
            if (project!!.projectType == ProjectType.DEVELOPMENT) {
                Utils.Intent(this, DevelopmentWorksActivity::class.java).apply {
                    putExtra(
                        ExtrasTag.projectId.name,
                        projectId ?: throw NullPointerException()
                    )

                    putExtra(
                        ExtrasTag.name.name,
                        project?.projectName ?: ""
                    )

                    putExtra(
                        ExtrasTag.location.name,
                        project?.projectLocation ?: ""
                    )
                }
            } else {
                Utils.Intent(this, ProjectDetailsActivity::class.java).also { it ->
                    it.putExtra(
                        ExtrasTag.projectId.name,
                        projectId as Serializable?
                    )
                }
            }

        Utils.startActivity(this, intent)
    }

    private fun viewDevelopment() {
        val intent: Intent =
            Utils.Intent(this, DevelopmentDetailsActivity::class.java)
                .apply {
                    putExtra(
                        ExtrasTag.developmentId.name,
                        developmentId?.`val`() as Serializable?
                    )
                }
        Utils.startActivity(this, intent)
    }

    /**
     * Starts the upload chain. Example with 2 documents: index 0 is uploaded, onPostExecute moves
     * to 1 and uploads it, then reaches 2 ≥ 2 and posts. With no documents the payload is posted
     * without a "documents" key.
     */
    private fun uploadDocuments() {
        if (documents.isEmpty() || uploadedDocs >= documents.size) {
            uploadData(data)
        } else {
            val doc = documents[uploadedDocs]
            UploadFile().execute(doc.localFilePath)
        }
    }

    /**
     * Replaces the whole list; a null list just empties it.
     */
    override fun addDocuments(docs: List<Document>?) {
        this.documents.clear()
        docs?.apply { this@RequestQuoteActivity.documents.addAll(this) }
    }

    override fun getAddedDocuments(): List<Document> = documents

    /**
     * Each task uploads one file, and its onPostExecute starts the next task, so uploads run one
     * at a time and uploadedDocs is only changed on the main thread.
     */
    inner class UploadFile : AsyncTask<String, Int, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Reads the same index whose path was passed to execute, so the progress text names
            // the file being sent.
            val doc = documents[uploadedDocs]
            showProgress(getString(R.string.uploading_args, doc.name ?: "..."))
        }

        /**
         * Posts the file at the given path to the upload URL under the project_document category
         * and returns the uploader's result; with no path it returns null.
         */
        override fun doInBackground(vararg params: String?): String? {
            val targetFileName = params[0]
            if (targetFileName != null) {
                val category = "project_document"
                val sUrl =
                    "${AppConfig.FILE_UPLOADS_URL()}document&category=${category}"
                return Utils.uploadVideo(
                    session,
                    sUrl,
                    true,
                    targetFileName
                )
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dismissProgress()
            if (result != null) {
                // The file id is taken as the first element of the response's "data" array, and
                // only when the response passes the check.
                if (Utils.isValidJSON(result)) {

                    val response = JSONObject(result)

                    try {
                        val goodToProceed =
                            AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                            )
                        if (goodToProceed) {
                            val id = response.getJSONArray("data").getLong(0)
                            uploadedDocsIds.put(id)
                            Utils.LogE(TAG, "Uploaded: $id")
                        }

                    } catch (e: Exception) {
                        // A parse failure here only skips that file's id; the counter below still
                        // advances.
                        Utils.ignoreException(e, response)
                    }
                }

                // The counter advances even when the response was invalid JSON or was rejected, so
                // the request is still sent, just without that file's id.
                uploadedDocs++

                //all uploads done, post data
                if (uploadedDocs >= documents.size) {
                    // The ids go into the payload saved by postData; this is the only place the
                    // "documents" key is set.
                    data.put("documents", uploadedDocsIds)
                    uploadData(data)
                } else {
                    //upload next
                    val doc = documents[uploadedDocs]
                    UploadFile().execute(doc.localFilePath)
                }
            }
        }
    }


    /**
     * Fetches the project by id with a GET. On success the parsed model goes through
     * onProjectSelected as an existing project, which adds the remaining forms; on error only the
     * progress is dismissed, so no further forms appear.
     */
    private fun loadProject() {
        val url = "${AppConfig.PROJECTS_URL()}/${projectId}"
        showProgress(getString(R.string.loading))
        val req =
            object : IbuildJsonObjectRequest(
                Request.Method.GET,
                url,
                true,
                null,
                false,
                1,
                { response ->
                    Utils.LogI(TAG, "Response: ", response)
                    dismissProgress()
                    val goodToProceed =
                        AppConfig.isResponseGoodToProceed_Without_Message(
                            response,
                            this@RequestQuoteActivity
                        )
                    if (goodToProceed) {
                        onProjectSelected(
                            Projects_Model.fromJson(
                                response.optJSONObject("data"),
                                session
                            ), false
                        )
                    }
                },
                {
                    dismissProgress()
                }
            ) {
                override fun getHeaders(): Map<String, String> {
                    return AppConfig.getHeadersForJsonUSER(session, this@RequestQuoteActivity)
                }
            }

        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance()
            .addToRequestQueue(req)
    }

    /**
     * A createNewProject of true is ignored here. Otherwise the model must be non-null, and it
     * replaces both project and projectId before the remaining forms are added.
     */
    override fun onProjectSelected(
        projectsModel: Projects_Model?,
        createNewProject: Boolean,
    ) {
        if (!createNewProject) {
            project = projectsModel ?: throw NullPointerException()
            projectId = projectsModel.projectId.`val`()
            addOtherForms()
        }
    }

    /**
     * Stores both ids as given (the project id may be null) and adds the remaining forms; project
     * is not set on this path, which is why the developer branches of addOtherForms never read its
     * sections.
     */
    override fun onDevelopmentSelected(
        developmentId: ID.Development?,
        projectId: ID.Project?,
        projectName: String?,
    ) {
        this.developmentId = developmentId
        this.projectId = projectId?.`val`()
        addOtherForms()
    }
}
