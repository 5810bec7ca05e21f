/*
 * JSON object request that DamageAssessmentActivity uses to fetch the creator's user record;
 * method, URL and listeners go to IbuildJsonObjectRequest unchanged.
 */
package global.ibuild.modules.projects_module.activities

import com.android.volley.AuthFailureError
import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class DamageAssessmentLoadDataRequest(
    private val activity: DamageAssessmentActivity,
    private val usersUrl: String?,
    method: Int,
    Url: String?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : IbuildJsonObjectRequest(method, Url, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // Headers are built on each call from the activity's session property and the activity,
        // rather than from SessionManager as UpdateExpressionJsonRequest does.
        return AppConfig.getHeadersForJsonUSER(activity.session, activity)
    }
}
