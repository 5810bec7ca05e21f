/*
 * Lets the user pick an image from the device, optionally crop it square, preview it and then
 * upload it as the account's profile picture in two server steps. On start the screen opens an
 * image chooser. onActivityResult and handleCrop store the chosen Uri in fileUri, shrink and
 * encode the image, and show the preview only when the encoded string stays within a size cap. Two
 * of the buttons run submitForm, which resolves fileUri to a file path and starts
 * UploadFilesToServer, a multipart POST of the file. If that reply's error field is 0, its data
 * value goes to submitProfileData, which posts it as the avatar and, on success, records the Uri
 * in the session and returns it to the caller before finishing.
 */
package global.ibuild.modules.template_files.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.cropimage.Crop;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.FilePath;
import global.ibuild.modules.support_modules.helpers.ImageConverter;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.ShrinkBitmapConverter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddProfilePicActivityTemplate extends IbuildAppCompatActivity {

    // Request codes
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Has the same value, 4, as PICK_FILE_REQUEST, so a result with code 4 reaches the document
     * branch at the top of onActivityResult.
     */
    private static final int PICK_PROFILEPIC_REQUEST = 4;

    //Logcat tag
    private static final String TAG = AddProfilePicActivityTemplate.class.getSimpleName();

    // Camera activity request codes
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    private static final int PICK_FILE_REQUEST = 4;
    /**
     * Read by the upload task to decide whether a file part is added; uploadFile sets it to true
     * only when a path was resolved for fileUri, and previewMedia sets it whenever a preview is
     * shown.
     */
    private boolean chosenFile = false;
    private ImageButton btnCrop;
    private ProgressBar progressBar;

    // Session Manager Class
    private SessionManager session;

    // Layouts
    private RelativeLayout previewLayout;
    private ImageView imgPreview;

    // Buttons
    private ImageButton btnAttachLayout;
    /**
     * Replaced by each pick, capture or crop result and cleared by the close button; the submit
     * buttons do nothing while it is null, and the editprofile success handler reads it again when
     * the reply arrives.
     */
    private Uri fileUri; // file url to store image/video
    /**
     * Filesystem path resolved from fileUri by FilePath.getPath; null when the Uri cannot be
     * resolved, in which case the upload carries no file part.
     */
    private String selectedFilePath;
    /**
     * Encoded form of selectedImage from ImageConverter; its length is what the size cap checks,
     * and previewMedia decodes it back for display.
     */
    private String stringImage;
    /**
     * Shrunk bitmap of the latest pick or crop; if shrinking throws, it keeps its previous value.
     */
    private Bitmap selectedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initializing Crash Handler
        AppCrashTracker.init(this, SplashActivity.class);

        // Setting the content view
        setContentView(R.layout.activity_addprofilepic);


        // ToolBar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.show_image_toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle(getString(R.string.add_business_logo));
            setSupportActionBar(mToolbar);
            ActionBar toolbar = getSupportActionBar();
            if (toolbar != null) {
                toolbar.setDisplayHomeAsUpEnabled(true);
                // This title replaces the one set on the toolbar above, since the action bar now
                // drives the toolbar.
                toolbar.setTitle(getString(R.string.add_profile_pic));
            }
        }

        // Session Manager
        session = SessionManager.session();



        // The chooser starts before the views below are looked up. Its result arrives through
        // onActivityResult only after onCreate returns, and by then every view field is assigned.
        showImageChooser();
        // Buttons
        btnAttachLayout = (ImageButton) findViewById(R.id.btColse);
        // The close and crop controls stay hidden until previewMedia shows them for a chosen
        // image.
        btnAttachLayout.setVisibility(View.GONE);

        btnCrop = (ImageButton) findViewById(R.id.btCrop);
        btnCrop.setVisibility(View.GONE);
        btnCrop.setOnClickListener(new IbuildClickListener(this, btnCrop) {
            @Override
            public void Click(View v) {
                // Crops whatever fileUri holds now, so after one crop a second tap crops the
                // already cropped image.
                beginCrop(fileUri);
            }
        });

        previewLayout = (RelativeLayout) findViewById(R.id.fileactions);
        progressBar = (ProgressBar) findViewById(R.id.spinenewpost_progressbar);

        // Image preview View
        imgPreview = (ImageView) findViewById(R.id.imgPreview_attach);
        imgPreview.setOnClickListener(new IbuildClickListener(this, imgPreview) {
            @Override
            public void Click(View v) {
                beginCrop(fileUri);
            }
        });


        iBUILDButton buttonUpdate = (iBUILDButton) findViewById(R.id.button_update_attach);
        iBUILDButton buttonEvent = (iBUILDButton) findViewById(R.id.button_event_attach);
        iBUILDButton buttonOpportunity = (iBUILDButton) findViewById(R.id.button_opportunity_attach);

        buttonUpdate.setOnClickListener(new IbuildClickListener(this, buttonUpdate) {
            @Override
            public void Click(View v) {
                boolean isInternet;
                isInternet = RssConnectionDetector.isConnectingToInternet(AddProfilePicActivityTemplate.this);
                // Without a picked image the tap is ignored; the connection result above is only
                // used once a Uri exists.
                if (fileUri == null) {
                    return;
                }
                if (isInternet) {
                    submitForm();
                } else {
                   Utils.doNothing();
                }

            }
        });

        // Behaves exactly like the update button; both lead to the same upload path.
        buttonEvent.setOnClickListener(new IbuildClickListener(this, buttonEvent) {
            @Override
            public void Click(View v) {
                boolean isInternet;
                isInternet = RssConnectionDetector.isConnectingToInternet(AddProfilePicActivityTemplate.this);
                if (fileUri == null) {
                    return;
                }
                if (isInternet) {
                    submitForm();
                } else {
                   Utils.doNothing();
                }
            }
        });

        buttonOpportunity.setOnClickListener(new IbuildClickListener(this, buttonOpportunity) {
            @Override
            public void Click(View v) {
                // Closes the screen without uploading and without setting a result.
                finish();
            }
        });


        btnAttachLayout.setOnClickListener(new IbuildClickListener(this, btnAttachLayout) {
            @Override
            public void Click(View v) {
                // Returns to the state before a pick: no Uri, no file flag, empty preview and
                // hidden controls, so a later submit tap returns at once.
                fileUri = null;
                chosenFile = false;
                imgPreview.setImageBitmap(null);
                chosenFile = false;
                btnAttachLayout.setVisibility(View.GONE);
                btnCrop.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The toolbar's Up item finishes the screen; every other item goes to the parent class's
     * handler.
     */
    @Override
    public boolean OptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.OptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is shown but stays empty.
        return true;
    }


    /**
     * Single entry point for both submit buttons; it only delegates to uploadFile.
     */
    private void submitForm() {
        uploadFile();
    }

    /**
     * Resolves fileUri to a path and starts the upload task when online. A resolved path that
     * names a regular file uploads with a file part. A resolved path that is not a regular file
     * starts nothing. An unresolved path still sends the request, but chosenFile is false, so no
     * file part is added.
     */
    private void uploadFile() {
        // Checking if any file is entered or not
        if (fileUri != null) {
            // Getting file selectedFilePath
            selectedFilePath = FilePath.getPath(this, fileUri);
        } else {
            selectedFilePath = null;
        }
        if (selectedFilePath != null) {
            chosenFile = true;
            // Checking if the file is available or not
            File file = new File(selectedFilePath);
            if (!file.isFile()) {
                runOnUiThread(() -> {
                });
            } else {
                boolean isInternet;
                isInternet = RssConnectionDetector.isConnectingToInternet(this);
                if (isInternet) {
                    // chosenFile must be true before execute, since doInBackground reads it on a
                    // worker thread to decide whether to add the file part.
                    chosenFile = true;
                    new UploadFilesToServer().execute();
                } else {
                   Utils.doNothing();
                }
            }
        } else {
            // With no path the task still runs, and uploadVideo then builds a multipart body with
            // no parts.
            chosenFile = false;
            boolean isInternet;
            isInternet = RssConnectionDetector.isConnectingToInternet(this);
            if (isInternet) {
                new UploadFilesToServer().execute();
            } else {
               Utils.doNothing();
            }
        }
    }

    /**
     * Choosing image to upload
     */
    private void showImageChooser() {
        // The intent from Utils gets an image MIME filter and the GET_CONTENT action, then is
        // wrapped in a system chooser so the user picks the source app; the result returns with
        // request code PICK_IMAGE_REQUEST.
        Intent getContentIntent = Utils.Intent();
        getContentIntent.setType("image/*");
        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(getContentIntent, "Select a Picture");

        Utils.startActivityForResult(this, chooserIntent, PICK_IMAGE_REQUEST);
    }

    /**
     * Display preview of captured image or video.
     */
    private void previewMedia(boolean isImage, boolean isVideo, boolean isDocument) {
        // Every call marks a file as chosen and shows the close and crop controls. The flags are
        // tested in order, so isImage wins when several are true. For images the preview is drawn
        // by decoding stringImage, so stringImage must already hold the current image. Video and
        // document hide the preview area.
        chosenFile = true;
        btnAttachLayout.setVisibility(View.VISIBLE);
        btnCrop.setVisibility(View.VISIBLE);
        if (isImage) {
            imgPreview.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
            Bitmap stringBitMap = ImageConverter.stringToimageConverter(stringImage);
            Utils.setImageBitmap(imgPreview, stringBitMap);
        } else if (isVideo) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        } else if (isDocument) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save file url in bundle as it will be null on screen orientation
        // changes
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // getParcelable below yields null when the key was never saved, which leaves fileUri null
        // as on a fresh start.
        super.onRestoreInstanceState(savedInstanceState);

        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Receiving activity result method will be called after closing the camera, picker or cropper
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code is tested in its own if rather than in an else chain, so every block
        // below is checked for every result.
        if (requestCode == PICK_PROFILEPIC_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Keep Device Awake
                    PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    // A screen-bright wake lock acquired with a timeout, which the system releases
                    // after 10 × 60 × 1000 = 600000 ms; acquiring it needs the WAKE_LOCK
                    // permission.
                    PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
                    wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

                    fileUri = data.getData();
                    // The assignment inside the log call is what stores the resolved path; an
                    // empty or null path gets the cannot-upload toast.
                    Utils.LogI(TAG, "Selected Document Path:", selectedFilePath = FilePath.getPath(this, fileUri));
                    if (selectedFilePath != null && !selectedFilePath.equals("")) {
                        Utils.toast(this, R.string.document_attached_confirm_name_below);
                    } else {
                        Utils.toast(this, R.string.cannot_upload_document_to_server);
                    }
                }
            } else {
                Utils.toast(getApplicationContext(), R.string.failed_to_pick_document);
            }
        }

        // 9162: picked image, 6709: cropped image
        if (requestCode == 9162) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    fileUri = data.getData();
                    ShrinkBitmapConverter bitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                    try {
                        // Scales the image to fit 1450 by 1350 bounds; if this throws, a toast is
                        // shown and selectedImage keeps its earlier value, which is then encoded
                        // below.
                        selectedImage = bitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                    } catch (Exception e) {
                        Utils.toast(getBaseContext(), R.string.toast_image_not_found, "3", fileUri);
                    }
                    stringImage = ImageConverter.imageToStringConverter(selectedImage);
                    // The cap is 5000 * 1024 = 5,120,000 characters of encoded text. A null
                    // encoding shows nothing, a longer one shows the too-large toast, and only an
                    // image within the cap reaches the preview.
                    if (stringImage == null) {
                        Utils.doNothing();
                    } else if (stringImage.length() > (5000 * 1024)) {
                        Utils.toast(getBaseContext(), R.string.image_is_too_large);
                    } else {
                        //Show Picture
                        previewMedia(true, false, false);
                    }
                }
            } else {
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Crop results go to handleCrop, which shrinks, encodes and previews the cropped file.
            handleCrop(resultCode, data);
        }

        // Camera results only redraw the preview from stringImage; a cancel or a failure closes
        // the screen.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Show preview
                previewMedia(true, false, false);

            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled Image capture
                finish();
            } else {
                finish();
                // failed to capture image
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }

        // A video result hides the image preview, but previewMedia still shows the close and crop
        // controls.
        if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Show preview
                previewMedia(false, true, false);

            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled Video recording
                finish();
            } else {
                finish();
                // failed to record video
                Utils.toast(getApplicationContext(), R.string.failed_to_record_video);
            }
        }

        // Result of the chooser opened in onCreate; backing out of the chooser returns
        // RESULT_CANCELED, so this screen closes too.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Uses the same shrink, encode and size check as the 9162 branch. The preview call
                // passes all three flags as true, and previewMedia treats that as an image because
                // isImage is tested first.
                if (data != null && data.getData() != null) {
                    fileUri = data.getData();
                    ShrinkBitmapConverter bitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                    try {
                        selectedImage = bitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                    } catch (Exception e) {
                        Utils.toast(getBaseContext(), R.string.toast_image_not_found, "4", fileUri);
                    }
                    stringImage = ImageConverter.imageToStringConverter(selectedImage);
                    if (stringImage == null) {
                        Utils.doNothing();
                    } else if (stringImage.length() > (5000 * 1024)) {
                        Utils.toast(getBaseContext(), R.string.image_is_too_large);
                    } else {
                        //Show Picture
                        previewMedia(true, true, true);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled image picking
                finish();
            } else {
                finish();
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }

        // Stores a picked video's Uri and path and shows a toast saying whether it can be
        // uploaded; this block runs only for RESULT_OK.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (requestCode == 2) {
                if (data != null && data.getData() != null) {
                    fileUri = data.getData();
                    selectedFilePath = FilePath.getPath(this, fileUri);
                    if (selectedFilePath != null && !selectedFilePath.equals("")) {
                        Utils.toast(this, R.string.video_attached_confirm_name_below);
                    } else {
                        Utils.toast(this, R.string.cannot_upload_document_to_server);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled Video picking
                finish();
            } else {
                finish();
                // failed to pick video
                Utils.toast(getApplicationContext(), R.string.failed_to_pick_video);
            }
        }
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same file in the app cache directory, so each crop overwrites
        // the previous output; asSquare fixes the aspect ratio at 1:1.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

        Crop.of(source, outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            // The preview is set from the crop output before the null checks. The cropped Uri then
            // replaces fileUri, so a later upload sends the cropped file.
            Utils.setImageURI(imgPreview, Crop.getOutput(result));
            if (result != null && Crop.getOutput(result) != null) {
                fileUri = Crop.getOutput(result);
                ShrinkBitmapConverter bitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                try {
                    selectedImage = bitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                } catch (Exception e) {
                    Utils.toast(getBaseContext(), R.string.toast_image_not_found, "5", fileUri);
                }
                stringImage = ImageConverter.imageToStringConverter(selectedImage);
                if (stringImage == null) {
                    Utils.doNothing();
                } else if (stringImage.length() > (5000 * 1024)) {
                    Utils.toast(getBaseContext(), R.string.image_is_too_large);
                } else {
                    //Show Picture
                    previewMedia(true, false, false);
                }
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // crop error
            Utils.toastException(this, Crop.getError(result));
        }
    }

    /**
     * Runs the multipart upload off the UI thread. onPreExecute shows the spinner, and
     * doInBackground returns the server reply text. onPostExecute, back on the UI thread, parses
     * that reply and chains to submitProfileData.
     */
    private class UploadFilesToServer extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            showDialog();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadVideo();
        }

        @SuppressWarnings("deprecation")
        private String uploadVideo() {
            // responseString stays null when an exception is thrown before a reply is read, and
            // that null is what onPostExecute receives.
            String responseString = null;
            HttpPost httppost = null;
            HttpClient httpClient = null;
            HttpResponse response = null;
            Integer statusCode = null;
            HttpEntity r_entity = null;
            try {
                httpClient = AppConfig.getHttpClient();

                String URL = AppConfig.SERVER() + "/uploads.php";
                // SessionManager appends extra general arguments to the URL before the request is
                // built.
                URL = SessionManager.AddOtherGeneralArgs(URL);
                httppost = new HttpPost(URL);

                // Authentication and app identity travel as request headers, including the
                // session's stored username and password; the usertype header is fixed to users.
                httppost.setHeader("token", AppConfig.TOKEN);
                httppost.setHeader("version", AppConfig.VERSION);
                httppost.setHeader("username", session.getUsername());
                httppost.setHeader("password", session.getPassword());
                httppost.setHeader("appname", AppConfig.APPNAME);
                httppost.setHeader("usertype", "users");
                httppost.setHeader("update_version", "");

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                // Browser-compatible mode writes part headers the way web form posts do.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // Create Binary Body
                if (chosenFile) {
                    File sourceFile = new File(selectedFilePath);
                    builder.addBinaryBody("file", sourceFile);
                }

                httppost.setEntity(builder.build());

                response = httpClient.execute(httppost);
                r_entity = response.getEntity();

                statusCode = response.getStatusLine().getStatusCode();

                // Only a 200 reply body is returned as is. Any other status becomes a plain text
                // message: a 500 reply yields "Error occurred! Http Status Code: 500", which fails
                // the JSON check later and is shown as a toast.
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }
                Utils.LogV("result", responseString);

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),
                        this, responseString, httppost, chosenFile, response, r_entity, statusCode);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject jObj = null;
            String message = null, data = null, update_version = null;

            // A reply that is not valid JSON, including the status message or a null, is shown as
            // a toast.
            if (Utils.isValidJSON(result)) {

                try {
                    jObj = new JSONObject(result);

                    message = jObj.getString("message");
                    data = jObj.getString("data");

                    // error arrives as a string and is parsed to an int; a non-numeric value
                    // throws and goes to the handler below instead of to either branch.
                    int error = Integer.valueOf(jObj.getString("error"));

                    // On 0 the reply's data string is passed on unchanged as the avatar value for
                    // the second request.
                    if (error == 0) {
                        // Proceed and send the data to server.
                        submitProfileData(data);
                    } else {
                        Utils.toast(getBaseContext(), message);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),
                            this, result, jObj, message, update_version, data);
                }

            } else {
                Utils.toast(getBaseContext(), result);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * showDialog and hideDialog only toggle the progress bar; no dialog is created.
     */
    private void showDialog() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideDialog() {
        progressBar.setVisibility(View.GONE);
    }

    private void submitProfileData(final String Acatar) {

        // Tag used to cancel the request
        String tag_string_req = "re_login_social";

        // Show progress
        showDialog();

        Map<String, String> params = new HashMap<>();

        params.put("avatar", Acatar);

        // Unlike the upload URL, this path is joined to SERVER() with no leading slash and gets no
        // extra general arguments.
        String URL_POST = AppConfig.SERVER() + "users/i/editprofile";

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                URL_POST, new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responseJSON) {
                hideDialog();
                String responseString = responseJSON.toString();
                Utils.LogI(TAG, "REGISTRATION Response: ", responseJSON);
                Integer errorInt = null;
                JSONObject jObj = null;
                try {
                    // The response is parsed again from its string form. The error field is read
                    // as a string and parsed to an int, so a missing or non-numeric value lands in
                    // the catch block, which logs the exception and shows its text as a toast.
                    jObj = new JSONObject(responseString);
                    errorInt = Integer.valueOf(jObj.getString("error"));
                    // Return the image to the calling activity.
                    if (errorInt == 0) {
                        // fileUri must still be set when the reply arrives; appending the user id
                        // ties the stored avatar to this account.
                        session.setLocalAvatarUri(fileUri.toString() + "[" + session.getUserId() + "]");
                        Intent intent = Utils.Intent();
                        Utils.putIntentExtra(intent, ExtrasTag.imageUri, fileUri.toString());
                        setResult(4, intent);
                        finish();
                    } else {
                        Utils.toast(getBaseContext(), jObj.getString("message"));
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),
                            this, Acatar, params, responseJSON, responseString,jObj, errorInt);
                    Utils.toast(getBaseContext(), e.toString());
                }
            }

        }, error -> {
            // Error Response
            hideDialog();
            // On a network or server error only the spinner is hidden and a debug log written; the
            // user sees no message and the screen stays open.
            Utils.LogD(TAG, "Error: " + error.getMessage());
        }){
            @Override
            public Map<String, String> getHeaders() {
                // The headers for this request come from AppConfig, built from the session, in
                // place of Volley's defaults.
                return AppConfig.getHeadersForJsonUSER(session, AddProfilePicActivityTemplate.this);
            }
        };

        // Retry Policy: no initial timeout, one retry
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

}
