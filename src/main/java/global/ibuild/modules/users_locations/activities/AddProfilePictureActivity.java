/*
 * Lets the user pick or photograph one image, preview it and optionally crop it to a square,
 * upload it, then save the returned URL as the user's avatar. onCreate launches either the camera
 * (when the starting intent has a "data" extra) or the Gallery picker, but only once the session
 * records storage permission; otherwise the permission callbacks launch the same flow later.
 * onActivityResult routes each result by request code into preview, crop and size checks. The
 * upload buttons read the first entry of the static mediaItemsList, which onResume fills from
 * getChannelsNamesFromPrefs. UploadFilesToServer posts the file, and on status 200 or 201
 * submitProfileData PUTs the returned URL to the user record and finishes with the image URI as
 * the result.
 */
package global.ibuild.modules.users_locations.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.PermissionResultCallback;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.cropimage.Crop;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.FilePath;
import global.ibuild.modules.support_modules.helpers.ImageConverter;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.ShrinkBitmapConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements PermissionResultCallback so that PermissionUtils, created in checkPermissions,
 * reports the storage request outcome to PermissionGranted, PartialPermissionGranted,
 * PermissionDenied or NeverAskAgain.
 */
public class AddProfilePictureActivity extends IbuildAppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {

    /**
     * Request code used by showImageFromCamera; its result branch loads tempFile into the preview.
     */
    private final static int CAMERA_CAPTURE_IMAGE_REQUEST = 110;
    private final static int PICK_PROFILEPIC_REQUEST = 4;
    private static final String TAG = AddProfilePictureActivity.class.getSimpleName();
    /**
     * Passed to the Gallery picker by showImageChooser and matched in onActivityResult.
     */
    private final int PICK_IMAGE_REQUEST = 1;
    private RelativeLayout previewLayout;
    private ProgressBar progressBar;
    private ImageButton btnAttachLayout, btnCrop;
    private ImageView imgPreview;
    /**
     * Latest picked, cropped or listed image URI. It is kept across recreation through the
     * saved-state bundle, read by beginCrop, and used by submitProfileData when there is no "data"
     * extra.
     */
    private Uri fileUri;
    private Bitmap selectedImage;
    /**
     * String form of selectedImage, used only for the 5120000-character size limit.
     */
    private String stringImage;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    private SessionManager session;
    /**
     * Because this list is static, it outlives each instance of the activity.
     * processIncomingMediaItems clears it before refilling it. submitProfilePicture also clears
     * it before adding the captured photo.
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
    /**
     * Has the same value, 4, as PICK_PROFILEPIC_REQUEST, so any result with code 4 takes the
     * document branch in onActivityResult.
     */
    private static final int PICK_FILE_REQUEST = 4;
    /**
     * Progress dialog shown during the upload and the profile update; onPause and onDestroy
     * dismiss it if it is showing.
     */
    private SweetAlertDialog pDialogSweet;
    /**
     * Destination file for the camera photo. When the intent has "data", it replaces fileUri as
     * the upload source and as the avatar value.
     */
    File tempFile = null;

    // Permissions
    private PermissionUtils permissionUtils;
    /**
     * Filled by checkPermissions. It is a field, so each call appends to it.
     */
    private ArrayList<String> permissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the crash tracker for this screen, with SplashActivity as the second argument.
        AppCrashTracker.init((AddProfilePictureActivity.this), SplashActivity.class);

        setContentView(R.layout.activity_addprofilepic);
        session = SessionManager.session();
        // The camera or picker opens here only when the session flag says storage access was
        // granted. Otherwise checkPermissions asks for it, and PermissionGranted later makes the
        // same camera-or-picker choice.
        if (session.isExternalStoragePermissionGranted()) {
            if (this.getIntent().hasExtra("data")) {
                showImageFromCamera();
            } else {
                showImageChooser();
            }
        } else {
            checkPermissions();
        }

        // Must be created in onCreate because onPause and onDestroy call isShowing on it
        // unconditionally.
        this.pDialogSweet = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        this.pDialogSweet.setCancelable(true);

        // The close and crop buttons stay hidden until previewMedia shows them.
        this.btnAttachLayout = (ImageButton) findViewById(R.id.btColse);
        this.btnAttachLayout.setVisibility(View.GONE);

