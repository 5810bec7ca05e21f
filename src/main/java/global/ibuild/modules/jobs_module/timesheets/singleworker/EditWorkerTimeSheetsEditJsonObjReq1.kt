/*
 * Defines a Volley JSON-object request for editing a worker's timesheet. It stores the job, hours
 * string and worker attendance alongside the URL and body, and only the fragment's session shapes
 * its headers.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class EditWorkerTimeSheetsEditJsonObjReq1(
    private val fragment: SingleJobWorkerViewTimeSheetFragment,
    private val url: String,
    private val jsonObject: JSONObject,
    private val job: Jobs_Model,
    private val hours: String,
    private val worker: Worker_Attendance,
    method: Int,
    url1: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    /**
     * The headers reflect the fragment's session when the request is sent, not when it is built.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(
            fragment.session, fragment
        )
    }
}
