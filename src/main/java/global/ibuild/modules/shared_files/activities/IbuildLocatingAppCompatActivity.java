/*
 * Abstract base activity that supplies a fused location client, asks for any runtime permissions
 * the session does not record as granted, and keeps the unread-notification and unread-chat badges
 * on the options menu in step with a NotificationsViewModel. onCreate applies the theme, creates
 * the view model and location client, requests permissions, then watches the unread count. The
 * menu is captured by getNotificationsCount while the menu is prepared, and every badge refresh
 * does nothing until that menu exists. Opening the notifications screen for a result lets a
 * RESULT_OK return refresh the count, and the class also offers logout, profile navigation and
 * back-stack helpers.
 */
package global.ibuild.modules.shared_files.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;

import global.ibuild.R;
import global.ibuild.libraries.PermissionUtils;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.fragmentnavigator.FragmentNavigator;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Status;
import global.ibuild.modules.support_modules.Badge.BadgeTextView;
import global.ibuild.modules.support_modules.Badge.MenuItemBadge;
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.notifications.Notifications;
import global.ibuild.modules.support_modules.notifications.ui.notificationslist.NotificationsViewModel;
import global.ibuild.modules.users_locations.activities.CurrentUserProfileActivity2;

import java.util.ArrayList;
import java.util.Map;

/**
 * Extends the IbuildAppCompatActivity class
 * Provides all geo-location functionalities and is decorated with a base theme.
 */

public abstract class IbuildLocatingAppCompatActivity extends IbuildAppCompatActivity implements Locates {

	private static final String TAG = IbuildLocatingAppCompatActivity.class.getSimpleName();
	public SessionManager session = SessionManager.session();
	private FusedLocationProviderClient mFusedLocationClient;
	protected LinearLayout updateDetailsLayout;
	/**
	 * Static, so one navigator is shared by every instance of every subclass; this class only
	 * forwards saved state to it.
	 */
	protected static FragmentNavigator mNavigator;
	private NotificationsViewModel mViewModel;
	private BadgeTextView badgeView;
	/**
	 * Last menu passed to getNotificationsCount, which stays null until the menu is first
	 * prepared; the chat and notification refreshes check it before touching any badge.
	 */
	private Menu menu;
	/**
	 * Request code for the notifications screen, matched again in onActivityResult.
	 */
	private final int NOTIFICATIONS_READ = 23232;

	/**
	 * Order matters: the chat badge is reset before the menu is captured, so on the first call it
	 * has no effect, and getNotificationsCount must run before loadChatCount because it stores the
	 * menu that loadChatCount checks.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateUnreadChatCount(0);
		getNotificationsCount(menu);
		loadChatCount();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the menu even when it is null, shows "0" on the alerts badge, and then observes
	 * unread notifications; only a SUCCESS result with data updates the badge.
	 */
	public void getNotificationsCount(Menu menu) {
		this.menu = menu;
		if (menu == null) return;

		MenuItem alerts = menu.findItem(R.id.notifications);
		if (alerts == null) return;

		badgeView = MenuItemBadge.getBadgeTextView(alerts);
		badgeView.setBadgeCount("0");

		mViewModel.loadUnReadNotifications("").observe(this, resource -> {
			if (resource != null && resource.status == Status.SUCCESS && resource.data != null) {
				int notificationsCount = resource.data.getData().getNotifications();

				// Writes to the badge of the menu's first item rather than the alerts item found
				// above.
				BadgeTextView alertsBadge = MenuItemBadge.getBadgeTextView(menu.getItem(0));
				alertsBadge.setBadgeCount(notificationsCount+ "");
			}
		});
	}

	/**
	 * Any exception from the refresh is handed to ExceptionHandler and does not reach the caller.
	 */
	public void loadNotifications() {
		if (menu != null) {
			try {
				getNotificationsCount(menu);
			} catch (Exception e) {
				ExceptionHandler.handleAndContinue(e, this.menu);
			}
		}
	}

	public void loadChatCount() {
		if (menu == null) return;
		
		// Each count the view model emits goes through updateUnreadChatCount.
		mViewModel.loadUnReadMessages().observe(this, this::updateUnreadChatCount);
	}

