/*
 * Authenticated Volley JSON request for a payment: the base request gets method, url1, jsonRequest
 * and the two Volley listeners, and getHeaders builds user headers from the session and the
 * fragment's activity. The dismissProgress, onSuccess, onFailure and amount values are stored as
 * properties alongside them.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity

import com.android.volley.AuthFailureError
import com.android.volley.Response

import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate", "unused")
class PayForJsonObjReq(
        private val self: QuotesFragment,
        private val session: SessionManager, private val url: String, private val jo: JSONObject,
        private val dismissProgress: () -> Unit,
        private val onSuccess: (result: Any?) -> Unit?,
        private val amount: CurrencyQuantity,
        private val onFailure: (result: Any?) -> Unit?,
        method: Int, url1: String?, jsonRequest: JSONObject?,
        listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Runs when Volley sends the request, so myActivity() must then return an Activity, or the
        // cast throws.
        return AppConfig.getHeadersForJsonUSER(session, self.myActivity() as Activity)
    }


}
