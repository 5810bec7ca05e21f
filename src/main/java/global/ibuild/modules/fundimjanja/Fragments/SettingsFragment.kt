/*
 * Settings screen built on the framework PreferenceFragment and the default shared preferences.
 * onCreate loads the preference XML and sets the two switches from stored values. It also hooks up
 * the feedback and FAQ entries and shows the app version. The change listener is registered in
 * onResume and removed in onPause, so onSharedPreferenceChanged fires only while the screen is in
 * the foreground. It turns the news switch into a Firebase Messaging topic subscription and the
 * sticky switch into a persistent notification. sendFeedback opens a mail chooser with device
 * details already in the body.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.FirebaseMessaging
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Activities.FAQActivity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.push_notifications.NotificationUtils

class SettingsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    val user: FirebaseUser?

    init {
        // Read once, when the fragment is constructed, so it stays null if nobody is signed in at
        // that moment.
        user = FirebaseAuth.getInstance().currentUser
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        val subscribeNews = findPreference(getString(R.string.key_subscribe_news)) as SwitchPreference
        // Defaults to on when the key has never been stored. The change listener is not registered
        // yet, so these assignments do not reach onSharedPreferenceChanged.
        subscribeNews.isChecked = sharedPreferences.getBoolean(getString(R.string.key_subscribe_news), true)

        val stickyNotification = findPreference(getString(R.string.key_sticky_notification)) as SwitchPreference
        // Defaults to off when the key has never been stored.
        stickyNotification.isChecked = sharedPreferences.getBoolean(getString(R.string.key_sticky_notification), false)

        val sendFeedback = findPreference(getString(R.string.key_send_feedback))
        sendFeedback.setOnPreferenceClickListener {
            this.sendFeedback(activity)
            true
        }

        val version = findPreference("version")
        // Shows the cleaned version name, or an empty summary if the package lookup fails.
        version.summary = getAppVersion(activity)

        val faq = findPreference(getString(R.string.key_faq))
        faq.setOnPreferenceClickListener {
            Utils.startActivity(this, Utils.Intent(activity!!, FAQActivity::class.java))
            true
        }

    }


    private fun getAppVersion(context: Context): String {
        val info: PackageInfo
        var version = ""
        try {
            info = context.packageManager.getPackageInfo(context.packageName, 0)
            version = info.versionName
            // Removes letters and hyphens, so "2.3.1-beta" becomes "2.3.1".
            version = version.replace("[a-zA-Z]|-".toRegex(), "")

        } catch (e: PackageManager.NameNotFoundException) {
            // After a failed lookup the method returns an empty string.
            Log.e("SETTINGS", e.message)
        }

        return version
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        if (key == getString(R.string.key_subscribe_news)) {
            // The switch's isChecked already holds the new value, and that value decides whether
            // to subscribe or unsubscribe.
            val pref = findPreference(key) as SwitchPreference
            if (pref.isChecked) {
                FirebaseMessaging.getInstance().subscribeToTopic("news")
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("news")
            }

            // Confirms the new state to the user whichever way it changed.
            Utils.toast(activity, if (pref.isChecked) "Subscribed" else "Disabled")
        } else if (key == getString(R.string.key_sticky_notification)) {
            val sticky = findPreference(key) as SwitchPreference
            if (sticky.isChecked) {
                val notificationUtils = NotificationUtils(activity)
                notificationUtils.showPersistentNotification(0)
            } else {
                // Clears the notification by its id with a static helper, so no NotificationUtils
                // instance is needed.
                NotificationUtils.clearNotification(activity, 111)
            }
        } else if (key == getString(R.string.key_faq)) {
            // A change stored under the FAQ key also opens the FAQ screen, in the same way as
            // clicking that entry.
            Utils.startActivity(this, Utils.Intent(activity!!, FAQActivity::class.java))
        }
    }

    fun sendFeedback(context: Context) {

        // Stays as the bare version name or null if the package lookup fails, and that value
        // becomes the mail text.
        var body: String? = null
        try {
            body = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            body = "\n\n-----------------------------\nPlease don't remove this information\n Device OS: Android \n Device OS version: " +
                    Build.VERSION.RELEASE + "\n App Version: " + body + "\n Device Brand: " + Build.BRAND +
                    "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER
        } catch (e: PackageManager.NameNotFoundException) {
        }

        val intent = Utils.Intent(Intent.ACTION_SENDTO)
        // A "mailto:" URI with ACTION_SENDTO limits the handlers to email apps. The recipient
        // comes from EXTRA_EMAIL.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(getString(R.string.ibuild_support_email)))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Acme Supplier App Feedback")
        intent.putExtra(Intent.EXTRA_TEXT, body)
        // The chooser lets the user pick a mail app each time.
        Utils.startActivity(this, Intent.createChooser(intent, "Send with"))
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so that the listener does not outlive the visible
        // screen.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    interface SettingsListener {
        fun onLogOut()
    }

}
