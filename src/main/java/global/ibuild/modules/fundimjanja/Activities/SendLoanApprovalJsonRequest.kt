/*
 * Volley JSON-object request whose headers are AppConfig's user JSON headers for the activity's
 * session, plus firebase_uid. All other request settings come from the superclass arguments, and
 * the url, body, wallet and amount fields are not read.
 */
package global.ibuild.modules.fundimjanja.Activities

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.google.firebase.auth.FirebaseAuth
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

class SendLoanApprovalJsonRequest(
    private val activity: QuoteActivity,
    private val url: String,
    private val body: JSONObject,
    private val wallet: WalletModel,
    private val amount: CurrencyQuantity,
    method: Int,
    url1: String,
    body1: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) :
    IbuildJsonObjectRequest(method, url1, body1, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {

        val headers = AppConfig.getHeadersForJsonUSER(activity.session, activity)

        // Adds the current Firebase Auth user id, which getUid returns as null when nobody is
        // signed in.
        headers.put("firebase_uid", FirebaseAuth.getInstance().uid)

        return headers
    }

}
