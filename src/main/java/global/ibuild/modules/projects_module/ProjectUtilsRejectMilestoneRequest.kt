/*
 * Volley JSON request used to reject a milestone. Beyond the base class, it only supplies the user
 * headers built by AppConfig from the session and activity. The remaining constructor values,
 * including the milestone and callbacks, are kept as properties, while sending, parsing and
 * listener dispatch stay with IbuildJsonObjectRequest.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class ProjectUtilsRejectMilestoneRequest(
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
     * Delegates on every call, so the headers come from the session as it stands when Volley
     * requests them.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
