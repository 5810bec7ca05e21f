/*
 * Handles a failed project deletion by hiding the progress indicator and showing the message that
 * AppConfig.getVolleyErrorMessageToDisplay derives from the possibly null Volley error.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

class DeleteProjectErrorListener(private val hideProgress: () -> Unit, private val context: Activity) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        hideProgress()
        Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
    }
}
