/*
 * Handles the server's reply to a loan-approval request for the quote shown in a QuoteActivity. On
 * an accepted reply it copies the activity's quote with the current date, the inbox quote type and
 * a wallet-based state, then posts that update through QuoteUtils with a
 * LoanApprovalSuccessCallback. On a rejected reply it toasts the server's message.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.util.Log

import com.android.volley.Response

import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter
import global.ibuild.modules.fundimjanja.Commoners.QuoteUtils
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig

import java.util.Date

import org.json.JSONObject

class LoanApprovalResponseListener<T>(
	private val activity: QuoteActivity,
	private val wallet: WalletModel,
	private val amount: CurrencyQuantity,
	private val url: String,
	private val body: JSONObject

) : Response.Listener<JSONObject> {

	override fun onResponse(response: JSONObject) {
		// The spinner from the loan request is cleared before either branch, and the update post
		// below can show it again with its own message.
		activity.hideProgress()
		Log.e("", "Login Response: " + response)

		if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
				response, activity)) {

			// A downpayment wallet marks the quote as paid; any other wallet sends it to loan review
			val isDownPayment = wallet.type == WalletType.DOWNPAYMENT_FOR_LOAN_TYPE_A
			var newQuotation: Quotation? = null

			if (isDownPayment) {
				// The activity must already hold a quote, since a null one throws here.
				newQuotation = activity.quote!!.copy(
					date = Date(System.currentTimeMillis()),
					type = InboxAdapter.TYPE_QUOTE,
					state = QuotationState.STATUS_PAID)
				
			} else {
				newQuotation = activity.quote!!.copy(
					date = Date(System.currentTimeMillis()),
					type = InboxAdapter.TYPE_QUOTE,
					state = QuotationState.STATUS_PENDING_LOAN_REVIEW)

			}


			// The amount is not sent here; it only reaches the success callback.
			QuoteUtils.postUpdateQuotation(
				activity,
				newQuotation,
				LoanApprovalSuccessCallback(activity, newQuotation, isDownPayment, amount),
				{ message -> activity.showProgress(message) },
				{ activity.hideProgress() })


		} else {
			Utils.doNothing(response, url, body)

			// message sent back by the server
			val message = Utils.getString(response, "message")

			Utils.toast(activity, message)
		}
	}
}
