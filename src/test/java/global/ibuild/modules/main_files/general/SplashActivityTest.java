package global.ibuild.modules.main_files.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import global.ibuild.modules.fundimjanja.Activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static String nextActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void loggedOutStartOpensLogin() {
        assertEquals(LoginActivity.class.getName(), nextActivity());
    }
}
