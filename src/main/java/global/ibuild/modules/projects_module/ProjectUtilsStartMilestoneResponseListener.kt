/*
 * Handles a start-milestone response. The response is serialized, progress is hidden, and the
 * string is parsed back into a JSONObject that AppConfig checks using the application context
 * rather than the activity. On success, the milestone-started message is toasted and the optional
 * after callback runs. Otherwise, the response's own message field is toasted.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import org.json.JSONObject

internal class ProjectUtilsStartMilestoneResponseListener(
    private val hideProgress: () -> Unit,
    private val context: Activity,
    private val after: (() -> Unit)?,
    private val milestone: Milestones_Model,
    private val url: String
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        val jobj = response.toString()
        hideProgress()
        try {
            // Parsing inside the try means a parse failure reaches ExceptionHandler instead of
            // escaping the listener.
            val responseObj = JSONObject(jobj)
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(responseObj, AppController.getAppContext())) {
                Utils.toast(context, context.getString(R.string.milestone_started))
                after?.invoke()
            } else
                Utils.toast(context, responseObj.getString("message"))
        } catch (e: Exception) {
            // Passes the milestone, url and original response with the exception so the failure
            // keeps its request context.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), ProjectUtils, milestone, url, response)
        }
    }
}
