/*
 * Defines a Volley JSON-object request for clocking out. It carries the job model, worker id list,
 * attendance array and user id list. Request settings go to the base class, and headers come from
 * the fragment's session.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

/**
 * The worker and user id lists are typed List<*>, so their elements have no compile-time type.
 */
internal class HandleClockOutJsonObjReq1(
    private val fragment: SingleJobWorkerViewTimeSheetFragment,
    private val url: String,
    private val jsonObject: JSONObject,
    private val jobsModel: Jobs_Model,
    private val workerIds: List<*>,
    private val workers: Array<out Worker_Attendance>,
    private val userIDs: List<*>,
    method: Int,
    url1: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    /**
     * Fragment session is read at send time.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(
            fragment.session, fragment
        )
    }
}
