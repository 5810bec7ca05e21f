/*
 * Signs a user in by phone SMS code, Google or Facebook through Firebase Auth, then asks the app's
 * backend whether that account already exists and opens LoginProcessActivity with the answer.
 * SignInFragment drives it through the SignInListener overrides: verifyPhone starts SMS
 * verification, onCodeSent stores verificationId and forceResendToken and shows the PIN panel with
 * a countdown, and the verify button turns the PIN into a credential. After a phone sign-in
 * succeeds, doAuth routes on signInMethod: phone numbers are checked with checkIfIbuildUserExists,
 * while Google and Facebook first sign in again and then check by email. The fields phone,
 * signInMethod, currentUser, codeVerified and isNew carry state between these asynchronous
 * callbacks. Once codeVerified is set, pressing verify again calls searchUser instead, which may
 * create the user through createSupplierUser.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.chaos.view.PinView
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.NonSwipeableViewPager
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.fundimjanja.Fragments.SignInFragment
import global.ibuild.modules.fundimjanja.Fragments.SignUpFragment
import global.ibuild.modules.fundimjanja.POJOs.User
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity(), SignInFragment.SignInListener {
    /**
     * Bundle key for verificationInProgress, written in onSaveInstanceState and read back so that
     * onStart can restart phone verification after the activity is recreated.
     */
    val KEY_VERIFY_IN_PROGRESS = "VERIFY_IN_PROGRESS"

    val TAG = "LOGIN"

    /**
     * Codes passed to updateUi; each selects which panels it shows and whether the resend timer
     * starts.
     */
    val STATE_VERIFY_SUCCESS = 0
    val STATE_VERIFY_FAILED = 1
    val STATE_CODE_SENT = 2
    val STATE_SIGNED_IN = 3

    /**
     * Request code for the Google sign-in intent, matched in onActivityResult.
     */
    val RC_SIGN_IN = 3349

    /**
     * Set in onCreate; the nested callback classes also read it through context.auth to get the
     * signed-in user.
     */
    lateinit var auth: FirebaseAuth

    private lateinit var googleClient: GoogleSignInClient
    private lateinit var facebookCallbackMgr: CallbackManager

    /**
     * Countdown that drives the resend label; startTimer replaces it and cancelTime stops it
     * early.
     */
    var timer: CountDownTimer? = null

    /**
     * Firebase user from the latest successful credential sign-in; createSupplierUser dereferences
     * it with !!, and proceedToNextPage reads its email and display name.
     */
    var currentUser: FirebaseUser? = null

    var signUpFragment: SignUpFragment? = null
    var signInFragment: SignInFragment? = null
    var pagerAdapter: PagerAdapter? = null

    /**
     * Chosen in verifyPhone; doAuth routes on it once the phone step has finished.
     */
    var signInMethod: SignInFragment.SignInMethod? = null

    /**
     * Built in onCreate and reused for both the first request and the resend request, so
     * onCodeSent restarts the timer in either case.
     */
    var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
    /**
     * Comes from onCodeSent; resendVerificationCode does nothing until it is set.
     */
    var forceResendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Comes from onCodeSent; verifyPhoneNumberWithCode needs it to build a credential from the
     * typed PIN.
     */
    var verificationId: String? = null
    var verificationInProgress = false

    private var progress: ProgressDialog? = null


    /**
     * Set after a phone credential sign-in succeeds; it switches the verify button from checking
     * the PIN to calling searchUser.
     */
    private var codeVerified = false
    /**
     * Taken from Firebase's additionalUserInfo; searchUser skips the backend lookup only when this
     * is exactly true.
     */
    private var isNew: Boolean? = null
    var isSupplier: Boolean? = null
    /**
     * Number given to verifyPhone; it is reused for resending, the phone_no lookup, the session
     * username and the created user record.
     */
    var phone: String? = null

    // Fills the empty PIN field with the OTP taken from an incoming SMS broadcast
    private val receiver = object : BroadcastReceiver() {
        // The PIN is written only while the field is empty, so a code the user typed, or one that
        // auto-verification already filled in, is not overwritten.
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == "otp") {
                val message = Utils.getIntentString(intent, ExtrasTag.message)
                Log.e("SMS", "broadcast received")
                if (findViewById<PinView>(R.id.pinView).text?.length == 0) {
                    findViewById<PinView>(R.id.pinView).setText(K.retrieveOTP(message))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_login_2)
        settings = PreferenceManager.getDefaultSharedPreferences(this)
        database = K.getDatabase().reference
        session = SessionManager.session()
        FacebookSdk.sdkInitialize(this)
        // Restoring here, before onStart runs, lets onStart see the saved verificationInProgress
        // flag, because the framework's own onRestoreInstanceState call comes only after onStart.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState)
        }

        auth = FirebaseAuth.getInstance()

        // requestIdToken with the web client id makes the GoogleSignInAccount carry an idToken,
        // and firebaseAuthWithGoogle needs that token for GoogleAuthProvider.getCredential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build()
        googleClient = GoogleSignIn.getClient(this, gso)

        facebookCallbackMgr = CallbackManager.Factory.create()

        signInFragment = SignInFragment()
        signUpFragment = SignUpFragment()

        pagerAdapter = PagerAdapter(supportFragmentManager, this)
        // Both fragments are created just before this call, so the !! operators here cannot fail.
        pagerAdapter?.addAllFrags(signInFragment!!, signUpFragment!!)
        findViewById<NonSwipeableViewPager>(R.id.viewpager)?.adapter = pagerAdapter

        // Goes back from the PIN panel to the pager so that the user can enter another number.
        findViewById<TextView>(R.id.change_number).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View?) {
                findViewById<NonSwipeableViewPager>(R.id.viewpager)?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.layout_welcome)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.verify_ui)?.visibility = View.GONE
                signInFragment?.animateIn()
            }
        })

        // Before the code is verified this checks the PIN; afterwards it looks the user up by
        // Firebase uid, or by an empty string if no user is set.
        findViewById<Button>(R.id.verify)?.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View?) {
                if (codeVerified) {
                    searchUser(currentUser?.uid ?: "")
                } else {
                    verifyPhoneNumberWithCode()
                }
            }
        })

        findViewById<LinearLayout>(R.id.resend).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View?) {
                resendVerificationCode()
            }
        })
        // Resend stays disabled until the countdown finishes or cancelTime runs, because resending
        // also needs forceResendToken from onCodeSent.
        findViewById<LinearLayout>(R.id.resend).isEnabled = false

        progress = ProgressDialog(this)
        progress?.setMessage(getString(R.string.loading))
        progress?.setCancelable(false)

        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Called when Firebase verifies the number without the user typing the code. The PIN
            // panel is shown with the SMS code, or with the "------" placeholder when there is
            // none, the timer is stopped, and the credential is signed in directly.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                updateUi(STATE_VERIFY_SUCCESS, credential)
                cancelTime()
                phoneCredential = credential
                signInWithPhoneAuthCredential(credential)
            }

            // Clearing verificationInProgress stops onStart from retrying a request that has
            // already failed; the error type decides which message is shown.
            override fun onVerificationFailed(e: FirebaseException) {
                hideProgress()
                verificationInProgress = false

                cancelTime()

                if (e is FirebaseAuthInvalidCredentialsException) {
                    signInFragment?.showPhoneError(getString(R.string.invalid_phone_number))
                } else if (e is FirebaseTooManyRequestsException) {
                    Utils.toast(this@LoginActivity, getString(R.string.quota_exceeded))
                } else if (e is FirebaseNetworkException) {
                    Utils.toast(this@LoginActivity, getString(R.string.connection_problem))
                } else {
                    Log.e("ERRORR", e.toString())
                    Utils.toast(this@LoginActivity, getString(R.string.sorry_please_try_again))
                }
            }

            // Both values must be stored before the PIN can be checked or a resend can be made.
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                super.onCodeSent(verificationId, token)
                hideProgress()
                this@LoginActivity.verificationId = verificationId
                forceResendToken = token

                updateUi(STATE_CODE_SENT)
            }
        }

        // Signing out any existing Firebase session means every visit starts unauthenticated, so
        // currentUser always comes from a sign-in made on this screen.
        if (auth.currentUser != null) {
            auth.signOut()
        }

        // The caller sees a cancelled result unless a later step replaces it.
        setResult(Activity.RESULT_CANCELED)
    }

    /**
     * SignInFragment passes in its Facebook button. The callback is registered with
     * facebookCallbackMgr, which onActivityResult feeds, so the login outcome arrives here.
     */
    override fun initFbButton(btn: LoginButton) {
        facebookBtn = btn
        btn.setPermissions("email", "public_profile")
        btn.registerCallback(facebookCallbackMgr, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                Log.e(TAG, "facebook:onSuccess:$loginResult")
                // A result without an access token returns quietly and never reaches Firebase.
                handleFacebookAccessToken(loginResult?.accessToken ?: return)
            }

            override fun onCancel() {
                Log.e(TAG, "facebook:onCancel")
                hideProgress()
                Utils.toast(this@LoginActivity, getString(R.string.please_try_again))
            }

            override fun onError(error: FacebookException?) {
                Log.e(TAG, "facebook:onError", error)
                hideProgress()
                Utils.toast(this@LoginActivity, getString(R.string.sorry_please_try_again))
            }
        })
    }

    var facebookBtn: LoginButton? = null
    /**
     * Reuses a cached, unexpired Facebook token; otherwise it clicks the stored button to start
     * the Facebook login UI, which does nothing if initFbButton has not run yet.
     */
    override fun facebookSignIn() {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && !accessToken.isExpired)
            handleFacebookAccessToken(accessToken)
        else
            facebookBtn?.performClick()
    }

    /**
     * Makes a Graph "me" request for the id, email, first_name and last_name fields. It then calls
     * then with the email and a full name built from the first and last names through the
     * full_name_args string, keeping the progress dialog up until the response arrives.
     */
    fun getFacebookData(token: AccessToken, then: (String, String) -> Unit) {
        showProgressDialog()
        val request = GraphRequest.newMeRequest(token) { fbObject, response ->
            hideProgress()
            try {
                then.invoke(Utils.getString(fbObject, "email"), getString(R.string.full_name_args, Utils.getString(fbObject, "first_name"), Utils.getString(fbObject, "last_name")))
            } catch (je: JSONException) {
            }
        }
        val parameters = Bundle()
        parameters.putString("fields", "id,email,first_name,last_name")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * A cached Google account that still has an idToken skips the chooser; otherwise the sign-in
     * intent is started and its result comes back through onActivityResult with RC_SIGN_IN.
     */
    override fun googleSignIn() {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account?.idToken != null)
            firebaseAuthWithGoogle(account)
        else {
            val signInIntent = googleClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed to the Facebook callback manager first so that the Facebook login
        // callbacks fire; only RC_SIGN_IN results are treated as Google sign-ins.
        facebookCallbackMgr.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                Log.d(TAG, "firebaseAuthWithGoogle:" + account!!.id)
                firebaseAuthWithGoogle(account)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e)
                hideProgress()
                Utils.toast(this, getString(R.string.sorry_please_try_again))
            }
        }
    }

    /**
     * Exchanges the Google idToken for a Firebase credential. On success the backend is checked by
     * the account's URL-encoded email; on failure the Google email goes to handleAuthError so that
     * an email collision can be explained to the user.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        showProgressDialog()
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    hideProgress()
                    if (task.isSuccessful) {
                        // Sign in success, look the user up by email
                        Log.d(TAG, "signInWithCredential:success")
                        currentUser = auth.currentUser

                        checkIfIbuildUserExists("email_address", Utils.urlVal(auth.currentUser?.email))
                    } else {
                        handleAuthError(task.exception, acct.email)
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                        Utils.toast(this, "Authentication Failed.")
                    }
                }
    }

    /**
     * Acts only on a user collision when an email is known. It asks Firebase which providers that
     * email already uses and shows them, mapping provider ids to names; for example,
     * ["google.com", "password"] reads "Sign In with Google, password to continue".
     */
    fun handleAuthError(exception: Exception?, usedEmail: String?) {
        if (exception is FirebaseAuthUserCollisionException && usedEmail != null) {
            auth.fetchSignInMethodsForEmail(usedEmail).addOnSuccessListener {
                AlertDialog.Builder(this)
                        .setTitle("Existing Accounts")
                        .setMessage("You have already used this email to sign in. Sign In with ${it.signInMethods?.joinToString { method ->
                            when (method) {
                                GoogleAuthProvider.PROVIDER_ID -> "Google"
                                FacebookAuthProvider.PROVIDER_ID -> "Facebook"
                                else -> method
                            }
                        }} to continue")
                        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                        .create()
                        .show()
            }

        }
    }

    /**
     * Exchanges the Facebook token for a Firebase credential; the result is handled by
     * FacebookTokenCompleteListener.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:$token")
        showProgressDialog()

        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, FacebookTokenCompleteListener(this, token))
    }

    /**
     * On success this fetches the Facebook email and checks the backend by it. On failure it
     * passes a null email, so handleAuthError never shows the collision dialog for Facebook.
     */
    class FacebookTokenCompleteListener(private val context: LoginActivity, private val token: AccessToken) : OnCompleteListener<AuthResult> {
        override fun onComplete(task: Task<AuthResult>) {
            context.hideProgress()
            if (task.isSuccessful) {
                // Sign in success, look the user up by the Facebook email
                Log.d(context.TAG, "signInWithCredential:success")
                context.currentUser = context.auth.currentUser
                context.getFacebookData(token) { email, name ->
                    context.checkIfIbuildUserExists("email_address", Utils.urlVal(email))
                }
            } else {
                context.handleAuthError(task.exception, null)
                // If sign in fails, display a message to the user.
                Log.w(context.TAG, "signInWithCredential:failure", task.exception)
                Utils.toast(context, "Authentication failed.")
            }
        }
    }

    /**
     * The progress dialog stays up on success because doAuth goes on to further network or sign-in
     * steps. On failure it is hidden, and only an invalid-credential error marks the PIN field.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        showProgressDialog()
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    verificationInProgress = false

                    if (task.isSuccessful) {
                        // These values must be set before doAuth, because searchUser,
                        // createSupplierUser and proceedToNextPage read them later.
                        codeVerified = true
                        val user = task.result?.user
                        isNew = task.result?.additionalUserInfo?.isNewUser
                        currentUser = user
                        // When another user is being registered, the session records the verified
                        // phone number as that user's name through setUsernameUserX.
                        if (session.isRegisteringAnotherUser())
                            session.setUsernameUserX(user?.phoneNumber)

                        doAuth()
                    } else {
                        hideProgress()
                        // Sign in failed, display a message and update the UI
                        Log.e(TAG, "signInWithCredential:failure", task.exception)
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            findViewById<PinView>(R.id.pinView).error = getString(R.string.invalid_sms_mfa_code)
                        }
                    }
                }
    }

    private fun verifyPhoneNumberWithCode() {
        // The "------" placeholder that updateUi writes when there is no SMS code is rejected here
        // as not a real code, just like an empty field.
        if (verificationId != null && findViewById<PinView>(R.id.pinView).text.toString() != "------" && findViewById<PinView>(R.id.pinView).text?.isNotEmpty() == true) {
            val credential = PhoneAuthProvider.getCredential(verificationId!!, findViewById<PinView>(R.id.pinView).text.toString())
            signInWithPhoneAuthCredential(credential)
        } else {
            Utils.toast(this@LoginActivity, getString(R.string.please_enter_mfa))
        }
    }

    private fun resendVerificationCode() {
        // Both values come from an earlier verifyPhone and onCodeSent; without them the method
        // does nothing. The token asks Firebase to resend with the same 60-second timeout as the
        // first request.
        if (phone != null && forceResendToken != null) {
            Utils.toast(this, getString(R.string.sending_code___))
            showProgressDialog()
            PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(
                            phone!!, //USER INPUT
                            60L, //TIMEOUT
                            TimeUnit.SECONDS, //TIME FORMAT
                            this, //CALLING ACTIVITY
                            callbacks!!, //Callbacks
                            forceResendToken!!)
        }
    }

    /**
     * STATE_VERIFY_SUCCESS and STATE_CODE_SENT both hide the pager and welcome header and show the
     * PIN panel, animating it only when it was not already visible, so repeated calls do not
     * replay the animation. STATE_CODE_SENT also starts the countdown, and STATE_SIGNED_IN goes
     * back to the pager.
     */
    private fun updateUi(state: Int, credential: PhoneAuthCredential? = null) {
        if (state == STATE_VERIFY_SUCCESS) {
            findViewById<NonSwipeableViewPager>(R.id.viewpager)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layout_welcome)?.visibility = View.GONE
            if (findViewById<LinearLayout>(R.id.verify_ui)?.visibility != View.VISIBLE)
                animateIn()
            findViewById<LinearLayout>(R.id.verify_ui)?.visibility = View.VISIBLE

            credential?.let {
                if (credential.smsCode != null) {
                    findViewById<PinView>(R.id.pinView)?.setText(credential.smsCode)
                } else {
                    findViewById<PinView>(R.id.pinView)?.setText("------")
                }
            }
        } else if (state == STATE_VERIFY_FAILED) {
            Utils.doNothing(state, credential)
        } else if (state == STATE_CODE_SENT) {
            findViewById<NonSwipeableViewPager>(R.id.viewpager)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layout_welcome)?.visibility = View.GONE
            if (findViewById<LinearLayout>(R.id.verify_ui)?.visibility != View.VISIBLE)
                animateIn()
            findViewById<LinearLayout>(R.id.verify_ui)?.visibility = View.VISIBLE
            startTimer()
        } else if (state == STATE_SIGNED_IN) {
            findViewById<NonSwipeableViewPager>(R.id.viewpager)?.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layout_welcome)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.verify_ui)?.visibility = View.GONE
            // After 500 ms the flag is cleared and the pager moves to page index 1 with a smooth
            // scroll.
            Handler().postDelayed({
                verificationInProgress = false
                findViewById<NonSwipeableViewPager>(R.id.viewpager)?.setCurrentItem(1, true)
            }, 500)
        }

    }

    var phoneCredential: PhoneAuthCredential? = null

    /**
     * When session.enablePreReleaseFeature(1) is true and no other user is being registered, SMS
     * verification is skipped and doAuth runs straight away. Otherwise the prompt text is set and
     * Firebase is asked for a code with a 60-second timeout; verificationInProgress becomes true
     * only if that call does not throw.
     */
    override fun verifyPhone(phoneNumber: String, method: SignInFragment.SignInMethod) {
        phone = phoneNumber
        signInMethod = method
        if (session.enablePreReleaseFeature(1) && !session.isRegisteringAnotherUser()) {
            doAuth()
            return
        }
        showProgressDialog()
        try {
            findViewById<TextView>(R.id.verify_msg).setText(getString(R.string.please_enter_mfa_with_arg, phoneNumber))
            PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(
                            phoneNumber,
                            60L,
                            TimeUnit.SECONDS,
                            this,
                            callbacks!!
                    )
            verificationInProgress = true
        } catch (e: Exception) {
            ExceptionHandler.handleAndContinue(e, this, phoneNumber, phone, verificationInProgress)
            hideProgress()
            Utils.toast(this, getString(R.string.please_try_again))
        }
    }

    /**
     * Phone sign-ins go straight to the backend lookup by phone_no. Google and Facebook start
     * those sign-in flows, which do their own email lookup afterwards; a null or other method does
     * nothing.
     */
    private fun doAuth() {
        when (signInMethod) {
            SignInFragment.SignInMethod.phone -> {
                checkIfIbuildUserExists("phone_no", Utils.urlVal(phone))
            }
            SignInFragment.SignInMethod.google -> googleSignIn()
            SignInFragment.SignInMethod.facebook -> facebookSignIn()
            else -> {
            }
        }
    }


    override fun onStart() {
        super.onStart()
        // Restarts verification that was in progress when the activity was last saved, using the
        // restored flag together with phone and signInMethod.
        if (verificationInProgress && phone != null)
            verifyPhone(phone!!, signInMethod!!)
    }

    /**
     * Shows the dialog only if it is not already showing. A message set here stays on the dialog
     * for later calls that pass none. An exception that Utils.unattached recognises is dropped;
     * any other is reported.
     */
    fun showProgressDialog(message: String? = null) {
        try {
            if (progress?.isShowing == false) {
                message?.let { progress?.setMessage(it) }
                progress?.show()
            }
        } catch (e: Exception) {
            if (!Utils.unattached(e))
                ExceptionHandler.handleAndContinue(e, this, message)
        }
    }

    /**
     * Besides the base-class hideProgress, this dismisses the local ProgressDialog and calls
     * dismissProgress, so every progress indicator goes away.
     */
    override fun hideProgress() {
        super.hideProgress()
        if (progress?.isShowing == true) {
            progress?.dismiss()
        }
        dismissProgress()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
    }

    /**
     * A new Firebase user goes straight to account creation. Everyone else is looked up through
     * the functions usercheck endpoint with their uid, and SearchUserCallback handles the reply.
     */
    private fun searchUser(signedInUserId: String) {
        if (isNew == true) {
            createSupplierUser()
            return
        }
        val client = AppConfig.OkHttpClient()
        val apiUrl = HttpUrl.parse(session.functionsUrl("https://functions.example/usercheck"))?.newBuilder()
        apiUrl?.addQueryParameter("uid", signedInUserId)

        val url = apiUrl?.build().toString()
        val request = Request.Builder()
                .url(url)
                .build()
        showProgressDialog()
        client.newCall(request).enqueue(SearchUserCallback(this))
    }

    /**
     * Handles the usercheck reply. A successful HTTP status leads to checkIfIbuildUserExists by
     * uid, a 404 creates the account, and other outcomes show an error toast. The body is read
     * once, before the branches run.
     */
    class SearchUserCallback(private val context: LoginActivity) : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            context.hideProgress()
            Utils.toast(context, context.getString(R.string.internet_problem_please_try_again))
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call?, response: okhttp3.Response) {
            try {
                context.hideProgress()
                val responseBody = response.body()

                val userRetrievalRespMap = Utils.convertToHashMap(responseBody?.string()
                        ?: "")

                when {
                    responseBody == null -> {
                        Utils.toast(context, context.getString(R.string.internet_problem_please_try_again))
                    }
                    response.isSuccessful -> {
                        context.checkIfIbuildUserExists("uid", context.auth.currentUser?.uid ?: "")
                    }
                    response.code() == 404 -> {
                        context.createSupplierUser()
                    }
                    AppConfig.serverNotFound(response.code(), responseBody) -> {
                        Utils.toast(context, context.getString(R.string.internet_problem_please_try_again))
                    }
                    else -> {
                        Utils.toast(context, context.getString(R.string.unknown_error))
                    }
                }
            } catch (e: Exception) {
                context.hideProgress()
                Utils.toast(context, context.getString(R.string.unknown_error))
            }
        }
    }

    /**
     * Builds a User from the current Firebase uid and the verified phone (or an empty string). The
     * query carries the uid, email, username and phone read back from that object, plus a fresh
     * created_at timestamp, and CreateUserCallback handles the reply.
     */
    fun createSupplierUser() {
        val userData = User(currentUser!!.uid, null, phone ?: "", null, null, false, 0.0, System.currentTimeMillis().toString())

        val client = AppConfig.OkHttpClient()
        val apiUrl = HttpUrl.parse(session.functionsUrl("https://functions.example/createUser"))?.newBuilder()

        apiUrl?.addQueryParameter("uid", userData.uid)
        apiUrl?.addQueryParameter("email", userData.email)
        apiUrl?.addQueryParameter("username", userData.username)
        apiUrl?.addQueryParameter("phone", userData.phone)
        apiUrl?.addQueryParameter("created_at", System.currentTimeMillis().toString())


        val url = apiUrl?.build().toString()
        val request = Request.Builder()
                .url(url)
                .build()

        showProgressDialog()
        Utils.toast(this, getString(R.string.finalizing___))
        client.newCall(request).enqueue(CreateUserCallback(this, request, userData))
    }

    /**
     * On success the session takes the User that was sent, the server's message is shown (with a
     * fallback text when there is none), and LoginProcessActivity replaces this screen. Failures
     * only show a toast, leaving the user on the PIN panel.
     */
    class CreateUserCallback(private val context: LoginActivity, private val request: Request, private val userData: User) : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            context.hideProgress()
            Utils.toast(context, context.getString(R.string.sorry_account_failed_to_be_created))
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call?, response: okhttp3.Response) {
            try {
                context.hideProgress()
                val responseBody = response.body()

                val accountCreationRespMap = Utils.convertToHashMap(responseBody?.string()
                        ?: "")
                accountCreationRespMap["message"].run {
                    when {
                        responseBody == null -> {
                            Utils.toast(context, context.getString(R.string.sorry_we_couldnt_sign_you_in))
                        }
                        response.isSuccessful -> {
                            context.session.assignEntryValuesToSession(userData)

                            Utils.toast(context, accountCreationRespMap["message"]?.toString()
                                    ?: context.getString(R.string.sorry_we_couldnt_sign_you_in))
                            context.session.setEntryValues()

                            Utils.startActivity(LoginProcessActivity::class.java, context)
                            context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            context.finish()
                        }
                        AppConfig.serverNotFound(response.code(), responseBody) -> {
                            Utils.toast(context, AppConfig.serverNotFound(context))
                        }
                        else -> {
                            Utils.toast(context, context.getString(R.string.sorry_account_failed_to_be_created))
                        }
                    }
                }
            } catch (e: Exception) {
                context.hideProgress()
                Utils.toast(context, context.getString(R.string.sorry_account_failed_to_be_created))
            }
        }

    }

    /**
     * Builds the query as "?<fieldName>=<fieldValue>" and appends "&country_id=<id>" only when a
     * country was selected before; for example, "?phone_no=<value>&country_id=<id>". The decision
     * comes from the status_code field in the JSON body, not from the HTTP status: 404 means a new
     * registration and 200 means an existing user.
     */
    fun checkIfIbuildUserExists(fieldName: String, fieldValue: String) {
        val country = session.getLastClientCountrySelected()
        val url = "${AppConfig.USERS_CHECK()}?$fieldName=$fieldValue" + if (country != null) "&country_id=${country.ibuildCountryId()}" else ""

        showProgressDialog()
        val verifyRequest = object : JsonObjectRequest(com.android.volley.Request.Method.GET, url, JSONObject(),
                Response.Listener { response ->
                    hideProgress()
                    try {
                        Log.e("RESPONSE", response?.toString())
                        if (response != null) {
                            when (Utils.getInteger(response, "status_code")) {
                                400 -> Utils.toast(this@LoginActivity, AppConfig.responseNotGoodToProceedReason(response, IbuildAppCompatActivity.context))
                                404 -> //Ibuild user is registering
                                    proceedToNextPage(false)
                                200 -> //Ibuild user already exists
                                    proceedToNextPage(true)
                                else -> Utils.doNothing(phone, Utils.getInteger(response, "status_code"), response)
                            }

                        } else
                            Utils.toast(this@LoginActivity, getString(R.string.error_messageunknown))
                    } catch (e: Exception) {
                        // Any failure while handling a successful response is rethrown as a
                        // runtime exception carrying the response.
                        throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response))
                    }
                },
                Response.ErrorListener { ex ->
                    hideProgress()
                    try {
                        // For HTTP errors the body is decoded as UTF-8 JSON and read the same way.
                        // A missing network response or a body that is not JSON lands in the
                        // catch, which reports the error and shows Volley's message instead.
                        val responseBody = String(ex.networkResponse.data, Charset.forName("UTF-8"))

                        val userRetrievalRespMap = JSONObject(responseBody)

                        when (Utils.getInteger(userRetrievalRespMap, "status_code")) {
                            400 ->
                                Utils.toast(this@LoginActivity, AppConfig.responseNotGoodToProceedReason(userRetrievalRespMap, IbuildAppCompatActivity.context))
                            404 -> //Ibuild user is registering
                                proceedToNextPage(false)
                            else ->
                                Utils.doNothing(phone, Utils.getInteger(userRetrievalRespMap, "status_code"), responseBody)
                        }
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(ex, this, url, phone)
                        Utils.toast(this@LoginActivity, AppConfig.getVolleyErrorMessageToDisplay(ex))
                    }
                }) {}
        // The first argument is the initial timeout in milliseconds, set to zero here; retries use
        // Volley's default count and backoff multiplier.
        verifyRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The tag "check_user" identifies this request in the shared queue.
        AppController.getInstance().addToRequestQueue(verifyRequest, "check_user")
    }

    /**
     * Opens LoginProcessActivity with isNew set to the opposite of userExists and forwards the
     * incoming link extra. For a new user with an email (Google or Facebook), it fills in the
     * email and splits the display name on spaces: "A B C" gives firstName "A" and surname "B",
     * and the third word is dropped.
     */
    private fun proceedToNextPage(userExists: Boolean) {
        if (!session.isRegisteringAnotherUser())
            session.setUsername(phone)

        val loginProcessIntent = Utils.Intent(this, LoginProcessActivity::class.java)
                .putExtra("isNew", userExists.not())
                .putExtra("link", intent.getStringExtra("link"))
                .putExtra("isSupplier", isSupplier)
        if (!userExists && currentUser?.email != null) {
            val nameSplit = currentUser?.run { displayName?.split(" ") }
            loginProcessIntent.putExtra("email_address", currentUser?.email)
            session.setEmail(currentUser?.email)
            loginProcessIntent.putExtra("firstName", nameSplit?.first())
            loginProcessIntent.putExtra("surname", nameSplit?.getOrNull(1))
        }
        Utils.startActivity(this, loginProcessIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    private fun enableViews(vararg views: View) {
        views.forEach {
            it.isEnabled = true
        }
    }

    private fun disableViews(vararg views: View) {
        views.forEach {
            it.isEnabled = false
        }
    }

    /**
     * Each of the five PIN-panel views starts fully transparent and 200 px to the right. They fade
     * and slide in over 500 ms with start delays of 0, 100, 200, 300 and 400 ms, so they appear
     * one after another, and each ends at a translationX of 1.
     */
    fun animateIn() {
        arrayOf(
                findViewById<PinView>(R.id.pinView),
                findViewById<Button>(R.id.verify),
                findViewById<LinearLayout>(R.id.resend),
                findViewById<TextView>(R.id.verify_msg),
                findViewById<TextView>(R.id.change_number)
        ).apply {
            forEach {
                it.alpha = 0f
                it.translationX = 200f
            }

            forEachIndexed { i, view ->
                view.animate().setStartDelay((i * 100).toLong()).alpha(1f).translationX(1f).setDuration(500)
                        .setInterpolator(DecelerateInterpolator())
            }
        }
    }

    override fun onResume() {
        // The OTP receiver is registered only while the activity is in the foreground; onPause
        // unregisters it.
        Utils.registerReceiver(LocalBroadcastManager.getInstance(this), receiver, IntentFilter("otp"))
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        Utils.unregisterReceiver(LocalBroadcastManager.getInstance(this), receiver)

    }

    /**
     * Formats milliseconds as hours, minutes and seconds by taking away the whole larger units at
     * each step. For example, 39000 gives "00:00:39", and 3723000 gives 1 h, 62 − 60 = 2 min and
     * 3723 − 3720 = 3 s, so "01:02:03".
     */
    private fun formatMillis(long: Long): String {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(long),
                TimeUnit.MILLISECONDS.toMinutes(long) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(long)),
                TimeUnit.MILLISECONDS.toSeconds(long) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(long)))
    }

    /**
     * Any previous countdown is cancelled first so that two timers never write the label. For 40
     * s, ticking once a second, resend stays disabled and change-number stays hidden; onFinish
     * brings both back.
     */
    private fun startTimer() {
        timer?.cancel()
        findViewById<LinearLayout>(R.id.resend).isEnabled = false
        findViewById<TextView>(R.id.change_number).visibility = View.GONE
        timer = object : CountDownTimer(40000, 1000) {


            override fun onFinish() {
                findViewById<TextView>(R.id.resend_text).text = getString(R.string.resend_sms)
                findViewById<LinearLayout>(R.id.resend).isEnabled = true
                findViewById<TextView>(R.id.change_number).visibility = View.VISIBLE

            }

            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.resend_text).text = getString(
                        R.string.resend_sms_with_millis_arg,
                        formatMillis(millisUntilFinished)
                )
            }
        }.start()
    }

    /**
     * Stops the countdown early, as when verification completes or fails, and puts the resend
     * controls back to their finished state.
     */
    private fun cancelTime() {
        timer?.cancel()
        findViewById<TextView>(R.id.resend_text).text = getString(R.string.resend_sms)
        findViewById<LinearLayout>(R.id.resend).isEnabled = true
        findViewById<TextView>(R.id.change_number).visibility = View.VISIBLE
    }

    /**
     * Closes the screen directly, keeping whatever result was set (RESULT_CANCELED unless
     * something changed it).
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Key handling is passed on to genericOnKeyDown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return genericOnKeyDown(keyCode, event)
    }

}
