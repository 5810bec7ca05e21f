/*
 * Builds a JSON-array Volley request in the same way as the other rate-pay requests. Every
 * networking argument goes to IbuildJsonArrayRequest, and the subclass only supplies headers built
 * by AppConfig from the RatePayActivity session. The activity, URL, array, job and list of
 * timesheets are kept as private fields alongside.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.app.Activity

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonArrayRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONArray
import org.json.JSONObject

internal class PayWorkersRequest(private val activity: RatePayActivity,
                                 private val url: String,
                                 private val jsonRequest: JSONArray,
                                 private val job: Jobs_Model,
                                 private val allTimeSheetsToPay: List<Any>,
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
     * Volley calls this on each send, so the session the activity holds at dispatch is the one
     * used; the cast hands RatePayActivity to AppConfig as a plain Activity.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity as Activity)
    }
}
