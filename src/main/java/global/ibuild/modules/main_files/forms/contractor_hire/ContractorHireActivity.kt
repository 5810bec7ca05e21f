/*
 * Runs the flow for hiring a contractor directly: it reads the contractor from the intent,
 * collects the work details through a series of forms, uploads any attached documents, and posts
 * the hire request. The first form lets the user pick a development (developer roles) or a project
 * (everyone else). That choice fires a selector callback, which adds the remaining forms. When the
 * forms finish, postData builds uploadData, UploadFile tasks upload the documents one after
 * another, and submitData sends the request. If the user creates a new project instead, the
 * created project comes back through onActivityResult and is submitted straight away, skipping the
 * other forms.
 */
package global.ibuild.modules.main_files.forms.contractor_hire

import android.app.Activity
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
import global.ibuild.modules.main_files.forms.project_creation.ProjectCreationActivity
import global.ibuild.modules.main_files.forms.request_quote.ProjectSelector
import global.ibuild.modules.main_files.forms.request_quote.SelectDevelopmentFragment
import global.ibuild.modules.main_files.forms.request_quote.SelectProjectForm
import global.ibuild.modules.main_files.forms.request_quote.SelectSessionsOrServicesForm
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.activities.DevelopmentDetailsActivity
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as both the ProjectSelector that receives the selection from the first form and the
 * DocumentProtocol store that the documents form fills.
 */
class ContractorHireActivity : FormActivity(), ProjectSelector, DocumentProtocol {

    private val TAG = javaClass.simpleName
    /**
     * Required: onCreate closes the activity when this extra is missing or is not an ID.Business.
     */
    private var contractorId: ID.Business? = null
    private var contractorName: String? = null
    private var developmentId: ID.Development? = null
    private var projectId: ID.Project? = null
    private var projectName: String? = null
    /**
     * Assigned in postData or onActivityResult before uploadDocuments and submitData read it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var uploadData: JSONObject
    private var projectType: ProjectType? = null
    /**
     * Server file references, in upload order; a failed upload adds nothing, so this can hold
     * fewer entries than documents.
     */
    private val uploadedDocsIds = JSONArray()
    private var isDeveloper = false
    /**
     * Index of the next document to upload; it goes up after every attempt, whether the upload
     * worked or not.
     */
    private var uploadedDocs = 0
    private var documents: MutableList<Document> = mutableListOf()
    private var project: Projects_Model? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contractorId = Utils.getIntentSerializable(intent, ExtrasTag.business_id) as? ID.Business
        contractorName = Utils.getIntentString(intent, ExtrasTag.user_name)

        // finish() only schedules the close, so the setup below still runs for this call.
        if (contractorId == null) finish()

        // The three developer roles pick the development path here and again in every later
        // isDeveloper branch.
        isDeveloper = session.userTypeCurrentlyLoggedIn in listOf(
            AppConfig.developer,
            AppConfig.developer_administrator,
            AppConfig.developer_staff
        )

        supportActionBar?.title = getString(R.string.hiring_contractor)

        setFinalButtonText(getString(R.string.hire))

        val backButton = findViewById<TextView>(R.id.btn_back)
        backButton.text = getString(R.string.go_back)

