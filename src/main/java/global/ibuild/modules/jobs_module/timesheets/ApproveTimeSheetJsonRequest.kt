/*
 * Sends a JSON request for the timecard validation activity by handing the method, endpoint, two
 * flags, label, count, body and listeners to IbuildJsonObjectRequest, and adds user headers built
 * from that activity's session.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

class ApproveTimeSheetJsonRequest(
    private val activity: TimecardValidationActivity,
    private val url: String,
    private val jsonObject: JSONObject,
    private val numberOfWorkers: Int,
    private val job: Jobs_Model,
    method: Int,
    endpoint: String,
    firstFlag: Boolean?,
    label: String?,
    secondFlag: Boolean?,
    count: Int?,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, endpoint, firstFlag, label, secondFlag, count, body, listener, errorListener) {

    /**
     * Headers come from the activity's session each time Volley asks for them, not from a copy
     * taken when the request was built.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity)
    }
}
