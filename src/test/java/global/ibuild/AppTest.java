package global.ibuild;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import global.ibuild.modules.support_modules.helpers.SessionManager;
import stubserver.BackendServer;

/**
 * Base of the tests that run the app: each test gets a fresh backend replacement on a free loopback
 * port, and the app's environment URL points at it, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;

    @Before
    public void startBackend() {
        // The system creates the manifest's providers before the app runs; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        server = BackendServer.start(0);
        SessionManager.session().setEnvironmentUrl(server.baseUrl());
    }

    @After
    public void stopBackend() throws ReflectiveOperationException {
        server.stop();
        // AppController.onCreate sets Picasso's singleton once per process; each test starts a new application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Runs the main looper (where the app's requests are answered) until done holds, at most 10 s. */
    protected static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that from started last, launched, or null when it started none. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, next);
    }
}