        addForms()
    }

    /**
     * Only the selection step is added here; the later steps depend on the chosen project, so
     * addAdditionalForms adds them from the selector callbacks.
     */
    private fun addForms() {
        if (isDeveloper) {
            addForm(
                "development", SelectDevelopmentFragment.newInstance(
                    getString(R.string.which_development_direct_hire),
                    getString(R.string.select_existing_development)
                )
            )
        } else {
            addForm(
                "project", SelectProjectForm.newInstance(
                    getString(R.string.which_project_direct_hire),
                    getString(R.string.select_existing_project), true
                )
            )
        }
    }

    /**
     * The order of the addForm calls is the order the steps appear: title, optional services,
     * optional sections, dates, documents.
     */
    private fun addAdditionalForms() {

        addForm(
            "work", SingleInputForm.newInstance(
                SingleInputForm.Type.TITLE, getString(R.string.give_name_of_work_to_be_completed),
                getString(R.string.add_a_name), null, 50
            )
        )

        // Developers always get the services step; onDevelopmentSelected never sets project, so
        // that form receives null here.
        if (isDeveloper) {
            addForm(
                "services", SelectSessionsOrServicesForm.newInstance(
                    isDeveloper,
                    SelectSessionsOrServicesForm.Type.SERVICES,
                    project
                )
            )
        } else if (project?.services?.isNotEmpty()!!) {
            addForm(
                "services", SelectSessionsOrServicesForm.newInstance(
                    isDeveloper,
                    SelectSessionsOrServicesForm.Type.SERVICES,
                    project
                )
            )
        }

        // Sections are only offered for projects, not developments
        if (!isDeveloper && project?.sections?.isNotEmpty()!!) {
            addForm(
                "sections", SelectSessionsOrServicesForm.newInstance(
                    isDeveloper,
                    SelectSessionsOrServicesForm.Type.SECTIONS,
                    project
                )
            )
        }

        // Supplies the expected_start_date and expected_end_date keys that postData reads.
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
     * org.json's get throws JSONException when a key is absent, so title and both dates must be
     * present. Services and sections are copied only when they exist as arrays. The local
     * uploadData is stored in the property before the upload chain starts.
     */
    override fun postData(data: JSONObject, fromButton: Boolean) {
        val uploadData = JSONObject()
        uploadData.put("title", data.get("title"))
        uploadData.put("business_id", contractorId?.`val`())
        uploadData.put("project_id", projectId?.`val`())
        uploadData.put("expected_start_date", data.get("expected_start_date"))
        uploadData.put("expected_end_date", data.get("expected_end_date"))
        if (Utils.getJSONArray(data, "services") != null) {
            uploadData.put("services", data.get("services"))
        }
        if (Utils.getJSONArray(data, "sections") != null) {
            uploadData.put("sections", data.get("sections"))
        }
        this.uploadData = uploadData
        uploadDocuments()
    }

    /**
     * Ends the chain once every document has been attempted. For example, with two documents:
     * index 0 uploads, UploadFile moves it to 1 and uploads again, then to 2, and the request is
     * submitted. The documents key is added only when there were documents.
     */
    private fun uploadDocuments() {
        if (documents.isNullOrEmpty() || uploadedDocs >= documents.size) {
            if (!documents.isNullOrEmpty()) uploadData.put("documents", uploadedDocsIds)
            submitData()
        } else {
            val doc = documents[uploadedDocs]
            UploadFile().execute(doc.localFilePath)
        }
    }

    /**
     * Posts uploadData to the direct-hire endpoint; the success screen appears only when AppConfig
     * accepts the response, and any Volley error is shown as a toast.
     */
    private fun submitData() {
        showProgress(getString(R.string.hiring_contractor) + "...")

        val url = AppConfig.CONTRACTORS_URL() + "/directhire"

        val request = object : IbuildJsonObjectRequest(
            Request.Method.POST, url, uploadData,
            { response ->
                dismissProgress()

                Utils.LogI(TAG, "Response: ", response)
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                    showSuccess()
                }
            },
            { error ->
                dismissProgress()

                Utils.LogD(TAG, "Error: " + error.message)
                Utils.toast(baseContext, AppConfig.getVolleyErrorMessageToDisplay(error))
            }
        ) {

            /******
             * Passing some request headers
             */
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ContractorHireActivity)
            }
        }

        // Arguments are initial timeout 0 ms, at most one retry, and backoff multiplier 1.0.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        // The "direct_hire" tag lets the request queue cancel this request by tag.
        AppController.getInstance().addToRequestQueue(request, "direct_hire")
    }

    /**
     * The arguments passed in are ignored; the title, message, button label and icon are built
     * here from the contractor and project names. The goHome button is then relabelled as chat
     * with the contractor.
     */
    override fun showSuccess(message: String?, prompt: String?, button: String?, iconRes: Int?) {
        super.showSuccess(
            getString(R.string.contractor_hired),
            if (isDeveloper) getString(
                R.string.contractor_hired_development,
                contractorName, projectName
            )
            else getString(
                R.string.contractor_hired_project, contractorName,
                projectName
            ),
            if (isDeveloper) getString(R.string.view_development)
            else getString(R.string.view_project),
            R.drawable.ic_accept_quote
        )

        val refreshBtn = findViewById<iBUILDTextView>(R.id.goHome)
        refreshBtn.setText(getString(R.string.chat_with_contractor))
    }

    /**
     * The success screen's main button opens the development or project that was hired for.
     */
    override fun successAction() {
        super.successAction()

        if (isDeveloper) viewDevelopment()
        else viewProject()
    }

    /**
     * After posting, this opens a chat with the contractor, passing contractorId.toString() as the
     * user id.
     */
    override fun afterPostAction() {
        super.afterPostAction()
        goTo(
            ChatActivity::class.java, false,
            mapOf(
                ExtrasTag.user_id.name to contractorId.toString(),
                ExtrasTag.username.name to contractorName
            )
        )
    }

    private fun viewDevelopment() {
        val intent = Utils.Intent(this, DevelopmentDetailsActivity::class.java)
        // developmentId is set only by onDevelopmentSelected, so it is null on the project path.
        intent.putExtra(ExtrasTag.developmentId.name, developmentId?.`val`() as Serializable?)
        Utils.startActivity(this, intent)
    }

    /**
     * Chooses the details screen from project's type. After a new project is created, project
     * stays null, so that path always opens ProjectDetailsActivity.
     */
    private fun viewProject() {
        when (project?.projectType) {
            ProjectType.DEVELOPMENT -> {
                val intent = Utils.Intent(this@ContractorHireActivity, DevelopmentDetailsActivity::class.java)
                intent.putExtra(ExtrasTag.projectId.name, projectId?.`val`() as Serializable?)
                Utils.startActivity(this@ContractorHireActivity, intent)
            }

            else -> {
                val intent = Utils.Intent(this@ContractorHireActivity, ProjectDetailsActivity::class.java)
                intent.putExtra(ExtrasTag.projectId.name, projectId?.`val`() as Serializable?)
                Utils.startActivity(this@ContractorHireActivity, intent)
            }
        }
    }

    /**
     * Replaces the stored list rather than appending to it; a null argument just empties it.
     */
    override fun addDocuments(docs: List<Document>?) {
        documents.clear()
        docs?.let { documents.addAll(it) }
    }

    /**
     * Returns the live list, so any change the caller makes is what uploadDocuments later uploads.
     */
    override fun getAddedDocuments(): MutableList<Document> {
        return documents
    }

    override fun onDevelopmentSelected(
        developmentId: ID.Development?,
        projectId: ID.Project?,
        projectName: String?
    ) {
        this.developmentId = developmentId
        this.projectId = projectId
        this.projectName = projectName
        projectType = ProjectType.DEVELOPMENT

        addAdditionalForms()

    }

    /**
     * An existing project is stored before addAdditionalForms runs, because those forms read
     * project. Asking for a new project instead opens ProjectCreationActivity for a result, with
     * the contractorHire flag set.
     */
    override fun onProjectSelected(
        projectsModel: Projects_Model?,
        createNewProject: Boolean
    ) {
        if (!createNewProject) {
            this.project = projectsModel
            addAdditionalForms()
            projectId = projectsModel!!.projectId
            projectName = projectsModel.projectName
            projectType = projectsModel.projectType

        } else {
            val i = Utils.Intent(this, ProjectCreationActivity::class.java)
            Utils.putIntentExtra(i, ExtrasTag.contractorHire, true)
            Utils.startActivityForResult(this, i, CREATE_PROJECT)
        }
    }

    /**
     * Request code that onActivityResult matches to tell the project-creation result apart from
     * others.
     */
    val CREATE_PROJECT = 7325

    /**
     * Any other request code, or a result other than RESULT_OK, closes this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CREATE_PROJECT && resultCode == Activity.RESULT_OK) {
            if (data == null) finish()
            data?.let {
                // The created project's JSON replaces uploadData whole; only business_id is added
                // before submitting, so no title, date or document forms run on this path.
                projectType = Utils.getIntentSerializable(it, ExtrasTag.item_type) as? ProjectType

                uploadData = JSONObject(Utils.getIntentString(it, ExtrasTag.project))
                projectName = Utils.getString(uploadData, "title")
                projectId = ID.Project.wrap(Utils.getLong(uploadData, "project_id"))

                uploadData.put("business_id", contractorId?.`val`())

                submitData()
            }
        } else {
            finish()
        }
    }


    /**
     * Each instance uploads one document; onPostExecute starts the next instance, so uploads run
     * one at a time and never overlap.
     */
    inner class UploadFile : AsyncTask<String, Int, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Reads the same index whose path was passed to execute, so the progress text names
            // the file being uploaded.
            val doc = documents[uploadedDocs]
            showProgress(getString(R.string.uploading_args, doc.name ?: "..."))
        }

        /**
         * Runs off the main thread and returns the raw response text, or null when the path is
         * null.
         */
        override fun doInBackground(vararg params: String): String? {
            return params[0]?.let {
                val url =
                    AppConfig.FILE_UPLOADS_URL() + "document&category=project_document"
                Utils.uploadVideo(session, url, true, it)
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dismissProgress()
            // A null result, from a null path or no upload response, is treated as a failed
            // upload.
            result?.let {
                if (Utils.isValidJSON(it)) {
                    val jsonObject = JSONObject(it)

                    try {
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonObject, AppController.getAppContext())) {
                            // The server's file reference is taken as the first element of the
                            // response's data array.
                            val fileReference = jsonObject.getJSONArray("data").getLong(0)

                            uploadedDocsIds.put(fileReference)

                            Utils.LogE(TAG, "Uploaded: $fileReference")
                        }
                    } catch (e: Exception) {
                        // A malformed response is swallowed, so the document counts as attempted
                        // but adds no reference.
                        Utils.ignoreException(e, jsonObject)
                    }
                }
            }
                // Runs whatever the outcome, so a failed upload never stalls the chain; once the
                // last document is attempted, the collected references are attached and the
                // request is submitted.
                uploadedDocs++
                if (uploadedDocs >= documents.size) {
                    uploadData.put("documents", uploadedDocsIds)
                    submitData()
                } else {
                    val doc = documents[uploadedDocs]
                    UploadFile().execute(doc.localFilePath)
                }
        }
    }
}
