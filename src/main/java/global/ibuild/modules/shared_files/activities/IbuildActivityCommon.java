package global.ibuild.modules.shared_files.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import global.ibuild.R;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.modules.shared_files.CommonShakeHandler;
import global.ibuild.modules.shared_files.Stopwatch;
import global.ibuild.modules.support_modules.helpers.MyDrawView;

/**
 * What IbuildActivity and IbuildAppCompatActivity share: the state each keeps for the bug capture
 * and permission requests, and the shake-to-report dialog.
 */
public class IbuildActivityCommon {

    public interface IF {
        void setParent(RelativeLayout parent);

        void setMyDrawView(MyDrawView myDrawView);

        Stopwatch getTimer();

        PermissionUtils getPermissionUtils();

        ArrayList<String> getPermissions();

        void setPermissions(ArrayList<String> permissions);
    }

    /**
     * Asks whether to report a problem with the screen; on yes, the report goes out with a
     * screenshot of the screen as it was when the phone was shaken.
     */
    public static void displayDialogueToRequestForBugCapture(IF host, Activity activity, int shakeCount, Activity screen) {
        if (activity == null || activity.isFinishing()) return;
        final Bitmap screenshot = screenshot(screen.getWindow().getDecorView().getRootView());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.submit_report)
                .setMessage(activity.getString(R.string.submit_report) + "?")
                .setPositiveButton(R.string.yes, (dialog, which) -> CommonShakeHandler.handleShakeEvent(shakeCount, screen, null, screenshot, null))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private static Bitmap screenshot(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) return null;
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
