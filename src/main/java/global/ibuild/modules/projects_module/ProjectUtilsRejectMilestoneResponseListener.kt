/*
 * Processes a milestone-rejection response. Progress is hidden, then after runs only when
 * AppConfig's thorough check returns true; false or an exception skips it silently as far as this
 * listener goes.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import org.json.JSONObject

internal class ProjectUtilsRejectMilestoneResponseListener(
    private val hideProgress: () -> Unit,
    private val context: Activity,
    private val after: (() -> Unit)?,
    private val milestone: Milestones_Model,
    private val url: String
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        hideProgress()
        try {
            // The !! turns a null result from the check into a NullPointerException, which the
            // catch below handles like any other failure.
            if (AppConfig.isResponseGoodToProceed_THOROUGH(response, context)!!)
                after?.invoke()
        } catch (e: Exception) {
            // Passes the milestone, url and response along with the exception so the handler has
            // the request's context.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), ProjectUtils, milestone, url, response)
        }
    }
}
