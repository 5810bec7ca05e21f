/*
 * Loads a quotation request, builds the quote form steps from it, and submits the finished quote.
 * `onCreate` resolves the tender id, `loadData` fetches the request and turns its sections and
 * services into `GridSelection` lists, and `initForms` adds the matching form steps. The
 * `postData` override reshapes the collected form JSON into a `boq` object and stores it in
 * `data`. Attached documents are then uploaded one after another by chained `UploadFile` tasks
 * that share `uploadedDocs` and `uploadedDocsIds`. After the last upload, the private `postData`
 * POSTs the quote and opens a success page.
 */
package global.ibuild.modules.main_files.forms.quote_submission

import android.os.AsyncTask
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.DatePickerForm
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.DocumentsForm
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.FormType
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.projects_module.models.Quotations_Model
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import org.json.JSONArray
import org.json.JSONObject

class SubmitQuoteActivity : FormActivity(), DocumentProtocol {

  /**
   * Assigned only after a successful POST response, so `successAction` checks `isInitialized`
   * before using it.
   */
  private lateinit var quotationId : String
  private lateinit var tenderId : String
  private lateinit var requestId : String
  private lateinit var projectId : String
  /**
   * Like `customerName`, `projectId` and `requestId`, this is assigned only in `loadData`'s
   * success path; `afterPostAction` and the submitted JSON read these values.
   */
  private lateinit var customerId : String
  private var project: Projects_Model? = null
  private lateinit var customerName : String
  /**
   * Index of the next document to upload. It is also the count of finished upload attempts, and it
   * advances whether or not an upload succeeded.
   */
  private var uploadedDocs = 0
  /**
   * Set by the `postData` override before uploads start; `UploadFile.onPostExecute` adds the
   * document ids to it and sends it.
   */
  private lateinit var data: JSONObject
  private var sections = listOf<GridSelection>()
  private var services = listOf<GridSelection>()

  var documents : MutableList<Document> = arrayListOf ()
  /**
   * Holds only the ids the server accepted, so it can be shorter than `documents` when some
   * uploads fail or return unparsable responses.
   */
  private val uploadedDocsIds = JSONArray()
  private val TAG: String = this.javaClass.simpleName

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportActionBar?.title = getString(R.string.submitting_quote)
    setFinalButtonText(getString(R.string.submit))

    findViewById<TextView>(R.id.btn_back).text = getString(R.string.go_back)

