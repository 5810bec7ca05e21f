/*
 * Shows a Material bottom sheet that asks the user to re-enter their PIN before a rate payment
 * goes ahead, with the amount, workers and charges in its title. The sheet must be built through
 * newInstance, or have initItems called, before it is shown: onViewCreated reads the lateinit
 * fields, and a successful check calls the listener. Submit validates the PIN field, then posts
 * the session username and the entered PIN to the login endpoint through Volley. An "error" value
 * of 0 calls the listener's confirm and closes the sheet; any other outcome shows a toast. While
 * the request runs, a progress row is shown and the sheet cannot be cancelled.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.jobs_module.timesheets.rate_pay.RatePayActivity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONException
import org.json.JSONObject

/**
 * The payment details and listener live only in fields of this instance, not in fragment
 * arguments, so only the instance that newInstance configured has them.
 */
class BottomSheetPinRequest : BottomSheetDialogFragment() {
    private val tagName = javaClass.simpleName
    private lateinit var amount: String
    private lateinit var charges: String
    private lateinit var workers: String
    /**
     * Taken once, when the fragment is constructed; verifyPassword reads the username from it.
     */
    private val session: SessionManager = SessionManager.session()
    /**
     * Assigned in the dialog's show listener, so it is not set until the sheet first appears.
     */
    private lateinit var behavior: BottomSheetBehavior<*>
    private lateinit var dialog: BottomSheetDialog
    private lateinit var mListener: RatePayActivity.PaymentInterface

    companion object {
        /**
         * Calls initItems on the new instance, so all four lateinit fields are set before the
         * fragment can be shown.
         */
        fun newInstance(amount: String, charges: String, workers: String, paymentConfirmationListener: RatePayActivity.PaymentInterface): BottomSheetPinRequest {
            val dfm = BottomSheetPinRequest()
            dfm.initItems(amount, charges, workers, paymentConfirmationListener)
            return dfm
        }
    }

