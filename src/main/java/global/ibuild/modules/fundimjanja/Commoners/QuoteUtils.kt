/*
 * Sends quotation requests to the supplier module through the shared Volley queue. One call saves
 * a quotation, creating or updating it, and the other fetches quotations for the logged-in user.
 * Both read the session when they are called and show progress before queueing. They pass a
 * response that passes AppConfig's check to onResult and otherwise toast the server's message.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.app.Activity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import okhttp3.HttpUrl

import org.json.JSONObject

object QuoteUtils {

    private val TAG: String = QuoteUtils::class.java.simpleName

    /**
     * The verb and URL come from quote.id. A quote with id 42 goes as PATCH to
     * SUPPLIER_MODULE()/quotation/42, and one with a null id goes as POST to
     * SUPPLIER_MODULE()/quotation. In both cases the body comes from toUploadJson.
     */
    fun postUpdateQuotation(context: Activity, quote: Quotation, onResult: (response: JSONObject) -> Unit,
                            showProgress: (String?) -> Unit, dismissProgress: () -> Unit) {
        val session = SessionManager.session()
        // New quotations are POSTed, existing ones are PATCHed
        var method = Request.Method.POST
        var URL = AppConfig.SUPPLIER_MODULE() + "/quotation"
        if (quote.id != null) {
            URL += "/${quote.id}"
            method = Request.Method.PATCH
        }

        val params: JSONObject = quote.toUploadJson()
        showProgress(context.getString(R.string.please_wait))
        // Progress is dismissed before the response is checked, so it closes whether onResult runs
        // or a toast is shown; the error listener dismisses it too, after toasting the Volley
        // error.
        val postRequest = object : IbuildJsonObjectRequest(method, URL, params, Response.Listener { response ->
            dismissProgress()

            Utils.LogI("RESPONSE", "Response: ", response)
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                onResult(response)
            } else {
                Utils.toast(context, Utils.getMessage(response))
            }

        }, Response.ErrorListener { error ->
            Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
            dismissProgress()
        }) {
            // Headers are built from the session object captured when the method started.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, context)
            }
        }

        // Allows at most one retry with a backoff multiplier of 1.0, so the timeout is not
        // increased between attempts.
        postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(postRequest)
    }

    /**
     * Builds a GET URL for the current user's quotes, /quotation/{uuid}/userquotes, and narrows it
     * with whichever optional arguments are given; with none of them it asks for up to 100 shallow
     * quotes.
     */
    fun loadQuotes(context: Activity, onResult: (response: JSONObject) -> Unit,
                   showProgress: (String?) -> Unit, dismissProgress: () -> Unit,
                   state: QuotationState? = null, quote_id: ID.SupplierQuotation? = null,
                   developmentId: String? = null, filters: JSONObject? = null) {

        val session = SessionManager.session()
        val user = session.user
        val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn

        val endPoint = "/quotation/${user.uuid}/userquotes"
        val httpBuilder = HttpUrl.parse(AppConfig.SUPPLIER_MODULE() + endPoint)!!.newBuilder()

        // The selected columns are sent as one JSON array string in the column_set parameter.
        val columnSet = Utils.ja(
                "supplier_module_quotation.*",
                "customer.phone_no as customer_phone",
                "supplier.phone_no as supplier_phone",
                "supplier_module_hardware.name as hardware_name",
                "supplier_module_hardware.user_id as hardware_uid",
                "customer.phone_no as customer_phone",
                "customer.first_name as customer_first_name",
                "customer.last_name as customer_last_name",
                "target_wallet_id")

        httpBuilder?.addQueryParameter("column_set", columnSet.toString())

        developmentId?.let {
            httpBuilder?.addQueryParameter("development_id", developmentId)
        }

        // The supplier.uuid filter is added only when a state is given and the logged-in user type
        // is supplier; other user types filter by state alone.
        if (state != null) {
            httpBuilder?.addQueryParameter("supplier_module_quotation.state", state.toKey())
            if (userTypeCurrentlyLoggedIn == AppConfig.supplier) {
                httpBuilder?.addQueryParameter("supplier.uuid", user.uuid.toString())
            }
        }

        // A quote_id selects that single quotation without limit or shallow; without it the list
        // is capped at 100 rows and shallow is set.
        if (quote_id != null) {
            httpBuilder?.addQueryParameter("supplier_module_quotation.id", quote_id.toString())
        } else {
            httpBuilder?.addQueryParameter("limit", "100")
            httpBuilder?.addQueryParameter("shallow", "true")
        }

            // Filters are applied to the finished URL string, after every query parameter above
            // has been added.
            val filteredURLToUseForAPICall = FilterUtils.applyFilters(
                    httpBuilder.build().toString(),
                    filters)
        Utils.LogE(TAG, "Orders URL: $filteredURLToUseForAPICall")

        showProgress(context.getString(R.string.please_wait))
        val getJsonRequest = object : IbuildJsonObjectRequest(
                Request.Method.GET,
                filteredURLToUseForAPICall,
                true,
                null,
                false,
                1,
                Response.Listener { response ->
                    Utils.LogI("RESPONSE", "Response: ", response)

                    if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                        onResult(response)
                    }else{
                        Utils.toast(context, Utils.getMessage(response))
                    }
                    // Progress is dismissed after either branch; the error listener below only
                    // dismisses it and shows no message.
                    dismissProgress()
                },
                Response.ErrorListener { dismissProgress() }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, context)
            }
        }

        getJsonRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(getJsonRequest)
    }

}
