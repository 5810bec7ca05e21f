/*
 * String request whose headers are built on each getHeaders call by
 * AppConfig.getHeadersForJsonUSER from the HomeFragment session; url1 is passed to the base
 * request.
 */
package global.ibuild.modules.main_files.v2.fragments

import com.android.volley.Response

import global.ibuild.modules.shared_files.IbuildStringRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

class PromotionRequest(
    val fragment: HomeFragment,
    url: String, method: Int, url1: String, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?
): IbuildStringRequest(method, url1,  listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(fragment.session, fragment)
    }
}
