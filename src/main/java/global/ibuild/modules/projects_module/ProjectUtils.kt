/*
 * Builds and sends the server requests behind project, bid-request, expression-of-interest and
 * milestone actions, turns milestone statuses into display text, shows confirmation dialogs and
 * opens project media. Most network helpers follow the same path. They show progress through the
 * caller's callback and build a URL from an AppConfig base. They then create a request object
 * paired with a response listener and an error listener, each given the hide-progress callback and
 * the optional after callback. Finally they set a retry policy and add the request to the
 * AppController queue. SessionManager.session() supplies the logged-in user's token, role, country
 * and ids. approveMilestoneWithPrompt must run first where a charge breakdown is wanted, because
 * it only calls approveMilestone once the user confirms.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.AvailabilityTime
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExpressionOfInterestStatus
import global.ibuild.libraries.enums.MilestoneStatus
import global.ibuild.libraries.enums.MilestoneStatus.APPROVED
import global.ibuild.libraries.enums.MilestoneStatus.CLOSED
import global.ibuild.libraries.enums.MilestoneStatus.COMPLETED
import global.ibuild.libraries.enums.MilestoneStatus.ONGOING
import global.ibuild.libraries.enums.MilestoneStatus.PENDING
import global.ibuild.libraries.enums.MilestoneStatus.PENDING_REVIEW
import global.ibuild.libraries.enums.MilestoneStatus.REJECTED
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.main_files.custom_views.alert
import global.ibuild.modules.projects_module.fragments.project_details.ProjectGeneralDialog
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.projects_module.models.PersonalMedia
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppConfig.BUSINESSES_URL
import global.ibuild.modules.support_modules.helpers.AppConfig.FUNDER_URL
import global.ibuild.modules.support_modules.helpers.AppConfig.MILESTONES_URL
import global.ibuild.modules.support_modules.helpers.AppConfig.PROJECTS_URL
import global.ibuild.modules.support_modules.helpers.AppConfig.QUOTATION_REQUESTS
import global.ibuild.modules.support_modules.helpers.AppConfig.UPDATE_EXPRESSION_INTEREST_URL
import global.ibuild.modules.support_modules.helpers.AppConfig.customer
import global.ibuild.modules.support_modules.helpers.AppConfig.developer
import global.ibuild.modules.support_modules.helpers.AppConfig.developer_administrator
import global.ibuild.modules.support_modules.helpers.AppConfig.developer_staff
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.util.HashMap
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every helper reads the session or its arguments fresh on each call, so
 * nothing is shared between calls except the Volley queue.
 */
object ProjectUtils
{
  // Fetches the business's availability for one quotation request and hands the result to onResult
  // through ProjectUtilsLoadAvailabilityResponseListener; dismissProgress is passed to the request
  // and to both listeners so the spinner can be closed on success or error.
  fun loadAvailability(context: Activity, business_id: ID.Business?, quote_request_id: ID.QuotationRequest?, onResult: (availability_map : Map<String, List<AvailabilityTime>>) -> Unit, showProgress: (String) -> Unit, dismissProgress: () -> Unit)
  {
    // Returns before showProgress when either id is null, so neither onResult nor dismissProgress
    // is ever called in that case.
    if (business_id == null || quote_request_id == null)
      return

    val session_manager = SessionManager.session()

    // Both ids are sent as query parameters using their string form.
    val url = "${BUSINESSES_URL()}/availability?business_id=$business_id&quote_request_id=$quote_request_id"
    showProgress(context.getString(R.string.please_wait))
    AppController.getInstance().addToRequestQueue(
      LoadAvailabilityRequest(session_manager, context, Request.Method.GET, url, dismissProgress, onResult, Request.Method.GET, url, JSONObject(),
        ProjectUtilsLoadAvailabilityResponseListener(dismissProgress, context, onResult),
        ProjectUtilsLoadAvailabilityErrorListener(dismissProgress)
      ).apply {
        // A 0 ms initial timeout with Volley's default retry count and backoff multiplier; every
        // request in this object uses the same policy.
        retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
      }
    )
  }