        this.btnCrop = (ImageButton) findViewById(R.id.btCrop);
        this.btnCrop.setVisibility(View.GONE);
        // Crops the current fileUri into a square; the result comes back under Crop.REQUEST_CROP
        // and is handled by handleCrop.
        this.btnCrop.setOnClickListener(new IbuildClickListener(this, this.btnCrop) {
            @Override
            public void Click(View v) {
                beginCrop(fileUri);
            }
        });

        this.previewLayout = (RelativeLayout) findViewById(R.id.fileactions);
        this.progressBar = (ProgressBar) findViewById(R.id.spinenewpost_progressbar);
        this.imgPreview = (ImageView) findViewById(R.id.imgPreview_attach);

        this.imgPreview.setOnClickListener(new IbuildClickListener(this, this.imgPreview) {
            @Override
            public void Click(View v) {
            }
        });

        // btnAttach runs triggerImageUpload, btnAttachVideo uploads the first list entry directly,
        // and btnAttachdoc just closes the screen.
        final iBUILDButton btnAttach = (iBUILDButton) findViewById(R.id.button_update_attach);
        final iBUILDButton btnAttachVideo = (iBUILDButton) findViewById(R.id.button_event_attach);
        final iBUILDButton btnAttachdoc = (iBUILDButton) findViewById(R.id.button_opportunity_attach);

        btnAttach.setOnClickListener(new IbuildClickListener(this, btnAttach) {
            @Override
            public void Click(View v) {
                triggerImageUpload();
            }
        });

        btnAttachVideo.setOnClickListener(new IbuildClickListener(this, btnAttachVideo) {
            @Override
            public void Click(View v) {
                // Unlike triggerImageUpload, this ignores the "data" extra and shows nothing when
                // offline. The local avatar is still recorded before the connectivity check.
                boolean done = RssConnectionDetector.isConnectingToInternet(AddProfilePictureActivity.this); //check internet connection
                if (mediaItemsList.size() > 0) {
                    fileUri = Uri.parse(mediaItemsList.get(0).getName());
                    session.setLocalAvatarUri(fileUri.toString() + "[" + session.getUserId() + "]");
                    if (done) {
                        submitForm();
                    } else Utils.doNothing();
                } else {
                    Utils.toast(getBaseContext(),R.string.you_did_not_pick_an_image);
                }
            }
        });

        btnAttachdoc.setOnClickListener(new IbuildClickListener(this, btnAttachdoc) {
            @Override
            public void Click(View v) {
                finish();
            }
        });

        // Discards the current selection and hides every preview control.
        this.btnAttachLayout.setOnClickListener(new IbuildClickListener(this, this.btnAttachLayout) {
            @Override
            public void Click(View v) {
                // mediaItemsList is cleared too, so the upload buttons no longer send the
                // discarded item.
                mediaItemsList.clear();
                fileUri = null;
                imgPreview.setImageBitmap(null);
                btnAttachLayout.setVisibility(View.GONE);
                btnCrop.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * With a "data" extra the camera photo is uploaded without any connectivity check. Otherwise
     * at least one list entry and a connection are required, and the local avatar is recorded
     * before the upload result is known.
     */
    private void triggerImageUpload() {
        boolean done = RssConnectionDetector.isConnectingToInternet(this); //check internet connection
        if (this.getIntent().hasExtra("data")) {
            //we have the data..
            submitProfilePicture();
        } else if (mediaItemsList.size() > 0) {
            fileUri = Uri.parse(mediaItemsList.get(0).getName());
            session.setLocalAvatarUri(fileUri.toString() + "[" + session.getUserId() + "]");
            if (done) {
                submitForm();
            } else {
                Utils.toast(getBaseContext(),R.string.please_check_your_internet_connection);
            }

        } else {
            Utils.toast(getBaseContext(), R.string.you_did_not_pick_an_image);
        }
    }

    /**
     * Launches the system camera with a FileProvider URI for a new temp file, so the full-size
     * photo is written into tempFile. If no camera app resolves the intent, or the file cannot be
     * created, nothing is launched.
     */
    private void showImageFromCamera() {
        Intent intent = Utils.Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                tempFile = Utils.createTempFileForCameraCapturedImages(getApplicationContext());
            } catch (IOException e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
            }
            // Continue only if the File was successfully created
            if (tempFile != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws.
                Uri uri = FileProvider.getUriForFile(this,"global.ibuild.provider", tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST);
            }
        }
    }

    /**
     * Handling menu item select event
     */
    @Override
    public boolean OptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every other item is passed to the superclass.
        switch (item.getItemId()) {
            case (android.R.id.home):
                finish();
                return true;
            default:
                break;
        }
        return super.OptionsItemSelected(item);
    }

