/*
 * Defines a Volley JSON-object request for clocking in. It carries the job model and a list of
 * worker ids of unchecked element type. Method, URL, body and callbacks go to the base class, and
 * headers come from the fragment's session.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class HandleClockInJsonObjReq1(
    private val fragment: SingleJobWorkerViewTimeSheetFragment,
    private val url: String,
    private val jsonObject: JSONObject,
    private val jobsModel: Jobs_Model,
    private val workerIds: List<*>,
    method: Int,
    url1: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    /**
     * Built when the queue sends the request, so it uses the session the fragment holds at send
     * time.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(
            fragment.session, fragment
        )
    }
}
