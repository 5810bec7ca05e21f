package global.ibuild.modules.support_modules.chats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.models.Message
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.support_modules.push_notifications.service.MyFirebaseMessagingService

/**
 * Takes the reply typed into a chat notification and sends it into that chat as ChatActivity
 * sends a text message, then takes the notification away. The intent carries the chat's extras
 * as MyFirebaseMessagingService put them (chat_id, user_id, username, group, item_*) and
 * notification_id.
 */
class ChatNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val reply = RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence(MyFirebaseMessagingService.NOTIFICATION_REPLY)?.toString()
        val chatId = Utils.getIntentString(intent, ExtrasTag.chat_id)
        if (reply.isNullOrBlank() || chatId == null) return

        val session = SessionManager.session()
        // As in ChatActivity: a contractor writes as their business.
        val contractor = session.userTypeCurrentlyLoggedIn == AppConfig.contractor
        val uid = if (contractor) session.businessLoggedInId.toString() else session.userId.toString()
        val sendAs = if (contractor) session.businessCurrentlyLoggedIn_NAME else session.fullname
        val userId = Utils.getIntentString(intent, ExtrasTag.user_id)

        val ref = K.getDatabase().reference.child("messages").child(chatId).push()
        val msg = Message(ref.key!!, uid, userId ?: chatId, sendAs, reply, chatId, 0, System.currentTimeMillis(),
                Utils.getIntentString(intent, ExtrasTag.username), null,
                Utils.getIntentBoolean(intent, ExtrasTag.group, false), session.avatar_url)
        msg.metaData = mutableMapOf(
                "item_id" to Utils.getIntentString(intent, ExtrasTag.item_id),
                "item_type" to Utils.getIntentString(intent, ExtrasTag.item_type),
                "item_desc" to Utils.getIntentString(intent, ExtrasTag.item_desc))
        ref.setValue(msg)

        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notification_id", 0))
    }
}
