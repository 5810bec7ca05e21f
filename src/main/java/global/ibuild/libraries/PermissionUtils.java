/*
 * Handles both sides of Android runtime permissions for one activity. check_permission drops
 * permissions that are already granted or listed twice, then asks the system either directly or
 * after a rationale dialog. The activity must pass the system's answer on to
 * onRequestPermissionsResult, which reduces it to one of four callback calls. When the activity
 * does not implement the callback, no outcome is reported.
 */
package global.ibuild.libraries;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Asks for runtime permissions and reports the outcome to the activity when it implements
 * {@link PermissionResultCallback}.
 */
public class PermissionUtils {
    private final Activity activity;
    private final PermissionResultCallback callback;

    public PermissionUtils(Context context) {
        // The cast throws ClassCastException for a context that is not an Activity, such as the
        // application context.
        this.activity = (Activity) context;
        this.callback = context instanceof PermissionResultCallback ? (PermissionResultCallback) context : null;
    }

    /**
     * Requests the permissions not yet granted. When one of them was refused before, the message
     * is shown first and the request follows its OK button.
     */
    public void check_permission(ArrayList<String> permissions, String message, final int requestCode) {
        ArrayList<String> pending = new ArrayList<>();
        boolean explain = false;
        // LinkedHashSet removes duplicates and keeps the order, so a permission listed twice is
        // asked only once.
        for (String permission : new LinkedHashSet<>(permissions)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                pending.add(permission);
                // A single permission that was refused before is enough to show the dialog for the
                // whole batch.
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (pending.isEmpty()) {
            // When everything is already granted, success is reported at once and no system dialog
            // appears.
            if (callback != null) callback.PermissionGranted(requestCode);
            return;
        }
        final String[] asked = pending.toArray(new String[0]);
        if (explain) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, asked, requestCode))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        if (callback != null) callback.PermissionDenied(requestCode);
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, asked, requestCode);
        }
    }

    /** Sorts the system's answer into granted, partly granted, denied or never-ask-again. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty answer is ignored rather than treated as a denial.
        if (callback == null || permissions == null || permissions.length == 0) return;
        ArrayList<String> granted = new ArrayList<>();
        boolean neverAskAgain = false;
        // Stopping at the shorter of the two arrays avoids reading past either one if their
        // lengths differ.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // A denied permission whose rationale flag is now false was refused with "don't ask
            // again".
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) neverAskAgain = true;
        }
        // The checks run in this order, so with two permissions asked and one granted the result
        // is PartialPermissionGranted even if the other is never-ask-again. NeverAskAgain is
        // reported only when nothing was granted.
        if (granted.size() == permissions.length) callback.PermissionGranted(requestCode);
        else if (!granted.isEmpty()) callback.PartialPermissionGranted(requestCode, granted);
        else if (neverAskAgain) callback.NeverAskAgain(requestCode);
        else callback.PermissionDenied(requestCode);
    }
}
