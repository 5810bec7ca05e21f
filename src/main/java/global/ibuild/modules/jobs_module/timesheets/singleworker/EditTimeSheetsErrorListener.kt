/*
 * Volley error listener that receives a VolleyError and takes no action on it.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response
import com.android.volley.VolleyError

object EditTimeSheetsErrorListener : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {

    }
}
