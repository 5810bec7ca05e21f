/*
 * Creates a project's milestones through a step-by-step form wizard, then attaches chosen
 * documents to the project. On start it fetches the project and adds a quotation-request form.
 * When that form calls setQuotationRequest, it adds name forms for the matching sections and
 * services, followed by budget, documents and review forms. The forms feed milestone entries into
 * creationPojos through addPojo and updatePojo, and feed documents through addDocuments.
 * Submitting first sends every milestone in one batched list query. After that, documents upload
 * one at a time, the project's document list is updated, and a success page opens; stage and
 * uploadedDocs let a repeated submit resume from the step where it stopped.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.os.AsyncTask
import android.os.Bundle

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.DocumentsForm
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.ProjectSection
import global.ibuild.modules.projects_module.models.ProjectService
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.io.Serializable

import kotlin.Pair

import org.json.JSONObject

/**
 * Acts as the MilestoneCreator and DocumentProtocol for its forms, so all wizard state lives in
 * this activity.
 */
class MilestoneCreationActivity : FormActivity(), MilestoneCreator, DocumentProtocol {
    var project: Projects_Model? = null
    /**
     * Index of the next document to upload, which equals the number of upload attempts finished; a
     * failed upload still advances it.
     */
    var uploadedDocs = 0
    /**
     * A value of 1 means milestones are not yet posted; 2 means they were posted, so postData only
     * continues with documents.
     */
    var stage = 1
    /**
     * A LinkedHashMap keeps keys in first-added order, so the batched milestone specs follow the
     * order in which sections or services first received an entry.
     */
    var creationPojos: MutableMap<ProjectSectionOrService, MutableList<MilestoneCreationPojo>> = LinkedHashMap()
    /**
     * Replaced as a whole by addDocuments; upload results later fill in each document's id.
     */
    var documents: MutableList<Document> = ArrayList()

