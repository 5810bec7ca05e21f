/*
 * Volley error listener for the availability load: on any failure it only runs the dismiss
 * callback and shows no message.
 */
package global.ibuild.modules.projects_module

import com.android.volley.Response
import com.android.volley.VolleyError

internal class ProjectUtilsLoadAvailabilityErrorListener(
    private val dismissProgress: () -> Unit
) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        dismissProgress()
    }
}
