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
import global.ibuild.modules.projects_module.activities.CreatingProjectActivitySubcontracting;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * Slide step for a short project description. The shared layout's project-name field serves as the
 * description input.
 */
public class ProjectCreationDescriptionFragment extends IbuildSlideFragment {



    private iBUILDEditText projectNameTex;

    /**
     * Enter the  category of the project here
     */
    private iBUILDEditText categoryText;

    /**
     * Enter the  street of the project here
     */
    private iBUILDEditText streetText;
    /**
     * Enter the  town of the project here
     */
    private iBUILDEditText townText;
    /**
     * Enter the  county of the project here
     */
    private iBUILDEditText countyText;



    /**
     * Used to store user's details
     */
    private SessionManager session;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_creating_project_questions_new_design, container, false);

        /** Initializing the required views*/
        session = SessionManager.session();

        LinearLayout nameOfProjectLayout = rootView.findViewById(R.id.nameofproject_layout);
        LinearLayout projectCategoryLayout = rootView.findViewById(R.id.projectcategory_layout);
        LinearLayout projectLocationLayout = rootView.findViewById(R.id.projectlocation_layout);


        projectCategoryLayout.setVisibility(View.GONE);
        // Only the name block is shown; the category and location blocks stay hidden.
        nameOfProjectLayout.setVisibility(View.VISIBLE);
        projectLocationLayout.setVisibility(View.GONE);

        iBUILDTextView projectNameTitle =rootView.findViewById(R.id.projectname_title);
        iBUILDTextView projectCategoryTitle =rootView.findViewById(R.id.projectcategory_title);
        iBUILDTextView projectLocationTitle =rootView.findViewById(R.id.projectlocation_title);
        iBUILDTextView categoryDescriptionText = rootView.findViewById(R.id.categorydescriontext);
        iBUILDTextView streetTag = rootView.findViewById(R.id.area_tag);
        iBUILDTextView townTag  = rootView.findViewById(R.id.town_tag);
        iBUILDTextView countyTag = rootView.findViewById(R.id.county_tag);
        iBUILDTextView termsText  = rootView.findViewById(R.id.termconsitionstext);
        iBUILDTextView selectFromMapText  = rootView.findViewById(R.id.selectfrommaptext);

        projectNameTex = rootView.findViewById(R.id.projecttitletext);
        categoryText = rootView.findViewById(R.id.searchedittext);
        streetText  = rootView.findViewById(R.id.area__text);
        countyText = rootView.findViewById(R.id.county_text);
        townText = rootView.findViewById(R.id.town_text);
        ImageView selectLocationImage = rootView.findViewById(R.id.selectlocationimage);

        /** Focusing on the project name field */
        projectNameTex.requestFocus();
        // The description is capped at 60 characters.
        projectNameTex.setMaxLength(60);

        termsText.setText(Html.fromHtml(getString(R.string.by_continuing_you_agree_with_arg, "<font color='#F44336'>Terms of service. </font>")));
        // The terms text is set but hidden, both for projects and for sub-projects.
        termsText.setVisibility(View.GONE);
        projectNameTitle.setText(R.string.briefly_describe_this_project_below_);
        projectNameTex.setHint(R.string.write_here___);

        /** If the new project will be a subproject ... */
        if(session.getIsProjectBeingCreatedASubProject()){
            termsText.setVisibility(View.GONE);
            // A sub-project only gets a different title and hint; validation and storage stay the
            // same.
            projectNameTitle.setText(R.string.briefly_describe_this_sub_project_below_);
            projectNameTex.setHint(getString(R.string.brief_description));
        }

        return rootView;
    }

    /**
     * This function validates the description and stores it in the project creation details
     * @return true if the description field is not empty
     */
    private Boolean validateprojectName(){
        // An empty description blocks moving on, and nothing is written to the session.
        if(projectNameTex.getText().toString().equals("")){
            return false;
        }

        // Every branch below stores the raw field text under "description" in the session's
        // creation JSON with the same arguments.
        ShowingFragmentType showingFragment = CreatingProjectActivitySubcontracting.showingFragment;

        /** Updating the description field of the JSON representing project details*/
        if(session.getIsProjectBeingCreatedASubProject()){

            if(showingFragment == ShowingFragmentType.all){
                AppConfig.updateJsonWithRegistrationDetails("description", projectNameTex.getText().toString(), null, false,
                        session.getProjectCreationDetailsJSON());
            }
            else{
                AppConfig.updateJsonWithRegistrationDetails("description", projectNameTex.getText().toString(), null, false,
                        session.getProjectCreationDetailsJSON());
            }

        }
        else{

            if(showingFragment == ShowingFragmentType.all){
                AppConfig.updateJsonWithRegistrationDetails("description", projectNameTex.getText().toString(), null, false,
                        session.getProjectCreationDetailsJSON());
            }else{
                AppConfig.updateJsonWithRegistrationDetails("description", projectNameTex.getText().toString(), null, false,
                        session.getProjectCreationDetailsJSON());
            }

        }

        return true;
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the town field is not empty
     */
    public Boolean validateTown(){
        if(townText.getText().toString().equals("")){
            return false;
        }
        return true;
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the street field is not empty
     */
    public Boolean validateStreet(){
        if(streetText.getText().toString().equals("")){
            return false;
        }
        return true;
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the county field is not empty
     */
    public Boolean validateCounty(){
        if(countyText.getText().toString().equals("")){
            return false;
        }
        return true;
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the category field is not empty
     */
    public Boolean validateCategory(){
        if(categoryText.getText().toString().equals("")){
            return false;
        }
        return true;
    }

    @Override
    public boolean canMoveFurther(){
        // Moving on both validates and stores the description. The text is written only when the
        // user tries to advance with a non-empty field.
        return validateprojectName();
    }

    @Override
    public String cantMoveFurtherErrorMessage(){
        return getString(R.string.please_enter_a_description);
    }

    @Override
    public int backgroundColor(){
        return R.color.color_white;
    }

    @Override
    public int buttonsColor(){
        return R.color.custom_slide_buttons;
    }
}
