package global.ibuild.modules.fundimjanja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.SignInButton;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.fundimjanja.Activities.LoginProcessActivity;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** Steps of the log-in and sign-up screens shared by the fundimjanja tests: real views, real clicks. */
abstract class LoginSteps extends AppTest {

    static final long CUSTOMER = 39000000000005L, WORKER = 39000000000012L, CONTRACTOR = 39000000000004L;

    /**
     * Firebase phone verification is a stand-in that never sends a code; the app's own debug
     * override (override.json, pre-release feature 1) takes the sign-in straight to the users check.
     */
    @Before
    public void skipPhoneVerification() throws Exception {
        try (OutputStream out = new FileOutputStream(new File(SessionManager.overridePropertiesDir(), "override.json"))) {
            out.write("{\"pre_release_features\": 1}".getBytes(StandardCharsets.UTF_8));
        }
        // AppController read the overrides when the application started: they are read afresh, as by a new process.
        Field overrides = SessionManager.class.getDeclaredField("overrides");
        overrides.setAccessible(true);
        overrides.set(null, null);
    }

    /**
     * LoginProcessActivity's page lists live as long as the process (its companion object) and their pages keep
     * the session they were made with. Under Robolectric the classes outlive each test's application, so each
     * test starts, as a new process does, with those pages made anew: same class, the arguments newInstance gave.
     */
    @Before
    public void freshWizardPages() throws ReflectiveOperationException {
        LoginProcessActivity.Companion c = LoginProcessActivity.Companion;
        for (List<Fragment> pages : List.of(c.getCUSTOMER_PROCESS(), c.getWORKER_PROCESS(), c.getCONTRACTOR_PROCESS(),
                c.getARCHITECT_PROCESS(), c.getSUPPLIER_PROCESS()))
            for (int i = 0; i < pages.size(); i++) {
                Fragment page = pages.get(i).getClass().getDeclaredConstructor().newInstance();
                if (pages.get(i).getArguments() != null) {
                    Bundle args = new Bundle(pages.get(i).getArguments());
                    args.keySet().retainAll(Set.of("slug", "type", "isSignUp"));
                    page.setArguments(args);
                }
                pages.set(i, page);
            }
    }

    /** An account registered earlier (the sign-up request of another device). Returns its id. */
    long registered(String phone, String pin, long role, String first, String email) throws Exception {
        JSONObject body = new JSONObject().put("phone_no", phone).put("password", pin).put("first_name", first)
                .put("last_name", "Otieno").put("email_address", email).put("role_id", role)
                .put("country_id", 89000000000113L);
        return call("POST", "signup", body, null).getLong("data");
    }

    /** The start: SplashActivity of a logged-out user opens LoginActivity. */
    static LoginActivity openLogin() throws ClassNotFoundException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (LoginActivity) follow(splash);
    }

    /** Picks Kenya in the country picker, types the number and taps sign-in; returns the next screen. */
    static Activity signIn(LoginActivity login, String localNumber) throws ClassNotFoundException {
        Intent next = signIn(login, localNumber, R.id.sign_in);
        return next == null ? null : launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The same with any sign-in button (Google, Facebook); returns the screen it opens, if any. */
    static Intent signIn(LoginActivity login, String localNumber, int button) {
        waitFor(() -> login.getSignInFragment() != null && login.getSignInFragment().getView() != null);
        View form = login.getSignInFragment().requireView();
        form.findViewById(R.id.country_button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), EditText.class).setText("Kenya");
        ListView countries = find(picker.getWindow().getDecorView(), ListView.class);
        countries.performItemClick(null, 0, 0);
        TextView phone = form.findViewById(R.id.phone);
        phone.setText(localNumber);
        View tap = form.findViewById(button);
        (tap instanceof SignInButton ? ((ViewGroup) tap).getChildAt(0) : tap).performClick(); // Google's button takes taps on its inner view
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = opened(login)) != null || toast() != null || phone.getError() != null);
        return next[0];
    }

    /** The screen (an intent naming an activity) the activity has opened, if any; permission requests are passed over. */
    static Intent opened(Activity from) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            if (next.getComponent() != null) return next;
        return null;
    }

    /** Waits for the activity to open a screen and returns its class name. */
    static String nextScreen(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = opened(from)) != null);
        return next[0] == null ? null : next[0].getComponent().getClassName();
    }

    static Fragment page(LoginProcessActivity process) {
        return process.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits for the wizard to show a page of that type and returns its view. */
    static View pageOf(LoginProcessActivity process, Class<? extends Fragment> type) {
        waitFor(() -> type.isInstance(page(process)) && page(process).getView() != null);
        if (!type.isInstance(page(process))) throw new AssertionError("Expected " + type.getSimpleName() + ", shows " + page(process));
        return page(process).requireView();
    }

    static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    /** Taps the row of a selection grid whose title is text. */
    static void choose(View page, String text) {
        RecyclerView grid = page.findViewById(R.id.recycler);
        waitFor(() -> grid.getAdapter() != null && find(grid, text) != null);
        View row = find(grid, text);
        while (row.getParent() != grid) row = (View) row.getParent();
        row.performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    Map<String, Object> user(String phone) {
        for (Map<String, Object> u : server.records("users"))
            if (phone.equals(u.get("phone_no"))) return u;
        return null;
    }
}
