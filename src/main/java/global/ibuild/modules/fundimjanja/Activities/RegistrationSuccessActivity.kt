/*
 * Shows the success screen after a hardware registration: it plays particle bursts, loads the
 * registered hardware, and lets the user submit an agent referral code, share a link, or return to
 * the dashboard. Setup reads the intent extras and disables the apply button and the code field.
 * The loadHardware callback stores the hardware and re-enables them unless isDone is already set.
 * An apply click goes through saveReferralCode, which wraps a Volley POST in showProgress and
 * hideProgress and locks the form on success. isDone is saved and restored with the instance
 * state, so a closed form stays closed after recreation.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.plattysoft.leonids.ParticleSystem
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.HardwareUtils
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.util.Calendar
import org.json.JSONObject

/**
 * Silences naming warnings for snake_case and upper-case properties such as product_count and TAG.
 */
@Suppress("PropertyName")
class RegistrationSuccessActivity : BaseActivity() {

    //  CORE VARIABLES
        var id: ID.Hardware? = null                         //  The ID
        /**
         * Stays null until the loadHardware callback runs; the apply click handler refuses to
         * submit while it is null.
         */
        var hardware: Hardware? = null                      //  The product
        /**
         * Read from the intent with a default of 1 when the extra is absent.
         */
        var product_count: Int = 0                          //  The number of billable prorduct
        /**
         * Becomes true only after the server accepts a referral code; it decides whether the
         * inputs are re-enabled and is persisted across recreation.
         */
        var isDone: Boolean = false                         //  Flag to check if the registration is closed

    /**
     * Log tag taken from the runtime class name.
     */
    private val TAG: String = this.javaClass.simpleName

    /*
     *
     *
     *
     * -------------------------------  Operation CALLS   --------------------------
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before Setup, because Setup looks up every view by id.
        setContentView(R.layout.activity_registration_success)

        Setup()

    }

    @Suppress("UNREACHABLE_CODE", "unused")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    /*
     *
     *    --------------------------------------   SETUPS   ---------------------------------
     */

    private fun Setup(){

        // The unchecked-looking cast throws ClassCastException if the extra holds a non-null value
        // of another ID type; a missing extra gives null.
        id = Utils.getIntentId(intent, ExtrasTag.id) as ID.Hardware?
        product_count = Utils.getIntentInt(intent, ExtrasTag.products, 1)

        //  Show particles
        Handler().postDelayed({
            // First burst after 300 ms: up to 100 particles, each living 5000 ms at 0.2–0.5 speed,
            // emitted at once from the check image.
            val drawable = this@RegistrationSuccessActivity.drawable(R.drawable.circle2)
            ParticleSystem(this, 100, drawable, 5000)
                .setSpeedRange(0.2f, 0.5f)
                .oneShot(findViewById<ImageView>(R.id.check), 100)
        }, 300)

        // Second, smaller burst of 50 particles at 2000 ms, so the celebration repeats while the
        // first one fades.
        Handler().postDelayed({
            val drawable = this@RegistrationSuccessActivity.drawable(R.drawable.circle2)
            ParticleSystem(this, 50, drawable, 5000)
                .setSpeedRange(0.2f, 0.5f)
                .oneShot(findViewById<ImageView>(R.id.check), 100)
        }, 2000)



        //  Disable these
        findViewById<Button>(R.id.apply).isEnabled = false
        // Both inputs stay disabled until the hardware arrives, so a referral can't be posted
        // without the hardware's phone number.
        findViewById<EditText>(R.id.agent_code).isEnabled = false

        //  Load the hardware
        HardwareUtils.loadHardware(this, id, {h, _ ->
            this@RegistrationSuccessActivity.hardware = h

            // Uses !isDone so a form already closed, for example after restore, is not reopened
            // when the hardware loads.
            findViewById<Button>(R.id.apply).isEnabled = !isDone
            findViewById<EditText>(R.id.agent_code).isEnabled = !isDone

            //  Update the validity
            val calendar = Calendar.getInstance()
            // The validity date is computed on the device as now plus 365 days, not read from the
            // hardware; for example, a load on 1 March shows 1 March of the next year.
            calendar.add(Calendar.DAY_OF_YEAR, 365)

            val validityDate = Utils.prettyPrintDateTime(calendar.time, Utils.PrettyDateType.COZY)
            findViewById<TextView>(R.id.validity).text = getString(R.string.subscription_valid_until_args, validityDate)

            //  Update the shop
            if (this@RegistrationSuccessActivity.session.isRegisteringAnotherUser){
                // When registering on behalf of another user, the header names that user, the
                // referral card and share link are hidden, and a way back home is shown instead.
                findViewById<TextView>(R.id.activity_registration_success_0_0_1).text = this@RegistrationSuccessActivity.getString(R.string.you_have_registered_products_args, this@RegistrationSuccessActivity.session.usernameUserX)
                findViewById<CardView>(R.id.activity_registration_success_1).visibility = View.GONE
                findViewById<TextView>(R.id.select_contacts).visibility = View.GONE
                findViewById<TextView>(R.id.go_back_to_home_screen).visibility = View.VISIBLE
                // Clears the session flag so the other-user layout is shown only once.
                this@RegistrationSuccessActivity.session.isRegisteringAnotherUser = false
            }
        }, {}, {}, {})


        //  On Click Listeners
        findViewById<Button>(R.id.apply).setOnClickListener(object : IbuildClickListener(this){
            override fun Click(v: View?) {
                // Guards against a tap before loadHardware has delivered the hardware.
                if (this@RegistrationSuccessActivity.hardware == null){
                    Utils.toast(IbuildLocatingAppCompatActivity.context, this@RegistrationSuccessActivity.getString(R.string.please_wait_a_few_seconds))
                    return
                }

                val etAgentCode = findViewById<EditText>(R.id.agent_code)

                //  Check if its been entered
                if (etAgentCode.text.isBlank()) {
                    Utils.toast(IbuildLocatingAppCompatActivity.context, this@RegistrationSuccessActivity.getString(R.string.please_provide_a_valid_number))
                    return
                }

                val referred = etAgentCode.getValue()
                this@RegistrationSuccessActivity.saveReferralCode(referred)
            }
        })

        findViewById<TextView>(R.id.select_contacts).setOnClickListener(object : IbuildClickListener(this){
            override fun Click(v: View?) {

                //  The share url
                val url = this@RegistrationSuccessActivity.hardware?.share_url?.toString() ?: "https://share.example/1/${this@RegistrationSuccessActivity.hardware?.id}"

                //  Create an intent to send
                val sendIntent = Utils.Intent(Intent.ACTION_SEND)
                // NEW_TASK lets the share target start in its own task.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                sendIntent.type = "text/plain"

                val stringArgs = getString(R.string.share_text)
                // share_text must hold one format placeholder, which receives the URL.
                val message = String.format(stringArgs, url)
                sendIntent.putExtra(Intent.EXTRA_TEXT, message) // your data which you want to share it
                // Wraps the intent in a chooser so the user picks the sharing app each time.
                Utils.startActivity(this@RegistrationSuccessActivity, Intent.createChooser(sendIntent, this@RegistrationSuccessActivity.getString(R.string.send_to)))
            }
        })

        findViewById<TextView>(R.id.go_back_to_home_screen).setOnClickListener(object : IbuildClickListener(this){
            override fun Click(v: View?) {

                goBackToHomeScreen()
            }
        })
    }


