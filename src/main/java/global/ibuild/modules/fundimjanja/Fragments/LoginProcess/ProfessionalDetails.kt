/*
 * Sends the architect and business registration IDs from the professional-details step of the
 * login flow to the server as a PUT on the business record. Clicking the next button runs a check
 * on both inputs. If it passes, updateDetails builds the JSON body and picks the business ID and
 * username according to whether another user is being registered. It then queues a Volley request
 * tagged register_contractor. A status_code of 200 or 201 moves the hosting activity to the next
 * page; any other result hides the progress indicator and shows a toast.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.nio.charset.Charset

import org.json.JSONObject

class ProfessionalDetails : BaseFragment() {

    /**
     * Log tag used only by the error listener when it prints the raw error body.
     */
    internal val TAG = "BUSINESS_DETAILS"
    /**
     * One session is read for the body's country, the URL's business ID and the request headers.
     */
    internal val session = SessionManager.session()
    private var flowProcess: LoginProcessFlow? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_professional_details, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // This is a safe cast, so it stays null when the hosting activity is not a
        // LoginProcessFlow, and a successful save then goes nowhere.
        flowProcess = activity as? LoginProcessFlow

        Utils.setOnClickListener(this.view!!.findViewById<FloatingActionButton>(R.id.btn_next), object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The update is sent only when this call on both registration inputs returns true.
                if (K.validated(view!!.findViewById<TextInput>(R.id.architect_reg_id), view!!.findViewById<TextInput>(R.id.business_reg_id))) {

                    updateDetails()
                }
            }
        })

    }

    private fun updateDetails() {
        val params = JSONObject()
        try {
            params.put("architect_registration_id", view!!.findViewById<TextInput>(R.id.architect_reg_id).getText())
            params.put("business_registration_id", view!!.findViewById<TextInput>(R.id.business_reg_id).getText())
            // When no user country is set, the session's default country supplies the ID.
            params.put("country_id", (session.userCountry ?: session.defaultUserCountry()).ibuildCountryId())

        } catch (ex: Exception) {
            // A failing put is reported and skipped, and the request is still sent with whatever
            // fields were added before it.
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, params)
        }

        showProgress();
        Log.e("PROFESSIONAL DATA=>", params.toString());

        // When registering another user, the PUT targets that user's business; otherwise it
        // targets the logged-in user's own business.
        val businessIdX = if(session.isRegisteringAnotherUser) {session.businessXCurrentlyLoggedIn_ID.`val`()} else { session.businessLoggedInId.`val`()}
        val url = AppConfig.BUSINESSES_URL()  + "/" + businessIdX;


        val req = object : IbuildJsonObjectRequest(Request.Method.PUT, url, params,
            Response.Listener { response ->
                //by default, always hide the progress and log the response even if it is in error
                hideProgress()
                android.util.Log.e("", "PROFESSIONAL REG. Response: $response")

                try {

                    val status_code = response.getInt("status_code")
                    // Both 200 and 201 count as saved; any other code shows the server's
                    // status_message as a toast.
                    if (status_code == 201 || status_code == 200) {
                        //saved success

                        Log.e("LOGIN NORMAL=>", "PROFESSIONAL registered business successfully ");

                        flowProcess?.proceedToNextPage()

                    } else {
                        val err = response.getString("status_message")
                        Utils.toast(context, err)
                        Utils.doNothing()
                    }

                } catch (ex: Exception) {
                    // A response missing status_code or status_message lands here and is shown as
                    // the exception text.
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this@ProfessionalDetails, params, url, response)
                    Utils.toast(context, ex.toString())
                }
            },
            Response.ErrorListener { error ->
                hideProgress()

                try {
                    // If the error carries no network response, this read throws, and the catch
                    // branch reports the error and still shows the message.
                    val responseBody = String(error.networkResponse.data, Charset.forName("UTF-8"))
                    Log.e(this@ProfessionalDetails.TAG, responseBody);
                    Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
                } catch (ex: Exception) {
                    ExceptionHandler.handleAndContinue(error, this@ProfessionalDetails, url)
                    Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
                }
            }){
                override fun getHeaders(): Map<String, String> {
                    // This map shadows the JSON body params and holds only the request headers.
                    val params = HashMap<String, String>()
                    params["Content-Type"] = "application/json; charset=utf-8"

                    // Follows the same rule as the business ID, so the phone header names the user
                    // whose business is being updated.
                    val username = if(session.isRegisteringAnotherUser) {session.usernameUserX} else{session.username}
                    params["customer_phone-no"] = username

                    Utils.addParamsAuthParamsEtc(params, session)
                    return params
                }
            }

        // setup the timeout and the retries
        req.retryPolicy = DefaultRetryPolicy(0,
            1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT )

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "register_contractor");

        }

}
