/*
 * Handles the reply to a pending-milestone approval. It hides the progress indicator and runs the
 * optional after callback only when isResponseGoodToProceed_Without_Message accepts the response.
 * A null check result makes the !! throw.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

class ApprovePendingMilestonesResponseListener(private val hideProgress: () -> Unit, private val context: Activity,
                                               private val after: (() -> Unit)?) : Response.Listener<JSONObject?> {
    override fun onResponse(response: JSONObject?) {
        hideProgress()
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)!!){
            after?.let { it() }
        }
    }
}