    /*
     *
     *
     *
     * -------------------------------  UI CALLS   -----------------------------
     */

    private fun goBackToHomeScreen(){
        Utils.startActivity(this, Utils.Intent(this, DashboardActivity::class.java))
        // Finishing this screen keeps Back from returning to the success screen.
        finish()
    }

    public override fun showProgress() {

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Clears the label while the spinner shows and disables the button to block duplicate
        // submissions.
        findViewById<Button>(R.id.apply).text = " "
        findViewById<Button>(R.id.apply).isEnabled = false
    }

    public override fun hideProgress() {

         findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
         // Re-enables apply unconditionally; the success path then disables it again, so
         // hideProgress must run before that lock.
         findViewById<Button>(R.id.apply).text = "APPLY"
         findViewById<Button>(R.id.apply).isEnabled = true
    }


    /*
     *
     *
     *
     * -------------------------------  SERVER CALLS   -----------------------------
     */

    private fun saveReferralCode(referral: String) {

        val url = AppConfig.USER_REFERRALS()
        // The referred phone comes from the loaded hardware and may be null if the hardware has no
        // phone.
        val params = mapOf("referral_code" to referral, "referred_phone_number" to hardware?.phone)

        //  Proceed
        showProgress()

        val behaviour = object : IbuildJsonObjectRequest(Request.Method.POST, url, JSONObject(params), Response.Listener<JSONObject> { response ->
            hideProgress()

            Log.e(TAG, "REFERRAL CODE. Response: $response")
            // Only a response passing this check closes the form; any other response leaves it
            // open for another try.
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, this@RegistrationSuccessActivity)) {

                findViewById<Button>(R.id.apply).text = this@RegistrationSuccessActivity.getString(R.string.closed)
                findViewById<Button>(R.id.apply).isEnabled = false
                findViewById<EditText>(R.id.agent_code).isEnabled = false

                Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.success))

                // Set last, after the UI is locked, so onSaveInstanceState records the closed
                // state.
                isDone = true

            } else {
                Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.failed_try_again))
            }

        }, Response.ErrorListener { error ->
            hideProgress()

            // Network and HTTP failures are turned into a displayable message; the form stays
            // open.
            val errorMessage = AppConfig.getVolleyErrorMessageToDisplay(error)
            Utils.toast(IbuildLocatingAppCompatActivity.context, errorMessage)

        }) {
            override fun getHeaders(): MutableMap<String, String> {
                // Headers are built from the current session each time Volley asks for them, not
                // captured when the request is created.
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(), null, this@RegistrationSuccessActivity)
            }
        }

        // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier.
        behaviour.retryPolicy =  DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Queued under the "services" tag, so it can be cancelled together with other requests
        // that share that tag.
        AppController.getInstance().addToRequestQueue(behaviour, "services")
    }



    /*
     *
     *
     *
     * -------------------------------  UTILITY CALLS   -----------------------------
     */

    private fun formattedPhone(phn: String): String? {

       // An empty number marks the agent code field as required and yields null; otherwise
       // numberFormatted produces the result.
       if (TextUtils.isEmpty(phn)) {
            findViewById<EditText>(R.id.agent_code).error = getString(R.string.required_)
            return null
        } else {
            return numberFormatted(phn)
        }
    }


    /*
     *
     *
     *
     * -------------------------------  LIFE CYCLES   -----------------------------
     */

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores whether the referral was already accepted, so a recreated screen doesn't allow a
        // second submission.
        outState.putBoolean("done", isDone)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Defaults to true when the bundle or the key is missing; for example, a bundle without
        // "done" restores the form as closed.
        isDone = savedInstanceState?.getBoolean("done", true) ?: true

        if (isDone){
            // Locks the button again, since onCreate rebuilt it enabled-less but labelled for
            // applying.
            findViewById<Button>(R.id.apply).isEnabled = false
            findViewById<Button>(R.id.apply).text = getString(R.string.closed)
        }

    }
}
