/*
 * Runs the PIN step of the login process in three modes: sign-up (choose and confirm a PIN and
 * accept the terms), login with an existing PIN, and PIN reset with a code the server sends. The
 * next button reads isPasswordReset, codeVerified and isSignUp at click time to pick a branch.
 * Each server call is a Volley request queued on AppController, and its listeners write into the
 * SessionManager singleton. After login, processLoginData picks a role, and the projects request
 * in getOngoingProjectsAndFinish then opens the account switcher, finishes an agent's registration
 * of another user, or opens the dashboard.
 */
package global.ibuild.modules.fundimjanja.Fragments.LoginProcess

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.chaos.view.PinView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.SpokenLanguage
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.fundimjanja.Activities.LoginActivity
import global.ibuild.modules.fundimjanja.Activities.LoginProcessActivity
import global.ibuild.modules.fundimjanja.Activities.RegisterHardware
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.K.validated
import global.ibuild.modules.fundimjanja.Services.events.OtpEvent
import global.ibuild.modules.fundimjanja.Utils.LoginUtils
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.Utils.toast
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.models.Businesses_Model
import global.ibuild.modules.shared_files.models.Roles_Model
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.supplies_module.Utils.Util
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Created through newInstance; the host activity may also implement LoginProcessFlow, which lets
 * this fragment report credentials and move the host's flow forward.
 */
class PINFragment : BaseFragment() {

