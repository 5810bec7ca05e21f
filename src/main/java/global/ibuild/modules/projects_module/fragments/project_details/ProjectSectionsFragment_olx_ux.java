/*
 * Shows one slide of an intro pager that asks which sections, or for repair projects which
 * services, a project or sub-project covers, filled into a four-column grid. CreateView clears any
 * earlier selection in the session and picks a data source: a GET for the quotation request being
 * viewed when a sub-project is being created, otherwise section or service JSON already cached in
 * the session. The views are held in static fields, so the static processSectionsOutsider can
 * rebuild the sections grid from outside once CreateView has run. The pager calls canMoveFurther,
 * which reads the selected IDs from the session and writes them into the project creation details
 * JSON. From onResume to onPause a one-second timer keeps re-applying the title and grid
 * visibility for the selected project type.
 */
package global.ibuild.modules.projects_module.fragments.project_details;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.NamesIdModelStatus;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.main_files.adapters.CustomAdapterServices;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel;
import global.ibuild.modules.users_locations.models.SectionModel;
import global.ibuild.modules.users_locations.models.ServiceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSectionsFragment_olx_ux extends IbuildSlideFragment {
    private static final String TAG = "ProjectSectionsFragment_olx_ux";
    /**
     * Section or service names treated as completed; isAlreadySorted compares them
     * case-insensitively, and null means nothing is completed.
     */
    public static JSONArray completedSectionsLoadedData;
    /**
     * These static views are assigned only in CreateView, so processSectionsOutsider and
     * processSections need CreateView to have run first.
     */
    private static RecyclerView sectionsRecyclerView;
    private static RecyclerView servicesRecyclerView;
    private static ProgressBar mProgressBar;
    private static iBUILDTextView typeOfprojectTitle;
    private iBUILDEditText projectNameTex;
    private iBUILDEditText categoryText;
    private iBUILDEditText streetText;
    private iBUILDEditText countyText;
    private iBUILDEditText townText;
    /**
     * Read from the session in CreateView; processSections reads the session again rather than
     * this copy.
     */
    private JSONObject sectionsLoadedData = null;
    /**
     * Started in onResume and cancelled in onPause, and also before a restart, so at most one
     * timer from this fragment runs.
     */
    private CountDownTimer runnableCounter;
    /**
     * Filled only from the sub-project GET response and cleared before each fill; the static and
     * services paths build their own local lists instead.
     */
    private ArrayList<AbstractSectionOrServiceModel> items = new ArrayList<>();

    private SessionManager session;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creating_project_questions_new_design, container, false);
        session = SessionManager.session();
        // Clearing both selection arrays makes canMoveFurther return false until the session holds
        // a new non-empty selection.
        session.setSelectedItemsArray(null);
        session.setSelectedItemsArrayIDs(null);
        sectionsLoadedData = session.getProjectSectionsData();

        LinearLayout nameOfProjectLayout = view.findViewById(R.id.nameofproject_layout);
        LinearLayout projectCategoryLayout = view.findViewById(R.id.projectcategory_layout);
        LinearLayout projectLocationLayout = view.findViewById(R.id.projectlocation_layout);
        LinearLayout natureOfProjectLayout = view.findViewById(R.id.natureofproject_layout);

        mProgressBar = view.findViewById(R.id.fragment_list_progressbar);
        sectionsRecyclerView = view.findViewById(R.id.listview_sections);
        servicesRecyclerView = view.findViewById(R.id.listview_services);
        sectionsRecyclerView.setHasFixedSize(true);
        // scrolling is handled by the enclosing scroll view
        sectionsRecyclerView.setNestedScrollingEnabled(false);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        sectionsRecyclerView.setLayoutManager(layoutManager);
        servicesRecyclerView.setHasFixedSize(true);
        // scrolling is handled by the enclosing scroll view
        servicesRecyclerView.setNestedScrollingEnabled(false);
        GridLayoutManager servicesLayoutManager = new GridLayoutManager(getActivity(), 4);
        servicesRecyclerView.setLayoutManager(servicesLayoutManager);
        // Both grids start hidden; the chosen data path or the timer's tick makes the right one
        // visible.
        mProgressBar.setVisibility(View.GONE);
        sectionsRecyclerView.setVisibility(View.GONE);
        servicesRecyclerView.setVisibility(View.GONE);
        projectCategoryLayout.setVisibility(View.GONE);
        nameOfProjectLayout.setVisibility(View.GONE);
        projectLocationLayout.setVisibility(View.GONE);
        natureOfProjectLayout.setVisibility(View.VISIBLE);
        RadioGroup radioGroup1 = view.findViewById(R.id.radioGroup1);
        RadioButton newProjectRadio = view.findViewById(R.id.new_project_radio);
        RadioButton continuingProjectRadio = view.findViewById(R.id.continuing_project_radio);
        CheckBox wallingCheckbox = view.findViewById(R.id.walling_checkbox);
        CheckBox flooringCheckbox = view.findViewById(R.id.flooring_checkbox);
        CheckBox foundationCheckbox = view.findViewById(R.id.foundation_checkbox);
        iBUILDTextView projectOwnershipTitle = view.findViewById(R.id.projectownership_title);
        typeOfprojectTitle = view.findViewById(R.id.projecttype_title);
        iBUILDTextView nameOfProjectTitle = view.findViewById(R.id.projectname_title);
        iBUILDTextView projectCategoryTitle = view.findViewById(R.id.projectcategory_title);
        iBUILDTextView projectLocationTitle = view.findViewById(R.id.projectlocation_title);
        iBUILDTextView categoryDescriptionText = view.findViewById(R.id.categorydescriontext);
        iBUILDTextView areaTag = view.findViewById(R.id.area_tag);
        iBUILDTextView townTag = view.findViewById(R.id.town_tag);
        iBUILDTextView countyTag = view.findViewById(R.id.county_tag);
        iBUILDTextView termsConditionsText = view.findViewById(R.id.termconsitionstext);

        iBUILDTextView selectFromMapText = view.findViewById(R.id.selectfrommaptext);
        projectNameTex = view.findViewById(R.id.projecttitletext);
        categoryText = view.findViewById(R.id.searchedittext);
        streetText = view.findViewById(R.id.area__text);
        countyText = view.findViewById(R.id.county_text);
        townText = view.findViewById(R.id.town_text);
        ImageView selectLocationImage = view.findViewById(R.id.selectlocationimage);
        projectNameTex.requestFocus();
        // The red font tag is inserted as the resource's format argument, and the whole string is
        // then parsed as HTML so the label renders in colour.
        String concatenateHtmlStart = "<font color='#F44336'>";
        String concatenateHtmlEnd = "</font>";
        String argument = concatenateHtmlStart + "Terms of service: " + concatenateHtmlEnd;
        String formatString = getString(R.string.by_continuing_you_agree_with_arg, argument);
        termsConditionsText.setText(Html.fromHtml(formatString));
        newProjectRadio.setText(R.string.no);
        continuingProjectRadio.setText(R.string.yes);
        projectOwnershipTitle.setText(R.string.is_this_a_food_project_);

        Utils.setOnCheckedChangeListener(wallingCheckbox, (buttonView, isChecked) -> {

        });
        Utils.setOnCheckedChangeListener(flooringCheckbox, (buttonView, isChecked) -> {

        });
        Utils.setOnCheckedChangeListener(foundationCheckbox, (buttonView, isChecked) -> {

        });

        // Sub-projects load from the network; otherwise a non-repair type reads cached sections,
        // and a repair type reads cached services only when they exist, leaving both grids hidden
        // when they don't.
        if (session.getIsProjectBeingCreatedASubProject()) {
            // Only the exact value "sections" picks the sections title; any other value gets the
            // services title.
            if (session.getTypeOfSectionsAProjectIsHaving().equals("sections")) {
                typeOfprojectTitle.setText(R.string.which_sections_would_you_like_this_sub_project_to_handle_);

            } else {
                typeOfprojectTitle.setText(R.string.which_services_would_you_like_this_sub_project_to_handle_);
            }
            getProjectCategoriesToBePricedData();

        } else {
            if (session.getSelectedProjectType() != ProjectType.REPAIR) {

                processSections(session);
            } else {

                if (session.getProjectServicesData() != null) {
                    processServices();
                }

            }
        }
        return view;
    }

    private void getProjectCategoriesToBePricedData() {

        Map<String, String> parameter = new HashMap<String, String>();
        // The URL is the quotation requests base, a slash, then the ID of the request being
        // viewed; the empty parameter map becomes an empty JSON body.
        String url = AppConfig.QUOTATION_REQUESTS() + "/" + session.getQuotationRequestbeingViewedID();
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.GET, url, new JSONObject(parameter), response -> {

            processProjectDataToSubmitTheirIDS(response);
        }, error -> {

        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProjectSectionsFragment_olx_ux.this);
            }
        };

        int socketTimeout = 0;
        // Arguments are an initial timeout of socketTimeout (0 ms), one retry and a backoff
        // multiplier of 1.0.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");

    }

    /**
     * Expects {"data": {"services": [...]}} or {"data": {"sections": [...]}}; an error code of 1
     * shows the response's "message" as a toast instead. The branch follows the type of the
     * project being viewed, not the selected type, and both branches put their adapter on
     * sectionsRecyclerView.
     */
    private void processProjectDataToSubmitTheirIDS(JSONObject rawdata) {
        // Cleared first so a second response replaces the list instead of adding to it.
        items.clear();
        try {
            if (Utils.getErrorCode(rawdata) == 1) {//when error
                Utils.toast(getActivity(), rawdata.getString("message"));
            } else {
                JSONObject rlt = rawdata.getJSONObject("data");
                try {

                    if ((session.getProjectBeingViewedTYPE() == ProjectType.REPAIR)) {

                        JSONArray dataArray = rlt.getJSONArray("services");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            ServiceModel addModel = ServiceModel.fromJson(dataObject,"service_id");
                            items.add(addModel);
                        }
                        typeOfprojectTitle.setText(R.string.which_services_would_you_like_this_sub_project_to_handle_);

                        CustomAdapterServices dataAdapter = new CustomAdapterServices(getActivity(), items);
                        sectionsRecyclerView.setAdapter(dataAdapter);

                    } else {
                        JSONArray dataArray = rlt.getJSONArray("sections");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            SectionModel addModel = SectionModel.fromJson(dataObject, "section_id");
                            items.add(addModel);
                        }
                        typeOfprojectTitle.setText(R.string.which_sections_would_you_like_this_sub_project_to_handle_);

                        CustomAdapterServices dataAdapter = new CustomAdapterServices(getActivity(), items);
                        sectionsRecyclerView.setAdapter(dataAdapter);
                    }
                } catch (Exception e) {
                    // Reported with the raw response and its data object; anything added to items
                    // before the failure stays in the list.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), rawdata, rlt);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this);
        }
    }


    /**
     * Each of these validators returns true when its field's text is not empty; a field holding
     * only spaces passes.
     */
    public Boolean validateprojectName() {
        return !projectNameTex.getText().toString().equals("");
    }

    public Boolean validateTown() {
        return !townText.getText().toString().equals("");
    }

    public Boolean validateStreet() {
        return !streetText.getText().toString().equals("");
    }

    public Boolean validateCounty() {
        return !countyText.getText().toString().equals("");
    }

    public Boolean validateCategory() {
        return !categoryText.getText().toString().equals("");
    }

    /**
     * Returns true only when the session's selected items array is non-null and non-empty. As a
     * side effect it writes the selected IDs into the project creation details JSON under
     * "services" for a repair type and "sections" otherwise.
     */
    private Boolean validateOptionSelected() {
        JSONArray selectedItemsArray = session.getSelectedItemsArray();
        if (selectedItemsArray != null && selectedItemsArray.length() > 0) {

            if (session.getSelectedItemsArray() == null) {
                session.setSelectedItemsArray(new JSONArray());
            }
            JSONArray selectedItemsArrayIDs = session.getSelectedItemsArrayIDs();
            if ((session.getSelectedProjectType() == ProjectType.REPAIR)) {
                ID.verifyIDType(selectedItemsArrayIDs,ID.Service.class);
                    try {
                        AppConfig.updateJsonWithRegistrationDetails("services", "",selectedItemsArrayIDs, true,session.getProjectCreationDetailsJSON());

                        if (!validateSelectedItems(session.getProjectRepairCategory())) {

                            // When none of the selected service IDs matches a repair category, the
                            // pager jumps to index 5 with a smooth scroll, yet the method still
                            // returns true below.
                            MaterialIntroActivity.viewPager.setCurrentItem(5, true);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
                    }
            } else {
                ID.verifyIDType(selectedItemsArrayIDs,ID.Section.class);

                try {
                    AppConfig.updateJsonWithRegistrationDetails("sections", "", selectedItemsArrayIDs, true,session.getProjectCreationDetailsJSON());
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
                }
            }

            // Reached even if writing the details threw, because those exceptions are caught
            // above.
            return true;
        }
        return false;
    }

    @Override
    public boolean canMoveFurther() {
        return validateOptionSelected();
    }

    /**
     * processSections runs synchronously and hides the progress bar again before this method
     * returns.
     */
    static void processSectionsOutsider(SessionManager session){
        mProgressBar.setVisibility(View.VISIBLE);
        sectionsRecyclerView.setVisibility(View.GONE);
        servicesRecyclerView.setVisibility(View.GONE);
        typeOfprojectTitle.setVisibility(View.GONE);
        processSections(session);
    }

    /**
     * Builds one SectionModel per entry of the session's {"data": [...]} array and marks it
     * COMPLETED when its name appears in completedSectionsLoadedData. With no cached data, no
     * adapter is set, but the grid is still made visible with whatever adapter it already had.
     */
    private static void processSections(SessionManager session)  {
        ArrayList<AbstractSectionOrServiceModel> items = new ArrayList<>();
        JSONObject loadedData = session.getProjectSectionsData();
        if (loadedData != null) {

            try {
                    // For example, with completedSectionsLoadedData ["Walling"] and data names
                    // "walling" and "Roofing", the first is COMPLETED (case-insensitive match) and
                    // the second NOT_COMPLETED.
                    JSONArray rlt = loadedData.getJSONArray("data");
                    for (int i = 0; i < rlt.length(); i++) {
                        JSONObject dataObject = rlt.getJSONObject(i);
                        String sectionName = dataObject.getString("name");
                        SectionModel sectionModel = SectionModel.fromJson(dataObject);
                        if (isAlreadySorted(sectionName)) {
                            sectionModel.setStatus(NamesIdModelStatus.COMPLETED);
                        } else {
                            sectionModel.setStatus(NamesIdModelStatus.NOT_COMPLETED);
                        }
                        Utils.LogI("SECTION==> ", sectionName);
                        items.add(sectionModel);
                    }
            } catch (Exception e) {
                // On a parse failure the entries parsed before it are still handed to the adapter
                // below.
                ExceptionHandler.handleAndContinue(e, ExceptionHandler.getCurrentActivity(), items);
            }
            // The application context is used here because this static method has no fragment to
            // call getActivity on.
            CustomAdapterServices dataAdapter1 = new CustomAdapterServices(AppController.getAppContext(), items);
            sectionsRecyclerView.setAdapter(dataAdapter1);
        }
        mProgressBar.setVisibility(View.GONE);
        sectionsRecyclerView.setVisibility(View.VISIBLE);
        servicesRecyclerView.setVisibility(View.GONE);
        typeOfprojectTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Scans every entry of completedSectionsLoadedData even after a match. An entry that fails to
     * read is reported and skipped, and a null list gives false.
     */
    private static Boolean isAlreadySorted(String nameIncoming) {
        JSONArray sectionsDone = new JSONArray();
        JSONArray incomingSectionsDone = completedSectionsLoadedData;

        boolean isSorted = false;
        if (incomingSectionsDone != null) {
            for (int j = 0; j < incomingSectionsDone.length(); j++) {
                try {
                    String item = incomingSectionsDone.getString(j).toLowerCase();
                    if (item.equals(nameIncoming.toLowerCase())) {
                        isSorted = true;
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, nameIncoming, isSorted,incomingSectionsDone,j);
                }
            }
        }
        return isSorted;
    }

    /**
     * Mirrors processSections for services, showing them in servicesRecyclerView and checking
     * service names against the same completedSectionsLoadedData list.
     */
    private void processServices() {
        ArrayList<AbstractSectionOrServiceModel> items = new ArrayList<>();
        JSONObject loadedData = session.getProjectServicesData();
        if (session.getProjectServicesData() != null) {

            try {
                    JSONArray rlt = loadedData.getJSONArray("data");
                    for (int i = 0; i < rlt.length(); i++) {
                        JSONObject dataObject = rlt.getJSONObject(i);
                        String serviceName = dataObject.getString("name");
                        ServiceModel serviceModel = ServiceModel.fromJson(dataObject);
                        if (isAlreadySorted(serviceName)) {
                            serviceModel.setStatus(NamesIdModelStatus.COMPLETED);
                        } else {
                            serviceModel.setStatus(NamesIdModelStatus.NOT_COMPLETED);
                        }
                        Utils.LogI("SERVICE==> ", serviceName);
                        items.add(serviceModel);
                    }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,items,loadedData);
            }
            // Unlike the static processSections, this uses the fragment's activity as the adapter
            // context.
            CustomAdapterServices dataAdapter1 = new CustomAdapterServices(getActivity(), items);
            servicesRecyclerView.setAdapter(dataAdapter1);
        }
        mProgressBar.setVisibility(View.GONE);
        sectionsRecyclerView.setVisibility(View.GONE);
        servicesRecyclerView.setVisibility(View.VISIBLE);
        typeOfprojectTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        runnableCheckingActiveFragment();
    }

    private void runnableCheckingActiveFragment() {
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
        // 100 × 3,600,000 ms = 360,000,000 ms, which is 100 hours and fits in an int; with 1000 ms
        // ticks that is up to 360,000 ticks while resumed.
        int timeinSeconsSession2 = 100 * 3600000;
        runnableCounter = new CountDownTimer(timeinSeconsSession2, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG, "runnableCheckingActiveFragment - ProjectSectionsFragment_olx_ux");
                // Each tick picks the title from the selected project type, so a sub-project title
                // set in CreateView or from the GET response is replaced by one of these two
                // within about a second.
                if ((session.getSelectedProjectType() != ProjectType.REPAIR)) {
                    typeOfprojectTitle.setText(R.string.which_sections_are_you_focusing_on_for_this_project_);
                    sectionsRecyclerView.setVisibility(View.VISIBLE);
                    servicesRecyclerView.setVisibility(View.GONE);

                } else {
                    typeOfprojectTitle.setText(R.string.which_repair_services_do_you_require_for_this_project_);
                    sectionsRecyclerView.setVisibility(View.GONE);
                    servicesRecyclerView.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    @Override
    public void onPause() {
        // Cancelled before the superclass call so no tick touches the views after the fragment
        // pauses.
        if (runnableCounter != null) {
            runnableCounter.cancel();
        }
        super.onPause();
    }

    /**
     * Uses the session's selected service IDs, a separate array from the selected items array. It
     * returns true at the first selected ID equal to the category_id of any entry in
     * projectRepairCategory's "data" array. For example, selected [12, 7] with category IDs [3, 7]
     * fails for 12 and matches on 7. A null or empty selection, or a null category object, gives
     * false.
     */
    public boolean validateSelectedItems(JSONObject projectRepairCategory) {
        JSONArray selectedItemsArray = session.getSelectedItemsServicesIDs();
        if (selectedItemsArray != null && selectedItemsArray.length() > 0) {
            if (projectRepairCategory != null) {
                for (int i = 0; i < selectedItemsArray.length(); i++) {
                    try {
                        long item = selectedItemsArray.getLong(i);
                        // The category array is read and parsed again for each selected ID, so the
                        // work grows with selections times categories.
                        JSONArray rlt = projectRepairCategory.getJSONArray("data");
                        for (int iCount = 0; iCount < rlt.length(); iCount++) {
                            JSONObject dataObject = rlt.getJSONObject(iCount);
                            RepairCategoryModel repairCategoryModel = RepairCategoryModel.fromJson(dataObject);
                            if (repairCategoryModel.getCategory_id() == item) {
                                return true;
                            }
                        }
                    }catch (JSONException e){
                        // A JSON failure for one selected ID is reported, and the loop moves on to
                        // the next ID.
                        ExceptionHandler.handleAndContinue(e,AppController.getAppContext(),this,items,projectRepairCategory);
                    }
                }
            }

        }
        return false;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        // Fixed text, returned whatever the project type.
        return "Please select at least one section.";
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
