/*
 * Customer support screen offering call, email and SMS contact buttons, each starting an external
 * app through an intent. The SMS button and the extra-info layout start hidden. The back icon
 * finishes the activity. Every label and button uses the app's configured font.
 */
package global.ibuild.modules.main_files.general;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.AppCrashTracker;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class CustomerSupportActivity extends IbuildAppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppCrashTracker.init(this, SplashActivity.class);
    setContentView(R.layout.activity_customer_support);
    // The window pans rather than resizes when the soft keyboard appears, so the layout keeps its
    // size.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setCancelable(false);
    final iBUILDTextView tex2 = (iBUILDTextView) findViewById(R.id.slogantwo);
    final iBUILDTextView tex3 = (iBUILDTextView) findViewById(R.id.sloganthree);
    final iBUILDTextView tex4 = (iBUILDTextView) findViewById(R.id.sloganexta);
    final iBUILDTextView texor = (iBUILDTextView) findViewById(R.id.orr);
    final iBUILDButton btncall = (iBUILDButton) findViewById(R.id.callus);
    final iBUILDButton btnemail = (iBUILDButton) findViewById(R.id.email_us);
    final iBUILDButton btnmessage = (iBUILDButton) findViewById(R.id.message_us);
    final ImageView back = (ImageView) findViewById(R.id.back_icon);
    final LinearLayout infoLayout = (LinearLayout) findViewById(R.id.layout_extra_info);
    infoLayout.setVisibility(View.GONE);
    final Typeface mainFont = AppConfig.getAppFont(this);
    tex2.setTypeface(mainFont);
    tex3.setTypeface(mainFont);
    tex4.setTypeface(mainFont);
    btncall.setTypeface(mainFont);
    btnmessage.setTypeface(mainFont);
    btnemail.setTypeface(mainFont);
    texor.setTypeface(mainFont);
    back.setOnClickListener(new IbuildClickListener(this, back) {
      @Override
      public void Click(View v) {
        CustomerSupportActivity.this.finish();
      }
    });
    // The button is hidden but still gets its listener, so making it visible again is enough to
    // enable SMS.
    btnmessage.setVisibility(View.GONE);
    btnmessage.setOnClickListener(new IbuildClickListener(this, btnmessage) {
      @Override
      public void Click(View v) {
        // An sms: URI with ACTION_VIEW opens a messaging app addressed to that number.
        final Intent intent = Utils.Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:+15550100000"));
        Utils.startActivity(CustomerSupportActivity.this, intent);
      }
    });
    btncall.setOnClickListener(new IbuildClickListener(this, btncall) {
      @Override
      public void Click(View v) {
        // ACTION_DIAL only fills in the dialer and does not place the call, so no call permission
        // is needed.
        final Intent callIntent = Utils.Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+15550100000", null));
        Utils.startActivity(CustomerSupportActivity.this, callIntent);
      }
    });
    tex2.setText(R.string.hello_there_);
    btnemail.setOnClickListener(new IbuildClickListener(this, btnemail) {
      @Override
      public void Click(View v) {
        Intent sendTo = Utils.Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choice to email-capable apps, and EXTRA_EMAIL must be
        // a String array of recipients.
        sendTo.setType("message/rfc822");
        sendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        // Wrapping the intent in a chooser makes the app picker appear every time, even when a
        // default email app is set.
        Utils.startActivity(CustomerSupportActivity.this, Intent.createChooser(sendTo, "Send email using..."));
      }
    });
  }

  /**
   * These overrides only delegate to the superclass, so back keeps its default behaviour of
   * finishing this activity.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
}
