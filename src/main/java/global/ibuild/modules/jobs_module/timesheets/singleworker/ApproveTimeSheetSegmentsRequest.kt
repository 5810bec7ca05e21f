/*
 * Volley JSON request whose constructor passes method, URL, bodyBool, contentType, assertBool,
 * retries, body and listeners to IbuildJsonObjectRequest, and whose only override builds headers
 * from the owning WorkerJobsTimeSheetsFragment's session. The fragment, url and jsonObject are
 * kept as private fields, and only fragment is read.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import androidx.fragment.app.Fragment

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class ApproveTimeSheetSegmentsRequest(
            private val fragment: WorkerJobsTimeSheetsFragment?,
            private val url: String?,
            private val jsonObject: JSONObject?,
            method: Int,
            requestUrl: String?,
            bodyBool: Boolean?,
            contentType: String?,
            assertBool: Boolean?,
            retries: Int?,
            body: JSONObject?,
            responseListener: Response.Listener<JSONObject>?,
            errorListener: Response.ErrorListener?) : IbuildJsonObjectRequest(method, requestUrl, bodyBool, contentType, assertBool, retries, body, responseListener, errorListener) {

        /**
         * Volley calls this when it sends the request. fragment must be non-null by then, or the
         * !! throws a NullPointerException.
         */
        override fun getHeaders(): Map<String, String> {
            return AppConfig.getHeadersForJsonUSER(fragment!!.session, fragment as Fragment?)
        }

    }
