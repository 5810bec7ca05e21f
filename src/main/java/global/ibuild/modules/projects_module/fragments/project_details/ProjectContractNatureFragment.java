/*
 * Shows the project creation slide that asks which kind of contract is wanted, reusing the shared
 * questions layout with only the ownership block visible and its radio buttons relabelled. Each
 * choice is written to the session's project creation details JSON under contract_type as soon as
 * it is picked, and is also kept in projectContractTypeSelected. Choices that involve materials
 * reveal an extra materials field, and labor only hides it. canMoveFurther only checks that some
 * contract type has been chosen; unlike the completion-status slide, it changes no session state.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import global.ibuild.R;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.enums.ProjectContractType;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class ProjectContractNatureFragment extends IbuildSlideFragment {



    /**
     * Project name field of the shared layout; its block is hidden here, so it is only focused and
     * checked by validateprojectName.
     */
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

    private LinearLayout projectTypeLayout;

    /**
     * Field and title for extra material preferences; both start hidden and are shown for the
     * contract types that include materials.
     */
    private iBUILDEditText extraMaterialsPreferencesText;

    private iBUILDTextView extraMaterialsPreferencesTag;

    /**
     * Stays null until a radio button is picked, which keeps canMoveFurther false.
     */
    private ProjectContractType projectContractTypeSelected = null;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the other creation slides; the blocks this question does not use are
        // hidden below.
        View rootView = inflater.inflate(R.layout.fragment_creating_project_questions_new_design, container, false);

        /** Initializing the required views*/
        session = SessionManager.session();

        LinearLayout nameOfProjectLayout = rootView.findViewById(R.id.nameofproject_layout);
        LinearLayout projectCategoryLayout = rootView.findViewById(R.id.projectcategory_layout);
        LinearLayout projectLocationLayout = rootView.findViewById(R.id.projectlocation_layout);
        projectTypeLayout = rootView.findViewById(R.id.projectownership_layout );


        projectCategoryLayout.setVisibility(View.GONE);
        nameOfProjectLayout.setVisibility(View.GONE);
        projectLocationLayout.setVisibility(View.GONE);
        projectTypeLayout.setVisibility(View.VISIBLE);

        RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup1);
        RadioButton radioButtonNewProject = (RadioButton)rootView.findViewById(R.id.new_project_radio);
        RadioButton radioButtonContinuingProject = (RadioButton)rootView.findViewById(R.id.continuing_project_radio);
        RadioButton radioButtonRepair = (RadioButton)rootView.findViewById(R.id.repair_radio);

        // The two titles are looked up in the opposite order from the completion-status slide, but
        // both slides end up showing the _two title and hiding the plain one.
        iBUILDTextView gotoNextTitleTemp = rootView.findViewById(R.id.projectownership_title);
        TextView gotoNextTitle = rootView.findViewById(R.id.projectownership_title_two);

        iBUILDTextView projectNameTitle =rootView.findViewById(R.id.projectname_title);
        iBUILDTextView projectCategoryTitle =rootView.findViewById(R.id.projectcategory_title);
        iBUILDTextView projectLocationTitle =rootView.findViewById(R.id.projectlocation_title);
        iBUILDTextView categoryDescriptionText = rootView.findViewById(R.id.categorydescriontext);
        iBUILDTextView streetTag = rootView.findViewById(R.id.area_tag);
        iBUILDTextView townTag  = rootView.findViewById(R.id.town_tag);
        iBUILDTextView countyTag = rootView.findViewById(R.id.county_tag);
        iBUILDTextView termsText  = rootView.findViewById(R.id.termconsitionstext);
        iBUILDTextView selectFromMapText  = rootView.findViewById(R.id.selectfrommaptext);

        // The type buttons row is not used by this question.
        LinearLayout typesButtonLayout = rootView.findViewById(R.id.layout_types_buttons);
        typesButtonLayout.setVisibility(View.GONE);

        projectNameTex = rootView.findViewById(R.id.projecttitletext);
        categoryText = rootView.findViewById(R.id.searchedittext);
        streetText  = rootView.findViewById(R.id.area__text);
        countyText = rootView.findViewById(R.id.county_text);
        townText = rootView.findViewById(R.id.town_text);

        extraMaterialsPreferencesTag = rootView.findViewById(R.id.extra_materials_title);
        extraMaterialsPreferencesText = rootView.findViewById(R.id.extra_materials_text);
        // Hidden at first because no contract type is chosen yet.
        extraMaterialsPreferencesTag.setVisibility(View.GONE);
        extraMaterialsPreferencesText.setVisibility(View.GONE);

        ImageView selectLocationImage = rootView.findViewById(R.id.selectlocationimage);


        projectNameTex.requestFocus();

        radioGroup.setVisibility(View.VISIBLE);

        gotoNextTitle.setText(R.string.what_type_of_contract_are_you_looking_for_);
        gotoNextTitle.setVisibility(View.VISIBLE);
        gotoNextTitleTemp.setVisibility(View.GONE);
        // Relabels the shared buttons: the new-project button means labor and materials, and the
        // continuing-project button means labor only.
        radioButtonNewProject.setText(R.string.labor___materials);
        radioButtonContinuingProject.setText(R.string.labor_only);
        // With the repair button hidden, only two choices are shown; its case below maps to
        // materials only.
        radioButtonRepair.setVisibility(View.GONE);
        // The argument is HTML with a font colour tag, and Html.fromHtml turns the formatted
        // string into styled text for the terms line.
        termsText.setText(Html.fromHtml(getString(R.string.by_continuing_you_agree_with_arg, "<font color='#F44336'>Terms of service" +
                ": </font>")));

        // Each case does the same steps in order: store the enum, write it to the session JSON,
        // then animate the layout if the device allows, before changing the extra materials
        // field's visibility.
        Utils.setOnCheckedChangeListener(radioGroup, (group, checkedId) -> {
            switch (checkedId) {
                case R.id.new_project_radio:
                    projectContractTypeSelected = ProjectContractType.FULL_LABOR_AND_MATERIALS;
                    // The value is written on every selection, not in canMoveFurther, so the
                    // session holds the last choice made even if the user never advances past this
                    // slide.
                    AppConfig.updateJsonWithRegistrationDetails("contract_type", projectContractTypeSelected,
                            null, false,
                            session.getProjectCreationDetailsJSON());
                    // The transition is started before the visibility changes below so that the
                    // change is animated; weaker devices skip it and switch instantly.
                    if (AppConfig.isDeviceStrongEnough())
                        Utils.beginDelayedTransition(projectTypeLayout);

                    extraMaterialsPreferencesTag.setVisibility(View.VISIBLE);
                    extraMaterialsPreferencesText.setVisibility(View.VISIBLE);
                    break;

                case R.id.continuing_project_radio:
                    projectContractTypeSelected = ProjectContractType.LABOR_ONLY;
                    AppConfig.updateJsonWithRegistrationDetails("contract_type", projectContractTypeSelected,
                            null, false,
                            session.getProjectCreationDetailsJSON());
                    if (AppConfig.isDeviceStrongEnough())
                        Utils.beginDelayedTransition(projectTypeLayout);

                    // Labor only needs no material preferences, so the field is hidden again if an
                    // earlier choice had shown it.
                    extraMaterialsPreferencesTag.setVisibility(View.GONE);
                    extraMaterialsPreferencesText.setVisibility(View.GONE);
                    break;

                case R.id.repair_radio:
                    projectContractTypeSelected = ProjectContractType.MATERIALS_ONLY;
                    AppConfig.updateJsonWithRegistrationDetails("contract_type", projectContractTypeSelected,
                            null, false,
                            session.getProjectCreationDetailsJSON());
                    if (AppConfig.isDeviceStrongEnough())
                        Utils.beginDelayedTransition(projectTypeLayout);

                    // Materials only also shows the extra materials field, like labor and
                    // materials.
                    extraMaterialsPreferencesTag.setVisibility(View.VISIBLE);
                    extraMaterialsPreferencesText.setVisibility(View.VISIBLE);
                    break;
            }
        });

        return rootView;
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the project name field is not empty
     */

    public Boolean validateprojectName(){

        // Fails only for an exactly empty string; a single space passes.
        if(projectNameTex.getText().toString().equals("")){
            return false;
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

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the contract type is selected
     */
    private Boolean validateOwnership(){
        // Only checks that a type was chosen; the session JSON was already updated by the
        // listener.
        if(projectContractTypeSelected == null) return false;
        return  true;
    }

    @Override
    public boolean canMoveFurther(){
        // Advancing depends only on the contract type; the text field validators are not called
        // here.
        return validateOwnership();
    }

    @Override
    public int backgroundColor(){
        // Colour resource IDs for the slide background and buttons.
        return R.color.color_white;
    }

    @Override
    public int buttonsColor(){
        return R.color.custom_slide_buttons;
    }

    @Override
    public String cantMoveFurtherErrorMessage(){
        // Message paired with a false canMoveFurther, meaning no contract type was picked.
        return "Please select the nature of contract";
    }
}
