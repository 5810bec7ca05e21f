/*
 * Shows the project creation slide that asks whether any work is already done, reusing the shared
 * questions layout with every block hidden except the ownership one. The radio listener records
 * the answer in projectTypeSelected: NEW hides the four-column section grid and RENOVATION shows
 * it. The grid is filled once in CreateView from the session's sections JSON, each entry of its
 * data array becoming a SectionModel shown by CustomAdapterCompletionStatuses. canMoveFurther runs
 * validateOwnership, which resets the session's selected item IDs and copies completed items into
 * ProjectSectionsFragment_olx_ux. Only once a type is chosen does it save that type and call
 * processSectionsOutsider.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.main_files.adapters.CustomAdapterCompletionStatuses;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel;
import global.ibuild.modules.users_locations.models.SectionModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectCompletionStatusFragment extends IbuildSlideFragment {



    /**
     * Holds the project name field of the shared layout; its block is hidden on this slide, so it
     * is only focused and read by validateprojectName.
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
     * Container of the radio question; it is also the root that is animated when the grid is shown
     * or hidden.
     */
    private LinearLayout projectTypeLayout;

    private RecyclerView sectionsRecyclerView;

    /**
     * Answer chosen in the radio group; it stays null until the user picks one, which makes
     * canMoveFurther return false.
     */
    private ProjectType projectTypeSelected = null;

    private SessionManager session;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with the other creation slides, so each block this question does
        // not use is hidden below rather than removed.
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

        sectionsRecyclerView = rootView.findViewById(R.id.listview_sections_to);
        // The grid starts hidden and is only shown when the user answers that work was already
        // completed.
        sectionsRecyclerView.setVisibility(View.GONE);
        sectionsRecyclerView.setHasFixedSize(true);
        // Nested scrolling is off so that an enclosing scroll container, if any, takes the scroll
        // instead of the grid.
        sectionsRecyclerView.setNestedScrollingEnabled(false);
        // Four sections per row.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        sectionsRecyclerView.setLayoutManager(manager);

        RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup1);
        RadioButton radioButtonNewProject = (RadioButton)rootView.findViewById(R.id.new_project_radio);
        RadioButton radioButtonContinuingProject = (RadioButton)rootView.findViewById(R.id.continuing_project_radio);
        RadioButton radioButtonRepair = (RadioButton)rootView.findViewById(R.id.repair_radio);

        // The layout has two title views; this slide puts its question in the second and hides the
        // first.
        iBUILDTextView gotoNextTitleTemp = rootView.findViewById(R.id.projectownership_title_two);
        iBUILDTextView gotoNextTitle = rootView.findViewById(R.id.projectownership_title);

        gotoNextTitle.setVisibility(View.GONE);
        LinearLayout typesButtonLayout = rootView.findViewById(R.id.layout_types_buttons);
        typesButtonLayout.setVisibility(View.GONE);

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
        projectNameTex.requestFocus();

        // The existing buttons are relabelled: the new-project button answers no and the
        // continuing-project button answers yes, with the repair button hidden.
        gotoNextTitleTemp.setText(R.string.has_any_work_already_been_completed_for_your_project_);
        radioButtonNewProject.setText(R.string.no___this_is_a_brand_new_project);
        radioButtonContinuingProject.setText(R.string.yes____select_completed_phases_below_);

        gotoNextTitleTemp.setVisibility(View.VISIBLE);
        radioButtonRepair.setVisibility(View.GONE);
        radioGroup.setVisibility(View.VISIBLE);

        Utils.setOnCheckedChangeListener(radioGroup, (group, checkedId) -> {
            switch (checkedId) {
                case R.id.new_project_radio:
                    // The transition is only started on devices AppConfig reports as strong
                    // enough, so weaker devices switch the grid visibility without animation.
                    if (AppConfig.isDeviceStrongEnough())
                        Utils.beginDelayedTransition(projectTypeLayout);

                    sectionsRecyclerView.setVisibility(View.GONE);
                    projectTypeSelected = ProjectType.NEW;
                    break;

                case R.id.repair_radio:
                    projectTypeSelected = ProjectType.REPAIR;
                    // Only this case writes the type to the session straight away; the other two
                    // are saved later by validateOwnership.
                    session.setSelectedProjectType(projectTypeSelected);
                    break;
                case R.id.continuing_project_radio:
                    if (AppConfig.isDeviceStrongEnough())
                        Utils.beginDelayedTransition(projectTypeLayout);

                    sectionsRecyclerView.setVisibility(View.VISIBLE);
                    projectTypeSelected = ProjectType.RENOVATION;
                    break;

            }
        });


        // Without section data in the session, the grid gets no adapter and stays empty even after
        // a yes answer.
        if(session.getProjectSectionsData() != null){
            processSections();
        }

        return rootView;
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the project name field is not empty
     */

    public Boolean validateprojectName(){
        // Only an exactly empty string fails; a field holding just a space returns true.
        return !projectNameTex.getText().toString().equals("");
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the town field is not empty
     */

    public Boolean validateTown(){

        return !townText.getText().toString().equals("");
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the street field is not empty
     */

    public Boolean validateStreet(){
        return !streetText.getText().toString().equals("");
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the county field is not empty
     */

    public Boolean validateCounty(){
        return !countyText.getText().toString().equals("");
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the category field is not empty
     */
    public Boolean validateCategory(){
        return !categoryText.getText().toString().equals("");
    }

    /**
     * This function decides whether it is possible to continue or not
     * @return true if the project type is selected
     */
    private Boolean validateOwnership(){
        // These two steps run on every call, even when no type is chosen and false is returned.
        session.setSelectedItemsArrayIDs(null);
        // Refreshes the static completed data in ProjectSectionsFragment_olx_ux from the session
        // before that class processes sections.
        ProjectSectionsFragment_olx_ux.completedSectionsLoadedData = session.getCompletedItemsArray();
        if(projectTypeSelected == null) return false;
        session.setSelectedProjectType(projectTypeSelected);
        // Runs after the type is saved to the session, and that same session is passed in.
        ProjectSectionsFragment_olx_ux.processSectionsOutsider(session);
        return  true;
    }

    @Override
    public boolean canMoveFurther(){
        return validateOwnership();
    }

    private void processSections(){
        // Parses the session's section JSON into models for the completion grid adapter.
        ArrayList<AbstractSectionOrServiceModel> sectionsListModel = new ArrayList<>();
        // Getting the main sections
        JSONObject sectionsJSON = session.getProjectSectionsData();
        if(session.getProjectSectionsData() != null) {

            // Getting the main section array
            try{JSONArray sectionsArray = sectionsJSON.getJSONArray("data");

                for(int i = 0; i < sectionsArray.length(); i++){

                    JSONObject sectionObject = sectionsArray.getJSONObject(i);

                    String sectionName = sectionObject.getString("name");

                    // Creating section object
                    SectionModel currentSection = SectionModel.fromJson(sectionObject);

                    Utils.LogI("SECTION==> ", sectionName);
                    // Adding the section model to the list
                    sectionsListModel.add(currentSection);

                }}
            catch (Exception e){
                // The failure is passed to ExceptionHandler along with the JSON being parsed, and
                // execution continues, so the adapter below is still built from whatever was
                // parsed.
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, sectionsJSON);
            }

            // The adapter is set even when the list is empty.
            CustomAdapterCompletionStatuses mAdapterSections = new CustomAdapterCompletionStatuses(getActivity(), sectionsListModel);

            sectionsRecyclerView.setAdapter(mAdapterSections);
        }



    }


    @Override
    public int backgroundColor(){
        // Returns a colour resource ID, not a colour value.
        return R.color.color_white;
    }

    @Override
    public int buttonsColor(){
        return R.color.custom_slide_buttons;
    }

    @Override
    public String cantMoveFurtherErrorMessage(){
        // Message paired with a false canMoveFurther; here that means no answer was picked.
        return "Please select completion status";
    }
}
