/*
 * Runs a form that adds an item with a picture: the user picks an image, may crop it square, fills
 * in title, description and price, then submits. A picked or cropped image is shrunk to a Bitmap
 * and turned into a string by ImageConverter; that string drives both the size check and the
 * preview. The fields fileUri, stringImage, selectedImage and isImage carry that state between
 * onActivityResult, handleCrop, previewMedia and submitForm. On submit the form is validated and
 * fileUri is resolved to a local file path. UploadFilesToServer then uploads that file in the
 * background, and if the upload reply has error code 0 it sends a Volley POST whose reply decides
 * whether the activity finishes. fileUri must be set by a pick or crop before submitForm goes past
 * its image check.
 */
package global.ibuild.modules.template_files.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.cropimage.Crop;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.ImageConverter;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.ShrinkBitmapConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each image source (gallery pick, crop, request code 9162, camera code) ends in the same shrink,
 * convert, size-check and preview sequence.
 */
public class AddItemWithImageActivityTemplate extends IbuildAppCompatActivity {
    /**
     * Request code matched in onActivityResult; a RESULT_OK with this code previews whatever
     * stringImage already holds.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private ImageView imgPreview;
    private RelativeLayout previewLayout;

    /**
     * Uri of the image that will be uploaded. It is set by a gallery pick, by the 9162 result or
     * by a crop, restored from saved state, and cleared by the remove button; submitForm stops
     * while it is null.
     */
    private Uri fileUri;
    private iBUILDEditText inputPriceWalkin, inputTitle, inputDescription;
    private ProgressBar progressBar;
    private ImageButton btnRemoveSelectedImage;
    /**
     * stringImage is the string form of selectedImage, checked against a length limit and decoded
     * again for the preview; title is captured at submit time for the success toast.
     */
    private String stringImage,

    title;
    /**
     * Request code passed with the gallery chooser and matched in onActivityResult.
     */
    private int PICK_IMAGE_REQUEST = 1;

    /**
     * Set true only by the image branch of previewMedia; both crop triggers do nothing until then.
     */
    private boolean isImage = false;

    // if image file has been picked or captured.
    private boolean chosenFile = false;

    /*
     * Character limit compared against the title and price lengths
     */
    private int TITLE_CHARACTERS_COUNT = 55;
    /**
     * Shrunk bitmap of the current image; if shrinkBitmap throws, this keeps its earlier value,
     * and that value is what gets converted to stringImage.
     */
    private Bitmap selectedImage;
    private ImageButton btnCrop;

