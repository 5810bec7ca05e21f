package global.ibuild.libraries.Camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

@SuppressWarnings ({"deprecation", "unused", "WeakerAccess"})
public abstract class LocationTrackingCamera extends IbuildAppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Camera mCamera;
    private CameraPreview mCameraPreview;
    GoogleApiClient mGoogleApiClient;

    ImageButton captureButton;
    Location mLastLocation;
    EditText notes;
    View inputView;
    Button submitBtn;
    Context context;
    File pictureFile;

    SweetAlertDialog sweetAlertDialog;

    // Dismisses the progress dialog, broadcasts the submit action and closes the camera
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // This touches the dialog's views, so TimesheetCamera posts this runnable to the UI
            // thread instead of running it on its Timer thread.
            sweetAlertDialog.dismissWithAnimation();
            Intent intent = Utils.Intent(submitAction());
            Utils.putIntentExtra(intent, ExtrasTag.value, "test");
            sendBroadcast(intent);
            finish();
        }
    };

    // The started activity is a new instance, so it does not see the context set here;
    // MilestoneCamera falls back to the application context when context is null.
    public void open (final Context ctx, Class<?> theClass) {
        context = ctx;
        Utils.startActivity(ctx, Utils.Intent(ctx, theClass));
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_tracking_camera);

        // Subclasses show this dialog from submit; MilestoneCamera replaces it with its own.
        sweetAlertDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.wait__submitting_evidence));

        // Create an instance of Camera
        mCamera = getCameraInstance();

        // Create our Preview view and set it as the content of our activity.
        mCameraPreview = new CameraPreview(this, mCamera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        notes = findViewById(R.id.notes);
        inputView = findViewById(R.id.input_view);
        preview.addView(mCameraPreview);

        submitBtn = findViewById(R.id.submit_button);
        submitBtn.setOnClickListener(new IbuildClickListener(this) {
           @Override
            protected void Click(View view){
               Utils.toast(LocationTrackingCamera.this,  R.string.uploading___);
               // pictureFile is only set once a picture has been taken, and this button is only
               // shown after the picture was written.
               submit(pictureFile, notes.getText().toString());
            }
        });

        // set up the capture button
        captureButton = (ImageButton) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(
            new IbuildClickListener(this, captureButton) {
                @Override
                public void Click (View v) {
                    try {
                        mCamera.takePicture(null, null, mPicture);
                    } catch (Exception e) {
                        // These two camera messages are ignored; any other failure is reported and
                        // the activity stays open.
                        if(e.getMessage().contains("takePicture failed") || e.getMessage().contains("is being used after") )
                            Utils.ignoreException(e);
                        else
                            ExceptionHandler.handleAndContinue(e, v);
                    }
                }
        });
        // The location client is connected early so that TimesheetCamera can read the last
        // location when submitting.
        setupLocation();
    }

    private void setupLocation () {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /** A safe way to get an instance of the Camera object. */
    private Camera getCameraInstance () {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e) {
            // The failure is reported, not thrown, so callers get null when no camera could be
            // opened.
            ExceptionHandler.except(e, this);// Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private Camera.PictureCallback mPicture = (data, camera) -> {

        // A new timestamped file is chosen for every capture. It is null when the directory cannot
        // be created, and then the picture is dropped and the controls stay unchanged.
        pictureFile = getOutputMediaFile();
        if (pictureFile == null || data == null){
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);

            fos.write(data);
            fos.close();

            // The notes and submit controls are shown, and capture is hidden, only after a
            // successful write, so each session submits a single picture.
            inputView.setVisibility(View.VISIBLE);
            submitBtn.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);

        } catch (FileNotFoundException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e));
        } catch (IOException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e));
        }
    };

    /** Create a File for saving an image */
    private static  File getOutputMediaFile () {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "iBuild");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.
        // Create the storage directory if it does not exist

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Utils.LogD("iBuild", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = Utils.utcSimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    // These callbacks do nothing; the location is read on demand by subclasses.
    @Override
    public void onConnected (Bundle bundle) { }

    @Override
    public void onConnectionFailed (ConnectionResult connectionResult) { }

    @Override
    public void onConnectionSuspended (int i) { }

    // This receives the saved picture and the notes text. Each subclass decides how to upload and
    // when to close.
    protected abstract void submit(File pictureFile, String notes);

    // noinspection WeakerAccess
    protected abstract String submitAction();

}
