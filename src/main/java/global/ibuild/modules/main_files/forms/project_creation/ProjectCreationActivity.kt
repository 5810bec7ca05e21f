/*
 * Runs a multi-step form that either creates a project or edits one field of an existing one, then
 * chains network calls through to a success screen. In create mode, postData posts the collected
 * JSON to the projects endpoint. If a checklist id was supplied, it then sends one batched request
 * that attaches the checklist and records the payment; otherwise it uploads the wizard answers
 * held in the session. Both paths lead to uploadDocuments, which uploads files one at a time
 * through UploadFile using the shared uploadedDocs index, then posts the resulting ids to the
 * project. The flow ends by requesting bids, returning project data to the caller, or showing
 * success. For professional sessions the payment service runs between onCreate and onDestroy, and
 * a payment must finish in onActivityResult before postData will create anything; in edit mode
 * postData only hands the form data back as the activity result.
 */
package global.ibuild.modules.main_files.forms.project_creation

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.libraries.enums.ProjectType.CIVIL_WORKS
import global.ibuild.libraries.enums.ProjectType.INSTALLATION
import global.ibuild.libraries.enums.ProjectType.NEW
import global.ibuild.libraries.enums.ProjectType.RENOVATION
import global.ibuild.libraries.enums.ProjectType.REPAIR
import global.ibuild.libraries.enums.ProjectType.SMALL_PROJECT
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.main_files.forms.DatePickerForm
import global.ibuild.modules.main_files.forms.DocumentProtocol
import global.ibuild.modules.main_files.forms.DocumentsForm
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.FormType
import global.ibuild.modules.main_files.forms.LocationForm
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.main_files.forms.request_quote.RequestQuoteActivity
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements DocumentProtocol so the documents form can pass chosen files in through addDocuments
 * and read the same list back through getAddedDocuments.
 */
class ProjectCreationActivity : FormActivity(), DocumentProtocol {

    private val TAG = javaClass.simpleName

    /**
     * Set to 2 by uploadDocuments. Once it is 2, any later postData call skips project creation
     * and goes straight back to uploading documents, so resubmitting does not post the project a
     * second time.
     */
    var stage = 1

    /**
     * Assigned in postData from the form's type before the create request goes out;
     * uploadWizardData and the requestBidsDirectly check read it afterwards.
     */
    private lateinit var projectType : ProjectType

    /**
     * Assigned only when the create response is accepted; hireContractor reads the name and
     * expected dates from it.
     */
    private lateinit var projectData : JSONObject

    /**
     * In edit mode this comes from the intent; in create mode it stays null until the create
     * response supplies the id. It is then used in the checklist URL, the wizard payloads, the bid
     * request, the document update URL and the next screens.
     */
    private var projectId : ID.Project? = null
    private var projectToEdit: Projects_Model? = null
    /**
     * Filled by addDocuments and indexed by uploadedDocs while uploading; each entry's id is set
     * in place when its upload returns.
     */
    private var documents = mutableListOf<Document>()
    /**
     * Read from the intent in create mode only. When true and no direct bid request applies, the
     * flow ends in hireContractor, which returns data to the caller instead of showing the success
     * screen.
     */
    private var isContractorHire = false
    /**
     * Set after creation from the project type. It makes requestBids the final step and changes
     * the success text, icon and next screen. requestBids clears it on failure, so the screens
     * then match a plainly created project.
     */
    private var requestBidsDirectly = false
    /**
     * Taken out of the create payload in postData and sent later with the bid request instead.
     */
    private var availabilityWindow : JSONArray? = null
    /**
     * Payment gate for professionals: while false, postData opens the wallet sheet instead of
     * creating the project. Only a RESULT_OK from the payment activity sets it to true.
     */
    var paymentMade = false
    /**
     * Request code passed to startActivityForResult in makeMiyamotoPayment and matched in
     * onActivityResult.
     */
    private var paypalRequest = 435

