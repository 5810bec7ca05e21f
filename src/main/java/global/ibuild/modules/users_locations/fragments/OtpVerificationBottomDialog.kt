/*
 * A bottom sheet that takes a verification code, sends it by PATCH for the session's user and
 * reports the outcome through the callback given to newInstance. Typing enables the verify button,
 * and a click disables it and calls verifyCode. Each Volley listener ends in finish, which closes
 * the sheet and then calls the callback with the outcome. The phone is used only in the prompt
 * text.
 */
package global.ibuild.modules.users_locations.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

/**
 * Asks for the code the server sent when a phone number change was started
 * (users/{id}/phone/initiateupdate) and confirms it with a PATCH of {"verification_code": code}
 * to users/{id}/phone/verifyupdate. The sheet closes with onResult(true) when the server accepts
 * the code and onResult(false) when it refuses it or cannot be reached.
 */
class OtpVerificationBottomDialog : BottomSheetDialogFragment() {
    private val session = SessionManager.session()
    /**
     * These stay empty and a no-op unless newInstance sets them. An instance the system recreates
     * keeps these defaults, since nothing restores them.
     */
    private var phone: String = ""
    private var onResult: (Boolean) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.dialog_otp_verification, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.otp_prompt).text = getString(R.string.enter_verification_code_with_arg, phone)
        val code = view.findViewById<EditText>(R.id.otp_code)
        val verify = view.findViewById<Button>(R.id.otp_verify)
        // The button stays disabled until a code is typed.
        code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as blank, so "  " keeps the button disabled.
                verify.isEnabled = !s.isNullOrBlank()
            }
        })
        Utils.setOnClickListener(verify) {
            // The button is disabled before sending, so a second tap cannot send the code again
            // while the request is in flight. Editing the text re-enables it through the watcher
            // above.
            verify.isEnabled = false
            verifyCode(code.text.toString().trim())
        }
    }

    private fun verifyCode(code: String) {
        val url = AppConfig.USERS_LISTS() + "/" + session.userId.`val`() + "/phone/verifyupdate"
        val body = JSONObject().put("verification_code", code)
        val request = object : IbuildJsonObjectRequest(Request.Method.PATCH, url, body,
                Response.Listener { response ->
                    finish(AppConfig.isResponseGoodToProceed_Without_Message(response, AppController.getAppContext()))
                },
                Response.ErrorListener { finish(false) }) {
            // Session headers are built for each request, with this sheet passed in.
            override fun getHeaders(): Map<String, String> = AppConfig.getHeadersForJsonUSER(session, this@OtpVerificationBottomDialog)
        }
        // A 0 ms initial timeout and at most one retry, with the library's default backoff
        // multiplier.
        request.retryPolicy = DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request, TAG)
    }

    private fun finish(success: Boolean) {
        // The callback runs even when the sheet is no longer added, so the caller still gets the
        // outcome. dismissAllowingStateLoss permits closing after the state has been saved.
        if (isAdded) dismissAllowingStateLoss()
        onResult(success)
    }

    companion object {
        /**
         * Tags this sheet's requests in the shared queue.
         */
        private const val TAG = "OtpVerification"

        /**
         * The phone and callback are held by the instance, not in its arguments.
         */
        fun newInstance(phone: String, onResult: (Boolean) -> Unit): OtpVerificationBottomDialog {
            val dialog = OtpVerificationBottomDialog()
            dialog.phone = phone
            dialog.onResult = onResult
            return dialog
        }
    }
}
