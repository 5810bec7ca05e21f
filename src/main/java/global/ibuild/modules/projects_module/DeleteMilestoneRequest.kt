/*
 * Defines the milestone-deletion call as an IbuildJsonObjectRequest. It passes the method, url1,
 * JSON body and both listeners to the base class and overrides only the headers.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class DeleteMilestoneRequest(private val session: SessionManager, private val context: Activity,
                             private val url: String, private val postParam: Map<*, *>, private val hideProgress: () -> Unit,
                             private val after: (() -> Unit)?, method: Int, url1: String?, jsonRequest: JSONObject?,
                             listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?)
    : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {
    /**
     * The headers come from AppConfig.getHeadersForJsonUSER, using the stored session and
     * activity.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
