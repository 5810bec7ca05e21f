/*
 * Lets a user capture or pick one image, preview it and optionally crop it square, then set it as
 * the logged-in business's featured image. The image goes out in three chained network steps. An
 * UploadFilesToServer task posts the file to the upload endpoint, and on success it passes the
 * returned storage path to submitProfileData. That method sends a PUT to the business record,
 * whose success triggers getBusinessesList, and processDefaultDataItems turns that response into
 * the activity result before finishing. The static mediaItemsList, fileUri and tempFile carry the
 * current selection between picker callbacks, onResume and the button handlers, and storage
 * permission must be granted before either picker opens.
 */
package global.ibuild.modules.users_locations.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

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
import global.ibuild.modules.projects_module.models.Contractor_Model;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddBusinessProfilePictureActivity extends IbuildAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback  {

    // LogCat tag
    private static final String TAG = AddBusinessProfilePictureActivity.class.getSimpleName();
    /**
     * Request codes matched in onActivityResult; every handled code must differ from the others
     * because each block there tests requestCode on its own.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    private static final int PICK_FILE_REQUEST = 4;
    /**
     * Type selectors for getOutputMediaFile, not request codes: 1, 2 and 3 choose the image, video
     * and document file names.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    private static final int FILE_TYPE_DOCUMENT = 3;
    private ProgressBar progressBar;
    /**
     * Request code for the Gallery picker launched by showImageChooser.
     */
    private final int PICK_IMAGE_REQUEST = 1;
    private Uri selectedAvatar;
    /**
     * The image currently chosen: replaced by each pick, by a crop result and by the save buttons,
     * cleared by the close button, and read by the crop button and by the success handler of
     * submitProfileData.
     */
    private Uri fileUri; // file url to store image/video
    /**
     * Static, so entries survive activity recreation and are shared by every instance; onCreate
     * clears it only on a fresh start. The buttons read the picked image from index 1, so at least
     * two entries must exist before anything is uploaded.
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
    private ImageButton btnAttachLayout;
    private RelativeLayout previewLayout;
    private ImageView imgPreview;
    private ImageButton btnCrop;
    private SweetAlertDialog pDialogSweet;
    /**
     * Last decoded bitmap; a failed decode leaves the previous value here, and that old bitmap is
     * then re-encoded for the size check.
     */
    private Bitmap selectedImage;
    /**
     * Encoded form of selectedImage, used only to measure its length against the
     * 5,120,000-character limit.
     */
    private String stringImage;
    private SessionManager session;
    private final static int PICK_BUSINESS_PROFILEPIC_REQUEST = 55554;
    /**
     * Request code used by showImageFromCamera; it differs from CAMERA_CAPTURE_IMAGE_REQUEST_CODE
     * (100), which has its own branch in onActivityResult.
     */
    private final static int CAMERA_CAPTURE_IMAGE_REQUEST = 110;
    /**
     * Camera output file created by showImageFromCamera; it stays null when the camera path was
     * not taken or the file could not be created, and setImagesManually then throws, which the
     * save button catches and logs.
     */
    File tempFile = null;

    // Permission run time
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Created only in checkPermissions, so that method must run before any permission result is
     * forwarded to it.
     */
    private PermissionUtils permissionUtils;


    /**
     * Sets up the toolbar, then launches the camera or gallery at once; the picker's result can
     * only arrive after onCreate returns, so the views wired below are ready by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCrashTracker.init(this, SplashActivity.class);
        setContentView(R.layout.activity_addprofilepic);

        // Assign Toolbar
        Toolbar toolbar = findViewById(R.id.show_image_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.share_image));
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.add_profile_pic));
            }
        }

        session = SessionManager.session();
        // A fresh launch drops any selection left in the static list; after recreation the list is
        // kept together with the restored fileUri.
        if (savedInstanceState == null) {
            mediaItemsList.clear();
        }

        // Open the camera when the caller asked for it, otherwise the gallery picker
        if (session.isExternalStoragePermissionGranted()) {
            if (getIntent().hasExtra("data")) {
                showImageFromCamera();
            } else {
                showImageChooser();
            }
        } else {
            checkPermissions();
        }
        // Progress dialog shown by submitProfileData while the PUT runs and hidden again by
        // processDefaultDataItems.
        pDialogSweet = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialogSweet.setCancelable(true);

        btnAttachLayout = findViewById(R.id.btColse);
        // Close and crop buttons stay hidden until previewMedia shows them for an accepted image.
        btnAttachLayout.setVisibility(View.GONE);
        btnCrop = findViewById(R.id.btCrop);
        btnCrop.setVisibility(View.GONE);
        btnCrop.setOnClickListener(new IbuildClickListener(this, btnCrop) {
            @Override
            public void Click(View v) {
                // Crops whatever fileUri holds at the moment of the tap; the result returns under
                // Crop.REQUEST_CROP and goes to handleCrop.
                beginCrop(fileUri);
            }
        });
        previewLayout = findViewById(R.id.fileactions);
        progressBar = findViewById(R.id.spinenewpost_progressbar);

        imgPreview = findViewById(R.id.imgPreview_attach);
        imgPreview.setOnClickListener(new IbuildClickListener(this, imgPreview) {
            @Override
            public void Click(View v) {

            }
        });

        iBUILDButton button_save_attach = findViewById(R.id.button_update_attach);
        iBUILDButton button_preview_attach = findViewById(R.id.button_event_attach);
        iBUILDButton button_share_attach = findViewById(R.id.button_opportunity_attach);
        // Save: with a picked entry at index 1 that entry becomes fileUri and the stored local
        // business avatar; otherwise setImagesManually adds the camera file twice so submitForm
        // finds two entries. Upload starts only with a connection, and offline the tap does
        // nothing further.
        button_save_attach.setOnClickListener(new IbuildClickListener(this, button_save_attach) {
            @Override
            public void Click(View v) {
                boolean isConnected = RssConnectionDetector.isConnectingToInternet(AddBusinessProfilePictureActivity.this);
                Utils.LogE(TAG, "Media list: " + mediaItemsList.size());
                // Example: after one gallery pick processIncomingMediaItems leaves the placeholder
                // plus the pick, size 2, so index 1 is the picked image.
                if (mediaItemsList.size() >= 2) {
                    fileUri = Uri.parse(mediaItemsList.get(1).getName());
                    session.setLocalBusinessAvatarUri(fileUri.toString());
                } else {
                    try {
                        setImagesManually();
                    } catch (Exception e) {
                        Utils.LogE(TAG, "Error settings images manually: " + e.getLocalizedMessage());
                    }
                }
                if (isConnected) {
                    submitForm();
                } else {
                    Utils.doNothing();
                }
            }
        });

        // Unlike save, this stores the URI with the user id appended in brackets, so for user id
        // 42 the stored value ends in [42]. It does nothing at all when fewer than two entries
        // exist.
        button_preview_attach.setOnClickListener(new IbuildClickListener(this, button_preview_attach) {
            @Override
            public void Click(View v) {
                boolean isConnected = RssConnectionDetector.isConnectingToInternet(AddBusinessProfilePictureActivity.this);

                if (mediaItemsList.size() >= 2) {
                    fileUri = Uri.parse(mediaItemsList.get(1).getName());
                    session.setLocalBusinessAvatarUri(fileUri.toString() + "[" + session.getUserId() + "]");
                    if (isConnected) {
                        submitForm();
                    } else {
                        Utils.doNothing();
                    }
                }
            }
        });

        // Closes without uploading or setting a result.
        button_share_attach.setOnClickListener(new IbuildClickListener(this, button_share_attach) {
            @Override
            public void Click(View v) {
                finish();
            }
        });


        btnAttachLayout.setOnClickListener(new IbuildClickListener(this, btnAttachLayout) {
            @Override
            public void Click(View v) {
                // mediaItemsList is cleared with the preview, so a later save no longer sends the
                // discarded pick.
                mediaItemsList.clear();
                fileUri = null;
                imgPreview.setImageBitmap(null);
                btnAttachLayout.setVisibility(View.GONE);
                btnCrop.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean OptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only finishes; no result is set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.OptionsItemSelected(item);
    }

    private void showImageFromCamera() {
        // When no app can handle image capture, resolveActivity returns null and nothing is
        // launched.
        Intent captureImageIntent = Utils.Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureImageIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // The file is created before launching so the camera has a target; on IOException
                // the handler logs and tempFile stays null, which skips the launch below.
                tempFile = Utils.createTempFileForCameraCapturedImages(getApplicationContext());
            } catch (IOException ex) {
                // Error occurred while creating the File
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext());
            }
            // Continue only if the File was successfully created
            if (tempFile != null) {
                // The camera gets a content URI from the app's FileProvider rather than a raw
                // path; the authority string must match the provider registered for the app.
                Uri imageUri = FileProvider.getUriForFile(this, "global.ibuild.provider", tempFile);
                // With EXTRA_OUTPUT the camera writes the full image into tempFile, and the result
                // returns under CAMERA_CAPTURE_IMAGE_REQUEST.
                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(captureImageIntent, CAMERA_CAPTURE_IMAGE_REQUEST);
            }
        }
    }

    /**
     * Appends the camera file, then uploads only entry 0, which is that camera file only when the
     * list was empty beforehand.
     */
    private void submitProfilePicture() {
        A_Simple_Name_Model model = new A_Simple_Name_Model();
        model.setName(tempFile.getAbsolutePath());
        mediaItemsList.add(model);
        String file_path = mediaItemsList.get(0).getName();
        // The second element is the entry index; doInBackground reads only the path.
        String[] params = {file_path, String.valueOf(0)};
        new UploadFilesToServer().execute(params);
    }

    private void submitForm() {
        // Fewer than two entries means nothing was picked: the user is told to pick from the
        // gallery and the activity closes.
        if (mediaItemsList.size() < 2) {
            Utils.toast(getBaseContext(), R.string.pick_an_image_from_your_galley);
            finish();
        } else {
            // Every entry, index 0 included, gets its own AsyncTask upload, and each that succeeds
            // issues its own PUT in submitProfileData, so three entries can lead to three PUTs.
            for (int i = 0; i < mediaItemsList.size(); i++) {
                String file_path = mediaItemsList.get(i).getName();
                String[] params = {file_path, String.valueOf(i)};
                new UploadFilesToServer().execute(params);
            }

        }
    }

    /**
     * Asks the content resolver for the DATA column of the URI and returns the first row's value,
     * or null when the query yields no cursor; the finally block closes the cursor on every path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void showImageChooser() {
        // Opens the app's Gallery picker titled Select Image, with mode 2 and at most one
        // selection; the result arrives under PICK_IMAGE_REQUEST.
        Intent pickIntent = Utils.Intent(AddBusinessProfilePictureActivity.this, Gallery.class);
        // Set the title
        Utils.putIntentExtra(pickIntent, ExtrasTag.title, "Select Image");
        // Selection mode
        Utils.putIntentExtra(pickIntent, ExtrasTag.mode, 2);
        // Maxi. Number of selection
        Utils.putIntentExtra(pickIntent, ExtrasTag.maxSelection, 1);
        Utils.startActivityForResult(this, pickIntent, PICK_IMAGE_REQUEST);
    }

    /**
     * Creating file uri to store image/video
     */
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * returning image / video
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MealTime");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // A failed mkdirs returns null, which getOutputMediaFileUri passes straight into
            // Uri.fromFile.
            if (!mediaStorageDir.mkdirs()) {
                Utils.LogD(TAG, "Failed to create MealTime directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = Utils.utcSimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names use a UTC timestamp to the second, so two requests of the same type within one
        // second get the same file name.
        File mediaFile;
        // Type 1 gives IMG_ plus the stamp with .jpg, 2 gives VIS_ with .mp4, 3 gives DOC_ with
        // .pdf, and any other value returns null.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VIS_" + timeStamp + ".mp4");
        } else if (type == FILE_TYPE_DOCUMENT) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "DOC_" + timeStamp + ".pdf");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Display image from a path to ImageView
     */
    private void previewMedia(boolean isImage, boolean isVideo, boolean isDocument) {
        // Close and crop buttons appear for every media kind, but only the image branch shows a
        // preview, drawn from selectedImage, so callers must set that bitmap first.
        btnAttachLayout.setVisibility(View.VISIBLE);
        btnCrop.setVisibility(View.VISIBLE);
        if (isImage) {
            imgPreview.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
            Utils.setImageBitmap(imgPreview, selectedImage);
        } else if (isVideo) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);

        } else if (isDocument) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Saving stored image path to saved instances
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only fileUri is saved; tempFile is not, so after recreation the camera file reference is
        // lost while the static list persists.
        super.onSaveInstanceState(outState);
        // save file url in bundle as it will be null on screen orientation changes
        outState.putParcelable("file_uri", fileUri);
    }

    /**
     * Restoring image path from saved instances
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri");
        // Both fields come from the same saved key, so selectedAvatar equals fileUri after a
        // restore.
        selectedAvatar = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code is tested in its own if block, so a result runs only the block for its
        // code; the business-picture check is paired with the crop check through else-if.
        String filePath = "";
        if (requestCode == PICK_FILE_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                // A screen-bright wake lock with a 600,000 ms timeout is taken for a document
                // pick; nothing here releases it, so the timeout ends it.
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        TAG).acquire(600000L /*10 minutes*/);
                // the selected document
                selectedAvatar = data.getData();

                fileUri = data.getData();

                // FilePath turns the URI into a local path; null or empty means it could not, and
                // the user is told the document cannot be uploaded.
                filePath = FilePath.getPath(this, selectedAvatar);
                Utils.LogI(TAG, "Selected Document Path:", filePath);

                if (filePath != null && !filePath.equals("")) {
                    Utils.toast(this, R.string.document_attached_confirm_name_below);
                } else {
                    Utils.toast(this, R.string.cannot_upload_document_to_server);
                }
            } else {
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_pick_document);
            }
        }
        if (requestCode == PICK_BUSINESS_PROFILEPIC_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A missing intent or URI ends handling silently and keeps the previous selection.
                if (data == null || data.getData() == null) {
                    return;
                }
                //Fetch file
                fileUri = data.getData();
                selectedAvatar = data.getData();
                // The image is scaled with the bounds 1450 and 1350; on failure selectedImage
                // keeps its old value and a not-found toast shows the URI.
                ShrinkBitmapConverter shrinkAudioConverter = new ShrinkBitmapConverter(getBaseContext());
                try {
                    selectedImage = shrinkAudioConverter.shrinkBitmap(
                            fileUri, 1450, 1350);
                } catch (Exception e) {
                    Utils.toast(getBaseContext(), R.string.toast_image_not_found, "7", fileUri);
                }
                // A null encoding does nothing; an encoding longer than 5,120,000 characters, such
                // as one of 6,000,000, shows the too-large toast and no preview; anything shorter
                // is previewed.
                stringImage = ImageConverter.imageToStringConverter(selectedImage);
                if (stringImage != null) {
                    String newBitString = stringImage;
                    if (newBitString.length() > 5120000) {
                        Utils.toast(getBaseContext(), R.string.image_is_too_large);
                    } else {
                        previewMedia(true, false, false);
                    }
                } else {
                    Utils.doNothing();
                }
            } else {
                // user refused to capture image
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // crop result
            handleCrop(resultCode, data);
        }

        // Camera result: the capture is shown by loading tempFile through Picasso, but the list is
        // not filled here, so a later save falls back to setImagesManually when fewer than two
        // entries exist.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // successfully captured the image
                // display it in image on screen
                imgPreview.setVisibility(View.VISIBLE);
                previewLayout.setVisibility(View.VISIBLE);
                Utils.LogE(TAG, "Path: " + tempFile.getPath());
                Utils.LogE(TAG, "Abs Path: " + tempFile.getAbsolutePath());
                Utils.getPicasso(getApplicationContext()).load(tempFile).into(imgPreview);
            } else {
                // failed to capture image
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_capture_image);
            }
        }

        // This capture branch only previews selectedImage; a cancel or a failure closes the
        // activity.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // image successfully captured
                previewMedia(true, false, false);
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled capturing
                finish();
            } else {
                // failed to capture image
                finish();
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_capture_image);
            }
        }
        if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // video successfully recorded
                previewMedia(false, true, false);
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled recording
                finish();
            } else {
                // failed to record video
                finish();
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_record_video);
            }
        }

        // Gallery result: the picked URI becomes fileUri and is decoded into the preview; a cancel
        // closes the activity, and a failure also shows a toast.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data == null || data.getData() == null) {
                    return;
                }
                //Fetch file
                fileUri = data.getData();
                ShrinkBitmapConverter shrinkAudioConverter = new ShrinkBitmapConverter(getBaseContext());
                try {
                    // A throw here leaves selectedImage and the preview unchanged and shows a
                    // not-found toast.
                    selectedImage = K.decodedBitmap(fileUri.toString(),300,300,75);
                    imgPreview.setImageBitmap(selectedImage);
                } catch (Exception e) {
                    Utils.toast(getBaseContext(), R.string.toast_image_not_found, "10", fileUri);
                }
                // Only a size warning follows; unlike the crop and business-picture paths,
                // previewMedia is not called, so the close and crop buttons keep their current
                // visibility.
                stringImage = ImageConverter.imageToStringConverter(selectedImage);
                String newBitString = stringImage;
                if (newBitString.length() > 5120000) {
                    Utils.toast(getBaseContext(), R.string.image_is_too_large);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled image picking
                finish();
            } else {
                // failed to pick image
                finish();
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_capture_image);
            }
        }

        // A successful result with request code 2 records the URI and tells the user whether it
        // resolves to a local path.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (requestCode == 2) {
                if (data == null || data.getData() == null) {
                    return;
                }
                fileUri = data.getData();
                filePath = FilePath.getPath(this, fileUri);

                if (filePath != null && !filePath.equals("")) {
                    Utils.toast(this, R.string.video_attached_confirm_name_below);
                } else {
                    Utils.toast(this, R.string.cannot_upload_document_to_server);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled picking
                finish();
            } else {
                // failed to pick video
                finish();
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_pick_video);
            }
        }
    }

    private void beginCrop(Uri source) {
        // Output always goes to the same cache file named cropped, so each crop overwrites the
        // previous one; asSquare fixes the aspect at 1:1.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, outputUri).asSquare().start(this);
    }

    /**
     * On success the preview first shows the cropped output; if the result carries an output URI,
     * it becomes fileUri and is rescaled, size-checked and previewed as in the business-picture
     * pick. Crop.RESULT_ERROR shows the crop error, and any other code is ignored.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Utils.setImageURI(imgPreview, Crop.getOutput(result));
            if (result != null) {
                if (Crop.getOutput(result) != null) {
                    fileUri = Crop.getOutput(result);
                    ShrinkBitmapConverter shrinkAudioConverter = new ShrinkBitmapConverter(getBaseContext());
                    try {
                        selectedImage = shrinkAudioConverter.shrinkBitmap(
                                fileUri, 1450, 1350);
                    } catch (Exception e) {
                        Utils.toast(getBaseContext(), R.string.toast_image_not_found, "12", fileUri);
                    }
                    stringImage = ImageConverter.imageToStringConverter(selectedImage);
                    if (stringImage != null) {
                        String newBitString = stringImage;
                        if (newBitString.length() > 5120000) {
                            Utils.toast(getBaseContext(), R.string.image_is_too_large);
                        } else {
                            previewMedia(true, false, false);
                        }
                    } else {
                        Utils.doNothing();
                    }
                }
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // crop error
            Utils.toastException(this, Crop.getError(result));
        }
    }

    /**
     * Hides only the inline progress bar; pDialogSweet stays as it is.
     */
    private void hideDialog() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sends the uploaded storage path as featured_image in a PUT to the logged-in business's
     * record; the JSON body is built from a one-entry map.
     */
    private void submitProfileData(final String Avatar) {
        pDialogSweet.setTitleText(getString(R.string.uploading_business_profile_picture___));
        Utils.showDialog(pDialogSweet);
        Map<String, String> params = new HashMap<>();
        params.put("featured_image", Avatar);
        String endPoint = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId();

        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.PUT,
                endPoint,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String responseString = response.toString();
                        Utils.LogI(TAG, "REGISTRATION Response: ", response);
                        JSONObject jObj = null;
                        try {
                            jObj = new JSONObject(responseString);
                            // Check for error node in json
                            int statusCode = Integer.valueOf(jObj.getString("error"));
                            // The error field, parsed as an integer, decides the outcome: 0 is
                            // success, and any other value shows the server's message. A missing
                            // or non-numeric field throws into the catch, which reports it and
                            // toasts the exception text.
                            if (statusCode == 0) {
                                Utils.toast(getBaseContext(),R.string.successfully_updated_image);
                                // The local avatar records the camera file's path when the
                                // activity was started for the camera, otherwise fileUri with the
                                // user id in brackets; then the business record is fetched again
                                // for its final image URL.
                                session.setLocalAvatarUri(getIntent().hasExtra("data") ? tempFile.getAbsolutePath() : fileUri.toString() + "[" + session.getUserId() + "]");
                                String businessEndPoint = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId();
                                getBusinessesList(businessEndPoint);
                            } else {
                                Utils.toast(getBaseContext(), jObj.getString("message"));
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, Avatar, params, endPoint, response, responseString, jObj);
                            Utils.toast(getBaseContext(), e.toString());
                        }
                    }
                }, error ->
        {
            // On a network error only the progress bar is hidden and the message logged; the
            // progress dialog is left showing.
            hideDialog();
            Utils.LogD(TAG, "Error: " + error.getMessage());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, AddBusinessProfilePictureActivity.this);
            }
        };
        // Initial timeout of 0 ms with Volley's default retry count and backoff multiplier; the
        // follow-up GET uses the same policy.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
    }

    /**
     * One upload per execution: onPreExecute shows the progress bar, doInBackground posts the
     * file, and onPostExecute hands the returned storage path to submitProfileData.
     */
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String filePath = params[0];
            // The upload URL is the session's environment base plus fileuploads, with image as the
            // type and avatar as the category query values.
            String urlText = session.getEnvironmentUrl() + "fileuploads/?type=image&category=avatar";
            return Utils.uploadVideo(session, urlText, true, filePath);
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result skips parsing and only hides the progress bar.
            if (result != null) {
                String message = null;
                JSONObject finalResult = null;
                try {
                    finalResult = new JSONObject(result);
                    message = finalResult.getString("message");
                    int statusCode = Utils.getStatusCode(finalResult);
                    // Status 200 or 201 counts as success, and the first element of the data array
                    // is taken as the stored path; for a data array holding x/y.jpg, x/y.jpg goes
                    // to submitProfileData.
                    if (statusCode == 200 || statusCode == 201) {
                        JSONArray data = finalResult.getJSONArray("data");
                        String data_storage_path = data.getString(0);

                        submitProfileData(data_storage_path);
                        Utils.toast(getBaseContext(), R.string.uploaded_image);
                    } else {
                        Utils.toast(getBaseContext(), message);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,result,finalResult,message);
                }
            }
            // Every finishing task hides the one shared progress bar, so with several uploads it
            // disappears when the first one ends.
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * Looks up the text after the last dot in MimeTypeMap: photo.JPG gives jpg, then image/jpeg.
     * With no dot the extension is empty and the lookup gives null; the null check always passes
     * because the helper returns an empty string, never null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private static String getFileExtensionFromUrl(String url) {
        // The last dot anywhere in the string counts, so a dot in a folder name is used when the
        // file name has none: a.b/file gives b/file.
        int dotPos = url.lastIndexOf('.');

        if (0 <= dotPos) {
            return url.substring(dotPos + 1).toLowerCase();
        }

        return "";
    }

    private void checkPermissions() {
        // Set the activity
        permissionUtils = new PermissionUtils(this);

        // Assign external storage permission tags
        if (!session.isExternalStoragePermissionGranted()) {
            // Write and read storage permissions are requested together under request code 1, the
            // code PermissionGranted and PermissionDenied match.
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // show permission dialog if storage permission is not yet granted
        if (!session.isExternalStoragePermissionGranted()) {
            permissionUtils.check_permission(permissions, "Kindly allow the app to access your local storage to improve your experience.", 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissionUtils must already exist from checkPermissions when a result arrives here.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionGranted(int request_code) {
        Utils.LogI("PERMISSION", "GRANTED");
        switch (request_code) {
            case 1:
                // Records the grant so later launches skip the request, then opens the same camera
                // or gallery choice onCreate would have made.
                session.setIsExternalStoragePermissionGranted(true);
                if (getIntent().hasExtra("data")) {
                    showImageFromCamera();
                } else {
                    showImageChooser();
                }
                break;
            default:
                Utils.doNothing();
                break;
        }
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        // Partial grants only log, so no picker opens and the screen stays empty until the user
        // leaves.
        Utils.LogI("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void PermissionDenied(int request_code) {
        Utils.LogI("PERMISSION", "DENIED");
        switch (request_code) {
            case 1:
                // Stored as not granted, so the next onCreate asks again.
                session.setIsExternalStoragePermissionGranted(false);
                break;
            default:
                Utils.doNothing();
                break;
        }
    }

    @Override
    public void NeverAskAgain(int request_code) {
        Utils.LogI("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty menu.
        return true;
    }

    /**
     * Fetches the business record after a successful PUT and hands it to processDefaultDataItems;
     * the -1 is only passed through to error reporting.
     */
    private void getBusinessesList(final String endPoint) {
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET,
                endPoint,
                false, null,
                false, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogI(TAG, "Response: ", response);

                        // process data and update UI
                        try {

                            processDefaultDataItems(response, -1);

                        } catch (Exception e) {
                           ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,endPoint,response);
                        }
                    }
                }, error ->
        {
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, AddBusinessProfilePictureActivity.this);

            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void processDefaultDataItems(JSONObject rawdata, final int loadType) {
        // The upload dialog is closed before parsing, so it disappears even when parsing then
        // fails.
        pDialogSweet.hide();
        Utils.hideDialog(pDialogSweet);

        JSONObject data = null;
        try {
            data = rawdata.getJSONObject("data");
            try {
                Contractor_Model contractor_model = new Contractor_Model();
                // All five fields are required; any missing key throws into the inner catch, which
                // reports it, and the activity stays open.
                contractor_model.setContractorId(global.ibuild.modules.shared_files.Utils.getBusinessID(data, "id"));
                contractor_model.setContractorName(data.getString("name"));
                contractor_model.setContractorMobile(data.getString("phone_no"));
                contractor_model.setContractorAvatar(data.getString("featured_image_url"));
                contractor_model.setContractorEmail(data.getString("email_address"));
                //Confirm That this is the user profile
                if (session.getBusinessLoggedInId().is(global.ibuild.modules.shared_files.Utils.getBusinessID(data, "id"))) {
                    K.remove(contractor_model.getContractorId().toString());
                    String imgName = data.getString("featured_image_url");
                    Utils.LogE(TAG, "Uploaded URL: " + imgName);
                    Intent intent = Utils.Intent();
                    // featured_image_url goes back to the caller under the imageUri extra and is
                    // also stored as the local business avatar.
                    Utils.putIntentExtra(intent, ExtrasTag.imageUri, imgName);
                    session.setLocalBusinessAvatarUri(imgName);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    finish();
                }

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e,AppController.getAppContext(), this, loadType,  rawdata, data);
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e,AppController.getAppContext(), this, loadType);
        }
    }

    private void processIncomingMediaItems() {
        // reset the picking flag and rebuild the media list from the saved selection
        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();
        String[] mMediaItems = getChannelsNamesFromPrefs();
        // Right after the clear this check is always true, so the placeholder initialicon always
        // sits at index 0 and saved picks start at index 1; two saved names give a three-entry
        // list.
        if (mediaItemsList.size() == 0) {
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName("initialicon");
            mediaItemsList.add(model);
        }
        for (String categoriesNames : mMediaItems) {
            A_Simple_Name_Model model = new A_Simple_Name_Model();
            model.setName(categoriesNames);
            mediaItemsList.add(model);
        }
        if (mediaItemsList.size() > 1) {
            Uri.parse(mediaItemsList.get(1).getName());
        }
    }

    /**
     * Adds the camera file twice, first its path and then its absolute path; from an empty list
     * this gives size 2, so index 1 holds the absolute path that the save button and submitForm
     * read.
     */
    private void setImagesManually() {
        A_Simple_Name_Model model = new A_Simple_Name_Model();
        model.setName(tempFile.getPath());
        mediaItemsList.add(model);
        A_Simple_Name_Model secondModel = new A_Simple_Name_Model();
        secondModel.setName(tempFile.getAbsolutePath());
        mediaItemsList.add(secondModel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return from a picker: when the picking flag is set the list is rebuilt from
        // the saved names, otherwise the saved names are wiped so an old selection is not reused.
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            clearSharedPreferencesForMedias();
        }
    }

    /**
     * Shared Preferences clearing
     */
    private void clearSharedPreferencesForMedias() {
        // Removes every key in SelectedCategoriesNames; apply writes in the background and reports
        // no failure.
        SharedPreferences sharedPreferences =

                getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);

        // Creating an Editor object
        // to edit(write to the file)
        SharedPreferences.Editor myEdit
                = sharedPreferences.edit();

        myEdit.clear();

        myEdit.apply();
    }
}
