/*
 * Activity that opens when a push notification is tapped. `onCreate` first sends a click report to
 * the server, then forwards to the splash screen with the payload's tab name. If the payload has
 * no `intent` extra, it closes instead. The report is a fire-and-forget Volley POST whose response
 * does not affect navigation.
 */
package global.ibuild.modules.support_modules.push_notifications;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class notificationRedirect extends IbuildAppCompatActivity {
    private static final String TAG = "notificationRedirect";
    /**
     * Set in `onCreate` before the report is built; the request's header method reads it again
     * when Volley sends the request.
     */
    private SessionManager session;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initializing);

        session =SessionManager.session();


        // Extras are dereferenced below without a null check, so the launching intent must carry a
        // bundle.
        Bundle incomingData = getIntent().getExtras();


        // The report is queued before navigation, so a click is logged even when the activity
        // finishes straight away.
        registerReport(incomingData);


        openAppropriateActivity(incomingData);
    }

    private void openAppropriateActivity(Bundle bundle) {


        Utils.LogI(TAG, "NOTIFICATION BEING REDIRECTED: ", bundle);

        // Only this branch finishes the activity; the forwarding branch leaves it open.
        if (bundle.getString("intent") == null) {
            finish();
        } else {
            String tabName = bundle.getString("tabName");
            Intent dest = Utils.Intent(this, SplashActivity.class);
            Utils.putIntentExtra(dest, ExtrasTag.tabName, tabName);
            Utils.startActivity(this, dest);
        }
    }

    private void registerReport(Bundle incomingData) {
        String from = incomingData.getString("from");
        String incomingIntent = incomingData.getString("intent");

        AddDataToReportONCLICK(from, incomingIntent);

    }

    /**
     * `JSONObject.put` removes a key when given null, so a missing sender or intent is simply left
     * out of the report.
     */
    private void AddDataToReportONCLICK(String sender, String incomingIntent) {



            JSONObject declaration = new JSONObject();

            try {
                declaration.put("event", "click");
                declaration.put("userId", session.getUserId());
                declaration.put("username", session.getUsername());
                declaration.put("firstName", session.getFirstName());
                declaration.put("time", Utils.toMySqlDateString(new Date()));

                declaration.put("sender", sender);
                declaration.put("intent", incomingIntent);


            } catch (Exception e) {
                // A failed put is swallowed and the partly filled object is still sent.
                Utils.ignoreException(e);
            }

            sendNotificationReport(declaration.toString());


    }


    private void sendNotificationReport(final String crushRepdort) {

        try {

            // The report travels as a string and is parsed back into JSON for the request body.
            JSONObject crushData = new JSONObject(crushRepdort);

            Utils.LogI(TAG, "Sending access log to the server: ");
            String URL = AppConfig.SERVER() + "/module/logs/action/lognotifications";


            JsonObjectRequest postReportReq = new IbuildJsonObjectRequest(Request.Method.POST, URL
                    , crushData, response -> {
                String jsonResponse = response.toString();

                Utils.LogI(TAG, "Life existing Response: ", response);


                try {
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    int response_code = Utils.getErrorCode(jsonObject);

                    // Both error-code branches do nothing, so the server's reply has no effect on
                    // the app.
                    if (response_code != 0) {

                        Utils.doNothing();


                    } else {

                        Utils.doNothing();

                    }
                } catch (Exception e) {
                    Utils.ignoreException(e);
                }

            }, error -> Utils.LogD(TAG, "Error: " + error.getMessage())) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> header = new HashMap<>();
                    // Static app credentials plus the session's username and password go as
                    // headers on every report.
                    header.put("token", AppConfig.TOKEN);
                    header.put("appname", AppConfig.APPNAME);
                    header.put("version", AppConfig.VERSION);
                    header.put("username", session.getUsername());
                    header.put("password", session.getPassword());
                    header.put("Content-Type", "application/json; charset=utf-8");
                    return header;
                }

            };

            // Keeps Volley's default retry count and backoff multiplier, but the initial timeout
            // is 0 milliseconds.
            int socketTimeout = 0;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            postReportReq.setRetryPolicy(policy);

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(postReportReq, "re_login_social");

        } catch (Exception ignored) {
            Utils.ignoreException(ignored);
        }

    }

}
