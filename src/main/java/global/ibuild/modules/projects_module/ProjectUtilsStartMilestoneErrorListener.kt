/*
 * On a failed start-milestone request, hides progress first, then toasts the nullable Volley error
 * through Utils.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.modules.shared_files.Utils

internal class ProjectUtilsStartMilestoneErrorListener(
    private val hideProgress: () -> Unit,
    private val context: Activity
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        hideProgress()
        Utils.toastException(context, error)
    }
}
