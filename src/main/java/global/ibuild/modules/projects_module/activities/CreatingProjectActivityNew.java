/*
 * Runs a slide wizard that either creates a project or edits one part of an existing one,
 * depending on the showing-fragment type read from the launching intent. onCreate resets session
 * selection data and adds all seven slides, or only the single slide that type names. When the
 * last slide is passed, onFinish reads the collected details from the session as JSON. It posts
 * them to the projects endpoint for a full run, or to the business edit endpoint otherwise. After
 * a successful creation the project list is fetched, and the first project is opened in the shared
 * main screen if it belongs to the current user.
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

import static global.ibuild.libraries.crush_tracker.ExceptionHandler.handleAndContinue;
import static global.ibuild.modules.shared_files.Utils.getStatusCode;
import static global.ibuild.modules.shared_files.Utils.getUserID;
import static global.ibuild.modules.shared_files.Utils.hideDialog;
import static global.ibuild.modules.shared_files.Utils.toastException;
import static global.ibuild.modules.support_modules.helpers.AppConfig.PROJECTS_URL;
import static global.ibuild.modules.support_modules.helpers.AppConfig.getHeadersForJsonUSER;
import static global.ibuild.modules.support_modules.helpers.AppConfig.isResponseGoodToProceed_Without_Message_JSON;
import static global.ibuild.modules.support_modules.helpers.AppController.getAppContext;

public class CreatingProjectActivityNew extends MaterialIntroActivity
{
	private SessionManager					session;
	private SweetAlertDialog pDialog;
	private Boolean isProjectCreated = false;
	/**
	 * Static, so every instance shares it and the latest onCreate overwrites it; onFinish reads it
	 * to choose between creating and editing.
	 */
	private static ShowingFragmentType showingFragment;

	/**
	 * Started in onCreate and stopped only in the creation response listener, so it spans from the
	 * wizard opening to the server's answer; edits and network errors never stop it.
	 */
	private Trace myTrace = FirebasePerformance.getInstance().newTrace("creation_of_project_new");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// initialize crush tracker
		AppCrashTracker.init(this, SplashActivity.class);

		// Pan mode shifts the window to keep the focused field visible instead of resizing the
		// slides.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		session = SessionManager.session();
		// Records in the shared session that a top-level project, not a sub-project, is being
		// added.
		session.setIsUserCurrentlyAddingAProject(true);
		session.setIsProjectBeingCreatedASubProject(false);
		//clean array data
		session.setCompletedItemsArray(null);
		session.setCOMPLETEDItemsArrayIDs(null);
		session.setSelectedItemsArrayIDs(null);
		session.setSelectedItemsArray(null);

		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		// The user can dismiss the progress dialog; a request already queued keeps running
		// regardless.
		pDialog.setCancelable(true);

		enableLastSlideAlphaExitTransition(true);
		showingFragment = Utils.getIntentShowingFragmentType(getIntent());

		myTrace.start();

		// transitions
		getBackButtonTranslationWrapper()
				.setEnterTranslation((view, percentage) -> view.setAlpha(percentage));

		// The next button is forced visible from the first slide.
		nextButton.setVisibility(View.VISIBLE);

		//Add Slides
		if(showingFragment == ShowingFragmentType.all)
		{
			// Slides are shown in the order they are added here, and the last one triggers
			// onFinish.
			addSlide(new ProjectCreationNameFragment());
			addSlide(new ProjectCreationDescriptionFragment());
			addSlide(new ProjectSectionsFragment_olx_ux());
			// This static field outlives any one wizard, so it is cleared to stop the sections
			// slide reusing data from an earlier run.
			ProjectSectionsFragment_olx_ux.completedSectionsLoadedData = null;


			addSlide(new ProjectCreationSizesFragment());
			addSlide(new ProjectContractNatureFragment());
			addSlide(new ProjectCreationLocationFragment());
			addSlide(new BasicProjectDetailsFragment());
		} else
		{
			// Only one slide is added in this branch; a type other than name, location or
			// generaltype adds none.
			if(showingFragment == ShowingFragmentType.name)
				addSlide(new ProjectCreationNameFragment());

			if(showingFragment == ShowingFragmentType.location)
				addSlide(new ProjectCreationLocationFragment());

			if(showingFragment == ShowingFragmentType.generaltype)
				addSlide(new ProjectSectionsFragment_olx_ux());
		}
	}

	/**
	 * POSTs the wizard data to the projects endpoint. Success is decided by
	 * isResponseGoodToProceed_Without_Message_JSON; on success the project list is fetched through
	 * getProjects, on failure the server's status_message is shown and the wizard stays open.
	 */
	private void AddProjectDataToServer(final JSONObject businessData)
	{
		Utils.LogI("CREATE PROJECT", "DATA==>: " + businessData);
		pDialog.setTitleText(getString(R.string.creating_project___));

		Utils.showDialog(pDialog);

		final String url = PROJECTS_URL();

		JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
				url, (businessData),
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						// Stopped on any server response, good or bad, before the result is
						// checked.
						myTrace.stop();
						String json = response.toString();

						Utils.LogI("PROJECT CREATION", "Response: ", response);

						JSONObject jObj = null;
						try
						{
							// The reparsed copy is kept in jObj so the exception handler can be
							// given it along with the request data.
							jObj = new JSONObject(json);

							if (isResponseGoodToProceed_Without_Message_JSON(response, getAppContext()))
							{
								Utils.toast(getBaseContext(), R.string.project_successfully_created);
								Utils.hideDialog(pDialog);
								isProjectCreated = true;
								getProjects();
							} else
							{
								// If status_message is absent, getString throws and the catch
								// below handles it instead of a toast.
								Utils.toast(getBaseContext(), jObj.getString("status_message"));
								Utils.hideDialog(pDialog);
								isProjectCreated = false;
							}
						} catch (Exception e)
						{
							handleAndContinue(e, getAppContext(), this, businessData, url, response, jObj);
						}
					}
				}, error ->
		{
			hideDialog(pDialog);
			toastException(getBaseContext(), error);
		})
		{
			@Override
			public Map<String, String> getHeaders()
			{
				// Headers are built from the session each time Volley asks for them.
				return AppConfig.getHeadersForJsonUSER(session, CreatingProjectActivityNew.this);
			}
		};
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,	DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Queued under the same tag as the edit request.
		AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
	}

	/**
	 * POSTs the wizard data to the edit endpoint of the business held in the session. A zero error
	 * code shows the server message and closes the wizard; any other code shows the message and
	 * leaves the wizard open for another try.
	 */
	private void EditProjectDetails(final JSONObject businessData)
	{
		Utils.LogD("EDIT PROJECT", "Submitting Changes...: ");

		pDialog.setTitleText(getString(R.string.editing_project___));
		Utils.showDialog(pDialog);
		// For example, environment URL E and business id 42 give E + "business/42/editbusiness"; a
		// null id would put "null" into the path.
		final String url = session.getEnvironmentUrl() + "business/" + session.getBusinessBeingViewedId() + "/editbusiness";
		JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST, url, (businessData),
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						// The dialog is hidden before parsing, so it is already gone if the parse
						// throws.
						pDialog.hide();

						String json = response.toString();

						Utils.LogD("PROJECT EDIT", "Response: ", response);

						JSONObject jObj = null;
						try
						{
							jObj = new JSONObject(json);

							int code = Utils.getErrorCode(jObj);

							if (code == 0)
							{
								Utils.toast(getBaseContext(), jObj.getString("message"));
								Utils.hideDialog(pDialog);

								finish();
							} else
							{
								Utils.toast(getBaseContext(), jObj.getString("message"));
								Utils.hideDialog(pDialog);
							}
						} catch (Exception e)
						{
							handleAndContinue(e, getAppContext(), this, businessData, url, response, jObj);
						}
					}
				}, error ->
		{
			hideDialog(pDialog);
			toastException(getBaseContext(), error);
		})
		{
			@Override
			public Map<String, String> getHeaders()
			{
				return getHeadersForJsonUSER(session, CreatingProjectActivityNew.this);
			}

		};

		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
	}

	@Override
	public void onFinish()
	{
		// Called when the user passes the last slide; the details were stored in the session by
		// the slides.
		Utils.LogI("DATA DETAILS ONE: ", Utils.toStringSafe(session.getProjectCreationDetailsJSON()));

		JSONObject businessData = null;
		try
		{
			businessData = session.getProjectCreationDetailsJSON();

			// Any type other than all, including a null type, is treated as an edit.
			if(showingFragment != ShowingFragmentType.all)
				EditProjectDetails(businessData);
			else
				AddProjectDataToServer(businessData);
		} catch (Exception e)
		{
			handleAndContinue(e, getAppContext(), this , businessData);
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	private static final String TAG = CreatingProjectActivityNew.class.getSimpleName();

	/**
	 * GETs the current user's projects with offset 0 and a very large limit so the full list comes
	 * back in one page. On a network error only the dialog is hidden and the wizard stays open.
	 */
	private void getProjects()
	{
		pDialog.setTitle(getString(R.string.initializing_project_data___));
		pDialog.show();

		// For user id 7 this gives PROJECTS_URL() + "/?user_id=7&offset=0&limit=10000000".
		final String url = PROJECTS_URL() + "/?user_id=" + session.getUserId() + "&offset=0&limit=" + "10000000";

		IbuildJsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(
				Request.Method.GET, url, (false), null, (false), null,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						Utils.LogI(TAG, "Response: ", response);

						try
						{
							// Exceptions from parsing are passed to the handler rather than
							// closing the activity.
							processProjectsData(response);
						} catch (Exception e)
						{
							handleAndContinue(e, getAppContext(), this, url, response);
						}
					}
				}, error -> pDialog.hide())
		{

			@Override
			public Map<String, String> getHeaders()
			{
				return getHeadersForJsonUSER(session, CreatingProjectActivityNew.this);
			}
		};

		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq);
	}

	// open the first project of the list if it belongs to the current user
	private void processProjectsData(JSONObject jObj)
	{
		try
		{
			// Both 200 and 201 count as success; the non-short-circuit | gives the same result
			// here because both sides are plain comparisons.
			int statusCode = getStatusCode(jObj);
			if ((statusCode == 200) | (statusCode == 201))
			{
				JSONArray jsonArray = jObj.getJSONArray("data");

				// The loop walks the whole array, but only index 0 passes the check below; an
				// empty array does nothing and leaves the activity open.
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject obj = null;
					Projects_Model project = null;

					try
					{
						obj = jsonArray.getJSONObject(i);
						if(i != 0)continue;
						// If the first project's user_id differs from the session's user id,
						// nothing is opened and the wizard remains.
						if (session.getUserId().equals(getUserID(obj, "user_id")))
						{
							project = Projects_Model.fromJson(obj, session);

							// The business id is cleared because EditProjectDetails builds its URL
							// from it; the new project id takes its place as the item being
							// viewed.
							session.setProjectBeingViewedID(project.getProjectId());

							session.setBusinessBeingViewedId(null);

							// open the main screen for the new project
							Intent itent = Utils.Intent(this, SharedMainActivity.class);
							// The extra tells SharedMainActivity which screen to show first.
							Utils.putIntentExtra(itent, ExtrasTag.name, ActivityName.ADD_IDEAS_IMAGES_ACTIVITY_NAME);
							Utils.startActivity(this, itent);
							// Finishing here keeps the back button from returning to the wizard.
							finish();
						}
					} catch (Exception e)
					{
						// A failure on this element is reported with the loop state and iteration
						// continues, though later elements are skipped anyway.
						handleAndContinue(e, getAppContext(), this, jObj, statusCode, jsonArray, 0, i, obj, project);
					}
				}
			} else
			{
				// Any other status closes the wizard without opening the project, even though
				// creation already succeeded.
				finish();
			}

		} catch (Exception e)
		{
			handleAndContinue(e, getAppContext(), this);
		}
	}
}
