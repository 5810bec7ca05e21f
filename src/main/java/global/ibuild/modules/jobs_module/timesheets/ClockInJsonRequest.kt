/*
 * Sends a JSON request for the clock in/out activity: method, endpoint, body and listeners go
 * straight to IbuildJsonObjectRequest, and getHeaders supplies the user headers.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

class ClockInJsonRequest(
    private val activity: TimecardClockInOutActivity,
    private val url: String,
    private val jsonObject: JSONObject,
    method: Int,
    endpoint: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, endpoint, body, listener, errorListener) {

    /**
     * Headers are built from the activity's session when Volley requests them.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity)
    }
}
