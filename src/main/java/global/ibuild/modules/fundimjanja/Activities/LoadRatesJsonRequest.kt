/*
 * Volley JSON-object request whose only customization is its headers, replaced by AppConfig's user
 * JSON headers built from the session and activity. Method, URL, body and listeners come from the
 * superclass arguments; the url, body and fromTask fields are not read here.
 */
package global.ibuild.modules.fundimjanja.Activities

import com.android.volley.AuthFailureError
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

/**
 * A request for retrieving a {@link JSONObject} response body at a given URL, sent with the
 * user's JSON headers.
 */
class LoadRatesJsonRequest(
    private val activity: QuoteActivity,
    private val session: SessionManager,
    private val url: String,
    private val body: JSONObject,
    private val fromTask: Boolean, method: Int, url1: String, body1: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) :
    IbuildJsonObjectRequest(method, url1, body1, listener, errorListener) {
    /**
     * Volley calls this while preparing the request, and the AuthFailureError declaration matches
     * the overridden signature.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {

        val headers: MutableMap<String, String> = AppConfig.getHeadersForJsonUSER(session, activity)

        return headers
    }

}
