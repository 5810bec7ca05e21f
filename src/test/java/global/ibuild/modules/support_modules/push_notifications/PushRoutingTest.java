/*
 * Checks how push payloads become notifications and which screen a tap on one opens. Three tests
 * feed built RemoteMessages to MyFirebaseMessagingService.onMessageReceived, then read what
 * Robolectric's notification manager or the local Db holds. The routing test skips the service and
 * calls NotificationUtils.getIntentForNotification through intentFor. screenFor and
 * dashboardDirection both build on intentFor, and dashboardDirection also asserts the dashboard
 * target before it reads the direction extra. The routing test changes the session's user type
 * partway through, so its later assertions depend on the contractor and then worker roles being
 * set in that order.
 */
package global.ibuild.modules.support_modules.push_notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.fundimjanja.POJOs.Alert;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity;
import global.ibuild.modules.jobs_module.timesheets.singleworker.WorkerJobTimeSheetActivity;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.MilestoneDetailActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.activities.ViewActiveWorkActivity;
import global.ibuild.modules.projects_module.activities.ViewCustomerInterestActivity;
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.push_notifications.service.MyFirebaseMessagingService;

public class PushRoutingTest extends AppTest {

    /**
     * Builds a payload in the shape the service receives, with a type, the given resource ids and
     * a fixed pair of resource names, and returns the intent NotificationUtils picks for it. The
     * names are the same on every call, so only the type, the ids and the session's role vary the
     * route.
     */
    private static Intent intentFor(String type, JSONObject ids) throws JSONException {
        JSONObject data = new JSONObject().put("type", type).put("resource_ids", ids)
                .put("resource_names", new JSONObject().put("user", "Wanjiru").put("job", "Roofing"));
        return NotificationUtils.getIntentForNotification(data, RuntimeEnvironment.getApplication());
    }

    /**
     * Reduces a route to the class name of its target; getComponent must be non-null, so this fits
     * only types that route to an explicit activity.
     */
    private static String screenFor(String type, JSONObject ids) throws JSONException {
        return intentFor(type, ids).getComponent().getClassName();
    }

