/*
 * Receives Firebase Cloud Messaging tokens and messages and turns each message into a system
 * notification, possibly with a local broadcast or a database record as well. A new token is saved
 * to default shared preferences and to the session, and the device subscribes to the "global"
 * topic. Each incoming message first updates a per-day counter kept in preferences. That counter
 * gives notification ids of the form 112 plus the count. Payloads with a "fundi" key go to
 * handleDataMessage, which switches on a numeric type; all others go through processData, which
 * works from NotificationType. Every display path ends in a showNotificationMessage overload that
 * sets task flags on the intent and passes it to a new NotificationUtils.
 */
package global.ibuild.modules.support_modules.push_notifications.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.MpesaResponseStatus;
import global.ibuild.libraries.enums.NotificationType;
import global.ibuild.libraries.enums.QuotationState;
import global.ibuild.modules.fundimjanja.Adapters.InboxAdapter;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.fundimjanja.POJOs.Bill;
import global.ibuild.modules.fundimjanja.POJOs.Product;
import global.ibuild.modules.fundimjanja.POJOs.Quotation;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.chats.ChatNotificationReceiver;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.push_notifications.NotificationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Set lazily in onNewToken and fetched again on every message, so it is never read before
     * being assigned.
     */
    private SharedPreferences settings;
    /**
     * Overwritten with a fresh instance by each id-setting showNotificationMessage overload;
     * nothing carries over between notifications.
     */
    private NotificationUtils notificationUtils;
    /**
     * Application context captured when the service instance is created; processData builds its
     * intents from it, while handleDataMessage uses the context passed in.
     */
    private Context mContext = AppController.getAppContext();

    /**
     * Written in onMessageReceived before dispatch and read by handleDataMessage, so it must be
     * set before any notification id is derived from it.
     */
    private int today_count = 0;

    public static final int REQUEST_CODE_REPLY = 1010;
    /**
     * Key that the chat reply action's RemoteInput uses to hold the text the user types.
     */
    public static String NOTIFICATION_REPLY = "NotificationReply";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // onNewToken can run before any message has arrived, so preferences may not have been
        // fetched yet.
        if(settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(this);

        settings.edit().putString("regId", s).apply();

        // The token and its flag are written in two separate asynchronous apply calls.
        settings.edit().putBoolean("regId_updated", true).apply();

        SessionManager.session().setCurrentUserFirebaseToken(s);

        // Subscribes to the "global" topic again each time the token changes.
        FirebaseMessaging.getInstance().subscribeToTopic("global");

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        Utils.LogI(TAG, "FCM NOTIFICATION RECEIVED...");

        Utils.LogI(TAG, "Data Payload has been received from: " + remoteMessage.getFrom());

        Utils.LogI(TAG, "Data : ",  remoteMessage.getData());

        Calendar theDay = Calendar.getInstance();
        // When "last_noti_day" has never been stored, the current time is the default, so the day
        // check below matches today.
        theDay.setTimeInMillis(settings.getLong("last_noti_day", System.currentTimeMillis()) );
        // Only the day of year is kept, so the comparison below does not consider the year.
        long day = (long)  theDay.get(Calendar.DAY_OF_YEAR);

        // On a matching day the field takes the stored count and the preference goes up by one.
        // For example, a stored 3 gives today_count 3 and notification id 115, and the next
        // message gets 116. Otherwise the preference is reset to 0 and the field keeps whatever
        // value it already had.
        if(day == (long) Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            today_count = settings.getInt("today_count", 0);
            settings.edit().putInt("today_count", today_count+1).apply();
        } else {
            settings.edit().putInt("today_count", 0).apply();
        }

        try {

            // The data map is converted directly to a JsonObject whose values are all strings.
            // Any payload that fails to parse is shown through the normal path by the catch below.
            JsonObject json = new Gson().toJsonTree(remoteMessage.getData()).getAsJsonObject();

            // The mere presence of a "fundi" key, whatever its value, selects the typed handler.
            if(json.has("fundi")) {
                handleDataMessage(json, this);
            } else {
                processNormalNotification(remoteMessage);
            }

        } catch (Exception e) {

            //If the payload can't be handled as a "fundi" message, then send notification normally
            processNormalNotification(remoteMessage);
        }

    }

    /**
     * Shows a notification without setting a notification id on NotificationUtils, which is unlike
     * the id-taking overloads further down.
     */
    private void showNotificationMessage(Context context, String priority, String title, String message, Date timestamp, Intent intent, Boolean isOrderReminder) {


        Utils.LogI(TAG, "Sending now....: ");
        NotificationUtils mNotificationUtils = new NotificationUtils(context);

        // NEW_TASK together with CLEAR_TASK makes the opened activity start in a fresh task and
        // replace any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Show the notification
        mNotificationUtils.showNotificationMessage(title, message, timestamp, intent);

    }

    private void processNormalNotification(RemoteMessage remoteMessage) {

        Utils.LogI(TAG, "Data Payload: ", remoteMessage.getData());

        Map<String, String> data = remoteMessage.getData();

        // The string map becomes an org.json object, so every value processData reads is a string.
        JSONObject jsonNotification = new JSONObject(data);

        processData(jsonNotification);

    }

    private void processData(JSONObject data) {

        String title = Utils.getString(data, "title");
        String message = Utils.getString(data,"message");
        String priority = Utils.getString(data, "priority");

        String type_string = Utils.getString(data, "type");

        // NotificationType.get maps the "type" string to an enum constant; the branch below relies
        // on UNKNOWN being among its results.
        NotificationType notification_type = NotificationType.get(type_string);

        Date timestamp = new Date();

        Intent resultIntent;

        //Opens SplashActivity with all payload values as extras if type is UNKNOWN and an activity is given
        if (notification_type == NotificationType.UNKNOWN && data.has("activity")) {
            resultIntent = Utils.Intent( mContext, SplashActivity.class);

            // Copies every payload key, including "activity", as a string extra so SplashActivity
            // receives the whole payload.
            Iterator<String> keys = data.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                resultIntent.putExtra(key, Utils.getString(data, key));
            }
            // Marks the intent as this app's own, so SplashActivity opens the named activity.
            resultIntent.putExtra("origin", PendingIntent.getActivity(mContext, 0,
                    Utils.Intent(mContext, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE));

        } else
            resultIntent = NotificationUtils.getIntentForNotification(data, mContext);

        // Wallet messages also notify any listening screen through a local "pushNotification"
        // broadcast, and the notification itself is still shown below.
        if(notification_type == NotificationType.WALLET) {

            Intent intent = Utils.Intent("pushNotification");

            // update inner elements
            JSONObject resource_ids = Utils.getJSONObject(data, "resource_ids");
            // true is passed as the fallback when "success" is absent from "resource_ids".
            boolean success = Utils.getBoolean(resource_ids, "success", true);

            Utils.putIntentExtra( intent, ExtrasTag.success, success);
            // The raw message text is reduced to an M-Pesa status by getMpesaStatus.
            Utils.putIntentExtra( intent, ExtrasTag.mpesa_status, getMpesaStatus(Utils.getString(data, "message")));

            // send broadcast
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        if(notification_type == NotificationType.TIMESHEETS) {

            // Only a logged-in worker gets the rewritten text; other user types keep the message
            // from the payload.
            if (SessionManager.session().getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
                JSONObject resource_names = Utils.getJSONObject(data, "resource_names");
                String job = Utils.getString(resource_names, "job");

                // The title is lower-cased before matching, so "Clocked In" also matches; "clocked
                // in" is tested before "clocked out", and any other title leaves the message
                // unchanged.
                if (title.toLowerCase().contains("clocked in")) {
                    message = getString(R.string.you_have_clocked_in, job);
                } else if (title.toLowerCase().contains("clocked out")) {
                    message = getString(R.string.you_have_clocked_out, job);
                }
            }

        }

        // Every type reaches this call, including WALLET and TIMESHEETS after their extra work.
        showNotificationMessage( mContext, priority, title, message, timestamp, resultIntent, false);

    }

    private MpesaResponseStatus getMpesaStatus(String message) {

        // Group 1 is the source tag and group 2 the failure reason; the leading greedy .* makes
        // group 1 the last tag in the text, and the lazy .*? makes group 2 the first reason after
        // it.
        String patternString = "^.*(STK_CB|SMSC ACK).*?(DS Timeout|Timeout|Request Cancelled By User|The initiator information is invalid).*$";
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);

        // The pattern is case-insensitive, but group 1 is compared below with a case-sensitive
        // equals, so a lower-case "stk_cb" matches the pattern yet still yields UNKNOWN.
        Matcher matcher = pattern.matcher(message);

        MpesaResponseStatus status = MpesaResponseStatus.UNKNOWN;

        // For example, "STK_CB: DS Timeout" gives TIMEOUT. "STK_CB: Timeout" or any "SMSC ACK"
        // text matches the pattern but falls through every branch, leaving UNKNOWN.
        if (matcher.matches() && matcher.group(1).equals("STK_CB") && matcher.group(2).equalsIgnoreCase("DS Timeout")) {
            status =  MpesaResponseStatus.TIMEOUT;
        } else if (matcher.matches() && matcher.group(1).equals("STK_CB") && matcher.group(2).equalsIgnoreCase("Request Cancelled By User")){
            status =  MpesaResponseStatus.CANCELLED;
        }  else if (matcher.matches() && matcher.group(1).equals("STK_CB") && matcher.group(2).equalsIgnoreCase("The initiator information is invalid")){
            status =  MpesaResponseStatus.INVALID_CREDS;
        }

       // A message that does not match the whole pattern also returns UNKNOWN.
       return status;
    }

    /**
     * Each case reads its required keys with json.get, which returns null for a missing key. The
     * call that follows then throws, and the outer catch only logs it. Any broadcast or database
     * write made before that point stays done, and a type without a case does nothing.
     */
    public void handleDataMessage(JsonObject json, Context context) {
        Utils.LogI(TAG, "push json: ", json);

        try {
            // getAsInt also accepts a numeric string, which matters because payload values
            // arrive as strings such as "5" rather than 5.
            int type = json.get("type").getAsInt();
            Intent resultIntent;
            Db db;

            switch (type) {

                // Opens the dashboard with the payload's "link" as an extra.
                case 5:

                    resultIntent = Utils.Intent(context, DashboardActivity.class);
                    Utils.putIntentExtra( resultIntent, ExtrasTag.link, json.get("link").getAsString());


                    // The six-argument overload sets 112 plus today_count as the id, so messages
                    // counted separately on the same day do not replace each other.
                    showNotificationMessage(context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            new Date(System.currentTimeMillis()),
                            resultIntent,
                            112 + today_count);

                    break;

                case 6: // Supplier quotation

                    Quotation quotation = new Quotation();

                    // The quotation id and "date" are read as longs, so numeric strings work here;
                    // "date" is taken as epoch milliseconds.
                    quotation.setId(ID.SupplierQuotation.wrap(json.get("id").getAsLong()));
                    quotation.setUsername(json.get("username").getAsString());
                    quotation.setHardware(json.get("hardware").getAsString());
                    quotation.setLocation(json.get("location").getAsString());
                    if (json.has("uid")) {
                        quotation.setUid(ID.User.wrap(json.get("uid").getAsLong()));
                    }
                    quotation.setDistance(json.get("distance").getAsFloat());
                    quotation.setType(json.get("quote_type").getAsInt());
                    quotation.setDate(new Date(json.get("date").getAsLong()));
                    quotation.setState(QuotationState.get(json.get("state").getAsString()));
                    // "bills" is a comma-separated list of product names: "cement,sand" yields two
                    // bills and two listed lines, and an empty string still yields one empty
                    // entry.
                    String[] str = json.get("bills").getAsString().split(",");


                    // The quotation is stored before its bills, which are then saved under the
                    // quotation's id.
                    db = new Db(context);
                    db.addQuotation(quotation);
                    List<String> items = new ArrayList<>();
                    List<Bill> bills = new ArrayList<>();
                    for (String s : str) {
                        items.add(s);
                        Bill bill = new Bill();

                        bill.setProduct( new Product(s));
                        bills.add(bill);
                    }
                    db.addBills(quotation.getId(), bills);

                    // The quote id is passed twice, as a raw "id" extra and through ExtrasTag.id,
                    // with the hardware name as the title.
                    resultIntent = Utils.Intent(context, DashboardActivity.class)
                            .putExtra("id", quotation.getId())
                            .putExtra(ExtrasTag.title.name(), quotation.getHardware())
                            .putExtra(ExtrasTag.direction.name(), R.id.openSpecificQuote);

                    // Marked ignorable only when the quote type equals the inbox adapter's RFQ
                    // type.
                    Utils.putIntentExtra( resultIntent, ExtrasTag.ignoreable,(quotation.getType() == InboxAdapter.Companion.getTYPE_RFQ()));
                    Utils.putIntentExtra( resultIntent, ExtrasTag.id, quotation.getId());

                    showNotificationMessage(
                            context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            quotation.getDate(),
                            resultIntent,
                            items,
                            112 + today_count, null);
                    break;

                // Shows a dashboard notification, then records it.
                case 7:

                    db = new Db(context);
                    resultIntent = Utils.Intent(context, DashboardActivity.class);

                    showNotificationMessage(
                            context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            new Date(System.currentTimeMillis()),
                            resultIntent,
                            112 + today_count);

                    // The current time in milliseconds serves as both the record's key string and
                    // its timestamp, and the record gets code 7.
                    db.addNotification( System.currentTimeMillis() + "", json.get("title").getAsString(), json.get("desc").getAsString(), 0, System.currentTimeMillis(), 7, "");
                    break;

                // Unlike case 6, the id is forwarded as a string and nothing is stored.
                case 9: //Supplier Quote notifications

                    resultIntent = Utils.Intent(context, DashboardActivity.class)
                            .putExtra("id", json.get("id").getAsString())
                            .putExtra(ExtrasTag.title.name(), json.get("title").getAsString())
                            .putExtra(ExtrasTag.direction.name(), R.id.openSpecificQuote);

                    showNotificationMessage(context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            new Date(System.currentTimeMillis()),
                            resultIntent,
                            112 + today_count);
                    break;

                case 10: //Link notifications

                    db = new Db(context);
                    // ACTION_VIEW on the link's URI lets whichever app handles that link open it
                    // when the notification is tapped.
                    resultIntent = Utils.Intent( Intent.ACTION_VIEW );
                    resultIntent.setData(Uri.parse(json.get("link").getAsString()));

                    showNotificationMessage(context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            new Date(System.currentTimeMillis()),
                            resultIntent,
                            112 + today_count);

                    // The stored text is the description, a blank line, then the link, and it is
                    // recorded under the same code 7 as case 7.
                    db.addNotification( System.currentTimeMillis() + "", json.get("title").getAsString(), json.get("desc").getAsString() + "\n\n" + json.get("link").getAsString(), 0, System.currentTimeMillis(), 7, "");
                    break;

                case 12:

                    // The local broadcast goes out before the notification is built, so listeners
                    // get "confirm" even if reading title or desc fails later.
                    Intent intent = Utils.Intent( "pushNotification");

                    // update inner elements
                    boolean confirm = json.get("confirm").getAsBoolean();
                    // Gson reads a string value here with Boolean.parseBoolean, so only "true" in
                    // any case gives true.
                    Utils.putIntentExtra( intent, ExtrasTag.confirm, confirm );

                    // send broadcast
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    resultIntent = Utils.Intent(context, DashboardActivity.class);
                    showNotificationMessage(context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            new Date(System.currentTimeMillis()),
                            resultIntent,
                            112 + today_count);

                    break;

                // Shows a plain dashboard notification with no extra handling.
                case 13:

                    resultIntent = Utils.Intent(context, DashboardActivity.class);
                    showNotificationMessage(context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            new Date(System.currentTimeMillis()),
                            resultIntent,
                            112 + today_count);
                    break;

                case 16: // Chat message
                    db = new Db(context);
                    String chat_id = json.get("chat_id").getAsString();
                    String title_ = json.get("title").getAsString();

                    resultIntent = Utils.Intent(context, ChatActivity.class)
                        .putExtra("username", title_);

                    resultIntent.putExtra("chat_id", chat_id);
                    // "group" and "uid" are required; when either is missing, the chat message is
                    // neither shown nor stored.
                    resultIntent.putExtra("group", json.get("group").getAsBoolean() );
                    resultIntent.putExtra("user_id", json.get("uid").getAsString() );

                    //Put optional booking extras to the intent
                    if(json.has("item_id")) {
                        // Once "item_id" is present, "item_desc" and "item_type" are required as
                        // well.
                        Utils.putIntentExtra( resultIntent, ExtrasTag.item_id, json.get("item_id").getAsString());
                        Utils.putIntentExtra( resultIntent, ExtrasTag.item_desc, json.get("item_desc").getAsString() );
                        Utils.putIntentExtra( resultIntent, ExtrasTag.item_type, json.get("item_type").getAsString());
                    }

                    String imgUrl_;

                    // With no "avatar_url", null is passed, and the notification gets no image
                    // URL.
                    if (json.has("avatar_url")) {
                        imgUrl_ = json.get("avatar_url").getAsString();
                    } else {
                        imgUrl_ = null;
                    }

                    // While the chat screen is active, no notification is shown, but the message
                    // is still stored below.
                    if(!ChatActivity.Companion.getActive()) {

                        int msgNotificationID = 112 + today_count;

                        // Each chat reply PendingIntent uses the notification id as its request
                        // code, so a reply from an older notification keeps that message's extras.
                        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                            context,
                            msgNotificationID,
                            Utils.Intent(context, ChatNotificationReceiver.class)
                                .putExtras(resultIntent)
                                .putExtra("message", json.get("desc").getAsString())
                                .putExtra("receivedTime", System.currentTimeMillis())
                                .putExtra("notification_id", msgNotificationID),
                            PendingIntent.FLAG_UPDATE_CURRENT);

                        // The typed reply is stored under NOTIFICATION_REPLY in the RemoteInput
                        // results, where ChatNotificationReceiver can find it.
                        RemoteInput remoteInput = new RemoteInput.Builder(NOTIFICATION_REPLY)
                            .setLabel(getString(R.string.enter_your_reply))
                            .build();

                        NotificationCompat.Action action =
                            new NotificationCompat.Action.Builder(R.drawable.ic_chat_send,
                                getString(R.string.reply_now__), replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .build();

                        // chat_id is passed as the group, so notifications from one chat share a
                        // group.
                        MyFirebaseMessagingService.this.showNotificationMessage(context,
                            json.get("title").getAsString(),
                            json.get("desc").getAsString(),
                            new Date(System.currentTimeMillis()),
                            resultIntent, msgNotificationID, action, imgUrl_, chat_id);

                    }

                    // Recorded with code 16 and the chat id, whether or not a notification was
                    // shown.
                    db.addNotification(System.currentTimeMillis() + "", json.get("title").getAsString(), json.get("desc").getAsString(), 0, System.currentTimeMillis(), 16, json.get("chat_id").getAsString());
                    break;

            }

        } catch (Exception e) {
            Utils.LogE(TAG, "Exception: ", e.getMessage());
        }

    }

    private void showNotificationMessage(Context context, String title, String message, Date timeStamp, Intent intent, int notification_id) {

        notificationUtils = new NotificationUtils(context);
        // The id must be set before showing, because NotificationUtils posts under it and an equal
        // id replaces the earlier notification.
        notificationUtils.setNotification_id(notification_id);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    // Notification with an action, image and group
    private void showNotificationMessage(Context context, String title, String message, Date timeStamp, Intent intent, int notification_id, NotificationCompat.Action action, String imgUrl, String group) {

        notificationUtils = new NotificationUtils(context);
        notificationUtils.setNotification_id(notification_id);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Forwards the reply action, avatar URL and group to NotificationUtils along with the
        // usual fields.
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, action, imgUrl, group);
    }

    // Type 6 notification listing lines
    private void showNotificationMessage(Context context, String title, String message, Date timeStamp, Intent intent, List<String> post, int notification_id, String group) {

        // The quotation's product names in post are passed on for NotificationUtils to show as
        // separate lines.
        notificationUtils = new NotificationUtils(context);
        notificationUtils.setNotification_id(notification_id);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Show the dynamic notification
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, "", post, null, null);

    }


}
