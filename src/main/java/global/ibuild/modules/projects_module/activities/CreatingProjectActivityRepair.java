/*
 * Runs a slide-based wizard that creates a new repair project or edits one field of an existing
 * one, sharing state through the SessionManager singleton. onCreate clears leftover selections,
 * adds slides according to the intent's ShowingFragmentType, and fetches the repair wizard
 * categories into the session. When the last slide completes, onFinish reads the accumulated
 * details JSON from the session and either POSTs a new project or POSTs an edit of the business
 * being viewed. A successful creation chains into fetching the user's projects, posting each
 * selected repair question as a wizard section, then opening the bids screen. One progress dialog
 * is reused by every request.
 */
package global.ibuild.modules.projects_module.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.libraries.enums.Wizard;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.projects_module.fragments.project_details.BasicProjectDetailsFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectContractNatureFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationDescriptionFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationLocationFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationNameFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectRepairDetailsFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectRepairSecondDetailsFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectSectionsFragment_olx_ux;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.projects_module.models.RepairQuestionsModel;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard screen built on MaterialIntroActivity: slides are added in onCreate and the library calls
 * onFinish after the last one.
 */
public class CreatingProjectActivityRepair extends MaterialIntroActivity {

    private static final String TAG = CreatingProjectActivityRepair.class.getSimpleName();
    private SessionManager session;
    /**
     * Static, so it is shared by every instance of this activity; set from the intent in onCreate
     * and read again in onFinish to choose between create and edit.
     */
    private static ShowingFragmentType showingFragment;
    private SweetAlertDialog pDialog;
    /**
     * Set to true after the server accepts a new project and to false when it refuses it.
     */
    private Boolean isProjectCreated = false;

    /**
     * Created with the activity, started in onCreate and stopped only when a create response
     * arrives, so it spans the whole time from opening the wizard to the server's answer; an error
     * response leaves it running.
     */
    private Trace myTrace = FirebasePerformance.getInstance().newTrace("creation_of_project_new");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCrashTracker.init(this, SplashActivity.class);
        // Pans the window instead of resizing it when the soft keyboard opens, so the slide
        // layouts keep their size.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        session = SessionManager.session();
        // Marks the session as adding a top-level project and clears the selection arrays so
        // slides start empty rather than showing choices from an earlier wizard run.
        session.setIsUserCurrentlyAddingAProject(true);
        session.setIsProjectBeingCreatedASubProject(false);
        session.setCompletedItemsArray(null);
        session.setCOMPLETEDItemsArrayIDs(null);
        session.setSelectedItemsArrayIDs(null);
        session.setSelectedItemsArray(null);

        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        // Cancelable, so the user can dismiss the progress dialog while a request is still
        // pending.
        pDialog.setCancelable(true);

        enableLastSlideAlphaExitTransition(true);

        showingFragment = Utils.getIntentShowingFragmentType(getIntent());

        myTrace.start();
        // nextButton is a static field of the library class, so this forces the shared Next button
        // visible for this wizard.
        MaterialIntroActivity.nextButton.setVisibility(View.VISIBLE);
        // Fades the back button in with the slide offset: alpha equals offset, going from 0 when
        // hidden to 1 when fully shown.
        getBackButtonTranslationWrapper()
                .setEnterTranslation((view, offset) -> view.setAlpha(offset));

