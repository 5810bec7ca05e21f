/*
 * Base activity that records itself as the session's last activity while created or resumed,
 * reports each resumed screen to Firebase Analytics under its class simple name, and listens to
 * the accelerometer for shakes. onCreate registers the shared lifecycle callbacks, builds the
 * shake detector and updates the locale. onResume and onPause attach and detach the detector, and
 * onDestroy removes the callbacks. A shake dismisses IbuildAppCompatActivity's shared dialog, then
 * either offers a bug capture or hands the count to CommonShakeHandler. The accessors hold the
 * parent layout, draw view, permission helper and permission list for IbuildActivityCommon.IF.
 */
package global.ibuild.modules.shared_files.activities;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.CommonShakeHandler;
import global.ibuild.modules.shared_files.ShakeDetector;
import global.ibuild.modules.shared_files.Stopwatch;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.LoggingActivityLifecycleCallbacks;
import global.ibuild.modules.support_modules.helpers.MyDrawView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;

public abstract class IbuildActivity extends Activity implements IbuildActivityCommon.IF
{
    private String TAG = this.getClass().getSimpleName();

    /**
     * Static, so every instance of every subclass returns the same Stopwatch from getTimer.
     */
    private static Stopwatch timer = new Stopwatch();

    private PermissionUtils permissionUtils;

    /**
     * Starts empty rather than null; setPermissions swaps in the caller's list object itself.
     */
    private ArrayList<String> permissions = new ArrayList<>();

    protected RelativeLayout parent1                            = null;
    protected MyDrawView myDrawView1                            = null;
    /**
     * Both fields are read from AppController when the instance is constructed, before onCreate
     * runs.
     */
    private FirebaseAnalytics firebaseAnalytics                 = AppController.getFirebaseAnalytics();
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so the pair
     * always matches.
     */
    private final LoggingActivityLifecycleCallbacks mCallbacks  = AppController.getLifecycleCallbacks();

    @Override
    public void setParent(RelativeLayout parent)
    {
        parent1 = parent;
    }

    @Override
    public void setMyDrawView(MyDrawView myDrawView)
    {
        myDrawView1 = myDrawView;
    }

    @Override
    public Stopwatch getTimer()
    {
        return timer;
    }

    @Override
    public PermissionUtils getPermissionUtils()
    {
        return permissionUtils;
    }

    public void setPermissionUtils(PermissionUtils utils)
    {
        permissionUtils = utils;
    }

    @Override
    public ArrayList<String> getPermissions()
    {
        return permissions;
    }

    @Override
    public void setPermissions(ArrayList<String> permissions)
    {
        this.permissions = permissions;
    }

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;

    /**
     * The activity argument becomes the context for the bug-capture dialog and for
     * CommonShakeHandler.
     */
    private void initShakeHandler(Activity activity)
    {
        // ShakeDetector initialization
        mSensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
        // Without a sensor manager, the accelerometer and detector are left unset.
        if (mSensorManager != null)
        {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Held in a local so the listener passes this activity as the IbuildActivityCommon.IF
            // host.
            IbuildActivity host = this;
            mShakeDetector = new ShakeDetector();
            mShakeDetector.setOnShakeListener((count) ->
            {
                // IbuildAppCompatActivity's shared dialog, once one exists, is dismissed first.
                if (IbuildAppCompatActivity.dialog != null)
                {
                    IbuildAppCompatActivity.dialog.dismiss();
                }
                Utils.LogI(TAG, "Shake detected, trying displayDialogueToRequestForBugCapture");
                // The bug-capture dialog is offered only when ExceptionHandler allows a large
                // error entry; otherwise CommonShakeHandler gets the count and null for its last
                // three arguments.
                if (ExceptionHandler.safeToGenerateBigErrorEntry()) IbuildActivityCommon.displayDialogueToRequestForBugCapture(host, activity, count, activity);
                else CommonShakeHandler.handleShakeEvent(count, activity, null, null, null);
            });
        }
        else
        {
            Utils.LogW(TAG, "No sensor manager found");
        }
    }

    @Override
    protected void onResume()
    {

        super.onResume();

        // Set again here because onPause clears it, so returning to this screen makes it the last
        // activity once more.
        SessionManager.setLastActivity(this);

        // Log the current screen in Firebase Analytics
        firebaseAnalytics.setCurrentScreen(this, this.getClass().getSimpleName(), /* class override */ null);
        Utils.LogD("Firebase Analytics", "setCurrentScreen Activity: ",  this.getClass().getSimpleName());

        // Paired with unregisterListener in onPause, so shakes are only detected while the
        // activity is in the foreground.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause()
    {
        SessionManager.setLastActivity(null);

        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before the try block, so it is recorded even if a later step throws.
        SessionManager.setLastActivity(this);
        try
        {
            // Any exception from these four steps, including shake setup or the locale update,
            // goes to ExceptionHandler with the saved state instead of propagating.
            this.getApplication().registerActivityLifecycleCallbacks(mCallbacks);
            super.onCreate(savedInstanceState);
            initShakeHandler(this);
            AppConfig.updateLocaleIfNeeded(this, SessionManager.session());
        }
        catch (Exception e)
        {
            ExceptionHandler.handleAndContinue(e, this, this, savedInstanceState);
        }
    }

    @Override
    protected void onDestroy()
    {
        SessionManager.setLastActivity(null);
        try
        {
            super.onDestroy();
            // Runs after super.onDestroy and removes the same callbacks instance that onCreate
            // added.
            this.getApplication().unregisterActivityLifecycleCallbacks(mCallbacks);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleAndContinue(e, this, this);
        }
    }
}
