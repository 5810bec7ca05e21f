/*
 * Lets a contractor submit a priced quotation for the quotation request stored in the session. On
 * creation it resets the session's priced data and the static list of uploaded file ids, then
 * fetches the request and lists its services (repair projects) or sections. The user picks
 * expected start and end dates and attaches files: documents come back through onActivityResult,
 * and gallery images are picked up in onResume. Each file is uploaded by a background task whose
 * returned numeric id is appended to the shared id array, from which the attachment list is
 * rebuilt. On submit, the priced data the session holds is wrapped with the note, dates and file
 * ids and posted; on success the request's status is patched to quoted and a success page opens.
 */
package global.ibuild.modules.projects_module.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.PermissionResultCallback;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.libraries.enums.WalletAccessPurpose;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.libraries.multiple_media_picker.OpenGallery;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess;
import global.ibuild.modules.projects_module.ProjectUtils;
import global.ibuild.modules.projects_module.adapters.ContractorAttachmentsAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.FilePath;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes part in both permission callback interfaces: the system result arrives in
 * onRequestPermissionsResult, is handed to PermissionUtils, and PermissionUtils then calls back
 * one of the four permission methods near the end of the class.
 */
public class SubmitSummaryQuotationActivity extends IbuildAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {

    private SessionManager session;
    private static String TAG = "SubmitSummaryQuotationActivity";
    private Context mContext;
    /**
     * One progress dialog shared by submission, both upload tasks and the status-update error
     * path; each user resets its title before showing it.
     */
    private SweetAlertDialog pDialog;

    /**
     * Static, but reassigned in every onCreate; the upload tasks relabel it after each upload.
     */
    private static iBUILDTextView addAttachmentsButton;
    private RecyclerView servicesRecyclerView;
    private RecyclerView documentsRecyclerView;
    private iBUILDButton submitServices;
    private iBUILDButton cancelEditing;
    private iBUILDEditText quotationText;

    private ImageView startDateImage;
    private ImageView endDateImage;
    private iBUILDTextView startDateTag;
    private iBUILDEditText startDateText;
    private iBUILDEditText endDateText;

    /**
     * Both date strings are set only by the date picker, as year-month-day without zero padding.
     * The end date cannot be picked while the start date is still null.
     */
    private String endDateString;
    private String startDateString;
    /**
     * Gets both storage permissions only when the session says storage access has not been granted
     * yet.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    private PermissionUtils permissionUtils;
    /**
     * The document upload task reads this path and the chosenFile flag when it runs, so they must
     * be set before the task is executed.
     */
    private String selectedFilePath;
    private boolean chosenFile;
    /**
     * onActivityResult acts only on this request code. The gallery request code is not checked
     * there; images are instead taken in onResume when the session's picking-images flag is set.
     */
    private static final int FILE_SELECT_CODE = 12111;
    /**
     * Raw text of the quotation request response, stored before it is parsed; it stays empty until
     * the GET succeeds.
     */
    private String projectCategoriesToBePriced = "";
    private Uri fileUri;
    /**
     * Rebuilt from the uploaded id array after each successful upload; submit checks whether it is
     * empty to decide whether to show the attachment tip first.
     */
    private List<Document> documents = new ArrayList<>();
    private ProjectsAppAdapter mAdapterQuotations;
    private String loadType;
    private String fileTypeBeingUploaded = "document";