    /**
     * The branches are checked in order, so a session with both pre-release flags gets production,
     * and a session with neither falls through to sandbox.
     */
    private val env = when {
        session.enablePreReleaseFeature(16) -> PayPalConfiguration.ENVIRONMENT_PRODUCTION
        session.enablePreReleaseFeature(8) -> PayPalConfiguration.ENVIRONMENT_SANDBOX
        else -> PayPalConfiguration.ENVIRONMENT_SANDBOX
    }
    /**
     * Built when the activity object is constructed, before onCreate, from the session's user
     * details and the app locale. The same instance goes to the started service and to the payment
     * intent, so both use one environment.
     */
    private val config = PayPalConfiguration()
            .acceptCreditCards(true)
            .environment(env)
            .clientId("YOUR_PAYPAL_CLIENT_ID")
            .defaultUserEmail(session.user.email_address)
            .defaultUserPhone(session.user.phone_no)
            .defaultUserPhoneCountryCode(session.userCountry.dialCode())
            .languageOrLocale(AppConfig.locale().language)

    /**
     * Set from the payment activity's result. Its payment id is sent as orderID in the checklist
     * batch; it stays null if no payment completed.
     */
    private var paymentConfirmation : PaymentConfirmation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // editMode comes from FormActivity and selects the label for the final button.
        setFinalButtonText(if(editMode) getString(R.string.update_details) else getString(R.string.create_project))
        supportActionBar?.title = getString(R.string.your_new_project)
        setFormSlug("project_creation")
        setPausable(true)

