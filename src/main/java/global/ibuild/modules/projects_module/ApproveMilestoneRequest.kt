/*
 * Builds the milestone-approval call as an IbuildJsonObjectRequest. The HTTP method, url1, JSON
 * body and the response and error listeners go to the base class, and this subclass only changes
 * the headers.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class ApproveMilestoneRequest(private val utils: ProjectUtils, private val session: SessionManager,
                              private val context: Activity, private val url: String,
                              private val postParam: Map<*, *>, private val hideProgress: () -> Unit,
                              private val after: (() -> Unit)?, private val milestone: Milestones_Model,
                              method: Int, url1: String?, jsonRequest: JSONObject?,
                              listener: Response.Listener<JSONObject?>?,
                              errorListener: Response.ErrorListener?) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {
    /**
     * Volley reads the headers from getHeaders when it sends the request; here they come from
     * AppConfig.getHeadersForJsonUSER for the stored session and activity, in place of whatever
     * the base class would supply.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
