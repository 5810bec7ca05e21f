/*
 * Volley JSON request built with the shorter IbuildJsonObjectRequest constructor, which takes
 * method, URL, body and listeners but no flags or retry count. Its headers come from the session
 * of the fragment passed in.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import androidx.fragment.app.Fragment

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class ClockOutZombiesRequest(
            private val fragment: WorkerJobsTimeSheetsFragment?,
            private val url: String?,
            private val jsonObject: JSONObject?,
            method: Int,
            requestUrl: String?,
            body: JSONObject?,
            responseListener: Response.Listener<JSONObject>?,
            errorListener: Response.ErrorListener?) : IbuildJsonObjectRequest(method, requestUrl, body, responseListener, errorListener) {

        /**
         * Headers come from the same source as the other requests in this package. A null fragment
         * makes the !! throw.
         */
        override fun getHeaders(): Map<String, String> {
            return AppConfig.getHeadersForJsonUSER(fragment!!.session, fragment as Fragment?)
        }

    }
