/*
 * Reports a permission request's outcome by request code: granted, partly granted with the granted
 * list, denied, or never ask again.
 */
package global.ibuild.libraries;

import java.util.ArrayList;

public interface PermissionResultCallback {
    abstract void PermissionGranted(int request_code);
    abstract void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions);
    abstract void PermissionDenied(int request_code);
    abstract void NeverAskAgain(int request_code);
}