    /**
     * Chooses between sign-up and login mode; it stays true unless the "isSignUp" argument set by
     * newInstance says otherwise.
     */
    private var isSignUp: Boolean = true
    /**
     * Reset code returned by the server in getPasswordResetCode. verifyPasswordResetCode compares
     * the typed code against it, and updateActualPin appends it to the reset URL. It stays null
     * until a code has been requested.
     */
    private var resetCode: String? = null
    /**
     * Set once the typed reset code matches resetCode. It switches initResetPassword from the code
     * box to the new-PIN field and makes the next button submit the new PIN.
     */
    private var codeVerified: Boolean = false
    /**
     * Host activity seen as LoginProcessFlow, or null when the host does not implement it; in that
     * case the updateLocation, updateProcess and proceedToNextPage calls are skipped.
     */
    private var flowProcess: LoginProcessFlow? = null
    private lateinit var supplierPrefs: SharedPreferences
    val session: SessionManager = SessionManager.session()
    /**
     * Set by initResetPassword and never cleared here, so once true the next button ignores the
     * sign-up and login branches for the rest of the fragment's life.
     */
    private var isPasswordReset: Boolean = false
    private val TAG = "PIN_FRAGMENT"
    /**
     * User JSON with the super admin role removed. It is kept so navigateToMainActivity can
     * resolve the account type after the login request has finished.
     */
    private var userDataObject: JSONObject?= null
    /**
     * When true, the projects request in getOngoingProjectsAndFinish ends in the account switcher
     * instead of the dashboard. processLoginData sets it before each call to
     * handleEnteringIntoApp.
     */
    private var isUserhavingMoreThanOneRolesOnTheSystem=false
    private var isBusinessSoUpdateBusinessDetailsMain=false

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ibuild_pin, container, false)
    }

    /**
     * Registers for OtpEvent. It is paired with the unregister in onStop, so onOtpEvent only runs
     * while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this);
    }

    /**
     * Runs once per view. The click listeners read the mode flags when clicked, so a later
     * initResetPassword redirects the next button without rewiring it.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The safe cast yields null for a host that is not a LoginProcessFlow, so every later use
        // goes through ?.
        this.flowProcess = activity as? LoginProcessFlow
        // With no arguments bundle the default true stays; a bundle without the key yields false,
        // because Bundle.getBoolean defaults to false.
        isSignUp = arguments?.getBoolean("isSignUp")?:isSignUp
        supplierPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Login mode hides the sign-up-only views (confirm PIN, terms, hardware set-up) before the
        // check below runs. That check can show the hardware views again for an agent registering
        // a supplier.
        if (!isSignUp) initLogin()
        if (session.isRegisteringAnotherUser&&session.userTypeUserX==AppConfig.supplier) {
            (requireView().findViewById(R.id.hardwareSetUpCheckBox) as CheckBox).visibility= View.VISIBLE
            (requireView().findViewById(R.id.hardwareSetUpText) as iBUILDTextView).visibility=View.VISIBLE
        }


        // Branches are tried in order: password reset first, then sign-up, then login. The sign-up
        // branch is entered only when validated passes for both PIN fields; otherwise the login
        // branch runs.
        Utils.setOnClickListener(requireView().findViewById<FloatingActionButton>(R.id.btn_next), object:View.OnClickListener {
            override fun onClick(view: View) {
                when {
                    isPasswordReset -> {
                        // Before the code is verified, the button checks the typed code; after
                        // that, it submits the new PIN through the reset endpoint.
                        if (codeVerified)
                            if (validated(requireView().findViewById(R.id.new_password)))
                                updateActualPin(true)
                            else {}
                        else
                            verifyPasswordResetCode((requireView().findViewById<PinView>(R.id.pinView).text).toString())
                    }
                    isSignUp && validated(requireView().findViewById(R.id.pin), requireView().findViewById(R.id.confirm_pin)) -> {
                        // Sign-up needs the terms box ticked and both fields equal. A mismatch
                        // puts the error on the confirm field and sends nothing.
                        if ((requireView().findViewById(R.id.checkBox) as CheckBox).isChecked) {
                            if (requireView().findViewById<TextInputEditText>(R.id.pin).getValue() == (requireView().findViewById<TextInputEditText>(R.id.confirm_pin)).getValue())
                                updateActualPin(false)
                            else
                                (requireView().findViewById<TextInputEditText>(R.id.confirm_pin)).error = getString(R.string.pin_does_not_match)
                        } else
                            toast(context, getString(R.string.please_check_the_box_to_agree_to_terms))
                    }
                    else -> {
                        // Login needs only the PIN field to pass validated.
                        if (validated(requireView().findViewById(R.id.pin)))
                            loginToApp()
                    }
                }
            }
        })

        // Asks the server for a reset code; a successful reply stores it in resetCode and shows
        // the reset panel.
        requireView().findViewById<iBUILDTextView>(R.id.forgot_password).setOnClickListener(object: IbuildClickListener(this) {
            override fun Click(view: View) {
                getPasswordResetCode()
            }
        })

        // Requesting again overwrites resetCode with the newest code, so only the latest code
        // verifies.
        requireView().findViewById<iBUILDTextView>(R.id.resend_code).setOnClickListener(object: IbuildClickListener(this) {
            override fun Click(view: View) {
                getPasswordResetCode()
            }
        })

        // Builds the clickable terms text and starts listening for the OTP SMS on every view
        // creation.
        initTermsAndPrivacy()
        initiateOtpListener()
    }

    /**
     * Builds text of the form prefix + terms title + separator + privacy title. Each title becomes
     * a link that opens its URL through an ACTION_VIEW intent.
     */
    private fun initTermsAndPrivacy() {
        val title_terms = getString(R.string.title_terms)
        val privacy_policy = getString(R.string.privacy_policy)
        val builder: SpannableStringBuilder = SpannableStringBuilder()

        builder.append(getString(R.string.i_agree_with_the_ibuild))
        builder.append(title_terms)
        // The span covers only the text just appended. With a 10-character prefix and a
        // 5-character title, builder.length is 15 and the span runs from 10 to 15.
        builder.setSpan(object: ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Utils.Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms)))

                Utils.startActivity(this@PINFragment, intent)
            }
        }, builder.length.minus(title_terms.length), builder.length, 0)
        builder.append(getString(R.string.__and__))
        builder.append(privacy_policy)
        // Same start computation as above, now after the separator, so the span covers just the
        // privacy title.
        builder.setSpan(object: ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Utils.Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy)))

                Utils.startActivity(this@PINFragment, intent)
            }
        }, builder.length.minus(privacy_policy.length), builder.length, 0)
        (requireView().findViewById(R.id.termsText) as iBUILDTextView).movementMethod = LinkMovementMethod.getInstance()
        (requireView().findViewById(R.id.termsText) as iBUILDTextView).setText(builder, TextView.BufferType.SPANNABLE)
    }

    /**
     * Switches the layout to plain login: it hides the confirm field, terms and hardware set-up,
     * keeps the reset panel hidden and shows the forgot link.
     */
    private fun initLogin() {
        (requireView().findViewById(R.id.textInputLayout4) as TextInputLayout).visibility = GONE
        (requireView().findViewById(R.id.checkBox) as CheckBox).visibility = GONE
        (requireView().findViewById(R.id.termsText) as iBUILDTextView).visibility = GONE
        (requireView().findViewById(R.id.hardwareSetUpCheckBox) as CheckBox).visibility= GONE
        (requireView().findViewById(R.id.hardwareSetUpText) as iBUILDTextView).visibility=GONE
        (requireView().findViewById(R.id.forgot_password) as iBUILDTextView).visibility = VISIBLE
        (requireView().findViewById<LinearLayout>(R.id.resetView)).visibility = GONE
        (requireView().findViewById<ConstraintLayout>(R.id.normalView)).visibility = VISIBLE
        // Slides the login form's children in; see animateIn.
        animateIn(requireView().findViewById(R.id.normalView))
    }

    /**
     * Shows the reset panel in one of two stages picked by codeVerified. The first stage shows the
     * code box, a resend link and a prompt naming session.username; the second shows the new-PIN
     * field.
     */
    private fun initResetPassword() {
        isPasswordReset = true
        if (requireView().findViewById<LinearLayout>(R.id.resetView) != null) {
            val linearLayout = requireView().findViewById<LinearLayout>(R.id.resetView)
            // Animates only when the panel was hidden, so moving to the second stage does not
            // replay the slide-in.
            if (linearLayout.visibility == View.GONE) animateIn(linearLayout)
            linearLayout.visibility = View.VISIBLE
            (requireView().findViewById<ConstraintLayout>(R.id.normalView)).visibility = GONE
            if (codeVerified) {
                requireView().findViewById<PinView>(R.id.pinView).visibility = GONE
                requireView().findViewById<iBUILDTextView>(R.id.resend_code).visibility = GONE
                requireView().findViewById<TextInputLayout>(R.id.new_password_layout).visibility = VISIBLE
                requireView().findViewById<iBUILDTextView>(R.id.reset_prompt).text = getString(R.string.enter_your_new_pin_to_proceed)
            } else {
                requireView().findViewById<PinView>(R.id.pinView).visibility = VISIBLE
                requireView().findViewById<iBUILDTextView>(R.id.resend_code).visibility = VISIBLE
                requireView().findViewById<TextInputLayout>(R.id.new_password_layout).visibility = GONE
                requireView().findViewById<iBUILDTextView>(R.id.reset_prompt).text = getString(R.string.enter_password_reset_code_with_arg, session.username)
            }
        }
    }

    private fun initiateOtpListener() {
        // Starts the Google Play services SMS Retriever, which waits a limited time for a matching
        // incoming SMS. Both listeners only log, so a start failure is not shown to the user.
        val task = SmsRetriever.getClient(myActivity() as Activity).startSmsRetriever()

        task.addOnSuccessListener(object: OnSuccessListener<Void?> {
            override fun onSuccess(aVoid: Void?) {
                Utils.LogI (TAG, "SMS Retriever started")
            }
        })

        task.addOnFailureListener(object: OnFailureListener {
            override fun onFailure(e: Exception) {
                Utils.LogE (TAG, "Error starting SMS Retriever")
            }
        })
    }

    /**
     * Logs in with the current username and PIN, then hands a successful reply to
     * processLoginData.
     */
    private fun loginToApp() {
        clearPreviousSessionDatas()
        // A non-null session.masquerade is sent as the password instead of the typed PIN.
        val pass = session.masquerade
        if (requireView().findViewById<TextInputEditText>(R.id.pin) != null) {
            val password = pass ?: requireView().findViewById<TextInputEditText>(R.id.pin).getValue()
            session.password = password
            val params = mutableMapOf<String, String?>()

            params["username"] = session.username
            params["password"] = password
            params["build_date"] = Utils.toMySqlDateString(ExceptionHandler.getBuildDate())
            params["app_version"] = Utils.getAppVersion(context)

            // Hands the host the same credentials and build details that are posted below.
            flowProcess?.updateLocation(mutableMapOf<String, String>(
                    "username" to session.username,
                    "password" to password,
                    "build_date" to Utils.toMySqlDateString(ExceptionHandler.getBuildDate()),
                    "app_version" to Utils.getAppVersion(context)))

            showProgress(getString(R.string.logging_in___))

            val url = AppConfig.LOGIN_URL()
            val jsonObjReq = object: IbuildJsonObjectRequest(Request.Method.POST, url, JSONObject(params as Map<*, *>), Response.Listener { response ->
                hideProgress()
                // The response carries the session token, so only its arrival is logged
                Log.e(TAG, "LOGIN. Response received")
                // stopIfIncompatible is checked first; when it returns true, the reply is not
                // processed further.
                if (!LoginUtils.stopIfIncompatible(response , activity )) {

                    try {
                        if (response != null) {
                            val responseGoodToProceed = AppConfig.isResponseGoodToProceed(response.toString(), activity)
                            if (responseGoodToProceed) {
                                // org.json's getString coerces numbers to text, so an error of 0
                                // reads as "0" here and goes to the else branch. Only an
                                // empty-string error shows the message alone.
                                if(response.getString("error") == "")  {
                                    // show user message
                                    toast (activity, response.getString("message"))
                                } else {
                                    // check error status
                                    if (response.getInt("error") == 0) {
                                        // save user
                                        session.user = UserModel.fromJson(response, true)
                                        processLoginData(response)
                                    } else {
                                        // show user message
                                        toast (context, response.getString("message"))
                                    }
                                }
                                // Returning here skips the fallback toast below, which is reached
                                // only when the reply fails the checks above.
                                return@Listener
                            }
                        }
                        toast (context, response.getString("message"))
                    } catch (e: Exception) {
                        // Exceptions for which Utils.unattached returns true are dropped; the
                        // others are reported to ExceptionHandler with the parameters, masquerade
                        // value, URL and reply.
                        if (!Utils.unattached (e))
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@PINFragment, params, pass, url, response)
                    }

                }
            }, Response.ErrorListener { error ->
                hideProgress()
                // Any network or HTTP error ends in the same generic message.
                Utils.LogD (TAG, "Error: " + error.message)
                toast (activity, getString(R.string.error_logging_in))
            })
            {
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json; charset=utf-8"
                    return headers
                }
            }
            // Volley retry policy with an initial timeout of 0 ms, at most one retry and a backoff
            // multiplier of 1.0. Every request in this fragment uses these same values.
            jsonObjReq.setRetryPolicy(DefaultRetryPolicy(
                    0,
                    1,
                    1.0f ))

            // Queued under the tag "updating pin", the same tag updateActualPin uses.
            AppController.getInstance().addToRequestQueue(jsonObjReq, "updating pin")
        }
    }

    /**
     * Copies the user object from the login reply into the session and shared preferences. When a
     * Firebase user is signed in, it also mirrors email, name and user id to the Firebase database
     * under users/<uid>.
     */
    private fun saveBasicUserData(dat: JSONObject) {
        session.user = UserModel.fromJson(dat, true)
        if((requireView().findViewById<TextInputEditText>(R.id.pin)) != null) {
            val password = (requireView().findViewById<TextInputEditText>(R.id.pin)).getValue()
            if (password != null) {
                session.password = password
            }
        }
        session.email = dat.getString("email_address")
        val country = dat.getString("country_name")
        val currency_code = dat.getString("currency_code")
        session.userCountry = ClientCountry.get(country)
        session.currentUserCurrency = Currency.find (currency_code)
        session.clearCounters ()
        supplierPrefs.edit().putString("username", session.fullname).apply()
        // sign_up_complete is written on every successful login, not only after sign-up, because
        // processLoginData always calls this method.
        supplierPrefs.edit().putBoolean("sign_up_complete", true).apply()
        val currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser()
        if (currentFirebaseUser != null) {
            K.getDatabase().reference.child("users").child(currentFirebaseUser.getUid() ?: "").updateChildren(mapOf("email" to session.email, "username" to session.fullname, "ibuild_uid" to session.userId.`val`()))
        }
    }

    /**
     * Takes only the first business and, within it, only the first role, for the logged-in
     * business id, profile URL, NCA flag and permissions. An empty businesses array makes
     * getJSONObject(0) throw, and processLoginData's catch handles that.
     */
    private fun saveBusinessDetails(dat: JSONObject) {
        val business = dat.getJSONArray("businesses").getJSONObject(0)
        val model = Businesses_Model.fromJson(business)
        session.businessLoggedInId= model.getId()
        session.businessProfileUrl=model.profileUrl
        // A missing is_nca_verified key counts as false.
        session.setIsCurrentBusinessLoggedInNCAVerified(AppConfig.getBooleanDataIfKeyExists(business, "is_nca_verified", false)!!)

        val roles = business.getJSONArray("roles")
        // With no roles, the role id and permissions already in the session stay as they were.
        if (roles.length() > 0) {
            val role = roles.getJSONObject(0)
            session.role_ID_OfUserInBusinessCurrentlyLoggedIn=Utils.getRoleID(role, "id")
            session.permissionsOfCurrentUser=LoginUtils.getPermissionsForThisRoleFromArray(role.getJSONArray("permissions"))

        }

    }

    /**
     * Turns a login reply with error 0 into session state and picks the next screen. That is the
     * account switcher when the user has more than one account outside sign-up, the app for
     * customer, worker, super admin, supplier or business users, and otherwise the host flow's
     * next registration step.
     */
    private fun processLoginData(jObj: JSONObject) {

        try {
            val error = jObj.getInt("error")
            if (error == 0) {
                val dat = jObj.getJSONObject("data")
                val token = dat.getString("token")
                session.sessionAuthorizationToken = token
                // saveBasicUserData gets the full user object, while the role checks below use a
                // copy without the super admin role.
                saveBasicUserData(dat.getJSONObject("user"))

                var userData=LoginUtils.getDataAfterRemovingSuperAdminAccountFromRoles(dat.getJSONObject("user") )
                userDataObject=userData
                val rolesArray= userData!!.getJSONArray("roles")
                // During sign-up the multi-account route is never taken.
                if(LoginUtils.getIfUserHasMoreThanOneAccount(userData)&&!isSignUp) {
                    Log.e("LOGIN NORMAL=>", "more than one account..proceed ")
                    isUserhavingMoreThanOneRolesOnTheSystem=true
                    handleEnteringIntoApp()
                }
                else {
                    Log.e("LOGIN NORMAL=>", "user has only one account")
                    // With no roles, the user is treated as a worker for both the user type and
                    // the role.
                    val role = if (rolesArray.length() > 0) rolesArray.getJSONObject(0) else null
                    session.userTypeCurrentlyLoggedIn=if (role != null) UserRoleModel.find(role) else AppConfig.worker
                    session.currentUserRole= if (role != null) Roles_Model.intern(role.getLong("id"), role.getString("name")) else AppConfig.worker
                    val spokenLanguage = Utils.getString(userData,"spoken_language")
                    session.userLanguage= SpokenLanguage.get(spokenLanguage)

                    // Checks run left to right and stop at the first true one.
                    if (LoginUtils.getIfUserHasCustomerAccount(userData)!!||LoginUtils.getIfUserHasWorkerAccount(userData)!!||LoginUtils.getIfUserHasSuperAdminAccount(userData)!!||LoginUtils.getIfUserHasSupplierAccount(userData)!!){
                        isUserhavingMoreThanOneRolesOnTheSystem=false
                        Log.e("LOGIN NORMAL=>", "user has customer account  or worker ")
                        // handleEnteringIntoApp only queues a request, so the loop below sets
                        // permissions before the projects reply is delivered. When several
                        // customer or worker roles exist, the last one in the array wins.
                        handleEnteringIntoApp()

                        val rolesArray1=userData.getJSONArray("roles")
                        for (i in 0 until rolesArray1.length()){
                            val role11=UserRoleModel.find(rolesArray1.getJSONObject(i))
                            if(role11==AppConfig.customer||role11==AppConfig.worker)
                            {
                                session.permissionsOfCurrentUser=LoginUtils.getPermissionsForThisRoleFromArray( rolesArray1.getJSONObject(i).getJSONArray("permissions"))

                            }
                        }

                    }
                    else {
                        Log.e("LOGIN NORMAL=>", "user has business ")
                        if (LoginUtils.getIfUserHasBusiness(userData)!!) {
                            // Saves the first business before entering, so the projects URL can
                            // use its id.
                            saveBusinessDetails(userData)
                            isUserhavingMoreThanOneRolesOnTheSystem=false
                            isBusinessSoUpdateBusinessDetailsMain=true
                            handleEnteringIntoApp()
                        } else {
                            Utils.doNothing()

                            // Users with none of the account types above continue registration:
                            // professionals take the architect process, everyone else the
                            // contractor process.
                            flowProcess?.updateProcess (if (session.isProfessional) LoginProcessActivity.ARCHITECT_PROCESS else LoginProcessActivity.CONTRACTOR_PROCESS)
                            flowProcess?.proceedToNextPage()
                        }
                    }
                }
            } else {
                // A non-zero error shows the server's message and changes no session state.
                toast (context, jObj.getString("message"))
            }
        } catch (e: Exception) {
            // Same reporting as in loginToApp, with the reply attached.
            if (!Utils.unattached (e)) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj)
                Utils.LogD ("Welcome screen", "Login Response: " + e.message)
            }
        }
    }

    /**
     * Sets a PIN through one of two endpoints. With fromReset, it POSTs the new-PIN field to
     * PASSWORD_RESET/<resetCode>; for code 1234 that is PASSWORD_RESET()/1234. Otherwise it PUTs
     * the PIN field to the user's passwordreset route, using the other user's id while an agent
     * registers someone.
     */
    private fun updateActualPin(fromReset: Boolean) {
        val pin = if (fromReset) requireView().findViewById<TextInputEditText>(R.id.new_password) else requireView().findViewById<TextInputEditText>(R.id.pin)
        val params = mutableMapOf<String, String?>()
        params["password"] = pin.getValue()
        showProgress(getString(R.string.updating_your_pin))
        val userId = if (session.isRegisteringAnotherUser) session.userIdUserX else session.userId
        val url = if (fromReset) AppConfig.PASSWORD_RESET() + "/" + resetCode else AppConfig.USERS_LISTS() + "/" + userId?.`val`() + "/passwordreset"
        val jsonObjReq = object: IbuildJsonObjectRequest(if (fromReset) Request.Method.POST else Request.Method.PUT, url, JSONObject(params as Map<*, *>), Response.Listener { response ->
            hideProgress()
            Log.e(TAG, "PIN reset. Response: " + response)
            // On success, the reset path first copies the new PIN into the PIN field, because
            // loginToApp reads the password from that field.
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON (response, context)) {
                Log.e("PASSWORD RESET=>", "password updated ")
                // update the local data
                if (fromReset) (requireView().findViewById<TextInputEditText>(R.id.pin)).setText((requireView().findViewById<TextInputEditText>(R.id.new_password)).text.toString())
                // An agent registering another user skips logging in with the new PIN and goes
                // straight to finishing the registration.
                if (session.isRegisteringAnotherUser) handleEnteringIntoApp()
                else loginToApp()
            } else {
                // A reply that is not good to proceed leaves the screen as it is.
                Log.e("PASSWORD RESET=>", "password NOT updated ")
                Utils.doNothing()
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            Utils.LogD (TAG, "Error: " + error.message)
            toast (activity, getString(R.string.error_updating_pin))
        })
        {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json; charset=utf-8"
                // While an agent sets another user's PIN, the phone header carries that user's
                // username; otherwise it carries the session's own username.
                headers["customer_phone-no"] = if (session.isRegisteringAnotherUser && !fromReset) session.usernameUserX else session.username
                Utils.addParamsAuthParamsEtc(headers, session)
                // For a reset, the headers built above are not sent; the request uses
                // getHeadersForJson_LESS instead.
                if (fromReset) return AppConfig.getHeadersForJson_LESS()
                return headers
            }
        }
        jsonObjReq.setRetryPolicy(DefaultRetryPolicy(
                0,
                1,
                1.0f ))

        AppController.getInstance().addToRequestQueue(jsonObjReq, "updating pin")
    }

    /**
     * Completes an agent's registration of another user once that user's PIN is set, after sending
     * any pending referral code.
     */
    private fun finishRegisteringAnotherUser() {

        if (supplierPrefs.contains("referral_code")) {
            val referral_code = supplierPrefs.getString("referral_code", "")!!
            // saveReferralCode captures the registering flag as true here, so its reply does not
            // open the dashboard.
            saveReferralCode(referral_code)

        }

        val userTypeUserX = session.userTypeUserX
        // === compares instances, so only the exact AppConfig role objects match; any other type
        // leaves the screen as it is.
        if (userTypeUserX === AppConfig.customer || userTypeUserX === AppConfig.worker || userTypeUserX === AppConfig.contractor) {
            handleRegisteringAnotherUserFinished()
            clearUserXSessionData(userTypeUserX)
            redirectToAgentLogin(context!!)
        } else if (userTypeUserX === AppConfig.supplier) {
            // A supplier with the hardware box ticked goes on to RegisterHardware and this
            // activity closes. On that path, the registering flag and the other user's business
            // fields stay set.
            if ((requireView().findViewById(R.id.hardwareSetUpCheckBox) as CheckBox).isChecked) {
                session.userTypeUserX=AppConfig.supplier
                val registerHw = Utils.Intent(context, RegisterHardware::class.java)
                Utils.putIntentExtra(registerHw, ExtrasTag.fromRegister, isSignUp)
                Utils.startActivity(activity, registerHw)
                activity?.finish()
            } else {
                handleRegisteringAnotherUserFinished()
                clearUserXSessionData(userTypeUserX)
                redirectToAgentLogin(context!!)
            }
        }
    }

    /**
     * Ends the agent's session after a completed registration and opens LoginActivity 2000 ms
     * later.
     */
    private fun redirectToAgentLogin(context: Context) {
        toast(context, getString(R.string.user_successfull_registered))
        session.isRegisteringAnotherUser = false
        session.unsetUser()
        session.userType = "data"
        session.ownerAvatar = "data"
        FirebaseAuth.getInstance().signOut()

        // Handler() binds to the calling thread's looper, here the main thread on which Volley
        // delivers the reply.
        Handler().postDelayed(object: Runnable {
            override fun run() {

                Utils.startActivity(this@PINFragment, Utils.Intent(context, LoginActivity::class.java))
            }
        }, 2000L)
    }

    /**
     * Suppliers lose only the business name, contractors lose every business field, and other
     * roles keep theirs.
     */
    private fun clearUserXSessionData(userRoleModel: UserRoleModel?) {
        val role = userRoleModel
        when {
            role == AppConfig.supplier -> session.businessXName=""
            role == AppConfig.contractor -> {
                session.businessXName=""
                session.businessXDESCRIPTION=""
                session.businessXEMAIL=""
                session.businessXMOBILE=""
                session.businessXADDRESS=""
                session.businessX_NCA_REGISTRATION_NUMBER=""
                session.businessX_KFMB_REGISTRATION_NUMBER=""
            }
        }
    }

    private fun handleRegisteringAnotherUserFinished() {
        if (session.isRegisteringAnotherUser) {
            session.isRegisteringAnotherUser = false
        }
    }

    /**
     * isRegistering is cleared right after the projects request is queued, before its reply
     * arrives.
     */
    private fun handleEnteringIntoApp() {
        session.isLoggedIn =true
        getOngoingProjectsAndFinish()
        session.isRegistering=false
    }

    /**
     * Fetches the user's projects, then routes on the flags alone. Success and error take the same
     * branch, and the reply is only logged.
     */
    private fun getOngoingProjectsAndFinish() {
        try {
            val params = HashMap<String, String>()
            // Customers get their own projects; every other type gets the logged-in business's
            // involved projects, with -1 as the id when none is stored.
            val url = if (session.userTypeCurrentlyLoggedIn == AppConfig.customer)
                AppConfig.PROJECTS_URL() + "/?user_id=" + session.userId.`val`() + "&offset=0&limit=100000"
            else
                "" + AppConfig.BUSINESSES_URL() + "/" + (session.businessLoggedInId ?: -1) + "/involvedprojects/?offset=0&limit=10000"

            showProgress(getString(R.string.setting_up_your_account))
            val jsonReq = object: IbuildJsonObjectRequest(Request.Method.GET, url, JSONObject(params as Map<*, *>), Response.Listener { response ->
                hideProgress()
                val strResp = response.toString()
                Log.e(TAG, "ongoing projects data Received: " + strResp)

                // isUserhavingMoreThanOneRolesOnTheSystem wins over the registering-another-user
                // check.
                if (isUserhavingMoreThanOneRolesOnTheSystem) {
                    Log.e("LOGIN NORMAL=>", "user listed as business but non registered ")
                    selectUserAccount(false)
                } else {
                    Log.e("LOGIN NORMAL=>", "user listed as business but non registered ")
                    if (session.isRegisteringAnotherUser) {
                        finishRegisteringAnotherUser()
                    } else {
                        navigateToMainActivity()
                    }
                }

            }, Response.ErrorListener { error ->

                hideProgress()
                if (isUserhavingMoreThanOneRolesOnTheSystem) {
                    Log.e("LOGIN NORMAL=>", "user listed as business but non registered ")
                    selectUserAccount(false)
                } else {
                    Log.e("LOGIN NORMAL=>", "user listed as business but non registered ")
                    if (session.isRegisteringAnotherUser) {
                        finishRegisteringAnotherUser()
                    } else {
                        navigateToMainActivity()
                    }
                }

                Utils.LogD (TAG, "Error: " + error.message)
            })
            {

                override fun getHeaders(): Map<String, String> {
                    return AppConfig.getHeadersForJsonUSER(session, this@PINFragment)
                }
            }
            jsonReq.setRetryPolicy(DefaultRetryPolicy(
                    0,
                    1,
                    1.0f ))
            AppController.getInstance().addToRequestQueue(jsonReq, "re_login_social")
        } catch (e: Exception) {
            if (!Utils.unattached (e)) ExceptionHandler.handleAndContinue(e, activity)
        }
    }

    /**
     * Opens the shared activity on its account-switch screen. Without history, the flags clear the
     * current task so the switcher starts alone; this fragment only calls it that way.
     */
    private fun selectUserAccount(withHistory: Boolean) {


        // Without a host activity, nothing happens.
        if (activity != null) {
            val i = Utils.Intent(activity, SharedMainActivity::class.java)
            Utils.putIntentExtra(i, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME)
            if (!withHistory) {
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            Utils.startActivity(this, i)
            activity?.finish()
        }
    }
    /**
     * Opens the dashboard, but first sends any pending referral code. That request's listeners
     * remove the key before calling back here, so the second pass takes the else branch.
     */
    private fun navigateToMainActivity() {
        if (supplierPrefs.contains("referral_code")) {
            val referral_code = supplierPrefs.getString("referral_code", "")!!
            saveReferralCode(referral_code)

        } else {
            Util.hideKeyboard(context)



            // A missing or super admin user type is replaced by the account type found in
            // userDataObject.
            if(session.userTypeCurrentlyLoggedIn==null)
            {  session.userTypeCurrentlyLoggedIn =  LoginUtils.getWhichUserAccountUserHas(userDataObject)
            }
            else if( session.userTypeCurrentlyLoggedIn == AppConfig.super_admin)
            {session.userTypeCurrentlyLoggedIn =  LoginUtils.getWhichUserAccountUserHas(userDataObject)

            }

            val i = Utils.Intent(myActivity(), DashboardActivity::class.java)
            // Passes the host's "link" extra through to the dashboard; it is null when absent.
            val link = activity?.intent?.getStringExtra("link")
            Utils.startActivity(this, i.putExtra("link", link))
            activity?.finish()
        }
    }

    /**
     * Resets the cached avatar URIs to "data" and clears counters before a new login, so values
     * from an earlier session are not reused.
     */
    private fun clearPreviousSessionDatas() {
        session.localBusinessAvatarUri ="data"
        session.localAvatarUri="data"
        session.clearCounters()

    }

    /**
     * Posts the referral code with the referred phone number, which is the other user's while an
     * agent is registering someone.
     */
    private fun saveReferralCode(code: String) {
        val url = AppConfig.USER_REFERRALS()

        // Prepare parameters
        val userPn = if (session.isRegisteringAnotherUser) session.usernameUserX else session.username
        // Read once at send time. redirectToAgentLogin may clear the session flag before the reply
        // arrives, and the listener must still skip navigation then.
        val registeringAnotherUser = session.isRegisteringAnotherUser
        val params = mutableMapOf<String, String?>()

        params["referral_code"] = code
        params["referred_phone_number"] = userPn

        val jsonReq = object: IbuildJsonObjectRequest(Request.Method.POST, url, JSONObject(params as Map<*, *>), Response.Listener { response ->

            Log.e(TAG, "REFERRAL CODE. Response: " + response)
            // Both listeners drop the stored code whether or not the server accepted it, so a
            // failed send is not retried on a later pass.
            supplierPrefs.edit().remove("referral_code").commit()

            if (!registeringAnotherUser) navigateToMainActivity()
        }, Response.ErrorListener { error ->

            supplierPrefs.edit().remove("referral_code").commit()

            if (!registeringAnotherUser) navigateToMainActivity()
        }) {


            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(), this@PINFragment)
            }
        }

        jsonReq.setRetryPolicy(DefaultRetryPolicy(
                0,
                1,
                1.0f ))
        AppController.getInstance().addToRequestQueue(jsonReq, "services")
    }

    /**
     * Asks the server to send a reset code for session.username. The reply's data.reset_code is
     * stored and the reset panel is shown.
     */
    private fun getPasswordResetCode() {
        showProgress()
        val postParam = HashMap<String, String?>()
        postParam["username"] =  session.username
        val url = AppConfig.PASSWORD_RESET()
        val jsonObjReq = object: IbuildJsonObjectRequest(Request.Method.POST, url, JSONObject(postParam as Map<*, *>),
                Response.Listener { response ->
                    hideProgress()
                    try {
                        // A reply that is not valid JSON, or not good to proceed, leaves resetCode
                        // unchanged.
                        if (Utils.isValidJSON(response)) {
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON (response, AppController.getAppContext())) {
                                resetCode = response.getJSONObject("data").getString("reset_code")
                                initResetPassword()
                            } else {
                                toast (context, response.getString("message"))
                            }
                        } else {
                            toast (context, AppController.getAppContext().getString(R.string.error_messageunknown))
                        }
                    } catch (e: Exception) {
                        if (!Utils.unattached (e))
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@PINFragment, postParam, url, response)
                    }
                },
                Response.ErrorListener { error ->
                    hideProgress()
                    Utils.toastException (context, error)
                }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJson_LESS()
            }
        }
        jsonObjReq.setRetryPolicy(DefaultRetryPolicy(
                0,
                1,
                1.0f ))

        AppController.getInstance().addToRequestQueue(jsonObjReq, "reset_code")
    }

    /**
     * Checks the typed code locally against resetCode, without a request. Empty, null or a single
     * space asks for the code, and 1234 against a stored 1234 advances to the new-PIN stage.
     * Anything else, including any code while resetCode is null, marks the box wrong.
     */
    private fun verifyPasswordResetCode(verificationCode: String?) {
        if (verificationCode == "" || verificationCode == " " || TextUtils.isEmpty(verificationCode)) {
            toast (context, getString(R.string.enter_reset_code_received))
        } else if (verificationCode == resetCode) {
            codeVerified = true
            initResetPassword()
        } else {
            requireView().findViewById<PinView>(R.id.pinView).error = "Wrong code entered."
        }
    }

    /**
     * Places each child 300 px to the right and fully transparent, then animates it to full
     * opacity at translationX 1 over 500 ms with deceleration. All children start together.
     */
    private fun animateIn(view: ViewGroup) {
        for (i in 0 until view.childCount) {
            view.getChildAt(i).alpha = 0f
            view.getChildAt(i).translationX = 300f
        }
        (0 until view.childCount).map { view.getChildAt(it) }.forEach {
            it.animate().alpha(1f).translationX(1f).setDuration(500L).setInterpolator(DecelerateInterpolator())
        }
    }

    companion object {

        /**
         * Stores the mode in the arguments bundle, which ViewCreated reads back as "isSignUp".
         */
        fun newInstance (isSignUp: Boolean): PINFragment {
            val bundle = Bundle()
            bundle.putBoolean("isSignUp", isSignUp)

            val fragment = PINFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors the register call in onStart.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called on the main thread for each OtpEvent. It only fills the code box; the user still
     * confirms it with the next button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOtpEvent(event: OtpEvent) {
        requireView().findViewById<PinView>(R.id.pinView).setText(event.otp)
    }
}
