/*
 * Runs a one-slide intro flow where a worker picks skills or a contractor picks categories, then
 * posts the chosen IDs to the server. onCreate clears leftover project-creation state in the
 * session, reads an optional task tag from the intent, asks for storage permissions and adds the
 * skills fragment as the only slide. When the flow ends, onFinish reads the selected IDs held in
 * the session, turns them into an index-keyed JSON object and passes it to AddSkillsDataToServer.
 * That method picks the endpoint by user type and, on success, uses the task tag to choose the
 * next screen. The permission callbacks store the storage grant in the session so later launches
 * skip the request.
 */
package global.ibuild.modules.users_locations.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.PermissionResultCallback;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.fragments.AddWorkerSkillsFragment;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddingSkillsCategoriesActivity extends MaterialIntroActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {
    private SessionManager session;
    /**
     * Filled only by checkPermissions. It stays empty when the session already records the storage
     * grant.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    private SweetAlertDialog pDialog;
    /**
     * Stays null when the intent carries no tag or reading it fails; a successful submit then just
     * closes the screen.
     */
    private Constants.Task extraTasktag;
    private PermissionUtils permissionUtils;

    /**
     * The tag put here is read back in onCreate and decides where AddSkillsDataToServer navigates
     * after a successful post.
     */
    public static void openWithExtraTask(final Context ctx, Constants.Task extra_task_tag) {
        Intent intent = Utils.Intent(ctx, AddingSkillsCategoriesActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.extra_task_tag, extra_task_tag);
        Utils.startActivity(ctx, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCrashTracker.init(this, SplashActivity.class);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        session = SessionManager.session();
        //remove details of creating a subproject when creating projects
        session.setIsProjectBeingCreatedASubProject(false);
        // Clearing the selected IDs as well matters here, because onFinish treats a null ID array
        // as nothing chosen and closes without posting.
        session.setProjectCreationDetailsJSON(null);
        session.setCompletedItemsArray(null);
        session.setSelectedItemsArrayIDs(null);
        session.setSelectedItemsArray(null);
        session.setIsUserCurrentlyAddingAProject(true);
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        // Not cancelable, so the user cannot dismiss the progress dialog while the request runs;
        // the response and error listeners hide it.
        pDialog.setCancelable(false);
        Intent mIntent = getIntent();
        if (mIntent != null) {
            try {
                // A missing or wrongly typed extra throws here. The error is logged and the screen
                // still opens with the tag left null.
                extraTasktag = (Constants.Task) Utils.getIntentSerializable(mIntent, ExtrasTag.extra_task_tag);
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
            }
        }
        enableLastSlideAlphaExitTransition(true);
        checkPermissions();
        getBackButtonTranslationWrapper()
                .setEnterTranslation((view, percentage) -> {
                    // The back button fades with slide progress; for example, 0.5 of the way gives
                    // alpha 0.5.
                    view.setAlpha(percentage);
                });

        // This is the only slide, so completing it ends the intro and triggers onFinish.
        addSlide(new AddWorkerSkillsFragment());
    }

    private void AddSkillsDataToServer(final JSONObject dataToUpdate) {
        Utils.LogI("UPDATING DATA", "DATA==>: " + dataToUpdate);
        String url;
        // Contractors post under their business ID and everyone else under their user ID; a
        // business ID of 42 gives BUSINESSES_URL()/42/skills.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            pDialog.setTitleText(getString(R.string.submitting_categories___));
            url = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId() + "/" + "skills";
        } else {
            pDialog.setTitleText(getString(R.string.submitting_skills___));
            url = AppConfig.USERS_LISTS() + "/" + session.getUserId() + "/" + "skills";
        }

        Utils.showDialog(pDialog);

        JsonObjectRequest req = new IbuildJsonObjectRequest(Request.Method.POST, url,
                dataToUpdate,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String res = response.toString();
                        Utils.LogI("UPDATING DETAILS:", "Response: ", response);
                        JSONObject jObj = null;
                        try {
                            jObj = new JSONObject(res);

                            // The server's message is shown as a toast whether or not the response
                            // passes this check. On failure the dialog closes and the screen stays
                            // open so the user can submit again.
                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                                Utils.toast(getBaseContext(), jObj.optString("message"));
                                Utils.hideDialog(pDialog);
                                // Three outcomes: a worker goes to the main screen, a contractor
                                // goes to verification details, and any other tag or no tag just
                                // closes this screen.
                                if (extraTasktag != null && extraTasktag == Constants.Task.OPEN_WORKER_ACTIVITY_AFTER_ADING_SKILLS) {
                                    Utils.navigateToMainActivity(session, AddingSkillsCategoriesActivity.this);
                                    return;
                                } else if (extraTasktag != null && extraTasktag == Constants.Task.OPEN_CONTRACTOR_ACTIVITY_AFTER_ADING_CATEGORIES) {
                                    //Move to the Update Verification Details Activity
                                    Intent newIntent = Utils.Intent(getApplicationContext(), SharedMainActivity.class);
                                    Utils.putIntentExtra(newIntent, ExtrasTag.name, ActivityName.UPDATE_VERIFICATION_DETAILS);
                                    Utils.startActivity(AddingSkillsCategoriesActivity.this, newIntent);
                                    // Finishing keeps this screen off the back stack, so Back from
                                    // verification details does not return here.
                                    finish();
                                } else {
                                    AddingSkillsCategoriesActivity.this.finish();
                                }
                            } else {
                                Utils.toast(getBaseContext(), jObj.optString("message"));
                                Utils.hideDialog(pDialog);
                            }

                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, dataToUpdate, response, jObj);
                        }
                    }
                }, error -> {
            Utils.hideDialog(pDialog);
            Utils.toast(getBaseContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session at send time, so they reflect whoever is
                // logged in when the request goes out.
                return AppConfig.getHeadersForJsonUSER(AddingSkillsCategoriesActivity.this.session, AddingSkillsCategoriesActivity.this);
            }

        };

        // Adding request to request queue
        req.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, "re_login_social");
    }

    @Override
    public void onFinish() {
        //REMOVE form submission to the server if you dont want to submit to the server
        //JSonobject used to send the data to the server
        JSONObject skills_to_send = new JSONObject();

        // Null means nothing was selected, so the screen closes with no request. An empty but
        // non-null array still posts an empty object.
        if (session.getSelectedItemsArrayIDs() == null) {
            finish();
            return;
        }
        JSONArray skills = null;
        try {
            skills = session.getSelectedItemsArrayIDs();
            // Each ID is keyed by its position; for example ["7","12"] becomes {"0":"7","1":"12"}.
            // An entry that fails to read is logged and skipped, so later keys keep their original
            // indexes.
            for (int i = 0; i < skills.length(); i++) {
                try {
                    String skill_name = skills.getString(i);
                    skills_to_send.put(String.valueOf(i), skill_name);
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, skills_to_send, skills, i);
                }
            }
            // Sent only once the whole array has been walked, so one bad entry does not block the
            // others.
            AddSkillsDataToServer(skills_to_send);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, skills_to_send, skills);
        }
    }

    /**
     * This method checks for the relavant permissions that are needed in running the various
     * functions of the app.
     */
    private void checkPermissions() {
        permissionUtils = new PermissionUtils(AddingSkillsCategoriesActivity.this);
        // Both read and write storage are requested together and only while the session lacks the
        // grant flag.
        if (!session.isExternalStoragePermissionGranted()) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!session.isExternalStoragePermissionGranted()) {
            // Request code 1 is the value that PermissionGranted and PermissionDenied match to
            // update the session flag.
            permissionUtils.check_permission(permissions, "Kindly allow the app to access your local storage to improve your experience.", 1);
        }
    }

    /**
     * This method handles the result of the permission after granting or denying the permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        // permissionUtils is always created in checkPermissions during onCreate, so it is set
        // before any result arrives.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionGranted(int request_code) {
        Utils.LogI("PERMISSION", "GRANTED");
        switch (request_code) {
            case 1:
                // Saving the grant lets checkPermissions skip the storage request on later
                // launches.
                session.setIsExternalStoragePermissionGranted(true);
                break;
            // for other permissions
        }
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        // A partial grant does not change the session flag, so the full request is asked again
        // next time.
        Utils.LogI("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void PermissionDenied(int request_code) {
        Utils.LogI("PERMISSION", "DENIED");
        switch (request_code) {
            case 1:
                // Stored as false, so the next onCreate asks for storage access again.
                session.setIsExternalStoragePermissionGranted(false);
                break;
            // for other permissions
        }
    }

    @Override
    public void NeverAskAgain(int request_code) {
        // The session flag is not touched here, so checkPermissions still calls PermissionUtils on
        // later launches.
        Utils.LogI("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour, with no extra handling for the intro slides.
        super.onBackPressed();
    }
}
