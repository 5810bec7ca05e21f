/*
 * Builds a form screen for posting a job under the project held in the session, and sends the
 * filled form to the jobs endpoint as a JSON POST. CreateView inflates the layout, binds views,
 * applies the app font and wires click listeners, then starts loading data. Payment schemes are
 * built locally and job categories are fetched over the network. Experience levels, skills and
 * countries are filled through JobsModuleFragmentUtils, which reaches back into this fragment
 * through the JobsModuleFragmentInterface getters and setters. Spinner listeners, pickers and
 * onActivityResult store the user's choices in fields, and submitDataToServer validates those
 * fields, copies them into a JSON body and passes it to submitJobPostingButton.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.projects_module.adapters.ConstituencySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.CountySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.JobSkillsSpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.UserRolesSpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.WardSpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.jobCategorySpinnerAdapterFile;
import global.ibuild.modules.projects_module.adapters.paymentSchemesSpinnerAdapterFile;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.IbuildOnItemSelectedListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.template_files.adapters.ImagesSingleItemAdapterUploadingTemplate;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the job-module callback interface so the shared helpers can read this fragment's
 * spinners and lists, and write back the chosen country, county and experience level.
 */
public class PostJobFragment extends IbuildFragment implements JobsModuleFragmentInterface {

    /**
     * Root view kept across CreateView calls; a previous instance is detached from its old parent
     * before a new one is inflated.
     */
    private View mView;

    private Context mContext;
    private iBUILDTextView descriptionTag, startDateTag,
            jobPayPerHourRateTag, jobNumberOfDaysTag, jobHoursPerDayTag, jobCategoryTag,jobSkillTag, timeTag,
            locationTag, projectTitleTextView,durationTag, endDateTag, jobTitleTag, jobRateText, skillsSelectorTextview, sectionsSelectorTextview;

    private RecyclerView mRecyclerMediaItems, mRecyclerViewOtherBusinesses;
    private LinearLayoutManager mLayoutManagerMediaItems, mLayoutManagerOtherBusiness;
    private ImagesSingleItemAdapterUploadingTemplate mediaSingleItemAdapter;


    /**
     * Log tag, passed to the shared helpers and used in the category request's error log.
     */
    private static String TAG = "PostJobFragment";
    private iBUILDButton  submitJobPostingButton;


    /**
     * Static, so the list is shared by every instance of this fragment; after
     * processIncomingMediaItems runs, index 0 holds a placeholder entry named "initialicon".
     */
    private static ArrayList<A_Simple_Name_Model> mediaItemsList =new ArrayList<>();
    private iBUILDEditText descriptionText, jobPayPerHourRateText, jobNumberOfDaysText, jobHoursPerDayText,
            startDateText, endDateText, timeText, locationText, quotationText,  jobTitle;;
    private String
            descriptionString,
            startDateString,
            endDateString,
            jobPaymentSchemeString,
            eventTimeSTring,
            jobLocationString,
            jobPayPerHourRateString,
            jobNumberOfDaysString,
            jobHoursPerDayString,
            jobLatitudeLng,
            jobLongitudeLng,
            jobTitleString
            ;
    /**
     * Parsed from the hours-per-day text at submit time and passed to Utils.getPayPerHour along
     * with the rate and the scheme.
     */
    private  Double jobHoursPerDay;
    private iBUILDTextView
            jobPaymentSchemeTag,
            addPhotoTextView,   businessName, businessInfo, businessDescription,businessRatingsNumber,
            businessRatingComment,businessRatingValue,sponsoredText,sendToThisBusinessText,   sendToOtherBusinessesText;

    private iBUILDTextView experienceLevelTag;
    private Spinner experienceLevelSpinner;



    /**
     * Built in CreateView from the name of the business being viewed, with spaces removed and
     * lowercased, plus the server suffix from AppConfig.
     */
    private String businessUrl;
    private ArrayList<Names_Id_Model> arrayListSkillsMain = new ArrayList<>();



    /**
     * Null until a place is picked; onActivityResult also derives jobLatitudeLng and
     * jobLongitudeLng from it as strings.
     */
    private LatLng jobLocationLatLng=null;

    private NestedScrollView nestedDetailsView;


    private String[] selectedImagesPaths;
    private iBUILDTextView countyNameTag,countryNameTag, wardTag;

    private Spinner jobSkillSpinner, countrySpinner,countySpinner,wardSpinner, jobCategoriesSpinner,paymentSchemeSpinner;

    private Switch selectAllSwitch;
    private ProgressBar mProgressbarOtherBusinesses;
    private ImageView verificationBadgeImage, sponsoredImage;
    /**
     * Static and recreated on each CreateView; also passed to the country loader in
     * processAllInitialData.
     */
    private static ProgressDialog pDialog;

    /**
     * Filled by the shared helpers through the getListOf getters at the bottom of the class;
     * getListOfCountries hands out arrayListConstituencies.
     */
    private ArrayList<Names_Id_Model> arrayListCounties = new ArrayList<>(), arrayListConstituencies = new ArrayList<>(), arrayListWards = new ArrayList<>();


    private RelativeLayout skillsSelectionLayout;
    /**
     * Null means nothing chosen; validateCounty rejects null, and the value is sent as
     * location_county_id.
     */
    private ID.County selectedCountyId= null;
    private String selectedCountyName=null;

    /**
     * Set through setCountry; validateCountry rejects null, and the value is sent as
     * location_country_id.
     */
    private ID.Country selectedCountryId= null;
    private String selectedCountryName=null;

    /**
     * Checked by validateSubcounty and sent as location_sub_county_id; null means no sub-county is
     * chosen.
     */
    private ID.SubCounty selectedWardId= null;
    private String selectedWardName=null;

