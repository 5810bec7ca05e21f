/*
 * Handles the server's reply to a milestone approval. The progress indicator is hidden first, then
 * AppConfig checks the response, and the optional after callback runs only if the check passes.
 * Any exception on that path is reported with the milestone, URL and response, and the user sees
 * an unable-to-approve toast.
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

class ApproveMilestoneResponseListener(private val hideProgress: () -> Unit,
                                        private val context: Activity,
                                        private val after: (() -> Unit)?,
                                        private val milestone: Milestones_Model,
                                        private val url: String) : Response.Listener<JSONObject?> {
    override fun onResponse(response: JSONObject?) {
        hideProgress()
        try {
            // The !! turns a null check result into a NullPointerException, which is handled by
            // the catch below like any other failure.
            if (AppConfig.isResponseGoodToProceed_THOROUGH(response, context)!!){
                after?.let { it() }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), ProjectUtils, milestone, url, response)
            Utils.toast(context, context.getString(R.string.unable_to_approve_milestone))
        }
    }
}
