/*
 * This activity shows the user's notifications list and lets them mark all notifications as read.
 * onCreate sets up the toolbar and attaches a single NotificationsListFragment. The clear menu
 * item opens a BottomAlert, and only its positive action sends a PATCH request. That request is
 * authorised with the session headers, and on a good response it reloads the same fragment. Every
 * way back (toolbar arrow, up navigation and back key) goes through onBackPressed, which sets
 * RESULT_OK before finishing.
 */
package global.ibuild.modules.support_modules.notifications

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.support_modules.notifications.ui.notificationslist.NotificationsListFragment

import org.json.JSONObject

class Notifications : IbuildAppCompatActivity(), LifecycleOwner {

    private val TAG = javaClass.simpleName
    private lateinit var notificationsListFragment: NotificationsListFragment
    private val session = SessionManager.session()

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notifications_activity)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        initToolbar()

        // After a recreation the FragmentManager has already restored the fragment, so the field
        // takes that instance rather than a new one. The transaction runs only on a fresh start so
        // a second copy is never added. commitNow attaches the fragment before onCreate returns.
        notificationsListFragment = supportFragmentManager.findFragmentById(R.id.container) as? NotificationsListFragment
                ?: NotificationsListFragment.newInstance()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, notificationsListFragment)
                    .commitNow()
        }
    }

    private fun initToolbar() {
        setTitle(R.string.notifications_title)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.notifications_title)
        // The toolbar arrow shares the back path, so it also returns RESULT_OK.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : IbuildClickListener(this, findViewById<Toolbar>(R.id.toolbar)) {
            override fun Click(v: View) {
                onBackPressed()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_notifications, menu)
        Utils.LogE(TAG, "Inflating menu...")
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * This returns true for any item, but only menu_clear does anything.
     */
    override fun OptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_clear -> showClearNotificationsAlert()
        }
        return true
    }





    private fun showClearNotificationsAlert() {
        BottomAlert.newInstance(getString(R.string.mark_as_read),
                getString(R.string.read_confirmation),
                getString(R.string.continue_),
                positiveAction = {
                    clearNotifications()
                }).show(supportFragmentManager, "clear")
    }

    /**
     * The progress dialog shown here is dismissed in both the success and the error listener.
     */
    private fun clearNotifications() {
        Utils.LogE(TAG, "Clearing notifications...")
        showProgress(getString(R.string.please_wait))

        val url = AppConfig.NOTIFICATIONS_READ()

        val jsonObjReq = object : IbuildJsonObjectRequest(Request.Method.PATCH, url,
                Response.Listener<JSONObject> { response ->
                    dismissProgress()
                    Utils.LogI(TAG, "Response: ", response)
                    // A response that fails this check still closes the progress dialog, but the
                    // list is not reloaded and no "done" toast is shown.
                    val responseGoodToProceed = AppConfig.isResponseGoodToProceed_Without_Message(response,
                            this)
                    if (responseGoodToProceed) {
                        // Reloading the list from the server shows the new read state. The list is
                        // never changed locally.
                        notificationsListFragment.loadNotifications()
                        Utils.toast(this@Notifications, getString(R.string.done))
                    }
                }, Response.ErrorListener { error ->
            dismissProgress()
            Utils.LogD(TAG, "Error: " + error.message)
            Utils.toast(this@Notifications, getString(R.string.clear_notifications_error))
        }) {
            // The headers are built from the session taken when the activity was created, so this
            // request is sent with that user's credentials.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@Notifications)
            }
        }

        // The arguments are an initial timeout of 0 ms, one retry and a backoff multiplier of 1.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        // The tag "clear_notifications" names this request in the shared AppController queue.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "clear_notifications")
    }

    override fun onBackPressed() {
        // The result is always RESULT_OK, whether or not notifications were cleared.
        setResult(RESULT_OK)
        finish()
    }


}