  // Gives the current state of a milestone as seen by the viewer. PENDING depends on the role: a
  // customer reads that it waits for their approval, anyone else that it waits for the customer.
  // CLOSED and any status not listed fall through to status.localize.
  fun describeMilestoneStatus(status: MilestoneStatus, userType: UserRoleModel?, context: Context): String
  {
    return when (status)
    {
      PENDING -> if (userType == customer) context.getString(R.string.pending_your_approval) else context.getString(R.string.pending_customer_approval)
      PENDING_REVIEW -> context.getString(R.string.pending_loan_review)
      COMPLETED -> context.getString(R.string.completed__pending_validation)
      ONGOING -> context.getString(R.string.ongoing__pending_completion)
      APPROVED -> context.getString(R.string.approved_1)
      REJECTED -> context.getString(R.string.rejected)
      else -> status.localize(context)
    }
  }
  // Describes a status as an event in the milestone's history, so the same status gets a different
  // string here than in describeMilestoneStatus. For example, COMPLETED reads as certified by the
  // contractor rather than pending validation.
  fun describeMilestoneEvent(status: MilestoneStatus, context: Context, country: ClientCountry?): String
  {
    return when (status)
    {
      PENDING -> context.getString(R.string.created_by_contractor)
      PENDING_REVIEW -> context.getString(R.string.request_to_lender)
      COMPLETED -> context.getString(R.string.certified_by_contractor)
      ONGOING -> context.getString(R.string.beginning_of_work)
      // In a monopoly-funder country the lender approves; with a null country, or any other
      // country, the customer gets the credit.
      APPROVED -> if (country != null && country.isMonopolyFunder()) context.getString(R.string.approved_by_lender) else context.getString(R.string.approved_by_customer)
      REJECTED -> context.getString(R.string.rejected)
      CLOSED -> context.getString(R.string.validated_by_customer)
      else -> status.localize(context)
    }
  }

  // Sends a DELETE for the project by id. The response listener also receives the session and the
  // project, and after runs only from the listener side, not here.
  fun deleteProject(project: Projects_Model, context: Activity, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                    after: (()->Unit)? = null)
  {
    val session_manager = SessionManager.session()
    showProgress(context.getString(R.string.deleting_project___))
    val url = PROJECTS_URL() + "/" + project.projectId
    AppController.getInstance().addToRequestQueue(
            DeleteProjectRequest(session_manager, context, url, hideProgress, project, after ,Request.Method.DELETE, url, JSONObject(),
                    DeleteProjectResponseListener(hideProgress, context, session_manager, project, after),
                    DeleteProjectErrorListener(hideProgress, context)).apply {
              retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            },
            "re_login_social")
  }
  // Closes a quotation request by sending a PUT with body {"status":"closed"} to the request's
  // URL; the progress text is shown before the request is built.
  fun recallBidRequest(id: ID.QuotationRequest?, context: Activity, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                    after: (()->Unit)? = null)
  {
    val session_manager = SessionManager.session()
    showProgress(context.getString(R.string.recalling_bid_request___))
    // A LinkedHashMap keeps the keys in insertion order when turned into the JSON body.
    val params = LinkedHashMap<String, String>()
    params["status"] = "closed"
    val url = QUOTATION_REQUESTS() + "/" + id
    AppController.getInstance().addToRequestQueue(
            ProjectUtilsRecallBidRequest(session_manager, context, url, params, hideProgress, after, Request.Method.PUT, url, JSONObject(params),
                    ProjectUtilsRecallBidResponseListener(hideProgress, context, after),
                    ProjectUtilsRecallBidErrorListener(hideProgress, context)).apply {
              retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            },
            "re_login_social")
  }


  // Sends a PATCH that records the logged-in business's interest in a quotation request. The
  // business id comes from the passed session, not from SessionManager.session(). No progress is
  // shown here, so the caller must show it before calling; onDismiss closes it from either
  // listener. loadType and the URL are forwarded to the response listener.
  fun sendInterestRequest (context: Activity, session: SessionManager, requestId: ID.QuotationRequest?, loadType: String? = null, onSuccess: () -> Unit, onDismiss: () -> Unit)
  {
    val url = "${BUSINESSES_URL()}/expressinterest/${requestId}/?business_id=${session.businessLoggedInId}"
    AppController.getInstance().addToRequestQueue(
            ProjectUtilsSendInterestRequest(this,session, context, url, onDismiss, loadType, onSuccess, Request.Method.PATCH, url, ProjectUtilsSendInterestResponseListener(onDismiss, context, loadType, onSuccess, url),
                    ProjectUtilsSendInterestErrorListener(onDismiss, context)).apply {
              retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            },
            "re_login_social")
  }
  // Sends a PATCH that changes the status of an expression of interest for a business and a
  // quotation request. The three values travel in the JSON body rather than the URL; onDismiss and
  // onSuccess are handled by the listeners.
  fun updateExpressionRequest(context : Activity, status : ExpressionOfInterestStatus, requestId: ID.QuotationRequest?, business_id: ID.Business?, onSuccess: ()->Unit, onDismiss: ()->Unit)
  {
    val params = HashMap<String, String?>()
    params["project_quotation_request_id"] = requestId?.toString()
    params["business_id"] = business_id?.`val`().toString()
    // toKey gives the status value sent to the server, so the enum constant names need not match
    // the API.
    params["new_status"] = status.toKey()

    val url = UPDATE_EXPRESSION_INTEREST_URL()
    AppController.getInstance().addToRequestQueue(
      UpdateExpressionJsonRequest(context, url, params, onDismiss, onSuccess, Request.Method.PATCH, url, JSONObject(params),
        UpdateExpressionResponseListener<JSONObject>(onDismiss, context, onSuccess),
        UpdateExpressionErrorListener(onDismiss)).apply {
        retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
      },
      "re_login_social")
  }

