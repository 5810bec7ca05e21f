/*
 * Exercises the app's web shells and their script bridge. WebViewActivity loads a relative app
 * page against the test server with the session's bearer token. Its JavaScriptInterface answers
 * script calls through named success and failure callbacks, and can replay session values into a
 * fragment screen. Further tests shake the phone through a shadow accelerometer to get a problem
 * report, and check that a promotions page cannot change the session token. The last test follows
 * the customer's home banner advert into the promotions shell. Each test logs in first.
 */
package global.ibuild.modules.main_files.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.main_files.v2.DashboardActivityTest;
import global.ibuild.modules.main_files.v2.PromotionsWebViewActivity;
import global.ibuild.modules.main_files.v2.fragments.HomeFragment;
import global.ibuild.modules.main_files.webviews.JavaScriptInterface;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class WebViewActivityTest extends AppTest {

    @Test
    public void webShellLoadsTheAppPageFromTheEnvironmentUrlAndAnswersItsScript() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
        // A relative "/profile" path. The expected URL is the base URL followed by "profile", so
        // the leading slash is not doubled.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("startAction", WebViewActivity.StartAction.LOAD_URL.name()).putExtra("url", "/profile");
        WebViewActivity shell = launch(WebViewActivity.class, intent);
        WebView web = shell.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        // The page loads asynchronously, so the test waits until a URL has been recorded.
        assertTrue(waitFor(() -> page.getLastLoadedUrl() != null));

        assertEquals(server.baseUrl() + "profile", page.getLastLoadedUrl());
        assertEquals("Bearer " + SessionManager.session().getSessionAuthorizationToken(), page.getLastAdditionalHttpHeaders().get("Authorization"));

        // The page's script calls the bridge; the answer comes back through its callback.
        JavaScriptInterface bridge = (JavaScriptInterface) page.getJavascriptInterface("JSInterface");
        // Arguments are the success callback, failure callback, operation name, request id and
        // parameter. TestRoundtrip's answer echoes the parameter under "Param", and the evaluated
        // script hands it to onDone together with "r1".
        bridge.executeWithCallback("onDone", "onFail", "TestRoundtrip", "r1", "e30=");
        assertTrue(waitFor(() -> page.getLastEvaluatedJavascript() != null));
        // The call is wrapped in a try block, so only the start of the script is compared.
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript()
                .startsWith("javascript:try{onDone('r1',{\"Hello\":42,\"Param\":\"e30=\"})}"));

        // An operation the bridge doesn't know calls the page's error callback.
        bridge.executeWithCallback("onDone", "onFail", "NoSuchOperation", "r2", null);
        // The failure callback is called with no arguments, unlike onDone, which receives the
        // request id first.
        assertTrue(waitFor(() -> page.getLastEvaluatedJavascript().startsWith("javascript:try{onFail()}")));

        // A crash replay from the page: the session values are restored and the page's fragment opens.
        bridge.triggerReplay("{\"replay_note\":\"seen\"}", "[[\"" + EmergencyContactsFragment.class.getName() + "\"]]");
        Intent replay = DashboardActivityTest.nextIntent(shell);
        JavaScriptInterface.FragmentLaunchActivity replayed = launch(JavaScriptInterface.FragmentLaunchActivity.class, replay);
        assertTrue(replayed.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof EmergencyContactsFragment);
    }

    /** Shaking the phone on the web shell, the first screen of a new process, offers a problem report. */
    @Test
    public void shakeOnTheWebShellOffersAProblemReport() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
        // Clears the static shared dialog so this shell must build it itself, as the first screen
        // of a process would.
        IbuildAppCompatActivity.dialog = null; // a new process: no other screen has built the shared dialog
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric offers no accelerometer unless one is added, so it is registered with the
        // shadow sensor manager before the shell starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("startAction", WebViewActivity.StartAction.LOAD_URL.name()).putExtra("url", "/profile");
        WebViewActivity shell = launch(WebViewActivity.class, intent);

        // A single strong reading along one axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30f, 0f, 0f}).build());
        // A report is offered, or with little memory free, sent at once and thanked for.
        assertTrue(waitFor(() -> {
            android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            // Either outcome passes: a showing dialog titled submit_report, or the thank-you
            // toast.
            return offer != null && offer.isShowing() && shell.getString(R.string.submit_report).contentEquals(shadowOf(offer).getTitle())
                    || shell.getString(R.string.thank_you_for_your_feedback).equals(ShadowToast.getTextOfLatestToast());
        }));
    }

    /** A promotion's page from elsewhere can't reach the replay bridge to rewrite the session. */
    @Test
    public void promotionPageCannotRewriteTheSession() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
        String signedIn = SessionManager.session().getSessionAuthorizationToken();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionsWebViewActivity.class).putExtra("url", "https://offers.example/roofing");
        ShadowWebView page = shadowOf((WebView) launch(PromotionsWebViewActivity.class, intent).findViewById(R.id.webview));
        assertTrue(waitFor(() -> page.getLastLoadedUrl() != null));

        JavaScriptInterface bridge = (JavaScriptInterface) page.getJavascriptInterface("JSInterface");
        // The promotions shell may expose no bridge at all. Either way, the signed-in token must
        // be unchanged afterwards.
        if (bridge != null) bridge.triggerReplay("{\"u.token\":\"other\"}", "[]");
        assertEquals(signedIn, SessionManager.session().getSessionAuthorizationToken());
    }

    /** From the start: the home banner shows the customers' advert, and tapping it opens its link in the web shell. */
    @Test
    public void homePromotionOpensItsLinkInTheWebShell() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
        String link = server.baseUrl() + "promotions/roofing";
        // A worker-audience advert is posted first, so the banner has to choose the customer
        // advert and not just the first one.
        call("POST", "advertising", new JSONObject().put("audience", "worker").put("thumb_url", "files/1").put("link", "elsewhere"), token);
        long ad = call("POST", "advertising", new JSONObject().put("audience", "customer").put("thumb_url", "files/2").put("link", link), token).getLong("data");

        DashboardActivity dash = DashboardActivityTest.dashboard();
        // (The first answer can come before the launching window is shown, which drops it: come back to Home.)
        BottomNavigationView tabs = dash.findViewById(R.id.nav_view);
        // Switching away and back rebuilds Home, so its advert request runs again.
        tabs.setSelectedItemId(R.id.navigation_account);
        tabs.setSelectedItemId(R.id.navigation_home);
        assertTrue(waitFor(() -> DashboardActivityTest.shown(dash) instanceof HomeFragment && DashboardActivityTest.shown(dash).getView() != null));
        View home = DashboardActivityTest.shown(dash).requireView();
        assertTrue(waitFor(() -> home.findViewById(R.id.promotion_layout).getVisibility() == View.VISIBLE));
        // The banner is a WebView filled with HTML data. Finding the files/2 URL in it shows the
        // customer advert's thumbnail was chosen.
        assertTrue(shadowOf((WebView) home.findViewById(R.id.promotion_image)).getLastLoadData().data.contains(server.baseUrl() + "files/2"));

        home.findViewById(R.id.promotion_image_btn).performClick();
        Intent[] opened = new Intent[1];
        // Drains started intents until the promotions shell appears, skipping any other screen
        // started on the way. The one-element array lets the lambda keep the intent it finds.
        assertTrue(waitFor(() -> {
            for (Intent i; opened[0] == null && (i = shadowOf(dash).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(PromotionsWebViewActivity.class.getName())) opened[0] = i;
            return opened[0] != null;
        }));
        PromotionsWebViewActivity shell = launch(PromotionsWebViewActivity.class, opened[0]);
        ShadowWebView page = shadowOf((WebView) shell.findViewById(R.id.webview));
        assertTrue(waitFor(() -> page.getLastLoadedUrl() != null));
        // The absolute link is loaded as given, not joined to the base URL.
        assertEquals(link, page.getLastLoadedUrl());
    }
}
