/*
 * Wraps a JSON object request so that each getHeaders call builds its headers with
 * AppConfig.getHeadersForJsonUSER from the owning HomeFragment's session; url1 is passed on as the
 * address.
 */
package global.ibuild.modules.main_files.v2.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class OpenPromotionRequest(
    val fragment: HomeFragment,
    url: String, method: Int, url1: String, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener?
): IbuildJsonObjectRequest(method, url1,  listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(fragment.session, fragment)
    }
}
