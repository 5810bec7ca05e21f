package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.modules.shared_files.Utils

/**
 * Singleton Volley error listener that passes each error to Utils.doNothing and nothing else.
 */
object WorkersErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Utils.doNothing(error)
    }
}
