package global.ibuild.modules.jobs_module.timesheets.rate_pay

import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.modules.shared_files.Utils

/**
 * Shared singleton; errors from the workers fetch are handed to Utils.doNothing, and this listener
 * shows nothing to the user itself.
 */
internal object WorkersErrorListener : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        Utils.doNothing(e)
    }
}
