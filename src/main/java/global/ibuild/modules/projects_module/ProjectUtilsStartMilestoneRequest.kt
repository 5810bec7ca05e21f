/*
 * Volley JSON request that starts a milestone. Its one override supplies the user headers
 * AppConfig derives from the session and activity. The milestone, parameters and callbacks are
 * stored as properties, and the HTTP method, URL, body and listeners are handed to
 * IbuildJsonObjectRequest.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class ProjectUtilsStartMilestoneRequest(
    private val projectUtils: ProjectUtils,
    private val session: SessionManager,
    private val context: Activity,
    private val url: String,
    private val postParam: Map<String, String?>,
    private val hideProgress: () -> Unit,
    private val after: (() -> Unit)?,
    private val milestone: Milestones_Model,
    method: Int,
    requestUrl: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, requestUrl, jsonRequest, listener, errorListener) {
    /**
     * Called by Volley when dispatching, so the session in effect at that point decides the
     * headers.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
