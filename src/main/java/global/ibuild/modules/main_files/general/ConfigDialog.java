package global.ibuild.modules.main_files.general;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.URI;
import java.net.URISyntaxException;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * Switches the backend the app talks to: shows the environment URL in use and stores a new one,
 * then restarts at the main screen so every request goes to the new server.
 */
public class ConfigDialog extends IbuildAppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_config_dialog);
    final SessionManager session = SessionManager.session();

    final EditText environmentUrl = findViewById(R.id.environment_url);
    // The session keeps "data" until a URL has been stored; the default is offered then.
    final String current = session.getEnvironmentUrl();
    environmentUrl.setText("data".equals(current) ? SessionManager.defaultBaseUrl() : current);

    final Button save = findViewById(R.id.save);
    save.setOnClickListener(new IbuildClickListener(this, save) {
      @Override
      public void Click(View v) {
        String url = environmentUrl.getText().toString().trim();
        if (!isServerUrl(url)) {
          environmentUrl.setError(getString(R.string.invalid_environment_url));
          return;
        }
        // AppConfig appends paths straight onto the base, so it must end with a slash.
        if (!url.endsWith("/")) url = url + "/";
        session.setEnvironmentUrl(url);
        Utils.navigateToMainActivity(session, ConfigDialog.this);
        finish();
      }
    });

    final Button cancel = findViewById(R.id.cancel);
    cancel.setOnClickListener(new IbuildClickListener(this, cancel) {
      @Override
      public void Click(View v) {
        finish();
      }
    });
  }

  /**
   * An absolute http or https URL with a host.
   */
  static boolean isServerUrl(String url) {
    try {
      URI uri = new URI(url);
      return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
          && uri.getHost() != null;
    } catch (URISyntaxException e) {
      return false;
    }
  }
}
