/*
 * Shows one slide of a step-by-step flow that lists skills fetched from the server, each marked
 * completed or not for the logged-in user. CreateView reuses a project-questions layout: it hides
 * every section except the ownership block, picks its title from the user type, hides all three
 * radio buttons and then calls getSkills. getSkills sends one GET request through the app's Volley
 * queue with session-based headers. Its success callback, processSkills, reads the user's saved
 * skills from the session, tags each fetched Skills_Model by id and puts the list into the
 * ListView through CustomAdapterServices_Old_For_Deletion.
 */
package global.ibuild.modules.users_locations.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.IbuildSlideFragment;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.NamesIdModelStatus;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.main_files.adapters.CustomAdapterServices_Old_For_Deletion;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddWorkerSkillsFragment extends IbuildSlideFragment {

    private ListView skillListview;
    private LinearLayout projectTypeLayout;
    /**
     * Set by the radio listener; only the REPAIR branch passes it on, to the session.
     */
    private ProjectType projectTypeSelected = null;
    private SessionManager session;

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creating_project_questions, container, false);
        // Assigned before getSkills runs, because the request headers and processSkills both read
        // session.
        session = SessionManager.session();
        final LinearLayout projectNameLayout = (LinearLayout) view.findViewById(R.id.nameofproject_layout);
        final LinearLayout projectCategoryLayout = (LinearLayout) view.findViewById(R.id.projectcategory_layout);
        final LinearLayout projectLocationLayout = (LinearLayout) view.findViewById(R.id.projectlocation_layout);
        projectTypeLayout = (LinearLayout) view.findViewById(R.id.projectownership_layout);

        projectCategoryLayout.setVisibility(View.GONE);
        projectNameLayout.setVisibility(View.GONE);
        projectLocationLayout.setVisibility(View.GONE);
        projectTypeLayout.setVisibility(View.VISIBLE);
        skillListview = (ListView) view.findViewById(R.id.listview_sections_to);
        // Stays hidden until processSkills sets an adapter and shows it.
        skillListview.setVisibility(View.GONE);

        RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioGroup1);
        RadioButton newProjectRadio = (RadioButton) view.findViewById(R.id.new_project_radio);
        RadioButton continuingProjectRadio = (RadioButton) view.findViewById(R.id.continuing_project_radio);
        RadioButton repairRadio = (RadioButton) view.findViewById(R.id.repair_radio);


        iBUILDTextView ownershipTitle = (iBUILDTextView) view.findViewById(R.id.projectownership_title);

        iBUILDEditText projectTitle = (iBUILDEditText) view.findViewById(R.id.projecttitletext);

        projectTitle.requestFocus();

        // A user type that is neither worker nor contractor keeps the title text from the layout.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            ownershipTitle.setText(R.string.add_your_skills_below_);
        } else if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            ownershipTitle.setText(getString(R.string.kindly_select_relevant_categories_for_your_company));
        } else {
            Utils.doNothing();
        }

        //hide radiobuttons
        newProjectRadio.setVisibility(View.GONE);
        continuingProjectRadio.setVisibility(View.GONE);
        repairRadio.setVisibility(View.GONE);

        // NEW hides the list and RENOVATION shows it, each with an animated transition on devices
        // AppConfig reports as strong enough; the buttons are hidden above, so this runs only if a
        // check happens another way.
        Utils.setOnCheckedChangeListener(rg, (group, checkedId) -> {
            if (checkedId == R.id.new_project_radio) {
                if (AppConfig.isDeviceStrongEnough()) {
                    Utils.beginDelayedTransition(projectTypeLayout);
                }
                skillListview.setVisibility(View.GONE);
                projectTypeSelected = ProjectType.NEW;
            } else if (checkedId == R.id.continuing_project_radio) {
                if (AppConfig.isDeviceStrongEnough()) {
                    Utils.beginDelayedTransition(projectTypeLayout);
                }
                skillListview.setVisibility(View.VISIBLE);
                projectTypeSelected = ProjectType.RENOVATION;

            } else if (checkedId == R.id.repair_radio) {
                // Unlike the other branches, this one stores the type in the session and changes
                // no visibility.
                projectTypeSelected = ProjectType.REPAIR;
                session.setSelectedProjectType(projectTypeSelected);

            }
        });

        //bring up all skills telling if complete or not
        getSkills(1, false);

        return view;
    }


    /**
     * Always returns true, so canMoveFurther never blocks this slide.
     */
    private Boolean validateOwnership() {
        return true;
    }

    @Override
    public boolean canMoveFurther() {
        return validateOwnership();
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "Please select completion status";
    }

    @Override
    public int backgroundColor() {
        return R.color.color_white;
    }

    @Override
    public int buttonsColor() {
        return R.color.custom_slide_buttons;
    }

    private void getSkills(final int current_page, final Boolean isProcess) {

        // Tag used to cancel the request
        String tag_string_req = "re_login_social";


        // The query asks for up to 100000 rows so that the whole skill list is expected in a
        // single response.
        final String url = AppConfig.SKILLS() + "/?limit=100000";
        // Post params to be sent to the server
        final HashMap<String, String> params = new HashMap<>();

        // The params map is empty, so the body is an empty JSON object; the error callback does
        // nothing, so after a failure the list simply stays hidden.
        IbuildJsonObjectRequest req = new IbuildJsonObjectRequest(Request.Method.GET, url,
                new JSONObject(params),
                response -> processSkills(response), error -> {
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built for each request from the current session and this fragment.
                return AppConfig.getHeadersForJsonUSER(session, AddWorkerSkillsFragment.this);
            }

        };

        // Arguments are initial timeout 0 ms, at most 1 retry and backoff multiplier 1.0, in
        // Volley's DefaultRetryPolicy order.
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(req, tag_string_req);
    }

    /**
     * Returns true when id appears in the session's completed-ids array; when the session has no
     * array, the empty default makes the result false.
     */
    private Boolean isAlreadyAdded(Integer id) {
        JSONArray completedIds = new JSONArray();
        if (session.getCompletedItemsArrayIDs() != null) {
            try {
                completedIds = session.getCompletedItemsArrayIDs();
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, id, completedIds);
            }
        }

        Boolean addedItem = false;

        // Keeps scanning after a match; entries that can't be read as int are passed to
        // ExceptionHandler and skipped, so one bad entry does not end the scan.
        for (int i = 0; i < completedIds.length(); i++) {
            Integer num = null;
            try {
                num = completedIds.getInt(i);
                if (num.equals(id)) {
                    addedItem = true;

                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, id, addedItem, i, completedIds, num);
            }

        }

        return addedItem;

    }


    /**
     * A null response does nothing, leaving the list hidden.
     */
    private void processSkills(final JSONObject response) {
        JSONArray skills = null;
        ArrayList<AbstractSectionOrServiceModel> items = new ArrayList<>();

        if (response != null) {

            /***
             * GET PREVIOUSLY COMPLETED SKILLS IF ANY
             */
            JSONObject completedSkillsObj = session.UserDataMapGet(session.getUserId());
            // Without saved user data the array is empty, so every fetched skill comes out
            // NOT_COMPLETED.
            JSONArray completedSkillIDs;
            if (completedSkillsObj != null) {
                completedSkillIDs = Utils.joGet(completedSkillsObj, "skills", JSONArray.class);
            } else {
                completedSkillIDs = new JSONArray();
            }

            // Saved entries are objects carrying an id; putting those ids in a set lets each
            // fetched skill be checked with one lookup, e.g. saved ids {3, 7} make skill 7
            // COMPLETED and skill 5 NOT_COMPLETED.
            Set<Long> completedSkillIDsSet = new HashSet<>();
            for (int n = 0; n < completedSkillIDs.length(); n++) {
                JSONObject obj = Utils.jaGet(completedSkillIDs, n, JSONObject.class);
                if (obj != null) {
                    completedSkillIDsSet.add(Utils.getLong(obj, "id"));
                }
            }

            String name = null;
            JSONObject j = null;
            // One try covers the whole loop, so a bad entry ends it and only the skills parsed
            // before it are shown; j and name hold the failing entry for the error report.
            try {
                skills = response.getJSONArray("data");

                // looping through all skills
                for (int i = 0; i < skills.length(); i++) {
                    j = skills.getJSONObject(i);
                    name = j.getString("name");
                    Skills_Model skill = Skills_Model.fromJson(j);
                    Utils.LogI("SSKILL==> ", name);

                    if (completedSkillIDsSet.contains(skill.getId())) {
                        skill.setStatus(NamesIdModelStatus.COMPLETED);
                    } else {
                        skill.setStatus(NamesIdModelStatus.NOT_COMPLETED);
                    }

                    items.add(skill);

                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, items, response, response, skills, j, name);
            }

            // The adapter is built even when items is empty, and each response replaces the
            // ListView's previous adapter.
            final CustomAdapterServices_Old_For_Deletion adapter = new CustomAdapterServices_Old_For_Deletion(getActivity(), items);

            skillListview.setAdapter(adapter);
            skillListview.setVisibility(View.VISIBLE);
        }


    }
}
