/*
 * Builds and posts the app's Android notifications, and turns push payloads into destination
 * intents. The instance methods share the stored context and `notification_id`. The
 * `showNotificationMessage` overloads all funnel into the eight-argument version. It stacks the
 * caller's intent on top of a splash intent, chooses inbox, image or plain-text presentation, and
 * posts through a style method. Every posting method calls `createChannel` before `notify`. Static
 * helpers report foreground state, cancel notifications, and map a JSON payload's type, resource
 * ids and names to an `Intent`.
 */
package global.ibuild.modules.support_modules.push_notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.NotificationType;
import global.ibuild.libraries.enums.QuotationState;
import global.ibuild.modules.fundimjanja.Activities.SearchActivity;
import global.ibuild.modules.fundimjanja.Activities.SettingsActivity;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity;
import global.ibuild.modules.jobs_module.fragments.ApplicationsListingFragment;
import global.ibuild.modules.jobs_module.timesheets.singleworker.WorkerJobTimeSheetActivity;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.MilestoneDetailActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.activities.TenderDetailsActivity;
import global.ibuild.modules.projects_module.activities.ViewActiveWorkActivity;
import global.ibuild.modules.projects_module.activities.ViewCustomerInterestActivity;
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity;
import global.ibuild.modules.projects_module.fragments.TenderListingFragment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class NotificationUtils {


    /**
     * Log tag, used when a milestone notification arrives without a milestone id.
     */
    private static String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Every builder here is created with this id, and on API 26+ `createChannel` registers a
     * channel under the same id so the posts are accepted.
     */
    public static final String CHANNEL_ID = "ibuild_supplier";


    /**
     * Used for resources, system services, the local `Db` and building intents; all instance
     * methods depend on it.
     */
    private Context mContext;
    /**
     * Only `showSmallNotification` posts under this id, so a second text or image notification
     * with the same id replaces the first. Inbox and big-picture posts use 101 and the persistent
     * bar uses 111.
     */
    private int notification_id = 100;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Call this before a show method to give the next small notification its own slot instead of
     * replacing the previous one.
     */
    public void setNotification_id(int notification_id) {
        this.notification_id = notification_id;
    }

    /**
     * With no action, image, group or inbox lines, the message always ends up in the plain
     * big-text style.
     */
    public void showNotificationMessage(final String title, String message, final Date timeStamp, Intent intent) {
        showNotificationMessage(title, message, timeStamp, intent, null, null, null);
    }

    /**
     * Passes null inbox entries, so only the image URL can change the style chosen below.
     */
    public void showNotificationMessage(String title, String message, final Date timeStamp, Intent intent, NotificationCompat.Action action, final String imageUrl, final String group) {
        showNotificationMessage(title, message, timeStamp, intent, imageUrl, null, action, group);
    }

    /**
     * Main entry point. It needs a non-null `intent` and `timeStamp`, because both are
     * dereferenced below.
     */
    public void showNotificationMessage(final String title, final String message, final Date timeStamp, Intent intent, final String imageUrl, List<String> inboxEntries, NotificationCompat.Action action, final String group) {
        // A null or empty message posts nothing; title-only notifications are dropped.
        if (TextUtils.isEmpty(message))
            return;


        // Passed as the small icon and decoded as the fallback large icon in each style method.
        final int icon = R.mipmap.ic_launcher;


        // Bottom of the back stack, so pressing back from the target activity lands in the splash
        // screen; its splash extra is set to false.
        Intent resultIntent = Utils.Intent(mContext, SplashActivity.class);
        Utils.putIntentExtra(resultIntent, ExtrasTag.splash, false);


        // A fresh builder is created per call, so an action or group set here never leaks into
        // later notifications.
        final NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        if (action != null)
            notification_builder.addAction(action);
         if (group != null) {
            notification_builder.setGroup(group);
         }


        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The caller's intent object is modified in place; after this call its flags are exactly
        // `NEW_TASK | TASK_ON_HOME`, because `setFlags` replaces rather than adds.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        // build the synthetical stack
        Intent[] stack = {
                resultIntent,
                intent,
        };


        // Request code 0 with `FLAG_UPDATE_CURRENT` means notifications whose top intent targets
        // the same activity share one `PendingIntent`, and its extras are overwritten by the
        // newest call.
        final PendingIntent resultPendingIntent = PendingIntent.getActivities(mContext, 0, stack, PendingIntent.FLAG_UPDATE_CURRENT);


        // Inbox style wins over an image whenever a list is given, even an empty one.
        if (inboxEntries != null)
            showInboxNotification(notification_builder, icon, title, message, timeStamp, resultPendingIntent,  inboxEntries);
        else if (!TextUtils.isEmpty(imageUrl)) {
            // The URL must be over four characters long and match `Patterns.WEB_URL`, or the
            // text-only path runs. The download runs synchronously on the calling thread before
            // anything is posted.
            if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                Bitmap bitmap = getBitmapFromURL(imageUrl);
                // A null bitmap (failed download or undecodable data) falls back to the launcher
                // icon. Every image branch uses the small style, so the picture only appears as
                // the large icon.
                if (bitmap != null) {
                    showSmallNotification( notification_builder, icon, title, message, timeStamp, resultPendingIntent,  bitmap);
                } else {
                    showSmallNotification(notification_builder, icon, title, message, timeStamp, resultPendingIntent, null);
                }
            } else {
                showSmallNotification(notification_builder, icon, title, message, timeStamp, resultPendingIntent, null);
            }
        } else {
            showSmallNotification(notification_builder, icon, title, message, timeStamp, resultPendingIntent, null);
        }
    }


    /**
     * Showing small notification with text only
     */
    private void showSmallNotification(NotificationCompat.Builder mBuilder, int icon, String title, String message, Date timeStamp, PendingIntent resultPendingIntent, Bitmap icon_bitmap) {
        // Shows the full message when expanded; the same message is also the summary line and the
        // collapsed content text.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.setSummaryText(message);


        Notification notification;
        // `timeStamp.getTime()` sets the displayed time, so a null date throws here. The large
        // icon is the downloaded bitmap when present, else the decoded launcher mipmap.
        notification = mBuilder
                .setSmallIcon(icon)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(bigTextStyle)
                .setWhen(timeStamp.getTime())
                .setSmallIcon(R.drawable.ic_launcher_main)
                .setLargeIcon(icon_bitmap == null ?  BitmapFactory.decodeResource(mContext.getResources(), icon) : icon_bitmap)
                .setContentText(message)
                .build();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);


        // Runs on every post. Recreating an existing channel with the same id is accepted by
        // Android and only refreshes its name and description.
        createChannel(notificationManager);

        // Posted under the current `notification_id` (100 unless changed), so it replaces any
        // earlier post with that id.
        notificationManager.notify(notification_id, notification);
    }


    /**
     * Showing small notification with substantial text
     */
    private void showBigNotification(Bitmap bitmap, NotificationCompat.Builder mBuilder, int icon, String title, String message, Date timeStamp, PendingIntent resultPendingIntent) {
        // Expanded view shows `bitmap` as a big picture. The summary is the message with HTML
        // markup converted to plain text, while the content text keeps the raw message.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);
        Notification notification;
        notification = mBuilder
                .setSmallIcon(icon).setTicker(title).setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(bigPictureStyle)
                .setWhen(timeStamp.getTime())
                .setSmallIcon(R.drawable.ic_launcher_main)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), icon))
                .setContentText(message)

                .build();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        createChannel(notificationManager);
        // Fixed id 101 regardless of `notification_id`, shared with inbox notifications, so either
        // kind replaces the other.
        notificationManager.notify(101, notification);
    }


    private void showInboxNotification(NotificationCompat.Builder mBuilder, int icon, String title, String message, Date timeStamp, PendingIntent resultPendingIntent, List<String> inbox_entries) {

        // One line per entry in list order, with the message as the summary below them.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        inboxStyle.setSummaryText(message);


        for (String entry : inbox_entries) {
            inboxStyle.addLine(entry);
        }


        Notification notification = mBuilder
                .setSmallIcon(icon).setTicker(title).setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(inboxStyle)
                .setWhen(timeStamp.getTime())
                .setSmallIcon(R.drawable.ic_launcher_main)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), icon))
                .setContentText(message)

                .build();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        createChannel(notificationManager);
        // Fixed id 101, so each new inbox notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(101, notification);
    }

    /**
     * Downloading push notification image before displaying it in
     * the notification tray
     */
    private Bitmap getBitmapFromURL(String strURL) {
        // Opens the connection, reads the body and decodes it as an image. A malformed URL is also
        // an `IOException`, so it lands in the same catch, is reported, and yields null.
        // `decodeStream` returns null for non-image data, which callers treat the same way.
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            ExceptionHandler.handleAndContinue(e, this,strURL);
            return null;
        }
    }



