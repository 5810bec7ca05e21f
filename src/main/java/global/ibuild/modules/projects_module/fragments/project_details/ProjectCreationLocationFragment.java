/*
 * Builds one slide of the project-creation flow from the shared questions layout and shows only
 * its location section: town, estate and street fields plus a map picker. Tapping any of four map
 * views opens a place picker through AppConfig. onActivityResult turns the returned Place into an
 * address line and latitude/longitude strings, and writes the coordinates into the session's
 * project-creation JSON. When the slide host calls canMoveFurther, validateAllLocationOptions
 * checks town, estate and then the picked coordinates, sets the text that
 * cantMoveFurtherErrorMessage returns, and on success writes the final location keys to the same
 * JSON. The two coordinate fields link the two paths: validation fails until a pick has supplied
 * coordinates.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import global.ibuild.R;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/*
    Fragment for getting the location of the project that is being created
 */
public class ProjectCreationLocationFragment extends IbuildSlideFragment {

    /**
     * Returned by cantMoveFurtherErrorMessage. validateAllLocationOptions overwrites it on each
     * failed check and leaves it alone on success, so it always holds the message from the latest
     * failure.
     */
    private String messageOnFailedDataInput = "Kindly enter all details to proceed";
    private iBUILDEditText projectNameTex;
    private iBUILDEditText categoryText;
    private iBUILDEditText townText;
    private iBUILDEditText estateText;
    private iBUILDEditText streetText;
    /**
     * Decimal strings from the picked place. They stay null until onActivityResult receives a
     * place that has coordinates, and validateAllLocationOptions treats null as "no map location
     * picked".
     */
    private String projectLocationLatitude;
    private String projectLocationLongitude;
    private iBUILDTextView mapLocationTextFinal;
    private iBUILDTextView mapLocationChangeText;
    private iBUILDTextView selectLocationTag;
    private ImageView selectFromLocationImage;
    private LinearLayout mapLocationTextLayout;
    private LinearLayout locationLayout;
    private SessionManager session;
    /**
     * Passed to the place picker and compared in onActivityResult, so only that picker's result is
     * handled here.
     */
    private static Integer MAP_BUTTON_REQUEST_CODE = 20045;



    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate){

        // Same layout the name slide inflates; the sections that do not belong to this slide are
        // hidden below.
        View planView = inflater.inflate(R.layout.fragment_creating_project_questions_new_design, container, false);
        session = SessionManager.session();
        ProgressDialog progress = new ProgressDialog(getActivity());

        LinearLayout projectNameLayout = (LinearLayout)planView.findViewById(R.id.nameofproject_layout);
        LinearLayout projectCategoryLayout = (LinearLayout)planView.findViewById(R.id.projectcategory_layout);
        locationLayout = (LinearLayout)planView.findViewById(R.id.projectlocation_layout);
        mapLocationTextLayout = (LinearLayout)planView.findViewById(R.id.maplocationtextlayout);
        LinearLayout kenyaAddresses = (LinearLayout)planView.findViewById(R.id.kenyalocations_layout);
        LinearLayout normalAddresses = (LinearLayout)planView.findViewById(R.id.normal_locations_layout);

        // The row that shows the picked address stays hidden until onActivityResult reveals it. Of
        // the two address blocks, the plain text fields are shown and the spinner block is hidden.
        mapLocationTextLayout.setVisibility(View.GONE);
        kenyaAddresses.setVisibility(View.GONE);
        normalAddresses.setVisibility(View.VISIBLE);

        projectCategoryLayout.setVisibility(View.GONE);
        projectNameLayout.setVisibility(View.GONE);
        locationLayout.setVisibility(View.VISIBLE);

        //Initialization of all the views
        iBUILDTextView projectNameTitle = (iBUILDTextView)planView.findViewById(R.id.projectname_title);
        iBUILDTextView projectCategoryTitle = (iBUILDTextView)planView.findViewById(R.id.projectcategory_title);
        iBUILDTextView projectLocationTitle = (iBUILDTextView)planView.findViewById(R.id.projectlocation_title);

        iBUILDTextView projectCategoryDescription = (iBUILDTextView)planView.findViewById(R.id.categorydescriontext);
        iBUILDTextView areaTag = (iBUILDTextView)planView.findViewById(R.id.area_tag);
        iBUILDTextView townTag = (iBUILDTextView)planView.findViewById(R.id.town_tag);
        iBUILDTextView countyTag = (iBUILDTextView)planView.findViewById(R.id.county_tag);
        iBUILDTextView termsText = (iBUILDTextView)planView.findViewById(R.id.termconsitionstext);
        selectLocationTag = (iBUILDTextView)planView.findViewById(R.id.selectfrommaptext);

        Spinner countySpinner = (Spinner)planView.findViewById(R.id.county_spinner);
        Spinner constituencySpinner = (Spinner)planView.findViewById(R.id.constituency_spinner);
        Spinner wardSpinner = (Spinner)planView.findViewById(R.id.ward_spinner);
        // Only the county spinner stays visible; constituency and ward spinners and their tags are
        // hidden.
        constituencySpinner.setVisibility(View.GONE);

        countySpinner.setVisibility(View.VISIBLE);
        iBUILDTextView countyTagNew = (iBUILDTextView)planView.findViewById(R.id.county_tag_main);
        iBUILDTextView constituencyTag = (iBUILDTextView)planView.findViewById(R.id.constituency_tag);
        iBUILDTextView wardTag = (iBUILDTextView)planView.findViewById(R.id.ward_tag);

        wardTag.setVisibility(View.GONE);
        constituencyTag.setVisibility(View.GONE);
        wardSpinner.setVisibility(View.GONE);

        mapLocationTextFinal = (iBUILDTextView)planView.findViewById(R.id.maplocation_tag);
        mapLocationChangeText = (iBUILDTextView)planView.findViewById(R.id.maplocation_change);

        //EditTexts
        projectNameTex = (iBUILDEditText)planView.findViewById(R.id.projecttitletext);
        categoryText = (iBUILDEditText)planView.findViewById(R.id.searchedittext);
        // The view ids do not match the field names: streetText binds to area__text and estateText
        // to county_text. As a result, validateCounty and the "estate/area" check both read
        // county_text.
        streetText = (iBUILDEditText)planView.findViewById(R.id.area__text);
        estateText = (iBUILDEditText)planView.findViewById(R.id.county_text);
        townText = (iBUILDEditText)planView.findViewById(R.id.town_text);

        // Each address field is capped at 70 characters.
        streetText.setMaxLength(70);
        estateText.setMaxLength(70);
        townText.setMaxLength(70);

        //ImageView
        selectFromLocationImage = (ImageView)planView.findViewById(R.id.selectlocationimage);

        estateText.requestFocus();

        // Must run after the fields above are assigned, because the listeners are attached to
        // those views.
        setOnClickListeners();
        return planView;
    }

    private void setOnClickListeners(){
        // All four views call pickLocation, so the icon, the prompt, the shown address and the
        // change link each reopen the same picker.
        selectFromLocationImage.setOnClickListener(new IbuildClickListener(this,selectFromLocationImage) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });

        mapLocationTextFinal.setOnClickListener(new IbuildClickListener(this,mapLocationTextFinal) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });

        mapLocationChangeText.setOnClickListener(new IbuildClickListener(this,mapLocationChangeText) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });

        selectLocationTag.setOnClickListener(new IbuildClickListener(this,selectLocationTag) {
            @Override
            public void Click(View v) {
                pickLocation();
            }
        });
    }

    private void pickLocation(){
        // Passes this fragment so the result returns to this fragment's onActivityResult under
        // MAP_BUTTON_REQUEST_CODE.
        AppConfig.openPlacePickerNew(ProjectCreationLocationFragment.this,MAP_BUTTON_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply carrying the picker's code is processed. A cancelled pick leaves
        // the earlier coordinates, text and visibility unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MAP_BUTTON_REQUEST_CODE ) {
            if (resultCode == Activity.RESULT_OK) {
                Place myPlace = Autocomplete.getPlaceFromIntent(data);
                // For a place named "Site A" with address "1 Main Rd", addr becomes "Site A, 1
                // Main Rd".
                String addr = handlePlace(myPlace);

                // Coordinates are only replaced when the place has them. Otherwise the previous
                // values stay, which are still null on a first pick.
                if(myPlace.getLatLng()!=null) {
                    // String concatenation of a double gives Java's decimal text, e.g. -1.2921
                    // becomes "-1.2921".
                    projectLocationLatitude = "" + myPlace.getLatLng().latitude;
                    projectLocationLongitude = "" + myPlace.getLatLng().longitude;
                }


                mapLocationTextFinal.setText(getString(R.string.map_location_with_arg,addr));

                // The layout change is animated only when AppConfig judges the device strong
                // enough; the visibility changes below happen either way.
                if (AppConfig.isDeviceStrongEnough()) {
                    Utils.beginDelayedTransition(locationLayout);
                }

                // The pick prompt and icon are swapped for the address row, which still offers the
                // change link for picking again.
                selectLocationTag.setVisibility(View.GONE);
                selectFromLocationImage.setVisibility(View.GONE);

                mapLocationTextLayout.setVisibility(View.VISIBLE);

                // Stored under "longitude" and "latitude" on every successful pick. Validation
                // later writes the same values under "longt" and "lat", so both pairs end up in
                // the JSON.
                AppConfig.updateJsonWithRegistrationDetails("longitude",projectLocationLongitude,null,false,session.getProjectCreationDetailsJSON());
                AppConfig.updateJsonWithRegistrationDetails("latitude",projectLocationLatitude,null,false,session.getProjectCreationDetailsJSON());

            }
        }

    }

    /**
     * Builds display text in this order of preference: name plus ", " plus address, name alone,
     * address alone, then the LatLng's toString. The place is logged first.
     */
    private String handlePlace(Place place){

        Utils.LogI("myPlace", place);

        String addr;
        if (place.getName() != null){
            addr = place.getName();
            if (place.getAddress() != null)
                addr = addr + ", " + place.getAddress();
        }else if (place.getAddress() != null){
            addr = place.getAddress();
        }
        else
            addr = place.getLatLng().toString();

        return addr;
    }

    /**
     * Each of these checks returns false only for an empty field. Whitespace-only text counts as
     * filled.
     */
    public Boolean validateprojectName(){
        Boolean stateOfInputName = true;
        String valueToBeChecked = projectNameTex.getText().toString();
        if(valueToBeChecked.equals("")){
            stateOfInputName = false;
        }else {
            stateOfInputName = true;
        }
        return stateOfInputName;
    }

    public Boolean validateTown(){
        Boolean stateOfInputName = true;
        String valueToBeChecked = townText.getText().toString();
        if(valueToBeChecked.equals("")){
            stateOfInputName = false;
        }else {
            stateOfInputName = true;
        }
        return stateOfInputName;
    }

    public Boolean validateStreet(){
        Boolean stateOfInputName = true;
        String valueToBeChecked = streetText.getText().toString();
        if(valueToBeChecked.equals("")){
            stateOfInputName = false;
        }else {
            stateOfInputName = true;
        }
        return stateOfInputName;
    }

    /**
     * Reads estateText, which is bound to the county_text view.
     */
    public Boolean validateCounty(){
        Boolean stateOfInputName = true;
        String valueToBeChecked = estateText.getText().toString();
        if(valueToBeChecked.equals("")){
            stateOfInputName = false;
        }else {
            stateOfInputName = true;
        }
        return stateOfInputName;
    }


    public Boolean validateCategory(){
        Boolean stateOfInputName = true;
        String valueToBeChecked = categoryText.getText().toString();
        if(valueToBeChecked.equals("")){
            stateOfInputName = false;
        }else {
            stateOfInputName = true;
        }
        return stateOfInputName;
    }

    /**
     * Checks run in order and stop at the first failure: empty town, then empty estate (each also
     * moves focus to that field), then missing coordinates (no focus change). Street is optional.
     */
    private Boolean validateAllLocationOptions(){

        Boolean stateOfInputName = false;
        if(townText.getText().toString().equals("")){
            messageOnFailedDataInput = "Kindly enter town";
            townText.requestFocus();
            stateOfInputName = false;
        }
        else if (estateText.getText().toString().equals("")){
            messageOnFailedDataInput = "Kindly enter estate/area";
            estateText.requestFocus();
            stateOfInputName = false;
        }
        else if (projectLocationLatitude == null | projectLocationLongitude == null){
            messageOnFailedDataInput = "Kindly pick the map location of your project.";
            stateOfInputName = false;
        }
        else {
            AppConfig.updateJsonWithRegistrationDetails("longt", projectLocationLongitude,null,false,session.getProjectCreationDetailsJSON());
            AppConfig.updateJsonWithRegistrationDetails("lat", projectLocationLatitude,null,false,session.getProjectCreationDetailsJSON());
            // Joins town, estate and street, e.g. "Nairobi", "Kilimani" and an empty street give
            // "Nairobi- Kilimani, ".
            AppConfig.updateJsonWithRegistrationDetails("location", townText.getText().toString()+"- "+estateText.getText().toString()+", "+streetText.getText().toString(),null,false,session.getProjectCreationDetailsJSON());
            stateOfInputName = true;
        }

        return  stateOfInputName;
    }

    /**
     * Calling this has side effects: it may move focus and, on success, rewrites the JSON keys
     * each time it passes.
     */
    @Override
    public boolean canMoveFurther() {
        return validateAllLocationOptions();
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return messageOnFailedDataInput;
    }

    /**
     * Both overrides return color resource ids, not color values.
     */
    @Override
    public int backgroundColor() {
        return R.color.color_white;
    }

    @Override
    public int buttonsColor() {
        return R.color.custom_slide_buttons;
    }

}
