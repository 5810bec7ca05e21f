/*
 * Gives JavaScript running in a WebView a few calls that act on the held activity: going back to
 * the dashboard's wallet screen, showing a toast or an alert dialog, and logging.
 */
package global.ibuild.modules.payments_module

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.Utils

class JengaWebInterface constructor(private val activity:Activity){

    companion object {
        /**
         * Name the object is registered under with addJavascriptInterface, so page scripts reach
         * these methods through a global of that name.
         */
        val ACCESS_NAME = "Jenga"
    }

    @JavascriptInterface
    fun exitActivity() {
        // Starts DashboardActivity with the wallet navigation id as its direction extra; the
        // calling activity is left running.
        activity.startActivity(Utils.Intent(activity,DashboardActivity::class.java).putExtra(ExtrasTag.direction.name, R.id.navigation_wallet))
    }

    @JavascriptInterface
    fun toast(msg:String, duration:Int = Toast.LENGTH_LONG) {
        Utils.toast(activity,msg, duration)
    }

    @JavascriptInterface
    fun showAlert(title:String, msg:String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
            .setPositiveButton(activity.getString(R.string.ok)) { _, _ -> }
            .create().show()
    }

    @JavascriptInterface
    fun log(msg:String) {
        Log.e(javaClass.simpleName,msg)
    }
}
