/*
 * Base activity for the app's screens. In onCreate it starts crash tracking, registers lifecycle
 * logging callbacks, locks the screen to portrait and sets up an accelerometer shake detector that
 * leads to a bug-capture dialog. onResume and onPause attach and detach that detector. Volume-key
 * presses are counted inside a 20-second window and can jump to the main activity or the config
 * dialog. Static dialog helpers all draw into one shared dialog field. Permission results go to a
 * PermissionUtils, missing view lookups are logged, menu selections are logged around an
 * overridable hook, and in debug mode resources are wrapped once and cached.
 */
package global.ibuild.modules.shared_files.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import global.ibuild.R;
import global.ibuild.libraries.PermissionResultCallback;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.ResourcesWrapper;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.general.ConfigDialog;
import global.ibuild.modules.shared_files.CommonShakeHandler;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildIntent;
import global.ibuild.modules.shared_files.LogsInstantiation;
import global.ibuild.modules.shared_files.ShakeDetector;
import global.ibuild.modules.shared_files.StopTryingException;
import global.ibuild.modules.shared_files.Stopwatch;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.LoggingActivityLifecycleCallbacks;
import global.ibuild.modules.support_modules.helpers.MyDrawView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class IbuildAppCompatActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionResultCallback,
        IbuildActivityCommon.IF,
        LogsInstantiation {

    /**
     * Presses of each volume key needed, both together, to open the config dialog.
     */
    private final static int REQUIRED_PUSH_COUNT = 5;
    /**
     * Presses of either volume key alone needed to go back to the main activity. Checked before
     * the combined rule.
     */
    private final static int ACCOUNT_PAGE_REQUIRED_PUSH_COUNT = 10;
    /**
     * Length of the counting window in milliseconds (20,000). It is measured from the first press
     * of a window, not from the latest press.
     */
    private final static long CONFIG_POWER_CLICK_MAX_DELAY = 1000 * 20;  // 20 seconds
    /**
     * Wall-clock start of the current counting window. It is null until the first volume press,
     * which opens a window.
     */
    private Long volumePushedTime = null;
    private int downPushedCount = 0;
    private int upPushedCount = 0;

    /**
     * Overwritten by every instance in onCreate, so it holds the most recently created activity.
     * The volume-key navigation and the share chooser title read it rather than the current
     * instance.
     */
    public static Context context;
    /**
     * Runtime subclass name, so log lines name the concrete screen rather than this base class.
     */
    private String TAG = this.getClass().getSimpleName();

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;
    private PermissionUtils permissionUtils;
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * One dialog shared by every instance and by the static display methods. It is replaced in
     * each onCreate and by the update dialog method, so it belongs to the activity that replaced it
     * last. It stays null until some instance has been created, and the other display methods then
     * fail on their first call to it.
     */
    public static Dialog dialog = null;
    /**
     * One session for every instance, fetched when the class loads.
     */
    private static SessionManager session = SessionManager.session();
    private ProgressDialog progressDialog;
    private FirebaseAnalytics firebaseAnalytics = AppController.getFirebaseAnalytics();

    /**
     * The same callbacks object is registered in onCreate and unregistered in onDestroy. Keeping
     * it in a final field makes both calls refer to the one instance.
     */
    private final LoggingActivityLifecycleCallbacks mCallbacks = AppController.getLifecycleCallbacks();

    @Override
    public void setParent(RelativeLayout parent) {
        this.parent1 = parent;
    }

    @Override
    public void setMyDrawView(MyDrawView myDrawView1) {
        this.myDrawView1 = myDrawView1;
    }

    private RelativeLayout parent1;
    /**
     * Passed to Utils.logStr when a menu item is selected.
     */
    private MyDrawView myDrawView1;

    /**
     * Wall-clock milliseconds when this instance was constructed, returned by createdTime().
     */
    private final long createdTime = (new Date()).getTime();

    /**
     * Static, so every activity instance returns the same Stopwatch from getTimer().
     */
    private static Stopwatch timer = new Stopwatch();

    // <editor-fold defaultstate="collapsed" desc="Getters and setters">
    @Override
    public Stopwatch getTimer() {
        return timer;
    }

    @Override
    public PermissionUtils getPermissionUtils() {
        return permissionUtils;
    }

    void setPermissionUtils(PermissionUtils permissionUtils) {
        this.permissionUtils = permissionUtils;
    }

    @Override
    public void setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public ArrayList<String> getPermissions() {
        return permissions;
    }
    // </editor-fold>

    public int getSelectedCategoriesCount() {
        // Returns 0 when no count has been stored in the "SelectedCategoriesNames" preferences.
        SharedPreferences StringPrefs = getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        return StringPrefs.getInt("SelectedCategoriesCount", 0);
    }

    /**
     * Reads one string per stored index from keys StringValue_0 up to StringValue_(count-1), with
     * "data" for any missing key. With a count of 2 it reads StringValue_0 and StringValue_1. With
     * a count of 0 it returns an empty array.
     */
    public String[] getChannelsNamesFromPrefs() {

        SharedPreferences StringPrefs = getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        int selectedCategoriesCount = getSelectedCategoriesCount();

        String[] mArr = new String[selectedCategoriesCount];

        for (int i = 0; i < selectedCategoriesCount; i++)
            mArr[i] = StringPrefs.getString("StringValue_" + i, "data");

        return mArr;
    }

    private void initShakeHandler(final Activity activity) {
        // The shared dialog is rebound to this activity before the sensor check, so that happens
        // even when no sensor manager exists.
        dialog = new Dialog(activity);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else {
            Utils.LogW(TAG, "No sensor manager found");
            // Returning here leaves mShakeDetector and mAccelerometer unset.
            return;
        }

        mShakeDetector = new ShakeDetector();
        final IbuildAppCompatActivity hostActivity = this;

        // On each shake the shared dialog is dismissed first. ExceptionHandler then decides
        // between the full bug-capture dialog and the lighter CommonShakeHandler path.
        mShakeDetector.setOnShakeListener((shakeCount) -> {
            dialog.dismiss();
            Utils.LogI(TAG, "Shake detected, trying displayDialogueToRequestForBugCapture");

            if (ExceptionHandler.safeToGenerateBigErrorEntry()) {
                IbuildActivityCommon.displayDialogueToRequestForBugCapture(hostActivity, activity, shakeCount, activity);
            } else {
                CommonShakeHandler.handleShakeEvent(shakeCount, activity, null, null, null);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so shake detection runs only while this
        // screen is in the foreground.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        // Track screen
        firebaseAnalytics.setCurrentScreen(this, getClass().getSimpleName(), null);
        Utils.LogD("Firebase Analytics", "setCurrentScreen Activity: ", getClass().getSimpleName());

    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }

    void describeIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            IbuildIntent.describe(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs first in onCreate, ahead of super.onCreate and the guarded steps, with
        // SharedMainActivity as the class passed to the tracker.
        AppCrashTracker.init(this, SharedMainActivity.class);

        describeIntent();

        context = this;

        // The theme has to be set before super.onCreate, before any view is inflated.
        setTheme(R.style.AppTheme);
        // An exception at any step skips the steps after it. The exception goes to
        // ExceptionHandler along with the saved state instead of propagating.
        try {
            // Registered on every creation and removed in onDestroy, so each live activity keeps
            // one registration.
            getApplication().registerActivityLifecycleCallbacks(mCallbacks);
            // Set the orientation of the layout.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppConfig.sendCrashReportToServerIfStillWaiting();
            super.onCreate(savedInstanceState);
            initShakeHandler(this);
            AppConfig.updateLocaleIfNeeded(this, SessionManager.session());

        } catch (Exception exc) {
            ExceptionHandler.handleAndContinue(exc, this, this, savedInstanceState);
        }
    }

    /**
     * Creates one ProgressDialog per activity on first use and reuses it, only changing the
     * message. Nothing is shown while the activity is finishing.
     */
    public void showProgress(String msg) {
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    /**
     * Can run before showProgress because it creates the dialog if needed. The non-cancelable
     * setting then carries over to later shows.
     */
    public void makeProgressMandatory() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setCancelable(false);
    }

    /**
     * Does nothing if no progress dialog was ever created or the activity is finishing.
     */
    public void dismissProgress() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(mCallbacks);
    }

    /**
     * Menu and search keys are consumed and ignored, and back goes to onBackPressed. Both volume
     * keys are consumed and only counted, so they never change the volume on these screens. Any
     * other key gets the default handling.
     */
    protected boolean genericOnKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            long now = (new Date().getTime());
            // Opens a new window on the first press, or when the press comes more than 20 s after
            // the window started. Example: a press at t=0 and another at t=21,000 ms resets both
            // counts to 0 before the second press is counted.
            if ((volumePushedTime == null) || (now > volumePushedTime + CONFIG_POWER_CLICK_MAX_DELAY)) {
                volumePushedTime = now;
                downPushedCount = 0;
                upPushedCount = 0;
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Only volume-up presses are tracked, which lets the framework follow long presses
                // of that key.
                event.startTracking();
                upPushedCount++;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                downPushedCount++;
            }

            Utils.LogI(TAG, "Down push count = " + downPushedCount + ", Up push count = " + upPushedCount);

            // Many presses of one volume key go back to the main activity;
            // enough presses of both keys open the config dialog.
            if (downPushedCount >= ACCOUNT_PAGE_REQUIRED_PUSH_COUNT || upPushedCount >= ACCOUNT_PAGE_REQUIRED_PUSH_COUNT) {
                downPushedCount = 0;
                upPushedCount = 0;

                // Navigates using the static context, which is the latest created activity, and
                // then finishes this one.
                Utils.navigateToMainActivity(session, context);
                finish();
            } else if (downPushedCount >= REQUIRED_PUSH_COUNT && upPushedCount >= REQUIRED_PUSH_COUNT) {
                downPushedCount = 0;
                upPushedCount = 0;

                Utils.startActivity(this, (Utils.Intent(this,ConfigDialog.class)));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Delegates so subclasses can override onKeyDown and still reach the shared handling through
     * genericOnKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return genericOnKeyDown(keyCode, event);
    }

    /**
     * Rebinds the shared dialog to the given activity and shows the send-log layout with only one
     * button shown. It cannot be
     * cancelled, and clicking the button opens the store page without closing the dialog.
     */
    public static void displayDialogueToForceUserToUpdateApp(final String title, final String message, Activity activity) {

        // Nothing is shown when there is no activity or it is finishing.
        if (activity != null && !activity.isFinishing()) {

            dialog = new Dialog(activity);
            dialog.getWindow();
            dialog.setContentView(R.layout.custom_dialog_send_log_one);
            dialog.setCancelable(false);

            iBUILDTextView explanation_ibuildName = (iBUILDTextView) dialog.findViewById(R.id.explanation_ibuildname);
            iBUILDTextView textView_explanation = (iBUILDTextView) dialog.findViewById(R.id.explanation);

            explanation_ibuildName.setText(title);
            textView_explanation.setText(message);

            iBUILDButton recordAudioButton = (iBUILDButton) dialog.findViewById(R.id.btn_record_audio);
            iBUILDButton drawScreenButton = (iBUILDButton) dialog.findViewById(R.id.btn_draw_screen);
            iBUILDButton recordingCancelUserInputButton = (iBUILDButton) dialog.findViewById(R.id.cancel_user_input_recording);
            iBUILDButton recordingRecordAndDrawButton = (iBUILDButton) dialog.findViewById(R.id.record_and_draw);
            iBUILDButton recordingWriteMessageButton = (iBUILDButton) dialog.findViewById(R.id.write_message);

            // Of the five buttons in this layout only btn_draw_screen stays visible, relabelled as
            // the update button.
            recordAudioButton.setVisibility(View.GONE);
            drawScreenButton.setVisibility(View.VISIBLE);
            recordingCancelUserInputButton.setVisibility(View.GONE);
            recordingRecordAndDrawButton.setVisibility(View.GONE);
            recordingWriteMessageButton.setVisibility(View.GONE);
            drawScreenButton.setText(R.string.update_my_app);
            drawScreenButton.setOnClickListener(new IbuildClickListener(activity) {
                @Override
                public void Click(View v) {
                    Intent intent = Utils.Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=global.ibuild"));
                    Utils.startActivity(activity,intent);
                }
            });
            dialog.show();
        }
    }


    /**
     * Reuses the shared dialog without creating a new one, so the dialog attaches to whichever
     * activity last replaced it. Only a null context is checked. "Verify now" dismisses the dialog
     * and opens SharedMainActivity with the contractor profile details extra. The second button
     * dismisses it and stores a session flag that skips reminders for the current session.
     */
    public static void displayDialogueToForceContractorToVerifyNCA_KFMB(final String title, final String message, final Context mContext) {

        if (mContext != null) {

            dialog.getWindow();
            dialog.setContentView(R.layout.custom_dialog_send_log_one);
            dialog.setCancelable(false);

            iBUILDTextView explanation_ibuildName = (iBUILDTextView) dialog.findViewById(R.id.explanation_ibuildname);
            iBUILDTextView textView_explanation = (iBUILDTextView) dialog.findViewById(R.id.explanation);

            explanation_ibuildName.setText(title);
            textView_explanation.setText(message);

            iBUILDButton recordAudioButton = (iBUILDButton) dialog.findViewById(R.id.btn_record_audio);
            iBUILDButton drawScreenButton = (iBUILDButton) dialog.findViewById(R.id.btn_draw_screen);
            iBUILDButton recordingCancelUserInputButton = (iBUILDButton) dialog.findViewById(R.id.cancel_user_input_recording);
            iBUILDButton recordingRecordAndDrawButton = (iBUILDButton) dialog.findViewById(R.id.record_and_draw);
            iBUILDButton recordingWriteMessageButton = (iBUILDButton) dialog.findViewById(R.id.write_message);

            recordAudioButton.setVisibility(View.VISIBLE);
            drawScreenButton.setVisibility(View.VISIBLE);
            recordingCancelUserInputButton.setVisibility(View.GONE);
            recordingRecordAndDrawButton.setVisibility(View.GONE);
            recordingWriteMessageButton.setVisibility(View.GONE);
            drawScreenButton.setText(R.string.verify_now);
            recordAudioButton.setText(R.string.do_not_remind_me);
            drawScreenButton.setOnClickListener(new IbuildClickListener(mContext) {
                @Override
                public void Click(View v) {

                    Utils.dismissSafe(dialog);

                    Intent go_to_acc_page = Utils.Intent(mContext, SharedMainActivity.class);
                    Utils.putIntentExtra(go_to_acc_page, ExtrasTag.name, ActivityName.CONTRACTOR_PROFILE_DETAILS);
                    Utils.startActivity(mContext,go_to_acc_page);
                }
            });
            recordAudioButton.setOnClickListener(new IbuildClickListener(mContext) {
                @Override
                public void Click(View v) {

                    Utils.dismissSafe(dialog);
                    session.setIsContractorCancelledVerificationRemindersForCurrentSession(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Skips a null dialog or a finishing activity. A BadTokenException, raised when the window can
     * no longer be attached, is ignored instead of crashing.
     */
    public void safeShowDialog(Dialog dialog) {

        if (dialog != null && !isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException ex) {
                Utils.ignoreException(ex);
            }
        }
    }

    /**
     * Fills the shared dialog with the referral layout. A title or message that is not present is
     * cleared and hidden, and the user's referral code from the session is formatted into its own
     * line.
     */
    public void displayDialogueShareReferralCode(final String title, final String message, final Context mContext) {

        if (mContext != null) {

            dialog.getWindow();
            dialog.setContentView(R.layout.custom_layout_share_referral);
            dialog.setCancelable(false);

            iBUILDTextView title_tv = (iBUILDTextView) dialog.findViewById(R.id.title);
            iBUILDTextView message_tv = (iBUILDTextView) dialog.findViewById(R.id.message);
            iBUILDTextView referralCode_tv = (iBUILDTextView) dialog.findViewById(R.id.referral_code);

            if (Utils.present(title)) {
                title_tv.setText(title);
                title_tv.setVisibility(View.VISIBLE);
            } else {
                title_tv.setText("");
                title_tv.setVisibility(View.GONE);

            }

            if (Utils.present(message)) {
                message_tv.setText(message);
                message_tv.setVisibility(View.VISIBLE);
            } else {
                message_tv.setText("");
                message_tv.setVisibility(View.GONE);
            }

            referralCode_tv.setText(mContext.getString(R.string.your_referral_code, session.getUserReferralCode()));


            iBUILDButton shareCode_btn = (iBUILDButton) dialog.findViewById(R.id.btn_share_code);
            shareCode_btn.setVisibility(View.VISIBLE);
            shareCode_btn.setOnClickListener(new IbuildClickListener(mContext) {
                @Override
                public void Click(View v) {

                    // Checks the host activity, not mContext, before dismissing and launching the
                    // share.
                    if (!IbuildAppCompatActivity.this.isFinishing()) {
                        dialog.dismiss();

                        try {
                            Intent sendIntent = Utils.Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.download_and_use_code, session.getUserReferralCode()));
                            // Sends the code as plain text through a chooser. The chooser title
                            // comes from the static context, while the chooser is started from
                            // mContext.
                            Utils.startActivity(mContext,Intent.createChooser(sendIntent, context.getString(R.string.share_through_)));
                        } catch (Exception exc) {
                            // Failures while building or starting the share are reported with the
                            // click listener as context and do not close the app.
                            ExceptionHandler.handleAndContinue(exc, this);
                        }
                    }
                }
            });
            // On Android this also makes the dialog cancelable again, overriding
            // setCancelable(false) above, so a tap outside closes it.
            dialog.setCanceledOnTouchOutside(true);
            safeShowDialog(dialog);
        }
    }

    /**
     * Results are dropped when no PermissionUtils has been set on this class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionUtils != null) {
            permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets the audio-recording flag for every granted request, whatever the request code.
     */
    @Override
    public void PermissionGranted(int request_code) {
        Utils.LogI("PERMISSION", "GRANTED");
        session.setIsAudioRecordingPermissionGranted(true);

    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        Utils.LogI("PERMISSION PARTIALLY", "GRANTED");

    }

    /**
     * Clears the audio-recording flag for every denied request, whatever the request code.
     */
    @Override
    public void PermissionDenied(int request_code) {
        Utils.LogI("PERMISSION", "DENIED");
        session.setIsAudioRecordingPermissionGranted(false);
    }

    @Override
    public void NeverAskAgain(int request_code) {

    }

    /**
     * Still returns null for a missing view, but logs its resource entry name and id. In debug
     * mode it also reports a wrapped IllegalStateException through ExceptionHandler without
     * throwing.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        if (view == null) {

            String name = getResources().getResourceEntryName(id);
            String message = "Missing view for resource named \""
                    + name + "\" (ID: " + id + ")";
            Utils.LogI(TAG, message);
            if (SessionManager.staticIsInDebugMode()) {
                ExceptionHandler.handleAndContinue(new StopTryingException(new IllegalStateException(message)), this, id, name);
            }
        }
        return view;
    }

    /**
     * Overridable hook for subclasses, since onOptionsItemSelected is final. By default it gives
     * the platform handling.
     */
    public boolean OptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private List<String> containingFields;

    @Override
    public List<String> getContainingFields() {
        return containingFields;
    }

    @Override
    public void setContainingFields(List<String> containingFields) {
        this.containingFields = containingFields;
    }

    @Override
    public long createdTime() {
        return createdTime;
    }

    /**
     * Captured once, at construction, as a description of the creating call chain joined with the
     * given separator.
     */
    private final String instantiationLocation = Utils.describeCaller(3, 6, "\n                   <- ");

    @Override
    public String getInstantiationLocation() {
        return instantiationLocation;
    }

    /**
     * Cached between calls and passed back into Utils.logStr, which returns the value to keep.
     */
    private String logStr = null;

    private String logStr() {
        logStr = Utils.logStr("Selected", this, logStr, myDrawView1, this);
        return logStr;
    }

    /**
     * Final, so every menu selection is logged on entry and exit, with the resource entry name and
     * the full resource name, around the OptionsItemSelected hook.
     */
    @Override
    final public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        String fullIdentifier = getResources().getResourceEntryName(id) + " (" + getResources().getResourceName(id) + ")";

        // Computed once, so the entry and exit log lines carry the same string.
        String logStr = logStr();
        Utils.LogI(TAG, ">> onOptionsItemSelected ", fullIdentifier, logStr);
        boolean result = OptionsItemSelected(item);
        Utils.LogI(TAG, "<< onOptionsItemSelected ", fullIdentifier, logStr);

        return result;
    }

    /**
     * Chosen on the first call and cached for the life of the instance. In debug mode the base
     * resources are wrapped in a ResourcesWrapper, otherwise they are used as they are. A later
     * change of debug mode does not affect an instance that already chose.
     */
    @Override
    public Resources getResources() {

        if (resourcesWrapper == null) {

            if (session.isInDebugModeQuick()) {

                Resources resources = super.getResources();

                resourcesWrapper = new ResourcesWrapper(resources
                        , null
                        , null
                        , null
                );

            } else {
                resourcesWrapper = super.getResources();
            }
        }

        return resourcesWrapper;
    }

    Resources resourcesWrapper = null;
}
