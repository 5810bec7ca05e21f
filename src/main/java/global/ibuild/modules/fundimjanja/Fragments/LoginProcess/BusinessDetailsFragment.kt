/*
 * Collects and submits business details as one step of the login flow. On view creation it fills
 * the name, office number and email fields from the session, reading the other-user keys or the
 * current user's keys depending on session.isRegisteringAnotherUser(), the flag that steers every
 * branch here. The next button passes the five fields to K.validated and, only when that returns
 * true, sends a PUT of the form values to the business endpoint and then copies them into the
 * session. A 200 or 201 status in the response body tells the hosting activity, cast to
 * LoginProcessFlow, to move to the next page; any other status shows the server's message.
 */
package global.ibuild.modules.fundimjanja.Fragments.LoginProcess

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.net.HttpURLConnection
import java.nio.charset.Charset
import org.json.JSONObject

class BusinessDetailsFragment : BaseFragment() {

    /**
     * Tag used when logging the raw error body of a failed update.
     */
    internal val TAG = "BUSINESS_DETAILS"
    val session: SessionManager = SessionManager.session()
    /**
     * Null when the hosting activity does not implement LoginProcessFlow; a successful update then
     * simply does not navigate.
     */
    private var flowProcess: LoginProcessFlow? = null
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_business_details, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The safe cast yields null instead of throwing, so the fragment can be hosted by any
        // activity.
        flowProcess = activity as? LoginProcessFlow?
        setInitialBusinessDetails()
        // hook up button
        Utils.setOnClickListener(requireView().findViewById<FloatingActionButton>(R.id.btn_next), object : View.OnClickListener {
            override fun onClick(v: View?) {
                //let's first make sure the text fields are all filled
                if (K.validated(requireView().findViewById(R.id.business_name), requireView().findViewById(R.id.description), requireView().findViewById(R.id.address_text), requireView().findViewById(R.id.emailaddress), requireView().findViewById(R.id.office_number))) {
                    // The request is built before the session values are written, so a changed name
                    // still differs from the stored one; they are stored even if the server later
                    // rejects the update.
                    updateContractorBusiness()
                    updateBusinessDetails()
                }
            }
        })
    }

    //i.e. display what is already stored in the session
    private fun setInitialBusinessDetails() {
        // The same flag must pick the matching key set in updateContractorBusiness and in the
        // request headers, or the wrong business and user would be addressed.
        if (session.isRegisteringAnotherUser()) {
            requireView().findViewById<TextInputEditText>(R.id.business_name).setText(session.getKeyBusinessXName())
            // The username is shown as the office number, and the same username is later sent as
            // the customer_phone-no header.
            requireView().findViewById<TextInputEditText>(R.id.office_number).setText(session.getUsernameUserX())
            requireView().findViewById<TextInputEditText>(R.id.emailaddress).setText(session.getEmailUserX())
        } else {
            requireView().findViewById<TextInputEditText>(R.id.business_name).setText(session.getTemporaryBusiness_NAME())
            requireView().findViewById<TextInputEditText>(R.id.office_number).setText(session.getUsername())
            requireView().findViewById<TextInputEditText>(R.id.emailaddress).setText(session.getEmail())
        }
    }

    private fun updateBusinessDetails() {
        // Outside the other-user case nothing is written to the session and the NCA/KFMB field
        // visibility is left unchanged.
        if (session.isRegisteringAnotherUser()) {
            session.setBusinessXName(requireView().findViewById<TextInputEditText>(R.id.business_name).getValue())
            session.setBusinessXDESCRIPTION(requireView().findViewById<TextInputEditText>(R.id.description).getValue())
            session.setBusinessXADDRESS(requireView().findViewById<TextInputEditText>(R.id.address_text).getValue()) // address
            session.setBusinessXEMAIL(requireView().findViewById<TextInputEditText>(R.id.emailaddress).getValue())
            session.setBusinessXMOBILE(requireView().findViewById<TextInputEditText>(R.id.office_number).getValue()) //PRIMARY PHONE
            // The NCA and KFMB fields are only shown or hidden here, after a validated click, not
            // when the view is first created.
            if (session.getUserCountry() == ClientCountry.KENYA) {
                requireView().findViewById<TextInputLayout>(R.id.fragment_business_details_nca).visibility = View.VISIBLE
                requireView().findViewById<TextInputLayout>(R.id.fragment_business_details_kfmb).visibility = View.VISIBLE
                // A blank KFMB or NCA entry leaves any value already in the session untouched
                // instead of clearing it.
                if (!requireView().findViewById<TextInputEditText>(R.id.kfmb).text.isNullOrBlank()) {
                    session.setBusinessX_KFMB_REGISTRATION_NUMBER(requireView().findViewById<TextInputEditText>(R.id.kfmb).getValue())
                }
                if (!requireView().findViewById<TextInputEditText>(R.id.nca).text.isNullOrBlank()) {
                    session.setBusinessX_NCA_REGISTRATION_NUMBER(requireView().findViewById<TextInputEditText>(R.id.nca).getValue())
                }
            } else {
                //hide the fields for nca and kfmb for all non-Kenya firms
                requireView().findViewById<TextInputLayout>(R.id.fragment_business_details_nca).visibility = View.GONE
                requireView().findViewById<TextInputLayout>(R.id.fragment_business_details_kfmb).visibility = View.GONE
            }
        }
    }

    private fun updateContractorBusiness() {
        val params = JSONObject()
        try {
            params.put("description", requireView().findViewById<TextInputEditText>(R.id.description).getValue())
            params.put("phone_no", requireView().findViewById<TextInputEditText>(R.id.office_number).getValue())
            params.put("email_address", requireView().findViewById<TextInputEditText>(R.id.emailaddress).getValue())
            params.put("physical_address", requireView().findViewById<TextInputEditText>(R.id.address_text).getValue()) // it's address
            if (session.isRegisteringAnotherUser()) {
                //only pass business name which we modified
                if (session.getKeyBusinessXName() != requireView().findViewById<TextInputEditText>(R.id.business_name).getValue()) {//only update if modified
                    params.put("name", requireView().findViewById<TextInputEditText>(R.id.business_name).getValue())
                }
            } else {
                if (session.getBusinessCurrentlyLoggedIn_NAME() != requireView().findViewById<TextInputEditText>(R.id.business_name).getValue()) {//only update if modified
                    params.put("name", requireView().findViewById<TextInputEditText>(R.id.business_name).getValue())
                }
            }
            // When the session has no country, the default country's id is sent, so country_id is
            // still set.
            params.put("country_id", (session.getUserCountry() ?: session.defaultUserCountry()).ibuildCountryId())
        } catch (e: Exception) {
            // The failure is reported and execution continues, so the request is still sent with
            // whatever keys were added before the exception.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, params)
        }

        showProgress()
        Log.e("REG. BUSINESS DATA=>", params.toString())

        //business id is session.getBusinessXCurrentlyLoggedIn_ID() if we are registering another user, session.getBusinessLoggedInId() otherwise
        val BUSINESS_XUrlCurrentlyLoggedIn = AppConfig.BUSINESSES_URL() + "/" + (if (session.isRegisteringAnotherUser()) session.getBusinessXCurrentlyLoggedIn_ID() else session.getBusinessLoggedInId()).`val`()
        val `req_update_business` = object : IbuildJsonObjectRequest(Request.Method.PUT, BUSINESS_XUrlCurrentlyLoggedIn, params, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                hideProgress()

                Log.e("", "BUSINESS REG. Response: $response")

                try {
                    // Success is read from the status_code field of the JSON body, not from the
                    // HTTP status; if the field is missing, getInt throws and the catch below
                    // shows the exception text.
                    val status_code = response.getInt("status_code")

                    // Only 200 and 201 count as success; anything else shows the server's
                    // status_message and stays on this page.
                    if (status_code != HttpURLConnection.HTTP_CREATED && status_code != HttpURLConnection.HTTP_OK) {

                        Utils.toast(context, response.getString("status_message"))
                        Utils.doNothing()
                    } else {
                        //user registered business successfully

                        Log.e("LOGIN NORMAL=>", "user registered business successfully ")
                        // Navigation happens only here, so a rejected update keeps the user on
                        // this step even though the session was already updated.
                        flowProcess?.proceedToNextPage()
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@BusinessDetailsFragment, params, BUSINESS_XUrlCurrentlyLoggedIn, response)

                    Utils.toast(context, e.toString())
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                hideProgress()

                try {
                    // networkResponse can be null, for example when no response arrived; the
                    // resulting exception falls through to the generic toast below.
                    val responseBody: String = String(error.networkResponse.data, Charset.forName("UTF-8"))
                    // When a response body exists it is only logged, and the user sees no message.
                    Log.e(TAG, responseBody)

                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(error, this@BusinessDetailsFragment, BUSINESS_XUrlCurrentlyLoggedIn)
                    // The displayed message comes from the Volley error itself, not from a server
                    // body.
                    Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
                }
            }
        }) {

            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json; charset=utf-8"
                // Pairs the phone header with the same user whose business id is in the URL.
                headers["customer_phone-no"] = if (session.isRegisteringAnotherUser()) {
                    session.getUsernameUserX()
                }
                else {
                    session.getUsername()
                }
                // Further shared entries are added to the same map after the content type and
                // phone.
                Utils.addParamsAuthParamsEtc(headers, session)
                return headers
            }
        }

        // Initial timeout is 0 ms, with Volley's default retry count and backoff multiplier.
        `req_update_business`.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

// Adding request to request queue
        AppController.getInstance().addToRequestQueue(`req_update_business`, "register_contractor")
    }
}
