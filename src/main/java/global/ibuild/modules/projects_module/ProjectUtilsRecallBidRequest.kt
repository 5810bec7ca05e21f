/*
 * A Volley JSON request for recalling a bid. The method, URL, body and listeners pass straight to
 * IbuildJsonObjectRequest. The only behaviour it adds is sending the user headers that AppConfig
 * builds from the session and activity.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class ProjectUtilsRecallBidRequest(
    private val session: SessionManager,
    private val context: Activity,
    private val url: String,
    private val params: Map<String, String?>,
    private val hideProgress: () -> Unit,
    private val after: (() -> Unit)?,
    method: Int,
    requestUrl: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, requestUrl, jsonRequest, listener, errorListener) {
    /**
     * Volley asks for headers when it sends the request, so they reflect the session at that
     * moment rather than at construction.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
