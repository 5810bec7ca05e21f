package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.modules.shared_files.Utils

/**
 * Errors go only to Utils.doNothing; there is no message or retry.
 */
internal object WorkersErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Utils.doNothing(error)
    }
}
