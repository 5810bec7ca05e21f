/*
 * Collects the start and end dates, the budget and an optional featured image for a new project,
 * as one slide of a multi-step flow built on IbuildSlideFragment. CreateView wires the form: the
 * date and time pickers fill the text fields and the string fields that mirror them.
 * validateKeyDetailsEntered runs from both the submit button and canMoveFurther, and writes the
 * dates and budget into the session's project-creation JSON. Images arrive through activity
 * results (picker, crop, camera) or, in onResume, from names returned by
 * getChannelsNamesFromPrefs. UploadFilesToServer posts them and stores the returned link as
 * featured_image, while submitEvent posts the form to the projects endpoint.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.cropimage.Crop;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.FilePath;
import global.ibuild.modules.support_modules.helpers.ImageConverter;
import global.ibuild.modules.support_modules.helpers.RssConnectionDetector;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.helpers.ShrinkBitmapConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creating an event module(step 1)
 */
public class BasicProjectDetailsFragment extends IbuildSlideFragment {

    /**
     * Text fields read during validation. The three date and time fields are made non-focusable in
     * CreateView, so only the picker dialogs write into them.
     */
    private iBUILDEditText timeText, startDateText, endDateText, projectBudgetText;
    private iBUILDTextView addPhotoTextView;
    /**
     * Strings mirrored from the form. The pickers set the start and end dates in year-month-day
     * form without zero padding, validation re-reads them from the text fields, and submitEvent
     * sends them as the request body.
     */
    private String startDateString, endDateString, projectBudgetString, eventTimeSTring, eventLocationString, projectNameString;
    private RelativeLayout previewLayout;
    /**
     * Shrunk bitmap of the most recently picked or cropped image, encoded into stringImage right
     * after it is produced.
     */
    private Bitmap selectedImage;
    /**
     * String encoding of selectedImage. It is used for the 5120000-character size limit and is
     * decoded again by previewMedia to fill the preview.
     */
    private String stringImage;
    /**
     * Source URI of the last chosen or cropped image. beginCrop reads it, the remove button clears
     * it, and uploadFile resolves it to a file path.
     */
    private Uri fileUri;
    private ProgressBar progressBar;
    // LogCat tag
    private String TAG = "WelcomeScreenActivity";
    /**
     * The instance actually used is the one created later in CreateView, which is set to be
     * non-cancelable.
     */
    private ProgressDialog pDialog;
    private SessionManager session;
    /**
     * Overwritten by whichever validation step fails and returned by cantMoveFurtherErrorMessage,
     * so it always describes the most recent failure. A passing validation leaves its previous
     * text unchanged.
     */
    private String messageOnFailedDataInput = "Kindly enter all details to proceed";
    private ImageView imgPreview;
    /**
     * Progress dialog shown by UploadFilesToServer for the duration of an upload.
     */
    private SweetAlertDialog pDialogSweet;
    /**
     * Set by previewMedia. The crop button and preview taps only start cropping while this is
     * true.
     */
    private boolean isImage = false;
    private ImageButton btnRemoveImage;
    private ImageButton btnCrop;
    /**
     * Availability chosen with the private/public radio group, starting as "private" to match the
     * default.
     */
    private String eventAvaiability = "private";
    /**
     * Passed to Utils.uploadVideo. It is set by previewMedia and uploadFile and reset by the
     * remove button.
     */
    private boolean chosenFile = false;
    /**
     * Request code matched in onActivityResult for results coming back from the camera.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;

    public BasicProjectDetailsFragment() {

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view.
        final View view = inflater.inflate(R.layout.fragment_capture_basic_proj_details_new_design, container, false);
        session = SessionManager.session();
        pDialog = new ProgressDialog(getActivity());
        pDialogSweet = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        // Non-cancelable so the user cannot dismiss the progress dialog while an upload is
        // running.
        pDialogSweet.setCancelable(false);

        final ImageButton attachButton = (ImageButton) view.findViewById(R.id.attachButton);
        btnRemoveImage = (ImageButton) view.findViewById(R.id.btColse);
        // The remove and crop buttons stay hidden until previewMedia shows them for a chosen file.
        btnRemoveImage.setVisibility(View.GONE);
        btnCrop = (ImageButton) view.findViewById(R.id.btCrop);
        btnCrop.setVisibility(View.GONE);
        btnCrop.setOnClickListener(new IbuildClickListener(this, btnCrop) {
            @Override
            public void Click(View v) {
                // Cropping needs an image URI. isImage only becomes true once an image has passed
                // the size check in previewMedia.
                if (isImage == true) {
                    beginCrop(fileUri);
                }
            }
        });
        addPhotoTextView = (iBUILDTextView) view.findViewById(R.id.addphototext);
        previewLayout = (RelativeLayout) view.findViewById(R.id.fileactions);
        // The preview area stays hidden until an image is previewed.
        previewLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.spinenewpost_progressbar);
        imgPreview = (ImageView) view.findViewById(R.id.imgPreview_attach);

        // Tapping the preview image starts the same crop flow as the crop button.
        imgPreview.setOnClickListener(new IbuildClickListener(this, imgPreview) {
            @Override
            public void Click(View v) {
                if (isImage == true) {
                    beginCrop(fileUri);
                }
            }
        });

        attachButton.setOnClickListener(new IbuildClickListener(this, attachButton) {
            @Override
            public void Click(View v) {
                // The soft keyboard is closed before the gallery activity opens.
                hideKeyboard();
                showImageChooser();
            }
        });
        attachButton.setVisibility(View.VISIBLE);
        // The text link stays hidden until an image arrives, at which point it is relabeled
        // "change image" and shown again.
        addPhotoTextView.setVisibility(View.GONE);
        addPhotoTextView.setOnClickListener(new IbuildClickListener(this, addPhotoTextView) {
            @Override
            public void Click(View v) {
                hideKeyboard();
                showImageChooser();
            }
        });
        // Only the URI, the chosen flag, the preview and its buttons are reset. selectedImage,
        // stringImage and any featured_image already written to the session JSON keep their
        // values.
        btnRemoveImage.setOnClickListener(new IbuildClickListener(this, btnRemoveImage) {
            @Override
            public void Click(View v) {
                fileUri = null;
                chosenFile = false;

                imgPreview.setImageBitmap(null);
                chosenFile = false;
                btnRemoveImage.setVisibility(View.GONE);
                btnCrop.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
            }
        });
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        session = SessionManager.session();
        Utils.LogI("CRET ACT", "USER ID==>+" + session.getUserId());
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
        ImageView startDateImage = (ImageView) view.findViewById(R.id.start_date_image);
        ImageView endDateImage = (ImageView) view.findViewById(R.id.end_date_image);

        final iBUILDTextView eventDescriptionTextTag = (iBUILDTextView) view.findViewById(R.id.event_description_tag);
        iBUILDTextView addBudgetTag = (iBUILDTextView) view.findViewById(R.id.ad_budget_tag);
        iBUILDEditText addBudgetText = (iBUILDEditText) view.findViewById(R.id.ad_budget_text);
        projectBudgetText = (iBUILDEditText) view.findViewById(R.id.event_description_text);
        // The budget label includes the user's currency id with all spaces removed.
        eventDescriptionTextTag.setText(getString(R.string.project_budget_with_parenthetical_currency_arg, session.getCurrentUserCurrency().getId().replace(" ", "")));
        // The hint shows the currency's example quantity, formatted by
        // CurrencyQuantity.prettyString.
        projectBudgetText.setHint(getString(R.string.i_e_currency_value_with_arg,CurrencyQuantity.prettyString(session.getCurrentUserCurrency().getExampleQuantity())));
        // The ten-character limit counts the commas the formatter inserts, so "1,234,567" uses
        // nine of the ten.
        projectBudgetText.setMaxLength(10);
        // The watcher reformats the budget with thousands separators as the user types.
        addTextChangedListenerToBudget();

        final iBUILDTextView eventDateTextTag = (iBUILDTextView) view.findViewById(R.id.event_date_tag);
        iBUILDTextView endDateTag = (iBUILDTextView) view.findViewById(R.id.end_date_tag);
        startDateText = (iBUILDEditText) view.findViewById(R.id.event_date_text);
        endDateText = (iBUILDEditText) view.findViewById(R.id.end_date_text);
        timeText = (iBUILDEditText) view.findViewById(R.id.event_time_text);
        iBUILDEditText eventDurationBox = (iBUILDEditText) view.findViewById(R.id.event_location_text);
        iBUILDEditText eventSel_otherTypeText = (iBUILDEditText) view.findViewById(R.id.event_duration_text);
        iBUILDTextView eventTypeTextTag = (iBUILDTextView) view.findViewById(R.id.event_time_tag);
        iBUILDTextView eventDurationTag = (iBUILDTextView) view.findViewById(R.id.event_duration_tag);
        iBUILDTextView eventLocationTag = (iBUILDTextView) view.findViewById(R.id.event_location_tag);

        projectBudgetText.setHint(getString(R.string.i_e_currency_value_with_arg,CurrencyQuantity.prettyString(session.getCurrentUserCurrency().getExampleQuantity())));
        iBUILDEditText eventTypeOther = (iBUILDEditText) view.findViewById(R.id.event_type_text);
        // The event-type input, its layout and the spinner are hidden, so the slide shows only
        // dates, time, budget and image.
        eventTypeOther.setVisibility(View.GONE);
        eventTypeOther.setVisibility(View.GONE);
        iBUILDTextView eventTypeTag = (iBUILDTextView) view.findViewById(R.id.event_type_tag);

        LinearLayout layoutEventType = (LinearLayout) view.findViewById(R.id.event_type_layout);
        layoutEventType.setVisibility(View.GONE);
        // Making these fields non-focusable stops the keyboard from opening; their click listeners
        // open pickers instead.
        eventDurationBox.setFocusable(false);
        startDateText.setFocusable(false);
        endDateText.setFocusable(false);
        timeText.setFocusable(false);

        iBUILDButton alertButtonSubmit = (iBUILDButton) view.findViewById(R.id.alert_button_submit);
        iBUILDButton alertButtonCancel = (iBUILDButton) view.findViewById(R.id.alert_button_cancel);

        Spinner selectEventSpinner = (Spinner) view.findViewById(R.id.event_type_spinner);
        selectEventSpinner.setVisibility(View.GONE);
        // One app font is applied to every label, field and button on the slide.
        Typeface tf = AppConfig.getAppFont(getActivity());
        alertButtonCancel.setTypeface(tf);
        alertButtonSubmit.setTypeface(tf);
        projectBudgetText.setTypeface(tf);
        addBudgetText.setTypeface(tf);
        addBudgetTag.setTypeface(tf);
        eventDescriptionTextTag.setTypeface(tf);
        eventTypeTextTag.setTypeface(tf);
        timeText.setTypeface(tf);
        eventDateTextTag.setTypeface(tf);
        addPhotoTextView.setTypeface(tf);
        startDateText.setTypeface(tf);
        eventLocationTag.setTypeface(tf);
        eventDurationBox.setTypeface(tf);
        addBudgetTag.setTypeface(tf);
        addBudgetText.setTypeface(tf);
        eventDurationTag.setTypeface(tf);
        eventSel_otherTypeText.setTypeface(tf);
        eventTypeOther.setTypeface(tf);
        eventTypeTag.setTypeface(tf);
        endDateText.setTypeface(tf);
        endDateTag.setTypeface(tf);

        alertButtonCancel.setOnClickListener(new IbuildClickListener(this, alertButtonCancel) {
            @Override
            public void Click(View view) {
                // Cancel closes the hosting activity without running any validation.
                getActivity().finish();
            }
        });

        alertButtonSubmit.setOnClickListener(new IbuildClickListener(this, alertButtonSubmit) {
            @Override
            public void Click(View view) {
                // submitEvent runs only after validation passes. A failure leaves its reason in
                // messageOnFailedDataInput for cantMoveFurtherErrorMessage.
                if (validateKeyDetailsEntered()) {
                    submitEvent();
                }
            }
        });

        eventDurationBox.setOnClickListener(new IbuildClickListener(this, eventDurationBox) {
            @Override
            public void Click(View view) {
            }
        });
        // Maps the checked radio id to the availability string. Any other id leaves the current
        // value as it is.
        Utils.setOnCheckedChangeListener(radioGroup, (group, checkedId) -> {
            switch (checkedId) {
                case R.id.private_radio: {
                    eventAvaiability = "private";
                    break;
                }
                case R.id.public_radio: {
                    eventAvaiability = "public";
                    break;
                }
            }
        });
        // The start date can be picked by tapping either the text field or the calendar icon.
        startDateText.setOnClickListener(new IbuildClickListener(this, startDateText) {
            @Override
            public void Click(View view) {
                pickDate("start");
            }
        });
        startDateImage.setOnClickListener(new IbuildClickListener(this, startDateImage) {
            @Override
            public void Click(View view) {
                pickDate("start");
            }
        });
        // The end-date triggers call pickDate with "end", which refuses to open until a start date
        // has been chosen.
        endDateText.setOnClickListener(new IbuildClickListener(this, endDateText) {
            @Override
            public void Click(View view) {
                pickDate("end");
            }
        });
        endDateImage.setOnClickListener(new IbuildClickListener(this, endDateImage) {
            @Override
            public void Click(View view) {
                pickDate("end");
            }
        });
        // Opens a 24-hour time picker that starts at the current time.
        timeText.setOnClickListener(new IbuildClickListener(this, timeText) {
            @Override
            public void Click(View view) {
                pickTime();
            }
        });
        loadAllItems();
        // For a sub-project, the budget, timeline, end-date and header labels are swapped for
        // sub-project wording. This replaces the currency-bearing budget label set above.
        if(session.getIsProjectBeingCreatedASubProject()){
            eventDescriptionTextTag.setText(getString(R.string.what_is_your_budget));
            eventDateTextTag.setText(R.string.what_are_your_timelines_);
            endDateTag.setText(R.string.sub_project_end_date_);
            iBUILDTextView header = (iBUILDTextView) view.findViewById(R.id.event_typne_tag);
            header.setText(R.string.enter_a_few_more_details_below_);
        }
        return view;
    }

    /**
     * Reformats the budget field after every edit: it corrects leading zeros and dots, strips
     * commas and reapplies AppConfig's decimal format.
     */
    private void addTextChangedListenerToBudget() {
        projectBudgetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (projectBudgetText.getId() == R.id.event_description_text) {
                    try {

                        // The listener is removed before any setText, because setText fires
                        // afterTextChanged again and would recurse. It is re-added on both the
                        // normal path and the exception path, so formatting keeps working after an
                        // error.
                        projectBudgetText.removeTextChangedListener(this);
                        String value = projectBudgetText.getText().toString();

                        if (!value.equals("")) {

                            // A value starting with "." is replaced by the text of the res_0_piont
                            // string resource.
                            if (value.startsWith(".")) {
                                projectBudgetText.setText(R.string.res_0_piont);
                            }
                            // A leading zero not followed by a decimal point clears the field:
                            // "05" becomes empty, while "0.5" is kept.
                            if (value.startsWith("0") && (!value.startsWith("0."))) {
                                projectBudgetText.setText("");
                            }
                            // Commas are stripped from the current text, not from the original
                            // value, so the earlier corrections are taken into account before
                            // reformatting.
                            String str = projectBudgetText.getText().toString().replaceAll(",", "");
                            if (!value.equals(""))
                                projectBudgetText.setText(AppConfig.getDecimalFormat(str));
                            // setText moves the cursor to the start, so it is put back at the end
                            // to keep typing natural.
                            projectBudgetText.setSelection(projectBudgetText.getText().toString().length());
                        }
                        projectBudgetText.addTextChangedListener(this);
                    } catch (Exception ex) {
                        ExceptionHandler.handleAndContinue(ex, this);
                        projectBudgetText.addTextChangedListener(this);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }
        });
    }

    /**
     * Sends the project details to the server
     */
    private void submitEvent() {

        // The dialog is hidden again in both the success and the error listener.
        pDialog.setMessage(getString(R.string.creating_project___));
        Utils.showDialog(pDialog);

        // The body is built from the mirrored string fields. If a put throws, the error is
        // reported and the request is still sent with the keys added so far.
        JSONObject billedObject = new JSONObject();
        try {
            billedObject.put("proj_name", projectNameString);
            billedObject.put("uid", session.getUserId());
            billedObject.put("proj_desc", projectBudgetString);
            billedObject.put("location", eventLocationString);
            billedObject.put("proposed_start_date", startDateString);
            billedObject.put("proposed_end_date", endDateString);
            billedObject.put("proj_status", "Created");

        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, billedObject);
        }

        String obj = AppConfig.PROJECTS_URL();

        JsonObjectRequest addEntityReq = new JsonObjectRequest(Request.Method.POST,
                obj, billedObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Utils.hideDialog(pDialog);
                Utils.LogI(TAG, " Response: ", response);
                Utils.LogI(TAG, "REGISTRATION Response: ", response);

                try {
                    // An error code of 0 means success: the server message is toasted and the
                    // activity finishes. Any other code toasts the message and leaves the form
                    // open. If "message" is missing, the exception text is toasted instead.
                    int code = Utils.getErrorCode(response);
                    if (code == 0) {
                        Utils.toast(getActivity(), response.getString("message"));
                        getActivity().finish();
                    } else {
                        Utils.toast(getActivity(), response.getString("message"));
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, billedObject, response);
                    Utils.toast(getActivity(), ex.toString());

                }
            }
        }, error -> {
            Utils.hideDialog(pDialog);
            // On a network or server error, the dialog is hidden and Volley's error is shown
            // through Utils.toastException.
            Utils.toastException(getActivity(), error);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from AppConfig and are built from the current session for every
                // attempt of the request.
                return AppConfig.getHeadersForJsonUSER(session, BasicProjectDetailsFragment.this);
            }
        };

        // Adding request to request queue
        addEntityReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued under the tag "re_login_social", so cancelling that tag also
        // cancels this request.
        AppController.getInstance().addToRequestQueue(addEntityReq, "re_login_social");
    }

    @SuppressLint("NewApi")
    private void pickTime() {

        // The picker opens at the current hour and minute.
        int hour, minute;

        // Current Date
        final Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        // Launch Time Picker Dialog
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), (view, hourOfDay, min) -> {
            // Display Selected time in textbox
            eventTimeSTring = hourOfDay + ":" + min + ":00";
            // The time is stored as hour:minute:00 without zero padding, so picking 9:05 stores
            // "9:5:00". Utils.getReadableTimeTwo turns that into the displayed text.
            timeText.setText(Utils.getReadableTimeTwo(eventTimeSTring));
        }, hour, minute, true);

        tpd.setTitle(getString(R.string.select_event_time));
        tpd.show();
    }

    @SuppressLint("NewApi")
    private void pickDate(final String dateType) {

        // Any type other than "start" needs a start date first, because the end picker's minimum
        // date is derived from it.
        if (!dateType.equals("start") && startDateString == null) {
            Utils.toast(getActivity(), R.string.pick_start_date_first_);
            return;
        }
        // Current Date
        final Calendar now = Calendar.getInstance();
        // Adding zero days leaves now at the current moment, which becomes the earliest selectable
        // start date.
        now.add(Calendar.DAY_OF_MONTH, 0);

        final Calendar c = Calendar.getInstance();
        DatePickerDialog tpd = new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {
            // Display Selected date in textbox
            if (dateType.equals("start")) {
                // DatePicker months are zero-based, so month index 0 is written as 1. Months and
                // days are not zero-padded.
                startDateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                startDateText.setText(startDateString);
            } else {
                endDateString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                endDateText.setText(endDateString);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The start date cannot be in the past. The end date cannot be before the chosen start,
        // which is parsed back to milliseconds by AppConfig.getMillisecondsFromNormalDate.
        if (dateType.equals("start"))
            tpd.getDatePicker().setMinDate(now.getTimeInMillis());
        else
            tpd.getDatePicker().setMinDate(AppConfig.getMillisecondsFromNormalDate(startDateString));
        tpd.setOnDismissListener(dialog -> {
        });

        tpd.show();
    }

    private boolean validateStartDate() {
        // Only the field text is checked. On failure, the message is set and focus is moved to the
        // field.
        if (startDateText.getText().toString().trim().isEmpty()) {
            messageOnFailedDataInput = "Kindly enter start date";
            startDateText.requestFocus();
            return false;
        }
        Utils.doNothing();
        return true;
    }

    private boolean validateEndDate() {
        // Same check as for the start date, applied to the end-date field.
        if (endDateText.getText().toString().trim().isEmpty()) {
            messageOnFailedDataInput = "Kindly enter end date";
            endDateText.requestFocus();
            return false;
        }
        Utils.doNothing();
        return true;
    }

    /**
     * Runs in a fixed order: non-blank start, non-blank end, then
     * AppConfig.isStartDateBeforeEndDate on the displayed texts. Only a passing date check updates
     * the mirrored fields and the session JSON.
     */
    private boolean validateKeyDetailsEntered() {
        if (!validateStartDate()) {
            return false;
        }
        if (!validateEndDate()) {
            return false;
        }
        if (AppConfig.isStartDateBeforeEndDate(startDateText.getText().toString(), endDateText.getText().toString())) {

            projectBudgetString = projectBudgetText.getText().toString();
            startDateString = startDateText.getText().toString();
            endDateString = endDateText.getText().toString();
            // The comma-stripped budget goes to the session JSON, while projectBudgetString keeps
            // the commas for the submit body. The budget is never required, so an empty string can
            // be stored.
            String projectBudgetString_Trimmed = AppConfig.trimCommaOfString(projectBudgetText.getText().toString());

            if (startDateString.equals("")) {
                messageOnFailedDataInput = "Kindly enter start date";
                return false;
            }
            if (endDateString.equals("")) {
                messageOnFailedDataInput = "Kindly enter end date";
                return false;
            }
            // Each call writes one key into the session's project-creation JSON. Because
            // canMoveFurther runs this method too, advancing the slide also saves these values.
            AppConfig.updateJsonWithRegistrationDetails("expected_start_date", startDateString, null, false, session.getProjectCreationDetailsJSON());
            AppConfig.updateJsonWithRegistrationDetails("expected_end_date", endDateString, null, false, session.getProjectCreationDetailsJSON());
            AppConfig.updateJsonWithRegistrationDetails("budget", projectBudgetString_Trimmed, null, false, session.getProjectCreationDetailsJSON());
            return true;
        } else {
            messageOnFailedDataInput = "The end date should be no earlier than the start date";
            return false;
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when some view has focus, since hiding needs that view's
        // window token.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /*
     * Allowing a user to pick an existing image/video/Document
     */
    private void showImageChooser() {
        // Opens the Gallery screen in mode 2 with a single selection under request code 7686.
        // onActivityResult has no branch for 7686; onResume handles images when the session
        // reports the user is returning from picking images.
        Intent getImage = Utils.Intent(getActivity(), Gallery.class);
        Utils.putIntentExtra(getImage, ExtrasTag.title, "Select Image");
        Utils.putIntentExtra(getImage, ExtrasTag.mode, 2);
        Utils.putIntentExtra(getImage, ExtrasTag.maxSelection, 1);
        Utils.startActivityForResult(this, getImage, 7686);
    }

    /*
     * Previewing chosen media; image or video or document
     */
    private void previewMedia(boolean isImage, boolean isVid, boolean isDoc) {
        // Marks a file as chosen and shows the remove and crop buttons. The isImage check comes
        // first, so a call with all three flags true takes the image branch.
        this.isImage = isImage;
        chosenFile = true;
        btnRemoveImage.setVisibility(View.VISIBLE);
        btnCrop.setVisibility(View.VISIBLE);
        if (isImage) {
            imgPreview.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.VISIBLE);
            // The preview is decoded back from stringImage, so stringImage must already hold the
            // encoding of the chosen image.
            Bitmap bm = ImageConverter.stringToimageConverter(stringImage);
            Utils.setImageBitmap(imgPreview, bm);
        } else if (isVid) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
            // Videos cannot be cropped, so the crop button is hidden again. The document branch
            // leaves it visible.
            btnCrop.setVisibility(View.GONE);
        } else if (isDoc) {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9162 carries a picked image. It is shrunk with the 1450 and 1350 limits and
        // encoded, then rejected if its encoding exceeds 5120000 characters. A null encoding is
        // ignored without a message.
        if (requestCode == 9162) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        // Image selected
                        fileUri = data.getData();
                        ShrinkBitmapConverter shrinkBitmapConverter = new ShrinkBitmapConverter(getActivity());
                        try {
                            selectedImage = shrinkBitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                        } catch (Exception ex) {
                            Utils.toast(getActivity(), R.string.toast_image_not_found, "8", fileUri);
                        }
                        stringImage = ImageConverter.imageToStringConverter(selectedImage);
                        if (stringImage == null) {
                            Utils.doNothing();
                        } else if (stringImage.length() > 5120000) {
                            Utils.toast(getActivity(), R.string.image_is_too_large);
                        } else {
                            previewMedia(true, false, false);
                        }
                    }
                }
            } else {
                Utils.toast(getActivity(), R.string.failed_to_capture_image);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // Crop results are handed to handleCrop, which applies the same shrink, encode and
            // size check.
            handleCrop(resultCode, data);
        }
        // The camera branch loads nothing itself: it previews whatever stringImage already holds.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                previewMedia(true, false, false);
            } else if (resultCode == Activity.RESULT_CANCELED) // User cancelled image capture
                Utils.toast(getActivity(), R.string.user_cancelled_image_capture);
            else // failed to capture an image
                Utils.toast(getActivity(), R.string.failed_to_capture_image);
        }
        // Request code 1 loads and previews like the 9162 branch. After any successful result,
        // with or without data, it relabels the text link and starts uploadFile.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        // Image selected
                        fileUri = data.getData();
                        ShrinkBitmapConverter shrinkBitmapConverter = new ShrinkBitmapConverter(getActivity());
                        try {
                            selectedImage = shrinkBitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                        } catch (Exception ex) {
                            Utils.toast(getActivity(), R.string.toast_image_not_found, "9", fileUri);
                        }
                        stringImage = ImageConverter.imageToStringConverter(selectedImage);
                        if (stringImage == null) {
                            Utils.doNothing();
                        } else if (stringImage.length() > 5120000) {
                            Utils.toast(getActivity(), R.string.image_is_too_large);
                        } else {
                            previewMedia(true, true, true);
                        }
                    }
                }
                addPhotoTextView.setText(R.string.change_image);
                addPhotoTextView.setVisibility(View.VISIBLE);
                uploadFile();
            } else if (resultCode == Activity.RESULT_CANCELED)
                Utils.toast(getActivity(), R.string.user_cancelled_image_capture);
            else
                Utils.toast(getActivity(), R.string.failed_to_capture_image);
        }
    }

    private void beginCrop(Uri source) {

        // The crop output always goes to the same "cropped" file in the cache directory,
        // overwriting the previous crop. The crop is forced square and started from the host
        // activity.
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(getActivity());
    }

    private void uploadFile() {
        // fileUri is resolved to a local path through FilePath.getPath. An upload starts only when
        // the device reports an internet connection.
        String filePath = null;
        if (fileUri != null) {
            filePath = FilePath.getPath(getActivity(), fileUri);
        }

        if (filePath != null) {
            chosenFile = true;
            File f = new File(filePath);
            // A path that does not point to an existing regular file starts no upload.
            if (!f.isFile())
                Utils.doNothing();
            else {
                if (RssConnectionDetector.isConnectingToInternet(getActivity())) {
                    chosenFile = true;
                    new UploadFilesToServer().execute();
                } else {
                    Utils.doNothing();
                }
            }
        } else {
            // With no resolvable path, an upload is still started whenever the device is online.
            if (RssConnectionDetector.isConnectingToInternet(getActivity())) {
                new UploadFilesToServer().execute();
            } else {
                Utils.doNothing();
            }
        }
    }

    /**
     * Handles a successful crop by shrinking and encoding the cropped output and previewing it if
     * it passes the 5120000-character limit. Crop errors and cancellations change nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            if (result != null) {
                if (Crop.getOutput(result) != null) {
                    // Image cropped
                    fileUri = Crop.getOutput(result);
                    ShrinkBitmapConverter shrinkBitmapConverter = new ShrinkBitmapConverter(getActivity());
                    try {
                        selectedImage = shrinkBitmapConverter.shrinkBitmap(fileUri, 1450, 1350);
                    } catch (Exception ex) {
                        Utils.toast(getActivity(), R.string.toast_image_not_found, "11", fileUri);
                    }
                    stringImage = ImageConverter.imageToStringConverter(selectedImage);
                    if (stringImage == null) {

                        Utils.doNothing();
                    } else if (stringImage.length() > 5120000) {
                        Utils.toast(getActivity(), R.string.image_is_too_large);
                    } else {
                        previewMedia(true, false, false);
                    }
                }
            }

        } else if (resultCode == Crop.RESULT_ERROR) {
            Utils.doNothing();
        }
    }

    /**
     * Uploads one file in the background. It expects the file path in params[0] and an index in
     * params[1], and on success stores the returned link as the project's featured_image.
     */
    private class UploadFilesToServer extends AsyncTask<String, Void, String> {

        /**
         * Index of this file in mediaItemsList, as passed by processIncomingMediaItems.
         */
        String uploadIndex;

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background work, so the blocking dialog is showing
            // while the upload runs.
            pDialogSweet.setTitleText(getString(R.string.uploading_image___));
            pDialogSweet.show();
            Utils.toast(getActivity(), R.string.uploading_image___);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String filePath = params[0];
            uploadIndex = params[1];
            String requestURL;
            // The upload endpoint depends on the session's current file type: "image" selects the
            // image type, and anything else selects video.
            if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image"))
                requestURL = session.getEnvironmentUrl() + "fileuploads/?type=image";
            else
                requestURL = session.getEnvironmentUrl() + "fileuploads/?type=video";

            return Utils.uploadVideo(session, requestURL, chosenFile, filePath);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is hidden first, so it closes on every outcome, including a null result.
            pDialogSweet.hide();
            if (result == null) {
                Utils.doNothing();
            } else {
                JSONObject obj = null;
                String message = null;
                try {
                    obj = new JSONObject(result);
                    message = obj.getString("message");

                    // Status 200 or 201 counts as success. The first entry of "data" is saved as
                    // featured_image, so when several uploads run, the last one to finish decides
                    // the stored link.
                    if (Utils.getStatusCode(obj) == 200 || Utils.getStatusCode(obj) == 201) {
                        Utils.toast(getActivity(), message);
                        JSONArray arrayData = obj.getJSONArray("data");
                        String imageLink = arrayData.getString(0);
                        AppConfig.updateJsonWithRegistrationDetails("featured_image", imageLink, null, false, session.getProjectCreationDetailsJSON());
                        pDialogSweet.hide();

                    } else {
                        Utils.toast(getActivity(), message);
                    }

                } catch (Exception ex) {
                    // Parse failures, such as a non-JSON body or a missing "message" or "data"
                    // key, are reported without stopping the fragment.
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, result, obj, message);
                }
                super.onPostExecute(result);
            }
            super.onPostExecute(result);
        }

    }

    private void showDialog() {
        // Shows the inline progress bar on the slide.
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideDialog() {
        // Hides the inline progress bar on the slide.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean canMoveFurther() {
        return validateKeyDetailsEntered();
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return messageOnFailedDataInput;
    }

    @Override
    public int backgroundColor() {
        return R.color.color_white;
    }

    @Override
    public int buttonsColor() {
        return R.color.custom_slide_buttons;
    }

    /**
     * Static, so it is shared by every instance of this fragment. processIncomingMediaItems clears
     * and refills it on each return from the image picker.
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<A_Simple_Name_Model>();

    @Override
    public void onResume() {
        // On return from the image picker, the stored selections are processed. Otherwise the
        // stored selection preferences are cleared, so older selections are not processed on a
        // later return.
        super.onResume();
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        } else {
            clearSharedPreferencesForMedias();
        }
    }

    private void processIncomingMediaItems() {
        // The flag is cleared first, so one return from the picker is processed only once, even if
        // onResume runs again.
        session.setIsUserFromPickingImages(false);
        mediaItemsList.clear();
        String[] mediaArray = getChannelsNamesFromPrefs();
        A_Simple_Name_Model inital = new A_Simple_Name_Model();
        if (mediaItemsList.size() == 0) {
            inital.setName("initialicon");
        }
        for (String aMediaArray : mediaArray) {
            A_Simple_Name_Model channel = new A_Simple_Name_Model();
            channel.setName(aMediaArray);
            mediaItemsList.add(channel);
        }
        // With no stored names, nothing is previewed or uploaded.
        if (mediaItemsList.isEmpty()) {
            return;
        }
        // The first stored name is parsed as a URI for the preview, and every stored name is then
        // uploaded together with its list index.
        Uri fileUri = Uri.parse(mediaItemsList.get(0).getName());
        Utils.setImageURI(imgPreview, fileUri);
        addPhotoTextView.setText(R.string.change_image);
        addPhotoTextView.setVisibility(View.VISIBLE);
        if (mediaItemsList.size() < 1) {
            Utils.doNothing();
        } else {
            for (int im = 0; im < mediaItemsList.size(); im++) {
                new UploadFilesToServer().execute(mediaItemsList.get(im).getName(), String.valueOf(im));
            }
        }
    }

    private void clearSharedPreferencesForMedias() {
        // Clears the "SelectedCategoriesNames" preferences file. commit writes synchronously, so
        // the data is gone before onResume returns.
        SharedPreferences myPrefs = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }

    /**
     * Computes a power-free downsampling factor: the smaller of the two rounded dimension ratios,
     * raised until the pixel count is at most twice the requested area. Example: width 3000,
     * height 1000 and a 1000 by 1000 request give ratios 1 and 3, so 1. Then 3,000,000 pixels
     * exceed the 2,000,000 cap, so the factor becomes 2, which leaves 750,000 pixels.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize;

        int heightRatio;

        int widthRatio;

        // An image already within both requested dimensions starts from a factor of 1 and is only
        // reduced further by the pixel cap below.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            heightRatio = Math.round((float) height / (float) reqHeight);
            widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        } else
            inSampleSize = 1;
        // This offers some additional logic in case the image is looser more than
        // twice the requested height or width.
        final float totalPixels = width * height;
        // Anything more than 2x the requested pixels we'll sample down futher.
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        // Each step divides the pixel count by the square of the factor. The loop stops at the
        // first factor that brings it to or under twice the requested area.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    private void loadAllItems() {
    }
}
