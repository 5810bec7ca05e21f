/*
 * A Volley JSON object request whose method, URL, body and listeners go straight to
 * IbuildJsonObjectRequest, while its headers come from AppConfig, built from the current
 * SessionManager session and the stored activity.
 */
package global.ibuild.modules.projects_module

import android.app.Activity

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class UpdateExpressionJsonRequest(
        private val context: Activity,
        private val url: String,
        private val postParam: Map<String, String?>,
        private val onDismiss: () -> Unit,
        private val onSuccess: () -> Unit,
        method: Int, Url: String?, jsonRequest: JSONObject?,
        listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?
) : IbuildJsonObjectRequest(method, Url, jsonRequest, listener, errorListener) {

    @Throws(com.android.volley.AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // Headers are built on each call rather than at construction, so the session is read when
        // Volley asks for them.
        return AppConfig.getHeadersForJsonUSER(SessionManager.session(), context)
    }
}
