/*
 * Decides from Firebase Remote Config whether the installed app must be updated and, if so, hands
 * the configured store URL to a listener. Callers go through with(context), set the listener with
 * onUpdateNeeded and then call check. check reads the values the FirebaseRemoteConfig instance
 * already holds and fetches nothing itself.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

@Suppress("unused")
class RemoteConfigUpdateChecker(private var context: Context) {

    private val session: SessionManager = SessionManager.session()
    private var onUpdateNeededListener: OnUpdateNeededListener? = null

    fun setOnUpdateNeededListener(onUpdateNeededListener: OnUpdateNeededListener?) {
        this.onUpdateNeededListener = onUpdateNeededListener
    }

    /**
     * Runs only when the force_update_required flag is true. Any string difference between the
     * remote version and the app's version triggers the listener, so a newer installed build also
     * counts.
     */
    private fun check() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        if (firebaseRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            val currentVersion = firebaseRemoteConfig.getString(
                KEY_CURRENT_VERSION)
            val appVersion = getAppVersion(context)
            val updateUrl = firebaseRemoteConfig.getString(KEY_UPDATE_URL)

            if (!TextUtils.equals(currentVersion, appVersion) && onUpdateNeededListener != null) {
                onUpdateNeededListener!!.onUpdateNeeded(updateUrl)
            }
        }
    }

    private fun updateConfigs() {
    }

    // Version name with letters and dashes stripped, or "" if the package is not found
    private fun getAppVersion(context: Context): String {
        var result = ""

        try {
            result = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            // Removes ASCII letters and hyphens, so a version name of 1.4.2-beta becomes 1.4.2
            // before it is compared with the remote string.
            result = result.replace("[a-zA-Z]|-".toRegex(), "")
        } catch (e: PackageManager.NameNotFoundException) {
            Utils.LogE(TAG, e.message)
        }

        return result
    }

    class Builder(context: Context) {
        private val forceUpdateChecker: RemoteConfigUpdateChecker = RemoteConfigUpdateChecker(context)

        fun onUpdateNeeded(onUpdateNeededListener: OnUpdateNeededListener?): Builder {
            forceUpdateChecker.setOnUpdateNeededListener(onUpdateNeededListener)
            return this
        }

        /**
         * The listener is read when check runs, so onUpdateNeeded must be chained before check or
         * nothing is reported.
         */
        fun check(): Builder {
            forceUpdateChecker.check()
            return this
        }

        fun updateConfigs(): Builder {
            forceUpdateChecker.updateConfigs()
            return this
        }
    }

    interface OnUpdateNeededListener {
        fun onUpdateNeeded(updateUrl: String)
    }

    companion object {

        private val TAG = RemoteConfigUpdateChecker::class.java.simpleName
        /**
         * These are the Remote Config parameter names that check reads, and they must match the
         * keys defined in Remote Config.
         */
        const val KEY_UPDATE_REQUIRED = "force_update_required"
        const val KEY_CURRENT_VERSION = "force_update_current_version"
        const val KEY_UPDATE_URL = "force_update_store_url"

        const val KEY_FEATURE_TOGGLE: String = "feature_toggle_bit"

        fun with(context: Context): Builder {
            return Builder(context)
        }
    }
}