    /**
     * With an empty list it toasts and closes. Otherwise it starts one UploadFilesToServer per
     * entry, passing the index as the second argument, and each successful upload calls
     * submitProfileData. For example, two entries would update the avatar twice, although the
     * picker is limited to one selection.
     */
    private void submitForm() {
        if (mediaItemsList.size() < 1) {
            Utils.toast(getBaseContext(), R.string.pick_an_image_from_your_galley);
            finish();
        } else {
            this.pDialogSweet.setTitleText((getString(R.string.uploading_image___)));
            // The check keeps show from being called again when a second submit arrives while the
            // dialog is still up.
            if (!this.pDialogSweet.isShowing())
                this.pDialogSweet.show();
            for (int counter = 0; counter < mediaItemsList.size(); counter++) {
                // Uploading the file to server
                String imageUri = mediaItemsList.get(counter).getName();
                String imageUriID = String.valueOf(counter);
                new UploadFilesToServer().execute(imageUri, imageUriID);
            }
        }
    }

    /**
     * Requires tempFile to be set by a successful showImageFromCamera, since getAbsolutePath is
     * called on it. Replacing the list contents makes this photo the only entry the upload and
     * later button presses see.
     */
    private void submitProfilePicture() {
        A_Simple_Name_Model mediaItem = new A_Simple_Name_Model();
        mediaItem.setName(tempFile.getAbsolutePath());
        mediaItemsList.clear();
        mediaItemsList.add(mediaItem);
        String imageUri = mediaItemsList.get(0).getName();
        String imageUriID = String.valueOf(0);
        new UploadFilesToServer().execute(imageUri, imageUriID);
    }

