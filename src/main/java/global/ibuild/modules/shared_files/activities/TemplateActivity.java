/*
 * Activity skeleton that sets up crash tracking, loads a layout, pans the window for the keyboard
 * and attaches an empty click handler to its submit button.
 */
package global.ibuild.modules.shared_files.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class TemplateActivity extends IbuildAppCompatActivity {
	private iBUILDButton messageUsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash tracking is given SplashActivity as the screen to return to.
		AppCrashTracker.init(this, SplashActivity.class);
		setContentView(R.layout.activity_creating_detailed_boq);

		// Pan mode shifts the window so the focused field stays visible, rather than resizing the
		// layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		SessionManager sessionManager = SessionManager.session();

		messageUsButton = findViewById(R.id.submit_button);
		// IbuildClickListener routes taps to Click, which is empty here, so tapping the button
		// does nothing.
		messageUsButton.setOnClickListener(new IbuildClickListener(this, messageUsButton) {
			@Override
			public void Click(View view) {
			}
		});
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
