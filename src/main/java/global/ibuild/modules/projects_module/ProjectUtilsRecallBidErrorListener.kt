/*
 * Handles a failed recall-bid request. It hides the progress indicator first, then toasts the text
 * that AppConfig derives from the Volley error, which may be null.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

internal class ProjectUtilsRecallBidErrorListener(
    private val hideProgress: () -> Unit,
    private val context: Activity
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        hideProgress()
        Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
    }
}