	/**
	 * A null count, no captured menu or no messages item leaves the badge untouched; a count of 3
	 * shows "3".
	 */
	private void updateUnreadChatCount(Integer count) {
		if (count != null && menu != null) {
			MenuItem chats = menu.findItem(R.id.messages);
			if (chats != null) {
				BadgeTextView chatsBadge = MenuItemBadge.getBadgeTextView(chats);
				chatsBadge.setBadgeCount(count+ "");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		session = SessionManager.session();
		// The theme is set before super.onCreate, so it is in place before any subclass inflates
		// its layout.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		
		// The menu callbacks use the view model, so it has to exist before the menu is prepared.
		mViewModel = ViewModelProviders.of(this).get(NotificationsViewModel.class);

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		checkPermissions();

		// badgeView is only set once getNotificationsCount has found the alerts item, so counts
		// emitted before then are ignored.
		mViewModel.getUnReadCount().observe(this, response -> {
			if (response != null && response.data != null && badgeView != null) {
				badgeView.setBadgeCount(response.data.getCount()+ "");
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public FusedLocationProviderClient locator() {
		// Null until onCreate has run.
		return mFusedLocationClient;
	}

	@Override
	public void recordLastLocation(Map<String, String> postParam) {
		Utils.recordLastLocation(session, this, this, postParam);
	}
	
	/**
	 * Instance field, so the list is kept across calls to checkPermissions.
	 */
	private ArrayList<String> permissions = new ArrayList<>();
	@Override
	public void checkPermissions(){
		// Reuses the parent's PermissionUtils when one is set and creates one otherwise.
		super.setPermissionUtils(super.getPermissionUtils() == null ? new PermissionUtils(this)
			: super.getPermissionUtils());
		
		if(!session.isLocationPermissionGranted()){
			permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		
		if(!session.isCameraPermissionGranted()){
			permissions.add(android.Manifest.permission.CAMERA);
		}
		
		if(!session.isExternalStoragePermissionGranted()){
			permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		if(!session.isAudioRecordingPermissionGranted()){
			permissions.add(android.Manifest.permission.RECORD_AUDIO);
			permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		String managerMessage = "Kindly allow the app  to ";
		// updated records whether a clause has already been written, so ", and " goes only between
		// clauses. With location and camera missing, the message becomes "Kindly allow the app  to
		// access your location …, and access your camera …" and the list holds
		// ACCESS_FINE_LOCATION and CAMERA.
		boolean updated = false;
		
		if(!session.isLocationPermissionGranted()){
			managerMessage += "access your location so that we can geo-tag your data";
			updated = true;
		}
		
		if(!session.isCameraPermissionGranted()){
			if(updated) managerMessage += ", and ";
			else updated = true;
			
			managerMessage += "access your camera so that we can take pictures of important work events";
		}
		
		if(!session.isExternalStoragePermissionGranted()){
			if(updated) managerMessage += ", and ";
			else updated = true;
			
			managerMessage += "access your storage so that we can store images and settings";
		}

		if(!session.isAudioRecordingPermissionGranted()){
			if(updated) managerMessage += ", and ";
			else updated = true;

			managerMessage += "access your microphone so that we can record audio annotations";
		}
		
		// A request is made only when at least one permission is missing. It uses request code 1.
		if(updated) getPermissionUtils().check_permission(permissions, managerMessage, 1);
	}

	/**
	 * Shows a confirmation dialog. Cancel does nothing. Yes clears the session user, sets the user
	 * type and avatar to "data", signs out of Firebase and restarts at SplashActivity.
	 */
	protected void initiateLogout(Activity activity){
		AlertDialog.Builder logout = new AlertDialog.Builder(activity);
		logout.setTitle(getString(R.string.logout))
		.setMessage(getString(R.string.are_you_sure_you_want_to_logout_))
		.setCancelable(true)
		.setNegativeButton(R.string.cancel, (dialog, id) -> {
		}).setPositiveButton(R.string.yes_1, (dialog, which) -> {
			final ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getString(R.string.logging_out___));
			progressDialog.show();

			session.unsetUser();
			session.setUserType("data");
			session.setOwnerAvatar("data");

			// [START SIGN OUT]
			FirebaseAuth.getInstance().signOut();
			// [END SIGN OUT]

			progressDialog.hide();
			Intent intent = Utils.Intent(activity, SplashActivity.class);
			// NEW_TASK together with CLEAR_TASK removes the task's existing activities, so back
			// cannot return to signed-in screens. NO_HISTORY keeps the splash screen out of the
			// history.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Utils.startActivity(this, intent);

			activity.overridePendingTransition(R.anim.fadein_activity_animation, R.anim.fadeout_activity_animation);
			// The transition is applied to the passed activity, but finish acts on this one.
			finish(); 
		});
		AlertDialog logoutAlert = logout.create();
		logoutAlert.show();
	}

	/**
	 * Adds an OnClickListener to the update-user-details layout
	 * @param activity the activity given
	 */
	protected void setFloatingOnClickActions(Activity activity){
		// updateDetailsLayout must be assigned by the subclass before this is called. A click
		// opens the current user's profile, passing the user id and full name.
		updateDetailsLayout.setOnClickListener(new IbuildClickListener(this, updateDetailsLayout){
			@Override
			public void Click(View arg0){
				Intent currentUserProfileActivity2 = Utils.Intent(activity,
				CurrentUserProfileActivity2.class);
				Utils.putIntentExtra(currentUserProfileActivity2, ExtrasTag.user_id, Long.valueOf(session.getUserId().val()));
				Utils.putIntentExtra(currentUserProfileActivity2, ExtrasTag.user_name, session.getFullname());
				Utils.startActivity(IbuildLocatingAppCompatActivity.this, currentUserProfileActivity2);
				activity.overridePendingTransition(R.anim.fadein_activity_animation, R.anim.fadeout_activity_animation);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the chat badge on each resume, which only takes effect once a menu has been
		// captured.
		loadChatCount();
	}

	protected void clearBackStack(){
		FragmentManager fm = getSupportFragmentManager();
		// popBackStack is asynchronous, so the count does not drop during the loop and one pop is
		// queued per entry.
		for(int i = 0; i < fm.getBackStackEntryCount(); i++){
			fm.popBackStack();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_dashboard, menu);
		MenuItem messageMenuItem = menu.findItem(R.id.messages);
		MenuItem notificationsMenuItem = menu.findItem(R.id.notifications);
		try {

			// Gives both items their badge icons. A failure is passed to ExceptionHandler and the
			// menu is still shown, because true is returned.
			MenuItemBadge.update(this, notificationsMenuItem, new MenuItemBadge.Builder()
					.iconDrawable(ContextCompat.getDrawable(this, R.drawable.ic_alerts)));
			MenuItemBadge.update(this, messageMenuItem, new MenuItemBadge.Builder()
					.iconDrawable(ContextCompat.getDrawable(this, R.drawable.ic_chats)));
		} catch (Exception e) {
			ExceptionHandler.muffleOrHandleAndContinue(e, this, menu, messageMenuItem, notificationsMenuItem);
		}
		return true;
	}

	@Override
	public boolean OptionsItemSelected(MenuItem item) {
		// Notifications opens for a result so that its return can refresh the count; messages
		// opens chats. Every item is still passed to the parent.
		switch(item.getItemId()) {
			case R.id.notifications:
				Utils.startActivityForResult(this, Utils.Intent(this, Notifications.class), NOTIFICATIONS_READ);
				break;
			case R.id.messages:
				Utils.startActivity(this, Utils.Intent(this, ChatsActivity.class));
				break;
			default:
				break;
		}
		return super.OptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from the notifications screen refreshes the count.
		if (requestCode == NOTIFICATIONS_READ && resultCode == Activity.RESULT_OK) {
			// refresh notifications count
			loadNotifications();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mNavigator != null) {
			mNavigator.onSaveInstanceState(savedInstanceState);
		}
	}
	
}
