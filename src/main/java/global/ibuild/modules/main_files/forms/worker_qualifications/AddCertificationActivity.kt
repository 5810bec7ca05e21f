/*
 * Collects a certification's name, issuing authority, description, attached documents and a
 * feature image through a multi-page form, then sends it to the server as one JSON body. postData
 * builds that body, and the files are uploaded one at a time by chained UploadFile tasks. Each
 * finished upload puts the returned file id into the body and starts the next upload. After the
 * last upload, submitCertification posts the body and shows a success screen that leads to the
 * saved certification. The shared fields uploadData, uploadType and uploadedDocs carry the
 * progress of this chain between the tasks.
 */
package global.ibuild.modules.main_files.forms.worker_qualifications

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.DocumentsForm
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.users_locations.activities.ViewCertificationActivity
import global.ibuild.modules.users_locations.models.Certification

import org.json.JSONArray
import org.json.JSONObject

class AddCertificationActivity : FormActivity(), DocumentProtocol {

    private val TAG = javaClass.simpleName
    private var entityName: String? = null
    private var entityPhone: String? = null
    /**
     * Set by postData before any upload starts, because UploadFile.onPostExecute writes file ids
     * into it.
     */
    private lateinit var uploadData: JSONObject
    /**
     * This is both the index of the next document to upload and the count already uploaded.
     * Neither it nor uploadedDocsIds is reset in postData, so a repeated submission resumes at the
     * first document not yet uploaded.
     */
    private var uploadedDocs = 0
    private val uploadedDocsIds = JSONArray()
    /**
     * Tells UploadFile which list the upload in progress came from, and so whether the returned id
     * is the featured image or a document.
     */
    private var uploadType = UploadType.FEATURED_IMAGE
    private lateinit var certification: Certification

    enum class UploadType{ FEATURED_IMAGE, DOCUMENT }

