/*
 * Builds an account-switch screen from the entries in account-switcher.json, with one button per
 * entry and at most ten buttons. Tapping a button starts a background login with that entry's
 * phone, password, role and optional business. Back returns to the main activity flagged as the
 * switch-accounts screen when a session is logged in, and to the login screen otherwise.
 */
package global.ibuild.modules.main_files.general;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcocuntSwitcherDialog extends IbuildAppCompatActivity {

  private static final String TAG = "AcocuntSwitcherDialog";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_switcher);
    final SessionManager sessionManager = SessionManager.session();
    final iBUILDButton[] sw = new iBUILDButton[]{
        (iBUILDButton) findViewById(R.id.switch_to_0),
        (iBUILDButton) findViewById(R.id.switch_to_1),
        (iBUILDButton) findViewById(R.id.switch_to_2),
        (iBUILDButton) findViewById(R.id.switch_to_3),
        (iBUILDButton) findViewById(R.id.switch_to_4),
        (iBUILDButton) findViewById(R.id.switch_to_5),
        (iBUILDButton) findViewById(R.id.switch_to_6),
        (iBUILDButton) findViewById(R.id.switch_to_7),
        (iBUILDButton) findViewById(R.id.switch_to_8),
        (iBUILDButton) findViewById(R.id.switch_to_9)
    };
    final Typeface mainFont = AppConfig.getAppFont(this);
    // All ten slots are blanked and hidden first, so any slot without a usable entry stays out of
    // view.
    for (int ix = 0; ix < sw.length; ix++) {
      final iBUILDButton button1 = sw[ix];
      button1.setText("");
      button1.setVisibility(View.GONE);
      button1.setTypeface(mainFont);
      button1.setBackgroundColor(getResources().getColor(R.color.colorAccent));
    }
    final JSONArray autoAccounts = SessionManager.readPropertiesFile("account-switcher.json");
    // Entries beyond the tenth button are ignored, and an empty array leaves every button hidden.
    for (int ix = 0; ix < Math.min(autoAccounts.length(), sw.length); ix++) {
      final iBUILDButton button = sw[ix];
      final JSONObject autoAccount = Utils.jaGet(autoAccounts, ix, JSONObject.class);
      final String fullname = Utils.joGet(autoAccount, "fullname", String.class);
      final String phone = Utils.joGet(autoAccount, "phone_number", String.class);
      final String password = Utils.joGet(autoAccount, "password", String.class);
      final String role = Utils.joGet(autoAccount, "role_name", String.class);
      final Long businessId = Utils.joGet(autoAccount, "business_id", Long.class);
      final String businessName = Utils.joGet(autoAccount, "business_name", String.class);
      // The business id is wrapped only when business_id is present, so logins for accounts
      // without a business pass null.
      final ID.Business business_Id = businessId != null ? ID.Business.wrap(businessId) : null;
      // For an entry with name A, phone 1, role admin and business_name B, the text reads "A / 1 /
      // admin / B". A missing fullname is printed as "null" by string concatenation.
      String buttonText = fullname + " / " + phone
          + (role != null ? " / " + role : "")
          + (businessName != null ? " / " + businessName : business_Id != null ? " / Business: " + business_Id : "");
      // Entries lacking phone, password or role get no button and no listener.
      if (phone != null && password != null && role != null) {
        button.setVisibility(View.VISIBLE);
        button.setText(buttonText);
        // The role is resolved once, when the button is built, and not at the moment of the click.
        final UserRoleModel userRoleModel = UserRoleModel.find(role);
        button.setOnClickListener(new IbuildClickListener(this) {
          @Override
          public void Click(View v) {
            Utils.LogI(TAG, "Switching account to :" + fullname);
            // The colour change marks which account was chosen while the background login runs.
            button.setBackgroundColor(AcocuntSwitcherDialog.this.getResources().getColor(R.color.colorAccentBlue));
            Utils.performBackgroundLogin(AcocuntSwitcherDialog.this, sessionManager, IbuildAppCompatActivity.context, phone, password, userRoleModel, business_Id);
          }
        });
      }
    }
  }

  @Override
  public void onBackPressed() {
    if (SessionManager.session().isLoggedIn()) {
      // The activity name is passed as an extra so that SharedMainActivity can tell it was reached
      // from this screen.
      final Intent intent = Utils.Intent(ExceptionHandler.coerceToActivity(context), SharedMainActivity.class);
      Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
      Utils.startActivity(this, intent);
    } else {
      Utils.startActivity(this, Utils.Intent(ExceptionHandler.coerceToActivity(context), LoginActivity.class));
    }
  }
}
