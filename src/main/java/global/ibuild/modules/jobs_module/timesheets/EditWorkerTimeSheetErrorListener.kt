/*
 * Shared Volley error listener with an empty callback, so request errors get no reaction.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import com.android.volley.VolleyError

object EditWorkerTimeSheetErrorListener : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {

    }
}