    /**
     * Index 0 of each list is a prompt entry added before the real items, so spinner position 0 is
     * the prompt.
     */
    private ArrayList<Names_Id_Model> arrayListJobCategories = new ArrayList<>(), arrayListPaymentSchemes =new ArrayList<>();


    private paymentSchemesSpinnerAdapterFile paymentSchemesSpinnerAdpater;
    private jobCategorySpinnerAdapterFile jobCategoriesSpinnerAdpater;
    private String selectedJobCategoryName=null;
    /**
     * Every real scheme entry is given id 1 in processPaymentSchemes, so this only shows that some
     * scheme row was selected; selectedPaymentScheme tells the schemes apart.
     */
    private Long selectedPaymentSchemeId=null;
    private String selectedPaymentSchemeName=null;
    /**
     * Enum of the chosen scheme; it picks the pay-rate label and is passed to Utils.getPayPerHour
     * at submit.
     */
    private PaymentScheme selectedPaymentScheme=null;


    /**
     * Set by the job category spinner listener; validateJobCategory rejects null, and the value is
     * sent as jobs_categories_id.
     */
    private Long selectedJobCategoryId=null;
    private SessionManager session;

    private String selectedSkillTypeName=null;
    /**
     * The "=null" initializer applies only to selectedSkillTypeId, but both fields start as null
     * because they are object fields. selectedSkillId is sent as "skill_id", and
     * selectedSkillTypeId is sent as "skill_level".
     */
    private Long selectedSkillId,selectedSkillTypeId=null;

    /**
     * Receives the experience level chosen through the shared helper; the id is stored as the
     * skill type and is later sent as "skill_level".
     */
    @Override
    public void setSkillType(Long selectedSkillId, String selectedSkillTypeName) {

        this.selectedSkillTypeId=selectedSkillId;
        this.selectedSkillTypeName=selectedSkillTypeName;

    }


    /**
     * Stores the county chosen in the helper-managed spinner for validation and submission.
     */
    @Override
    public void setCounty(ID.County selectedCountyId, String countyName) {

        this.selectedCountyId=selectedCountyId;
        this.selectedCountyName=countyName;
    }

    /**
     * Stores the chosen country; the parameter name aside, the value is a country id and becomes
     * location_country_id.
     */
    @Override
    public void setCountry(ID.Country constituencyId, String countryName) {

        this.selectedCountryId=constituencyId;
        this.selectedCountryName=countryName;
    }


