/*
 * Shows the installed version name, read from the package manager, under the about layout, and
 * closes when the back icon is tapped.
 */
package global.ibuild.modules.main_files.general;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;

/**
 * About screen: what the app is, and which version of it is installed.
 */
public class AboutUsActivity extends IbuildAppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_us);

    final TextView version = findViewById(R.id.version);
    String versionName;
    try {
      // Flags 0 asks for basic package information only, which already includes versionName.
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup is treated the same as a package without a version name.
      versionName = null;
    }
    // A package without a version name shows the label alone.
    version.setText(getString(R.string.version_args, versionName == null ? "" : versionName));

    final ImageView back = findViewById(R.id.back_icon);
    back.setOnClickListener(new IbuildClickListener(this, back) {
      @Override
      public void Click(View v) {
        // Closes just this screen and returns to whatever started it.
        AboutUsActivity.this.finish();
      }
    });
  }
}
