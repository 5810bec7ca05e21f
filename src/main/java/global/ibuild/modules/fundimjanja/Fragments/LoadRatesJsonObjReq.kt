/*
 * Authenticated Volley JSON request for rates: the base IbuildJsonObjectRequest receives method,
 * url1, jsonRequest and both listeners, and getHeaders builds the user headers from the session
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
 * The first five parameters are kept as properties, and the rest go straight to the base request.
 */
@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate", "unused")
class LoadRatesJsonObjReq(
        private val self: QuotesFragment,
        private val session: SessionManager, private val url: String, private val jo: JSONObject,
        private val fromTask: Boolean,
        method: Int, url1: String?, jsonRequest: JSONObject?,
        listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Volley reads headers when it sends the request, so myActivity() must still return an
        // Activity then, or the cast throws.
        return AppConfig.getHeadersForJsonUSER(session, self.myActivity() as Activity)
    }


}
