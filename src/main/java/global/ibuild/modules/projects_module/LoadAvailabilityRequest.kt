/*
 * Defines the availability-loading call as an IbuildJsonObjectRequest. The base class receives
 * method1, url1, the JSON body and both listeners, while the separately stored method and url are
 * not passed to it. The headers come from the session.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.AvailabilityTime
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class LoadAvailabilityRequest(private val session: SessionManager, private val context: Activity,
                              private val method: Int, private val url: String,
                              private val dismissProgress: () -> Unit,
                              private val onResult: ((Map<String, List<AvailabilityTime>>) -> Unit)?,
                              method1: Int, url1: String?, jsonRequest: JSONObject?,
                              listener: Response.Listener<JSONObject>?,
                              errorListener: Response.ErrorListener?) : IbuildJsonObjectRequest(method1, url1, jsonRequest, listener, errorListener) {
    /**
     * The headers are supplied by AppConfig.getHeadersForJsonUSER for the stored session and
     * activity.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
