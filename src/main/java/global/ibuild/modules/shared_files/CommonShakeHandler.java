package global.ibuild.modules.shared_files;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;

/**
 * What a shake of the phone does when no bug-capture dialog can be offered: the user's report is
 * filed with the screen it was made on, and the user is thanked.
 */
public class CommonShakeHandler {

    private static final String TAG = CommonShakeHandler.class.getSimpleName();

    /**
     * Reported problem from a shake; the stack points at the screen that was shown.
     */
    public static class ShakeReport extends Exception {
        ShakeReport(String message) {
            super(message);
        }
    }

    /**
     * Files a report for the shake: the shake count, the screen, and whatever the user added (a
     * note, a screenshot, the view they marked), each of which may be null.
     */
    public static void handleShakeEvent(int shakeCount, Activity activity, String note, Bitmap screenshot, View markedView) {
        String screen = activity == null ? "no screen" : activity.getClass().getSimpleName();
        Utils.LogI(TAG, "Shake #" + shakeCount + " reported on " + screen);
        ExceptionHandler.handle(new ShakeReport("User reported a problem by shaking (" + shakeCount + ") on " + screen),
                activity, note,
                screenshot == null ? null : screenshot.getWidth() + "x" + screenshot.getHeight() + " screenshot",
                markedView);
        if (activity != null && !activity.isFinishing())
            Utils.toast(activity, R.string.thank_you_for_your_feedback);
    }
}
