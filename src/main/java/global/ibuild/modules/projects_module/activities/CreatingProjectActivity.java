/*
 * Runs the first step of project creation as a slide-based intro: it resets the session's
 * project-creation state, asks for storage permission, and shows the slides named by the intent's
 * fragment type. When the slides finish, onFinish opens the repair or the standard creation
 * activity, depending on the project type chosen in the session. Permission results go through
 * PermissionUtils to the callback methods, which record the outcome of request code 1 in the
 * session.
 */
package global.ibuild.modules.projects_module.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import global.ibuild.libraries.PermissionResultCallback;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationLocationFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectCreationNameFragment;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectSectionsFragment_olx_ux;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectTypesFragment_old_ux;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;

public class CreatingProjectActivity extends MaterialIntroActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback
{
	
	private SessionManager session;
	/**
	 * Static and set from the launching intent in each onCreate; it decides which slides are
	 * added.
	 */
	public static ShowingFragmentType showingFragment;
	private PermissionUtils permissionUtils;
	
	private ArrayList<String> permissions = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		AppCrashTracker.init(this, SplashActivity.class);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		this.session = SessionManager.session();
		// Clears the sub-project flag, creation details and selected and completed item arrays, so
		// a new creation starts empty, then marks that a project is being added.
		this.session.setIsProjectBeingCreatedASubProject(false);
		this.session.setProjectCreationDetailsJSON(null);
		this.session.setCompletedItemsArray(null);
		this.session.setCOMPLETEDItemsArrayIDs(null);
		
		this.session.setSelectedItemsArrayIDs(null);
		this.session.setSelectedItemsArray(null);
		this.session.setIsUserCurrentlyAddingAProject(true);
		SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.setCancelable(false);

		enableLastSlideAlphaExitTransition(true);
		showingFragment = Utils.getIntentShowingFragmentType(getIntent());
		checkPermissions();
		
		getBackButtonTranslationWrapper().setEnterTranslation((View view, float percentComplete) ->
		{
			view.setAlpha(percentComplete);
		});
		// Hides the intro's next button.
		nextButton.setVisibility(View.GONE);
		// "all" adds only the project-types slide; name, location and generaltype each add one
		// matching slide, and any other value adds none.
		if(showingFragment == ShowingFragmentType.all)
		{
			addSlide(new ProjectTypesFragment_old_ux());
		}
		else
		{
			if(showingFragment == ShowingFragmentType.name)
				addSlide(new ProjectCreationNameFragment());
			if(showingFragment == ShowingFragmentType.location)
				addSlide(new ProjectCreationLocationFragment());
			if(showingFragment == ShowingFragmentType.generaltype)
				addSlide(new ProjectSectionsFragment_olx_ux());
			
		}
	}

	@Override
	public void onFinish()
	{
		// The project type chosen during the slides picks the next activity, and both are told to
		// show all fragments.
		if(session.getSelectedProjectType() == ProjectType.REPAIR)
		{
			//REPAIR CREATION
			Intent newProjectActivity = Utils.Intent(this, CreatingProjectActivityRepair.class);
			Utils.putIntentShowingFragmentType(newProjectActivity, ShowingFragmentType.all);
			Utils.startActivity(this, newProjectActivity);
		}
		else
		{
			//PROJECT CREATION
			Intent newProjectActivity = Utils.Intent(this, CreatingProjectActivityNew.class);
			Utils.putIntentShowingFragmentType(newProjectActivity, ShowingFragmentType.all);
			Utils.startActivity(this, newProjectActivity);
		}
	}

	/**
	 * Only when the session says storage access is not yet granted does it request write and read
	 * external storage under request code 1, with an explanatory message.
	 */
	private void checkPermissions()
	{
		permissionUtils = new PermissionUtils(this);
		
		if(!session.isExternalStoragePermissionGranted())
		{
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		
		if(!session.isExternalStoragePermissionGranted())
		{
			permissionUtils.check_permission(permissions, "Kindly allow the app to access your local storage to improve your experience.", 1);
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Forwards the system result to PermissionUtils, which calls back into the methods below.
		permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void PermissionGranted(int request_code)
	{
		Utils.LogI("PERMISSION", "GRANTED");
		// Only request code 1, the storage request, updates the session; other codes are only
		// logged.
		if(request_code == 1)
		{
			this.session.setIsExternalStoragePermissionGranted(true);
		}
	}
	
	@Override
	public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions)
	{
		Utils.LogI("PERMISSION PARTIALLY", "GRANTED");
	}
	
	@Override
	public void PermissionDenied(int request_code)
	{
		Utils.LogI("PERMISSION", "DENIED");
		// A denial of request code 1 is recorded, so the next onCreate asks again.
		if(request_code == 1)
		{
			this.session.setIsExternalStoragePermissionGranted(false);
		}
	}
	
	@Override
	public void NeverAskAgain(int request_code)
	{
		Utils.LogI("PERMISSION", "NEVER ASK AGAIN");
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
}
