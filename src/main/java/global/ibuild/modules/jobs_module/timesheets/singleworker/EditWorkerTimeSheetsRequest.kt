/*
 * Volley JSON request that stores a job, an hours string and a worker attendance record beside the
 * fragment, url and JSON object. Only the fragment is read, to build headers. Method, URL, body
 * and listeners go to the base constructor.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import androidx.fragment.app.Fragment

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class EditWorkerTimeSheetsRequest(
            private val fragment: WorkerJobsTimeSheetsFragment?,
            private val url: String?,
            private val jsonObject: JSONObject?,
            private val job: Jobs_Model?,
            private val hours: String?,
            private val worker: Worker_Attendance?,
            method: Int,
            requestUrl: String?,
            body: JSONObject?,
            responseListener: Response.Listener<JSONObject>?,
            errorListener: Response.ErrorListener?) : IbuildJsonObjectRequest(method, requestUrl, body, responseListener, errorListener) {

        /**
         * fragment.session is read each time this runs, not at construction, so the headers
         * reflect the session current at send time.
         */
        override fun getHeaders(): Map<String, String> {
            return AppConfig.getHeadersForJsonUSER(fragment!!.session, fragment as Fragment?)
        }

    }
