/*
 * On a failed milestone-rejection request, hides progress and then lets Utils toast the Volley
 * error, which may be null.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.modules.shared_files.Utils

internal class ProjectUtilsRejectMilestoneErrorListener(
    private val hideProgress: () -> Unit,
    private val context: Activity
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        hideProgress()
        Utils.toastException(context, error)
    }
}
