/*
 * Runs a slide-based wizard that gathers project details into the session and, when the user
 * finishes, sends them to the server as either a new project or an edit. onCreate chooses the
 * slides from the intent's ShowingFragmentType. onFinish reads the JSON the slides left in the
 * session and routes it to AddProjectDataToServer for the full flow or to EditProjectDetails for
 * any single-slide flow. After a successful creation that is not a sub-project, getProjects
 * downloads the user's projects and processProjectsData finds the new one by name to store its id
 * in the session. The session and the shared progress dialog carry state between these steps.
 */
package global.ibuild.modules.projects_module.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.projects_module.fragments.project_details.BasicProjectDetailsFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectContractNatureFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationDescriptionFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationLocationFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationNameFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectSectionsFragment_olx_ux;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatingProjectActivitySubcontracting extends MaterialIntroActivity {
    private static final String TAG = CreatingProjectActivitySubcontracting.class.getSimpleName();
    private SweetAlertDialog pDialog;
    private SessionManager session;
    /**
     * Static and public, so it is shared by every instance and readable from other classes; each
     * onCreate overwrites it, and onFinish reads it to decide between creating and editing.
     */
    public static ShowingFragmentType showingFragment;
    /**
     * Set to true after a successful create response and to false when the server rejects it;
     * edits do not touch it.
     */
    private Boolean isProjectCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers crash tracking for this screen, passing SplashActivity as the class the
        // tracker is given for this screen.
        AppCrashTracker.init(this, SplashActivity.class);

        // Pans the window instead of resizing it when the keyboard opens, so the slide layout
        // keeps its size while text fields are typed into.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Session manager
        session = SessionManager.session();

        // These session flags are read later; the sub-project flag set here decides in
        // AddProjectDataToServer whether success closes the screen or triggers getProjects.
        session.setIsUserCurrentlyAddingAProject(true);
        session.setIsProjectBeingCreatedASubProject(true);

        // Progress dialog
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        // The dialog cannot be dismissed by the user, so it stays up until a response or error
        // handler hides it.
        pDialog.setCancelable(false);

        enableLastSlideAlphaExitTransition(true);

        //Comes from where the page has been called
        showingFragment = Utils.getIntentShowingFragmentType(getIntent());

        //For back button animation
        getBackButtonTranslationWrapper().setEnterTranslation(View::setAlpha);

        // The full creation flow gets five slides in this order; any other type adds at most one
        // slide for editing a single field, and a type matching none of the three checks below
        // adds no slides.
        if(showingFragment == ShowingFragmentType.all) {
            addSlide(new ProjectCreationNameFragment());
            addSlide(new ProjectCreationDescriptionFragment());
            addSlide(new ProjectSectionsFragment_olx_ux());
            addSlide(new ProjectContractNatureFragment());
            addSlide(new BasicProjectDetailsFragment());
        }
        else
        {
            if(showingFragment == ShowingFragmentType.name)
            {
                addSlide(new ProjectCreationNameFragment());
            }

            if(showingFragment == ShowingFragmentType.location)
            {
                addSlide(new ProjectCreationLocationFragment());
            }

            if(showingFragment == ShowingFragmentType.generaltype)
            {
                addSlide(new ProjectSectionsFragment_olx_ux());
            }
        }
    }

    private void AddProjectDataToServer(final JSONObject data) {
        Utils.LogI("CREATE PROJECT", "DATA==>: "  + data);

        // The generic title is set first and then replaced when the session marks the project as a
        // sub-project.
        pDialog.setTitleText(getString(R.string.creating_project___));

        if(session.getIsProjectBeingCreatedASubProject())
            pDialog.setTitleText(getString(R.string.creating_sub_project___));

        Utils.showDialog(pDialog);

        final String URL_ACTION = AppConfig.PROJECTS_URL();
        // POSTs the collected JSON to the projects endpoint; the anonymous subclass supplies the
        // user's auth headers on each attempt.
        IbuildJsonObjectRequest jReq = new IbuildJsonObjectRequest(Request.Method.POST, URL_ACTION, data, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Utils.LogI("PROJECT CREATION", "Response: ", response);
                try {
                    // Only a response that passes this check counts as success; anything else
                    // falls to the branch that shows the server's message.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                        // A sub-project ends the wizard immediately, while a top-level project
                        // first reloads the project list so its new id can be found.
                        if(session.getIsProjectBeingCreatedASubProject())
                        {
                            Utils.toast(getBaseContext(), R.string.successfully_created);
                            Utils.hideDialog(pDialog);
                            isProjectCreated = true;

                            finish();
                        }else {
                            Utils.toast(getBaseContext(), R.string.project_successfully_created);
                            Utils.hideDialog(pDialog);
                            isProjectCreated = true;

                            getProjects();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = response.getString("message");
                        Utils.toast(getBaseContext(), errorMsg);
                        Utils.hideDialog(pDialog);
                        isProjectCreated = false;
                    }
                } catch (Exception ex) {
                    // Error in creating
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, data, URL_ACTION, response, response);
                }
            }
        }, error -> {
            // Network or HTTP failures hide the dialog and show a readable error but leave
            // isProjectCreated unchanged.
            Utils.hideDialog(pDialog);
            Utils.LogD("INTRO", "Error: " + error.getMessage());
            Utils.toast(getBaseContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivitySubcontracting.this);
            }
        };

        // Passed as the initial timeout together with Volley's default retry count and backoff
        // multiplier.
        int MY_SOCKET_TIMEOUT_MS = 0;
        jReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jReq, "re_login_social");
    }

    private void EditProjectDetails(JSONObject data)
    {
        Utils.LogD("EDIT PROJECT", "Submitting Changes...: ");

                            pDialog.setTitleText(getString(R.string.editing_project___));
                            Utils.showDialog(pDialog);

                            // Edits go to a business-specific endpoint built from the session's
                            // environment URL and the business currently being viewed, not to the
                            // projects URL.
                            final String URL_ACTION = session.getEnvironmentUrl() + "business/" + session.getBusinessBeingViewedId() + "/editbusiness";
                            IbuildJsonObjectRequest jReq = new IbuildJsonObjectRequest(Request.Method.POST, URL_ACTION, data, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The dialog is hidden here and hidden again through
                                    // Utils.hideDialog in each branch below.
                                    pDialog.hide();

                                    String result = response.toString();
                                    Utils.LogD("PROJECT EDIT", "Response: ", response);


                                    JSONObject jObj = null;
                                    Integer code = null;
                                    try {
                                        // The response is serialised and parsed again into a new
                                        // object, and both are passed to the exception handler on
                                        // failure.
                                        jObj = new JSONObject(result);
                                        code = Utils.getErrorCode(jObj);
                                        // An error code of 0 means the edit was accepted; the
                                        // server's message is shown and the wizard closes,
                                        // otherwise the screen stays open with the error shown.
                                        if(code == 0)
                                        {
                                            Utils.toast(getBaseContext(), jObj.getString("message"));
                                            Utils.hideDialog(pDialog);

                                            finish();
                                        }
                                        else
                                        {
                                            String errorMsg = jObj.getString("message");
                                            Utils.toast(getBaseContext(), errorMsg);
                                            Utils.hideDialog(pDialog);
                                        }
                                    }  catch (Exception ex) {
                                        ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, URL_ACTION, response, jObj, code);
                                    }
                                }
                            }, error -> {
                                Utils.hideDialog(pDialog);
                                Utils.toastException(getBaseContext(), error);
                            }) {
                                @Override
                                public Map<String, String> getHeaders() {
                                    return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivitySubcontracting.this);
                                }
                            };

                            int MY_SOCKET_TIMEOUT_MS = 0;
                            jReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                            // Adding request to request queue
                            AppController.getInstance().addToRequestQueue(jReq, "re_login_social");
    }

    @Override
    public void onFinish() {
        // Declared outside the try so the exception handler receives whatever was read from the
        // session before the failure.
        JSONObject result = null;
        Utils.LogI("DATA DETAILS ONE: ", Utils.toStringSafe(session.getProjectCreationDetailsJSON()));

        try {
            result = session.getProjectCreationDetailsJSON();
            // Only the full five-slide flow creates a project; every single-field flow submits as
            // an edit.
            if(showingFragment == ShowingFragmentType.all) {
                AddProjectDataToServer(result);
            }
            else
            {
                EditProjectDetails(result);
            }
        }  catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, result);
        }
    }

    private void getProjects() {

        pDialog.setTitle(getString(R.string.initializing_project_data));
        pDialog.show();

        // Fetches at most the first 1000 projects, so a newly created project beyond that page
        // would not be matched by processProjectsData.
        final String URL_ACTION = AppConfig.PROJECTS_URL() + "/?offset=0&limit=1000";
        IbuildJsonObjectRequest jReq = new IbuildJsonObjectRequest(Request.Method.GET, URL_ACTION, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Utils.LogI(TAG, "Response: ", response);

                try {
                    processProjectsData(response);
                }  catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, response);
                }
            }
        }, error -> {
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Same user headers as the create and edit requests, recomputed for each attempt.
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivitySubcontracting.this);
            }
        };

        // Adding request to request queue
        int MY_SOCKET_TIMEOUT_MS = 0;
        jReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued without a tag, unlike the create and edit requests.
        AppController.getInstance().addToRequestQueue(jReq);
    }

    private void processProjectsData(JSONObject rawdata)
    {
        int code = 0;
        JSONArray data = null;
        try {
            code = Utils.getErrorCode(rawdata);
            // Code 1 means the list is not processed; any other code reads the "data" array.
            if(code == 1)
            {
                Utils.doNothing();
            }
            else
            {
                data = rawdata.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {

                                JSONObject obj = null;
                                try {
                                    obj = data.getJSONObject(i);
                                    // Projects owned by other users are skipped, so only the
                                    // current user's project can match the name below.
                                    if(!session.getUserId().equals(Utils.getUserID(obj,"user_id")))
                                    {
                                        continue;
                                    }

                                    //Find the newly created project by its name
                                    if(obj.getString("name").equalsIgnoreCase(session.getProjectBeingViewedNAME()))
                                    {
                                        Projects_Model project = Projects_Model.fromJson(obj, session);
                                        // Switching to the project's id and clearing the business
                                        // id makes the session point at the project rather than a
                                        // business.
                                        session.setProjectBeingViewedID(project.getProjectId());
                                        session.setBusinessBeingViewedId(null);
                                    }
                                } catch (Exception ex) {
                                    // Each array entry has its own handler, so one malformed
                                    // project is reported with its index and the loop continues
                                    // with the next.
                                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, rawdata, code, data, 0, i, obj);
                                }
                }
            }

        }  catch (Exception ex) {
            // Catches failures outside the loop, such as a response without a "data" array.
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this);
        }
    }

    @Override
    public void onBackPressed() {
        // Delegates straight to the intro library's back handling without extra logic.
        super.onBackPressed();
    }
}
