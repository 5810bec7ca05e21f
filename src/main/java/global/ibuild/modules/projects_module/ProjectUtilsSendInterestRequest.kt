/*
 * Volley JSON request for sending an expression of interest. Unlike the milestone and recall
 * requests, it passes no JSON body to the base constructor. Its own behaviour is returning the
 * user headers that AppConfig builds for the session and activity.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class ProjectUtilsSendInterestRequest(
    private val projectUtils: ProjectUtils,
    private val session: SessionManager,
    private val context: Activity,
    private val url: String,
    private val onDismiss: () -> Unit,
    private val loadType: String?,
    private val onSuccess: () -> Unit,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, requestUrl, listener, errorListener) {
    /**
     * Looked up by Volley at send time, so a session change before dispatch is reflected.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
