/*
 * Volley success listener that first runs the dismiss callback, then runs the success callback
 * only if AppConfig judges the JSON response good to proceed.
 */
package global.ibuild.modules.projects_module

import android.app.Activity

import com.android.volley.Response

import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class UpdateExpressionResponseListener<T>(
        private val onDismiss: () -> Unit,
        private val context: Activity,
        private val onSuccess: () -> Unit
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Dismiss runs before the check, so it happens whether or not the response passes.
        onDismiss()
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
            onSuccess()
        }
    }
}