    var projectId: ID.Project? = null
    var quotationId: ID.QuotationRequest? = null
    val TAG = javaClass.simpleName
    private var sectionsOrServices: Serializable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.creating_milestones)
        }
        // The project ID comes from the launching intent and is used in every project URL below.
        this.projectId = ID.Project.wrap(Utils.getIntentLong(intent, ExtrasTag.projectId))

        setFinalButtonText(getString(R.string.submit))
        // Back navigation is turned off for the wizard.
        setEnableBackButton(false)

        // The remaining forms are added only after this request succeeds, so a failed load leaves
        // the wizard without pages.
        loadProject()
    }

    /**
     * Adds pages in the order materials, labor, documents, review; only the review form also
     * receives the documents list.
     */
    private fun addWizards() {
        addForm("materials", MilestoneBudgetForm.newInstance(projectId, creationPojos, MilestoneBudgetForm.Display.MaterialCost))
        addForm("labor", MilestoneBudgetForm.newInstance(projectId, creationPojos, MilestoneBudgetForm.Display.LaborCost))
        addForm("docs", DocumentsForm.newInstance())
        addForm("review", MilestoneBudgetForm.newInstance(projectId, creationPojos, MilestoneBudgetForm.Display.Review, documents))
    }

    private fun loadProject() {
        showProgress(getString(R.string.please_wait))
        // Example: for project 42 the URL is the projects base URL followed by "/42".
        val url = AppConfig.PROJECTS_URL() + "/" + projectId
        val request = object : IbuildJsonObjectRequest(Request.Method.GET, url, false, null, false, null, Response.Listener<JSONObject> { response ->
            dismissProgress()
            val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(response, this@MilestoneCreationActivity)
            if (responseGoodToProceed_Without_Message) {
                val jsonObject = response.getJSONObject("data")
                project = Projects_Model.fromJson(jsonObject, session)
                // Only the quotation-request page is added here; the later pages wait for that
                // form to call setQuotationRequest.
                addForm("rfq", MilestoneQuotationRequestForm.newInstance(projectId))
            }
        }, Response.ErrorListener { error ->
            Utils.toast(this@MilestoneCreationActivity, AppConfig.getVolleyErrorMessageToDisplay(error))
            dismissProgress()
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@MilestoneCreationActivity)
            }
        }
        // Passes a zero initial timeout, one retry and a backoff multiplier of 1; the other
        // requests in this class use the same policy.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Must run before any addPojo call, because addPojo stamps every entry with the quotationId
     * set here.
     */
    override fun setQuotationRequest(quotationRequest: ProjectQuotationRequestModel) {
        this.quotationId = quotationRequest.id

        // Keeps only project sections whose ID appears in the quotation, comparing IDs as strings;
        // if the project is not loaded or nothing matches, no names page is added.
        if (quotationRequest.sections != null && quotationRequest.sections.isNotEmpty()) {
            // Add names tab

            val quotationSectionIds = quotationRequest.sections.map { it.sectionServiceId.toString() }

            // Load existing parent sections from the (existing) project.
            val sections: Array<ProjectSection>? = project?.sections?.filter { quotationSectionIds.contains(it.id.toString()) }?.toTypedArray()
            if (sections != null && sections.isNotEmpty())
                // Milestone names passed in the intent are handed to the names form with the
                // "sections" kind.
                addForm("names_sections", MilestoneNamesForm.newInstance(sections, Utils.getIntentStringArray(intent, ExtrasTag.milestoneNames), "sections", project?.projectId))
        }


        // Handles services the same way as sections, and adds a separate names page with the
        // "services" kind.
        if (quotationRequest.services != null && quotationRequest.services.isNotEmpty()) {
            // Add names tab

            val quotationServiceIds = quotationRequest.services.map { it.sectionServiceId.toString() }

            // Load existing parent services from the (existing) project.
            val services: Array<ProjectService>? = project?.services?.filter { quotationServiceIds.contains(it.id.toString()) }?.toTypedArray()
            if (services != null && services.isNotEmpty())
                addForm("names_services", MilestoneNamesForm.newInstance(services, Utils.getIntentStringArray(intent, ExtrasTag.milestoneNames), "services", project?.projectId))
        }

        // The budget, documents and review pages are added even when neither names page was added.
        addWizards()
    }


    /**
     * Appends without checking for duplicates, so adding the same entry twice posts two
     * milestones.
     */
    override fun addPojo(pojo: MilestoneCreationPojo) {
        pojo.projectId = projectId
        pojo.request_id = quotationId
        val sort = pojo.projectSectionOrService
        // The first entry for a section or service creates its list.
        val pojos: MutableList<MilestoneCreationPojo> = creationPojos[sort] ?: ArrayList()
        pojos.add(pojo)
        creationPojos[sort] = pojos
    }

    override fun addDocuments(docs: List<Document>?) {
        documents.clear()
        if (docs != null) {
            documents.addAll(docs)
        }
    }

    override fun getAddedDocuments(): List<Document> {
        return documents
    }

    /**
     * Replaces each entry in the same section or service list that has the same tempID. An entry
     * never added is not inserted, but an empty list is still stored under its key.
     */
    override fun updatePojo(pojo: MilestoneCreationPojo) {
        val sort = pojo.projectSectionOrService
        val pojos = creationPojos[sort] ?: ArrayList()
        for (i in pojos.indices) {
            if (pojos[i].tempID == pojo.tempID) {
                pojos[i] = pojo
            }
        }
        creationPojos[sort] = pojos
    }

    override fun postData(data: JSONObject, fromButton: Boolean) {
        // On a repeated submit after milestones were posted, the milestones are not posted again.
        // Uploads continue until every document has been tried, and then the project update runs.
        if (stage == 2) {
            // With no documents, uploadDocuments goes directly to the success page.
            if (documents.isNotEmpty() && uploadedDocs >= documents.size)
                updateProjectDocs()
            else
                uploadDocuments()
            return
        }

        // Builds one POST spec per entry to the milestones URL, each with stop_on_error set, and
        // sends them all in one list query.
        val specs: MutableList<JSONObject> = ArrayList()
        for (sort in creationPojos.keys) {
            val pojos = creationPojos[sort]
            if (pojos != null) {
                val size = pojos.size
                for (i in 0 until size) {
                    val pojo = pojos[i]

                    val url = AppConfig.MILESTONES_URL()
                    val spec = Utils.toJsonObject("method", "POST", "url", url, "body", pojo.payload(), "stop_on_error", true)
                    specs.add(spec)
                }
            }
        }
        val array = Utils.makeSimpleListQueryBody(session, *specs.toTypedArray())

        showProgress(getString(R.string.uploading___))
        val onSuccess = Response.Listener<JSONObject> { jObj ->
            Utils.LogI(TAG, "Response: ", jObj)
            dismissProgress()
            try {
                // If the response has no "data" array, nothing is shown and stage stays 1, so the
                // next submit posts the milestones again.
                val jsonArray = jObj.optJSONArray("data")
                if (jsonArray != null) {
                    Utils.LogI(TAG, jsonArray)

                    val responseGoodToProceed_Without_Message = AppConfig.isResponseGoodToProceed_Without_Message(jObj, this@MilestoneCreationActivity)

                    if (responseGoodToProceed_Without_Message) {
                        // Set before uploading starts, so a later submit resumes the document
                        // steps instead of reposting milestones.
                        stage = 2
                        // Upload documents, and then send update to project
                        uploadDocuments()
                    } else {
                        val status_message = Utils.getString(jObj, "message")
                        if (status_message != null)
                            Utils.toast(this@MilestoneCreationActivity, status_message)
                    }
                }
            } catch (e: Exception) {
                // Exceptions are passed to the handler with the specs and the response, unless
                // Utils.unattached reports them.
                if (!Utils.unattached(e))
                    ExceptionHandler.handleAndContinue(e, this@MilestoneCreationActivity, this, specs, jObj)
            }
        }

        val request = Utils.makeSimpleListQuery(session, this, onSuccess, array)
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun uploadDocuments() {
        // Uploads the document at index uploadedDocs; UploadFile then chains the remaining uploads
        // itself.
        if (documents.isNotEmpty() && uploadedDocs < documents.size) {
            val document = documents[uploadedDocs]
            UploadFile().execute(document.localFilePath)
        } else {

            // Display completion
            Utils.startActivity(this, Utils.Intent(this, SharedMainActivity::class.java)
                    .putExtra("name", ActivityName.SUCCESS_PAGE)
                    .putExtra("chat_uid", project?.uid?.`val`().toString())
                    .putExtra("chat_username", project?.customerName)
                    .putExtra("item_id", project?.projectId?.`val`().toString())
                    .putExtra("item_desc", project?.projectName)
                    .putExtra("item_type", ChatItemType.PROJECT)
                    .putExtra("success_action", WalletSuccess.SuccessAction.MilestoneCreation))
            // Closing the wizard after opening the success page means that going back does not
            // return to the finished form.
            finish()
        }
    }

    /**
     * Posts uploaded document IDs keyed by their list index as strings. Documents without an id
     * are skipped, so keys can have gaps; for example, if only documents 0 and 2 uploaded, the
     * payload is {"0": id0, "2": id2}.
     */
    private fun updateProjectDocs() {
        val dataPayload = JSONObject()
        for (i in documents.indices) {
            val document = documents[i]
            if (document.id != null)
                dataPayload.put(i.toString(), document.id.toString() + "")
        }
        val url = AppConfig.PROJECTS_URL() + "/" + projectId + "/documents"
        showProgress(getString(R.string.updating_project_with_docs))

        val jsonObjReq: JsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.POST, url, dataPayload, object : Response.Listener<JSONObject?> {
            override fun onResponse(response: JSONObject?) {
                dismissProgress()
                var status_code: Int? = null
                try {
                    status_code = Utils.getStatusCode(response)
                    when (status_code) {
                        // Only status 200 or 201 counts as success and opens the same success page
                        // as uploadDocuments.
                        200, 201 -> {
                            // Display completion
                            Utils.startActivity(this@MilestoneCreationActivity, Utils.Intent(this@MilestoneCreationActivity, SharedMainActivity::class.java)
                                    .putExtra("name", ActivityName.SUCCESS_PAGE)
                                    .putExtra("chat_uid", project?.uid?.`val`().toString())
                                    .putExtra("chat_username", project?.customerName)
                                    .putExtra("item_id", project?.projectId?.`val`().toString())
                                    .putExtra("item_desc", project?.projectName)
                                    .putExtra("item_type", ChatItemType.PROJECT)
                                    .putExtra("success_action", WalletSuccess.SuccessAction.MilestoneCreation))
                            finish()
                        }
                        else -> Utils.toast(this@MilestoneCreationActivity, response!!.getString("status_message"))
                    }
                } catch (e: Exception) {
                    // Parsing or display failures go to the exception handler with the payload,
                    // URL, response and status code.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@MilestoneCreationActivity,
                            dataPayload, url, response, response, status_code)
                }
            }
        },
                Response.ErrorListener { error ->
                    dismissProgress()
                    Utils.toastException(this@MilestoneCreationActivity, error)
                }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@MilestoneCreationActivity)
            }
        }

        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        // The request is queued under the "re_login_social" tag.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social")
    }

    /**
     * Uploads a single file off the main thread and, when finished, either starts the next upload
     * or calls the project update, so uploads always run one after another.
     */
    inner class UploadFile : AsyncTask<String, Void, Pair<String, String>>() {
        override fun onPreExecute() {
            super.onPreExecute()

            // Reads the same index that the caller used to pick the file path, so the progress
            // text names the file being uploaded.
            val document = documents[uploadedDocs]
            showProgress(getString(R.string.uploading_args, document.name))
        }

        override fun doInBackground(vararg args: String?): Pair<String, String>? {
            val fileToUpload = args[0]

            // The upload URL asks for the project_document category.
            val url = AppConfig.FILE_UPLOADS_URL() + "document&category=project_document"

            if (fileToUpload != null)
                // Returns the local path with the raw response, so onPostExecute can match the
                // result back to its document.
                return Pair(fileToUpload, Utils.uploadVideo(session, url, true, fileToUpload))
            else
                return null
        }

        override fun onPostExecute(result: Pair<String, String>?) {
            super.onPostExecute(result)

            // A null result, from a null file path, is treated as a failed upload.
            if (result != null) {
                val localUri = result.first
                val response = result.second

                if (Utils.isValidJSON(response)) {
                    val jsonObject = JSONObject(response)
                    val status_message = jsonObject.optString("status_message")
                    try {
                        val array = jsonObject.getJSONArray("data")
                        // The first element of "data" is taken as the new document ID and given to
                        // every document with the same local path.
                        val documentID = array.getLong(0)

                        for (i in documents.indices) {
                            if (documents[i].localFilePath == localUri)
                                documents[i].id = ID.Document.wrap(documentID)
                        }
                    } catch (ignored: Exception) {
                        // A response without a readable ID leaves the document's id null, so
                        // updateProjectDocs later skips it.
                        Utils.ignoreException(ignored, jsonObject)
                    }

                }
            }
                // Counts the attempt whether it succeeded or failed, so one failed file does not
                // stop the rest of the uploads.
                uploadedDocs++

                if (uploadedDocs == documents.size)
                    // After the last attempt, for example the third of three documents, the
                    // project is updated with the IDs that were collected.
                    updateProjectDocs()
                else {
                    val document = documents[uploadedDocs]
                    // The next upload starts only when this one has finished, so the upload of
                    // document n+1 never overlaps the upload of document n.
                    UploadFile().execute(document.localFilePath)
                }
        }
    }
}
