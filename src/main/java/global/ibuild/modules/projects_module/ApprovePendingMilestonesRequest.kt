/*
 * Defines the request that approves pending milestones as an IbuildJsonArrayRequest. The base
 * class receives the method, url1, image flag, form name, caching and offline settings, and both
 * listeners; this subclass only supplies the headers.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonArrayRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONArray
import org.json.JSONObject

class ApprovePendingMilestonesRequest(private val session: SessionManager, private val context: Activity,
                                      private val url: String, private val body: JSONArray, private val hideProgress: () -> Unit,
                                      private val after: (() -> Unit)?, method: Int, url1: String?, withImages: Boolean?,
                                      formName: String?, cacheRequest: Boolean?, cacheExpiration: Int?, offlineRequest: JSONArray?,
                                      listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?)
    : IbuildJsonArrayRequest(method, url1, withImages, formName, cacheRequest, cacheExpiration, offlineRequest, listener, errorListener) {
    /**
     * When Volley asks for headers, they are built by AppConfig.getHeadersForJsonUSER from the
     * stored session and activity, replacing those the base class would otherwise provide.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(session, context)
    }
}
