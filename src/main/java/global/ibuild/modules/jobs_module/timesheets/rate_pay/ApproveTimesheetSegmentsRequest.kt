/*
 * Sends a JSON-array Volley request through IbuildJsonArrayRequest and adds only the user-session
 * headers that AppConfig builds from RatePayActivity's session; method, URL, caching, retry,
 * timeout, body and both listeners pass straight to the base class.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.app.Activity

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonArrayRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONArray
import org.json.JSONObject

internal class ApproveTimesheetSegmentsRequest(
        private val activity: RatePayActivity,
        private val url: String,
        private val jsonRequest: JSONArray,
        private val job: Jobs_Model,
        method: Int,
        requestUrl: String,
        cacheable: Boolean?,
        tag: String?,
        retryable: Boolean?,
        timeout: Int?,
        body: JSONArray?,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener)
    : IbuildJsonArrayRequest(method, requestUrl, cacheable, tag, retryable, timeout, body, listener, errorListener) {

    /**
     * Volley asks for headers when it sends the request, so they reflect the activity's session at
     * that moment rather than at construction.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity as Activity)
    }
}
