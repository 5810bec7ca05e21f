/*
 * Handles the reply to a milestone deletion. After progress is hidden, an accepted response shows
 * the deleted message and runs the optional after callback; any other result shows a try-again
 * toast.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

class DeleteMilestoneResponseListener(private val hideProgress: () -> Unit, private val context: Activity,
                                      private val after: (() -> Unit)?) : Response.Listener<JSONObject?> {
    override fun onResponse(response: JSONObject?) {
        hideProgress()

        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)){
            Utils.toast(context, context.getString(R.string.milestone_deleted))
            after?.let { it() }
        } else {
            // This branch passes the resource id directly to Utils.toast, while the success branch
            // resolves its string first.
            Utils.toast(context, R.string.failed_try_again)
        }

    }
}