    /** The dashboard destination a notification of that type opens. */
    private static int dashboardDirection(String type, JSONObject ids) throws JSONException {
        Intent intent = intentFor(type, ids);
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        // A missing direction extra reads as 0, which no R.id value equals, so the caller's
        // assertion fails rather than passing by default.
        return intent.getIntExtra(ExtrasTag.direction.name(), 0);
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensItsScreen() {
        // setupService creates the service and runs its onCreate before the message is handed
        // over.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // resource_ids arrives as a JSON string, as FCM data values are strings. The id is larger
        // than an int can hold, so the route has to keep it as a long.
        service.onMessageReceived(new RemoteMessage.Builder("ibuild@fcm.googleapis.com")
                .addData("type", "job").addData("title", "New job").addData("message", "A roofing job near you")
                .addData("resource_ids", "{\"job\": 45000000000007}").build());
        waitFor(() -> true);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, so a duplicate post for the same message fails
        // here.
        assertEquals(1, shown.size());
        assertEquals("A roofing job near you", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent's saved intents form a back stack: the splash screen at index 0 and
        // the job screen above it, on top.
        Intent[] stack = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        assertEquals(SplashActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(JobDetailsActivity.class.getName(), stack[1].getComponent().getClassName());
        // The id must come through intact under ExtrasTag.job_id; a missing extra would read as 0.
        assertEquals(45000000000007L, stack[1].getLongExtra(ExtrasTag.job_id.name(), 0));
    }

    @Test
    public void aPushNamingAScreenOpensItOverTheDashboardWithThePayload() throws Exception {
        // The splash launch below runs with this customer's session in place.
        logIn(AppConfig.customer, "Wanjiru");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("ibuild@fcm.googleapis.com")
                .addData("type", "unknown").addData("title", "Roofing job").addData("message", "Have a look")
                .addData("activity", JobDetailsActivity.class.getName()).addData("job_id", "45000000000007").build());
        waitFor(() -> true);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 1 is the intent above the splash entry. Relaunching it into SplashActivity tests
        // the splash screen's own forwarding, not just the saved stack.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntents()[1];
        SplashActivity splash = launch(SplashActivity.class, tapped);
        Intent screen = nextStarted(splash); // the last started: the named screen, over the dashboard
        assertEquals(JobDetailsActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("45000000000007", screen.getStringExtra("job_id"));
        // This second call yields the activity started before the job screen.
        assertEquals(DashboardActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void aFundiMessageInOrdinaryTextIsKeptInTheInbox() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // With the fundi flag, the text is carried under desc rather than message. The type value
        // 7 is the same number the Db is queried with below.
        service.onMessageReceived(new RemoteMessage.Builder("ibuild@fcm.googleapis.com")
                .addData("fundi", "1").addData("type", "7").addData("title", "Order update")
                .addData("desc", "Your cement is ready, collect it today").build());
        waitFor(() -> true);

        // A fresh Db on the application context reads the stored alerts for 7. Exactly one means
        // the message was stored once, with its title and desc kept as sent.
        List<Alert> inbox = new Db(RuntimeEnvironment.getApplication()).getNotifications(7);
        assertEquals(1, inbox.size());
        assertEquals("Order update", inbox.get(0).getTitle());
        assertEquals("Your cement is ready, collect it today", inbox.get(0).getMessage());
    }

    /**
     * Ids built as ID.tableOffset for their table plus a small row number: 5 for the project and 6
     * for the quotation request.
     */
    private static final long PROJECT = ID.tableOffset("projects") + 5, REQUEST = ID.tableOffset("projects_quotation_requests") + 6;

    @Test
    public void eachTypeAndRoleRoutesToItsScreen() throws JSONException {
        // The same type gives two outcomes. A milestone id opens the milestone screen; an empty id
        // object falls back to the dashboard.
        assertEquals(MilestoneDetailActivity.class.getName(), screenFor("milestone", new JSONObject().put("milestone", 1)));
        assertEquals(DashboardActivity.class.getName(), screenFor("milestone", new JSONObject()));
        assertEquals(ViewQuoteActivity.class.getName(), screenFor("quotation", new JSONObject().put("quotation", 2)));
        // A type that no route knows, with no activity field, lands on the splash screen.
        assertEquals(SplashActivity.class.getName(), screenFor("no such type", new JSONObject()));
        assertEquals(ProjectDetailsActivity.class.getName(), screenFor("project", new JSONObject().put("project", PROJECT)));
        // active_works needs both a project and a quotation_request id. The customer-interest
        // route on the next line also takes a business object.
        assertEquals(ViewActiveWorkActivity.class.getName(), screenFor("active_works", new JSONObject().put("project", PROJECT).put("quotation_request", REQUEST)));
        assertEquals(SharedMainActivity.class.getName(), screenFor("supplier_module", new JSONObject()));
        assertEquals(ViewCustomerInterestActivity.class.getName(), screenFor("expression_of_interest",
                new JSONObject().put("project", PROJECT).put("quotation_request", REQUEST).put("business", new JSONObject())));
        // These three types open the dashboard, which carries the destination as a direction
        // extra; dashboardDirection checks both the target and that extra.
        assertEquals(R.id.viewJobApplications, dashboardDirection("job_application", new JSONObject().put("job", 3)));
        assertEquals(R.id.openWallet, dashboardDirection("wallet", new JSONObject().put("wallet", 7)));
        assertEquals(R.id.openSpecificQuote, dashboardDirection("supplier_quotation", new JSONObject().put("quotation", ID.tableOffset("suppliers_quotations") + 8)));

        // From here the session's role shapes the route. expression_of_interest with only a
        // project id goes to the tender list for a contractor, and timesheets goes to a different
        // screen for a contractor than for a worker.
        SessionManager.session().setUserTypeCurrentlyLoggedIn(AppConfig.contractor);
        assertEquals(WorkerJobTimeSheetActivity.class.getName(), screenFor("timesheets", new JSONObject().put("job", 3).put("user", 4)));
        assertEquals(R.id.navigation_tender_list, dashboardDirection("expression_of_interest", new JSONObject().put("project", PROJECT)));
        SessionManager.session().setUserTypeCurrentlyLoggedIn(AppConfig.worker);
        // Fully qualified because the imported JobDetailsActivity is a different class. The
        // worker's timesheet route uses the one in the singleworker package.
        assertEquals(global.ibuild.modules.jobs_module.timesheets.singleworker.JobDetailsActivity.class.getName(),
                screenFor("timesheets", new JSONObject().put("job", 3)));
    }
}
