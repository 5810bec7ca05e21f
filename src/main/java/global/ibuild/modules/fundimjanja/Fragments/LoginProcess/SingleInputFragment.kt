/*
 * Shows one text field whose meaning depends on the "slug" argument: a supplier or business name,
 * an email address, a funding loan number, or (for a null or unknown slug) a referral code.
 * ViewCreated reads the host activity, the slug and the default shared preferences, then sets the
 * prompt, hint, input type and icon for that mode. The next button validates the input for the
 * four named modes and calls next(), which either stores the value and advances, sends a
 * business-registration POST, or runs a GET to check whether the email is already registered. The
 * network callbacks advance the host flow or show an error. The session singleton holds the stored
 * values, and its isRegisteringAnotherUser flag decides whether each value goes to the "X" user
 * fields or to the current user's fields.
 */
package global.ibuild.modules.fundimjanja.Fragments.LoginProcess

import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.SharedPreferences
import android.widget.Button
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

class SingleInputFragment : BaseFragment() {
    internal val session = SessionManager.session()
    internal val TAG = "SELECTION_FRAGMENT"
    /**
     * Assigned in ViewCreated and read only in the referral path of next(), so next() must not run
     * before the view is created.
     */
    private lateinit var supplierPrefs: SharedPreferences
    /**
     * Null when the host activity does not implement LoginProcessFlow; every navigation call uses
     * ?. and then does nothing.
     */
    private var flowProcess: LoginProcessFlow? = null

    /**
     * Selects the mode; null or any unrecognised value falls through to referral-code handling in
     * both ViewCreated and next().
     */
    private var slug: String? = null