    /**
     * Static, but reset in onCreate so each quotation starts with no uploaded file ids. After that
     * reset they are only ever appended to, and the whole array is sent as "documents" on submit.
     */
    private static JSONArray mediaFilesUploadedJSONArray = new JSONArray();
    /**
     * Index 0 always holds the "initialicon" placeholder, and picked image paths start at index 1,
     * which is why the upload loop starts at 1.
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();

    /**
     * Backing list handed to the services adapter; processProjectDataToSubmitTheirIDS clears and
     * refills it.
     */
    private ArrayList<DisplayableItem> arrayListSections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_summary);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        session = SessionManager.session();
        // Clearing the priced data means submit refuses to post until new priced data has been
        // stored in the session for this quotation.
        session.setQuickQuotationSummaryData(null);
        // With the flag false, onResume clears stored media picks instead of uploading stale ones
        // left from an earlier screen.
        session.setIsUserFromPickingImages(false);
        mediaFilesUploadedJSONArray = new JSONArray();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Title views come from the custom toolbar layout and are set up only when an action
            // bar exists.
            iBUILDTextView titleTextview = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_title);
            iBUILDTextView subtitle = (iBUILDTextView) toolbar.findViewById(R.id.toolbar_custom_subtitle);
            titleTextview.setText(R.string.submit_quotation_summary);
            titleTextview.setMaxLines(2);
            titleTextview.setTypeface(AppConfig.getAppFont(AppController.getAppContext()));
            subtitle.setVisibility(View.GONE);
        }
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorAccent));
        pDialog.setCancelable(true);

        addAttachmentsButton = (iBUILDTextView) findViewById(R.id.addphototext);
        servicesRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view_menu_items);
        submitServices = (iBUILDButton) findViewById(R.id.submit_services);
        cancelEditing = (iBUILDButton) findViewById(R.id.cancel_services);
        startDateImage = (ImageView) findViewById(R.id.start_date_image);
        endDateImage = (ImageView) findViewById(R.id.end_date_image);
        startDateTag = (iBUILDTextView) findViewById(R.id.event_date_tag);
        iBUILDTextView endDateTag = (iBUILDTextView) findViewById(R.id.end_date_tag);
        startDateText = (iBUILDEditText) findViewById(R.id.event_date_text);
        endDateText = (iBUILDEditText) findViewById(R.id.end_date_text);
        // Not focusable, so a tap opens the date picker through the click listeners instead of the
        // keyboard.
        startDateText.setFocusable(false);
        endDateText.setFocusable(false);
        quotationText = (iBUILDEditText) findViewById(R.id.quotationedittext);
        // The note sent as "note" is capped at 256 characters.
        quotationText.setMaxLength(256);
        startDateTag = (iBUILDTextView) findViewById(R.id.event_date_tag);
        startDateText = (iBUILDEditText) findViewById(R.id.event_date_text);
        endDateText = (iBUILDEditText) findViewById(R.id.end_date_text);
        iBUILDTextView instructionsTagText = (iBUILDTextView) findViewById(R.id.instructions_tag_text);
        iBUILDTextView quote_heading = (iBUILDTextView) findViewById(R.id.top_title);
        Typeface mFont = AppConfig.getAppFontBold(this);

        instructionsTagText.setTypeface(mFont);
        mFont = AppConfig.getAppFont(this);
        quotationText.setTypeface(mFont);
        quote_heading.setTypeface(AppConfig.getAppFontBold(this));

        servicesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        servicesRecyclerView.setLayoutManager(linearLayoutManager);

        // On each callback the listener returns at once; the connection check only decides which
        // of two empty paths is taken.
        mAdapterQuotations = new ProjectsAppAdapter(servicesRecyclerView, arrayListSections, () -> {
            if (!AppConfig.hasActiveInternetConnection(SubmitSummaryQuotationActivity.this)) {
                Utils.doNothing();
                return;
            }
            return;
        }, this);

        mFont = AppConfig.getAppFont(this);
        submitServices.setTypeface(mFont);
        cancelEditing.setTypeface(mFont);
        startDateTag.setTypeface(mFont);
        startDateText.setTypeface(mFont);
        endDateText.setTypeface(mFont);
        endDateTag.setTypeface(mFont);
        startDateTag.setTypeface(mFont);

        // Order matters: permissions are requested first, then clicks are wired, then the request
        // data is fetched behind a progress indicator.
        checkPermissions();
        handleOnClickListeners();
        getProjectCategoriesToBePricedData();

        //Set up the recycler view
        documentsRecyclerView = findViewById(R.id.documentsRecyclerView);
        // Initially hidden
        documentsRecyclerView.setVisibility(View.GONE);
        // Add Linear Layout Manager
        documentsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Read from the launching intent under ExtrasTag.loadType.
        loadType = Utils.getIntentString(getIntent(), ExtrasTag.loadType);

    }

    /**
     * Wires every button through IbuildClickListener. The date text field and its icon open the
     * same picker, and the end picker depends on the start date.
     */
    private void handleOnClickListeners() {

        submitServices.setOnClickListener(new IbuildClickListener(SubmitSummaryQuotationActivity.this, submitServices) {
            @Override
            public void Click(View v) {

                // With no attachments, the user is first asked whether to add some; that dialog
                // can still submit without them.
                if (documents.isEmpty()) {
                    addDocumentsPrompt();
                } else {
                    submitAndProcess();

                }


            }
        });

        cancelEditing.setOnClickListener(new IbuildClickListener(SubmitSummaryQuotationActivity.this, cancelEditing) {
            @Override
            public void Click(View v) {
                finish();
            }
        });

        addAttachmentsButton.setOnClickListener(new IbuildClickListener(SubmitSummaryQuotationActivity.this, addAttachmentsButton) {
            @Override
            public void Click(View v) {
                addAttachmentsPrompt();
            }
        });
        startDateText.setOnClickListener(new IbuildClickListener(SubmitSummaryQuotationActivity.this, startDateText) {
            @Override
            public void Click(View v) {
                pickDate("start");
            }
        });
        startDateImage.setOnClickListener(new IbuildClickListener(SubmitSummaryQuotationActivity.this, startDateImage) {
            @Override
            public void Click(View v) {
                pickDate("start");
            }
        });
        endDateText.setOnClickListener(new IbuildClickListener(SubmitSummaryQuotationActivity.this, endDateText) {
            @Override
            public void Click(View v) {
                pickDate("end");
            }
        });
        endDateImage.setOnClickListener(new IbuildClickListener(SubmitSummaryQuotationActivity.this, endDateImage) {
            @Override
            public void Click(View v) {
                pickDate("end");
            }
        });
    }

    /**
     * Two choices. Document sets the type and opens the system file chooser; Image opens the
     * in-app Gallery in mode 2 with at most one selection, under request code 7686. The dialog is
     * dismissed after either choice.
     */
    private void addAttachmentsPrompt() {
        final CharSequence[] items = {"Document", "Image"};
        AlertDialog.Builder builder = new AlertDialog.Builder(SubmitSummaryQuotationActivity.this);
        builder.setTitle(getString(R.string.select_option_));
        builder.setItems(items, (di, position) -> {
            if (position == 0) {
                fileTypeBeingUploaded = "document";
                documentChooser();
            }
            if (position == 1) {
                fileTypeBeingUploaded = "image";
                Intent galleryIntent = Utils.Intent(SubmitSummaryQuotationActivity.this, Gallery.class);
                Utils.putIntentExtra(galleryIntent, ExtrasTag.title, R.string.select_image);
                Utils.putIntentExtra(galleryIntent, ExtrasTag.mode, 2);
                Utils.putIntentExtra(galleryIntent, ExtrasTag.maxSelection, 1);
                Utils.startActivityForResult(SubmitSummaryQuotationActivity.this, galleryIntent, 7686);
            }
            di.dismiss();
        });
        builder.show();

    }

    /**
     * Reuses a five-button dialog layout, showing only two buttons relabeled yes and no-proceed.
     * It cannot be cancelled, so the user must choose either to attach files or to submit without
     * them.
     */
    private void addDocumentsPrompt() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        dialog.setContentView(R.layout.custom_dialog_send_log_one);
        dialog.setCancelable(false);
        iBUILDTextView iBUILDName = (iBUILDTextView) dialog.findViewById(R.id.explanation_ibuildname);
        iBUILDTextView explanation = (iBUILDTextView) dialog.findViewById(R.id.explanation);
        iBUILDName.setText(R.string.tip);
        explanation.setText(getString(R.string.add_boq_disclaimer));
        iBUILDButton yesButton = (iBUILDButton) dialog.findViewById(R.id.btn_record_audio);
        iBUILDButton noBtn = (iBUILDButton) dialog.findViewById(R.id.btn_draw_screen);
        iBUILDButton cancelBtn = (iBUILDButton) dialog.findViewById(R.id.cancel_user_input_recording);
        iBUILDButton okBtn = (iBUILDButton) dialog.findViewById(R.id.record_and_draw);
        iBUILDButton okBtn2 = (iBUILDButton) dialog.findViewById(R.id.write_message);
        yesButton.setVisibility(View.VISIBLE);
        noBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.GONE);
        okBtn.setVisibility(View.GONE);
        okBtn2.setVisibility(View.GONE);

        noBtn.setText(R.string.no_proceed);
        yesButton.setText(R.string.yes);

        // mContext is set in onResume, which has run by the time the user can tap submit.
        noBtn.setOnClickListener(new IbuildClickListener(mContext) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
                submitAndProcess();
            }

        });
        yesButton.setOnClickListener(new IbuildClickListener(mContext) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
                addAttachmentsPrompt();
            }
        });

        dialog.show();
    }

    /**
     * Shows the progress dialog before validating. If the start date is not before the end date it
     * only hides the dialog, and no request is sent.
     */
    private void submitAndProcess() {
        showPDialogALERT(getString(R.string.sending_your_quotation));
        if (AppConfig.isStartDateBeforeEndDateWithMessage(startDateText.getText().toString(), endDateText.getText().toString())) {
            String quote_text = quotationText.getText().toString();
            String url = AppConfig.QUOTATIONS_URL();
            JSONObject quotationJson = new JSONObject();
            JSONObject boq = new JSONObject();
            JSONObject mJsonObject;
            // The session must hold a priced-data object with at least one key; an empty object is
            // refused the same as null.
            if (session.getQuickQuotationSummaryData() == null || session.getQuickQuotationSummaryData().length() == 0) {
                hidePDialogALERT();
                Utils.toast(SubmitSummaryQuotationActivity.this, R.string.kindly_fill_details);
                return;
            }
            mJsonObject = session.getQuickQuotationSummaryData();
            try {
                // Repair projects put the priced data under "services" and other types under
                // "sections", matching the keys read when the request was loaded.
                if (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR) {
                    boq.put("services", mJsonObject);
                } else {
                    boq.put("sections", mJsonObject);

                }
                quotationJson.put("boq", boq);
                quotationJson.put("note", quote_text);
                quotationJson.put("role_id", session.getRole_ID_OfUserInBusinessCurrentlyLoggedIn());
                quotationJson.put("business_id", session.getBusinessLoggedInId());
                quotationJson.put("request_id", session.getQuotationRequestbeingViewedID());
                // Numeric file ids from both upload tasks; the array is empty when the user chose
                // to proceed without attachments.
                quotationJson.put("documents", mediaFilesUploadedJSONArray);
                // Dates are sent as the displayed text, in the picker's unpadded year-month-day
                // form.
                quotationJson.put("expected_start_date", startDateText.getText().toString());
                quotationJson.put("expected_end_date", endDateText.getText().toString());
                Utils.LogE(TAG, "Old data: " + quotationJson);
                submitQuickQuotationData(url, quotationJson);
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, quote_text, quotationJson, boq, mJsonObject);
                Utils.toastException(SubmitSummaryQuotationActivity.this, ex);
                hidePDialogALERT();
            }
        } else {
            hidePDialogALERT();
        }

    }

    /**
     * An end date needs a start date first. The dialog always opens on today; the start picker's
     * minimum is today (offset 0 days), and the end picker's minimum is the chosen start date
     * converted to milliseconds by AppConfig.
     */
    private void pickDate(final String purpose) {
        if (!purpose.equals("start")) {
            if (startDateString == null) {
                Utils.toast(getBaseContext(), R.string.pick_start_date_first_);
                return;
            }
        }
        Calendar minCal = Calendar.getInstance();
        int minCalDaysAfter = 0;
        minCal.add(Calendar.DAY_OF_MONTH, minCalDaysAfter);

        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(SubmitSummaryQuotationActivity.this,
                (view, year, monthOfYear, dayOfMonth) -> {
                    if (purpose.equals("start")) {
                        // The picker's month is zero-based, so 1 is added: month index 2 is stored
                        // as 3.
                        startDateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        startDateText.setText(startDateString);
                    } else {
                        endDateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        endDateText.setText(endDateString);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        if (purpose.equals("start")) {
            dialog.getDatePicker().setMinDate(minCal.getTimeInMillis());
        }else{
            dialog.getDatePicker().setMinDate(AppConfig.getMillisecondsFromNormalDate(this.startDateString));
        }
        dialog.setOnDismissListener(dialog1 -> {
        });
        dialog.show();
    }

    /**
     * Permissions are requested under code 1, which PermissionGranted and PermissionDenied check.
     * The session flag decides both whether anything is added and whether the request is made.
     */
    private void checkPermissions() {
        permissionUtils = new PermissionUtils(SubmitSummaryQuotationActivity.this);
        if (!session.isExternalStoragePermissionGranted()) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!session.isExternalStoragePermissionGranted()) {
            permissionUtils.check_permission(permissions, getString(R.string.kindly_allow_our_app_access), 1);
        }
    }

    /**
     * Returns false while the request data has not loaded. Otherwise it returns true unless some
     * service or section name is missing from the session's priced data text, compared lowercase
     * as a substring, so "roof" also matches "roofing". If an exception occurs, allEntered keeps
     * the value it had at that point.
     */
    private boolean checkIfAllAmountsHaceBeenEntered() {
        StringBuilder allNames = new StringBuilder();
        boolean allEntered = false;
        JSONObject mainMJsonObject = null;
        JSONArray arr;
        JSONObject mJsonObject;
        if (!projectCategoriesToBePriced.equals("")) {
            // get project amounts to be priced
            allEntered = true;
            try {
                mainMJsonObject = new JSONObject(projectCategoriesToBePriced);
                // The project type here comes from the stored response's own "type" field, not
                // from the session.
                if (ProjectType.get(mainMJsonObject.optString("type")) == ProjectType.REPAIR) {
                    arr = mainMJsonObject.getJSONArray("services");
                    for (int x = 0; x < arr.length(); x++) {
                        mJsonObject = arr.getJSONObject(x);
                        Names_Id_Model.Service ser = new Names_Id_Model.Service(mJsonObject);
                        allNames.append(mJsonObject.getString("name"));
                        if (!session.getQuickQuotationSummaryData().toString().toLowerCase().contains(ser.getName().toLowerCase())) {
                            allEntered = false;
                        }
                    }
                } else {
                    arr = mainMJsonObject.optJSONArray("sections");
                    if (arr != null) {
                        for (int x = 0; x < arr.length(); x++) {
                            mJsonObject = arr.getJSONObject(x);
                            Names_Id_Model.Section sec = new Names_Id_Model.Section(mJsonObject);
                            allNames.append(mJsonObject.getString("name"));
                            if (!session.getQuickQuotationSummaryData().toString().toLowerCase().contains(sec.getName().toLowerCase())) {
                                allEntered = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), allNames, projectCategoriesToBePriced, mainMJsonObject);
            }
        }
        return allEntered;

    }

    /**
     * Accepts any MIME type and only openable content; shows a toast when no app can handle the
     * chooser.
     */
    private void documentChooser() {
        Intent intent = Utils.Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            Utils.startActivityForResult(this,
                    Intent.createChooser(intent, getString(R.string.select_file_to_upload)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Utils.toast(SubmitSummaryQuotationActivity.this, R.string.please_install_file_manager);
        }
    }

    /**
     * Only a successful document pick is handled. The chosen content is copied into storage by
     * Utils.saveFileInStorage, and the copied file's absolute path is what gets uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {

            // Get the Uri of the selected file
            Uri uri = data.getData();
            if (uri != null) {
                Utils.LogD("File", "File Uri: ", uri);
            }
            fileUri = uri;
            // Copy the file into storage, then upload it
            Utils.saveFileInStorage(uri, this, file -> {
                selectedFilePath = file.getAbsolutePath();
                chosenFile = true;
                new UploadFilesToServer().execute();
                return null;
            });

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves a filesystem path from fileUri. A resolved path that is not a regular file stops
     * here, and with no connection nothing happens. When no path resolves but a connection exists,
     * the task still starts with the previous chosenFile value.
     */
    private void uploadFile() {
        if (fileUri != null) {
            selectedFilePath = FilePath.getPath(this, fileUri);
        } else {
            selectedFilePath = null;
        }
        if (selectedFilePath != null) {
            chosenFile = true;
            File file_exists = new File(selectedFilePath);
            boolean file_isfile = file_exists.isFile();
            if (!file_isfile) {
                Utils.doNothing();
                return;
            }
            if (RssConnectionDetector.isConnectingToInternet(SubmitSummaryQuotationActivity.this)) {
                chosenFile = true;
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        } else {
            if (RssConnectionDetector.isConnectingToInternet(SubmitSummaryQuotationActivity.this)) {
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        }

    }

    /**
     * Uploads the file at selectedFilePath as a project document. onPreExecute and onPostExecute
     * run on the UI thread, and only doInBackground runs off it.
     */
    private class UploadFilesToServer extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            pDialog.setTitleText(getString(R.string.uploading_document___));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadVideo();
        }

        private String uploadVideo() {
            String attachedFileCategory = "project_document";
            // The document type and category travel as query parameters on the file upload
            // endpoint.
            String url = session.getEnvironmentUrl() + "fileuploads/?type=document&category=" + attachedFileCategory;
            return Utils.uploadVideo(session, url, chosenFile, selectedFilePath);
        }

        @Override
        protected void onPostExecute(String result) { // Result returned from our doInBackground
            JSONObject obj = null;
            // A non-JSON result is shown to the user as-is.
            if (Utils.isValidJSON(result)) {
                try {
                    obj = new JSONObject(result);
                    String message = obj.getString("message");
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(obj, AppController.getAppContext())) {
                        // The first element of "data" must be a numeric id; if Long.valueOf fails,
                        // the catch reports it and no id is added.
                        String newlyUploadedImage = obj.getJSONArray("data").getString(0);
                        mediaFilesUploadedJSONArray.put(Long.valueOf(newlyUploadedImage));
                        navigateOnResponseDocuments("document");
                    }
                    Utils.toast(SubmitSummaryQuotationActivity.this.getBaseContext(), message);
                } catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, result, obj);
                }
            } else {
                Utils.toast(SubmitSummaryQuotationActivity.this.getBaseContext(), result);
            }
            Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);
            // The button label follows the id array, so it reads "attach more" as soon as
            // anything has been uploaded for this quotation.
            if (mediaFilesUploadedJSONArray.length() > 0) {
                addAttachmentsButton.setText(R.string.attach_more_files);
            } else {
                addAttachmentsButton.setText(R.string.attach_files);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Rebuilds the whole list from the id array on each call, so after two uploads it holds "File
     * 1" and "File 2", with fixed placeholder size and type and no link. The documentsCategory
     * argument only goes into error reports.
     */
    private void navigateOnResponseDocuments(String documentsCategory) {
        documents.clear();
        ContractorAttachmentsAdapter documentsAdapter = new ContractorAttachmentsAdapter(SubmitSummaryQuotationActivity.this, documents);
        // Hides the shared progress dialog before the list is rebuilt.
        pDialog.hide();
        for (int e = 0; e < mediaFilesUploadedJSONArray.length(); e++) {
            Document document = new Document();
            try {
                document.setId(ID.Document.wrap(mediaFilesUploadedJSONArray.getLong(e)));
                document.setName("File " + (e + 1));
                document.setExtension("document");
                document.setType("other");
                document.setSize("5");
                document.setLink("");
                document.setMimeType("");
                document.setCreatedAt(null);
                document.setCreatedBy(null);
                documents.add(document);
                // The adapter is set and the list made visible inside the loop, so it shows as
                // soon as the first entry is added.
                documentsRecyclerView.setAdapter(documentsAdapter);
                documentsAdapter.notifyDataSetChanged();
                documentsRecyclerView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), SubmitSummaryQuotationActivity.this, documentsCategory, e, document);
            }
        }

    }

    /**
     * Posts the quotation data to the given url.
     */
    private void submitQuickQuotationData(final String url, final JSONObject quotationJson) {
        Utils.LogI("DATA QUOTATION==> ", quotationJson);
        // Disabled until the response or error arrives, so a second tap cannot post the same
        // quotation twice.
        submitServices.setEnabled(false);
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, quotationJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                submitServices.setEnabled(true);
                JSONObject obj = null;
                String myResponse = response.toString();
                Utils.LogI(TAG, "Response data: ", myResponse);
                hidePDialogALERT();
                try {
                    obj = new JSONObject(myResponse);
                    // On success the status update is fired without waiting for its result, then
                    // the success page is opened and this screen finishes. Otherwise the server's
                    // status_message is shown.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(obj, AppController.getAppContext()) == true) {
                        sendExpressionRequest(ExpressionOfInterestStatus.QUOTED.toKey());
                        Intent mIntent = Utils.Intent(SubmitSummaryQuotationActivity.this, SharedMainActivity.class);
                        mIntent.putExtra("name", ActivityName.SUCCESS_PAGE);
                        mIntent.putExtra("message", getString(R.string.quotation_successful));
                        mIntent.putExtra("title", getString(R.string.quote_sent));
                        mIntent.putExtra("msg_prompt", getString(R.string.message_customer_coordinate));
                        mIntent.putExtra("chat_with", getString(R.string.view_quotes));
                        mIntent.putExtra("success_action", WalletSuccess.SuccessAction.QuoteSubmitted);
                        Utils.startActivity(SubmitSummaryQuotationActivity.this, mIntent);
                        finish();
                    } else {
                        Utils.toast(getBaseContext(), obj.getString("status_message"));
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, url, quotationJson, response,
                            obj);
                }
            }
        }, error -> {
            submitServices.setEnabled(true);
            hidePDialogALERT();
            Utils.LogD(TAG, "Error: " + error.getMessage());
            Utils.toast(getBaseContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, SubmitSummaryQuotationActivity.this);
            }
        };
        // Zero initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
    }

    /**
     * Updates the title even when the dialog is already showing, and shows it only if hidden, so
     * nothing is shown twice.
     */
    private void showPDialogALERT(String message) {
        pDialog.setTitleText(message);

        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses only while the dialog is showing and the activity is not finishing.
     */
    private void hidePDialogALERT() {
        if (pDialog.isShowing() && ! SubmitSummaryQuotationActivity.this.isFinishing())
            pDialog.dismiss();
    }

    /**
     * Fetches the request by its session id with an empty JSON body, stores the raw response text,
     * then parses it into list items. Without an id it only logs.
     */
    private void getProjectCategoriesToBePricedData() {
        HashMap<String, String> params = new HashMap<>();
        showProgress(getString(R.string.please_wait__));
        ID.QuotationRequest quotationRequestID = session.getQuotationRequestbeingViewedID();
        if (quotationRequestID != null) {
            String url = AppConfig.QUOTATION_REQUESTS() + "/" + quotationRequestID;
            JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET,
                    url, new JSONObject(params), response -> {
                dismissProgress();
                projectCategoriesToBePriced = response.toString();
                processProjectDataToSubmitTheirIDS(response);
            }, error -> {
                dismissProgress();
                Utils.toast(SubmitSummaryQuotationActivity.this, AppConfig.getVolleyErrorMessageToDisplay(error));
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return AppConfig.getHeadersForJsonUSER(session, SubmitSummaryQuotationActivity.this);
                }
            };
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
        } else {
            Utils.LogE("Missing ID in getProjectCategoriesToBePricedData");
        }
    }

    /**
     * An error code of 1 finishes the screen and shows the server message. Otherwise it reads
     * data.services for repair projects, using the session's project type, and data.sections for
     * others, filling a missing featured image by looking up the item's name. A bad item stops the
     * loop, and the items added before it remain.
     */
    private void processProjectDataToSubmitTheirIDS(JSONObject mainjsonObject) {
        arrayListSections.clear();
        JSONObject jsonObject;
        try {
            if (Utils.getErrorCode(mainjsonObject) == 1) {
                finish();
                Utils.toast(getBaseContext(), mainjsonObject.getString("message"));
                return;
            }
            jsonObject = mainjsonObject.getJSONObject("data");
            try {
                if (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR) {
                    JSONArray arr = jsonObject.getJSONArray("services");
                    for (int d = 0; d < arr.length(); d++) {
                        JSONObject object = arr.getJSONObject(d);
                        Names_Id_Model.ProjectService pro = new Names_Id_Model.ProjectService(object);
                        if (pro.getFeatured_image_link() == null) {
                            pro.setFeatured_image_link(Utils.getImageFromAllServicesList(session, object.getString("name"), "featured_image_link"));
                        }
                        arrayListSections.add(pro);
                        AddItemToAdapter(pro);
                    }
                } else {
                    JSONArray childJsonArray = jsonObject.getJSONArray("sections");
                    for (int h = 0; h < childJsonArray.length(); h++) {
                        JSONObject object = childJsonArray.getJSONObject(h);
                        Names_Id_Model.ProjectSection pro = new Names_Id_Model.ProjectSection(object);
                        if (pro.getFeatured_image_link() == null) {
                            pro.setFeatured_image_link(Utils.getImageFromAllSectionsList(session, object.getString("name"), "featured_image_link"));
                        }
                        arrayListSections.add(pro);
                        AddItemToAdapter(pro);
                    }
                }
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), mainjsonObject, jsonObject);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this);
        }
    }

    /**
     * Adds one item and sets the adapter again on each call, making the list visible once the
     * first item arrives.
     */
    private void AddItemToAdapter(DisplayableItem mItem) {
        mAdapterQuotations.addItem(mItem);
        servicesRecyclerView.setAdapter(mAdapterQuotations);
        servicesRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * mContext is assigned here, before any dialog listener can use it. When returning from image
     * picking, the picks are uploaded; otherwise stored picks are cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        mContext = this;
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            clearSharedPreferencesForMedias();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.LogD("SUBMIT QUOTES", "onAttachedToWindow");
        // A null country counts as not a monopoly funder, so the wallet check still runs.
        ClientCountry cc = session.getUserCountry();
        Utils.LogI("my country is: ", cc, " - ", ((cc == null) ? "<<Unknown>>" : cc.toString()));

        // confirm the user's wallet balance before responding to the bid
        if (cc == null || cc.isMonopolyFunder() == false) {
            Handler handler = new Handler();
            final Runnable r = () -> Utils.confirmWalletBalanceAsAMinimumOf(session, SubmitSummaryQuotationActivity.this, WalletAccessPurpose.RESPONDING_TO_BID);
            // delayed so the dialog is not shown before the background is settled
            handler.postDelayed(r, 500L);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.LogD("SUBMIT QUOTES", "onDetachedFromWindow");
    }

    /**
     * Clears the flag first so a later resume does not upload the same picks again. The list is
     * always empty after clear, so the placeholder goes in at index 0 and the names from
     * getChannelsNamesFromPrefs follow.
     */
    private void processIncomingMediaItems() {
        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();
        String[] categories = getChannelsNamesFromPrefs();
        if (mediaItemsList.size() == 0) {
            A_Simple_Name_Model item_name = new A_Simple_Name_Model();
            item_name.setName("initialicon");
            mediaItemsList.add(item_name);
        }
        for (String category : categories) {
            A_Simple_Name_Model item_name = new A_Simple_Name_Model();
            item_name.setName(category);
            mediaItemsList.add(item_name);

        }
        // Starts at 1 to skip the placeholder: with two picked paths the list has three entries
        // and tasks run for indexes 1 and 2. AsyncTask.execute uses the serial executor, so these
        // uploads run one after another.
        for (int x = 1; x < mediaItemsList.size(); x++) {
            chosenFile = true;

            String[] uploadArgs = {mediaItemsList.get(x).getName(), String.valueOf(x)};
            new UploadFilesToServerIMAGE().execute(uploadArgs);
        }
    }

    private void clearSharedPreferencesForMedias() {
        // Access the Shared Preferences
        SharedPreferences SelectedCategoriesNames = getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        // Get a SharedPreferences editor
        SharedPreferences.Editor editor = SelectedCategoriesNames.edit();
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.clear();
        editor.apply();
    }


    /**
     * Uploads one picked image as a project image. params[0] is the local file path and params[1]
     * is the item's index, kept in uploadIndex.
     */
    private class UploadFilesToServerIMAGE extends AsyncTask<String, Void, String> {
        String uploadIndex;

        @Override
        protected void onPreExecute() {
            pDialog.setTitleText(getString(R.string.uploading_image___));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            uploadIndex = params[1];
            pDialog.show();
            return uploadVideo(url);
        }

        private String uploadVideo(String filepath) {
            String attachedFileCategory = "project_image";
            String url = session.getEnvironmentUrl() + "fileuploads/?type=image&category=" + attachedFileCategory;
            return Utils.uploadVideo(session, url, chosenFile, filepath);
        }

        @Override
        protected void onPostExecute(String result) { // Result returned from our doInBackground
            JSONObject obj;
            if (Utils.isValidJSON(result)) {
                try {
                    obj = new JSONObject(result);
                    String message = obj.getString("message");
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(obj, AppController.getAppContext())) {
                        String newlyUploadedImage = obj.getJSONArray("data").getString(0);
                        mediaFilesUploadedJSONArray.put(Long.valueOf(newlyUploadedImage));
                        // Images are listed in the same attachment list as documents, as numbered
                        // files.
                        navigateOnResponseDocuments("image");
                    }
                    Utils.toast(SubmitSummaryQuotationActivity.this.getBaseContext(), message);
                } catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, result);
                }
            } else {
                Utils.toast(SubmitSummaryQuotationActivity.this.getBaseContext(), result);
            }
            Utils.LogI("UPLOADED DOCUEMNTS==> ", mediaFilesUploadedJSONArray);
            if (mediaFilesUploadedJSONArray.length() > 0) {
                addAttachmentsButton.setText(R.string.attach_more_files);
            } else {
                addAttachmentsButton.setText(R.string.attach_files);
            }
            super.onPostExecute(result);
        }
    }



    /**
     * Hands the result to PermissionUtils, which calls back the matching method below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * For request code 1 it stores the granted state and clears the gallery's static selections.
     */
    @Override
    public void PermissionGranted(int request_code) {
        Utils.LogI("PERMISSION", "GRANTED");
        if (request_code == 1) {
            session.setIsExternalStoragePermissionGranted(true);
            OpenGallery.selected.clear();
            OpenGallery.imagesSelected.clear();
        }
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        Utils.LogI("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void PermissionDenied(int request_code) {
        Utils.LogI("PERMISSION", "DENIED");
        // Storing false makes checkPermissions ask again the next time this screen is created.
        if (request_code == 1) {
            session.setIsExternalStoragePermissionGranted(false);
        }
    }

    @Override
    public void NeverAskAgain(int request_code) {
        Utils.LogI("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override
    public void onPause() {
        // Always call the superclass method first
        super.onPause();
    }

    /**
     * PATCHes the request's interest status for the logged-in business, sending ids as strings of
     * their raw values. The response is ignored, and an error only dismisses the progress dialog.
     */
    private void sendExpressionRequest(final String quotationStatus) {
        Map<String, String> rootObj = new HashMap<>();
        rootObj.put("project_quotation_request_id", String.valueOf(session.getQuotationRequestbeingViewedID().val()));
        rootObj.put("business_id", String.valueOf(session.getBusinessLoggedInId().val()));
        rootObj.put("new_status", quotationStatus);

        String url = AppConfig.UPDATE_EXPRESSION_INTEREST_URL();
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.PATCH,
                url, new JSONObject(rootObj), response -> {
        }, error -> pDialog.dismiss()) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, SubmitSummaryQuotationActivity.this);
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");

    }

    /**
     * Hands the interest request to ProjectUtils with a null argument and two callbacks that each
     * return null.
     */
    private void sendInterestRequest(ID.QuotationRequest project_quotation_request_id) {
        ProjectUtils.INSTANCE.sendInterestRequest(this, session, project_quotation_request_id, null,
                () -> null, () -> null);
    }
}
