/*
 * Defines the project-deletion call as an IbuildJsonObjectRequest. The method, url1, JSON body and
 * both listeners go to the base class, and this subclass replaces only the headers.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class DeleteProjectRequest(private val session: SessionManager, private val context: Activity,
                           private val url: String, private val hideProgress: () -> Unit,
                           private val project: Projects_Model,
                           private val after: (() -> Unit)?, method: Int, url1: String?,
                           jsonRequest: JSONObject?, listener: Response.Listener<JSONObject?>?,
                           errorListener: Response.ErrorListener?)
    : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {
    /**
     * The headers are built by AppConfig.getHeadersForJsonUSER from the stored session and
     * activity.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
