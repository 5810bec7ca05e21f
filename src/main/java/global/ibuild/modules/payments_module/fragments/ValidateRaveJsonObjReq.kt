/*
 * Volley JSON request built without a body, whose headers come from
 * AppConfig.getHeadersForJsonUSER using the BottomSheetWallet's session and activity.
 */
package global.ibuild.modules.payments_module.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class ValidateRaveJsonObjReq(private val wallet: BottomSheetWallet, private val url: String, method: Int, requestUrl: String, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : IbuildJsonObjectRequest(method, requestUrl, listener, errorListener) {
    /**
     * The headers are built afresh on every call rather than stored.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(wallet.session, wallet.activity)
    }

}