    // Uses the tender id from the intent extras, falling back to the quotation request currently
    // being viewed in the session.
    tenderId = Utils.getIntentString(intent, ExtrasTag.tenderId) ?: session.quotationRequestbeingViewedID.`val`().toString()
    loadData()
  }

  private fun loadData(){
    showProgress(getString(R.string.loading____1))
    val url = AppConfig.QUOTATION_REQUESTS() + "?id=" + tenderId
    val request = object : IbuildJsonObjectRequest(
      Request.Method.GET,
      url,
      Response.Listener { response ->
        Utils.LogI(TAG, "Response: $response")
        dismissProgress()

        try {
          // The request is read from the first element of the response's `data` array.
          val qr = ProjectQuotationRequestModel.fromJson(
          Utils.getJSONObject(Utils.getJSONArray(response, "data"),0), false, session)

          // Null section or service lists become empty lists, which `initForms` treats as nothing
          // to quote on; `sectionServiceId` becomes each selection's id.
          sections = qr.sections?.map {
            GridSelection(title = it.localized_name, id = it.sectionServiceId, iconUrl = it.featured_image_link)
          } ?: emptyList()
          services = qr.services?.map {
            GridSelection(title = it.localized_name, id = it.sectionServiceId, iconUrl = it.featured_image_link)
          } ?: emptyList()
          project = qr.project
          customerId = qr.user_id.`val`().toString()
          customerName = qr.customerName
          projectId = qr.project.projectId.`val`().toString()
          requestId = qr.request_id.`val`().toString()

          initForms()
        } catch (e: Exception){
          terminate()
          ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@SubmitQuoteActivity, url, response)
        }
      }, Response.ErrorListener { error ->
        dismissProgress()
        // Network errors also go through `terminate`, so the user sees the same message as for an
        // empty request.
        terminate()
        ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this@SubmitQuoteActivity, url, error)
      }) {
      override fun getHeaders(): MutableMap<String, String> = AppConfig.getHeadersForJsonUSER(session, this@SubmitQuoteActivity)
    }
    request.retryPolicy = DefaultRetryPolicy(
      DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0,
      DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    AppController.getInstance().addToRequestQueue(request)
  }

  private fun initForms(){
    // When both lists are empty the activity closes. Otherwise budget forms are added only for
    // non-empty lists, followed by the docs, date, description and review steps in this order.
    if(sections.isEmpty() && services.isEmpty()) terminate()
    else{
      if (sections.isNotEmpty())
        addForm("budget_sections", QuoteBudgetForm.newInstance(sections, QuoteBudgetForm.Type.SECTIONS))

      if (services.isNotEmpty())
        addForm("budget_services", QuoteBudgetForm.newInstance(services, QuoteBudgetForm.Type.SERVICES))

      addForm("docs", DocumentsForm.newInstance())
      addForm("date", DatePickerForm.newInstance(FormType.Project, getString(R.string.set_the_start_and_end_dates_for_the_timeline)))
      addForm("description", SingleInputForm
        .newInstance(SingleInputForm.Type.DESCRIPTION,
          getString(R.string.provide_additional_notes),
          getString(R.string.enter_additional_notes), null, 300))
      addForm("review", SubmitQuoteReviewForm())
  }
  }

  /**
   * Replaces the whole list each time; a null argument leaves it empty.
   */
  override fun addDocuments(docs: List<Document>?) {
    documents.clear()
    if (docs != null) {
      documents.addAll(docs)
    }
  }

  /**
   * Returns the live list rather than a copy, so changes made by callers change what gets
   * uploaded.
   */
  override fun getAddedDocuments(): MutableList<Document> {
   return documents
  }

  /**
   * `fromButton` is not used. This method only reshapes `data` and starts the uploads; the network
   * submission happens later in the private overload.
   */
  override fun postData(data: JSONObject, fromButton: Boolean) {
    val boq = JSONObject()

    if(data.has("sections")) {
      // The `sections` entry holds a Kotlin list object rather than JSON. For example, a selection
      // with id 5 and value 1000 becomes `{"project_section_id":5,"amount":1000}` inside
      // `boq.sections`.
      val gs = data.get("sections") as List<GridSelection>
      val sections = gs
        .map{
          val section = JSONObject()
          section.put("project_section_id", it.id)
          section.put("amount", it.value)
          section
        }

      val sects = JSONArray()
      sections.forEach {
        sects.put(it)
      }
      boq.put("sections", sects)
      // Removed so the raw list object is not sent alongside the reshaped `boq` copy.
      data.remove("sections")
    }

    if(data.has("services")) {
      // Same reshaping as sections, but the key is `project_service_id` and the result goes to
      // `boq.services`.
      val gs = data.get("services") as List<GridSelection>
      val services = gs
        .map{
          val service = JSONObject()
          service.put("project_service_id", it.id)
          service.put("amount", it.value)
          return@map service
        }

      val srvs = JSONArray()
      services.forEach {
        srvs.put(it)
      }
      boq.put("services", srvs)
      data.remove("services")
    }

    // `JSONObject.get` throws if `description` is absent. The value is copied to `note` here and
    // the original key is removed further down.
    data.put("note", data.get("description"))

    data.put("role_id", session.role_ID_OfUserInBusinessCurrentlyLoggedIn.`val`())
    data.put("business_id", session.businessLoggedInId.`val`())
    data.put("project_id", projectId)
    data.put("request_id", requestId)
    data.put("boq", boq)
    data.remove("description")
    // Kept in a field because the upload chain finishes asynchronously and needs this object to
    // send.
    this.data = data
    uploadDocuments()
  }

  private fun postData(data: JSONObject){
    Utils.LogE(TAG, "Quote: $data")
    showProgress("${getString(R.string.submitting_quote)}...")
    val request = object : IbuildJsonObjectRequest(
      Request.Method.POST,
      AppConfig.QUOTATIONS_URL(),
      data,
      Response.Listener { response ->
        dismissProgress()
        Utils.LogI("QUOTE SUBMISSION", "Response: ", response)
        // Only a response that passes the check is parsed; the new quote's id is read from
        // `updates.projectquotations`.
        if(AppConfig.isResponseGoodToProceed_Without_Message(response, this@SubmitQuoteActivity)){
          val jsonUpdates = response.getJSONObject("updates")
          val jsonq = jsonUpdates.getJSONObject("projectquotations")
          val quotation = Quotations_Model.fromJson(jsonq)
          quotationId = quotation.quotationId.`val`().toString()
          showSuccess()
        }
      }, Response.ErrorListener { error ->
        dismissProgress()
        Utils.LogD("INTRO", "Error: " + error.message)
        // On failure the progress is dismissed and a toast is shown; `data` and the upload
        // counters keep their current values.
        Utils.toast(baseContext, AppConfig.getVolleyErrorMessageToDisplay(error))
      }) {
      override fun getHeaders(): MutableMap<String, String> = AppConfig.getHeadersForJsonUSER(session, this@SubmitQuoteActivity)
    }
    request.retryPolicy = DefaultRetryPolicy(
      DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0,
      DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    AppController.getInstance().addToRequestQueue(request, "submit_quote")
  }

  /**
   * The parameters are ignored. The success page receives the customer id and name from `project`,
   * which stays null if loading never succeeded.
   */
  override fun showSuccess(message: String?, prompt: String?, button: String?, iconRes:Int?){
    findViewById<iBUILDTextView>(R.id.goHome).text = getString(R.string.message_customer)
    Utils.startActivity(this, Utils.Intent(this, SharedMainActivity::class.java)
      .putExtra("name", ActivityName.SUCCESS_PAGE)
      .putExtra(ExtrasTag.user_id.name, project?.uid?.toString())
      .putExtra(ExtrasTag.username.name, project?.customerName)
      .putExtra("message", getString(R.string.quotation_successful))
      .putExtra("title", getString(R.string.quote_submitted))
      .putExtra("chat_with", getString(R.string.message_customer))
      .putExtra("success_action", WalletSuccess.SuccessAction.ProjectQuote)
    )
    finish()
  }

  /**
   * Opens the submitted quote only when the POST returned an id; the activity finishes either way.
   */
  override fun successAction() {
    if(this::quotationId.isInitialized) {
      val intent = Utils.Intent(this, ViewQuoteActivity::class.java)
      Utils.putIntentExtra(intent, ExtrasTag.quoteId, quotationId)
      Utils.startActivity(this, intent)
    }
    finish()
  }

  /**
   * Opens a chat with the request's customer, using the id and name stored by `loadData`.
   */
  override fun afterPostAction() {
    goTo(ChatActivity::class.java, map = mapOf(ExtrasTag.user_id.name to customerId,
      ExtrasTag.username.name to customerName))
    finish()
  }

  /**
   * Each instance uploads one document, and `onPostExecute` starts the next instance, so uploads
   * run strictly one at a time in list order.
   */
  inner class UploadFile : AsyncTask<String, Int, String>() {
    override fun onPreExecute() {
      super.onPreExecute()
      // Safe to index here because the upload chain is only started while `uploadedDocs <
      // documents.size`.
      val doc = documents[uploadedDocs]
      showProgress(getString(R.string.uploading_args, doc.name))
    }

    /**
     * A null path yields a null result, which still counts as a finished attempt but adds no id.
     */
    override fun doInBackground(vararg params: String?): String? {
      val path = params[0]
      if(path != null){
        val url = AppConfig.FILE_UPLOADS_URL() + "document&category=project_document"
        return Utils.uploadVideo(session, url, true, path)
      }
      return null
    }

    override fun onPostExecute(result: String?) {
      super.onPostExecute(result)
      dismissProgress()
      if(result != null){
        if(Utils.isValidJSON(result)){
          val response = JSONObject(result)
          try {
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
              // The uploaded document's id is the first element of the response's `data` array.
              val id = response.getJSONArray("data").getLong(0)
              uploadedDocsIds.put(id)
              Utils.LogE(TAG,"Uploaded: $id")
            }
          }catch (e: Exception){
            // Malformed upload responses are ignored, so that document is simply left out of
            // `documents`.
            Utils.ignoreException(e,response)
          }
        }
      }

        // Upload the next document, or submit the quote once all are uploaded
        uploadedDocs += 1
        // With two documents, the first completion sets `uploadedDocs` to 1 and uploads the
        // second. The second completion sets it to 2, which is at least 2, so the ids are attached
        // and the quote is POSTed.
        if(uploadedDocs >= documents.size){
          data.put("documents", uploadedDocsIds)
          postData(data)
        }
        else UploadFile().execute(documents[uploadedDocs].localFilePath)
    }
  }

  private fun uploadDocuments() {
    // With no documents the quote is POSTed at once, without a `documents` key.
    if (documents.isNotEmpty() && uploadedDocs < documents.size)
      UploadFile().execute(documents[uploadedDocs].localFilePath)
    else {
      // Reached with documents present only when every upload already ran, so the previously
      // collected ids are reused.
      if (documents.isNotEmpty()) data.put("documents", uploadedDocsIds)
      postData(data)
    }
  }

  /**
   * Used both for load failures and for requests with nothing to quote; it closes the activity
   * after a long toast.
   */
  private fun terminate(){
    Utils.toast(this, getString(R.string.project_has_no_sections_services), Toast.LENGTH_LONG)
    finish(true)
  }

}
