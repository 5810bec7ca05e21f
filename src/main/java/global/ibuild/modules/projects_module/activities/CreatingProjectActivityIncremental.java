/*
 * Walks the user through a sequence of slides that build up project details, then sends them to
 * the server to create a new project or to edit an existing one. onCreate resets the session's
 * selection state, reads the slide type from the launching intent, and adds either the full
 * eight-slide sequence or a single slide. When the slides are done, onFinish reads the project
 * JSON kept in the session and chooses creation or editing from that slide type. After a
 * successful creation, getProjects fetches the user's projects and processProjectsData takes the
 * first entry, stores its id in the session and opens the add-ideas-images screen. A Firebase
 * performance trace runs from onCreate until the creation response arrives.
 */
package global.ibuild.modules.projects_module.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.projects_module.fragments.project_details.BasicProjectDetailsFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCompletionStatusFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectContractNatureFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationDescriptionFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationLocationFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationNameFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationSizesFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectSectionsFragment_olx_ux;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slide-based activity whose slide set and final server call both depend on the showing-fragment
 * type passed in the intent.
 */
public class CreatingProjectActivityIncremental extends MaterialIntroActivity {

    private static final String TAG = CreatingProjectActivityIncremental.class.getSimpleName();
    private SessionManager session;
    private SweetAlertDialog pDialog;
    /**
     * Set to true or false by the creation response in AddProjectDataToServer.
     */
    private Boolean isProjectCreated = false;
    /**
     * Static, so it is shared by every instance of this activity; it is written in onCreate and
     * read again in onFinish to pick create or edit.
     */
    private static ShowingFragmentType showingFragment;
    /**
     * Created with the field, started in onCreate and stopped in the creation response listener,
     * so it measures the whole creation flow up to the server reply.
     */
    private Trace myTrace = FirebasePerformance.getInstance().newTrace("creation_of_project_new");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCrashTracker.init(this, SplashActivity.class);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        session = SessionManager.session();
        // Marks the session as being inside project creation, as a top-level project rather than a
        // sub-project.
        session.setIsUserCurrentlyAddingAProject(true);
        session.setIsProjectBeingCreatedASubProject(false);
        // Clears the completed and selected item lists and ids kept in the session, so the slides
        // start from empty values rather than from a previous run.
        session.setCompletedItemsArray(null);
        session.setCOMPLETEDItemsArrayIDs(null);
        session.setSelectedItemsArrayIDs(null);
        session.setSelectedItemsArray(null);
        pDialog = new SweetAlertDialog(CreatingProjectActivityIncremental.this, SweetAlertDialog.PROGRESS_TYPE);
        // Cancelable means the user can dismiss the progress dialog while a request is still
        // running.
        pDialog.setCancelable(true);
        enableLastSlideAlphaExitTransition(true);
        // Decides which slides are added below and which server call onFinish makes.
        showingFragment = Utils.getIntentShowingFragmentType(getIntent());
        myTrace.start();

        nextButton.setVisibility(View.VISIBLE);
        // The method reference passes the back button view and the enter-translation value to
        // setAlpha, so the button fades with that value instead of moving.
        getBackButtonTranslationWrapper()
                .setEnterTranslation(View::setAlpha);