  // Tells the user that a business was granted or refused access to plans. The message names the
  // business and the button reads success or done depending on accept; the alert has no title and
  // its button does nothing beyond closing.
  fun successEOI(accept : Boolean, context : Activity, businessName : String?)
  {
    val dialog_message = if (accept) context.getString(R.string.granted_access_to_plans, businessName) else context.getString(R.string.reject_access_to_plans, businessName)
    val close = if (accept) context.getString(R.string.success) else context.getString(R.string.done)
    alert(context, null, dialog_message, close, {})
  }
  // Overload used after a bid request succeeds: a titled alert with an okay button and an empty
  // action.
  fun successEOI(context : Context)
  {
    val title = context.getString(R.string.success)
    val message = context.getString(R.string.request_to_bid_successfully)
    alert(context, title, message, context.getString(R.string.okay), {})
  }



//   milestones
  fun deleteMilestone(milestone: Milestones_Model, context: Activity, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                      after: (()->Unit)? = null)
  {
    // Progress is shown before the session is read. The DELETE carries an empty JSON object as its
    // body, because params is never filled.
    showProgress(context.getString(R.string.deleting_milestone__))
    val session_manager = SessionManager.session()
    val params = HashMap<String, String>()
    val url = MILESTONES_URL() + "/" + milestone.milestoneId
    AppController.getInstance().addToRequestQueue(
      DeleteMilestoneRequest(session_manager, context, url, params, hideProgress, after, Request.Method.DELETE, url, JSONObject(params),
        DeleteMilestoneResponseListener(hideProgress, context, after),
        DeleteMilestoneErrorListener(hideProgress, context)).apply {
        retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
      },
      "re_login_social"
    )
  }
  // Moves the milestone to ongoing with a PUT of {"status":"ongoing"} to the milestone URL. The
  // milestone and the URL are also given to the response listener.
  fun startMilestone(milestone: Milestones_Model, context: Activity, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                     after: (()->Unit)? = null)
  {
    showProgress(context.getString(R.string.starting_milestone))
    val session_manager = SessionManager.session()
    val params = LinkedHashMap<String, String>()
    params["status"] = "ongoing"
    val url = MILESTONES_URL() + "/" + milestone.milestoneId
    AppController.getInstance().addToRequestQueue(
      ProjectUtilsStartMilestoneRequest(this, session_manager, context, url, params, hideProgress, after, milestone, Request.Method.PUT, url, JSONObject(params),
        ProjectUtilsStartMilestoneResponseListener(hideProgress, context, after, milestone, url),
        ProjectUtilsStartMilestoneErrorListener(hideProgress, context)).apply {
        retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
      },
      "re_login_social")
  }

  // Approves a milestone with a PUT to its approval sub-resource. The paying wallet goes in the
  // sender_wallet_id query parameter, while the body repeats the status as approved. Callers that
  // want the charge breakdown shown first go through approveMilestoneWithPrompt.
  fun approveMilestone(wallet_id : ID.Wallet, milestone: Milestones_Model, context: Activity, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                       after: (()->Unit)? = null)
  {
    showProgress(context.getString(R.string.approving_milestone__))
    val session_manager = SessionManager.session()
    val params = LinkedHashMap<String, String>()
    params["status"] = "approved"
    val url = MILESTONES_URL() + "/" + milestone.milestoneId + "/approval?sender_wallet_id=${wallet_id}"
    AppController.getInstance().addToRequestQueue(
      ApproveMilestoneRequest(this, session_manager, context, url, params, hideProgress, after, milestone, Request.Method.PUT, url, JSONObject(params),
        ApproveMilestoneResponseListener(hideProgress, context, after, milestone, url),
        ApproveMilestoneErrorListener(hideProgress, context)).apply {
        retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
      },
      "re_login_social")
  }

