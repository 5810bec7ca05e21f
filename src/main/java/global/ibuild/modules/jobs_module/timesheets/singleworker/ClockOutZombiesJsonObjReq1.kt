/*
 * Defines a Volley JSON-object request that uses the short five-argument base constructor, with no
 * cache, tag or timeout options. Its headers come from the fragment's session.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class ClockOutZombiesJsonObjReq1(
    private val fragment: SingleJobWorkerViewTimeSheetFragment,
    private val url: String,
    private val jsonObject: JSONObject,
    method: Int,
    url1: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    /**
     * Headers are built when Volley sends the request, from the fragment's session at that moment.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(
            fragment.session, fragment
        )
    }
}
