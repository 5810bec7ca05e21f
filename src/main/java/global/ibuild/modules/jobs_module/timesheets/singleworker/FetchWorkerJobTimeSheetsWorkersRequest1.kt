/*
 * Volley error listener that hands the failed request's VolleyError to Utils.doNothing and takes
 * no other action.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.modules.shared_files.Utils

internal object FetchWorkerJobTimeSheetsWorkersRequest1 : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Utils.doNothing(error)
    }
}