        when {
            !editMode -> {
                // The contractor-hire flag is read only in create mode; in edit mode it stays
                // false.
                isContractorHire = Utils.getIntentBoolean(intent, ExtrasTag.contractorHire, false)

                // Professionals get the fixed sequence of forms from addMiyamotoProcess; everyone
                // else starts from the project type selection.
                if (session.isProfessional) addMiyamotoProcess()
                else addForm("ptype", ProjectItemsFragment.newInstance(ProjectItemsFragment.SelectionType.ProjectType))
            }

            else -> {
                // Edit mode looks the project up in the session map by the id from the intent and
                // seeds the form data with the project's JSON. If the project is not found, the
                // form starts unseeded.
                projectId = Utils.getIntentId(intent, ExtrasTag.projectId) as ID.Project?
                projectToEdit = session.projectMapGet(projectId)
                projectToEdit?.let { mProject ->
                    val jo = mProject.toJSON()
                    setJsonData(jo)
                }
                // Exactly one form is added, chosen by the editScreen extra; a missing or unknown
                // screen adds none.
                when(Utils.getIntentSerializable(intent, ExtrasTag.editScreen) as? ProjectEditScreen) {
                    ProjectEditScreen.Title -> addForm("name", SingleInputForm.newInstance(SingleInputForm.Type.NAME, getString(R.string.give_your_project_a_name), getString(R.string.add_a_name), null, 50))
                    ProjectEditScreen.Description -> addForm("desc", SingleInputForm.newInstance(SingleInputForm.Type.DESCRIPTION, getString(R.string.describe_project), getString(R.string.enter_description_here), null, 300))
                    // A services form exists only for REPAIR and RENOVATION, and a sections form
                    // only for RENOVATION and NEW; any other type adds no form.
                    ProjectEditScreen.ServicesRequested -> {
                        when(projectToEdit?.projectType) {
                            REPAIR -> addForm("services", ProjectItemsFragment.newInstance(ProjectItemsFragment.SelectionType.ServicesRW))
                            RENOVATION -> addForm("services", ProjectItemsFragment.newInstance(ProjectItemsFragment.SelectionType.ServicesContractor))
                            else -> { }
                        }
                    }
                    ProjectEditScreen.SectionsToComplete -> {
                        when (projectToEdit?.projectType) {
                            RENOVATION -> addForm("sections2", ProjectItemsFragment.newInstance(ProjectItemsFragment.SelectionType.SectionsRenovation2))
                            NEW -> addForm("sections", ProjectItemsFragment.newInstance(ProjectItemsFragment.SelectionType.SectionsNH))
                            else -> { }
                        }
                    }
                    ProjectEditScreen.ContractType -> addForm("contract", ProjectItemsFragment.newInstance(ProjectItemsFragment.SelectionType.ContractType))
                    ProjectEditScreen.Dates -> addForm("dates", DatePickerForm.newInstance(FormType.Project))
                    ProjectEditScreen.Location -> addForm("location", LocationForm.newInstance(getString(R.string.where_will_the_work_be_done),FormType.Project))
                    ProjectEditScreen.Documents -> addForm("docs", DocumentsForm.newInstance(FormType.Project))
                    // Budget and Size both open the same extras form under the same key.
                    ProjectEditScreen.Budget -> addForm("extras", ProjectExtras())
                    ProjectEditScreen.Size -> addForm("extras", ProjectExtras())
                    else -> { }
                }

            }
        }
        // The payment service starts only for professionals, matching the stop in onDestroy;
        // resuming a paused form also runs only for them.
        if (session.isProfessional) {
            startService(Intent(this, PayPalService::class.java).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config))
            resumeFormIfPossible()
        }

        // Roles are fetched when the session has none cached; otherwise the cached roles are
        // processed directly.
        when (session.allUserRolesData) {
            null -> this.getUserRoles()
            else -> processRolesTypes(session.allUserRolesData)
        }
    }

    /**
     * Adds the professional's forms in the order the user walks through them. The keys match those
     * used by the edit-mode screens, plus a "miyamoto" step that only this path adds.
     */
    private fun addMiyamotoProcess() {
        addForm("name", SingleInputForm.newInstance(SingleInputForm.Type.NAME, getString(R.string.give_your_project_a_name), getString(R.string.add_a_name), null, 50))
        addForm("desc", SingleInputForm.newInstance(SingleInputForm.Type.DESCRIPTION, getString(R.string.describe_project), getString(R.string.enter_description_here), null, 300))
        addForm("extras", ProjectExtras())
        addForm("location", LocationForm.newInstance(getString(R.string.where_will_the_work_be_done),FormType.Project))
        addForm("dates", DatePickerForm.newInstance(FormType.Project))
        addForm("miyamoto", MiyamotoProjectExtras())
        addForm("docs", DocumentsForm.newInstance(FormType.Project))
    }

    override fun postData(data: JSONObject, fromButton: Boolean) {
        // Edit mode never contacts the server here: the caller receives the form JSON as a string
        // extra, and the activity finishes.
        if (editMode) {
            val payload = Intent()
            payload.putExtra(ExtrasTag.data.name, data.toString())
            setResult(Activity.RESULT_OK, payload)
            finish()
            return
        }
        // At stage 2 the project already exists, so only the document upload resumes.
        if (stage == 2) {
            uploadDocuments()
            return
        }

        // The wallet sheet's amount callback starts the payment. A successful result in
        // onActivityResult then calls postData again with paymentMade set, which gets past this
        // check.
        if (session.isProfessional && !paymentMade) {
            BottomSheetWallet.newInstance(BottomSheetWallet.Action.MIYAMOTO_PROJECT, null, null, amountListener = {
                makeMiyamotoPayment()
            }).show(supportFragmentManager, "pin")

            return
        }
        // A checklist id marks the project as archived and later routes to the combined
        // checklist-and-payment batch instead of the wizard upload.
        val checklistID = if (data.has("checklist_id")) Utils.getCheckListID(data, "checklist_id") else null
        if (checklistID != null) data.put("is_archived", true)

        showProgress(getString(R.string.creating_project___))
        this.projectType = ProjectType.get(Utils.getString(data, "type"))

        // Availability is removed before posting so it is not sent with the project; requestBids
        // sends it later.
        if (data.has("availability")) {
            this.availabilityWindow = Utils.getJSONArray(data,"availability")
            data.remove("availability")
        }

        val request = object: IbuildJsonObjectRequest(Request.Method.POST, AppConfig.PROJECTS_URL(), data, Response.Listener {
            Utils.LogI("PROJECT CREATION", "Response: ", it)
            // On an accepted response, "data" holds the new project id and "updates.project" holds
            // the project model that later steps read.
            if (AppConfig.isResponseGoodToProceed_Without_Message(it, this@ProjectCreationActivity)) {
                projectData = data
                projectId = ID.Project.wrap(Utils.getLong(it, "data"))
                projectToEdit = Projects_Model.fromJson(Utils.getJSONObject(Utils.getJSONObject(it, "updates"), "project"), session)
                try {
                    val mid = Utils.getLong(it, "data")
                    projectId = ID.Project.wrap(mid)

                    val updates = Utils.getJSONObject(it, "updates")
                    val mProject = Utils.getJSONObject(updates, "project")
                    projectToEdit = mProject.let { it1 -> Projects_Model.fromJson(it1, session) }
                    // Records the new project as the one being viewed, using the returned id and
                    // the submitted name.
                    session.projectBeingViewedID = projectId
                    session.projectBeingViewedNAME = Utils.getString(data, "name")

                    // For example, a REPAIR project sets this to true, so requestBids runs after
                    // the uploads. NEW is not in the list, so it ends in contractor hire or the
                    // success screen.
                    requestBidsDirectly = listOf(RENOVATION, REPAIR, INSTALLATION, CIVIL_WORKS, SMALL_PROJECT).contains(projectType)

                    // A missing id stops the flow with an error toast; otherwise the checklist id
                    // decides which branch runs next.
                    if (projectId != null) {
                        if (checklistID != null) attachChecklistAndPayment(checklistID)
                        else uploadWizardData(projectId)
                    } else {
                        dismissProgress()
                        Utils.toast(this@ProjectCreationActivity, getString(R.string.unable_to_create_project_try_again))
                    }
                } catch (t: Exception) {
                    Utils.LogE(TAG, "Error parsing project data: ${t.localizedMessage}")
                    dismissProgress()
                    Utils.toast(this@ProjectCreationActivity, getString(R.string.unable_to_create_project_try_again))
                }
            } else {
                dismissProgress()
                Utils.toast(this@ProjectCreationActivity, getString(R.string.unable_to_create_project_try_again))
            }
        }, Response.ErrorListener {
            dismissProgress()
            Utils.LogD("INTRO", "Error: ${it.message}")
            Utils.toast(this@ProjectCreationActivity, getString(R.string.unable_to_create_project_try_again))
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ProjectCreationActivity)
            }
        }
        // Timeout argument 0, with Volley's default retry count and backoff multiplier; every
        // request in this class uses the same policy.
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request, "re_login_social")
    }

    /**
     * PATCHes the checklist onto the current project and moves on to document upload if the
     * response is accepted. A rejected or failed response only shows a message, and the flow stops
     * there.
     */
    private fun attachCheckList(checklistID: ID.CheckList) {
        showProgress(getString(R.string.attaching_checklist__))
        val requestQuoteSendURL = "${AppConfig.MIYAMOTO()}/checklists/$checklistID/attachtoproject/$projectId"
        val request = object : IbuildJsonObjectRequest(Request.Method.PATCH, requestQuoteSendURL, Response.Listener {
            dismissProgress()
            Utils.LogI("PROJECT CHECKLIST", "Response: ", it)
            if (AppConfig.isResponseGoodToProceed_Without_Message(it, this@ProjectCreationActivity)) uploadDocuments()
            else Utils.toast(this@ProjectCreationActivity, getString(R.string.failed_to_attach_checklist))
        }, Response.ErrorListener {
            dismissProgress()
            Utils.LogD("INTRO", "Error: $it")
            Utils.toast(baseContext, AppConfig.getVolleyErrorMessageToDisplay(it))
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ProjectCreationActivity)
            }
        }
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request, "re_login_social")
    }

    /**
     * Sends two operations in one batched list request: first the checklist attachment, marked
     * stop_on_error, then the payment-completion record, which does not stop on error.
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Throws(JSONException::class)
    private fun attachChecklistAndPayment(checklistID: ID.CheckList) {
        val specs = buildList {
            //
            //  POST PAYPAL DETAILS
            //
            val sWallet = session.currentPersonalWallet
            // The payment record links the project, the personal wallet and the payment id. When
            // no confirmation was stored, org.json's put with a null value leaves orderID out.
            val tranCxnsHere = JSONObject()
            tranCxnsHere.put("miyamoto_project_id", projectId.toString())
            tranCxnsHere.put("wallet_id", sWallet.id.toString())
            tranCxnsHere.put("orderID", paymentConfirmation?.proofOfPayment?.paymentId)

            val paypalBody = Utils.toJsonObject(
                    "method", "POST",
                    "url", "${AppConfig.PAYPAL()}/transactioncomplete",
                    "body", tranCxnsHere, "stop_on_error", false
            )

            val checkListBody = Utils.toJsonObject(
                    "method", "PATCH",
                    "url", "${AppConfig.MIYAMOTO()}/checklists/$checklistID/attachtoproject/$projectId",
                    "body", JSONObject(), "stop_on_error", true
            )
            // the checklist is attached before the payment is completed
            add(checkListBody)
            add(paypalBody)
        }
        // The specs are spread into the batch-body builder in the order they were added.
        val arrayRequestBody = Utils.makeSimpleListQueryBody(session, *specs.toTypedArray())

        showProgress(getString(R.string.attaching_checklist__))
        val listener = object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                Utils.LogI(TAG, "Response: ", jObj)
                dismissProgress()

                try {
                    // Only a response that carries a data array continues. Without one, nothing is
                    // shown, and progress has already been dismissed.
                    if (jObj.optJSONArray("data") != null) {
                        if (AppConfig.isResponseGoodToProceed_Without_Message(jObj, this@ProjectCreationActivity)) uploadDocuments()
                        else Utils.getString(jObj, "message")?.let { message -> Utils.toast(this@ProjectCreationActivity, message) }
                    }

                } catch (t: Exception) {
                    // Exceptions are handed to ExceptionHandler together with the specs and the
                    // response, unless Utils.unattached reports them.
                    if (!Utils.unattached(t)) ExceptionHandler.handleAndContinue(t, this, this, specs, jObj)
                }
            }
        }

        val request = Utils.makeSimpleListQuery(session, this, listener, arrayRequestBody)
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * The amount is whatever AppConfig returns for the project-creation charge on a zero USD base;
     * the project name from the form data becomes the payment description.
     */
    private fun makeMiyamotoPayment() {
        val desc = Utils.getString(jsonData, "name")
        val amount = AppConfig.getAmountPlusApplicableTransactionCharge(TransactionType.MIYAMOTO_PROJECT_CREATION,
                CurrencyQuantity(Utils.BD_ZERO, Currency.find("USD")), Utils.MC_LIABILITIES)

        val payment = PayPalPayment(amount.quantity, amount.currency.id, desc, PayPalPayment.PAYMENT_INTENT_SALE)
        val intent = Intent(this, PaymentActivity::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config)
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment)
        startActivityForResult(intent, paypalRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == paypalRequest) {
            when (resultCode) {
                // On success, the confirmation is kept for the checklist batch, paymentMade is set
                // to true so postData passes the payment gate, and postData is called again to
                // create the project.
                Activity.RESULT_OK -> {
                    paymentConfirmation = data?.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                    paymentMade = true

                    Utils.toast(this, R.string.mpesa_status_success)
                    Utils.toast(this, R.string.creating_project___)
                    postData()
                    Utils.LogE(TAG, data)
                }

                // Cancelled and invalid-extras results are only logged. paymentMade stays false,
                // so the next submit opens the wallet sheet again.
                Activity.RESULT_CANCELED -> Utils.LogE(TAG, data)
                PaymentActivity.RESULT_EXTRAS_INVALID -> Utils.LogE(TAG, data)
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    @Throws(JSONException::class)
    private fun uploadWizardData(projectID: ID.Project?) {
        // With no selected wizard answers there is nothing to send, so the flow goes straight to
        // documents.
        if (session.repairSelectedQuestions.isNullOrEmpty()) {
            uploadDocuments()
            return
        }
        // Builds one POST spec per selected answer, each marked stop_on_error and carrying the
        // project type's wizard key and id. For example, three answers give three entries in a
        // single batch.
        val specs = buildList {
            for (model in session.repairSelectedQuestions) {
                val tranCxnsHere = JSONObject()
                tranCxnsHere.put("wizard_name", projectType.getWizardKey())
                tranCxnsHere.put("wizard_id", projectType.getWizardId())
                tranCxnsHere.put("project_id", projectID)
                tranCxnsHere.put("wizard_option_id", model.id)
                tranCxnsHere.put("sub_category_selection", model.second_sub_category_id)
                tranCxnsHere.put("notes", model.notes)

                val bodyHere = Utils.toJsonObject(
                        "method", "POST",
                        "url", AppConfig.SEND_WIZARDS__URL(),
                        "body", tranCxnsHere,
                        "stop_on_error", true
                )
                add(bodyHere)
            }
        }
        val arrayRequestBody = Utils.makeSimpleListQueryBody(session, *specs.toTypedArray())

        showProgress(getString(R.string.uploading___))
        val listener = object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                Utils.LogI(TAG, "Response: ", jObj)
                dismissProgress()

                try {
                    // As in the checklist batch, only a response with a data array continues to
                    // document upload; a rejected response toasts its message.
                    if (jObj.optJSONArray("data") != null) {
                        if (AppConfig.isResponseGoodToProceed_Without_Message(jObj, this@ProjectCreationActivity)) uploadDocuments()
                        else Utils.getString(jObj, "message")?.let { message -> Utils.toast(this@ProjectCreationActivity, message) }
                    }

                } catch (t: Exception) {
                    if (!Utils.unattached(t)) ExceptionHandler.handleAndContinue(t, this, this, specs, jObj)
                }
            }
        }

        val request = Utils.makeSimpleListQuery(session, this, listener, arrayRequestBody)
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request)
    }


    /**
     * Posts a quotation request for the new project, using the name, description, services and
     * sections from the form data and the availability removed earlier.
     */
    private fun requestBids() {
        showProgress("${getString(R.string.submitting_request___)}...")
        val apiCallURL = AppConfig.QUOTATION_REQUESTS()

        val msgSendBody = JSONObject()
        msgSendBody.put("project_id", projectId)
        msgSendBody.put("title", Utils.getString(jsonData, "name"))
        msgSendBody.put("note", Utils.getString(jsonData, "description"))
        msgSendBody.put("services", Utils.getJSONArray(jsonData, "services"))
        msgSendBody.put("sections", Utils.getJSONArray(jsonData, "sections"))
        // When availabilityWindow is null, org.json's put leaves the key out.
        msgSendBody.put("availability", availabilityWindow)

        val targets = JSONObject()
        val roles = JSONArray()
        // The targets object carries a single role id, taken from selectedTargetRoleId.
        roles.put(selectedTargetRoleId)
        targets.put("roles", roles)
        msgSendBody.put("targets", targets)

        //PROCESSING QUOTATION REQUEST
        val requestQuoteSendReq = object : IbuildJsonObjectRequest(Request.Method.POST, apiCallURL, msgSendBody, Response.Listener {
            dismissProgress()
            Utils.LogI(TAG, "Response: ", it)
            // An accepted response leads to contractor hire or the success screen. A rejected or
            // failed response still shows the success screen, but with requestBidsDirectly cleared
            // so its text and next screen match a plainly created project.
            if (AppConfig.isResponseGoodToProceed_Without_Message(it, this@ProjectCreationActivity))
                if (isContractorHire) hireContractor()
                else showSuccess()
            else {
                dismissProgress()
                Utils.toast(this@ProjectCreationActivity, getString(R.string.error_requesting_quotes), Toast.LENGTH_LONG)
                requestBidsDirectly = false
                showSuccess()
            }
        }, Response.ErrorListener {
            dismissProgress()
            Utils.LogD(TAG, "Error: ${it.message}")
            Utils.toast(this@ProjectCreationActivity, getString(R.string.error_requesting_quotes), Toast.LENGTH_LONG)
            requestBidsDirectly = false
            showSuccess()
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ProjectCreationActivity)
            }
        }
        requestQuoteSendReq.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(requestQuoteSendReq, "submit_quote")
    }

    /**
     * Builds the result returned to the caller: service and section ids from the created project
     * model, plus the name and expected dates from the submitted data. The project type goes in a
     * separate extra.
     */
    private fun hireContractor() {
        val intentData = JSONObject()

        // Services and sections are included only when the project model has some, so the caller
        // may receive neither key.
        if (projectToEdit?.services?.isNotEmpty()!!) {
            val services = JSONArray()
            projectToEdit?.services?.map { it.id }?.let { requested ->
                for (service in requested) services.put(service.`val`())
            }

            intentData.put("services", services)
        }
        if (projectToEdit?.sections?.isNotEmpty()!!) {
            val sections = JSONArray()
            projectToEdit?.sections?.map { it.id }?.let { completed ->
                for (section in completed) sections.put(section.`val`())
            }
            intentData.put("sections", sections)
        }

        intentData.put("title", Utils.getString(projectData, "name"))
        intentData.put("project_id", projectId?.`val`())
        intentData.put("expected_start_date",Utils.getString(projectData, "expected_start_date"))
        intentData.put("expected_end_date", Utils.getString(projectData, "expected_end_date"))

        dismissProgress()
        val payload = Intent()
        payload.putExtra(ExtrasTag.project.name, intentData.toString())
        payload.putExtra(ExtrasTag.item_type.name, projectToEdit?.projectType)
        setResult(Activity.RESULT_OK, payload)
        finish()
    }

    /**
     * Replaces the list instead of appending to it; null leaves it empty.
     */
    override fun addDocuments(docs: List<Document>?) {
        documents.clear()
        docs?.let { documents.addAll(it) }
    }

    /**
     * Index of the next document to upload. It is advanced only in UploadFile.onPostExecute and
     * never reset, so a resumed upload continues from where it stopped.
     */
    private var uploadedDocs = 0
    /**
     * Sets stage 2 first, so a later submit comes back here. With no documents, or all of them
     * already uploaded, the flow ends without calling updateProjectDocs; otherwise the next
     * pending upload starts and UploadFile continues the chain.
     */
    private fun uploadDocuments() {
        stage = 2
        when {
            documents.isNullOrEmpty() || uploadedDocs >= documents.size -> {
                Utils.toast(this, getString(R.string.project_created))

                // requestBidsDirectly takes precedence over isContractorHire; the success screen
                // is the fallback when neither applies.
                when {
                    requestBidsDirectly -> requestBids()
                    isContractorHire -> hireContractor()
                    else -> showSuccess()
                }
            }

            else -> {
                val mDocument = documents[uploadedDocs]
                UploadFile().execute(mDocument.localFilePath)
            }
        }
    }

    @Throws(JSONException::class)
    private fun updateProjectDocs() {
        // Keys are list positions written as strings and values are document ids. Documents that
        // got no id are skipped: for example, three documents where the second upload failed give
        // keys "0" and "2".
        val data = JSONObject()
        documents.withIndex().forEach { (i, doc) ->
            if (doc.id != null) data.put(i.toString(), doc.id.toString())
        }

        val updateProjectDocsURL = "${AppConfig.PROJECTS_URL()}/$projectId/documents"
        showProgress(getString(R.string.updating_project_with_docs))
        val jSonReq = object : IbuildJsonObjectRequest(Request.Method.POST, updateProjectDocsURL, data, Response.Listener { jObj: JSONObject? ->
            dismissProgress()
            var statusCode : Int? = null
            try {
                statusCode = Utils.getStatusCode(jObj)
                // Only status 200 or 201 continues to the final step; any other code toasts the
                // server message and stops.
                if (statusCode.toInt() == 200 || statusCode.toInt() == 201) {
                    Utils.toast(this@ProjectCreationActivity, jObj!!.getString("status_message"))
                    when {
                        requestBidsDirectly -> requestBids()
                        isContractorHire -> hireContractor()
                        else -> showSuccess()
                    }
                } else {
                    Utils.toast(this@ProjectCreationActivity, jObj!!.getString("status_message"))
                }
            } catch (t: Exception) {
                // A parse error or missing status message goes to ExceptionHandler with the
                // request data, the URL, the response and the status code, if one was read.
                ExceptionHandler.handleAndContinue(t, AppController.getAppContext(), this@ProjectCreationActivity, data, updateProjectDocsURL, jObj, jObj, statusCode)
            }
        }, Response.ErrorListener {
            dismissProgress()
            Utils.toastException(this@ProjectCreationActivity, it)
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ProjectCreationActivity)
            }
        }
        jSonReq.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(jSonReq, "re_login_social")
    }

    override fun getAddedDocuments(): MutableList<Document> = documents

    /**
     * Chooses the next screen. Professionals go to the project details. Direct bid requests
     * restart the task in the dashboard's contractors tab. Everyone else opens the bid request
     * form for the new project.
     */
    override fun successAction() {
        super.successAction()

        when {
            session.isProfessional -> Utils.startActivity(this, Utils.Intent(this, ProjectDetailsActivity::class.java).putExtra(ExtrasTag.projectId.name, projectId?.`val`()))
            requestBidsDirectly -> Utils.startActivity(this, Utils.Intent(this, DashboardActivity::class.java).putExtra(ExtrasTag.direction.name, R.id.navigation_contractors).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            else -> {
                val requestQuoteIntent = Utils.Intent(this, RequestQuoteActivity::class.java)
                Utils.putIntentExtra(requestQuoteIntent, ExtrasTag.item_type, RequestQuoteActivity.Type.GENERAL)
                Utils.putIntentExtra(requestQuoteIntent, ExtrasTag.requestType, RequestQuoteActivity.RequestType.BID)
                Utils.putIntentExtra(requestQuoteIntent, ExtrasTag.projectId, projectId?.`val`().toString())
                Utils.startActivity(this, requestQuoteIntent)
            }
        }
    }

    /**
     * Ignores the arguments passed in and picks the message, prompt, button and icon from the user
     * type and requestBidsDirectly.
     */
    override fun showSuccess(message: String?, prompt: String?, button: String?, iconRes: Int?) {
        dismissProgress()

        val mmessage = when {
            requestBidsDirectly -> getString(R.string.bid_request_released)
            else -> getString(R.string.project_created)
        }

        val mprompt = when {
            session.isProfessional -> getString(R.string.project_created_success_miyamoto)
            requestBidsDirectly -> getString(R.string.browse_contractors_to_invite_to_submit_quote)
            else -> getString(R.string.project_created_invite_contractors)
        }

        val mbutton = when {
            session.isProfessional -> getString(R.string.view_project)
            requestBidsDirectly -> getString(R.string.browse_contractos)
            else -> getString(R.string.request_bids)
        }

        super.showSuccess(mmessage, mprompt, mbutton, if (requestBidsDirectly) R.drawable.ic_check else R.drawable.ic_project_success)
    }

    /**
     * Uploads one document path on a background thread, then, back on the main thread, records the
     * returned id and starts the next upload. Chaining from onPostExecute means only one upload is
     * in flight at a time.
     */
    inner class UploadFile : AsyncTask<String, Void, Pair<String?, String?>>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // Reads the same index the caller used, because uploadedDocs is not advanced until
            // onPostExecute.
            val doc = documents[uploadedDocs]
            showProgress(getString(R.string.uploading_args,  doc.name))
        }

        override fun doInBackground(vararg params: String?) : Pair<String?, String?>? {
            // A null path returns a null result, which onPostExecute skips entirely, including the
            // increment and the next upload.
            if (params[0] != null) {
                val fileOwnerUrl = AppConfig.FILE_UPLOADS_URL() + "document&category=project_document"
                val filePath = params[0]
                return Pair(filePath, Utils.uploadVideo(session, fileOwnerUrl, true, filePath))
            }
            return null
        }

        override fun onPostExecute(result: Pair<String?, String?>?) {
            super.onPostExecute(result)
            result?.let {
                val (filepath, jSonResponse) = it
                // A response that is not valid JSON is skipped silently, and that document keeps a
                // null id.
                if (Utils.isValidJSON(jSonResponse)) {
                    val jMsgObj = JSONObject(jSonResponse)
                    val msg = jMsgObj.optString("status_message")
                    try {
                        // The first element of "data" is the new document id. It is applied to
                        // every entry with the same local path, so duplicate paths share one id.
                        val uploadedDocumentId: Long = jMsgObj.getJSONArray("data").getLong(0)
                        val numItems = documents.count()
                        for (idx in 0 until numItems) {
                            if (documents[idx].localFilePath == filepath) documents[idx].id = uploadedDocumentId.let { it1 -> ID.Document.wrap(it1) }
                        }

                    } catch (e: Exception) { Utils.ignoreException(e, jMsgObj) }
                    Utils.toast(this@ProjectCreationActivity, msg)

                }

                // The index advances whether or not an id was found. After the last document,
                // updateProjectDocs posts the collected ids.
                uploadedDocs++
                when {
                    uploadedDocs >= documents.size -> updateProjectDocs()

                    else -> {
                        val mDocument = documents[uploadedDocs]
                        UploadFile().execute(mDocument.localFilePath)
                    }
                }
            }
        }
    }

    /**
     * Stops the payment service only for professionals, matching the start in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (session.isProfessional) stopService(Intent(this, PayPalService::class.java))
    }

}
