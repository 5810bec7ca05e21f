/*
 * Broadcast receiver that posts reminder notifications to a user logged in as a supplier. Each
 * onReceive sets up the context, local Db, notification helper, image loader, preferences and
 * Firebase references, then stops at once unless the current user type is the supplier. For a
 * supplier it first shows a reminder about a read quotation that has had no notification yet. On
 * every fifth counted run it also shows a reminder about a paid quotation, which opens either
 * payment release or a chat. A run counter kept in the default shared preferences under "mod5"
 * picks those fifth runs.
 */
package global.ibuild.modules.fundimjanja.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.google.firebase.database.DatabaseReference
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.nostra13.universalimageloader.core.ImageLoader

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Activities.ReleasePayment
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.support_modules.push_notifications.NotificationUtils

import java.util.Date

class FundiReceiver : BroadcastReceiver() {

    private val session = SessionManager.session()
    private var notificationUtils: NotificationUtils? = null
    var preferences: SharedPreferences? = null
    var context: Context? = null
    var storage: StorageReference? = null
    var database: DatabaseReference? = null
    var db: Db? = null
    var loader: ImageLoader? = null
    /**
     * Read once when the receiver is created, not on each onReceive, and compared with a
     * quotation's uid to choose which payment reminder to show.
     */
    var uid: ID.User? = session.userId

    /**
     * A null context throws at the !! before any setup, and the image loader is initialised
     * through K only if it is not set up yet.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("FUNDI", "in Receiver")
        this.context = context
        this.db = Db(context!!)
        notificationUtils = NotificationUtils(context)
        loader =ImageLoader.getInstance()
        if (!loader!!.isInited)K.initImageLoader(context)
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        storage = FirebaseStorage.getInstance().reference
        database = K.getDatabase().reference

        // run counter: payment reminders are only shown on every fifth run
        var mod5 = preferences?.getInt("mod5", 1) ?: 1
        // Returning here comes before the counter is written, so runs for other user types do not
        // advance mod5.
        if (SessionManager.session().userTypeCurrentlyLoggedIn != AppConfig.supplier) return
        notifyUnrepliedQuotes()
        // The counter starts at 1 when unset, so the reminder shows when it reads 5, 10, 15 and so
        // on: a run reading 4 skips it and stores 5, and the next run reads 5, shows it and stores
        // 6.
        if (mod5 % 5 == 0){
            notifyUnreleasedPayments()
        }
        preferences?.edit()?.putInt("mod5", (mod5 + 1))?.apply()
    }

    private fun notifyUnreleasedPayments() {
        // Only the first entry of the reversed list is used, which is the last paid quotation Db
        // returned; with none, nothing is shown.
        val rfqs = db!!.getQuotes(QuotationState.STATUS_PAID).asReversed()
        Log.e("FUNDI", "in Receiver: ${rfqs.size} rfqs")
        if (rfqs.isEmpty()) return
        val mUnreleasedRfq = rfqs[0]
        val bills = db!!.getBills(mUnreleasedRfq.id)
        val tit = getFirstName("There")
        // When the quotation's uid is the current user, the tap opens ReleasePayment with the
        // quotation id; otherwise it opens a chat with that quotation's user.
        val msg = if (mUnreleasedRfq.uid == uid) "Remember to confirm release of payments to ${mUnreleasedRfq.hardware} for goods delivered" else "Click here to prompt ${mUnreleasedRfq.username} via chat to release payments for delivered goods"
        if (mUnreleasedRfq.uid == uid) {
            // Each bill and its product must be non-null or the !! throws, and the product names
            // go to the longer overload only when there is at least one bill.
            val products = bills.map { it!!.product!!.name }
            val intent = Utils.Intent(context, ReleasePayment::class.java)
            Utils.putIntentExtra(intent, ExtrasTag.id, mUnreleasedRfq.id)
            // NEW_TASK lets the activity start from a receiver's context, and CLEAR_TASK clears
            // that task first.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            Utils.putIntentExtra(intent, ExtrasTag.ignoreable, true)
            if (bills.isEmpty()) {
                notificationUtils?.showNotificationMessage("Hello $tit, ", msg, Date(System.currentTimeMillis()), intent)
            } else {
                notificationUtils?.showNotificationMessage("Hello $tit, ", msg, Date(System.currentTimeMillis()), intent, "", products, null, null)
            }
        } else {
            val products = bills.map { it!!.product!!.name }
            val intent = Utils.Intent(context, ChatActivity::class.java)
            Utils.putIntentExtra(intent, ExtrasTag.user_id, mUnreleasedRfq.uid)
            Utils.putIntentExtra(intent, ExtrasTag.username, mUnreleasedRfq.username)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            Utils.putIntentExtra(intent, ExtrasTag.ignoreable, true)
            if (bills.isEmpty()) {
                notificationUtils?.showNotificationMessage("Hello $tit, ", msg, Date(System.currentTimeMillis()), intent)
            } else {
                notificationUtils?.showNotificationMessage("Hello $tit, ", msg, Date(System.currentTimeMillis()), intent, "", products, null, null)
            }
        }
    }

    private fun notifyUnrepliedQuotes() {
        // Same pattern as the payment reminder: only the first entry after reversing is used, and
        // an empty list shows nothing.
        val quotes = db!!.getUnotifiedRFQs(QuotationState.STATUS_READ).asReversed()
        Log.e("FUNDI", "in Receiver: ${quotes.size} rfqs")
        if (quotes.isEmpty()) return
        val quotation = quotes[0]
        val intent = Utils.Intent(context, DashboardActivity::class.java)
        // The dashboard intent carries the viewQuotes id as the direction and the quotation id.
        Utils.putIntentExtra(intent, ExtrasTag.direction, R.id.viewQuotes)
        Utils.putIntentExtra(intent, ExtrasTag.id, quotation.id)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        Utils.putIntentExtra(intent, ExtrasTag.ignoreable, true)
        val tit = getFirstName("There")
        val msg = "${quotation.username} is still waiting for a response"
        notificationUtils?.showNotificationMessage("Hello $tit, ", msg, Date(System.currentTimeMillis()), intent)
    }

    /**
     * Returns the first space-separated word of the stored username, so "Site Manager" gives
     * "Site"; it falls back to def when no name is stored or preferences is null.
     */
    private fun getFirstName(def: String): String {
        var username = preferences?.getString("username", def)
        try {
            username = username?.split(" ")?.get(0) ?: def
        } catch (e: Exception) {
            return username ?: def
        }
        return username
    }

}
