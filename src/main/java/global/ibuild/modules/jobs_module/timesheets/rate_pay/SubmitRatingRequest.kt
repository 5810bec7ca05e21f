/*
 * Wraps a JSON-object Volley request whose only added behaviour is sending user-session headers
 * from AppConfig; body, URL and both listeners go unchanged to IbuildJsonObjectRequest.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.app.Activity
import android.content.Context

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class SubmitRatingRequest(
        private val activity: RatePayActivity,
        private val url: String,
        private val reportsData: JSONObject,
        private val context: Context,
        method: Int,
        requestUrl: String,
        body: JSONObject?,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener)
    : IbuildJsonObjectRequest(method, requestUrl, body, listener, errorListener) {

    /**
     * Read at send time, so the headers follow the activity's current session; the cast lets
     * AppConfig treat RatePayActivity as an Activity.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity as Activity)
    }
}
