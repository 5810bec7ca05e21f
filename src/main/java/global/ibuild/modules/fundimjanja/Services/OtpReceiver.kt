/*
 * Listens for SMS Retriever broadcasts and, when retrieval succeeds, takes the first run of six
 * digits from the message text. The code is handed on twice: as an OtpEvent on the default
 * EventBus, and as a local "otp" broadcast that carries the full message rather than just the
 * digits. Timeouts and messages without such a run are only logged.
 */
package global.ibuild.modules.fundimjanja.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Services.events.OtpEvent
import global.ibuild.modules.shared_files.Utils
import org.greenrobot.eventbus.EventBus

class OtpReceiver : BroadcastReceiver() {

    /**
     * Matches six consecutive digits anywhere in the text; for "Code 1234567" the leftmost match
     * is "123456".
     */
    private val codePattern = Regex("(\\d{6})")
    private val TAG = javaClass.simpleName

    override fun onReceive(context: Context, intent: Intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            // The !! throws if the broadcast has no extras.
            val status: Status = extras!!.get(SmsRetriever.EXTRA_STATUS) as Status
            // Status codes other than these two are ignored.
            when(status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val sms = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                    // Null when no six-digit run exists, such as a message holding only "12345".
                    val otp = codePattern.find(sms)?.value
                    if (otp != null) {
                        Utils.LogE(TAG, "Otp received")
                        val event = OtpEvent(otp)
                        // Subscribers registered on the default EventBus receive the code
                        EventBus.getDefault().post(event)
                        // The sign-in screen takes the code from the local "otp" broadcast
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("otp").also { Utils.putIntentExtra(it, ExtrasTag.message, sms) })
                    } else
                        Utils.LogE(TAG, "Otp not received")
                }

                CommonStatusCodes.TIMEOUT -> {
                    Utils.LogE(TAG, "Otp timeout")
                }
            }
        }
    }
}
