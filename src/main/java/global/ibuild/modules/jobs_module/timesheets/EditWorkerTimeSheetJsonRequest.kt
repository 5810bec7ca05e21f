/*
 * Sends a JSON request for the timecard validation activity through IbuildJsonObjectRequest,
 * forwarding method, endpoint, body and listeners, while holding the job, hours, worker count,
 * worker attendance and timesheet alongside it. User headers come from the activity's session.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

class EditWorkerTimeSheetJsonRequest(
    private val activity: TimecardValidationActivity,
    private val url: String,
    private val jsonObject: JSONObject,
    private val job: Jobs_Model,
    private val hours: String,
    private val numberOfWorkers: Int,
    private val worker: Worker_Attendance,
    private val timeSheet: TimeSheet,
    method: Int,
    endpoint: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, endpoint, body, listener, errorListener) {

    /**
     * Headers are taken from the activity's session at send time.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity)
    }
}
