/*
 * Handles a recall-bid response by hiding progress and then branching on AppConfig's check. An
 * accepted response shows a done toast and then runs the optional after callback. Any other
 * response shows a generic retry toast and skips after.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

internal class ProjectUtilsRecallBidResponseListener(
    private val hideProgress: () -> Unit,
    private val context: Activity,
    private val after: (() -> Unit)?
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        hideProgress()
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
            Utils.toast(context, context.getString(R.string.done))
            after?.invoke()
        } else {
            Utils.toast(context, R.string.failed_try_again)
        }
    }
}
