/*
 * Runs the phone log-in flow end to end through LoginSteps. Most tests register an account on the
 * backend, open the splash screen, sign in with a Kenyan local number and act on the wizard's PIN
 * page. They then check the screen that opens and the session. Beyond the plain log-in, the tests
 * cover the Google button, refusal of empty input, a user who also owns a business, a
 * forgotten-PIN reset using the code the backend recorded, and the SMS Retriever broadcast filling
 * code boxes.
 */
package global.ibuild.modules.fundimjanja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.fundimjanja.Activities.LoginProcessActivity;
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.PINFragment;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class LoginTest extends LoginSteps {

    /** From the start: number, then PIN; returns the PIN page's activity after the tap. */
    LoginProcessActivity logInWith(String number, String pin) throws Exception {
        // For a registered number, sign-in is expected to open LoginProcessActivity; if another
        // screen opens, the cast fails.
        LoginProcessActivity process = (LoginProcessActivity) signIn(openLogin(), number);
        View page = pageOf(process, PINFragment.class);
        type(page, R.id.pin, pin);
        // Returns right after the tap, so callers wait for the outcome themselves through
        // nextScreen, opened or pageOf.
        page.findViewById(R.id.btn_next).performClick();
        return process;
    }

    @Test
    public void phoneAndPinLogInOpensTheDashboardOfTheUsersRole() throws Exception {
        // The account is stored with the +254 prefix, but the form is given only the local digits
        // after Kenya is picked, and the two are expected to match.
        registered("+254712345678", "4321", WORKER, "Wanjiru", "wanjiru@example.com");
        LoginProcessActivity process = logInWith("712345678", "4321");

        assertEquals(DashboardActivity.class.getName(), nextScreen(process));
        SessionManager session = SessionManager.session();
        assertTrue(session.isLoggedIn());
        assertTrue(session.sessionAuthorizationTokenAvailable());
        // The role registered as WORKER is expected back as AppConfig.worker.
        assertEquals(AppConfig.worker, session.getUserTypeCurrentlyLoggedIn());
    }

    @Test
    public void emailSignInHandsTheUserToGoogleSignIn() throws Exception {
        // Google gives the e-mail address the users check looks up; the Firebase sign-in after it is a stand-in
        Intent google = signIn(openLogin(), "712345678", R.id.google);
        // signIn returns the intent without launching it, so only the component that the Google
        // button targets is checked.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.getComponent().getClassName());
    }

    @Test
    public void anEmptyPinAndAMissingNumberAreRefused() throws Exception {
        registered("+254712345678", "4321", CUSTOMER, "Wanjiru", "wanjiru@example.com");
        LoginProcessActivity process = logInWith("712345678", "");
        View page = pageOf(process, PINFragment.class);
        // The empty PIN is refused with the required error on the PIN field. No screen opens and
        // the session stays logged out.
        assertEquals(process.getString(R.string.required_), String.valueOf(((TextView) page.findViewById(R.id.pin)).getError()));
        assertNull(opened(process));
        assertTrue(!SessionManager.session().isLoggedIn());

        LoginActivity login = openLogin();
        // With no number, signIn's wait ends on the phone field's error, so it returns null.
        assertNull(signIn(login, ""));
        assertNotNull(((TextView) login.getSignInFragment().requireView().findViewById(R.id.phone)).getError());
    }

    @Test
    public void aUserWithTwoAccountsIsSentToChooseOne() throws Exception {
        long id = registered("+254712345678", "4321", CUSTOMER, "Wanjiru", "wanjiru@example.com");
        // The token from a direct log-in lets the test create a business whose roles include
        // CONTRACTOR, giving the number a second account.
        String token = call("POST", "login", "{\"username\":\"+254712345678\",\"password\":\"4321\"}", null)
                .getJSONObject("data").getString("token");
        call("POST", "businesses", new JSONObject().put("name", "Wanjiru Builders")
                .put("roles", new JSONArray().put(String.valueOf(CONTRACTOR))).toString(), token);
        LoginProcessActivity process = logInWith("712345678", "4321");
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = opened(process)) != null);
        assertEquals(SharedMainActivity.class.getName(), next[0].getComponent().getClassName());
        // The "name" extra tells SharedMainActivity which screen to show, here the account
        // switcher.
        assertEquals(ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME, next[0].getExtras().get("name"));
    }

    @Test
    public void forgottenPinIsResetWithTheTextedCodeAndTheNewPinLogsIn() throws Exception {
        registered("+254712345678", "4321", CUSTOMER, "Wanjiru", "wanjiru@example.com");
        LoginProcessActivity process = (LoginProcessActivity) signIn(openLogin(), "712345678");
        View page = pageOf(process, PINFragment.class);
        page.findViewById(R.id.forgot_password).performClick();
        waitFor(() -> page.findViewById(R.id.resetView).getVisibility() == View.VISIBLE);

        // The reset request is read back from the backend's passwordreset records rather than from
        // a text message.
        String code = (String) server.records("passwordreset").get(0).get("reset_code"); // the code texted to the user
        type(page, R.id.pinView, code);
        page.findViewById(R.id.btn_next).performClick();
        // The first tap checks the code and shows the new-PIN field straight away, since this
        // assertion does not wait.
        assertEquals(View.VISIBLE, page.findViewById(R.id.new_password_layout).getVisibility());
        type(page, R.id.new_password, "8642");
        page.findViewById(R.id.btn_next).performClick();

        assertEquals(DashboardActivity.class.getName(), nextScreen(process));
        // The reset record is expected to be marked used once the new PIN has logged in.
        assertEquals(true, server.records("passwordreset").get(0).get("used"));
    }

    @Test
    public void theSmsRetrieverReceiverPassesTheTextedCodeToTheLoginScreen() throws Exception {
        registered("+254712345678", "4321", CUSTOMER, "Wanjiru", "wanjiru@example.com");
        LoginProcessActivity process = (LoginProcessActivity) signIn(openLogin(), "712345678");
        View page = pageOf(process, PINFragment.class);
        page.findViewById(R.id.forgot_password).performClick();
        waitFor(() -> page.findViewById(R.id.resetView).getVisibility() == View.VISIBLE);
        String code = (String) server.records("passwordreset").get(0).get("reset_code");

        // The body has the shape of an SMS Retriever text with the code inside it, so the receiver
        // has to take the code out of the message.
        textArrives("<#> Your reset code is " + code + "\nFA+9qCX9VSu");
        // The broadcast is delivered after a delay, so the test waits before comparing the code
        // box.
        waitFor(() -> code.contentEquals(((TextView) page.findViewById(R.id.pinView)).getText()));
        assertEquals(code, ((TextView) page.findViewById(R.id.pinView)).getText().toString());
    }

    @Test
    public void theSmsRetrieverReceiverFillsTheCodeBoxOfTheSignInScreen() throws Exception {
        LoginActivity login = openLogin();
        textArrives("<#> Your verification code is 482913\nFA+9qCX9VSu");
        // Here the code box is on the sign-in screen itself, not on a wizard page.
        waitFor(() -> "482913".contentEquals(((TextView) login.findViewById(R.id.pinView)).getText()));
        assertEquals("482913", ((TextView) login.findViewById(R.id.pinView)).getText().toString());
    }

    /** The SMS Retriever's broadcast of a text with that message. */
    private static void textArrives(String message) {
        // A SUCCESS status and the message extra are what an SMS_RETRIEVED_ACTION broadcast
        // carries.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
    }
}
