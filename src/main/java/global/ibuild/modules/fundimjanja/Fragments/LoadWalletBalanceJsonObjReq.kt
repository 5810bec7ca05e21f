/*
 * Authenticated Volley JSON request for the wallet balance: method, url1, jsonRequest and the
 * listeners go to IbuildJsonObjectRequest, and getHeaders adds user headers built from the session
 * and the fragment's activity.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity

import com.android.volley.AuthFailureError
import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

/**
 * self and session feed getHeaders, and the trailing five parameters configure the base request.
 */
@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate", "unused")
class LoadWalletBalanceJsonObjReq(
        private val self: QuotesFragment,
        private val session: SessionManager, private val url: String, private val jo: JSONObject,
        private val onSuccess: (result: Any?) -> Unit?,
        method: Int, url1: String?, jsonRequest: JSONObject?,
        listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // This runs at send time, so myActivity() must return an Activity then, or the cast
        // throws.
        return AppConfig.getHeadersForJsonUSER(session, self.myActivity() as Activity)
    }


}
