/*
 * Follows a crash across two screen openings. After the first screen starts, the default
 * uncaught-exception handler must be the app's ExceptionHandler. A crash handed to that handler is
 * expected in the backend's appcrashes table once the next screen opens, with the exception text
 * and the activity class.
 */
package global.ibuild.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import global.ibuild.AppTest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class CrashTrackerTest extends AppTest {

    private static void openAScreen() {
        Intent intent = Utils.Intent(RuntimeEnvironment.getApplication(), SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.OPEN_EMERGENCY_CONTACTS_ACTIVITY_NAME);
        launch(SharedMainActivity.class, intent);
    }

    @Test
    public void aCrashIsReportedToTheServerWhenTheNextScreenOpens() {
        openAScreen();
        Thread.UncaughtExceptionHandler tracker = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(tracker instanceof ExceptionHandler);
        // The handler is called directly rather than by throwing, so the test thread is still
        // alive to open the second screen.
        tracker.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        openAScreen();
        // The session's resent-crash message becoming "data" is what the wait watches; the checks
        // after it expect exactly one crash record.
        assertTrue(waitFor(() -> "data".equals(SessionManager.session().getResentCrashMessage())));
        assertEquals(1, server.records("appcrashes").size());
        assertEquals("java.lang.IllegalStateException: boom", server.records("appcrashes").get(0).get("error"));
        assertEquals(SharedMainActivity.class.getName(), server.records("appcrashes").get(0).get("activity"));
    }
}
