/*
 * A slide step in project creation that collects the number of bedrooms, the number of bathrooms
 * and an optional floor area. CreateView inflates a shared project-questions layout, hides the
 * name, category and map parts, and relabels the town and county inputs as bedroom and bathroom
 * inputs. It also reads the area unit from Dimension.getAreaPromptUOM. canMoveFurther runs
 * validateAllLocationOptions, which checks both counts and writes them, plus any area, into the
 * session's project creation JSON; cantMoveFurtherErrorMessage then returns the message that check
 * last set.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import global.ibuild.R;
import global.ibuild.libraries.Dimension;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.PhysicalUOM;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class ProjectCreationSizesFragment extends IbuildSlideFragment {
    private iBUILDEditText projectNameTex, categoryText, bedroomsText, bathroomsText, areaText;
    private iBUILDTextView selectLocationTag, mapLocationTextFinal, mapLocationChangeText;
    /**
     * Holds the error shown when the step cannot advance. validateAllLocationOptions overwrites it
     * on each failure, so this default appears only if the message is read before any failed
     * check.
     */
    private String messageOnFailedDataInput = "Kindly enter all details to proceed";
    private ImageView selectFromLocationImage;
    private SessionManager session;
    /**
     * Set in CreateView and used by validateAllLocationOptions to convert the area, so the view
     * must be created before validation runs.
     */
    private PhysicalUOM promptUOM;

    @Override
    public  View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // get specific layout
          View view = inflater.inflate(R.layout.fragment_creating_project_questions_new_design, container, false);
        // The shared session supplies the selected project type and the JSON object that collects
        // the answers of the creation steps.
        session = SessionManager.session();
        // activate variables
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        LinearLayout nameOfProjectLayout = (LinearLayout) view.findViewById(R.id.nameofproject_layout);
        LinearLayout projectCategoryLayout = (LinearLayout) view.findViewById(R.id.projectcategory_layout);
        LinearLayout projectLocationLayout = (LinearLayout) view.findViewById(R.id.projectlocation_layout);
        LinearLayout mapLocationTextLayout = (LinearLayout) view.findViewById(R.id.maplocationtextlayout);
        LinearLayout countryLocationsLayout = (LinearLayout) view.findViewById(R.id.kenyalocations_layout);
        LinearLayout normalLocationsLayout = (LinearLayout) view.findViewById(R.id.normal_locations_layout);
        // Of the three sections in the shared layout, only the location section is kept, showing
        // the plain fields rather than the map text or the country-specific lists.
        mapLocationTextLayout.setVisibility(View.GONE);
        countryLocationsLayout.setVisibility(View.GONE);
        normalLocationsLayout.setVisibility(View.VISIBLE);

        projectCategoryLayout.setVisibility(View.GONE);
        nameOfProjectLayout.setVisibility(View.GONE);
        projectLocationLayout.setVisibility(View.VISIBLE);


        iBUILDTextView projectNameTitle = (iBUILDTextView) view.findViewById(R.id.projectname_title);
        iBUILDTextView projectCategoryTitle = (iBUILDTextView) view.findViewById(R.id.projectcategory_title);
        iBUILDTextView projectLocationTitle = (iBUILDTextView) view.findViewById(R.id.projectlocation_title);
        iBUILDTextView categoryDescriptionText = (iBUILDTextView) view.findViewById(R.id.categorydescriontext);

        iBUILDTextView areaTag = (iBUILDTextView) view.findViewById(R.id.area_tag);
        iBUILDTextView townTag = (iBUILDTextView) view.findViewById(R.id.town_tag);
        iBUILDTextView countyTag = (iBUILDTextView) view.findViewById(R.id.county_tag);
        iBUILDTextView termsConditionsText = (iBUILDTextView) view.findViewById(R.id.termconsitionstext);
        selectLocationTag = (iBUILDTextView) view.findViewById(R.id.selectfrommaptext);

        Spinner countySpinner = (Spinner) view.findViewById(R.id.county_spinner);
        Spinner constituencySpinner = (Spinner) view.findViewById(R.id.constituency_spinner);
        Spinner wardSpinner = (Spinner) view.findViewById(R.id.ward_spinner);


        // only the county selector stays visible

            constituencySpinner.setVisibility(View.GONE);
            // The constituency and ward spinners and their labels are hidden too, so nothing below
            // the county level can be picked here.
            countySpinner.setVisibility(View.VISIBLE);
            iBUILDTextView countyTagMain = (iBUILDTextView) view.findViewById(R.id.county_tag_main);
            iBUILDTextView constituencyTag = (iBUILDTextView) view.findViewById(R.id.constituency_tag);
            iBUILDTextView wardTag = (iBUILDTextView) view.findViewById(R.id.ward_tag);
            wardTag.setVisibility(View.GONE);
            constituencyTag.setVisibility(View.GONE);
            wardSpinner.setVisibility(View.GONE);


        mapLocationTextFinal = (iBUILDTextView) view.findViewById(R.id.maplocation_tag);
        mapLocationChangeText = (iBUILDTextView) view.findViewById(R.id.maplocation_change);

        projectNameTex = (iBUILDEditText) view.findViewById(R.id.projecttitletext);
        categoryText = (iBUILDEditText) view.findViewById(R.id.searchedittext);
        areaText = (iBUILDEditText) view.findViewById(R.id.area__text);
        // The layout's county and town inputs are reused: county_text holds the bathroom count and
        // town_text holds the bedroom count.
        bathroomsText = (iBUILDEditText) view. findViewById(R.id.county_text);
        bedroomsText= (iBUILDEditText) view. findViewById(R.id.town_text);

        // Caps the input length at three digits for each count (up to 999) and four characters for
        // the area, which includes any decimal point, so "12.5" fits but "125.5" does not.
        bedroomsText.setMaxLength(3);
        bathroomsText.setMaxLength(3);
        areaText.setMaxLength(4);

        selectFromLocationImage =(ImageView)view.findViewById(R.id.selectlocationimage);
        // The cursor starts in the bathroom field, which is the county input.
        bathroomsText.requestFocus();

        setOnClickListeners();

        if(session.getSelectedProjectType()== ProjectType.REPAIR){
            projectLocationTitle.setText(R.string.please_provide_more_details_for_this_project_);

        }else {
            projectLocationTitle.setText(R.string.please_provide_more_details_for_this_project_);
        }




        // The town and county labels and inputs are retitled and limited to whole numbers, so they
        // collect room counts instead of place names.
        townTag.setText(R.string.number_of_bedrooms);
        bedroomsText.setInputType(InputType.TYPE_CLASS_NUMBER);
        bedroomsText.setHint(R.string.i_e_5);

        countyTag.setText(R.string.number_of_bathrooms);
        bathroomsText.setInputType(InputType.TYPE_CLASS_NUMBER);
        bathroomsText.setHint(R.string.i_e_3);

        promptUOM = Dimension.getAreaPromptUOM();
        // The label names the unit the user types in, localised from the prompt unit.
        areaTag.setText(getString(R.string.approximate_floor_area_with_arg_unit, promptUOM.localise()));
        areaText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The example hint is 100 canonical area units converted into the prompt unit and
        // formatted to two significant figures, so it matches the unit the user will type in.
        areaText.setHint(getString(R.string.i_e_physical_quantity_optional_with_arg, AppConfig.format2SF(promptUOM.decanonicalise(100.0).getQuantity().doubleValue())));


        // All map-picking views are hidden. Their click listeners, set earlier, stay attached but
        // cannot be tapped while the views are gone.
        mapLocationChangeText.setVisibility(View.GONE);
        mapLocationTextLayout.setVisibility(View.GONE);
        mapLocationTextFinal.setVisibility(View.GONE);
        mapLocationChangeText.setVisibility(View.GONE);
        selectLocationTag.setVisibility(View.GONE);
        selectFromLocationImage.setVisibility(View.GONE);

        return view;
    }


    /**
     * Each of the four map-related views routes its click to pickLocation. Every
     * IbuildClickListener is given this fragment and the view it is attached to.
     */
    private void setOnClickListeners() {

        selectFromLocationImage.setOnClickListener(new IbuildClickListener(this, selectFromLocationImage) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });

        mapLocationTextFinal.setOnClickListener(new IbuildClickListener(this, mapLocationTextFinal) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });

        mapLocationChangeText.setOnClickListener(new IbuildClickListener(this, mapLocationChangeText) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });

        selectLocationTag.setOnClickListener(new IbuildClickListener(this, selectLocationTag) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });

    }

    private void pickLocation() {

        // The fragment itself is passed to the picker helper.
        AppConfig.openPlacePickerNew(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13333) {
            Utils.doNothing();
        }
    }


    /**
     * Returns true for any non-empty text; text made only of spaces counts as filled.
     */
    public Boolean validateprojectName(){
        if(!(projectNameTex.getText().toString().equals(""))){
            return true;
        }else{
            return false;
        }
    }



    /**
     * Despite the name, this checks the bedroom input, which is bound to town_text.
     */
    public Boolean validateTown(){
        if(!(bedroomsText.getText().toString().equals(""))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Despite the name, this checks the bathroom input, which is bound to county_text.
     */
    public Boolean validateCounty(){
        if(!(bathroomsText.getText().toString().equals(""))){
            return true;
        }else{
            return false;
        }
    }

    public Boolean validateCategory(){
        if(!(categoryText.getText().toString().equals(""))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Bedrooms are checked before bathrooms, so only the first missing count is reported and
     * focused. The counts are written to the session JSON only when both are present, and the area
     * is handled afterwards as an optional field.
     */
    private Boolean validateAllLocationOptions(){
        // Stays false, so the size entry receives the same false flag that the other entries
        // receive as a literal.
        Boolean uomconversionflag= false;

        if((bedroomsText.getText().toString().equals(""))){
            messageOnFailedDataInput = "Kindly enter number of bedrooms";
            bedroomsText.requestFocus();
            return false;
        }else if((bathroomsText.getText().toString().equals(""))) {
            messageOnFailedDataInput = "Kindly enter number of bathrooms";
            bathroomsText.requestFocus();
            return false;
        }else {

            AppConfig.updateJsonWithRegistrationDetails("bedrooms",bedroomsText.getText().toString(),null,false,session.getProjectCreationDetailsJSON());
            AppConfig.updateJsonWithRegistrationDetails("bathrooms",bathroomsText.getText().toString(),null,false,session.getProjectCreationDetailsJSON());
        }

        final String areaText_value_string = areaText.getText().toString();
        if(Utils.present(areaText_value_string)){
            final Double areaText_value = Utils.toDouble(areaText_value_string);
            if(areaText_value != null){
                // "size" stores the value converted to the canonical unit, while "area" and
                // "area_uom" keep the figure as typed together with its unit. For example, typing
                // 12.5 stores "12.5" under area, the prompt unit's clean id under area_uom, and
                // the canonicalised 12.5 under size.
                AppConfig.updateJsonWithRegistrationDetails("size", promptUOM.canonicalise(areaText_value).toString(),null,uomconversionflag,session.getProjectCreationDetailsJSON());
                AppConfig.updateJsonWithRegistrationDetails("area",areaText_value.toString(),null,false, session.getProjectCreationDetailsJSON());
                AppConfig.updateJsonWithRegistrationDetails("area_uom",promptUOM.getCleanId(),null,false, session.getProjectCreationDetailsJSON());
            }

        }

        return true;
    }

    @Override
    public boolean canMoveFurther(){
        // The check has side effects: each successful call rewrites the room counts, and any
        // parsed area, in the session JSON.
        return validateAllLocationOptions();
    }

    @Override
    public String cantMoveFurtherErrorMessage(){
       // Returns whichever message the most recent failed validation stored.
       return messageOnFailedDataInput;
    }
    @Override
    public int backgroundColor(){
        // Returns a colour resource id, not a resolved colour value.
        return R.color.color_white;
    }

    @Override
    public int buttonsColor(){
        // Returns a colour resource id for the slide buttons, not a resolved colour value.
        return  R.color.custom_slide_buttons;
    }

}
