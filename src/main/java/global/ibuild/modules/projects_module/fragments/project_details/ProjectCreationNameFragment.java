/*
 * Builds the project-name slide of the creation flow from the same shared layout, showing only the
 * name section. When the session marks the project as a sub-project, it hides the terms line and
 * switches the title and hint to sub-project wording. When the slide host calls canMoveFurther,
 * validateprojectName rejects an empty name. Otherwise it writes the name, and in some modes
 * description, parent and business ids, into the session's project-creation JSON. Which keys it
 * writes depends on the sub-project flag and on the static showingFragment value of the matching
 * creation activity. The error message is fixed.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import global.ibuild.R;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivity;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivitySubcontracting;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/*
    Fragment for getting the name of the project that is being created
 */
public class ProjectCreationNameFragment extends IbuildSlideFragment {

    /**
     * Only projectNameTex is read by canMoveFurther; the other fields serve the public validators
     * further down.
     */
    private iBUILDEditText projectNameTex;
    private iBUILDEditText categoryText;
    private iBUILDEditText townText;
    private iBUILDEditText countyText;
    private iBUILDEditText streetText;
    private SessionManager session;


    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate){

        View planView = inflater.inflate(R.layout.fragment_creating_project_questions_new_design, container, false);

        session = SessionManager.session();

        LinearLayout projectNameLayout = (LinearLayout)planView.findViewById(R.id.nameofproject_layout);
        LinearLayout projectCategoryLayout = (LinearLayout)planView.findViewById(R.id.projectcategory_layout);
        LinearLayout locationLayout = (LinearLayout)planView.findViewById(R.id.projectlocation_layout);

        // Shows the name section and hides the category and location sections.
        projectCategoryLayout.setVisibility(View.GONE);
        projectNameLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.GONE);

        //Initialization of all the views
        iBUILDTextView projectNameTitle = (iBUILDTextView)planView.findViewById(R.id.projectname_title);
        iBUILDTextView projectCategoryTitle = (iBUILDTextView)planView.findViewById(R.id.projectcategory_title);
        iBUILDTextView projectLocationTitle = (iBUILDTextView)planView.findViewById(R.id.projectlocation_title);

        iBUILDTextView projectCategoryDescription = (iBUILDTextView)planView.findViewById(R.id.categorydescriontext);
        iBUILDTextView areaTag = (iBUILDTextView)planView.findViewById(R.id.area_tag);
        iBUILDTextView townTag = (iBUILDTextView)planView.findViewById(R.id.town_tag);
        iBUILDTextView countyTag = (iBUILDTextView)planView.findViewById(R.id.county_tag);
        iBUILDTextView termsText = (iBUILDTextView)planView.findViewById(R.id.termconsitionstext);
        iBUILDTextView selectFromMapText = (iBUILDTextView)planView.findViewById(R.id.selectfrommaptext);


        //EditTexts
        projectNameTex = (iBUILDEditText)planView.findViewById(R.id.projecttitletext);
        categoryText = (iBUILDEditText)planView.findViewById(R.id.searchedittext);
        streetText = (iBUILDEditText)planView.findViewById(R.id.area__text);
        countyText = (iBUILDEditText)planView.findViewById(R.id.county_text);
        townText = (iBUILDEditText)planView.findViewById(R.id.town_text);

        //ImageView
        ImageView selectLocationImage = (ImageView)planView.findViewById(R.id.selectlocationimage);

        // Project names are capped at 50 characters.
        projectNameTex.setMaxLength(50);

        projectNameTex.requestFocus();

        // The HTML font fragment is inserted as the argument of the terms string, and
        // Html.fromHtml renders it in that color.
        String s2 = "<font color='#F44336'>Terms of service. </font>";
        termsText.setText(Html.fromHtml(getString(R.string.by_continuing_you_agree_with_arg, s2)));

        // For a sub-project the terms line is hidden, and the title and hint use the sub-project
        // strings.
        if (session.getIsProjectBeingCreatedASubProject()) {
            termsText.setVisibility(View.GONE);
            projectNameTitle.setText(R.string.what_is_the_name_of_this_sub_project_);
            projectNameTex.setHint(R.string.name_of_sub_project);
        }


        return planView;
    }


    /**
     * An empty name returns false and writes nothing. A non-empty name writes to the session and
     * JSON before returning true, so every successful call repeats those writes with the current
     * text.
     */
    private Boolean validateprojectName(){
        Boolean stateOfInputName = true;
        String valueToBeChecked = projectNameTex.getText().toString();
        if(valueToBeChecked.equals("")){
            stateOfInputName = false;
        }else {
            // Sub-project path: always writes name, parent_id (the project being viewed) and
            // business_id (the logged-in business). A single-space "description" is added only
            // when CreatingProjectActivitySubcontracting.showingFragment is all.
            if (session.getIsProjectBeingCreatedASubProject()){
                if (CreatingProjectActivitySubcontracting.showingFragment != null
                        && CreatingProjectActivitySubcontracting.showingFragment == ShowingFragmentType.all) {
                    AppConfig.updateJsonWithRegistrationDetails("description", " ",null,false,session.getProjectCreationDetailsJSON());
                    AppConfig.updateJsonWithRegistrationDetails("name", projectNameTex.getText().toString(),null,false,session.getProjectCreationDetailsJSON());
                    AppConfig.updateJsonWithRegistrationDetails("parent_id", session.getProjectBeingViewedID().toString(),null,false,session.getProjectCreationDetailsJSON());
                    AppConfig.updateJsonWithRegistrationDetails("business_id", session.getBusinessLoggedInId().toString(),null,false,session.getProjectCreationDetailsJSON());
                }
                else {
                    AppConfig.updateJsonWithRegistrationDetails("name", projectNameTex.getText().toString(),null,false,session.getProjectCreationDetailsJSON());
                    AppConfig.updateJsonWithRegistrationDetails("parent_id", session.getProjectBeingViewedID().toString(),null,false,session.getProjectCreationDetailsJSON());
                    AppConfig.updateJsonWithRegistrationDetails("business_id", session.getBusinessLoggedInId().toString(),null,false,session.getProjectCreationDetailsJSON());
                }

            }
            else {
                // Top-level path: reads CreatingProjectActivity.showingFragment instead. It always
                // stores the name as the session's project-being-viewed name and writes "name",
                // and adds the single-space "description" only when the value is all.
                if (CreatingProjectActivity.showingFragment == ShowingFragmentType.all) {
                    session.setProjectBeingViewedNAME(projectNameTex.getText().toString());
                    AppConfig.updateJsonWithRegistrationDetails("description", " ",null,false,session.getProjectCreationDetailsJSON());
                    AppConfig.updateJsonWithRegistrationDetails("name", projectNameTex.getText().toString(),null,false,session.getProjectCreationDetailsJSON());
                }
                else {
                    session.setProjectBeingViewedNAME(projectNameTex.getText().toString());
                    AppConfig.updateJsonWithRegistrationDetails("name", projectNameTex.getText().toString(),null,false,session.getProjectCreationDetailsJSON());
                }
            }

            stateOfInputName = true;
        }
        return  stateOfInputName;
    }

    /**
     * As in the location slide, these return false only for empty text; whitespace counts as
     * filled.
     */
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
     * countyText is bound to the county_text view, the field the location slide labels estate.
     */
    public Boolean validateCounty(){
        Boolean stateOfInputName = true;
        String valueToBeChecked = countyText.getText().toString();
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
     * Delegates to validateprojectName, so passing the check also commits the name to the session.
     */
    @Override
    public boolean canMoveFurther() {
        return validateprojectName();
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        // The same message for every failure, since empty text is the only failing case.
        return "Please enter the name of the project";
    }

    @Override
    public int backgroundColor() {
        return R.color.color_white;
    }

    @Override
    public int buttonsColor() {
        return R.color.custom_slide_buttons;
    }
}
