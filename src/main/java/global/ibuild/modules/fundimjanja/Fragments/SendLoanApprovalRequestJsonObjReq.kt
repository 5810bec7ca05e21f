/*
 * Authenticated Volley JSON request for loan approval whose headers combine the standard user
 * headers with the uid of the fragment's current user.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity

import com.android.volley.AuthFailureError
import com.android.volley.Response

import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

/**
 * This request takes no session parameter; getHeaders reads self.session instead.
 */
@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate", "unused")
class SendLoanApprovalRequestJsonObjReq(
        private val self: QuotesFragment, private val url: String, private val jo: JSONObject, private val wallet: WalletModel, private val quote: Quotation,
        private val amount: CurrencyQuantity,
        method: Int, url1: String?, jsonRequest: JSONObject?,
        listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?
) : IbuildJsonObjectRequest(method, url1, jsonRequest, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Built at send time, so the cast throws if myActivity() does not return an Activity.
        val headers = AppConfig.getHeadersForJsonUSER(self.session,
            self.myActivity() as Activity)
        val user = self.user
        // When self.user is null, the key is still added, with a null value.
        headers["firebase_uid"] = user?.uid
        return headers
    }


}