    private void showImageChooser() {
        // Opens the in-app Gallery limited to one selection in mode 2. onResume picks up the
        // choice when the session's picking flag is set.
        Intent intent = Utils.Intent(this, Gallery.class);
        // Set the title
        Utils.putIntentExtra(intent, ExtrasTag.title, "Select Image");
        Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
        Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 1);
        Utils.startActivityForResult(this, intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Always reveals the close and crop buttons. Only the image case shows the preview with
     * selectedImage; the video and document cases hide it, and with all three flags false only the
     * buttons change.
     */
    private void previewMedia(boolean isImage, boolean isVideo, boolean isDoc) {
        this.btnAttachLayout.setVisibility(View.VISIBLE);
        this.btnCrop.setVisibility(View.VISIBLE);

        if (isImage) {
            // display image preview
            imgPreview.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
            imgPreview.setImageBitmap(this.selectedImage);
        } else if (isVideo) {
            // video preview
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        } else if (isDoc) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save file url in bundle
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores fileUri, for example after the system recreated the activity while another app
        // was in front.
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request-code checks below are separate if statements, except the 9162 and
        // Crop.REQUEST_CROP pair, which is an if/else-if chain.
        if (requestCode == PICK_FILE_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                else {
                    // The wake lock is acquired with a 600000 ms timeout, so it lapses on its own
                    // after ten minutes.
                    PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
                    wakeLock.acquire(600000L /*10 minutes*/);
                    // Get the Uri of the selected file
                    fileUri = data.getData();
                    // A null or empty path from FilePath.getPath means the document cannot be
                    // sent, and a different toast is shown.
                    String PATH_DATA = FilePath.getPath(this, fileUri);
                    Utils.LogI(TAG, "Selected Document Path:", PATH_DATA);
                    if (PATH_DATA == null || PATH_DATA.equals(""))
                        Utils.toast(this, R.string.cannot_upload_document_to_server);
                    else
                        Utils.toast(this, R.string.document_attached_confirm_name_below);

                }
            } else {
                Utils.toast(getApplicationContext(), R.string.failed_to_pick_document);
            }
        }

        // Shrinks the returned image via shrinkBitmap(1450, 1350) and converts it to a string. A
        // string longer than 5120000 characters is rejected with a toast and no preview; for
        // example, 6000000 characters blocks the preview, while 100000 shows it.
        if (requestCode == 9162) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        fileUri = data.getData();
                        ShrinkBitmapConverter shrinkBitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                        try {
                            selectedImage = shrinkBitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                        } catch (Exception e) {
                            // On failure selectedImage keeps its earlier value, so the conversion
                            // below runs on the previous bitmap, or on null if there was none.
                            Utils.toast(getBaseContext(),R.string.toast_image_not_found,"18",fileUri);
                        }
                        this.stringImage = ImageConverter.imageToStringConverter(this.selectedImage);
                        if (this.stringImage == null) {
                            Utils.doNothing();
                        } else {
                            if (this.stringImage.length() > 5120000) {
                                Utils.toast(getBaseContext(),R.string.image_is_too_large);
                            } else {
                                previewMedia(true, false, false);
                            }
                        }
                    }
                }
            } else {
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Crop results are handled entirely by handleCrop.
            this.handleCrop(resultCode, data);
        }

        // Shows whatever selectedImage already holds; cancelling or failing closes the screen.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // image successfully captured
                previewMedia(true, false, false);
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled
                finish();
            } else {
                finish();
                // failed to capture image
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }

        // The photo written to tempFile is shown through Picasso. previewMedia is not called here,
        // so the close and crop buttons stay hidden for camera photos.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // image successfully captured
                this.imgPreview.setVisibility(View.VISIBLE);
                this.previewLayout.setVisibility(View.VISIBLE);
                Utils.getPicasso(getApplicationContext())
                        .load(tempFile)
                        .into(imgPreview);
            } else {
                // failed to capture image
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }

        // Video results only switch previewMedia to the video case, which hides the preview;
        // cancelling or failing closes the screen.
        if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // video successfully recorded
                previewMedia(false, true, false);
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                finish();
                // failed to record video
                Utils.toast(getApplicationContext(), R.string.failed_to_record_video);
            }
        }

        // The bitmap from K.decodedBitmap(300, 300, 75) goes straight into the preview. Unlike the
        // crop paths, an oversize string only warns here and does not block anything.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        fileUri = data.getData();
                        try {
                            selectedImage = K.decodedBitmap(fileUri.toString(),
                                    300, 300, 75);
                            imgPreview.setImageBitmap(selectedImage);
                        } catch (Exception e) {
                            Utils.toast(getBaseContext(),R.string.toast_image_not_found,"13",fileUri);
                        }
                        this.stringImage = ImageConverter.imageToStringConverter(this.selectedImage);
                        if (this.stringImage != null && this.stringImage.length() > 5120000) {
                            Utils.toast(getBaseContext(),R.string.image_is_too_large);
                        }
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the picker closes the screen, because there is nothing else to show.
                finish();
            } else {
                // failed to pick image
                finish();
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }

        // Request code 2 with RESULT_OK resolves the returned URI to a file path and reports
        // whether it can be sent.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (requestCode == 2) {
                if (data != null) {
                    if (data.getData() != null) {
                        // Get the Uri of the selected file
                        fileUri = data.getData();
                        String PATH_DATA = FilePath.getPath(this, fileUri);
                        if (PATH_DATA == null || PATH_DATA.equals(""))
                            Utils.toast(this,R.string.cannot_upload_document_to_server);
                        else
                            Utils.toast(this,R.string.video_attached_confirm_name_below);

                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                // failed to pick video
                finish();
                Utils.toast(getApplicationContext(), R.string.failed_to_pick_video);
            }
        }
    }

    private void beginCrop(Uri source) {
        // Each crop writes to the same "cropped" file in the cache directory, replacing the
        // previous crop.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(this);
    }

    /**
     * On success it shows the crop, points fileUri at the cropped file, and applies the same
     * shrink and 5120000-character check as the 9162 branch. On Crop.RESULT_ERROR it shows the
     * error; any other result code does nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Utils.setImageURI(imgPreview, Crop.getOutput(result));
            if (result != null) {
                if (Crop.getOutput(result) != null) {
                    // Get the Uri of the cropped file
                    fileUri = Crop.getOutput(result);
                    ShrinkBitmapConverter shrinkBitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                    try {
                        selectedImage = shrinkBitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                    } catch (Exception e) {
                        Utils.toast(getBaseContext(),R.string.toast_image_not_found,"15",fileUri);
                    }

                    this.stringImage = ImageConverter.imageToStringConverter(this.selectedImage);
                    if (this.stringImage == null) {
                        Utils.doNothing();
                    } else {
                        if (this.stringImage.length() > 5120000) {
                            Utils.toast(getBaseContext(),R.string.image_is_too_large);
                        } else {
                            previewMedia(true, false, false);
                        }
                    }

                }
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Utils.toastException(this, Crop.getError(result));
        }
    }

    /**
     * Called from the network error callback of submitProfileData; it hides both the progress bar
     * and the dialog.
     */
    private void hideDialog() {
        this.progressBar.setVisibility(View.GONE);
        if (this.pDialogSweet != null && this.pDialogSweet.isShowing())
            this.pDialogSweet.dismiss();
    }

    /**
     * Method to save the uploaded avatar to the user's profile
     */
    private void submitProfileData(final String Avatar) {
        // Sends {"avatar": Avatar} with PUT to USERS_LISTS() + "/" + user id, for example ".../42"
        // for user 42, using the headers from AppConfig.getHeadersForJsonUSER.
        this.pDialogSweet.setTitleText((getString(R.string.uploading_profile_picture___)));
        this.pDialogSweet.show();
        // Tag used to cancel the request
        String cancel_req_tag = "re_login_social";

        Map<String, String> params = new HashMap<String, String>();
        params.put("avatar", Avatar);

        // Posting params to the user's url
        String FORWARD_SLASH = "/";
        String SOCIAL_REGISTRATION_URL = AppConfig.USERS_LISTS() + FORWARD_SLASH + session.getUserId();

        IbuildJsonObjectRequest postReq = new IbuildJsonObjectRequest(Request.Method.PUT, SOCIAL_REGISTRATION_URL, new JSONObject(params), response -> {
            pDialogSweet.dismiss();
            String jsonResponse;
            jsonResponse = response.toString();
            Utils.LogI(TAG, "REGISTRATION Response: ", response);
            try {
                // Parsing json object response
                // response will be a json object
                JSONObject jObj = new JSONObject(jsonResponse);
                // The "error" field is read as a string and converted to an int; a non-numeric
                // value throws and ends in the catch block's toast.
                int error = Integer.valueOf(jObj.getString("error"));

                // Check for error node in json
                if (error == 0) {
                    JSONObject data = Utils.getJSONObject(jObj, "data");
                    // The camera path uses tempFile's path, otherwise fileUri. The stored value
                    // becomes the activity result under ExtrasTag.imageUri.
                    session.getUser().setAvatar_url(getIntent().hasExtra("data") ? tempFile.getAbsolutePath() : fileUri.toString());
                    Utils.toast(getBaseContext(), R.string.updated_profile_picture);
                    // Because + binds tighter than ?:, the "[userId]" suffix is appended only in
                    // the fileUri branch, so the camera path stores the bare file path.
                    session.setLocalAvatarUri(getIntent().hasExtra("data") ? tempFile.getAbsolutePath() : fileUri.toString() + "[" + session.getUserId() + "]");
                    Intent intent = Utils.Intent();
                    Utils.putIntentExtra(intent, ExtrasTag.imageUri, getIntent().hasExtra("data") ? tempFile.getAbsolutePath() : fileUri.toString());
                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    // Server reported an error. Get the error message
                    String errorMsg = jObj.getString("message");
                    Utils.toast(getBaseContext(), errorMsg);
                }

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
                // JSON error
                Utils.toast(getBaseContext(), e.toString());
            }

        }, error -> {
            // Network failures only hide the dialog and log; the user sees no message.
            hideDialog();
            Utils.LogD(TAG, "Error: " + error.getMessage());
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, AddProfilePictureActivity.this);
            }

        };

        // Adding request to request queue
        postReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));


        AppController.getInstance().addToRequestQueue(postReq, cancel_req_tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dismissing dialog if already showing to prevent window leak
        if (this.pDialogSweet.isShowing())
            this.pDialogSweet.dismiss();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // dismissing dialog if already showing to prevent window leak
        if (this.pDialogSweet.isShowing())
            this.pDialogSweet.dismiss();
    }

    /**
     * Uploading the file to server
     */
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // showing the progress bar
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Only params[0] is read; the index passed by submitForm is not used. The response string
         * is returned for onPostExecute to parse.
         */
        @Override
        protected String doInBackground(String... params) {
            String videoFile = params[0];
            // Every upload goes to the avatar image category under the session's environment URL.
            String uploadUrl = session.getEnvironmentUrl() + "fileuploads/?type=image&category=avatar";
            return Utils.uploadVideo(session, uploadUrl, true, videoFile);

        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. A null or non-JSON result throws and goes to ExceptionHandler
            // with no toast.
            progressBar.setVisibility(View.INVISIBLE);
            try {
                JSONObject obj = new JSONObject(result);
                String msg = obj.getString("message");
                // On 200 or 201 the first element of the "data" array is taken as the stored file
                // URL. For example, {"data":["a.jpg"]} passes "a.jpg" to submitProfileData.
                if (Utils.getStatusCode(obj) == 200 || Utils.getStatusCode(obj) == 201) {
                    String url = obj.getJSONArray("data").getString(0);
                    submitProfileData(url);
                    Utils.toast(getBaseContext(), R.string.uploaded_image);
                } else {
                    Utils.toast(getBaseContext(), msg);
                }

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Requests the storage permissions needed to pick and upload images
     */
    private void checkPermissions() {
        // Called only from onCreate. Each true check adds one entry, so the list holds WRITE then
        // READ storage, and request code 1 links the outcome to PermissionGranted and
        // PermissionDenied.
        permissionUtils = new PermissionUtils(this);
        if (!session.isExternalStoragePermissionGranted()) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!session.isExternalStoragePermissionGranted()) permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!session.isExternalStoragePermissionGranted())
            permissionUtils.check_permission(permissions,
                    "Kindly allow the app to access your local storage to improve your experience.", 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to PermissionUtils, which calls back one of the
        // PermissionResultCallback methods below.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionGranted(int request_code) {
        Utils.LogI("PERMISSION", "GRANTED");
        // For request 1 it records the grant and starts the same camera-or-picker flow that
        // onCreate would have started.
        if (request_code == 1) {
            session.setIsExternalStoragePermissionGranted(true);
            if (this.getIntent().hasExtra("data")) {
                showImageFromCamera();
            } else {
               showImageChooser();
            }
        } else Utils.doNothing();
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        // A partial grant only logs, so neither the camera nor the picker is opened.
        Utils.LogI("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void PermissionDenied(int request_code) {
        Utils.LogI("PERMISSION", "DENIED");
        // Storing false means the next onCreate asks for storage access again.
        if (request_code == 1) {
            session.setIsExternalStoragePermissionGranted(false);
        } else Utils.doNothing();
    }

    @Override
    public void NeverAskAgain(int request_code) {
        Utils.LogI("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning from picking, the media list is rebuilt; on any other resume the
        // "SelectedCategoriesNames" preferences are cleared.
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            clearSharedPreferencesForMedias();
        }
    }

    // Get multiple media which user submitted
    private void processIncomingMediaItems() {
        // Resetting the flag first means a later resume without new picking clears preferences
        // instead of reloading stale names.
        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();
        String[] channelsFromPics = getChannelsNamesFromPrefs();
        if (mediaItemsList.size() == 0)
            new A_Simple_Name_Model().setName("initialicon");

        // Add the selected media to the media list
        for (String subMarketName : channelsFromPics) {
            A_Simple_Name_Model mediaItem = new A_Simple_Name_Model();
            mediaItem.setName(subMarketName);
            mediaItemsList.add(mediaItem);
        }

        String chosenMediaUri;
        if (mediaItemsList.size() > 0){
            chosenMediaUri = mediaItemsList.get(0).getName();
            Uri.parse(chosenMediaUri);
        }
        else {
            // An empty name array leaves the list empty, and the user is told no image was picked.
            Utils.toast(getBaseContext(),R.string.you_did_not_pick_an_image);
        }
    }

    private void clearSharedPreferencesForMedias() {
        // Removes every key in the "SelectedCategoriesNames" preferences file, not just media
        // entries.
        SharedPreferences preferences = getSharedPreferences(
                "SelectedCategoriesNames", 0); // 0 - for private mode
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
