/*
 * Prefills email, phone and password fields from the session, then signs in to Firebase Auth with
 * the entered email and password, finishing and opening DashboardActivity on success. A menu item
 * sends the same fields as JSON in a PUT request through OkHttp. That callback arrives off the
 * main thread, so view updates are posted with runOnUiThread. A progress dialog is shown before
 * each request and dismissed on success and on failure.
 */
package global.ibuild.modules.shared_files.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import kotlinx.android.synthetic.main.activity_masquerade_test.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

class MasqueradeTestActivity : IbuildLocatingAppCompatActivity() {
    /**
     * Assigned in onCreate before the button listener exists, so signInWithEmail always sees it
     * initialised.
     */
    private lateinit var auth: FirebaseAuth
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_masquerade_test)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        auth = FirebaseAuth.getInstance()
        email.setText(session.email)
        phone.setText(session.username)
        // The stored session password gets the "#firebase" suffix, and sign-in uses that combined
        // value unless the user edits it.
        password.setText(session.password + "#firebase")
        btn_signin.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View?) {
                // Sign-in runs only when K.validated returns true for all three fields, although
                // sign-in itself reads only email and password.
                if (K.validated(email, password, phone)) signInWithEmail()
            }
        })
    }

    private fun signInWithEmail() {
        showProgress(getString(R.string.logging_in___))
        // These locals shadow the email and password views, and trim drops surrounding whitespace
        // from typed or prefilled text.
        val email = email.getValue().trim()
        val password = password.getValue().trim()
        auth.signInWithEmailAndPassword(email, password).addOnSuccessListener(object : OnSuccessListener<AuthResult?> {
            override fun onSuccess(authResult: AuthResult?) {
                dismissProgress()
                Utils.toast(this@MasqueradeTestActivity, R.string.success)
                // finish comes before startActivity, so this screen leaves the back stack while
                // its context can still launch the dashboard.
                finish()
                startActivity(
                    Utils.Intent(
                        this@MasqueradeTestActivity,
                        DashboardActivity::class.java
                    )
                )
            }
        }).addOnFailureListener(object : OnFailureListener {
            // On failure the activity stays open with its fields intact, so the user can correct
            // them and retry.
            override fun onFailure(e: Exception) {
                dismissProgress()
                Utils.toastException(this@MasqueradeTestActivity, e)
            }
        })
    }

    override fun onBackPressed() {
        // Closes this activity and the ones below it in the task, so Back leaves the app instead
        // of returning to an earlier screen.
        finishAffinity()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_masquerade, menu)
        return true
    }

    override fun OptionsItemSelected(it: MenuItem?): Boolean {
        // Only set_pwd triggers the upload, and every item, this one included, still reaches the
        // superclass handler.
        if (it?.itemId == R.id.set_pwd) attachCredentials()
        return super.OptionsItemSelected(it)
    }

    /** Sends the entered email, phone and password to the update-user endpoint. */
    private fun attachCredentials() {
        val client = AppConfig.OkHttpClient()
        // Captured before the request so onResponse writes back exactly the value sent, even if
        // the field changes meanwhile.
        val pwd = password.getValue().trim()
        val MEDIA_TYPE: MediaType? = MediaType.parse("application/json")
        // The body has three string keys: email, customer_phone and password.
        val json = JSONObject()
            .put("email", email.getValue().trim())
            .put("customer_phone", phone.getValue().trim())
            .put("password", pwd)
            .toString()
        val body = RequestBody.create(MEDIA_TYPE, json)
        val request: Request = Request.Builder()
            .url(session.functionsUrl("https://cloud-functions.example/updateUser"))
            .put(body)
            .build()
        showProgress(getString(R.string.loading___))
        // enqueue returns immediately, and the callbacks run on an OkHttp worker thread rather
        // than the UI thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ExceptionHandler.handleAndContinue(e, this)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        dismissProgress()
                        Utils.toast(this@MasqueradeTestActivity, R.string.connection_problem)
                    }
                })
            }

            @Throws(
                IOException::class
            )
            override fun onResponse(call: Call, response: Response?) {
                // string() consumes the body, so it is read once here on the worker thread and
                // reused inside the UI runnable.
                val respBody: String? = response?.body()?.string()
                Utils.LogD("MASQUERADE", respBody)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        dismissProgress()
                        // A response outside the 2xx range shows the raw server body as the toast
                        // text.
                        if (response != null && !response.isSuccessful) {
                            Utils.toast(this@MasqueradeTestActivity, respBody)
                        } else {
                            Utils.toast(this@MasqueradeTestActivity, R.string.success)
                            // Email is reset from the session and password is set to the value
                            // just sent, while the phone field is left as entered.
                            email.setText(session.email)
                            password.setText(pwd)
                        }
                    }
                })
            }
        })
    }
}
