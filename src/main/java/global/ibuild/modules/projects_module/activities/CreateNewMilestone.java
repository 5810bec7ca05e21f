/*
 * Runs a four-page wizard that collects a milestone's name, description, start and end dates, and
 * labor cost, then POSTs them as JSON together with the project ID held in the session. The submit
 * button moves forward by switching on currentPageNumber and running that page's validator. The
 * back key steps back through goBackToPreviousPage, and showPageNumber is the only place that
 * changes the page. Date, time and place pickers fill their read-only fields through callbacks and
 * onActivityResult. Chosen images are shrunk, encoded and size-checked before preview, and
 * cropping feeds back into the same pipeline. After a good response the activity finishes, first
 * opening the BOQ screen when the user said materials are being purchased.
 */
package global.ibuild.modules.projects_module.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.cropimage.Crop;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.ID;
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
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class CreateNewMilestone
    extends IbuildAppCompatActivity
{
    /**
     * Request code matched in onActivityResult for a camera result: OK previews the image, cancel
     * shows a cancel toast, and any other result code shows a failure toast.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Request code passed with the image chooser in showImageChooser and matched again in
     * onActivityResult to handle the picked image.
     */
    private int PICK_IMAGE_REQUEST =1;
    /**
     * Uri of the attached image. The picker and crop results set it, the remove button clears it,
     * it is saved and restored across instance state under "file_uri", and beginCrop uses it as
     * its source.
     */
    private Uri fileUri; // file url to store image/video
    private ProgressBar progressBar;
    private ImageView imgPreview;
    private SessionManager session;
    /**
     * Bitmap produced by ShrinkBitmapConverter from the chosen or cropped Uri; it is then encoded
     * into stringImage.
     */
    private Bitmap selectedImage;
    /**
     * startDateString and endDateString are first written by the date picker callbacks;
     * startDateString being null is what blocks opening the end picker. All the name, description,
     * date and cost strings are re-read from the fields in proceedRToSubmittingDetails just before
     * submitMilestone puts them into the JSON body.
     */
    private String stringImage, milestoneNameString,startDateString, endDateString,descriptionString, eventTimeSTring, labourCostString;
    /**
     * Set by previewMedia; the crop button and the preview image start a crop only while it is
     * true.
     */
    private boolean isImage = false;
    private iBUILDButton submitButton;
    private iBUILDEditText milestoneTitle, descriptionText, locationText, startDateText,endDateText, laborCostText, materialCostText, timeText;
    private NestedScrollView wholelayout;

    private ProgressDialog pDialog;
    private String TAG = "WelcomeScreenActivity";
    private RelativeLayout previewLayout;
    private ImageButton btnRemoveImage, btnCrop;

    private LinearLayout pageOneLayout, pageTwoLayout, pageThreeLayout, pageFourLayout;
    /**
     * Current wizard page, 1 to 4. The submit click and goBackToPreviousPage switch on it, and
     * only showPageNumber writes it.
     */
    private int
        currentPageNumber = 1;
    /**
     * Set by the materials radio group. It is sent as "materials_needed", and after a good
     * response it decides whether the BOQ screen opens. It stays false until "yes" is checked.
     */
    private Boolean
        areYouPurchasingMaterials = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_milestone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show menu icon
        final ActionBar
            actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            iBUILDTextView
                mTitle = toolbar.findViewById(R.id.toolbar_custom_title);
            iBUILDTextView
                mSubTitle = toolbar.findViewById(R.id.toolbar_custom_subtitle);
            mTitle.setText(R.string.create_milestone);
            mTitle.setMaxLines(2);
            mTitle.setTypeface(AppConfig.getAppFont(this));
            mSubTitle.setVisibility(View.GONE);
        }
        session = SessionManager.session();
        // Clears the BOQ-viewing flag in the shared session before this screen sets its own
        // project and request IDs.
        session.setIsBOQCurrentlyBeingViewed(false);
        final Intent
            receivedIntent = getIntent();
        // When the launching intent carries a project ID, it is stored in the session, and
        // submitMilestone later reads it back for "project_id". Without the extra, whatever
        // project ID the session already holds is sent.
        if (receivedIntent.hasExtra(ExtrasTag.projectId.name())) session.setProjectBeingViewedID(ID.Project.wrap(Utils.getIntentLong(receivedIntent, ExtrasTag.projectId)));
        if (receivedIntent.hasExtra(ExtrasTag.requestId.name())) session.setQuotationRequestbeingViewedID(ID.QuotationRequest.wrap(Utils.getIntentLong(receivedIntent, ExtrasTag.requestId)));
        final ImageButton
            imgbrowse = (ImageButton) findViewById(R.id.btBrowse);

        btnRemoveImage = (ImageButton) findViewById(R.id.btColse);
        // The remove and crop buttons stay hidden until previewMedia shows them after an image is
        // accepted.
        btnRemoveImage.setVisibility(View.GONE);
        btnCrop = (ImageButton) findViewById(R.id.btCrop);
        btnCrop.setVisibility(View.GONE);

        btnCrop.setOnClickListener(new IbuildClickListener(this, btnCrop)
        {
            @Override
            public void Click(View v)
            {
                // The crop button starts a crop only once an image has been previewed, because
                // beginCrop needs fileUri as its source.
                if (isImage) beginCrop(fileUri);
            }
        });

        previewLayout = (RelativeLayout) findViewById(R.id.fileactions);
        previewLayout.setVisibility(View.GONE);
        wholelayout = (NestedScrollView) findViewById(R.id.wholelayout);
        progressBar = (ProgressBar) findViewById(R.id.spinenewpost_progressbar);
        imgPreview = (ImageView) findViewById(R.id.imgPreview_attach);
        imgPreview.setOnClickListener(new IbuildClickListener(this, imgPreview)
        {
            @Override
            public void Click(View v)
            {
                if (isImage) beginCrop(fileUri);
            }
        });

        imgbrowse.setOnClickListener(new IbuildClickListener(this, imgbrowse)
        {
            @Override
            public void Click(View v)
            {
                hideKeyboard();
                showImageChooser();
            }
        });

        btnRemoveImage.setOnClickListener(new IbuildClickListener(this, btnRemoveImage)
        {
            @Override
            public void Click(View v)
            {
                // Resets the attachment state: fileUri is dropped, isImage is cleared so crop
                // clicks stop working, and the preview controls are hidden again.
                fileUri = null;
                isImage = false;
                imgPreview.setImageBitmap(null);
                btnRemoveImage.setVisibility(View.GONE);
                btnCrop.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
            }
        });

        // The non-cancelable dialog is shown while the milestone request is in flight and is
        // hidden on error or on a plain success.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        session = SessionManager.session();
        Utils.LogI("CRET ACT", "USER ID==>+" + session.getUserId());

        final RadioGroup
            radioGroup = (RadioGroup) findViewById(R.id.radioGroup_purchasing_materials);
        RadioButton
            yesButton = (RadioButton) findViewById(R.id.yes_radio),
            noButton = (RadioButton) findViewById(R.id.no_radio);
        iBUILDTextView
            purchasingItemsoption = (iBUILDTextView) findViewById(R.id.purchasing_materials_options_tag),
            laborCostTag = (iBUILDTextView) findViewById(R.id.labour_cost_tag),
            materialSCostTag = (iBUILDTextView) findViewById(R.id.material_cost_tag);
        laborCostText = (iBUILDEditText) findViewById(R.id.labor_cost_text);
        // Caps the labor cost field at ten characters of text.
        laborCostText.setMaxLength(10);
        materialCostText = (iBUILDEditText) findViewById(R.id.material_cost_text);
        // Registers the formatting watchers for both cost fields. The labor hint is set
        // afterwards, and setting a hint does not fire a text watcher.
        setAddTextListeners();
        // The hint shows an example amount in the current user's currency, formatted by
        // CurrencyQuantity.prettyString.
        laborCostText.setHint(getString(R.string.i_e_currency_value_with_arg, CurrencyQuantity.prettyString(session.getCurrentUserCurrency().getExampleQuantity())));

        pageOneLayout = (LinearLayout) findViewById(R.id.page_one_milestone_creation);
        pageTwoLayout = (LinearLayout) findViewById(R.id.page_two_milestone_creation);
        pageThreeLayout = (LinearLayout) findViewById(R.id.page_three_milestone_creation);
        pageFourLayout = (LinearLayout) findViewById(R.id.page_four_milestone_creation);

        // All four pages start hidden; the showPageNumber(1) call at the end of onCreate reveals
        // the first one.
        pageOneLayout.setVisibility(View.GONE);
        pageTwoLayout.setVisibility(View.GONE);
        pageThreeLayout.setVisibility(View.GONE);
        pageFourLayout.setVisibility(View.GONE);

        iBUILDTextView
            eventDescriptionLabel = (iBUILDTextView) findViewById(R.id.event_description_tag),
            adBudgetLabel = (iBUILDTextView) findViewById(R.id.ad_budget_tag);

        iBUILDEditText
            adDudgetText = (iBUILDEditText) findViewById(R.id.ad_budget_text);

        descriptionText = (iBUILDEditText) findViewById(R.id.event_description_text);
        descriptionText.setMaxLength(256);

        startDateText = (iBUILDEditText) findViewById(R.id.event_date_text);
        endDateText = (iBUILDEditText) findViewById(R.id.end_date_text);
        timeText = (iBUILDEditText) findViewById(R.id.event_time_text);
        locationText = (iBUILDEditText) findViewById(R.id.event_location_text);

        iBUILDEditText
            durationText = (iBUILDEditText) findViewById(R.id.event_duration_text);
        iBUILDTextView
            startDateTextLabel = (iBUILDTextView) findViewById(R.id.event_date_tag),
            endDateTextLabel = (iBUILDTextView) findViewById(R.id.end_date_tag),
            timeLabel = (iBUILDTextView) findViewById(R.id.event_time_tag),
            durationLabel = (iBUILDTextView) findViewById(R.id.event_duration_tag),
            locationLabel = (iBUILDTextView) findViewById(R.id.event_location_tag);
        ImageView
            startDateImage = (ImageView) findViewById(R.id.start_date_image),
            endDateImage = (ImageView) findViewById(R.id.end_date_image);

        iBUILDTextView
            label = (iBUILDTextView) findViewById(R.id.event_date_tag);
        iBUILDTextView
            label1 = (iBUILDTextView) findViewById(R.id.end_date_tag);

        startDateText = (iBUILDEditText) findViewById(R.id.event_date_text);
        endDateText = (iBUILDEditText) findViewById(R.id.end_date_text);

        milestoneTitle = (iBUILDEditText) findViewById(R.id.event_type_text);
        milestoneTitle.setMaxLength(60);
        iBUILDTextView
            titleLabel = (iBUILDTextView) findViewById(R.id.event_type_tag);
        LinearLayout
            layout = (LinearLayout) findViewById(R.id.event_type_layout);
        layout.setVisibility(View.VISIBLE);
        // These fields are made non-focusable so a tap fires their click listeners, which open the
        // place, date or time pickers instead of the keyboard. Their text is only filled in by the
        // picker callbacks.
        locationText.setFocusable(false);
        startDateText.setFocusable(false);
        endDateText.setFocusable(false);
        timeText.setFocusable(false);
        submitButton = (iBUILDButton) findViewById(R.id.alert_button_submit);
        final iBUILDButton
            cancelButton = (iBUILDButton) findViewById(R.id.alert_button_cancel);
        Spinner
            spinner = (Spinner) findViewById(R.id.event_type_spinner);

        spinner.setVisibility(View.GONE);
        final Typeface
            appFont = AppConfig.getAppFont(this);
        cancelButton.setTypeface(appFont);
        submitButton.setTypeface(appFont);
        descriptionText.setTypeface(appFont);
        adDudgetText.setTypeface(appFont);
        adBudgetLabel.setTypeface(appFont);
        eventDescriptionLabel.setTypeface(appFont);

        timeLabel.setTypeface(appFont);
        timeText.setTypeface(appFont);

        startDateTextLabel.setTypeface(appFont);
        startDateText.setTypeface(appFont);

        locationLabel.setTypeface(appFont);
        locationText.setTypeface(appFont);
        adBudgetLabel.setTypeface(appFont);
        adDudgetText.setTypeface(appFont);
        durationLabel.setTypeface(appFont);
        durationText.setTypeface(appFont);
        milestoneTitle.setTypeface(appFont);
        yesButton.setTypeface(appFont);
        noButton.setTypeface(appFont);
        titleLabel.setTypeface(appFont);
        purchasingItemsoption.setTypeface(appFont);
        laborCostTag.setTypeface(appFont);
        materialSCostTag.setTypeface(appFont);
        laborCostText.setTypeface(appFont);
        materialCostText.setTypeface(appFont);
        endDateText.setTypeface(appFont);
        endDateTextLabel.setTypeface(appFont);


        cancelButton.setOnClickListener(new IbuildClickListener(this, cancelButton)
        {
            @Override
            public void Click(View v)
            {
                finish();
            }
        });
        submitButton.setOnClickListener(new IbuildClickListener(this, submitButton)
        {
            @Override
            public void Click(View v)
            {
                // Each page's validator must pass before the wizard advances. For example, a
                // non-blank title on page 1 moves to page 2, where the button still reads Next.
                // Page 4, and any unexpected page number, validates the labor cost and then
                // submits.
                switch (currentPageNumber)
                {
                    case 1:
                        if (validateTitle())
                        {
                            showPageNumber(2);
                            submitButton.setText(R.string.next);
                        }
                        break;
                    case 2:
                        if (validateDescription())
                        {
                            showPageNumber(3);
                            submitButton.setText(R.string.next);
                        }
                        break;
                    case 3:
                        // Both dates must be non-empty, and then AppConfig's start-before-end
                        // check must also pass before page 4 appears with a Submit label.
                        if (validateStartDate() && validateEndDate())
                        {
                            if (AppConfig.isStartDateBeforeEndDateWithMessage(startDateText.getText().toString(), endDateText.getText().toString()))
                            {
                                showPageNumber(4);
                                submitButton.setText(R.string.submit);
                            }
                        }
                        break;
                    case 4:
                        if (validateLaborCost()) proceedRToSubmittingDetails();
                        break;
                    default:
                        if (validateLaborCost()) proceedRToSubmittingDetails();
                        break;
                }
            }

        });
        locationText.setOnClickListener(new IbuildClickListener(this, locationText)
        {
            @Override
            public void Click(View v)
            {
                pickLocation();
            }
        });

        // The radio choice only relabels the button (Next for yes, Submit for no). A click on page
        // 4 submits either way, and the stored flag decides the route after the server responds.
        Utils.setOnCheckedChangeListener(radioGroup, (group, checkedId) ->
        {
            if (checkedId == R.id.yes_radio)
            {
                areYouPurchasingMaterials = true;
                submitButton.setText(R.string.next_1);
            }
            else if (checkedId == R.id.no_radio)
            {
                areYouPurchasingMaterials = false;
                submitButton.setText(R.string.submit);
            }
        });

        // The date fields and their calendar icons open the same picker. The "start" or "end"
        // argument chooses which string and field the chosen date is written into.
        startDateText.setOnClickListener(new IbuildClickListener(this, startDateText)
        {
            @Override
            public void Click(View v)
            {
                pickDate("start");
            }
        });

        endDateText.setOnClickListener(new IbuildClickListener(this, endDateText)
        {
            @Override
            public void Click(View v)
            {
                pickDate("end");
            }
        });

        timeText.setOnClickListener(new IbuildClickListener(this, timeText)
        {
            @Override
            public void Click(View v)
            {
                pickTime();
            }
        });
        startDateImage.setOnClickListener(new IbuildClickListener(this, startDateImage)
        {
            @Override
            public void Click(View v)
            {
                pickDate("start");
            }
        });

        endDateImage.setOnClickListener(new IbuildClickListener(this, endDateImage)
        {
            @Override
            public void Click(View v)
            {
                pickDate("end");
            }
        });

        // The wizard always opens on page 1 with a Next label.
        loadAllItems();
        showPageNumber(1);
        submitButton.setText(R.string.next);
    }

    private void loadAllItems()
    {
    }

    /**
     * Snapshots every field into the strings that submitMilestone serializes. The dates are
     * re-read from the text fields, which the picker callbacks filled with the same year-month-day
     * text, and the labor text goes through AppConfig.trimCommaOfString before it is sent.
     */
    private void proceedRToSubmittingDetails()
    {
        descriptionString = descriptionText.getText().toString();
        milestoneNameString = milestoneTitle.getText().toString();
        startDateString = startDateText.getText().toString();
        endDateString = endDateText.getText().toString();

        labourCostString = AppConfig.trimCommaOfString(laborCostText.getText().toString());
        submitMilestone();
    }

   @Override
    public void onBackPressed()
   {
        // The back key walks backward through the wizard pages instead of leaving at once.
        goBackToPreviousPage();
    }

    /**
     * Pages 2 to 4 step back by one page without clearing any entered values. Page 1, or any page
     * number outside that range, closes the activity.
     */
    private void goBackToPreviousPage()
   {
        switch (currentPageNumber)
       {
            case 1:
                finish();
                break;
            case 2:
                showPageNumber(1);
                break;
            case 3:
                showPageNumber(2);
                break;
            case 4:
                showPageNumber(3);
                break;
            default:
                finish();
        }
    }

    /**
     * The page number is recorded before any view changes so later clicks see the new page. The
     * animated transition runs only when AppConfig.isDeviceStrongEnough() returns true. Every page
     * is hidden and then exactly one is shown, so a number outside 1 to 4 leaves all four hidden.
     */
    private void showPageNumber(int pageNumber)
    {
        currentPageNumber = pageNumber;
        if (AppConfig.isDeviceStrongEnough()) Utils.beginDelayedTransition(wholelayout);

        pageOneLayout.setVisibility(View.GONE);
        pageTwoLayout.setVisibility(View.GONE);
        pageThreeLayout.setVisibility(View.GONE);
        pageFourLayout.setVisibility(View.GONE);
        switch (pageNumber)
        {
            case 4:
                pageFourLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                pageThreeLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                pageTwoLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                pageOneLayout.setVisibility(View.VISIBLE);
                break;
        }
    }


    private void setAddTextListeners()
    {
        // Reformats labor cost input after each edit. The watcher removes itself first because
        // each setText inside it would otherwise call afterTextChanged again, and it is re-added
        // on both the normal and the exception path.
        laborCostText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if (laborCostText.getId() == R.id.labor_cost_text)
                {
                        try
                        {
                            laborCostText.removeTextChangedListener(this);
                            String value = laborCostText.getText().toString();
                            if (!value.equals(""))
                            {
                                // The checks use value, which is read before any change. A leading
                                // "." swaps the text for the res_0_piont string, and a leading "0"
                                // that is not followed by "." empties the field, so "05" is
                                // cleared while "0.5" is kept.
                                if (value.startsWith("."))
                                {
                                    laborCostText.setText(R.string.res_0_piont);
                                }
                                if (value.startsWith("0") && !value.startsWith("0."))
                                {
                                    laborCostText.setText("");
                                }
                                // Commas are stripped from the current text before
                                // AppConfig.getDecimalFormat formats it again, and the cursor is
                                // then moved to the end because setText resets the selection.
                                String str = laborCostText.getText().toString().replaceAll(",", "");
                                if (!value.equals(""))
                                    laborCostText.setText(AppConfig.getDecimalFormat(str));
                                laborCostText.setSelection(laborCostText.getText().toString().length());
                            }
                            laborCostText.addTextChangedListener(this);
                        } catch (Exception exc)
                        {
                            // The exception is reported and the watcher is re-attached, so the
                            // next edit is still formatted.
                            ExceptionHandler.handleAndContinue(exc, this, s, laborCostText);
                            laborCostText.addTextChangedListener(this);
                        }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        // Applies the same leading-dot, leading-zero and reformatting rules to the material cost
        // field, with the same remove and re-add of the watcher around its own setText calls.
        materialCostText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if (materialCostText.getId() == R.id.material_cost_text)
                {
                        try
                        {
                            materialCostText.removeTextChangedListener(this);
                            String value = materialCostText.getText().toString();
                            if (!value.equals(""))
                            {
                                if (value.startsWith("."))
                                {
                                    materialCostText.setText(R.string.res_0_piont);
                                }

                                if (value.startsWith("0") && !value.startsWith("0."))
                                {
                                    materialCostText.setText("");
                                }
                                String str = materialCostText.getText().toString().replaceAll(",", "");
                                if (!value.equals(""))
                                    materialCostText.setText(AppConfig.getDecimalFormat(str));
                                materialCostText.setSelection(materialCostText.getText().toString().length());
                            }
                            materialCostText.addTextChangedListener(this);
                        } catch (Exception exc)
                        {
                            ExceptionHandler.handleAndContinue(exc, this, s, materialCostText);
                            materialCostText.addTextChangedListener(this);
                        }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
    }

    /**
     * Shows the blocking dialog, builds the JSON body and queues an authenticated POST to the
     * milestones URL. Any exception during the puts is reported, and the request still goes out
     * with whatever keys were added before it.
     */
    private void submitMilestone()
    {
        pDialog.setMessage(getString(R.string.creating_milestone___));
        Utils.showDialog(pDialog);
        JSONObject params = new JSONObject();
        try
        {
            params.put("name", milestoneNameString);
            params.put("description", descriptionString);
            params.put("expected_end_date", endDateString);
            params.put("expected_start_date", startDateString);
            params.put("labor_cost", labourCostString);
            params.put("materials_needed", areYouPurchasingMaterials);
            // The project ID comes from the session, either set in onCreate from the intent extra
            // or already present there.
            params.put("project_id", session.getProjectBeingViewedID());
        } catch (Exception exc)
        {
            ExceptionHandler.handleAndContinue(exc, AppController.getAppContext(), this, params);
        }
        Utils.LogI("MILESTONE ADDING=> ", params);
        String MILESTONES_URL = AppConfig.MILESTONES_URL();
        IbuildJsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.POST, MILESTONES_URL, params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Utils.LogI(TAG, " Response: ", response);
                Utils.LogI(TAG, "MILESTONE Response: ", response);
                try
                {
                    // AppConfig.isResponseGoodToProceed decides success from the response text; on
                    // failure only the dialog is hidden, and the user stays on page 4.
                    if (AppConfig.isResponseGoodToProceed(response.toString(),getBaseContext()))
                    {
                        // When materials are being purchased, the new milestone's ID is read from
                        // the response's "data" and stored with its name. Both BOQ session entries
                        // are cleared so the BOQ screen starts empty, and then this activity is
                        // replaced by that screen.
                        if (areYouPurchasingMaterials)
                        {
                            session.setMilestoneBeingViewed_ID(Utils.getMilestoneID(response, "data"));
                            session.setMilestoneBeingViewed_NAME(milestoneNameString);
                            session.setDetailedMilestoneBOQ_FOR_SERVER(null);
                            session.setDetailedMilestoneBOQ(null);
                            Intent
                                intent = Utils.Intent(CreateNewMilestone.this, CreatingMilestoneBOQActivity.class);
                            Utils.startActivity(CreateNewMilestone.this, intent);
                            finish();
                        }
                        else
                        {
                            // A plain milestone shows the server's "status_message" as a toast
                            // before closing.
                            Utils.toast(getBaseContext(), response.getString("status_message"));
                            Utils.hideDialog(pDialog);
                            finish();
                        }
                    } else
                    {
                        Utils.hideDialog(pDialog);
                    }

                } catch (Exception exc)
                {
                    // A parsing or navigation exception is reported and its text is shown as a
                    // toast.
                    ExceptionHandler.handleAndContinue(exc, AppController.getAppContext(), this, params, response);
                    Utils.toast(getBaseContext(), exc.toString());
                }
            }
        }, error -> {
            // A network error hides the dialog and toasts the error, leaving the user on page 4
            // with the entered values to try again.
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // Headers are built from the session each time Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session,CreateNewMilestone.this);
            }
        };
        // The Volley retry policy gets an initial timeout of 0 ms, one retry and a backoff
        // multiplier of 1.0.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(jsonReq, "re_login_social"); // uses tag to cancel the request
    }

    /**
     * Builds display text for a chosen place. Name N and address A give "N, A". A name alone gives
     * N, an address alone gives A, and with neither the text comes from the LatLng's toString.
     */
    private String handlePlace(Place place)
    {
        String placeAddress = "";
        Utils.LogI("myPlace", place);
        if (place.getName() != null)
        {
            placeAddress = place.getName().toString();
            if (place.getAddress() != null)
            {
                placeAddress = placeAddress + (", ");
                placeAddress = placeAddress + place.getAddress().toString();
            }
        }else if (place.getAddress()!= null){
                placeAddress = place.getAddress().toString();
        }else{
            placeAddress = place.getLatLng().toString();
        }

        return placeAddress;
    }

    /**
     * Opens a 24-hour time picker set to the current time. The chosen time is stored as
     * hour:minute:00 without zero padding, so 9:05 becomes "9:5:00", and the field shows it
     * through Utils.getReadableTimeTwo.
     */
    private void pickTime()
    {
        final Calendar
            calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // time picker dialog
        TimePickerDialog picker =
            new TimePickerDialog(CreateNewMilestone.this, (tp, sHour, sMinute) ->
            {
                eventTimeSTring = sHour + ":" + sMinute + ":00";
                timeText.setText(Utils.getReadableTimeTwo(eventTimeSTring));
            }, hour, minute, true);
        picker.setTitle(getString(R.string.select_event_time));
        picker.show();
    }
    /**
     * An end date cannot be picked before a start date exists: the end picker is refused with a
     * toast while startDateString is null.
     */
    private void pickDate(final String which)
    {
        if (!which.equals("start"))
            if (startDateString == null)
            {
                Utils.toast(getBaseContext(), R.string.pick_start_date_first_);
                return;
            }

        Calendar
            sixMonths = Calendar.getInstance(),
            todaysDate = Calendar.getInstance();
        sixMonths.add(Calendar.DATE, 0);
        // The dialog opens on today's date. DatePicker months are zero-based, so one is added, and
        // the year-month-day text is not zero-padded, so a single-digit month or day stays one
        // digit.
        DatePickerDialog datePickerDialog =
            new DatePickerDialog(this, (view, year, month, dayOfMonth) ->
            {
                switch (which)
                {
                    case "start":
                        startDateString = year + "-" + (month + 1) + "-" + dayOfMonth;
                        startDateText.setText(startDateString);
                        break;
                    case "end":
                        endDateString = year + "-" + (month + 1) + "-" + dayOfMonth;
                        endDateText.setText(endDateString);
                        break;
                }
            }, todaysDate.get(Calendar.YEAR), todaysDate.get(Calendar.MONTH), todaysDate.get(Calendar.DAY_OF_MONTH));

        // The start picker cannot go earlier than the current moment. The end picker's minimum is
        // the start date converted to milliseconds by AppConfig.getMillisecondsFromNormalDate.
        if (which.equals("start"))
        {
            datePickerDialog.getDatePicker().setMinDate(sixMonths.getTimeInMillis());
        }
        else {
            long
                start = AppConfig.getMillisecondsFromNormalDate(startDateString);
            datePickerDialog.getDatePicker().setMinDate(start);
        }
        datePickerDialog.setOnDismissListener(dialog ->
        {
        });
        datePickerDialog.show();
    }
    /**
     * Opens the place picker; its result comes back in onActivityResult under
     * AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE and is written into the location field.
     */
    private void pickLocation()
    {
        AppConfig.openPlacePickerNew(CreateNewMilestone.this);
    }

    /**
     * Text is trimmed first, so whitespace alone counts as empty. An empty start date shows a
     * toast, requests focus and returns false.
     */
    private boolean validateStartDate()
    {
        String startDate = (startDateText.getText().toString().trim());

        if (startDate.isEmpty())
        {
            Utils.toast(getBaseContext(), R.string.enter_proposed_start_date);
            startDateText.requestFocus();
            return false;
        } else
        {
            Utils.doNothing();
        }
        return true;
    }
    /**
     * Same empty check for the end date. Ordering against the start date is checked separately in
     * the page-3 submit branch.
     */
    private boolean validateEndDate()
    {
        String endDate = (endDateText.getText().toString().trim());

        if (endDate.isEmpty())
        {
            Utils.toast(getBaseContext(), R.string.enter_proposed_end_date);
            endDateText.requestFocus();
            return false;
        } else
        {
            Utils.doNothing();
        }
        return true;
    }
    /**
     * Only checks that the labor cost is non-blank. The text may still contain commas, which
     * proceedRToSubmittingDetails passes through AppConfig.trimCommaOfString.
     */
    private boolean validateLaborCost()
    {
        String laborCost = (laborCostText.getText().toString().trim());
        if (laborCost.isEmpty())
        {
            Utils.toast(getBaseContext(), R.string.enter_labor_cost);
            laborCostText.requestFocus();
            return false;
        }
        else
        {
            Utils.doNothing();
        }
        return true;
    }
    /**
     * A title that is empty after trimming blocks page 1 with a toast and moves focus to the
     * field.
     */
    private boolean validateTitle()
    {
        String title = (milestoneTitle.getText().toString().trim());

        if (title.isEmpty())
        {
            Utils.toast(getBaseContext(), R.string.enter_milestone_name);
            milestoneTitle.requestFocus();
            return false;
        }
        else
        {
            Utils.doNothing();
        }
        return true;
    }
    /**
     * A description that is empty after trimming blocks page 2 with a toast and moves focus to the
     * field.
     */
    private boolean validateDescription()
    {
        String description = (descriptionText.getText().toString().trim());

         if (description.isEmpty())
        {
            Utils.toast(getBaseContext(), getString(R.string.enter_milestone_description));
            descriptionText.requestFocus();
            return false;
        }
         else
        {
            Utils.doNothing();
        }
        return true;
    }

    @Override
    public boolean OptionsItemSelected(MenuItem item)
    {
        // The toolbar home button closes the whole activity from any page, unlike the back key,
        // which steps back one page.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;

        }
        return super.OptionsItemSelected(item);
    }

    /**
     * The keyboard is hidden only when some view has focus, because its window token is needed.
     */
    private void hideKeyboard()
    {
        // Check if no view has focus:
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // browsing images
    private void showImageChooser()
    {
        // Any image type can be picked through a system chooser, and the result returns under
        // PICK_IMAGE_REQUEST.
        Intent intent = Utils.Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Utils.startActivityForResult(CreateNewMilestone.this, Intent.createChooser(intent, "Select a Picture"), PICK_IMAGE_REQUEST);
    }
    /**
     * Records isImage and shows the remove and crop buttons. The flags are checked in an else-if
     * chain, so the first true one wins: (true, true, true) shows the image preview the same way
     * (true, false, false) does.
     */
    private void previewMedia(boolean isImage, boolean isVideo, boolean isLiveImage)
    {
        this.isImage = isImage;
        btnRemoveImage.setVisibility(View.VISIBLE);
        btnCrop.setVisibility(View.VISIBLE);
        if (isImage)
        {
            imgPreview.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
            btnCrop.setVisibility(View.VISIBLE);
            // Decodes the encoded stringImage back into a bitmap for the preview.
            Bitmap bitmap = ImageConverter.stringToimageConverter(stringImage);
            Utils.setImageBitmap(imgPreview, bitmap);
        }
        else if(isVideo)
        {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
            btnCrop.setVisibility(View.GONE);
        }
        else if (isLiveImage)
        {
            imgPreview.setVisibility(View.GONE);
            previewLayout.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only fileUri is kept across recreation, so a later crop still has its source.
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The result handlers are separate checks keyed by request code, so one result can match
        // several of them. A place result sets the location text only when the result is OK.
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // retrivieving user choice of place
            Place
                place = Autocomplete.getPlaceFromIntent(data);
            String placeAddressAtrributes = handlePlace(place);
            locationText.setText(placeAddressAtrributes);
        }

        // Results under request code 9162 go through the same shrink, encode and size check as
        // picked images.
        if (requestCode == 9162)
        {
            if (resultCode == RESULT_OK)
            {
                if (data == null)
                {
                    Utils.doNothing();
                }
                else
                {
                    if (data.getData() == null)
                    {
                        Utils.doNothing();
                    }
                    else
                    {
                        // Get the Uri of the selected file and shrink it to a bitmap.
                        Uri
                            uri = data.getData();
                        fileUri = uri;
                        ShrinkBitmapConverter
                            bitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                        try
                        {
                            // The image is shrunk with bounds of 1450 and 1350 before encoding; if
                            // that throws, a toast reports that the image was not found.
                            selectedImage = bitmapConverter.shrinkBitmap(uri, 1450, 1350);
                        } catch (Exception e)
                        {
                            Utils.toast(getBaseContext(), R.string.toast_image_not_found, "14", fileUri);
                        }
                        stringImage = ImageConverter.imageToStringConverter(selectedImage);
                        // A null encoding does nothing. An encoded string longer than 5,120,000
                        // characters is refused with a toast, and anything shorter is previewed.
                        if (stringImage == null)
                        {
                            Utils.doNothing();
                        }
                        else if (stringImage.length() > 5120000)
                        {
                            Utils.toast(getBaseContext(), R.string.image_is_too_large);
                        }
                        else
                        {
                            previewMedia(true,false,false);
                        }
                    }
                }
            }
            else
            {
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }
        else if (requestCode == Crop.REQUEST_CROP)
        {
            handleCrop(resultCode, data);
        }
        // *****************************************************************************************************
        // CAMERA
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                // successfully captured the image displaying it in image view
                previewMedia(true,false,false);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // user cancelled Image capture
                Utils.toast(getApplicationContext(), R.string.user_cancelled_image_capture);
            }
            else
            {
                // failed to capture image
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }

        // The chooser result is handled like the 9162 path: the Uri is kept, then the image is
        // shrunk, encoded, size-checked and previewed.
        if(requestCode == PICK_IMAGE_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                if (data == null)
                {
                    Utils.doNothing();
                }
                else
                {
                    if (data.getData() == null)
                    {
                        Utils.doNothing();
                    }
                    else
                    {
                        // Get the Uri of the selected file and shrink it to a bitmap.
                        Uri
                            uri = data.getData();
                        fileUri = uri;
                        ShrinkBitmapConverter
                            bitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                        try
                        {
                            selectedImage = bitmapConverter.shrinkBitmap(uri, 1450, 1350);
                        } catch (Exception e)
                        {
                            Utils.toast(getBaseContext(), R.string.toast_image_not_found, "16", fileUri);
                        }
                        stringImage = ImageConverter.imageToStringConverter(selectedImage);
                        if (stringImage == null)
                        {
                            Utils.doNothing();
                        }
                        else if (stringImage.length() > 5120000)
                        {
                            Utils.toast(getBaseContext(), R.string.image_is_too_large);
                        }
                        else
                        {
                            previewMedia(true,true,true);
                        }
                    }
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // user cancelled Image capture
                Utils.toast(getApplicationContext(), R.string.user_cancelled_image_capture);
            }
            else
            {
                // failed to capture image
                Utils.toast(getApplicationContext(), R.string.failed_to_capture_image);
            }
        }
    }

    /**
     * The crop always writes to one file named "cropped" in the cache directory, so each crop
     * overwrites the last one. A square crop is requested, and the result returns under
     * Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri uri)
    {
        Uri
            outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(uri, outputUri).asSquare().start(this);
    }

    /**
     * An OK result with an output Uri replaces fileUri with the cropped file and runs the same
     * shrink, encode and size check before previewing. Crop.RESULT_ERROR shows the crop error, and
     * any other result code is ignored.
     */
    private void handleCrop(int resultCode, Intent result)
    {
        if (resultCode == RESULT_OK)
        {
            if (result == null || Crop.getOutput(result) == null)
            {
                Utils.doNothing();
            }
            else
            {
                Uri
                    uri = Crop.getOutput(result);
                fileUri = uri;
                ShrinkBitmapConverter
                    bitmapConverter = new ShrinkBitmapConverter(getBaseContext());
                try
                {
                    selectedImage = bitmapConverter.shrinkBitmap(uri, 1450, 1350);
                } catch (Exception e)
                {
                    Utils.toast(getBaseContext(), R.string.toast_image_not_found, "17", fileUri);
                }
                stringImage = ImageConverter.imageToStringConverter(selectedImage);
                if (stringImage == null)
                {
                    Utils.doNothing();
                }
                else if (stringImage.length() > 5120000)
                {
                    Utils.toast(getBaseContext(), R.string.image_is_too_large);
                }
                else
                {
                    previewMedia(true,false,false);
                }
            }
        }
        else if (resultCode == Crop.RESULT_ERROR)
        {
            Utils.toastException(CreateNewMilestone.this, Crop.getError(result));
        }
    }

    /**
     * shows the progress bar
     */
    private void showDialog()
    {
        progressBar.setVisibility(View.VISIBLE);
    }
    /**
     * hides the progress bar
     */
    private void hideDialog()
    {
        progressBar.setVisibility(View.GONE);
    }
}
