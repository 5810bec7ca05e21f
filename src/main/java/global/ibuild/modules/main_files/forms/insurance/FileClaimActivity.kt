/*
 * Hosts the insurance claim form. It reads an InsurancePurchase from the launching intent and
 * shows a FileClaimFragment for that policy. When the form posts, postData formats the amount,
 * stores it in the amount field and asks for confirmation in a wallet bottom sheet. Only on
 * confirmation does submitClaim drop "name" and POST the rest to the insurance claims endpoint.
 * submitClaim reads amount, so it must run after postData; a good response leads to a success
 * screen offering the insurance portal and a copy of its URL.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.insurance_module.models.InsurancePurchase
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import org.json.JSONObject

class FileClaimActivity : FormActivity() {
    private val TAG: String = javaClass.simpleName

    /**
     * Formatted claim amount, set in postData and reused by submitClaim for the success text;
     * reading it before postData has run throws.
     */
    private lateinit var amount: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = getString(R.string.your_claim_request)
        findViewById<TextView>(R.id.btn_back).text = getString(R.string.cancel)
        findViewById<TextView>(R.id.btn_next).text = getString(R.string.submit)

        val policy = Utils.getIntentSerializable(
            intent,
            ExtrasTag.data
        ) as? InsurancePurchase
        // The fragment needs a policy to list coverages, so without one the activity closes
        // instead of showing the form.
        if (policy == null) {
            finish()
            return
        }

        addForm("insurance", FileClaimFragment.newInstance(policy))
    }

    override fun postData(data: JSONObject, fromButton: Boolean) {
        // Takes the amount from jsonData, pairs it with the session currency and pretty-prints it
        // for both the confirmation and the success texts.
        amount = Utils.getCurrencyQuantity(
            Utils.getBigDecimal(jsonData, "amount"), session.currentUserCurrency
        ).prettyString()
        val name = Utils.getString(data, "name")
        val msg = getString(
            R.string.youre_about_to_start_claim,
            amount,
            name
        )

        // The callback runs only when the user confirms in the sheet; "name" is used only for
        // display, so it is removed before the payload is sent.
        BottomSheetWallet.newInstance(BottomSheetWallet.Action.INSURANCE, null, null, msg) {
            data.remove("name")
            submitClaim(data, name)
        }.show(
            supportFragmentManager, TAG
        )
    }

    private fun submitClaim(data: JSONObject, name: String) {
        val msg = getString(
            R.string.claim_submitted_message,
            amount, name
        )

        showProgress(getString(R.string.submitting_claim))

        val url: String = AppConfig.INSURANCE_URL() + "claims"

        // Success means the response passes isResponseGoodToProceed_Without_Message; otherwise the
        // toast uses the expired-policy text when status_message contains expired_insurance in any
        // letter case. Every path dismisses the progress dialog first.
        val req: IbuildJsonObjectRequest = SubmitClaimRequest(
            this,
            url,
            data,
            msg,
            Request.Method.POST,
            url,
            data,
            { response: JSONObject ->
                Utils.LogI(TAG, "Response: $response")
                try {
                    if (AppConfig.isResponseGoodToProceed_Without_Message(
                            response, this
                        )
                    ) {
                        dismissProgress()
                        showSuccess(prompt = msg)
                    } else {
                        dismissProgress()
                        val statusMsg = Utils.getString(
                            response, "status_message"
                        )
                        toastError(statusMsg?.contains("expired_insurance", true) == true)
                    }
                } catch (e: Exception) {
                    dismissProgress()
                    toastError()

                    // handle the exception accordingly
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),
                        this,
                        url,
                        response
                    )
                }
            }) { error: VolleyError? ->
            dismissProgress()
            toastError()

            // handle the exception accordingly
            ExceptionHandler.handleAndContinue(
                error,
                AppController.getAppContext(),
                this,
                url,
                error
            )
        }

        // For when throw error on first try
        req.setRetryPolicy(
            DefaultRetryPolicy(
                0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        // The result arrives later through the listeners above.
        AppController.getInstance().addToRequestQueue(req)
    }

    /**
     * Expired policies get a long toast; other errors get a toast of the default length.
     */
    private fun toastError(isExpired: Boolean = false) {
        if (isExpired)
            Utils.toast(
                this, getString(R.string.error_submit_claim_expired), Toast.LENGTH_LONG
            ) else
            Utils.toast(
                this,
                getString(R.string.error_submit_claim)
            )
    }

    /**
     * Ignores the passed message, button and icon and uses claim-specific ones, keeping only the
     * prompt. The goHome label is set after the call to super, so it replaces whatever text the
     * base class put there.
     */
    override fun showSuccess(message: String?, prompt: String?, button: String?, iconRes: Int?) {
        super.showSuccess(getString(R.string.claim_submitted),
            prompt,
            getString(R.string.submit_claim_details),
            R.drawable.ic_submit_claim_large)
        findViewById<iBUILDTextView>(R.id.goHome).text = getString(R.string.copy_claim_form_url)
    }

    /**
     * Opens the insurance portal URL in a viewing app, then runs the base success action.
     */
    override fun successAction() {
        Utils.startActivity(this, Utils.Intent(
            Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.insurance_portal_url)))
        )
        super.successAction()
    }

    /**
     * Copies the portal URL to the clipboard as plain text labelled "insurance" and confirms with
     * a long toast.
     */
    override fun afterPostAction() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("insurance", getString(R.string.insurance_portal_url))
        clipboard.setPrimaryClip(clip)
        Utils.toast(this, getString(R.string.insurance_portal_url_copied), Toast.LENGTH_LONG)
        super.afterPostAction()
    }
}
