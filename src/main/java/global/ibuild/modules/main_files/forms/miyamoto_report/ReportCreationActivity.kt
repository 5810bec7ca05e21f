/*
 * Creates a report in steps: a project/phase selection form, or a phase passed in the intent,
 * leads to the name and checklist item forms. postData then creates the report, posts its
 * checklist updates in one bulk request stamped with the new report id, and uploads the attached
 * documents one at a time. The fields stage, report, serverChecklistUpdates, documents and
 * uploadedDocs carry progress between these calls, so a repeated postData resumes at the step that
 * has not yet succeeded. Uploads look up their server checklist update by tracker, so the bulk
 * post must finish before any upload starts.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.RetryPolicy

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.forEach
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.projects_module.models.Report
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.io.File

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts both as the document source for the form (DocumentProtocol) and as the receiver of the
 * project/phase selection.
 */
class ReportCreationActivity : FormActivity(), DocumentProtocol, MiyamotoSelectProject.MiyamotoSelector {
    private val TAG = this.javaClass.simpleName
    /**
     * Index into documents of the next file that uploadDocuments sends; addDocuments resets it to
     * 0.
     */
    var uploadedDocs = 0
    var documents: MutableList<Document> = ArrayList()
    private var projectId: Long? = null
    /**
     * Stays 1 until the bulk checklist post succeeds, then becomes 2, after which postData only
     * retries document uploads.
     */
    var stage = 1
    private var checkList: CheckList? = null
    private var checklistItemsForm: ChecklistItemsFormNew? = null
    private var phase: Phase? = null
    private var report: Report? = null
    /**
     * Filled from the bulk response; getChecklistUpdateId searches it by tracker.
     */
    val serverChecklistUpdates: MutableList<ChecklistUpdate> = mutableListOf()
    private var checklistRes: JSONObject? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar!!.title = getString(R.string.create_report)
        }
        // A phase id in the intent skips selection, and the checklist JSON and the item_id extra
        // (passed as the project id) also come from the intent. Otherwise the selection form is
        // shown, with PROJECT_PHASE when no type extra is given.
        val id = Utils.getIntentId<ID.Phase>(intent, ExtrasTag.phaseId)
        if (id != null) {
            this.onDataSelected(
                id as ID.Phase?,
                CheckList.fromJSON(JSONObject(Utils.getIntentString(intent, ExtrasTag.res))),
                Utils.getIntentLong(
                    intent,
                    ExtrasTag.item_id
                )
            )
        } else {
            val type = intent.getSerializableExtra("type")
                    as? MiyamotoSelectProject.Type
            addForm(
                "project",
                MiyamotoSelectProject.newInstance(
                    type
                        ?: MiyamotoSelectProject.Type.PROJECT_PHASE
                )
            )
        }
    }

    /**
     * Finds the chosen phase inside the checklist, and stores the ids in the form data before the
     * name and items forms are added; a phase id not present in the checklist leaves phase null.
     */
    override fun onDataSelected(phase_id: ID.Phase?, checkList: CheckList?, projectId: Long?) {
        phase = checkList?.phases?.firstOrNull { it.id == phase_id }
        this.projectId = projectId
        checklistRes = checkList?.raw
        this.checkList = checkList
        checklistItemsForm = ChecklistItemsFormNew.newInstance(
            phase?.raw.toString()
        )
        if (supportActionBar != null) {
            supportActionBar!!.subtitle = phase?.name
        }
        // These values go into the shared form data, so the report body that postData receives
        // carries the phase, project and user.
        updateFormData("phase_id", phase_id?.`val`())
        updateFormData("project_id", projectId)
        updateFormData("user_id", session.user.uuid)
        addForm("name", SingleInputForm.newInstance(SingleInputForm.Type.NAME,
            getString(R.string.please_name_your_report), getString(R.string.report_name)
        ))
        addForm("items", checklistItemsForm!!)
    }

    /**
     * There are three cases: at stage 2 only the uploads are retried; if a report already exists,
     * only its checklist updates are resent; otherwise the report is created without
     * checklist_updates, and those updates are sent once the response supplies the report id.
     */
    override fun postData(data: JSONObject, fromButton: Boolean) {
        Utils.LogE("REPORT DATA", data)
        if (stage == 2) {
            uploadDocuments()
            return
        } else if (report != null) {
            val jsonObj = data.getJSONArray("checklist_updates")
            submitReportChildren(jsonObj)
            return
        }
        submitData(AppConfig.MIYAMOTO() + "/report", remove("checklist_updates", data)) { res ->
            report = Report.fromJSON(Utils.getJSONObject(res, "data"))
            val jsonObj = data.getJSONArray("checklist_updates")
            submitReportChildren(jsonObj)
            setResult(RESULT_OK)
        }
    }

    /**
     * Adds report_id to every checklist update and posts them together. The response list then
     * replaces serverChecklistUpdates before the stage moves to 2 and the uploads begin.
     */
    private fun submitReportChildren(data: JSONArray) {
        val array = JSONArray()
        data.forEach {
            it.put("report_id", report?.id?.`val`())
            array.put(it)
        }
        val json = JSONObject()

        json.put("checklist_updates", array)
        submitData(AppConfig.MIYAMOTO() + "/checklistupdatebulk", json) { res ->
            serverChecklistUpdates.clear()
            val arr = Utils.getJSONArray(res, "data")
            arr?.let { it.forEach { serverChecklistUpdates.add(ChecklistUpdate.fromJSON(it)) } }
            stage = 2
            uploadDocuments()
        }
    }

    /**
     * Shows progress and calls onResponse only when AppConfig accepts the response. A rejected
     * response toasts its message and hides progress; a network error hides progress and toasts a
     * readable error.
     */
    private fun submitData(url: String, data: JSONObject, onResponse: (JSONObject) -> Unit) {
        (this as FormActivity).showProgress(getString(R.string.please_wait__))
        val request: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
            com.android.volley.Request.Method.POST, url, data,
            Response.Listener { response ->
                if (AppConfig.isResponseGoodToProceed(response.toString(), this@ReportCreationActivity)) {
                    onResponse(response)
                } else {
                    Utils.toast(this@ReportCreationActivity, Utils.getString(response, "message"))
                    this.dismissProgress()
                }
            }, Response.ErrorListener { error ->
                (this as FormActivity).dismissProgress()
                Utils.LogD(
                    "INTRO", "Error: "
                            + error.message
                )

                Utils.toast(
                    this@ReportCreationActivity, AppConfig.getVolleyErrorMessageToDisplay(error)
                )
            }) {
            // Session user headers are attached to every request made through this helper.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ReportCreationActivity)
            }
        }

        val socketTimeout = 0
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.retryPolicy = policy
        AppController.getInstance().addToRequestQueue(request, "re_login_social")
    }

    /**
     * Sends the document at index uploadedDocs. When none remain or none were added, it ends with
     * a toast, RESULT_OK and the success screen. With 3 documents and uploadedDocs = 1, the second
     * document goes next.
     */
    internal fun uploadDocuments() {
        if (documents.isNotEmpty() && uploadedDocs < documents.size) {
            uploadUpdatePhoto(documents[uploadedDocs])
        } else {
            dismissProgress()
            Utils.toast(this, getString(R.string.success))
            setResult(RESULT_OK)
            showSuccess()
        }
    }


    /**
     * Builds a multipart POST whose JSON body names the server checklist update for this
     * document's tracker and the report name; the file part is added only if the file exists on
     * disk.
     */
    internal fun uploadUpdatePhoto(doc: Document) {
        val client = AppConfig.OkHttpClient(false)
        val userLastKnownLocation = session.userLastKnownLocation
        val js = Utils.jo(
            "checklist_update_id", getChecklistUpdateId(doc.tracker)?.`val`(), "description", report?.name
        )
        val body2 = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("body", js.toString())
        val file = File(doc.localFilePath)
        // The type comes from the file extension, falling back to image/png; image/ types are sent
        // as type=image and everything else as type=document.
        val mimeType = getMimeType(doc.localFilePath ?: "image/png") ?: "image/png"
        val isImage = mimeType.startsWith("image/")
        val MEDIA_TYPE_IMAGE = MediaType.parse(mimeType)
        if (file.exists()) {
            body2.addFormDataPart(
                "file[]", file.name,
                RequestBody.create(MEDIA_TYPE_IMAGE, file)
            )
        }
        val url = HttpUrl.parse(AppConfig.MIYAMOTO() + "/checklistupdatephoto")
        var request: Request
        val builder = url?.newBuilder()
        // The document's own coordinates are used only when both are set; otherwise the session's
        // last known location is used.
        if (doc.lat != null && doc.lng != null) {
            builder?.addQueryParameter("lat", doc.lat.toString())
            builder?.addQueryParameter("lng", doc.lng.toString())
        } else {
            builder?.addQueryParameter("lat", userLastKnownLocation.opt("lat").toString())
            builder?.addQueryParameter("lng", userLastKnownLocation.opt("lng").toString())
        }

        if (isImage) builder?.addQueryParameter(
            "type",
            "image"
        ) else builder?.addQueryParameter("type", "document")

        val string = session.addXdebugArgs(builder.toString())


        // The session bearer token authorises the call, and UploadUpdatePhotoCallback handles the
        // result asynchronously.
        request = Request.Builder().url(string).header(
            "Authorization",
            "Bearer " + session.getSessionAuthorizationToken()
        ).post(body2.build()).build();
        showProgress(getString(R.string.uploading_document___))
        client.newCall(request)
            .enqueue(UploadUpdatePhotoCallback(this))
    }

    /**
     * Ignores its arguments and always shows the report-specific title, message, button and icon.
     */
    override fun showSuccess(
        message: String?,
        prompt: String?,
        button: String?,
        iconRes: Int?
    ) {
        super.showSuccess(
            getString(R.string.congratulations_report),
            getString(R.string.report_success_msg),
            getString(R.string.view_project),
            R.drawable.ic_report_success
        )
    }

    /**
     * Returns null when the bulk response had no update with this tracker.
     */
    private fun getChecklistUpdateId(tracker: Long): ID.CheckListUpdate? {
        return serverChecklistUpdates.firstOrNull { it.tracker == tracker }?.id
    }

    override fun getAddedDocuments(): MutableList<Document> {
        return documents
    }

    /**
     * File.extension gives the text after the last dot, or empty when there is none; MimeTypeMap
     * returns null for an unknown extension.
     */
    private fun getMimeType(url: String): String? {
        val extension = File(url).extension
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Works on a copy made by string round-trip, so the caller's data still holds the key
     * afterwards; postData relies on this to read checklist_updates.
     */
    fun remove(key: String, data: JSONObject): JSONObject {
        val json = JSONObject(data.toString())
        json.remove(key)
        return json
    }

    /**
     * Replaces the whole list and restarts upload numbering; a null list leaves it empty.
     */
    override fun addDocuments(docs: List<Document>?) {
        uploadedDocs = 0
        documents.clear()
        docs?.let { documents.addAll(it) }
    }

    /**
     * Opens project details when projectId passes the project-id check, and otherwise just closes.
     */
    override fun successAction() {
        setResult(RESULT_OK);
        if (ID.Project.isProjectID(projectId)) {
            goToX(ProjectDetailsActivity::class.java, mapOf(ExtrasTag.projectId to projectId))
        } else {
            finish();
        }
    }

    /**
     * Restarts at the dashboard as the only activity of a new task, then runs the parent's
     * handling.
     */
    override fun afterPostAction() {
        val intent = Utils.Intent(this, DashboardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        Utils.startActivity(this, intent)
        super.afterPostAction()
    }
}