    var documents = mutableListOf<Document>()
    var featureImages = mutableListOf<Document>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.new_certification)
        setFinalButtonText(getString(R.string.submit))
        entityName = Utils.getIntentString(intent, ExtrasTag.name)
        entityPhone = Utils.getIntentString(intent, ExtrasTag.phone)
        initForms()
    }

    /**
     * The features form is added last. addDocuments and getAddedDocuments send files to
     * featureImages only while the current page is the last one.
     */
    private fun initForms() {
        addForm("certification", SingleInputForm.newInstance(SingleInputForm.Type.TITLE, getString(R.string.name_of_certification), getString(R.string.add_a_name), null, null))
        addForm("authority", SingleInputForm.newInstance(SingleInputForm.Type.NAME, getString(R.string.name_of_certifying_authority), getString(R.string.certifying_authority), null, 300))
        addForm("description", SingleInputForm.newInstance(SingleInputForm.Type.DESCRIPTION, getString(R.string.please_add_description), getString(R.string.description), null, 300))
        addForm("docs", DocumentsForm.newInstance(null, getString(R.string.this_can_include_certifications_and_scores), getString(R.string.attach_photos_or_docs)))
        addForm("features", DocumentsForm.newInstance(null, null, getString(R.string.attach_feature_image)))
    }


    override fun postData(data: JSONObject, fromButton: Boolean) {
        uploadData = JSONObject()
        uploadData.put("participant_name", entityName)
        uploadData.put("participant_phone", entityPhone)
        // The form data is read under the keys "title", "name" and "description", not under the
        // form names given in initForms.
        uploadData.put("certification_name", Utils.getString(data, "title"))
        uploadData.put("certifying_authority", Utils.getString(data, "name"))
        uploadData.put("description", Utils.getString(data, "description"))
        // A contractor session sends business_id, and any other session sends user_id.
        if(session.userTypeCurrentlyLoggedIn == AppConfig.contractor) uploadData.put("business_id", session.businessLoggedInId)
        else uploadData.put("user_id", session.user.uuid.`val`())
        // The featured image is uploaded first, then the documents one by one
        if(featureImages.isNotEmpty()) { uploadType = UploadType.FEATURED_IMAGE; UploadFile().execute(featureImages[0].localFilePath) }
        else{
            uploadType = UploadType.DOCUMENT
            // With no feature image and two documents, uploadedDocs starts at 0, so documents[0]
            // is uploaded first. With no documents, the body is submitted at once and carries no
            // "documents" key.
            if(documents.isNotEmpty() && uploadedDocs < documents.size)
                UploadFile().execute(documents[uploadedDocs].localFilePath)
            else submitCertification()
        }
    }

    private fun submitCertification() {
        showProgress("${getString(R.string.submitting_certification)}...")
        val url = AppConfig.CERTIFICATIONS_URL()
        val objectRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.POST,
                url, uploadData, Response.Listener { response: JSONObject ->
            dismissProgress()
            Utils.LogI(TAG, "Response: ", response)
            // On a rejected response, the progress is dismissed and nothing else happens.
            val goodToGo = AppConfig.isResponseGoodToProceed_Without_Message(response, this@AddCertificationActivity)
            if (goodToGo) {
                // certification must be set here before showSuccess and successAction run, because
                // both of them read it.
                certification = Certification.fromJson(response.getJSONObject("data"))
                showSuccess()
            }
        }, Response.ErrorListener { e: VolleyError ->
            dismissProgress()
            Utils.LogD(TAG, "Error: " + e.localizedMessage)
            Utils.toast(baseContext, AppConfig.getVolleyErrorMessageToDisplay(e))
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@AddCertificationActivity)
            }
        }
        // Uses an initial timeout of 0 ms, one retry and a backoff multiplier of 1.
        objectRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(objectRequest, "submit_quote")
    }

    override fun showSuccess(message: String?, prompt: String?, button: String?, iconRes: Int?) {
        // The arguments are ignored, and the title, message, button and icon are built here from
        // the saved certification.
        val message2 = "${getString(R.string.certification_submitted_message, certification.certificationName)}"
        super.showSuccess(getString(R.string.certification_submitted), message2,
                getString(R.string.view_certification), R.drawable.icon_request_quote)
    }

    override fun successAction() {
        super.successAction()
        val intent = Utils.Intent(this@AddCertificationActivity, ViewCertificationActivity::class.java)
        intent.putExtra(ExtrasTag.certification.name, certification)
        Utils.startActivity(this@AddCertificationActivity, intent)
    }

    override fun afterPostAction(){
        val intent = Utils.Intent(this, DashboardActivity::class.java)
        // Clearing the task leaves the dashboard as the only activity when leaving after the post.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        Utils.startActivity(this, intent)
        super.afterPostAction()
    }

    inner class UploadFile : AsyncTask<String, Int, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Picks the file to name in the progress text from uploadType and uploadedDocs. This
            // mirrors the choice made by the caller of execute, so the label matches the file
            // being sent.
            val doc = when(uploadType){
                UploadType.DOCUMENT -> documents[uploadedDocs]
                UploadType.FEATURED_IMAGE -> featureImages[0]
            }
            showProgress(getString(R.string.uploading_args, doc.name?: "..."))
        }

        override fun doInBackground(vararg uri: String?): String? {
            uri.let {
                if(it[0] != null){
                    // Only the first argument is uploaded. A null path returns null, and
                    // onPostExecute then stops the chain.
                    val link = AppConfig.FILE_UPLOADS_URL() + "document&category=project_document"
                    return Utils.uploadVideo(session, link, true, it[0]!!)
                }
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dismissProgress()
            result?.let {
                // Invalid JSON or a rejected response records no id and stops the chain, as a null
                // result does.
                var uploaded = false
                if(Utils.isValidJSON(it)){
                    val obj = JSONObject(result)
                    try {
                        val goodToProceed = AppConfig.isResponseGoodToProceed_Without_Message_JSON(obj, AppController.getAppContext())
                        if(goodToProceed){
                            // The new file id is taken as the first element of the response's
                            // "data" array.
                            val id = obj.getJSONArray("data").getLong(0)
                            uploaded = true
                            if(uploadType == UploadType.FEATURED_IMAGE){
                                uploadData.put("featured_image_id", id)
                                // Switching to DOCUMENT here makes every later result count as a
                                // document. With one feature image and two documents, the chain
                                // runs: feature image sets featured_image_id, then document 0 adds
                                // an id and uploadedDocs becomes 1, then document 1 adds an id and
                                // uploadedDocs becomes 2, which meets the size and submits.
                                uploadType = UploadType.DOCUMENT
                            }
                            else {
                                uploadedDocsIds.put(id)
                                uploadedDocs++
                            }
                        }
                    } catch (e: Exception) { Utils.ignoreException(e, obj) }
                }
                // The progress was already dismissed above, so a failed upload leaves the form
                // open with nothing submitted.
                if(!uploaded) return
                // Submit once every document is uploaded, otherwise upload the next one
                if(uploadedDocs >= documents.size) {
                    // With a feature image and no documents, uploadedDocs 0 >= size 0, so the body
                    // is submitted with an empty "documents" array.
                    uploadData.put("documents", uploadedDocsIds)
                    submitCertification()
                }
                else UploadFile().execute(documents[uploadedDocs].localFilePath)
            }
        }
    }

    override fun addDocuments(docs: List<Document>?) {
        // Replaces the list for the current page rather than appending to it. A null list leaves
        // that list empty.
        if(currentPosition == pages.lastIndex) {
            featureImages.clear()
            docs?.let { featureImages.addAll(it) }
        }
        else {
            documents.clear()
            docs?.let { documents.addAll(it) }
        }
    }

    override fun getAddedDocuments(): MutableList<Document> {
        // Returns the list itself, so the caller's changes to it change what gets uploaded.
        return if(currentPosition == pages.lastIndex) featureImages else documents
    }
}
