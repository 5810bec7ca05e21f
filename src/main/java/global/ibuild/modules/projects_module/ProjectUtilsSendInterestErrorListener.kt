/*
 * On a failed expression-of-interest request, runs the dismiss callback and then lets Utils toast
 * the nullable Volley error.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.modules.shared_files.Utils

internal class ProjectUtilsSendInterestErrorListener(
    private val onDismiss: () -> Unit,
    private val context: Activity
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        onDismiss()
        Utils.toastException(context, error)
    }
}
