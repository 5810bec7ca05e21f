/*
 * OkHttp callback for LoginActivity's user search, choosing the next step from the JSON reply. If
 * a username is found, it is saved with a sign-up flag, the optional isSupplier flag is copied,
 * and the flow continues to checkIfIbuildUserExists by phone. If there is no username but a status
 * field is present, it calls createSupplierUser. Any other reply shows a retry toast. Everything
 * after reading the body runs on the UI thread, and network failures only hide progress and show
 * the toast.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.util.Log
import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.shared_files.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class LoginActivitySearchUserCallback constructor(private val activity: LoginActivity): Callback {
    override fun onFailure(call: Call, e: IOException) {
        ExceptionHandler.handleAndContinue(e, this)
        activity.runOnUiThread {
            activity.hideProgress()
            Utils.toast(activity, activity.getString(R.string.failed_try_again))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val res = response.body()?.string()
        // Shared report path that logs the error, shows the toast and stores the message under
        // Errors/searchUser_try keyed by milliseconds. It does not hide progress; each caller
        // decides that.
        fun reportError(e: Exception) {
            ExceptionHandler.handleAndContinue(e, response)
            Utils.toast(activity, activity.getString(R.string.failed_try_again))
            activity.database?.child("Errors")?.child("searchUser_try")
                ?.child(System.currentTimeMillis().toString())?.setValue(e.localizedMessage)
        }

        activity.runOnUiThread{
            try{
                Log.e("RESULTS", res)
                val resObject = Gson().fromJson(res, JsonObject::class.java)
                val username = resObject["username"]
                if (resObject != null) {
                    // A JSON null username is handled the same way as a missing one.
                    if (username != null && !username.isJsonNull){
                        activity.settings?.edit()?.putString(
                            "username", username.asString)?.apply()
                        activity.settings?.edit()?.putBoolean(
                            "sign_up_complete", true)?.apply()
                        try {
                            // A missing or non-boolean isSupplier throws and is ignored, so the
                            // activity's earlier value stays.
                            activity.isSupplier = resObject["isSupplier"].asBoolean
                        } catch (e: Exception){Utils.ignoreException(e)}
                        // Failures from here on are reported but keep the progress indicator
                        try {
                            activity.checkIfIbuildUserExists("phone_no", Utils.urlVal(
                                activity.phone))
                        } catch (e: Exception){reportError(e)}
                    }
                    else if (resObject.has("status")) {
                        try {
                            activity.createSupplierUser()
                        } catch (e: Exception){reportError(e)}
                    }
                    else {
                        Utils.toast(activity, activity.getString(R.string.failed_try_again))
                        activity.hideProgress()
                    }
                }
                else {
                    Utils.toast(activity, activity.getString(R.string.failed_try_again))
                    activity.hideProgress()
                }
            } catch (e: Exception){
                // Any parse exception ends here, including an empty body, because indexing the
                // null result throws. Unlike the inner catches, this path also hides progress.
                reportError(e)
                activity.hideProgress()
            }
        }
    }
}
