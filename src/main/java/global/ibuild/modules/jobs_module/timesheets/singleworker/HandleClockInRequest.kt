/*
 * Volley JSON request that carries a list position, a Jobs_Model and a list of worker IDs. These,
 * along with url and jsonObject, are kept only as private fields. Method, URL, body and listeners
 * go to the base class, and headers come from the fragment's session.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import androidx.fragment.app.Fragment

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

/**
 * workerIds is a star-projected MutableList, so elements read from it are typed Any?.
 */
class HandleClockInRequest(
            private val fragment: WorkerJobsTimeSheetsFragment?,
            private val url: String?,
            private val jsonObject: JSONObject?,
            private val position: Int,
            private val jobsModel: Jobs_Model?,
            private val workerIds: MutableList<*>?,
            method: Int,
            requestUrl: String?,
            body: JSONObject?,
            responseListener: Response.Listener<JSONObject>?,
            errorListener: Response.ErrorListener?) : IbuildJsonObjectRequest(method, requestUrl, body, responseListener, errorListener) {

        /**
         * The header map is rebuilt on every call from the fragment, which must be non-null.
         */
        override fun getHeaders(): Map<String, String> {
            return AppConfig.getHeadersForJsonUSER(fragment!!.session, fragment as Fragment?)
        }

    }
