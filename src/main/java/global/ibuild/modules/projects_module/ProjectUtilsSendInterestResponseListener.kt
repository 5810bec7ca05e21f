/*
 * Handles the expression-of-interest response by dismissing progress, logging the response and
 * checking its string form with AppConfig. On success with a null loadType,
 * ProjectUtils.successEOI runs before onSuccess. A rejected response toasts a retry message, and
 * exceptions are routed to ExceptionHandler with the url and response.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import org.json.JSONObject

internal class ProjectUtilsSendInterestResponseListener(
    private val onDismiss: () -> Unit,
    private val context: Activity,
    private val loadType: String?,
    private val onSuccess: () -> Unit,
    private val url: String
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        onDismiss()
        // The check below takes a string, so the object is serialized once here.
        val responsestring = response.toString()
        Utils.LogD("PROJECT expressinterest", "Response: ", response)
        try {
            if (AppConfig.isResponseGoodToProceed(responsestring, context)) {
                // Any non-null loadType, whatever its value, makes a good response skip both
                // successEOI and onSuccess.
                if (loadType == null) {
                    ProjectUtils.successEOI(context)
                    onSuccess()
                }
            } else {
                Utils.toast(context, R.string.failed_try_again)
                Utils.doNothing()
            }
        } catch (e: Exception) {
            // Catches failures from the check or the success calls, so onSuccess does not run if
            // successEOI throws.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), ProjectUtils, url, response)
        }
    }
}
