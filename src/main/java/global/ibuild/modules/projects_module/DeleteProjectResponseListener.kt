/*
 * Handles the reply to a project deletion. Progress is hidden first. An accepted response then
 * shows a done toast, clears the project's session entry and runs the optional after callback;
 * otherwise a try-again toast appears.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

class DeleteProjectResponseListener(private val hideProgress: () -> Unit, private val context: Activity,
                                    private val session: SessionManager, private val project: Projects_Model,
                                    private val after: (() -> Unit)?) : Response.Listener<JSONObject?> {
    override fun onResponse(response: JSONObject?) {
        hideProgress()

        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)){
            Utils.toast(context, context.getString(R.string.done))

            // clear the deleted project's entry in the session's project map
            session.projectMapPut(project.projectId, null)

            // The session entry is cleared before after runs, so any code in after already sees
            // the project removed from the session map.
            after?.let { it() }
        } else {
            Utils.toast(context, R.string.failed_try_again)
        }


    }
}
