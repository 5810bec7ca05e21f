/*
 * Single shared Volley error listener that passes each VolleyError to Utils.doNothing and does
 * nothing else here.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.modules.shared_files.Utils

object ValidationWorkersErrorListener : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        Utils.doNothing(e)
    }
}