  // Rejects a milestone with a PUT to its rejection sub-resource, with {"status":"rejected"} as
  // the body.
  fun rejectMilestone(milestone: Milestones_Model, context: Activity, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                      after: (()->Unit)? = null)
  {
    showProgress(context.getString(R.string.rejecting_milestone__))
    val session_manager = SessionManager.session()
    val params = LinkedHashMap<String, String>()
    params["status"] = "rejected"
    val url = MILESTONES_URL() + "/" + milestone.milestoneId + "/rejection"
    AppController.getInstance().addToRequestQueue(
      ProjectUtilsRejectMilestoneRequest(this, session_manager, context, url, params, hideProgress, after, milestone, Request.Method.PUT, url, JSONObject(params),
        ProjectUtilsRejectMilestoneResponseListener(hideProgress, context, after, milestone, url),
        ProjectUtilsRejectMilestoneErrorListener(hideProgress, context)).apply {
        retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
      },
      "re_login_social")
  }

  // Posts a JSON array of funds withdrawal requests to the funder endpoint. It is the only helper
  // that builds its request inline instead of through a dedicated request class.
  fun approvePendingMilestoneRequests(context: Activity, body : JSONArray, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                                      after: (()->Unit)? = null)
  {
    val session_manager = SessionManager.session()

    val url = FUNDER_URL()+"/fundswithdrawalrequests"
    Utils.LogI("approvePendingMilestonesOrSupplyOrders", "Selected choices are: $body")
    showProgress(context.getString(R.string.loading____1))
    AppController.getInstance().addToRequestQueue(
      object : JsonObjectRequest(Request.Method.POST, url, null,
        ApprovePendingMilestonesResponseListener(hideProgress, context, after),
        ApprovePendingMilestonesErrorListener(hideProgress, context))
      {

        // Kotlin's toByteArray encodes in UTF-8, which matches the JSON content type declared
        // below.
        @Throws(AuthFailureError::class)
        override fun getBody() = body.toString().toByteArray()

        override fun getBodyContentType (): String = "application/json"

        @Throws(AuthFailureError::class)
        override fun getHeaders (): Map<String, String> = HashMap<String, String>().also {
          it["Authorization"] = "Bearer " + session_manager.userApiToken
          it["platform"] = AppConfig.APP_TYPE
          it["device"] = AppConfig.device()
          it["country"] = session_manager.userCountry.name
        }

      }.apply { retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) })
  }

  // Shows the amount to be held, the transaction charge and the total before approving. The amount
  // is labor plus material cost. The total comes from AppConfig for a completed-milestone payment,
  // and the charge is total minus amount. For example, labor 100 and material 50 give 150; a
  // returned total of 153 shows a charge of 3.
  fun approveMilestoneWithPrompt(milestone: Milestones_Model, wallet_id : ID.Wallet, context: Activity, showProgress: (String) -> Unit, hideProgress: () -> Unit,
                                 after: (()->Unit)? = null)
  {
    val remaining_amount = Utils.add(milestone.laborCostQuantity, milestone.materialCostQuantity)
    val title = context.getString(R.string.confirmation)
    val amount = remaining_amount.quantity
    val total_amount = AppConfig.getAmountPlusApplicableTransactionCharge(
      TransactionType.PAYMENT_FOR_COMPLETED_MILESTONE, remaining_amount, Utils.MC_LIABILITIES)
    val charge = Utils.subtract(total_amount, amount)
    val milestone_approval_dialog = Dialog(context)
    // Android requires window features to be requested before the content view is set, so this
    // order must stay.
    milestone_approval_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    milestone_approval_dialog.setContentView(R.layout.custom_dialog_transaction_final_check)

    val dialog_title = milestone_approval_dialog.findViewById<iBUILDTextView>(R.id.dialog_title)
    val amount_to_pay = milestone_approval_dialog.findViewById<iBUILDTextView>(R.id.amount_to_pay_text)
    val transaction_charge = milestone_approval_dialog.findViewById<iBUILDTextView>(R.id.transaction_charge_text)
    val total_amount_view = milestone_approval_dialog.findViewById<iBUILDTextView>(R.id.total_amount_text)
    dialog_title.text = title
    amount_to_pay.text = context.getString(R.string.amount_to_be_held_with_currency_arg, CurrencyQuantity.prettyString(remaining_amount))
    // The charge string is passed through Html.fromHtml so any markup in the formatted resource is
    // rendered.
    transaction_charge.text = Html.fromHtml(context.getString(R.string.transaction_charge_with_currency_arg, AppConfig.getCommisionsWithCurrencyAdded(charge)))
    total_amount_view.text = context.getString(R.string.total_amount_with_currency_arg, CurrencyQuantity.prettyString(total_amount))

    val final_view: iBUILDButton = milestone_approval_dialog.findViewById(R.id.submit_dialog)
    // The dialog is closed before the request starts; approveMilestone is reached only through
    // this button, while cancel just dismisses.
    final_view.setOnClickListener {
      milestone_approval_dialog.dismiss()
      approveMilestone(wallet_id, milestone, context, showProgress, hideProgress, after)
    }
    val cancel_view: iBUILDButton = milestone_approval_dialog.findViewById(R.id.cancel_dialog)
    cancel_view.setOnClickListener { milestone_approval_dialog.dismiss() }
    milestone_approval_dialog.show()
  }
  // Generic yes/cancel prompt. Cancel only cancels the dialog; the positive button dismisses it
  // first and then runs action.
  fun promptConfirmation(context : Context, title: String, message : String, actionText : String, action: () -> Unit)
  {
    AlertDialog.Builder(context)
      .setTitle(title)
      .setMessage(message)
      .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
      .setPositiveButton(actionText) { dialog, _ -> dialog.dismiss(); action() }
      .create()
      .show()
  }

  // Opens a media link only if the viewer may see it. A null medium does nothing, and an empty
  // link shows a toast. Customers, the creator and callers passing isGrantedAccess open it at
  // once; so do users in a monopoly-funder country, professionals and developer roles. Anyone else
  // needs an approved expression of interest on the project being viewed, or is shown a dialog
  // asking them to express interest.
  fun InitializeFileDownload(medium: PersonalMedia?, context: Context, isGrantedAccess: Boolean = false)
  {
    if (medium != null)
    {
      val session_manager = SessionManager.session()

      if (medium.mediaLink != "")
      {
        if (session_manager.userTypeCurrentlyLoggedIn === customer || medium.creator == session_manager.userId || isGrantedAccess)
        {
          try
          {
            viewFile(medium.mediaLink, context)
          }
          catch (exception: Exception)
          {
            // Any exception thrown while opening the file is passed to ExceptionHandler with the
            // medium, and the method returns normally.
            ExceptionHandler.handleAndContinue(exception, this, medium)
          }
        } else
        {
          if (session_manager.userCountry.isMonopolyFunder() || session_manager.isProfessional() || isDeveloper(session_manager))
            try {
              viewFile(medium.mediaLink, context)
            }
            catch (exception: Exception)
            {
              ExceptionHandler.handleAndContinue(exception, this, medium)
            }
          else
          {
            // everyone else needs an approved expression of interest
            Utils.LogE(">>", "Project status: ${session_manager.projectBeingViewedInterestStatus}")
            // Reads the interest status stored in the session for the project currently shown, so
            // it must have been set before this call.
            if (session_manager.projectBeingViewedInterestStatus == ExpressionOfInterestStatus.APPROVED)
            {
              try
              {
                viewFile(medium.mediaLink, context)
              }
              catch (exception: Exception)
              {
                ExceptionHandler.handleAndContinue(exception, this, medium)
              }
            }
            else
              ProjectGeneralDialog.newInstance(context.getString(R.string.request_express_interest)).show((context as FragmentActivity).supportFragmentManager, "restrict_user")
          }
        }

      } else
      {
        Utils.toast(context, context.getString(R.string.document_dropped))
      }
    }
  }

  // True for the developer, developer_staff and developer_administrator roles only.
  fun isDeveloper(session: SessionManager): Boolean
  {
    return session.userTypeCurrentlyLoggedIn == developer || session.userTypeCurrentlyLoggedIn == developer_staff || session.userTypeCurrentlyLoggedIn == developer_administrator
  }

  // Hands the link to whatever app handles ACTION_VIEW for that URI, through Utils helpers for
  // creating and starting the intent.
  fun viewFile(link: String?, context: Context)
  {
    val intent = Utils.Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(link) // shall be url to the file
    Utils.startActivity(context, intent)
  }
}
