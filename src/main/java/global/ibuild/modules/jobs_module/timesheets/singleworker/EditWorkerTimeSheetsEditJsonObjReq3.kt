/*
 * Volley error listener whose callback is empty, so a failed request triggers nothing.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response
import com.android.volley.VolleyError

internal object EditWorkerTimeSheetsEditJsonObjReq3 : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {}
}