        // Mode all adds the full eight-slide creation flow; each other recognised mode adds just
        // the one slide for the field being edited, and an unrecognised mode adds no slides at
        // all.
        if (showingFragment == ShowingFragmentType.all) {
            addSlide(new ProjectCreationNameFragment());
            addSlide(new ProjectCreationDescriptionFragment());
            addSlide(new ProjectSectionsFragment_olx_ux());
            addSlide(new ProjectRepairDetailsFragment());
            addSlide(new ProjectRepairSecondDetailsFragment());
            addSlide(new ProjectContractNatureFragment());
            addSlide(new ProjectCreationLocationFragment());
            addSlide(new BasicProjectDetailsFragment());
        } else {
            if (showingFragment == ShowingFragmentType.name) {
                addSlide(new ProjectCreationNameFragment());
            }
            if (showingFragment == ShowingFragmentType.location) {
                addSlide(new ProjectCreationLocationFragment());
            }
            if (showingFragment == ShowingFragmentType.generaltype) {
                addSlide(new ProjectSectionsFragment_olx_ux());
            }
        }
        // Fetched asynchronously while the user fills the first slides; the result lands in the
        // session and is not awaited here.
        getProjectCategories();
    }

    /**
     * POSTs the collected project JSON to the projects endpoint with the user's headers; on
     * acceptance it starts getProjects, which finishes the activity, and otherwise it stays open
     * showing the server's message.
     */
    private void AddProjectDataToServer(final JSONObject businessData) {
        Utils.LogI("CREATE PROJECT", "DATA==>: " + businessData);
        pDialog.setTitleText(getString(R.string.creating_project___));
        Utils.showDialog(pDialog);
        String _url = AppConfig.PROJECTS_URL();

        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                _url, businessData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject incoming) {
                        JSONObject response = null;
                        myTrace.stop();   // THIS IS THE TOTAL TIME... THE FUNCTION TOOK TO EXECUTE
                        String strResponse = incoming.toString();
                        Utils.LogI("PROJECT CREATION", "Response: ", incoming);
                        try {
                            // Parsed into a separate object so it can be handed to the exception
                            // handler and used for reading "message".
                            response = new JSONObject(strResponse);
                            // The shared AppConfig check decides success; on refusal the server's
                            // "message" field is shown, and a missing field throws into the catch
                            // below.
                            boolean isResponseGood = AppConfig.isResponseGoodToProceed_Without_Message_JSON(incoming, AppController.getAppContext());
                            if (isResponseGood) {
                                Utils.toast(getBaseContext(), R.string.project_successfully_created);
                                Utils.hideDialog(pDialog);
                                isProjectCreated = true;
                                getProjects();
                            } else {
                                // Create Business Unsuccessful! Error Qorld from Server
                                Utils.toast(getBaseContext(), response.getString("message"));
                                Utils.hideDialog(pDialog);
                                isProjectCreated = false;
                            }
                        } catch (Exception e) {
                            // Any parsing or session error goes to the crash handler with the
                            // request body, URL and both response forms so it can be diagnosed,
                            // and the dialog is left as is.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, businessData, _url, incoming, response);
                        }
                    }
                }, error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityRepair.this);
            }
        };
        int socketTimeout = 0;  //0 seconds - change to what you want
        // Volley policy: the given timeout, one retry and a backoff multiplier of 1, so a retried
        // request gets the same timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        strReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    private void EditProjectDetails(final JSONObject businessData) {
        Utils.LogD("EDIT PROJECT", "Submitting Changes...: ");
        pDialog.setTitleText(getString(R.string.editing_project___));
        Utils.showDialog(pDialog);
        // Edit URL is built from the session's environment URL and the id of the business being
        // viewed, so that id must be set before an edit is submitted.
        String _url = session.getEnvironmentUrl() + "business/" + session.getBusinessBeingViewedId() + "/editbusiness";
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST, _url, businessData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject incoming) {
                        JSONObject response = null;
                        // Hides the dialog as soon as any response arrives, before the body is
                        // checked.
                        pDialog.hide();
                        String strResponse = incoming.toString();
                        Utils.LogD("PROJECT EDIT", "Response: ", incoming);
                        try {
                            response = new JSONObject(strResponse);
                            // Error code 0 means success: the server's message is shown and the
                            // activity closes; any other code shows the message and keeps the
                            // wizard open.
                            if (Utils.getErrorCode(response) == 0) {
                                Utils.toast(getBaseContext(), response.getString("message"));
                                Utils.hideDialog(pDialog);
                                finish();
                            } else {
                                // Edit Business Unsuccessful! Error Qorld from Server
                                Utils.toast(getBaseContext(), response.getString("message"));
                                Utils.hideDialog(pDialog);
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, businessData, _url, incoming, response);
                        }
                    }
                }, error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityRepair.this);
            }
        };
        int socketTimeout = 0;  //0 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        strReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    @Override
    public void onFinish() {
        // The slides store their answers in this session JSON, so this is the full form body for
        // both create and edit.
        JSONObject businessData = session.getProjectCreationDetailsJSON();
        try {
            Utils.LogI("DATA DETAILS ONE: ", Utils.toStringSafe(businessData));
            // Uses the same static mode as onCreate: the full flow creates a new project, any
            // single-field mode submits an edit.
            if (showingFragment == ShowingFragmentType.all) {
                AddProjectDataToServer(businessData);
            } else {
                EditProjectDetails(businessData);//For Editing the Project
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, businessData);
        }
    }

    private void getProjects() {
        pDialog.setTitle(getString(R.string.initializing_project_data___));
        pDialog.show();
        // Offset 0 with a very large limit so the whole project list comes back in one page.
        String _url = AppConfig.PROJECTS_URL() + "/?user_id=" + session.getUserId() + "&offset=0&limit=10000000";
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET, _url, false, null, false, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject incoming) {
                        Utils.LogI(TAG, "Response: ", incoming);
                        try {
                            processProjectsData(incoming);
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, _url, incoming);
                        }
                    }
                }, error -> {
            // A network failure only hides the dialog, so the activity stays open without a
            // message.
            pDialog.hide();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityRepair.this);
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Treats the first entry of the returned project list as the project to open, provided it
     * belongs to the current user; error code 1 means no data and nothing happens.
     */
    private void processProjectsData(JSONObject rawdata) {
        JSONArray dataunit = null;
        // Starts at 1 so the outer handler sees the "no data" value if reading the code itself
        // fails.
        int errorCode = 1;
        try {
            errorCode = Utils.getErrorCode(rawdata);
            if (errorCode == 1) {
                Utils.doNothing();
            } else {
                dataunit = rawdata.getJSONArray("data");
                for (int i = 0; i < dataunit.length(); i++) {
                    JSONObject simpledataunit = null;
                    try {
                        simpledataunit = dataunit.getJSONObject(i);
                        // Only index 0 does anything; later entries are visited but skipped, and
                        // if the first entry has another user_id the activity stays open.
                        if (i == 0) {
                            global.ibuild.modules.shared_files.ID.User userid = Utils.getUserID(simpledataunit, "user_id");
                            if (session.getUserId().equals(userid)) {
                                Projects_Model projectDetails = Projects_Model.fromJson(simpledataunit, session);
                                session.setProjectBeingViewedID(projectDetails.getProjectId());
                                // Clears the business id so later screens work on the project
                                // rather than a business.
                                session.setBusinessBeingViewedId(null);
                                // add the sections now
                                if (session.getRepairSelectedQuestions() != null && session.getRepairSelectedQuestions().size() > 0) {
                                    for (RepairCategoryModel model : session.getRepairSelectedQuestions()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("wizard_name", Wizard.REPAIR.toKey());
                                        jsonObject.put("wizard_id", Wizard.REPAIR.getID());
                                        jsonObject.put("project_id", session.getProjectBeingViewedID());
                                        jsonObject.put("wizard_option_id", model.getId());
                                        jsonObject.put("sub_category_selection", model.getSecond_sub_category_id());
                                        jsonObject.put("notes", model.getNotes());
                                        AddProjectSectionsToServer(jsonObject);
                                    }
                                }
                                // Navigation happens right after the section requests are queued,
                                // without waiting for their responses.
                                session.setQuotationRequestTypeBeingSent("bid");
                                if (pDialog.isShowing()) pDialog.hide();
                                Intent intent = Utils.Intent(this, SharedMainActivity.class);
                                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME);
                                Utils.startActivity(this, intent);
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        // Per-entry errors are reported with the loop index and entry, then the
                        // loop continues with the next index.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, rawdata, errorCode, dataunit, 0, i, simpledataunit);
                    }
                }
            }
        } catch (Exception e) {
            // Covers failures outside the loop, such as a missing "data" array, and makes sure the
            // dialog is not left showing.
            if (pDialog.isShowing()) pDialog.hide();
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates, so Back steps through the library's usual behaviour with no extra
        // cleanup of the session state set in onCreate.
        super.onBackPressed();
    }

    /**
     * Sends one wizard section for the current project; the success handler only logs the
     * response, while an error hides the dialog and shows the failure.
     */
    private void AddProjectSectionsToServer(final JSONObject data) {
        Utils.LogI("CREATE PROJECT Sections", "DATA==>: " + data);
        Utils.showDialog(pDialog);
        String _url = AppConfig.SEND_WIZARDS__URL();
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                _url, data,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject incoming) {
                        String strResponse = incoming.toString();
                        Log.e("PROJECT Sections", "Response: " + incoming);
                    }
                }, error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityRepair.this);
            }
        };
        int socketTimeout = 0;  //0 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        strReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    private void getProjectCategories() {
        Map<String, String> map = new HashMap<String, String>();
        // Asks for the REPAIR wizard definition by its key and sends an empty JSON object as the
        // body.
        String _url = AppConfig.WIZARD_URL() + "/" + Wizard.REPAIR.toKey();
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET, _url, new JSONObject(map), incoming -> {
            // Stores the raw response in the session for later reads; the empty error handler
            // means a failed fetch leaves whatever value the session already held.
            session.setProjectRepairCategory(incoming);
        }, error -> {
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityRepair.this);
            }
        };
        int socketTimeout = 0;  //0 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        strReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * Returns true when any selected item string matches, ignoring case, the category of any entry
     * in mm's "data" array; e.g. selection ["Plumbing"] and an entry with category "plumbing"
     * gives true. A null or empty selection gives false.
     */
    public boolean validateSelectedItems(JSONObject mm) {
        JSONArray itemsSelected = session.getSelectedItemsArray();
        if (itemsSelected != null && itemsSelected.length() > 0) {
            for (int i = 0; i < itemsSelected.length(); i++) {
                // A JSONException, such as a missing "data" array, is printed and the search moves
                // on to the next selected item instead of failing.
                try {
                    String search = itemsSelected.getString(i);
                    JSONArray dataArray = mm.getJSONArray("data");
                    for (int j = 0; j < dataArray.length(); j++) {
                        RepairCategoryModel om = RepairCategoryModel.fromJson(dataArray.getJSONObject(j));
                        new RepairQuestionsModel();
                        if (om.getCategory().equalsIgnoreCase(search)) {
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