    fun initItems(amount: String, charges: String, workers: String, paymentConfirmationListener: RatePayActivity.PaymentInterface) {
        this.amount = amount
        this.charges = charges
        this.workers = workers
        this.mListener = paymentConfirmationListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what initItems set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog by default.
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Runs once the dialog is shown, when the Material layout already holds
        // design_bottom_sheet; looking the view up earlier could return null, and the !! would
        // throw.
        dialog.setOnShowListener { dialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from<View>(bottomSheet!!)

            (behavior as BottomSheetBehavior<View>).isHideable = true
            (behavior as BottomSheetBehavior<View>).state = BottomSheetBehavior.STATE_COLLAPSED
        }

        // The white navigation bar backdrop is applied only from API 27 upwards; older devices
        // keep the default window background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_pin_request, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The string resource receives its arguments in the order amount, workers, charges, which
        // differs from the order of the fields.
        requireView().findViewById<iBUILDTextView>(R.id.confirmation_title).text = activity!!.getString(R.string.payment_confirmation_string, amount, workers, charges)
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.submit), View.OnClickListener {
            // A request is sent only when K.validated accepts the PIN field; otherwise nothing
            // happens here.
            if (K.validated(requireView().findViewById<TextInputEditText>(R.id.ibuild_pin)))
                verifyPassword()


        })
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.cancel), View.OnClickListener {
            dismiss()

        })

    }

    private fun showProgress(title: String) {
        // Blocks back-press and outside taps from closing the sheet while a request is in flight;
        // hideProgress restores this.
        isCancelable = false
        requireView().findViewById<iBUILDTextView>(R.id.dialog_pay_rate_approve_payment_text).text = title
        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        isCancelable = true
        if (requireView().findViewById<LinearLayout>(R.id.progress) != null)
            requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
    }

    private fun verifyPassword() {
        val ibuild_pin = requireView().findViewById<TextInputEditText>(R.id.ibuild_pin)
        val password = "${ibuild_pin.text}"
        val params = JSONObject()


        try {

            // The PIN is checked by sending it as the password in a login request for the current
            // session's username.
            params.put("username", session.getUsername())
            params.put("password", password)
            showProgress(activity!!.getString(R.string.verifying_password))
            val mURL = AppConfig.LOGIN_URL()
            val jsonReq = object : IbuildJsonObjectRequest(Request.Method.POST, mURL, params,
                    Response.Listener { response ->
                        hideProgress()
                        try {

                            // Only a response that AppConfig accepts is examined further; anything
                            // else gets the generic error toast.
                            val responseGoodToProceed = AppConfig.isResponseGoodToProceed(response.toString(), this.activity)!!
                            if (responseGoodToProceed) {


                                // Worked cases: "error" "" gives the generic toast; "error" 0
                                // reads as "0", fails the first test, and the second then
                                // confirms; any other value, such as 1, gives the wrong-PIN toast.
                                // A missing key throws JSONException and goes to the catch below.
                                if (response.getString("error") == "") {
                                    Utils.toast(activity, activity!!.getString(R.string.error_encountered_please_try_again))
                                } else if (response.getInt("error") == 0) {
                                    mListener.confirm()
                                    dismiss()
                                } else {
                                    Utils.toast(activity, activity!!.getString(R.string.wrong_pin_entered__please_try_again_))
                                }
                            } else {
                                // inform user there was a problem with the system
                                Utils.toast(activity, activity!!.getString(R.string.error_encountered_please_try_again))
                            }
                        } catch (e: JSONException) {
                            // The exception goes to ExceptionHandler, with the request's params,
                            // URL and response, unless Utils.unattached(e) returns true.
                            if (!Utils.unattached(e)) {
                                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, params, mURL, response)
                            }
                        }

                    },
                    Response.ErrorListener { error ->

                        hideProgress()

                        // On a network or server failure the progress row is hidden first, so the
                        // sheet can be cancelled again before the toast appears.
                        Utils.LogD(tagName, "Error: " + error.message)
                        Utils.toast(activity, R.string.error_encountered_verifying_pin)

                    }) {

                // Headers are built from the session each time Volley asks for them, not once when
                // the request is created.
                override fun getHeaders(): Map<String, String> {
                    return AppConfig.getHeadersForJsonUSER(SessionManager.session(), activity)
                }

            }

            // Volley reads these as the initial timeout in milliseconds, the maximum number of
            // retries and the backoff multiplier, so a failed attempt is retried once and the
            // timeout does not grow.
            jsonReq.retryPolicy = DefaultRetryPolicy(
                    0, //Change the time limit for waiting for response for the request
                    1,
                    1.0f

            )


            // The tag lets Volley's cancelAll("verifying_pin") cancel this request.
            AppController.getInstance().addToRequestQueue(jsonReq, "verifying_pin")

        } catch (e: JSONException) {
            // This outer catch covers JSONException thrown by params.put, before any request is
            // queued.
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext())
            }
        }


    }

    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        window?.let {
            // Gives the screen height in pixels, which becomes the top inset of the white layer.
            val dm = DisplayMetrics()
            val windowManager = window.windowManager
            windowManager.defaultDisplay.getMetrics(dm)

            // This layer has no colour set, so it draws nothing; only the white layer below it is
            // visible.
            val shadowDrawable = GradientDrawable()

            val backgroundDrawable = GradientDrawable()
            backgroundDrawable.shape = GradientDrawable.RECTANGLE
            backgroundDrawable.setColor(Color.WHITE)

            val layerDrawable = LayerDrawable(arrayOf<Drawable>(shadowDrawable, backgroundDrawable))
            // Pushes the white layer down by the full display height. With a height of 1920 px,
            // white starts at y = 1920, so it shows only in the area past the display, behind the
            // navigation bar, and the sheet area stays clear.
            layerDrawable.setLayerInsetTop(1, dm.heightPixels)

            window.setBackgroundDrawable(layerDrawable)
        }
    }


}