/**
 * Plays the app's raw `notification` sound resource immediately, independent of any posted
 * notification; a failure is reported and swallowed.
 */
public void playNotificationSound(){

        Uri notification = null;

        Ringtone r = null;

    try {
        notification = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/notification");
        // `getRingtone` can return null, in which case `play` throws and the catch below reports
        // the URI and null ringtone.
        r = RingtoneManager.getRingtone(mContext, notification);
        r.play();
    } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this, notification, r);
    }

    }

/**
     * Method checks if the app is in background or not
     */
    public static boolean isAppIsInBackground(Context context) {
        // Starts as true and stays true when the check throws `SecurityException` or no foreground
        // process lists this package.
        boolean isInBackground = true;

       try {
           ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

           // API 21 and above inspect running processes. Older releases check the package of the
           // top activity in the most recent task.
           if (Build.VERSION.SDK_INT > 20) {
               List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
               for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
                   // Marks the app foreground when any foreground-importance process lists this
                   // app's package name.
                   if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                       for (String activeProcess : appProcess.pkgList) {
                           if (activeProcess.equals(context.getPackageName())) {
                               isInBackground = false;
                           }
                       }
                   }
               }
           } else {
               // Only the single most recent task is requested, so only its top activity decides
               // the result.
               List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
               ComponentName componentInfo = taskInfo.get(0).topActivity;
               if (componentInfo.getPackageName().equals(context.getPackageName())) {

                   isInBackground = false;

               }

           }
       }
       catch (SecurityException ignored){
          Utils.ignoreException(ignored);
       }


        return isInBackground;
    }

    /**
     * Cancels every notification this app has posted, including the ongoing bar with id 111.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Known ids here are 100 by default for small notifications, 101 for inbox and big-picture,
     * and 111 for the persistent bar.
     */
    public static void clearNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }


    public void showPersistentNotification(int count) {

        // Counts active quotes from the local database on the calling thread; the count drives the
        // badge below.
        int activeQuoteCount = new Db(mContext).getQuotes(QuotationState.STATUS_ACTIVE).size();
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification_persistant);

        Intent openquote = Utils.Intent(mContext, DashboardActivity.class);
        openquote.putExtra(ExtrasTag.direction.name(), R.id.openSpecificQuote);
        openquote.putExtra(ExtrasTag.title.name(), mContext.getString(R.string.quotation));


        Intent search = Utils.Intent(mContext, SearchActivity.class);


        Intent calc = Utils.Intent(mContext, SettingsActivity.class);

        Intent app = Utils.Intent(mContext, DashboardActivity.class);

        // Distinct request codes keep the four `PendingIntent`s separate. Both `openquote` and
        // `app` target `DashboardActivity`, so with equal codes they would collapse into one and
        // `FLAG_UPDATE_CURRENT` would overwrite the quote extras.
        views.setOnClickPendingIntent(R.id.inbox, PendingIntent.getActivity(mContext, 23, openquote, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.search, PendingIntent.getActivity(mContext, 45, search, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(mContext, 234, calc, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.app, PendingIntent.getActivity(mContext, 56, app, PendingIntent.FLAG_UPDATE_CURRENT));

        // Badge is hidden at zero; for example, with 3 active quotes it becomes visible with text
        // "3".
        views.setViewVisibility(R.id.badge, activeQuoteCount > 0 ? View.VISIBLE : View.GONE);

        views.setTextViewText(R.id.badge, "" + activeQuoteCount);

        // Ongoing, so the user cannot swipe it away; fixed id 111 lets repeated calls refresh the
        // same bar in place.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_main)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContent(views);


        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification persistantNotification = builder.build();
        createChannel(notificationManager);
        notificationManager.notify(111, persistantNotification);


    }

    /**
     * No-op below API 26. Once a channel exists, Android keeps the user's settings, so later
     * importance or vibration changes here do not apply to installed apps.
     */
    private void createChannel(NotificationManager notificationManager) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "IBuild Notifications", NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription("IBuild Notifications");
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            // Values alternate off/on durations in milliseconds: wait 100, vibrate 200, pause 300,
            // vibrate 400, and so on.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }

    }



    /**
     * Reads `type`, `resource_ids` and `resource_names` from the payload. It starts from
     * `SharedMainActivity`, which only `SUPPLIER_MODULE` keeps; unlisted types go to
     * `SplashActivity`.
     */
    public static Intent getIntentForNotification(JSONObject resourceIds, Context mCtx) {
    Intent destination;
    SessionManager session = SessionManager.session();
    UserRoleModel incomingUserRole = session.getUserTypeCurrentlyLoggedIn();



        destination = Utils.Intent(mCtx, SharedMainActivity.class);

        NotificationType type = NotificationType.get(Utils.getString(resourceIds, "type"));

        JSONObject ids = Utils.getJSONObject(resourceIds, "resource_ids");
        JSONObject resource_names = Utils.getJSONObject(resourceIds, "resource_names");


        // For example, ids `{"project": 7}` on a job-application type give `DashboardActivity`
        // with direction `viewJobApplications`, load type `ByProject`, and 7 stored under the
        // `job_id` extra.
        switch (type) {

            case JOB: {
                Long jobID = Utils.getLong(ids, "job");
                destination = Utils.Intent(mCtx, JobDetailsActivity.class);
                destination.putExtra(ExtrasTag.job_id.name(), jobID);

            }
            break;

            case JOB_APPLICATION: {
                destination = Utils.Intent(mCtx, DashboardActivity.class);
                destination.putExtra(ExtrasTag.direction.name(), R.id.viewJobApplications);
                // Precedence is job id, then project id, then the logged-in role (contractor loads
                // by business, others by user).
                if (ids.has("job")) {

                    destination.putExtra("loadType", ApplicationsListingFragment.LoadType.ByJob);
                    Utils.putIntentExtra(destination, ExtrasTag.job_id , Utils.getLong(ids, "job") );

                } else if (ids.has("project")) {
                    destination.putExtra("loadType", ApplicationsListingFragment.LoadType.ByProject);
                    Utils.putIntentExtra(destination, ExtrasTag.job_id , Utils.getLong(ids, "project") );

                } else {

                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                        destination.putExtra("loadType", ApplicationsListingFragment.LoadType.ByBusiness);
                    } else {
                        destination.putExtra("loadType", ApplicationsListingFragment.LoadType.ByUser);
                    }

                }
            }
            break;



            case PROJECT: {
                destination = Utils.Intent(mCtx, ProjectDetailsActivity.class);
                Utils.putIntentExtra$(destination, ExtrasTag.projectId, Utils.getLong(ids, "project"));

            }
            break;

            // A missing milestone id falls back to the dashboard and logs an error rather than
            // opening an empty detail screen.
            case MILESTONE: {
                Long milestoneId = Utils.getLong(ids, "milestone");
                if (milestoneId != null) {
                    destination = Utils.Intent(mCtx, MilestoneDetailActivity.class);
                    Utils.putIntentExtra$(destination, ExtrasTag.milestoneId, milestoneId);
                } else {
                    destination = Utils.Intent(mCtx, DashboardActivity.class);
                    Utils.LogE(TAG, "Missing milestone ID in notification");
                }
            }
            break;

            case ACTIVE_WORKS: {
                destination = Utils.Intent(mCtx, ViewActiveWorkActivity.class);
                // This case passes the project and quotation-request ids through the session, not
                // as intent extras.
                session.setProjectBeingViewedID(ID.Project.wrap(Utils.getLong(ids, "project")));
                session.setQuotationRequestbeingViewedID(ID.QuotationRequest.wrap(Utils.getLong(ids, "quotation_request")));

            }
            break;


            case TIMESHEETS: {


                // Contractors open the worker timesheet with user id and name; other roles open
                // the timesheet job-details screen with the job name. Both receive `job_id`.
                if (incomingUserRole == AppConfig.contractor) {
                    destination = Utils.Intent(mCtx, WorkerJobTimeSheetActivity.class);
                    Utils.putIntentExtra(destination, ExtrasTag.user_id,  Utils.getLong(ids, "user"));
                    Utils.putIntentExtra(destination, ExtrasTag.name,  Utils.getObject(resource_names, "user").toString());
                } else {
                    destination = Utils.Intent(mCtx, global.ibuild.modules.jobs_module.timesheets.singleworker.JobDetailsActivity.class);
                    Utils.putIntentExtra(destination, ExtrasTag.name, Utils.getString(resource_names, "job"));
                    Utils.putIntentExtra(destination, ExtrasTag.viewContext, global.ibuild.modules.jobs_module.timesheets.singleworker.JobDetailsActivity.ViewContext.TIMESHEETS);
                }

                Utils.putIntentExtra(destination,ExtrasTag.job_id, Utils.getLong(ids, "job"));

            }
            break;



            case QUOTATION: {
                // `success` defaults to true when absent. Contractors on success get project
                // details on tab 1 with the quote id as a string. Otherwise a quotation id opens
                // the quote, and a quotation-request id opens the tender. For example, a
                // non-contractor with only `{"quotation_request": 9}` gets `TenderDetailsActivity`
                // with tenderId "9"; with neither id the default screen stays.
                boolean success = Utils.getBoolean(ids, "success", true);
                if (incomingUserRole == AppConfig.contractor && success) {
                    destination = Utils.Intent(mCtx, ProjectDetailsActivity.class);
                    Utils.putIntentExtra(destination, ExtrasTag.quoteId, Utils.toString(Utils.getLong(ids, "quotation")));

                    Utils.putIntentExtra(destination, ExtrasTag.projectId, Utils.getLong(ids, "project"));
                    Utils.putIntentExtra(destination, ExtrasTag.tab, 1);

                    session.setProjectBeingViewedID(ID.Project.wrap(Utils.getLong(ids, "project")));
                    session.setQuotationRequestbeingViewedID(ID.QuotationRequest.wrap(Utils.getLong(ids, "quotation_request")));



                } else if (Utils.getLong(ids, "quotation") != null) {
                    destination = Utils.Intent(mCtx, ViewQuoteActivity.class);
                    Utils.putIntentExtra(destination, ExtrasTag.quoteId, Utils.toString(Utils.getLong(ids, "quotation")));
                } else if (Utils.getLong(ids, "quotation_request") != null) {
                    destination = Utils.Intent(mCtx, TenderDetailsActivity.class);
                    Utils.putIntentExtra(destination, ExtrasTag.tenderId, Utils.toString(Utils.getLong(ids, "quotation_request")));

                }

            }
            break;


            case SUPPLIER_QUOTATION: {

                Long quoteID = Utils.getLong(ids, "quotation");
                // Uses the hardware name as the screen title, falling back to the localized
                // notification type when the name is absent.
                String title = Utils.getString(resource_names, "hardware");
                if(title == null){title = type.localize(mCtx);}

                destination = Utils.Intent(mCtx, DashboardActivity.class)
                        .putExtra(ExtrasTag.id.name(), ID.SupplierQuotation.wrap(quoteID))
                        .putExtra(ExtrasTag.title.name(), title)
                        .putExtra(ExtrasTag.direction.name(), R.id.openSpecificQuote);

            }
            break;


            case WALLET: {
                destination = Utils.Intent(mCtx, DashboardActivity.class);
                UserModel user = session.getUser();

                // The wallet id is attached only when the payload has it and a user is logged in;
                // the wallet direction is always set.
                if (ids.has("wallet") && user != null) {
                    long wallet_id = Utils.getLong(ids, "wallet");
                    destination.putExtra(ExtrasTag.wallet_id.name(), wallet_id);
                }

                destination.putExtra(ExtrasTag.direction.name(), R.id.openWallet);
            }
            break;


            case EXPRESSION_OF_INTEREST:{
                Long projectId = Utils.getLong(ids, "project");
                boolean isContractor = incomingUserRole == AppConfig.contractor;
                // Contractors land on the tender list filtered to expressed interest. Other roles
                // open the interest screen with plain string keys, and the business object is
                // passed serialized as JSON text.
                if (isContractor) {

                    destination = Utils.Intent(mCtx, DashboardActivity.class);
                    destination.putExtra(ExtrasTag.direction.name(), R.id.navigation_tender_list);
                    destination.putExtra(ExtrasTag.loadType.name(), TenderListingFragment.LoadType.ExpressedInterest);
                    destination.putExtra(ExtrasTag.projectId.name(), projectId);


                }else{
                    destination = Utils.Intent(mCtx, ViewCustomerInterestActivity.class);

                    destination.putExtra("projectId", projectId);
                    destination.putExtra("quotationRequestId", Utils.getLong(ids, "quotation_request"));
                    destination.putExtra("modelIncoming", Utils.getJSONObject(ids, "business").toString());
                }
            }
            break;


            case SUPPLIER_MODULE:
                // keeps the default SharedMainActivity destination
                break;



            default:
                destination = Utils.Intent(mCtx, SplashActivity.class);
                break;

        }
        return destination;


    }

}
