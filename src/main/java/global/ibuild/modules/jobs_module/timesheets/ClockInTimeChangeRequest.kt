/*
 * Sends a JSON request for the clock in/out activity through IbuildJsonObjectRequest, forwarding
 * method, endpoint, body and listeners, and keeps an attribute string alongside the request data.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

class ClockInTimeChangeRequest(
    private val activity: TimecardClockInOutActivity,
    private val url: String,
    private val jsonRequest: JSONObject,
    private val attribute: String,
    method: Int,
    endpoint: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, endpoint, body, listener, errorListener) {

    /**
     * User headers are derived from the activity's session at send time, so session changes after
     * construction are reflected.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity)
    }
}
