/*
 * Checks where the splash screen sends the user. With no session it opens login; when the session
 * says a customer is logged in it opens the dashboard.
 */
package global.ibuild.modules.main_files.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import global.ibuild.AppTest;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class SplashActivityTest extends AppTest {

    /**
     * Builds and starts the splash screen, then runs the main looper for three seconds of app time
     * so its delayed start fires. Returns the class name of the activity it started.
     */
    private static String nextActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = nextStarted(splash);
        return next.getComponent().getClassName();
    }

    @Test
    public void loggedOutStartOpensLogin() {
        assertEquals(LoginActivity.class.getName(), nextActivity());
    }

    @Test
    public void loggedInStartOpensDashboard() {
        SessionManager session = SessionManager.session();
        // The session is filled in before nextActivity builds the splash, so the splash starts
        // with a logged-in customer.
        session.setUserId(ID.User.wrap(20000000000001L));
        session.setUserTypeCurrentlyLoggedIn(AppConfig.customer);
        session.setLoggedIn(true);
        assertEquals(DashboardActivity.class.getName(), nextActivity());
    }
}
