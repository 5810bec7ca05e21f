/*
 * Shows the project-type step of the project-creation slides. It inflates a layout shared with
 * other question steps and hides the name, category and location sections, leaving only the
 * ownership section and three tappable layouts: new home, repair and incremental. A tap records
 * the chosen ProjectType in three places: the fragment field, the SessionManager, and the
 * session's project-creation JSON under "type". slideToNextPage then opens the creation activity
 * that matches that type and finishes the current activity. canMoveFurther is true only once a
 * type has been chosen; until then cantMoveFurtherErrorMessage asks the user to pick one.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import global.ibuild.R;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivityIncremental;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivityNew;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivityRepair;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * Description: The fragment where a user selects whether its a
 * new home or repairs or incremental.
 */
public class ProjectTypesFragment_old_ux extends IbuildSlideFragment {

    // fields
    private iBUILDEditText projectNameTex, categoryText, townText, countyText, streetText;
    /**
     * Stays null until one of the type handlers runs, and validateOwnership treats null as
     * "nothing chosen". A new instance of this fragment starts without a type even if the session
     * already holds one.
     */
    private ProjectType projectTypeSelected = null;

    // instances
    private SessionManager session;

    /**
     * Every handler wired here uses session, which is assigned right after inflating, before any
     * click can arrive.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_creating_project_questions_new_design, container, false);

        // Instantiate the session manager
        session = SessionManager.session();

        // Layout
        LinearLayout nameofprojectLayout = view.findViewById(R.id.nameofproject_layout);
        // These sections belong to the shared layout; the visibility block below leaves only
        // ownership and the type buttons on screen.
        LinearLayout projectCategory = view.findViewById(R.id.projectcategory_layout);
        LinearLayout projectLocation = view.findViewById(R.id.projectlocation_layout);
        LinearLayout projectOwnership = view.findViewById(R.id.projectownership_layout);
        LinearLayout typesButtons = view.findViewById(R.id.layout_types_buttons);

        // Set visibility
        projectCategory.setVisibility(View.GONE);
        nameofprojectLayout.setVisibility(View.GONE);
        projectLocation.setVisibility(View.GONE);
        projectOwnership.setVisibility(View.VISIBLE);
        typesButtons.setVisibility(View.VISIBLE);

        // Components
        RadioGroup radioGroup = view.findViewById(R.id.radioGroup1);
        RadioButton newhome = view.findViewById(R.id.new_project_radio);
        RadioButton repairs = view.findViewById(R.id.repair_radio);
        RadioButton incremental = view.findViewById(R.id.continuing_project_radio);

        // Text views
        iBUILDTextView ownershipTitle = view.findViewById(R.id.projectownership_title);
        iBUILDTextView nameOfProject = view.findViewById(R.id.projectname_title);
        iBUILDTextView categoryTitle = view.findViewById(R.id.projectcategory_title);
        iBUILDTextView locationTitle = view.findViewById(R.id.projectlocation_title);
        iBUILDTextView categoryDescription = view.findViewById(R.id.categorydescriontext);
        iBUILDTextView area = view.findViewById(R.id.area_tag);
        iBUILDTextView town = view.findViewById(R.id.town_tag);
        iBUILDTextView county = view.findViewById(R.id.county_tag);
        iBUILDTextView termsConditions = view.findViewById(R.id.termconsitionstext);
        iBUILDTextView selectFromMap = view.findViewById(R.id.selectfrommaptext);

        // Edit texts
        projectNameTex = view.findViewById(R.id.projecttitletext);
        categoryText = view.findViewById(R.id.searchedittext);
        streetText = view.findViewById(R.id.area__text);
        countyText = view.findViewById(R.id.county_text);
        townText = view.findViewById(R.id.town_text);
        iBUILDTextView projectOwnershipTitle2 = view.findViewById(R.id.projectownership_title_two);


        // Buttons
        LinearLayout newHomeButton = view.findViewById(R.id.btn_newhome);
        LinearLayout repairButton = view.findViewById(R.id.btn_repairs);
        LinearLayout incrementalButton = view.findViewById(R.id.btn_incremental);

        // Set visibility
        projectOwnershipTitle2.setVisibility(View.VISIBLE);

        // Others
        ImageView location = view.findViewById(R.id.selectlocationimage);

        projectNameTex.requestFocus();

        // Selection goes through the three button layouts below. The radio group is hidden, so its
        // listener runs only if the group is checked from code or made visible again.
        radioGroup.setVisibility(View.GONE);
        ownershipTitle.setVisibility(View.VISIBLE);
        // The string resource takes one argument. The red font tag is passed in as HTML and
        // rendered by Html.fromHtml.
        termsConditions.setText(Html.fromHtml(getString(R.string.by_continuing_you_agree_with_arg, "<font color='#F44336'>Terms of service: </font>")));

        // continuing_project_radio maps to RENOVATION, the same type the incremental button sets.
        // A checked id matching none of the three branches leaves the current selection unchanged.
        Utils.setOnCheckedChangeListener(radioGroup, new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.continuing_project_radio) {
                    projectTypeSelected = ProjectType.RENOVATION;
                    session.setSelectedProjectType(projectTypeSelected);
                    // Writes the chosen type into the session's project-creation JSON under the
                    // key "type", so the JSON and the session's selected type agree.
                    AppConfig.updateJsonWithRegistrationDetails("type",
                            projectTypeSelected, null,
                            false,
                            session.getProjectCreationDetailsJSON());
                } else if (i == R.id.new_project_radio) {
                    projectTypeSelected = ProjectType.NEW;
                    session.setSelectedProjectType(projectTypeSelected);
                    AppConfig.updateJsonWithRegistrationDetails("type",
                            projectTypeSelected, null,
                            false,
                            session.getProjectCreationDetailsJSON());
                } else if (i == R.id.repair_radio) {
                    projectTypeSelected = ProjectType.REPAIR;
                    session.setSelectedProjectType(projectTypeSelected);
                    AppConfig.updateJsonWithRegistrationDetails("type",
                            projectTypeSelected, null,
                            false,
                            session.getProjectCreationDetailsJSON());
                }
            }
        });

        // Each button handler keeps the same order: field, session type, JSON, then navigation.
        // slideToNextPage reads the type back from the session, so it must be stored first.
        newHomeButton.setOnClickListener(new IbuildClickListener(ProjectTypesFragment_old_ux.this, newHomeButton) {
            @Override
            public void Click(View v) {
                projectTypeSelected = ProjectType.NEW;
                session.setSelectedProjectType(projectTypeSelected);
                AppConfig.updateJsonWithRegistrationDetails("type",
                        projectTypeSelected, null,
                        false,
                        session.getProjectCreationDetailsJSON());
                slideToNextPage();
            }
        });

        // Incremental is recorded as RENOVATION; slideToNextPage has no case for that value, so it
        // takes the default branch and opens the incremental activity.
        incrementalButton.setOnClickListener(new IbuildClickListener(ProjectTypesFragment_old_ux.this, incrementalButton) {
            @Override
            public void Click(View v) {
                projectTypeSelected = ProjectType.RENOVATION;
                session.setSelectedProjectType(projectTypeSelected);
                AppConfig.updateJsonWithRegistrationDetails("type",
                        projectTypeSelected, null,
                        false,
                        session.getProjectCreationDetailsJSON());
                slideToNextPage();
            }
        });

        repairButton.setOnClickListener(new IbuildClickListener(ProjectTypesFragment_old_ux.this, repairButton) {
            @Override
            public void Click(View v) {
                projectTypeSelected = ProjectType.REPAIR;
                session.setSelectedProjectType(projectTypeSelected);
                AppConfig.updateJsonWithRegistrationDetails("type",
                        projectTypeSelected, null,
                        false,
                        session.getProjectCreationDetailsJSON());
                slideToNextPage();
            }
        });

        return view;
    }


    /**
     * Branches on the session's selected type rather than the field, which relies on the handler
     * having called setSelectedProjectType just before. Example: a repair tap stores REPAIR, so
     * the REPAIR case starts CreatingProjectActivityRepair with ShowingFragmentType.all and
     * finishes the host activity.
     */
    private void slideToNextPage() {
        session.setProjectBeingViewedTYPE(projectTypeSelected);
        switch (session.getSelectedProjectType()) {
            case NEW:
                Intent sr = Utils.Intent(getActivity(), CreatingProjectActivityNew.class);
                Utils.putIntentShowingFragmentType(sr, ShowingFragmentType.all);
                Utils.startActivity(this, sr);
                // Finishing the host activity takes this type picker off the back stack, so
                // pressing back in the creation screen does not return here.
                getActivity().finish();
                break;
            case REPAIR:
                Intent regss = Utils.Intent(getActivity(), CreatingProjectActivityRepair.class);
                Utils.putIntentShowingFragmentType(regss, ShowingFragmentType.all);
                Utils.startActivity(this, regss);
                getActivity().finish();
                break;
            // Any type other than NEW or REPAIR, including RENOVATION, lands here.
            default:
                Intent regs = Utils.Intent(getActivity(), CreatingProjectActivityIncremental.class);
                Utils.putIntentShowingFragmentType(regs, ShowingFragmentType.all);
                Utils.startActivity(this, regs);
                getActivity().finish();
                break;
        }
    }