    override fun CreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_referral_code, container,
            false
        )
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        flowProcess = activity as? LoginProcessFlow
        // Defaults to null, so a fragment built without arguments behaves as the referral-code
        // screen.
        slug = arguments?.getString("slug", null)
        supplierPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Each branch only changes the text, hint, input type and start icon of the one shared
        // layout; no listeners are attached here.
        when(slug){
            "supplier", "business" -> {

                requireView().findViewById<iBUILDTextView>(R.id.prompt).text = getString(
                    if(session.isRegisteringAnotherUser())  R.string.user_x_name_of_business
                    else                                    R.string.what_is_the_name_of_your_business )

                requireView().findViewById<TextInputLayout>(R.id.input_layout) .hint          = getString(R.string.company_name)
                requireView().findViewById<TextInputEditText>(R.id.input)       .inputType      = InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                requireView().findViewById<TextInputEditText>(R.id.input)       .setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_business, 0, 0, 0)
            }

            "email"-> {
                requireView().findViewById<iBUILDTextView>(R.id.prompt).text                          = getString(
                    if(session.isRegisteringAnotherUser())  R.string.user_x_email
                    else                                    R.string.what_is_your_email_address_)
                requireView().findViewById<TextInputLayout>(R.id.input_layout)  .hint                 = getString(R.string.email_address)
                requireView().findViewById<TextInputEditText>(R.id.input)       .inputType            = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                requireView().findViewById<TextInputEditText>(R.id.input)       .setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_details, 0, 0, 0)


                //prefill the email passed in the arguments
                arguments?.getString("email_address", null)?.let {
                    requireView().findViewById<TextInputEditText>(R.id.input)  .setText(it)
                }

                // The back button is made visible here only in email mode, but its click listener
                // below is attached in every mode.
                requireView().findViewById<Button>(R.id.btn_back)              .visibility = View.VISIBLE

            }

            "funding" -> {
                requireView().findViewById<iBUILDTextView>(R.id.prompt).text                          = getString(R.string.are_you_a_funding_customer)
                requireView().findViewById<TextInputLayout>(R.id.input_layout)  .hint                 = getString(R.string.enter_funding_loan_number)
                requireView().findViewById<TextInputEditText>(R.id.input)       .inputType            = InputType.TYPE_CLASS_NUMBER
            }

            else -> {
                Utils.doNothing(slug)

                //referral
                requireView().findViewById<TextInputEditText>(R.id.input).inputType            = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            }
        }

        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.btn_back)) { _ -> flowProcess?.goBack()}
        // With a null slug, next() runs with no validation; the four named slugs must pass
        // K.validated first; any other slug skips validation.
        Utils.setOnClickListener(requireView().findViewById<FloatingActionButton>(R.id.btn_next)) { _ ->
            if(slug == null)
                next()

            else {
                when (slug) {
                    "supplier", "business", "funding", "email" -> {
                        if(K.validated(requireView().findViewById<TextInputEditText>(R.id.input))
                        ) {
                            next()
                        }
                    }

                    else -> next()
                }
            }
        }
    }

    private fun next() {
        if (slug != null) {
            // Every named branch returns, so only a null or unrecognised slug reaches the
            // referral-code code below.
            when (slug!!) {
                "supplier" -> {
                    // Supplier mode stores the name locally and advances at once, with no network
                    // call.
                    setBusinessName(requireView().findViewById<TextInputEditText>(R.id.input).getValue())
                    flowProcess?.proceedToNextPage()
                    return
                }

                "business" -> {
                    // Business mode does not advance here; the move to the next page happens
                    // inside the request callbacks.
                    registerContractorBusiness(requireView().findViewById<TextInputEditText>(R.id.input).getValue())
                    return
                }

                "funding" -> {
                    flowProcess?.proceedToNextPage()
                    return
                }

                "email" -> {
                    checkIfIbuildUserExists()
                    return
                }

                else -> {
                }
            }
        }

        val referral = requireView().findViewById<TextInputEditText>(R.id.input)
        // Blank input skips the save, so any earlier referral_code stays in the preferences.
        // Example: input "  PRO190 " is trimmed to "PRO190", which sets the professional flag and
        // is saved as "PRO190".
        if(!referral.text.isNullOrBlank()){
            val referralCode = requireView().findViewById<TextInputEditText>(R.id.input).getValue().trim()

            if( "PRO190" == referralCode ) {
                session.setIsProfessional(true)
            }

            supplierPrefs.edit().putString(    "referral_code", referralCode).apply()
        }

        // Removes this page's routing keys so the bundle passed on does not carry this screen's
        // mode forward; if arguments is null, each call is skipped.
        try{
            arguments?.remove("slug")
            arguments?.remove("type")
            arguments?.remove("link")
            arguments?.remove("isNew")
        }catch (e: Exception){
            ExceptionHandler.handleAndContinue(e, arguments)
        }

        flowProcess?.proceedToNextPage(arguments)
    }

    /**
     * Writes to the other user's business-name field while registering another user, otherwise to
     * the current user's temporary business name.
     */
    private fun setBusinessName(businessName: String?) {
        if (session.isRegisteringAnotherUser()) {
            session.setBusinessXName(businessName)
        } else {
            session.setTemporaryBusiness_NAME(businessName)
        }
    }




    /**
     * Same routing as setBusinessName: the other user's email or the current user's email.
     */
    private fun setUserEmail(email: String?) {
        if (session.isRegisteringAnotherUser()) {
            session.setEmailUserX(email)
        } else {
            session.setEmail(email)
        }
    }



    /**
     * Looks up the typed email on the server; a 404 means no account uses it, so the flow
     * continues, while 200 means it is taken.
     */
    private fun checkIfIbuildUserExists() {
        val url = AppConfig.USERS_CHECK() + "?email_address=" + requireView().findViewById<TextInputEditText>(R.id.input).getValue()
        // The progress indicator shown here is hidden at the start of both the success and the
        // error callbacks.
        showProgress()

        val jsonObjectRequest = object : IbuildJsonObjectRequest( Request.Method.GET, url, JSONObject(),
            object : Response.Listener<JSONObject?> {
                override fun onResponse(response: JSONObject?) {
                    hideProgress()
                    try {
                        Log.e("RESPONSE", response?.toString())
                        if(response != null){
                            // The branch is chosen by the status_code inside the body, not by the
                            // HTTP status, so a 404 can arrive through this success listener.
                            val statusCode = Utils.getInteger(response, "status_code")

                            when(statusCode){
                                404 -> {
                                    setUserEmail(requireView().findViewById<TextInputEditText>(R.id.input)?.getValue())
                                    // Creates a bundle if arguments is null, then adds
                                    // email_address to it. That is the key ViewCreated reads to
                                    // prefill the field, and this same bundle goes to the next
                                    // page.
                                    arguments = ( arguments ?: Bundle().also { })
                                        .also { bndl ->
                                            bndl.putString( "email_address", requireView().findViewById<TextInputEditText>(R.id.input)?.getValue()) }
                                    flowProcess?.proceedToNextPage(arguments)
                                }

                                200 -> {
                                    // The flow does not advance; the user stays on this page with
                                    // the field marked.
                                    requireView().findViewById<TextInputEditText>(R.id.input).error = getString(R.string.email_taken)
                                }

                                else -> {
                                    // Any other status code gives no feedback and leaves the
                                    // progress hidden.
                                    Utils.doNothing(statusCode, response)
                                }
                            }
                        } else {
                            Utils.toast(activity, getString(R.string.error_messageunknown))
                        }

                    } catch (e: Exception) {
                        // Failures while handling the response are rethrown as runtime exceptions
                        // instead of being shown as a toast.
                        throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response))
                    }
                }
            }, object : Response.ErrorListener{
            override fun onErrorResponse(errorMessage: VolleyError) {
                hideProgress()

                try{
                    // networkResponse is null for errors with no server reply, such as no
                    // connection; the resulting exception is caught below and a generic Volley
                    // message is shown.
                    val responseBody = String(errorMessage.networkResponse.data, Charset.forName("UTF-8"))
                    val errorCode = Utils.getInteger(JSONObject(responseBody), "status_code")

                    when(errorCode){

                        /*Messages
                        *  404 => No user with that email */
                        404 -> {
                            // Unlike the success path, this 404 path stores the email but does not
                            // put email_address into the arguments before advancing.
                            setUserEmail(requireView().findViewById<TextInputEditText>(R.id.input)?.getValue())
                            flowProcess?.proceedToNextPage(arguments)
                        }

                        else -> {
                            Utils.doNothing(errorCode, responseBody)
                        }
                    }
                }catch (ex: Exception){
                    ExceptionHandler.handleAndContinue(errorMessage, this@SingleInputFragment, url)
                    Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(errorMessage))
                }
            }
        })
        {
            override fun getHeaders(): Map<String, String> {
                return mapOf("Content-Type" to "application/json; charset=utf-8")
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "check_user")
    }

    /**
     * Builds the new business from session values. It takes the other user's fields when
     * registering another user and the current user's fields otherwise, then posts it and advances
     * on success.
     */
    private fun registerContractorBusiness(newBusinessName : String?) {

        val bodyParams = JSONObject()
        val username = if(session.isRegisteringAnotherUser()) session.usernameUserX else session.username
        val password = if(session.isRegisteringAnotherUser()) session.emailUserX    else session.email
        val role_ = if(session.isRegisteringAnotherUser())    session.userTypeUserXID   else session.userTypeCurrentlyLoggedIn.id
        val businessName = newBusinessName
        val countryIdentifier = (session.userCountry ?: session.defaultUserCountry()).ibuildCountryId()
        // Always the logged-in user's type, even when registering another user, whereas role_
        // follows the other user.
        val roleId = session.userTypeCurrentlyLoggedIn

        try {
            bodyParams.apply{
                put("user_roles_in_business", roleId.name)
                put("description", "")
                put("phone_no", username)
                put("email_address", password)
                put("physical_address", "")
                put("name", businessName)
                put("country_id",   countryIdentifier)
                put("roles",        JSONArray().put(role_))
                // Stores the business name in the session before the request is sent, so it stays
                // set even if registration fails.
                businessName?.let { setBusinessName(it) }
            }
        } catch (e: Exception) {
            // If building the body fails, the error is logged and the request still goes out with
            // whatever keys were already added.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, bodyParams)
        }
        showProgress()

        Log.e("REG. BUSINESS DATA=>", bodyParams.toString())
        val url = AppConfig.BUSINESSES_URL()
        val jsonObjectRequest = object : IbuildJsonObjectRequest(
            Request.Method.POST, url, bodyParams,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    hideProgress()
                    Log.e(TAG, "BUSINESS REG. Response: $response")
                    try {
                        // getInt throws if status_code is missing; the catch below then logs it
                        // and shows the exception text as a toast.
                        val statusCode = response.getInt("status_code")
                        Utils.toast(context, response.getString("status_message"))
                        when (statusCode) {

                            201, 200 ->{

                                Log.e("USER CREATING", role_.toString())
                                Log.e("LOGIN NORMAL=>", "user registered business successfully ")
                                val businessID = Utils.getBusinessID(response, "data")

                                if (!session.isRegisteringAnotherUser()) {
                                    // The logged-in business id changes only when users register
                                    // their own business, not another user's.
                                    session.businessLoggedInId = businessID
                                }

                                flowProcess?.proceedToNextPage()
                            }

                            else ->
                                Utils.doNothing()

                        }
                    }catch (ex: Exception){
                        ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this@SingleInputFragment, bodyParams, url, response)
                        Utils.toast(context, ex.toString())
                    }
                }
            }, object : Response.ErrorListener{
            override fun onErrorResponse(errorMessage: VolleyError) {
                hideProgress()
                try{
                    val responseBody = String(errorMessage.networkResponse.data, Charset.forName("UTF-8"))
                    Log.e("", "BUSINESS REG. Response: $responseBody")
                    val errorObject = JSONObject(responseBody)
                    val status_code = errorObject.getInt("status_code")

                    when(status_code){
                        // A 409 is handled like success for navigation: the flow advances, but no
                        // business id is stored.
                        409 -> {
                            flowProcess?.proceedToNextPage()
                        }

                        else -> {
                            Utils.LogD(TAG, "Error: " + errorMessage.message)
                            Utils.toast(activity, getString(R.string.error_encountered_registering_business))
                        }
                    }
                }catch (e: Exception){
                    Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(errorMessage))
                }
            }
        }) {
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json; charset=utf-8"
                // Adds the same username used as phone_no in the body, then lets Utils add the
                // session's auth headers.
                params["customer_phone-no"] = username
                Utils.addParamsAuthParamsEtc(params, session)
                return params
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "register_contractor")
    }


    companion object {
        /**
         * Builds a bundle holding the slug, merges in any arguments the new fragment already has
         * (entries with the same key overwrite the slug), and sets it as the arguments.
         */
        fun newInstance(slug: String? = null) = SingleInputFragment()
            .also{fragment ->
                Bundle().apply {
                    putString("slug", slug)
                    fragment.arguments?.let { putAll(it) }
                    fragment.arguments = this
                }
            }
    }
}
