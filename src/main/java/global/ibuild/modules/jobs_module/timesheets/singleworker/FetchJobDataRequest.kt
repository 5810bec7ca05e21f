/*
 * Volley JSON request with no body argument. It passes method, URL, bodyBool, contentType,
 * assertBool and retries straight to IbuildJsonObjectRequest, and takes its headers from the
 * fragment's session.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import androidx.fragment.app.Fragment

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class FetchJobDataRequest(
        private val fragment: WorkerJobsTimeSheetsFragment?,
        private val url: String?,
        method: Int,
        requestUrl: String?,
        bodyBool: Boolean?,
        contentType: String?,
        assertBool: Boolean?,
        retries: Int?,
        responseListener: Response.Listener<JSONObject>?,
        errorListener: Response.ErrorListener?) : IbuildJsonObjectRequest(method, requestUrl, bodyBool, contentType, assertBool, retries, responseListener, errorListener) {

    /**
     * fragment is nullable in the constructor but required here, because !! throws if it is null.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(fragment!!.session, fragment as Fragment?)
    }

}