    /**
     * Each validator returns false only for an exactly empty string; whitespace counts as filled.
     * They read fields that sit in the sections hidden in CreateView.
     */
    public Boolean validateprojectName() {
        if (projectNameTex.getText().toString().equals("")) {
            return false;
        }
        return true;
    }

    public Boolean validateTown() {
        if (townText.getText().toString().equals("")) {
            return false;
        }
        return true;
    }

    public Boolean validateStreet() {
        if (streetText.getText().toString().equals("")) {
            return false;
        }
        return true;
    }

    public Boolean validateCounty() {
        if (countyText.getText().toString().equals("")) {
            return false;
        }
        return true;
    }

    public Boolean validateCategory() {
        if (categoryText.getText().toString().equals("")) {
            return false;
        }
        return true;
    }

    /**
     * The only check that canMoveFurther uses; it becomes true as soon as any type handler has
     * run.
     */
    private Boolean validateOwnership() {
        if (null == projectTypeSelected) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canMoveFurther() {
        return validateOwnership();
    }

    /**
     * Returns a colour resource id, not a resolved colour value.
     */
    @Override
    public int backgroundColor() {
        return R.color.color_white;
    }

    @Override
    public int buttonsColor() {
        return R.color.custom_slide_buttons;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "Please select the type of project";
    }

}
