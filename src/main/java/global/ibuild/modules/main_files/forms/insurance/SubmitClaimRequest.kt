/*
 * A claim POST request that works as an IbuildJsonObjectRequest built from method, url1, data1 and
 * the two listeners. It adds user JSON headers drawn from the owning FileClaimActivity.
 */
package global.ibuild.modules.main_files.forms.insurance

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class SubmitClaimRequest(private val activity: FileClaimActivity,
                                  private val url: String?,
                                  private val data: JSONObject?,
                                  private val prompt: String,
                                  method: Int, url1: String?,
                                  data1: JSONObject?,
                                  listener: Response.Listener<JSONObject>,
                                  errorListener: Response.ErrorListener): IbuildJsonObjectRequest(method, url1, data1, listener, errorListener) {


    /**
     * Built fresh on every call from the activity's session and context.
     */
    override fun getHeaders(): Map<String, String> =
            AppConfig.getHeadersForJsonUSER(activity.session, activity)
}