        // The all type adds the full creation sequence in this fixed order; onFinish then creates
        // a new project from the collected data.
        if (showingFragment == ShowingFragmentType.all) {
            addSlide(new ProjectCreationNameFragment());
            addSlide(new ProjectCreationDescriptionFragment());
            addSlide(new ProjectCompletionStatusFragment());
            addSlide(new ProjectSectionsFragment_olx_ux());
            addSlide(new ProjectCreationSizesFragment());
            addSlide(new ProjectContractNatureFragment());
            addSlide(new ProjectCreationLocationFragment());
            addSlide(new BasicProjectDetailsFragment());
        } else {
            // Any other type adds at most one slide for editing a single field; a type not listed
            // here adds no slide.
            if (showingFragment == ShowingFragmentType.name) {
                addSlide(new ProjectCreationNameFragment());}
            if (showingFragment == ShowingFragmentType.location) {
                addSlide(new ProjectCreationLocationFragment());}
            if (showingFragment == ShowingFragmentType.generaltype) {
                addSlide(new ProjectSectionsFragment_olx_ux());}
        }



    }

    /**
     * Posts the collected project JSON to the projects URL and, on an accepted response, goes on
     * to getProjects to find the new project.
     */
    private void AddProjectDataToServer(final JSONObject businessData) {
        Utils.LogI("CREATE PROJECT", "DATA==>: " + businessData);
        pDialog.setTitleText(getString(R.string.creating_project___));
        Utils.showDialog(pDialog);
        // Tag used when the request is added to the shared request queue.
        String tag_string_req = "re_login_social";
        String url = AppConfig.PROJECTS_URL();
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, businessData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                String jsonObjectString = response.toString();
                Utils.LogI("PROJECT CREATION", "Response: ", response);
                myTrace.stop();
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(jsonObjectString);
                    // On success the dialog is hidden before getProjects shows it again with a new
                    // title; on rejection the server's message field is shown to the user.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                        Utils.toast(getBaseContext(), R.string.project_successfully_created);
                        Utils.hideDialog(pDialog);
                        isProjectCreated = true;
                        getProjects();
                    } else {
                        Utils.toast(getBaseContext(), jObj.getString("message"));
                        Utils.hideDialog(pDialog);
                        isProjectCreated = false;
                    }
                } catch (Exception e) {
                    // Any failure here, such as a response with no message field, is passed to the
                    // handler with the request data and the response for reporting.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, businessData, response, jObj);
                }
            }

        }, error -> {
            // Network or HTTP failures close the dialog and show the error as a toast.
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Request headers are built from the current session for this activity.
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityIncremental.this);
            }
        };
        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,// 1
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));//1
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts the edited data to the business edit endpoint built from the session's environment URL
     * and the id of the business being viewed.
     */
    private void EditProjectDetails(JSONObject businessData) {
        Utils.LogD("EDIT PROJECT", "Submitting Changes...: ");
        pDialog.setTitleText(getString(R.string.editing_project___));
        Utils.showDialog(pDialog);
        String tag_string_req = "re_login_social";
        String url = session.getEnvironmentUrl() + "business/" + session.getBusinessBeingViewedId() + "/editbusiness";
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, businessData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Hides the dialog as soon as any response arrives; the hideDialog calls below
                // repeat this on each branch.
                pDialog.hide();
                String jsonObjectString = response.toString();
                Utils.LogD("PROJECT EDIT", "Response: ", response);
                JSONObject jObj = null;
                Integer errorCode = null;
                try {
                    jObj = new JSONObject(jsonObjectString);
                    errorCode = Utils.getErrorCode(jObj);
                    // An error code of 0 means success: the message is shown and the activity
                    // closes. Any other code shows the message and keeps the slides open. If
                    // getErrorCode returns null, unboxing throws and the catch below handles it.
                    if (errorCode == 0) {
                        Utils.toast(getBaseContext(), jObj.getString("message"));
                        Utils.hideDialog(pDialog);
                        finish();
                    } else {
                        Utils.toast(getBaseContext(), jObj.getString("message"));
                        Utils.hideDialog(pDialog);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response, jObj, errorCode);
                }
            }

        }, error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityIncremental.this);
            }

        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,// 1
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));//1
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onFinish() {
        // call on finish in thiis activity only if the slides were done swiping
        Utils.LogI("DATA DETAILS ONE: ", Utils.toStringSafe(session.getProjectCreationDetailsJSON()));
        // The project details have been written to the session by the slides; this method only
        // reads them.
        JSONObject businessData;
        try {
            businessData = session.getProjectCreationDetailsJSON();
            // Creation only for the full sequence; every other slide type edits the existing
            // record.
            if (showingFragment == ShowingFragmentType.all)
                AddProjectDataToServer(businessData);
            else
                EditProjectDetails(businessData);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }

    }

    /**
     * Fetches all projects of the current user so the one just created can be found and opened.
     */
    private void getProjects() {
        pDialog.setTitle(getString(R.string.initializing_project_data___));
        pDialog.show();

        // Offset 0 with a very large limit, so in practice the whole list comes back in one page.
        String url = AppConfig.PROJECTS_URL() + "/?user_id=" + session.getUserId() + "&offset=0&limit=10000000";
        IbuildJsonObjectRequest obrequest = new IbuildJsonObjectRequest(Request.Method.GET,
                url, false, null, false, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "Response: ", response);
                try {
                    processProjectsData(response);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response);
                }
            }

        }, error -> pDialog.hide()) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityIncremental.this);
            }
        };
        obrequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(obrequest);
    }

    /**
     * Reads the list response. For status 200 or 201 it walks the data array; any other status
     * closes the activity.
     */
    private void processProjectsData(JSONObject rawdata) {
        try {
            int errorCode = Utils.getStatusCode(rawdata);
            // Example: status 201 reads the data array, while 404 skips to finish(). The single |
            // evaluates both comparisons, which gives the same result as || here.
            if ((errorCode == 200) | (errorCode == 201)) {
                JSONArray Results = rawdata.getJSONArray("data");
                for (int i = 0; i < Results.length(); i++) {
                    JSONObject UserItem = null;
                    try {
                        UserItem = Results.getJSONObject(i);
                        // Only the first element is acted on; later iterations parse their item
                        // but do nothing else.
                        if (i == 0){
                            // The first project is opened only if its user_id matches the
                            // logged-in user; otherwise nothing is opened and the activity stays
                            // open.
                            if (session.getUserId().equals(Utils.getUserID(UserItem, "user_id"))) {
                                Projects_Model model = Projects_Model.fromJson(UserItem, session);
                                session.setProjectBeingViewedID(model.getProjectId());
                                // Clears the business id so the session now points at the project
                                // rather than a business.
                                session.setBusinessBeingViewedId(null);
                                Intent addPicturesIntent = Utils.Intent(this, SharedMainActivity.class);
                                Utils.putIntentExtra(addPicturesIntent, ExtrasTag.name, ActivityName.ADD_IDEAS_IMAGES_ACTIVITY_NAME);
                                Utils.startActivity(this, addPicturesIntent);
                                // Closes this activity so going back from the images screen does
                                // not return to the creation slides.
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        // A bad item is reported with its index and the loop continues with the
                        // next one.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, errorCode, 0, i, UserItem);
                    }
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }
    }

    /**
     * Delegates straight to the library's default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