    /**
     * Source of the environment URL for the upload and of the request headers; fetched once in
     * onCreate.
     */
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCrashTracker.init(this, SplashActivity.class);
        setContentView(R.layout.activity_adding_item_with_image_template);
        Toolbar toolbar = (Toolbar) findViewById(com.ipay.iPaycheckout.R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Enables the back arrow whose id OptionsItemSelected matches to finish the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Title and subtitle live in custom toolbar views because the built-in title is switched
        // off just above.
        iBUILDTextView tvTitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_title);
        iBUILDTextView tvSubTitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_subtitle);
        tvTitle.setText(R.string.add_item_with_image);
        tvTitle.setMaxLines(2);
        tvTitle.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        tvSubTitle.setVisibility(View.GONE);

        // Must be set before any upload, since doInBackground and getHeaders both read it.
        session = SessionManager.session();
        progressBar = (ProgressBar) findViewById(R.id.spinenewpost_progressbar);
        inputTitle = (iBUILDEditText) findViewById(R.id.input_topic_title);
        inputDescription = (iBUILDEditText) findViewById(R.id.input_topic_description);
        inputPriceWalkin = (iBUILDEditText) findViewById(R.id.input_topic_price);
        // The online price field is only styled here; submitForm reads title, description and
        // walk-in price only.
        iBUILDEditText inputPriceOnline = (iBUILDEditText) findViewById(R.id.input_topic_price_online);
        ImageButton btnChooseFromGallery = (ImageButton) findViewById(R.id.btnChooseFromGallery);
        iBUILDButton btnSubmit = (iBUILDButton) findViewById(R.id.btn_submit);
        CheckBox checkboxCombinations = (CheckBox) findViewById(R.id.hascombinations_checkbox);
        CheckBox checkboxVisibleInMenu = (CheckBox) findViewById(R.id.visibleinmenu_checkbox);
        iBUILDTextView textViewTitle = (iBUILDTextView) findViewById(R.id.textview_title);
        iBUILDTextView textViewDescription = (iBUILDTextView) findViewById(R.id.textview_description);
        iBUILDTextView textViewPrice = (iBUILDTextView) findViewById(R.id.pricetag);
        iBUILDTextView textViewOnlinePrice = (iBUILDTextView) findViewById(R.id.online_pricetag);
        // Each label, input, checkbox and the submit button gets the same app font from AppConfig.
        textViewTitle.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        textViewDescription.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        textViewPrice.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        inputPriceWalkin.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        inputTitle.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        inputDescription.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        btnSubmit.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        inputPriceOnline.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        textViewOnlinePrice.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        checkboxCombinations.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
        checkboxVisibleInMenu.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));

        btnRemoveSelectedImage = (ImageButton) findViewById(R.id.btColse);
        // Remove and crop controls stay hidden until previewMedia shows them for a chosen image.
        btnRemoveSelectedImage.setVisibility(View.GONE);

        btnCrop = (ImageButton) findViewById(R.id.btCrop);
        btnCrop.setVisibility(View.GONE);
        // Crop starts from the current fileUri, which after an earlier crop is the cropped file,
        // so repeated crops build on each other.
        btnCrop.setOnClickListener(new IbuildClickListener(this, btnCrop) {
            @Override
            public void Click(View view) {
                if (isImage) {

                    beginCrop(fileUri);
                }
            }
        });

        previewLayout = (RelativeLayout) findViewById(R.id.fileactions);
        // The preview area stays hidden until an image has passed the size check.
        previewLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.spinenewpost_progressbar);
        imgPreview = (ImageView) findViewById(R.id.imgPreview_attach);

        // Tapping the preview is a second way into cropping, gated by the same isImage flag.
        imgPreview.setOnClickListener(new IbuildClickListener(this, imgPreview) {
            @Override
            public void Click(View view) {
                if (isImage) {
                    beginCrop(fileUri);
                }
            }
        });
        /*
         * Submit new POST form
         */
        btnSubmit.setOnClickListener(new IbuildClickListener(this, btnSubmit) {
            @Override
            public void Click(View view) {
                // The keyboard is hidden first; a failed check in submitForm may bring it back
                // through requestFocus, which forces the soft input visible for the field that
                // needs attention.
                hideKeyboard();
                submitForm();
            }
        });

        /*
         * Handle image choose from device
         */
        btnChooseFromGallery.setOnClickListener(new IbuildClickListener(this, btnChooseFromGallery) {
            @Override
            public void Click(View view) {
                hideKeyboard();
                showImageChooser();
            }
        });

        /*
         *  Handle removing selected image
         */
        btnRemoveSelectedImage.setOnClickListener(new IbuildClickListener(this, btnRemoveSelectedImage) {
            // Clearing fileUri is what makes a later submit stop at the image check; the preview
            // bitmap and visibility are reset to match.
            @Override
            public void Click(View view) {
                // Clear the image files
                fileUri = null;
                chosenFile = false;
                imgPreview.setImageBitmap(null);
                chosenFile = false;
                btnRemoveSelectedImage.setVisibility(View.GONE);
                btnCrop.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the toolbar shows only the back
        // arrow.
        return true;
    }

    /**
     * The back arrow finishes the activity; any other item id goes to the superclass handler.
     */
    @Override
    public boolean OptionsItemSelected(MenuItem i) {
        // back arrow
        int id = i.getItemId();
        //noinspection SimplifiableIfStatement
        switch (id) {
            case android.R.id.home:
                //handle the back button
                finish();
                return true;
        }

        return super.OptionsItemSelected(i);

    }


    /**
     * Fails only when the title is blank after trimming, focusing the field with a toast. The
     * comparison with TITLE_CHARACTERS_COUNT has an empty body, so "   " fails but an 80-character
     * title passes.
     */
    private boolean validateTitle() {
        int length = inputTitle.getText().length();
        if (inputTitle.getText().toString().trim().isEmpty()) {
            showToastMessage(getString(R.string.please_add_name_of_dish_to_proceed));
            requestFocus(inputTitle);
            return false;
        } else {
            if (length > TITLE_CHARACTERS_COUNT) {
            }
        }
        return true;
    }

    /**
     * Same rule as validateTitle for the walk-in price: only a blank value fails. The text is not
     * parsed as a number here, so "abc" passes.
     */
    private boolean validatePrice() {
        int length = inputPriceWalkin.getText().length();
        if (inputPriceWalkin.getText().toString().trim().isEmpty()) {
            showToastMessage(getString(R.string.please_add_the_price_of_dish_to_proceed));
            requestFocus(inputPriceWalkin);
            return false;
        } else {
            if (length > TITLE_CHARACTERS_COUNT) {
            }
        }
        return true;
    }

    /**
     * Returns true on both branches, so it never blocks submission; a blank description only moves
     * focus to that field.
     */
    private boolean validateDescription() {
        int length = inputDescription.getText().length();
        if (inputDescription.getText().toString().trim().isEmpty()) {


            requestFocus(inputDescription);
            return true;
        } else {
            return true;
        }
    }

    /*
     * Validate the form first
     */

    private void submitForm() {
        // Checks run as title, description, price; the first failure returns, and a blank
        // description still lets the price check run.
        if (!validateTitle()) {
            return;

        }

        if (!validateDescription()) {
            return;
        }

        if (!validatePrice()) {
            return;

        }


        // Stored before the image check so navigateOnResponse can name the item in its success
        // toast.
        title = inputTitle.getText().toString().trim();
        // An image is required; without one, nothing is uploaded.
        if (fileUri == null) {
            Utils.toast(getBaseContext(), R.string.toast_image_not_found);
            return;
        }
        String[] params = new String[2];
        // The upload is given a file path rather than the Uri. The path comes from the DATA column,
        // or from a cache copy of the content when that column is unavailable.
        params[0] = getRealPathFromURI(this, fileUri);
        // Second parameter lands in uploadIndex of the task; the first may be null if copying to
        // cache failed, and it is passed on as is.
        params[1] = "1";
        // doInBackground runs off the UI thread; onPostExecute comes back on the UI thread to
        // continue with submitNewFood.
        new UploadFilesToServer().execute(params);
    }

    // show message
    private void showToastMessage(String message) {
        Utils.toast(
                getBaseContext(), message);
    }

    /*
     * hide the keyboard
     */
    private void hideKeyboard() {
        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /*
     * Launching the implicit image Chooser
     */
    private void showImageChooser() {
        Intent intent = Utils.Intent();
        // Any image MIME type is accepted; the chooser's result comes back to onActivityResult
        // tagged with PICK_IMAGE_REQUEST.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Utils.startActivityForResult(this, Intent.createChooser(intent, "Select a Picture"), PICK_IMAGE_REQUEST);

    }

    /*
     * Preview the selected or captured image
     */
    private void previewMedia(boolean isImage, boolean isFile, boolean isFile_Choose) {
        // mark that a file has been chosen
        chosenFile = true;

        // Remove and crop are shown on every call, before the branch on the kind of preview.
        btnRemoveSelectedImage.setVisibility(View.VISIBLE);
        btnCrop.setVisibility(View.VISIBLE);

        // Displaying image preview with crop option
        if (isImage) {
            imgPreview.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.VISIBLE);
            // The parameter isImage shadows the field, so this. is needed to set the flag that
            // enables both crop triggers.
            this.isImage = true;
            // The preview is decoded back from stringImage rather than taken from selectedImage,
            // so it shows exactly what passed the size check.
            Bitmap bitmap = ImageConverter.stringToimageConverter(stringImage);
            // Setting the bitmap
            Utils.setImageBitmap(imgPreview, bitmap);
        }
        // video preview with no crop option
        else if (isFile) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
            btnCrop.setVisibility(View.GONE);
        }

        // File preview
        else if (isFile_Choose) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        }
    }

    /*
     * Save and restore the chosen file Uri across state changes
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the Uri survives a state change under the key "file_uri"; the preview, stringImage
        // and flags are rebuilt only by a new pick or crop.
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the Uri so a submit after rotation can still resolve and upload the image.
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    @SuppressWarnings("deprecation")
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Crop outputs are file Uris in the cache dir, so cropped images return here without
            // querying the resolver.
            if ("file".equals(contentUri.getScheme())) {
                return contentUri.getPath();
            }
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column, and a null value
                // means no path is stored; both fall through to the cache copy.
                if (column_index >= 0 && cursor.getString(column_index) != null) {
                    return cursor.getString(column_index);
                }
            }
            // Fallback for providers that expose no usable path, so the upload still gets a
            // readable file.
            return copyToCache(context, contentUri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies the Uri's content into the cache file "picked" and returns its absolute path. Each
     * call overwrites the previous copy. It returns null when the resolver gives no stream or any
     * read or write throws IOException.
     */
    private static String copyToCache(Context context, Uri uri) {
        File out = new File(context.getCacheDir(), "picked");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            // Copies in 8192-byte chunks; read returns -1 at end of stream, and only the n bytes
            // read each time are written.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handling for request code 9162 mirrors the gallery branch below, with "0" as the tag
        // passed to the not-found toast.
        if (requestCode == 9162) {

            if (resultCode == RESULT_OK) {
                // A RESULT_OK with no data or no Uri is ignored without any message.
                if ((data == null || data.getData() == null)) {
                } else {
                    // Receiving the image filepath and processing it
                    if (null != data) {
                        // Get the image
                        fileUri = data.getData();
                        // Converting it to a bitmap
                        ShrinkBitmapConverter imageConverter = new ShrinkBitmapConverter(getBaseContext());
                        try {
                            // Target sizes handed to shrinkBitmap; the same 1450 by 1350 pair is
                            // used by every image path.
                            int scaleToWidth = 1450;
                            int scaleToHeight = 1350;

                            // Converting the bitmap and passing it scaling to thre predefined scales
                            // in the class
                            selectedImage = imageConverter.shrinkBitmap(fileUri, scaleToWidth, scaleToHeight);
                        } catch (Exception e) {

                            // The "0", "1" and "2" arguments in the three handlers tell apart
                            // which path failed to load the image.
                            Utils.toast(getBaseContext(), R.string.toast_image_not_found, "0", fileUri);
                        }
                        // converting the bitmap to a string
                        stringImage = ImageConverter.imageToStringConverter(selectedImage);


                        // A null string means no preview is shown and nothing else changes.
                        if (stringImage == null)
                            Utils.doNothing();
                        else {
                            // The limit is on the length of the converted string, not the file: a
                            // 6,000,000-character string is rejected with a toast, while 5,120,000
                            // still previews.
                            if (stringImage.length() > 5120000) {
                                // reject image
                                Utils.toast(getBaseContext(), R.string.image_is_too_large);
                            } else {
                                // Displaying the image
                                previewMedia(true, false, false);

                            }
                        }
                    }

                }
            } else {
                // failed to capture image
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_capture_image);
            }
        }

        /*
         * Handle cropping of the image captured
         */
        else if (requestCode == Crop.REQUEST_CROP) {
            // Crop results go to handleCrop, which reuses the shrink, convert and preview steps
            // for the cropped file.
            handleCrop(resultCode, data);
        }
        // These are separate if checks rather than else-if, so each request code is tested on its
        // own.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // image successfully captured, preview it
                previewMedia(true, false, false);
            } else if (resultCode == RESULT_CANCELED) {
                Utils.toast(getApplicationContext(),
                        R.string.user_cancelled_image_capture);
            } else {
                // failed to capture image
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_capture_image);
            }
        }
        // Gallery result: fileUri becomes the picked content Uri, which getRealPathFromURI
        // resolves later at submit time.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                if ((data == null || data.getData() == null)) {
                } else {
                    // Receiving the image filepath and processing it
                    if (null != data) {
                        // Get the image
                        fileUri = data.getData();
                        // Converting it to a bitmap
                        ShrinkBitmapConverter imageConverter = new ShrinkBitmapConverter(getBaseContext());
                        try {
                            int scaleToWidth = 1450;
                            int scaleToHeight = 1350;

                            // Converting the bitmap and passing it scaling to thre predefined scales
                            // in the class
                            selectedImage = imageConverter.shrinkBitmap(fileUri, scaleToWidth, scaleToHeight);
                        } catch (Exception e) {

                            Utils.toast(getBaseContext(), R.string.toast_image_not_found, "1", fileUri);
                        }
                        // converting the bitmap to a string
                        stringImage = ImageConverter.imageToStringConverter(selectedImage);


                        if (stringImage == null)
                            Utils.doNothing();
                        else {
                            if (stringImage.length() > 5120000) {
                                // reject image
                                Utils.toast(getBaseContext(), R.string.image_is_too_large);
                            } else {
                                // Displaying the image
                                previewMedia(true, true, true);

                            }
                        }
                    }

                }
            } else if (resultCode == RESULT_CANCELED) {
                Utils.toast(getApplicationContext(),
                        R.string.user_cancelled_image_capture);
            } else {
                // failed to capture image
                Utils.toast(getApplicationContext(),
                        R.string.failed_to_capture_image);
            }
        }

    }


    /*
     * Begin crop of image
     */
    private void beginCrop(Uri source) {
        // Each crop writes to the same cache file "cropped", replacing any earlier crop output.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, outputUri)
                .asSquare()
                .start(this);
    }

    /*
     * Handle the crop
     */

    private void handleCrop(int resultCode, Intent result) {
        // On success fileUri is replaced by the cropped file's Uri, so the upload sends the
        // cropped image instead of the original pick.
        if (resultCode == RESULT_OK) {
            if (result == null || Crop.getOutput(result) == null) {
            } else {
                // Get the image
                fileUri = Crop.getOutput(result);
                // Converting it to a bitmap
                ShrinkBitmapConverter imageConverter = new ShrinkBitmapConverter(getBaseContext());
                try {
                    int scaleToWidth = 1450;
                    int scaleToHeight = 1350;

                    // Converting the bitmap and passing it scaling to thre predefined scales
                    // in the class
                    selectedImage = imageConverter.shrinkBitmap(fileUri, scaleToWidth, scaleToHeight);
                } catch (Exception e) {

                    Utils.toast(getBaseContext(), R.string.toast_image_not_found, "2", fileUri);
                }
                // converting the bitmap to a string
                stringImage = ImageConverter.imageToStringConverter(selectedImage);


                if (stringImage == null)
                    Utils.doNothing();
                else {
                    if (stringImage.length() > 5120000) {
                        // reject image
                        Utils.toast(getBaseContext(), R.string.image_is_too_large);
                    } else {
                        // Displaying the image
                        previewMedia(true, false, false);

                    }
                }
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop.RESULT_ERROR reports the error carried in the result; any other non-OK code,
            // such as a cancel, is ignored.
            Utils.toastException(this, Crop.getError(result));
        }
    }

    /**
     * Handles the item-creation reply: an error code of 1 shows the server's "message"; any other
     * code counts as success, shows the title and finishes. For example {"error":1,"message":"x"}
     * shows x and stays open. A parse failure or a missing "message" goes to ExceptionHandler plus
     * a connectivity toast, and a null reply shows null_response.
     */
    private void navigateOnResponse(String response) {
        if (response != null) {
            JSONObject object;

            try {
                Utils.LogI("RESPONSE", response);
                object = new JSONObject(response);

                int error = Utils.getErrorCode(object);
                if (error == 1) {
                    String message = object.getString("message");
                    Utils.toast(getBaseContext(), message);

                } else {
                    // Successful
                    Utils.toast(
                            getBaseContext(),
                            title + " added to menu");
                    finish();

                }

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this,  response);
                Utils.toast(getBaseContext(), R.string.please_check_your_internet_connection);
            }

        } else {
            Utils.toast(getBaseContext(), R.string.null_response);

        }

    }

    /*
     * Request focus
     */
    private void requestFocus(View view) {

        // When focus is taken, the soft input is forced visible so the user can correct the field
        // right away.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            if (chosenFile) {
                Utils.doNothing();
            }
        }
    }

    // uploads the chosen image, then submits the new item
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {
        String uploadIndex;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String sourceFileUri = params[0];
            uploadIndex = params[1];
            // Upload endpoint is the session's environment URL plus "fileuploads/?type=image".
            String upLoadServerUri = session.getEnvironmentUrl() + "fileuploads/?type=image";

            // The raw reply string, or whatever Utils.uploadVideoParameters returns on failure,
            // becomes the argument of onPostExecute.
            return Utils.uploadVideoParameters(session,
                    upLoadServerUri, sourceFileUri);
        }

        /*
         * sending the new item to the server
         */
        private void submitNewFood(String imageUrl) {
            // Show progress dialog
            progressBar.setVisibility(View.VISIBLE);

            // The request body is built from this map, which has no entries when the JSON object
            // is made, so the body is {}.
            final Map<String, String> params = new HashMap<String, String>();

            JsonObjectRequest postRequest = new IbuildJsonObjectRequest(
                    Request.Method.POST, "", new JSONObject(params),
                    new Response.Listener<JSONObject>() {

                        // Volley delivers this on the main thread, so views can be changed and
                        // navigateOnResponse may finish the activity.
                        @Override
                        public void onResponse(JSONObject response) {
                            // hide the progress bar
                            progressBar.setVisibility(View.GONE);
                            // hide the dialog
                            hideDialog();
                            // handle the server response
                            navigateOnResponse(response.toString());
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or server error the progress bar is hidden and a generic retry
                    // toast shown; the activity stays open so the user can submit again.
                    progressBar.setVisibility(View.GONE);
                    Utils.toast(AddItemWithImageActivityTemplate.this,AppController.getAppContext().getString(R.string.error_encountered_please_try_again));

                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    // Headers are built for each request from the current session through
                    // AppConfig.
                    return AppConfig.getHeadersForJsonUSER(session, AddItemWithImageActivityTemplate.this);
                }

            };

            // Socket timeout of 0
            int socketTimeout = 0;

            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            // Timeout 0 is passed with Volley's default retry count and backoff multiplier; the
            // request is then queued under the tag "placing_order", which the queue can use to
            // cancel it.
            postRequest.setRetryPolicy(policy);

            // Adding post request to the request queue
            AppController.getInstance().addToRequestQueue(postRequest,
                    "placing_order");

        }

        /*
         * Hide the dialog
         */
        private void hideDialog() {
            // Only hides the progress bar, so onResponse hiding it first and then calling this is
            // harmless.
            progressBar.setVisibility(View.GONE);

        }

        /**
         * A JSON reply must hold "message", "data" and "error"; the error string is parsed as an
         * int, and 0 continues with submitNewFood(data). For example
         * {"error":"0","message":"ok","data":"u"} continues, while "error":"2" toasts "ok". A
         * missing key or a non-numeric error goes to ExceptionHandler with no toast.
         */
        @Override
        protected void onPostExecute(String name) {

            if (Utils.isValidJSON(name)) {
                JSONObject object = null;
                String message = null;
                String data = null;
                try {

                    object = new JSONObject(name);
                    message = object.getString("message");
                    data = object.getString("data");

                    // Checking the error
                    String errorResponse = object.getString("error");
                    int error_code = Integer.valueOf(errorResponse);
                    if (error_code == 0) {

                        // if image upload successfuly then proceed to add
                        // new post
                        // Then submit new post to the server
                        submitNewFood(data);
                    } else {

                        Utils.toast(getBaseContext(), message);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),  this, name , object , message , data);

                }
            } else {
                // Response is not JSON
                Utils.toast(getBaseContext(), name);

            }

            // Called after handling on every path, including after an exception was caught.
            super.onPostExecute(name);
        }

    }




}