    /**
     * Inflates and binds the whole form, sets visibility and fonts, wires listeners and the media
     * strip, and finally calls processAllInitialData, so every view the loaders touch already
     * exists when they start.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A root left over from an earlier call must be removed from its parent, because a view
        // can have only one parent.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        // If inflation throws InflateException, the exception is ignored and mView keeps its
        // previous value, which the following lines then use.
        try {
            mView = inflater.inflate(R.layout.fragment_post_job, container, false);
        } catch (InflateException e) {
            Utils.ignoreException(e);
        }


        // The context taken from the view is used later by processPaymentSchemes and
        // getDummyExperienceLevels.
        mContext=mView.getContext();

        // The dialog is cancelable, so the user can dismiss the progress message while a request
        // is still running.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(true);
        session = SessionManager.session();
        // Resetting the flag makes the first onResume after creation clear stored media picks
        // instead of reading them.
        session.setIsUserFromPickingImages(false);
        businessUrl="https://"+session.getBusinessBeingViewedName().replace(" ","").toLowerCase()+ AppConfig.SERVER()+"/";


        mRecyclerMediaItems = mView.findViewById(R.id.my_recycler_view_mealtypes);
        addPhotoTextView = mView.findViewById(R.id.addphototext);
        projectTitleTextView= mView.findViewById(R.id.project_name_text);
        jobRateText= mView.findViewById(R.id.pay_rate_tag);
        skillsSelectorTextview =mView.findViewById(R.id.attach_plan_text);
        sectionsSelectorTextview =mView.findViewById(R.id.select_sections_text);
        experienceLevelTag=mView.findViewById(R.id.user_roles_tag_main);
        extraInstructionsTag=mView.findViewById(R.id.instructions_tag_text);
        extraInstructionsTag.setTypeface(AppConfig.getAppFont(getActivity()));

        // The project name is wrapped in a colored font tag, inserted into project_name_with_arg,
        // and rendered by Html.fromHtml. For example, "Bridge" becomes "<font
        // color='#10345C'>Bridge</font>" inside the formatted string.
        String businessNameTextString= "<font color='#10345C'>" + session.getProjectBeingViewedNAME() + "</font>";
        projectTitleTextView.setText(Html.fromHtml(getString(R.string.project_name_with_arg, businessNameTextString)));

        projectTitleTextView.setTypeface(AppConfig.getAppFont(getActivity()));
        skillsSelectorTextview.setTypeface(AppConfig.getAppFont(getActivity()));

        sectionsSelectorTextview=mView.findViewById(R.id.select_sections_text);
        skillsSelectionLayout=mView.findViewById(R.id.relativeLayouttwo);
        // The skills selector row and its label start hidden.
        skillsSelectionLayout.setVisibility(View.GONE);
        skillsSelectorTextview.setVisibility(View.GONE);
        experienceLevelSpinner =(Spinner) mView.findViewById(R.id.user_roles_spinner);
        mProgressbarOtherBusinesses =(ProgressBar) mView.findViewById(R.id.other_businesses_progressbar);

        // Tints the indeterminate drawable with the accent color; SRC_IN keeps the drawable's
        // shape and replaces its color.
        mProgressbarOtherBusinesses.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        mRecyclerViewOtherBusinesses =mView.findViewById(R.id.other_businesses_list);


        nestedDetailsView=mView.findViewById(R.id.nestedview);
        verificationBadgeImage=mView.findViewById(R.id.verification_badge_image);
        sponsoredImage=mView.findViewById(R.id.imageView2);
        businessName=mView.findViewById(R.id.item_title);
        businessInfo=mView.findViewById(R.id.item_info);
        businessDescription=mView.findViewById(R.id.item_details);
        businessRatingsNumber=mView.findViewById(R.id.ratings_number_text);
        businessRatingComment=mView.findViewById(R.id.rating_text_tag);
        businessRatingValue=mView.findViewById(R.id.rating_counts_text);
        sponsoredText=mView.findViewById(R.id.call_text);
        sendToThisBusinessText=mView.findViewById(R.id.sendrequesttitle);
        sendToOtherBusinessesText=mView.findViewById(R.id.other_businesses);
        quotationText=mView.findViewById(R.id.quotationedittext);
        selectAllSwitch=mView.findViewById(R.id.switch1);
        submitJobPostingButton =mView.findViewById(R.id.send_requests);


        // The other-businesses list uses a vertical layout; its progress bar is shown and the list
        // hidden further down.
        mLayoutManagerOtherBusiness = new LinearLayoutManager(mView.getContext());
        mLayoutManagerOtherBusiness.setOrientation(RecyclerView.VERTICAL);
        mRecyclerViewOtherBusinesses.setLayoutManager(mLayoutManagerOtherBusiness);

        descriptionTag=mView.findViewById(R.id.event_description_tag);
        descriptionText=mView.findViewById(R.id.event_description_text);



        startDateText=mView.findViewById(R.id.event_date_text);
        endDateText=mView.findViewById(R.id.end_date_text);

        timeText=mView.findViewById(R.id.event_time_text);
        locationText=mView.findViewById(R.id.event_location_text);

        startDateTag=mView.findViewById(R.id.event_date_tag);
        endDateTag=mView.findViewById(R.id.end_date_tag);

        timeTag=mView.findViewById(R.id.event_time_tag);
        durationTag=mView.findViewById(R.id.event_duration_tag);
        locationTag=mView.findViewById(R.id.event_location_tag);

        jobTitle=mView.findViewById(R.id.event_type_text);
        jobTitleTag=mView.findViewById(R.id.event_type_tag);


        // These fields open pickers instead of taking typed input
        locationText.setFocusable(false);
        startDateText.setFocusable(false);
        endDateText.setFocusable(false);
        timeText.setFocusable(false);

        jobPaymentSchemeTag=mView.findViewById(R.id.scheme_tag_main);

        jobPayPerHourRateTag=mView.findViewById(R.id.pay_rate_tag);
        // Default label, replaced by a scheme-specific label once a payment scheme is selected.
        jobPayPerHourRateTag.setText(R.string.pay_rate_);
        jobNumberOfDaysTag=mView.findViewById(R.id.number_of_days_tag);
        jobHoursPerDayTag=mView.findViewById(R.id.hours_per_day_tag);

        jobCategoryTag=mView.findViewById(R.id.job_category_tag_main);
        jobSkillTag=mView.findViewById(R.id.skill_required_tag_main);






        jobPayPerHourRateText=mView.findViewById(R.id.pay_rate_text);
        jobNumberOfDaysText=mView.findViewById(R.id.number_of_days_text);
        jobHoursPerDayText=mView.findViewById(R.id.hours_per_day_text);


        jobSkillSpinner=mView.findViewById(R.id.skill_required_spinner);
        jobCategoriesSpinner=mView.findViewById(R.id.job_category_spinner);
        paymentSchemeSpinner=mView.findViewById(R.id.scheme_spinner);
        countySpinner=mView.findViewById(R.id.county_spinner);
        countrySpinner=mView.findViewById(R.id.constituency_spinner);
        wardSpinner=mView.findViewById(R.id.ward_spinner);


        // Only the country spinner is shown at first; the county spinner, ward spinner, country
        // tag and ward tag stay hidden here, and the tags are handed to the country loader.
        countySpinner.setVisibility(View.GONE);
        countrySpinner.setVisibility(View.VISIBLE);;


        countyNameTag=mView.findViewById(R.id.county_tag_main);
        countryNameTag=mView.findViewById(R.id.constituency_tag);
        wardTag=mView.findViewById(R.id.ward_tag);


        wardTag.setVisibility(View.GONE);
        countryNameTag.setVisibility(View.GONE);;
        wardSpinner.setVisibility(View.GONE);







        Typeface mainFont = AppConfig.getAppFont(getActivity());
        businessName.setTypeface(mainFont);
        businessInfo.setTypeface(mainFont);
        businessDescription.setTypeface(mainFont);
        businessRatingsNumber.setTypeface(mainFont);
        businessRatingComment.setTypeface(mainFont);
        businessRatingValue.setTypeface(mainFont);
        sponsoredText.setTypeface(mainFont);
        sendToThisBusinessText.setTypeface(mainFont);
        sendToOtherBusinessesText.setTypeface(mainFont);
        selectAllSwitch.setTypeface(mainFont);
        quotationText.setTypeface(mainFont);

        experienceLevelTag.setTypeface(mainFont);


        jobPaymentSchemeTag.setTypeface(mainFont);
        jobPayPerHourRateTag.setTypeface(mainFont);
        jobNumberOfDaysTag.setTypeface(mainFont);
        jobHoursPerDayTag.setTypeface(mainFont);

        jobCategoryTag.setTypeface(mainFont);
        jobSkillTag.setTypeface(mainFont);


        jobPayPerHourRateText.setTypeface(mainFont);
        jobNumberOfDaysText.setTypeface(mainFont);
        jobHoursPerDayText.setTypeface(mainFont);

        countryNameTag.setTypeface(mainFont);
        countyNameTag.setTypeface(mainFont);
        wardTag.setTypeface(mainFont);


        // Nested scrolling is turned off so the list scrolls together with the surrounding
        // NestedScrollView instead of on its own.
        mRecyclerViewOtherBusinesses.setNestedScrollingEnabled(false);

        mProgressbarOtherBusinesses.setVisibility(View.VISIBLE);
        mRecyclerViewOtherBusinesses.setVisibility(View.GONE);

        // Click listeners are attached before any data arrives, so pickers and submit work while
        // the spinners are still loading.
        handleAllOnClickListeners();


        // Picked images are shown in a horizontal strip.
        mLayoutManagerMediaItems = new LinearLayoutManager(mView.getContext());
        mLayoutManagerMediaItems.setOrientation(RecyclerView.HORIZONTAL);


        // The adapter is built over the static mediaItemsList; processIncomingMediaItems later
        // refills that list and notifies the adapter.
        mediaSingleItemAdapter = new ImagesSingleItemAdapterUploadingTemplate(getActivity(), mediaItemsList, getActivity());

        mRecyclerMediaItems.setHasFixedSize(true);
        mRecyclerMediaItems.setLayoutManager(mLayoutManagerMediaItems);
        mRecyclerMediaItems.setAdapter(mediaSingleItemAdapter);
        // Removes image picks left in shared preferences by an earlier screen, so they are not
        // shown on this form.
        clearSharedPreferencesForMedias();


        mRecyclerMediaItems.setVisibility(View.GONE);

        sectionsSelectorTextview.setVisibility(View.GONE);
        quotationText.setHint(R.string.write_extra_instructions_here_____optional_);
        addPhotoTextView.setVisibility(View.GONE);


        descriptionText.setTypeface(mainFont);
        descriptionTag.setTypeface(mainFont);

        timeTag.setTypeface(mainFont);
        timeText.setTypeface(mainFont);

        startDateTag.setTypeface(mainFont);
        startDateText.setTypeface(mainFont);

        locationTag.setTypeface(mainFont);
        locationText.setTypeface(mainFont);

        durationTag.setTypeface(mainFont);

        jobTitle.setTypeface(mainFont);
        jobTitleTag.setTypeface(mainFont);

        endDateText.setTypeface(mainFont);
        endDateTag.setTypeface(mainFont);

        // Runs last, because the loaders and their callbacks write into spinners and tags bound
        // above.
        processAllInitialData();


        return mView;
    }

    private iBUILDTextView extraInstructionsTag;

    /**
     * Starts every data source for the form's spinners. Experience levels and payment schemes come
     * from local data, while getJobCategoriesData only queues a request, so its spinner is filled
     * when the response arrives.
     */
    private void processAllInitialData() {

        // Experience levels are fed from the locally built JSON in getDummyExperienceLevels rather
        // than from a server request.
        JobsModuleFragmentUtils.processExperienceLevels(getContext(), getDummyExperienceLevels(mContext),this,this);
        // Only the hourly and lump-sum schemes are offered, although the label switch in
        // handlePaymentSchemesSpinnerData covers more.
        processPaymentSchemes(PaymentScheme.hourly,PaymentScheme.lumpsum);
        getJobCategoriesData(AppConfig.JOB_CATEGORIES());
        JobsModuleFragmentUtils.getSkillsData(getContext(),AppConfig.SKILLS(),this,this,session,TAG);

        JobsModuleFragmentUtils.getCountriesData(getContext(),this,this,session,countryNameTag,countyNameTag,wardTag,TAG,pDialog);
    }

