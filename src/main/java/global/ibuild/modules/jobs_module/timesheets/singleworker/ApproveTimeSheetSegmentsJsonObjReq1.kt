/*
 * Defines a Volley JSON-object request, built on IbuildJsonObjectRequest, that gets its HTTP
 * headers from the owning timesheet fragment's user session. The caching, tag, sync and timeout
 * options go straight to the base class.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

/**
 * Only the fragment is read here. The nine trailing parameters are forwarded in order to the base
 * constructor, and the nullable ones stay nullable.
 */
internal class ApproveTimeSheetSegmentsJsonObjReq1(
    private val fragment: SingleJobWorkerViewTimeSheetFragment,
    private val url: String,
    private val jsonObject: JSONObject,
    private val job: Jobs_Model,
    method: Int,
    url1: String,
    shouldCache: Boolean?,
    tag: String?,
    jsonSyncRequest: Boolean?,
    requestTimeOut: Int?,
    jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(
    method,
    url1,
    shouldCache,
    tag,
    jsonSyncRequest,
    requestTimeOut,
    jsonRequest,
    listener,
    errorListener
) {
    /**
     * Volley asks for headers when it sends the request, so fragment.session is read then rather
     * than at construction.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(
            fragment.session, fragment
        )
    }
}
