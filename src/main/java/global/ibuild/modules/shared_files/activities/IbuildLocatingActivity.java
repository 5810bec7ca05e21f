/*
 * Activity base that adds a fused location client and asks for missing runtime permissions up
 * front. onCreate sets the session, runs the superclass setup, creates the location client and
 * then calls checkPermissions. That method reads the session's granted flags and builds both the
 * list of permissions to request and one combined explanation. It asks PermissionUtils only when
 * at least one permission is missing, and results come back through onRequestPermissionsResult to
 * the same PermissionUtils.
 */
package global.ibuild.modules.shared_files.activities;

import android.Manifest;
import android.os.Bundle;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import global.ibuild.libraries.PermissionUtils;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Map;

public abstract class IbuildLocatingActivity extends IbuildActivity implements Locates {
    private FusedLocationProviderClient mFusedLocationClient;
    private PermissionUtils permissionUtils = null;
    private ArrayList<String> permissions = new ArrayList<>();

    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so it is ready before checkPermissions and recordLastLocation
        // read it.
        session = SessionManager.session();

        super.onCreate(savedInstanceState);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        checkPermissions();
    }

    @Override
    public FusedLocationProviderClient locator() {
        return mFusedLocationClient;
    }

    @Override
    public void recordLastLocation(Map<String, String> postParam) {
        Utils.recordLastLocation(session, this, this, postParam);
    }

    @Override
    public void checkPermissions() {

        // Created on first use and reused on later calls.
        permissionUtils = (permissionUtils == null ? new PermissionUtils(this) : permissionUtils);

        // Appends to the stored list without clearing it. Storage adds both read and write
        // permissions, and audio adds write storage as well.
        if (!session.isLocationPermissionGranted()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!session.isCameraPermissionGranted()) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!session.isExternalStoragePermissionGranted()) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!session.isAudioRecordingPermissionGranted()) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Each missing permission adds a clause, joined by ", and ". Example: with location and
        // microphone missing, the message reads "Kindly allow the app to access your location so
        // that we can geo-tag your data, and access your microphone so that we can record audio
        // annotations".
        String message = "Kindly allow the app to ";
        boolean needsComma = false;

        if (!session.isLocationPermissionGranted()) {
            message += "access your location so that we can geo-tag your data";
            needsComma = true;
        }

        if (!session.isCameraPermissionGranted()) {
            if (needsComma) {
                message += ", and ";
            } else {
                needsComma = true;
            }
            message += "access your camera so that we can take pictures of important work events";
        }

        if (!session.isExternalStoragePermissionGranted()) {
            if (needsComma) {
                message += ", and ";
            } else {
                needsComma = true;
            }
            message += "access your storage so that we can store images and settings";
        }

        if (!session.isAudioRecordingPermissionGranted()) {
            if (needsComma) {
                message += ", and ";
            } else {
                needsComma = true;
            }
            message += "access your microphone so that we can record audio annotations";
        }

        // needsComma becomes true as soon as any permission is missing, so it also decides whether
        // to request at all, with request code 1.
        if (needsComma) {
            permissionUtils.check_permission(permissions, message, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards to the PermissionUtils created in checkPermissions, which onCreate calls.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