    /**
     * Text that is empty after trimming fails, so a title of only spaces is rejected; the toast is
     * shown and focus moves to the field. The text validators below follow the same pattern.
     */
    private boolean validateTitle() {
        if (jobTitle.getText().toString().trim().isEmpty()) {

            Utils.toast(getActivity(), R.string.enter_project_title);
            jobTitle.requestFocus();
            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    /**
     * The date fields are not focusable for typing, so they are only filled by pickDate.
     */
    private boolean validateStartDate() {

        if (startDateText.getText().toString().trim().isEmpty()) {

            Utils.toast(getActivity(), R.string.enter_start_date);
            startDateText.requestFocus();
            return false;
        } else {
            Utils.doNothing();
        }

        return true;
    }


    private boolean validateEndDate() {
        if (endDateText.getText().toString().trim().isEmpty()) {

            Utils.toast(getActivity(), R.string.enter_end_date);
            endDateText.requestFocus();
            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }


    /**
     * Selection-based checks like this one show a toast but do not request focus, since the value
     * comes from a spinner and not from a text field.
     */
    private boolean validateJobCategory() {
        if (selectedJobCategoryId==null) {

            Utils.toast(getActivity(), R.string.select_job_category);

            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    /**
     * selectedCountryId is set only through setCountry, which the shared country loader calls.
     */
    private boolean validateCountry() {
        if (selectedCountryId==null) {

            Utils.toast(getActivity(), R.string.select_the_country);

            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    private boolean validateCounty() {
        if (selectedCountyId==null) {

            Utils.toast(getActivity(), R.string.select_the_county);

            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    private boolean validateSubcounty() {
        if (selectedWardId==null) {

            Utils.toast(getActivity(), R.string.select_the_sub_county);

            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    /**
     * Any real scheme row sets id 1, so this passes as soon as a scheme entry has been selected.
     */
    private boolean validatePaymentScheme() {
        if (selectedPaymentSchemeId==null) {

            Utils.toast(getActivity(), R.string.select_payment_scheme);

            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    /**
     * Checks only that some text is present; the number itself is parsed later inside
     * Utils.getPayPerHour.
     */
    private boolean validatePayPerHourRate() {
        if (jobPayPerHourRateText.getText().toString().trim().isEmpty()) {

            Utils.toast(getActivity(), R.string.enter_pay_per_hour);
            jobPayPerHourRateText.requestFocus();
            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    private boolean validateNumberOfDays() {
        if (jobNumberOfDaysText.getText().toString().trim().isEmpty()) {

            Utils.toast(getActivity(), R.string.enter_number_of_days);
            jobNumberOfDaysText.requestFocus();
            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }

    private boolean validateHoursPerDay() {
        if (jobHoursPerDayText.getText().toString().trim().isEmpty()) {

            Utils.toast(getActivity(), R.string.eter_total_hours_per_day);
            jobHoursPerDayText.requestFocus();
            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }


    private boolean validateDescription() {
        if (descriptionText.getText().toString().trim().isEmpty()) {

            Utils.toast(getActivity(), R.string.enter_brief_project_description);
            descriptionText.requestFocus();
            return false;
        } else {
            Utils.doNothing();
        }
        return true;
    }




    /**
     * Each listener is wrapped in IbuildClickListener, which takes this fragment and the view; the
     * code to run goes in its Click method.
     */
    private void handleAllOnClickListeners() {
        submitJobPostingButton.setOnClickListener(new IbuildClickListener(this, submitJobPostingButton) {
            @Override
            public void Click(View view) {

                submitDataToServer();
            }
        });
        addPhotoTextView.setOnClickListener(new IbuildClickListener(this,addPhotoTextView) {
            @Override
            public void Click(View v) {

                // Marks the upload type as images before opening the gallery picker.
                session.setTypeOfFileBeingCurrentlyUploaded("image");
                Intent intent = Utils.Intent(getActivity(), Gallery.class);
                // Set the title
                Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
                // Passes a mode extra of 2 and allows at most 5 selections.
                Utils.putIntentExtra(intent, ExtrasTag.mode, Integer.valueOf(2));
                Utils.putIntentExtra(intent, ExtrasTag.maxSelection, Integer.valueOf(5));

                // The same request code, 7686, is matched in onActivityResult.
                Utils.startActivityForResult(PostJobFragment.this, intent, 7686);
            }
        });





        locationText.setOnClickListener(new IbuildClickListener(this,locationText) {
            @Override
            public void Click(View view) {

                pickLocation();
            }
        });

        startDateText.setOnClickListener(new IbuildClickListener(this,startDateText) {
            @Override
            public void Click(View view) {

                // The "start" and "end" strings tell pickDate which field and string the chosen
                // date goes to.
                pickDate("start");
            }
        });

        endDateText.setOnClickListener(new IbuildClickListener(this, endDateText) {
            @Override
            public void Click(View view) {

                pickDate("end");
            }
        });

        timeText.setOnClickListener(new IbuildClickListener(this, timeText) {
            @Override
            public void Click(View view) {

                pickTime();
            }
        });
    }

    /**
     * The validators are chained with &&, so the first failure stops the chain and only one toast
     * is shown. The order is title, description, dates, category, days, hours, scheme, rate, then
     * location.
     */
    private void submitDataToServer() {

        if (validateTitle() && validateDescription() && validateStartDate() && validateEndDate() && validateJobCategory() && validateNumberOfDays() && validateHoursPerDay() && validatePaymentScheme() && validatePayPerHourRate() && validateCountry() && validateCounty() && validateSubcounty() && validatePayPerHourRate()) {

            descriptionString = descriptionText.getText().toString();
            jobTitleString = jobTitle.getText().toString();

            startDateString = startDateText.getText().toString();
            endDateString = endDateText.getText().toString();
            endDateString = endDateText.getText().toString();


            // The name set with the scheme id is the localized spinner label, which is lowercased
            // here; for example, a label "Hourly" is sent as "hourly".
            jobPaymentSchemeString=selectedPaymentSchemeName.toLowerCase();

            jobNumberOfDaysString= jobNumberOfDaysText.getText().toString();
            jobHoursPerDayString= jobHoursPerDayText.getText().toString();

            // toString never returns null, so this always parses; for example, "8" gives 8.0.
            jobHoursPerDay=jobHoursPerDayString!=null?Utils.toDouble(jobHoursPerDayString):null;

            jobPayPerHourRateString= jobPayPerHourRateText.getText().toString();






            // Request body built with org.json; putting a null value removes the key, so an unset
            // skill, location or coordinate is left out of the body entirely.
            JSONObject params = new JSONObject();



            try {

                params.put("title", jobTitleString);
                params.put("description", descriptionString);
                // The experience level id from setSkillType goes into "skill_level".
                params.put("skill_level", selectedSkillTypeId); //Experience level
                params.put("skill_id", selectedSkillId);
                params.put("number_of_days", jobNumberOfDaysString);
                params.put("hours_per_day", jobHoursPerDayString);
                params.put("payment_scheme", jobPaymentSchemeString); // LowerCase


                params.put("location_country_id", selectedCountryId);
                params.put("location_county_id", selectedCountyId);
                params.put("location_sub_county_id", selectedWardId);
                // Filled only after a place is picked in onActivityResult; until then these three
                // values are null.
                params.put("location_description", jobLocationString);
                params.put("location_latitude", jobLatitudeLng);
                params.put("location_longitude", jobLongitudeLng);

                params.put("start_date", startDateString);
                params.put("end_date", endDateString);
                // The value sent is derived from the entered rate, the selected scheme and the
                // hours per day by Utils.getPayPerHour, not taken as typed.
                params.put("rate_per_hour", Utils.getPayPerHour(jobPayPerHourRateString, selectedPaymentScheme, jobHoursPerDay));


                // The job is attached to the project currently stored in the session.
                params.put("project_id", session.getProjectBeingViewedID());
                params.put("documents", new JSONArray());

                params.put("jobs_categories_id", selectedJobCategoryId);


            } catch (Exception e) {

                ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,params);
            }

            Utils.LogI("SUBMITTING DATA==>",params);

            submitJobPostingButton(params);

        }

    }

    /**
     * Builds a display string from the place, using "name, address" when both exist, the name
     * alone, the address alone, or as a last resort the LatLng's toString. For example, name "City
     * Hall" with address "1 Main St" gives "City Hall, 1 Main St".
     */
    private String handlePlace(Place myPlace) {
        Utils.LogI("myPlace", myPlace);
        String placeName="";
        if(myPlace.getName()!=null) {

            placeName=myPlace.getName().toString();
            if(myPlace.getAddress()!=null) {
                placeName=placeName+", "+ myPlace.getAddress().toString();
            }

        }
        else if(myPlace.getAddress()!=null) {
            placeName=myPlace.getAddress().toString();
        }
        else {
            placeName=myPlace.getLatLng().toString();
        }

        return placeName;
    }

    /**
     * Opens a 24-hour time picker preset to the current time. The result is stored without zero
     * padding, so 9:05 becomes "9:5:00", and is shown through Utils.getReadableTimeTwo.
     */
    private void pickTime() {


        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), (view, hourOfDay, minute1) -> {

            eventTimeSTring = hourOfDay + ":" + minute1 + ":00";
            timeText.setText(Utils.getReadableTimeTwo(eventTimeSTring));


        }, hour, minute, true);

        timePickerDialog.setTitle(this.getString(R.string.select_event_time));
        timePickerDialog.show();
    }


    /**
     * Opens a date picker preset to today, and writes the chosen date as year-month-day into the
     * start or end field. Calendar months are zero-based, so monthOfYear gets +1, and day and
     * month are not zero-padded.
     */
    private void pickDate(final String from) {


        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        // date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                (view, year, monthOfYear, dayOfMonth) -> {

                    if (from.equals("start")) {

                        startDateString=(year + "-" +(monthOfYear + 1) + "-" + dayOfMonth);
                        startDateText.setText(startDateString);

                    } else {
                        endDateString=(year + "-" +(monthOfYear + 1) + "-" + dayOfMonth);
                        endDateText.setText(endDateString);

                    }


                },
                mYear, mMonth, mDay);

        datePickerDialog.setOnDismissListener(dialog -> {

        });

        datePickerDialog.show();
    }



    /**
     * The Places picker returns its result to onActivityResult under
     * PLACES_AUTOCOMPLETE_REQUEST_CODE.
     */
    private void pickLocation() {
        AppConfig.openPlacePickerNew(this);
    }


    /**
     * Rebuilds the media strip from stored image paths. Because the list is cleared first, the
     * size check is always true and the placeholder always becomes item 0. With three paths the
     * list holds four items and the strip is shown; with none it holds only the placeholder and
     * the strip is hidden.
     */
    private void processIncomingMediaItems() {
        session.setIsUserFromPickingImages(false);


        mediaItemsList.clear();
        selectedImagesPaths=getChannelsNamesFromPrefs();

        if(mediaItemsList.size()==0) {

            A_Simple_Name_Model menuItemTwo =new A_Simple_Name_Model();
            String initialIcon="initialicon";
            menuItemTwo.setName(initialIcon);
            mediaItemsList.add(menuItemTwo);

        }
        for (String name : selectedImagesPaths) {
            A_Simple_Name_Model menuItem =new A_Simple_Name_Model();
            menuItem.setName(name);
            mediaItemsList.add(menuItem);
        }

        // The adapter is pointed at the rebuilt list and then refreshed.
        mediaSingleItemAdapter.dataList = mediaItemsList;
        mediaSingleItemAdapter.notifyDataSetChanged();

        if(mediaItemsList.size()==1) {
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.GONE);
        }
        else {

            mRecyclerMediaItems.setVisibility(View.VISIBLE);
            addPhotoTextView.setVisibility(View.GONE);
        }
    }



    /**
     * When the session flag shows the user is returning from the image picker, the picked paths
     * are loaded; otherwise stored picks are cleared and the strip is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (session.IsUserFromPickingImages()) {
            processIncomingMediaItems();
        }
        else {
            clearSharedPreferencesForMedias();
            mRecyclerMediaItems.setVisibility(View.GONE);
            addPhotoTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }



    /**
     * Posts the job body to AppConfig.JOBS() while a progress dialog is shown. On success, it
     * shows the server's messages and closes the activity if AppConfig accepts the response.
     */
    private void submitJobPostingButton(final JSONObject params) {

        pDialog.setMessage(getString(R.string.posting_job___));
        JobsModuleFragmentUtils.showDialog(pDialog);

        final String endpoint = AppConfig.JOBS();

        IbuildJsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.POST,
                endpoint, params, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JobsModuleFragmentUtils.hideDialog(pDialog);

                try {
                    // getString throws if "status_message" or "message" is missing, which skips
                    // the finish check and sends the error to the handler below.
                    Utils.toast(getActivity(), response.getString("status_message"));
                    Utils.toast(getActivity(), response.getString("message"));


                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                        getActivity().finish();

                    }
                    else {

                        Utils.doNothing();
                    }



                } catch (Exception e) {

                    ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,params,endpoint,response);
                }


            }

        }, error -> {
            // On a network or HTTP error, the dialog is hidden and the error is shown as a toast;
            // the form stays open for another try.
            JobsModuleFragmentUtils.hideDialog(pDialog);
            Utils.toastException(getActivity(), error);

        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Headers come from AppConfig and are built from the session for this fragment.
                return AppConfig.getHeadersForJsonUSER(session, (IbuildFragment) PostJobFragment.this);
            }

        };

        // Passes an initial timeout of 0 with Volley's default retry count and backoff multiplier.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        String tag_json_obj = "re_login_social";
        AppController.getInstance().addToRequestQueue(jsonReq, tag_json_obj);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the gallery request, a successful result with null data returns early. The picked
        // images are not read from this intent; onResume loads them when the session flag is set.
        if (requestCode == 7686) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
            } else {

                Utils.doNothing();
            }
        }

        // Results under this request code are read as a Places Autocomplete result from the picker opened in
        // pickLocation. The coordinates are kept as strings, for example -1.29 becomes "-1.29".
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE)  {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                jobLocationString=handlePlace(place);
                locationText.setText(jobLocationString);
                jobLocationLatLng=place.getLatLng();
                jobLatitudeLng=String.valueOf(jobLocationLatLng.latitude);
                jobLongitudeLng=String.valueOf(jobLocationLatLng.longitude);

            }
        }


    }





    /**
     * Wipes every entry in the "SelectedCategoriesNames" preferences file; apply writes the change
     * in the background.
     */
    private void clearSharedPreferencesForMedias() {
        SharedPreferences pref2 = getActivity().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = pref2.edit();
        editor2.clear();
        editor2.apply();
    }





    /**
     * Queues a GET for job categories and hands the response to processJobCategories. On error the
     * failure is only logged, and the category spinner keeps whatever it had.
     */
    private void getJobCategoriesData(String jobCategoriesEndPoint) {


        IbuildJsonObjectRequest jsonReq = new IbuildJsonObjectRequest(Request.Method.GET,
                jobCategoriesEndPoint, response -> processJobCategories(response), error -> {
            Utils.LogE(TAG, "Registration Error: " + error.getMessage());
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, (IbuildFragment) PostJobFragment.this);
            }



            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                return params;
            }

        };

        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "");

    }

    /**
     * Expects a "data" array in the response. A prompt entry goes first, then each element is
     * parsed on its own, so one malformed element is reported and skipped. For example, with three
     * elements where the second is bad, the list ends up as the prompt plus two categories.
     */
    private void processJobCategories(JSONObject response) {

        try {

            // If "data" is missing, this throws before the list is cleared, so the previous
            // entries and spinner stay as they were.
            JSONArray arrayOfCards = response.getJSONArray("data");

            arrayListJobCategories.clear();
            Names_Id_Model.NameOnlyModel initialItem= new Names_Id_Model.NameOnlyModel();
            initialItem.setName(getString(R.string.select_job_category));
            arrayListJobCategories.add(initialItem);

            for (int i = 0; i < arrayOfCards.length(); i++) {

                JSONObject jsonObject=null;
                Names_Id_Model.JobCategory jobCategories=null;
                try {
                    jsonObject = arrayOfCards.getJSONObject(i);
                    jobCategories = new Names_Id_Model.JobCategory(jsonObject);
                    arrayListJobCategories.add(jobCategories);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,response,arrayOfCards,initialItem,i,jsonObject,jobCategories);
                }
            }


            // A new adapter and listener are built over the refilled list each time a response
            // arrives.
            handleJobCategoriesSpinnerData(arrayListJobCategories);

            jobCategoriesSpinnerAdpater.notifyDataSetChanged();
            jobCategoriesSpinner.setVisibility(View.VISIBLE);


        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,response);
        }




    }

    /**
     * Builds the scheme list from the given enum values, after a prompt entry. For hourly and
     * lumpsum, the list has three entries, each real one carrying its localized name and its enum
     * as the db key.
     */
    private void processPaymentSchemes(PaymentScheme ... paymentSchemes) {

        try {

            arrayListPaymentSchemes.clear();
            Names_Id_Model.NameOnlyModel initialItem= new Names_Id_Model.NameOnlyModel();
            initialItem.setName(mContext.getString(R.string.select_payment_scheme));
            arrayListPaymentSchemes.add(initialItem);

            for (int i = 0; i < paymentSchemes.length; i++) {
                PaymentScheme paymentScheme = paymentSchemes[i];
                Names_Id_Model.PaymentScheme label = new Names_Id_Model.PaymentScheme();
                label.setName(paymentScheme.localize(mContext));
                label.setDbkey(paymentScheme);
                // Every scheme gets the same id, so submission relies on the stored enum and name,
                // not on this id.
                label.setIdExplicitly(1l);


                arrayListPaymentSchemes.add(label);
            }



            handlePaymentSchemesSpinnerData(arrayListPaymentSchemes);

            paymentSchemesSpinnerAdpater.notifyDataSetChanged();
            paymentSchemeSpinner.setVisibility(View.VISIBLE);


        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,paymentSchemes);
        }




    }



    /**
     * Binds the category list to its spinner; choosing a row stores that row's id and name,
     * including for the prompt row at position 0.
     */
    private void handleJobCategoriesSpinnerData(ArrayList<Names_Id_Model> jobCategories) {
        jobCategoriesSpinnerAdpater = new jobCategorySpinnerAdapterFile(getActivity(), R.layout.spinner_rows, jobCategories, getResources());

        jobCategoriesSpinner.setAdapter(jobCategoriesSpinnerAdpater);

        jobCategoriesSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, jobCategoriesSpinner, jobCategories) {
            @Override
            public void ItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Names_Id_Model aInfo = jobCategoriesSpinnerAdpater.getItem(position);
                selectedJobCategoryId = aInfo.getId();
                selectedJobCategoryName = aInfo.getName();

            }

            @Override
            public void NothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Binds the scheme list to its spinner. Choosing a row stores its id, name and enum, and
     * relabels the pay-rate field to match the scheme.
     */
    private void handlePaymentSchemesSpinnerData(ArrayList<Names_Id_Model> paymentSchemes) {
        paymentSchemesSpinnerAdpater = new paymentSchemesSpinnerAdapterFile(getActivity(), R.layout.spinner_rows, paymentSchemes, getResources());

        paymentSchemeSpinner.setAdapter(paymentSchemesSpinnerAdpater);

        paymentSchemeSpinner.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this, paymentSchemeSpinner, paymentSchemes) {
            @Override
            public void ItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Names_Id_Model aInfo = paymentSchemesSpinnerAdpater.getItem(position);
                // A null item at the selected position leaves the previous selection in place.
                if (aInfo != null) {

                    selectedPaymentSchemeId = aInfo.getId();
                    selectedPaymentSchemeName = aInfo.getName();

                    // This one is used!!!
                    selectedPaymentScheme = (PaymentScheme) aInfo.getDbkey();
                    if (selectedPaymentScheme != null) {
                        switch (selectedPaymentScheme) {
                            case hourly:
                                jobPayPerHourRateTag.setText(R.string.pay_rate_per_hour_);
                                break;
                            case daily:
                                jobPayPerHourRateTag.setText(R.string.pay_rate_per_day_);
                                break;
                            case weekly:
                                jobPayPerHourRateTag.setText(R.string.pay_rate_per_week_);
                                break;
                            case monthly:
                                jobPayPerHourRateTag.setText(R.string.pay_rate_per_month_);
                                break;
                            case lumpsum:
                                jobPayPerHourRateTag.setText(R.string.one_time_pay_amount_);
                                break;

                            // Enum values outside the five listed cases are reported, and the
                            // label is left unchanged.
                            default:

                                ExceptionHandler.handleAndContinue(new IllegalArgumentException("Unhaldled case " + selectedPaymentScheme), selectedPaymentScheme, parent, view, position, id, aInfo);
                        }
                    }

                }
            }

            @Override
            public void NothingSelected(AdapterView<?> parent) {

            }
        });

    }


    /**
     * Builds a response-shaped object in the same form a server reply would take: error 0, message
     * "successful" and a data array holding one named experience level.
     */
    private JSONObject getDummyExperienceLevels(Context context)  {
        return Utils.jo("error", 0, "message", "successful", "data", Utils. ja(
                Utils.jo("name", context.getString(R.string.experience_level_apprentice))
        ));
    }



    /**
     * The spinner getters hand the shared helpers this fragment's views, so they can fill and
     * listen to them.
     */
    @Override
    public Spinner getCountrySpinner() {
        return countrySpinner;
    }

    @Override
    public Spinner getCountySpinner() {
        return countySpinner;
    }

    @Override
    public Spinner getWardSpinner() {
        return wardSpinner;
    }

    @Override
    public Spinner getJobSkillSpinner() {
        return jobSkillSpinner;
    }

    @Override
    public Spinner getExperienceLevelSpinner() {
        return experienceLevelSpinner;
    }


    /**
     * The country loader reads and fills this list through the interface.
     */
    @Override
    public ArrayList<Names_Id_Model> getListOfCountries() {
        return this.arrayListConstituencies;
    }

    @Override
    public ArrayList<Names_Id_Model> getListOfCounties() {
        return this.arrayListCounties;
    }

    @Override
    public ArrayList<Names_Id_Model> getListOfWards() {
        return this.arrayListWards;
    }

    @Override
    public ArrayList<Names_Id_Model> getListOfSkills() {
        return this.arrayListSkillsMain;
    }

    /**
     * Each adapter getter here returns null, and the matching setters below store nothing, so the
     * fragment keeps no reference to adapters the helpers create.
     */
    @Override
    public CountySpinnerAdapterFile getCountiesSpinnerAdapter() {
        return null;
    }

    @Override
    public ConstituencySpinnerAdapterFile getCountriesSpinnerAdapter() {
        return null;
    }

    @Override
    public JobSkillsSpinnerAdapterFile getJobSkillsSpinnerAdapter() {
        return null;
    }

    @Override
    public UserRolesSpinnerAdapterFile getUserRolesSpinnerAdapter() {
        return null;
    }

    @Override
    public WardSpinnerAdapterFile getWardSpinnerAdapter() {
        return null;
    }

    @Override
    public void setCountiesSpinnerAdapter(CountySpinnerAdapterFile countiesSpinnerAdpater) {

    }

    @Override
    public void setCountriesSpinnerAdapter(ConstituencySpinnerAdapterFile countriesSpinnerAdpater) {

    }

    @Override
    public void setJobSkillsSpinnerAdapter(JobSkillsSpinnerAdapterFile jobSkillsSpinnerAdpater) {

    }

    @Override
    public void setUserRolesSpinnerAdapter(UserRolesSpinnerAdapterFile userRolesSpinnerAdpater) {

    }

    @Override
    public void setWardSpinnerAdapter(WardSpinnerAdapterFile wardSpinnerAdpater) {

    }

    @Override
    public void setSkill(ID.Skill selectedSkillId, String skillName) {

    }

    @Override
    public void setWard(ID.SubCounty wardId, String selectedWardName) {

    }

}
