/*
 * OkHttp callback for LoginActivity's create-user request. On a network failure it logs the error,
 * hides progress, shows a retry toast and stores the message under Errors/createUser_onFailure in
 * the activity's database. On a response it reads the body on the callback thread. It then parses
 * the body as JSON on the UI thread. A non-null result saves the username and a sign-up flag in
 * settings and moves on to checkIfIbuildUserExists by phone; any other outcome shows the retry
 * toast.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.util.Log
import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.POJOs.User
import global.ibuild.modules.shared_files.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class LoginActivityCreateSupplierUserCallback (private val activity: LoginActivity, private val request: Request,
                                                        private val user: User): Callback {
    override fun onFailure(call: Call, e: IOException) {
        ExceptionHandler.handleAndContinue(e, this, request)
        activity.runOnUiThread {
            activity.hideProgress()
            Utils.toast(activity, activity.getString(R.string.failed_try_again))
            activity.database?.child("Errors")?.child("createUser_onFailure")?.child(System.currentTimeMillis().toString())?.setValue(e.localizedMessage)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        var readError: Exception? = null
        // The body is read and the response closed before the switch to the UI thread. A read
        // error is kept and rethrown inside the UI block, so it takes the same reporting path as a
        // parse failure.
        val res = try { response.body()?.string() } catch (e: Exception) { readError = e; null } finally { response.close() }
        activity.runOnUiThread {
            activity.hideProgress()
            response.isSuccessful
            try {
                readError?.let { throw it }
                Log.e("RESULTS", res)
                val resObject = Gson().fromJson(res, JsonObject::class.java)
                val result = resObject?.get("result")
                // Gson gives null for an empty body, so resObject is checked; a JSON null result
                // counts as failure.
                if (resObject != null && result != null && !result.isJsonNull) {
                    activity.settings?.edit()?.putString("username", user.username)?.apply()
                    activity.settings?.edit()?.putBoolean("sign_up_complete", true)?.apply()
                    activity.checkIfIbuildUserExists("phone_no", Utils.urlVal(activity.phone))
                }
                else Utils.toast(activity, activity.getString(R.string.failed_try_again))
            } catch (e: Exception){
                ExceptionHandler.handleAndContinue(e, response)
                Utils.toast(activity, activity.getString(R.string.failed_try_again))
                // Each failure is stored under its own child, keyed by the current time in
                // milliseconds.
                activity.database?.child("Errors")?.child("createUser_try")?.child(System.currentTimeMillis().toString())?.setValue(e.localizedMessage)
            }
        }
    }
}
