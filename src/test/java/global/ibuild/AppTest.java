package global.ibuild;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import global.ibuild.libraries.Currency;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.main_files.v2.fragments.HomeFragment;
import global.ibuild.modules.fundimjanja.Utils.LoginUtils;
import global.ibuild.modules.main_files.custom_views.FilterRangeSeekbar;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import stubserver.BackendServer;

/**
 * Base of the tests that run the app: each test gets a fresh backend replacement on a free loopback
 * port, and the app's environment URL points at it, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        allowPatch();
    }

    private static int phones = 0;
    protected BackendServer server;
    /** The logged-in user's session token and phone number (logIn). */
    protected String token, phone;

    /**
     * Host fix: Android's HttpURLConnection sends PATCH (Volley's HurlStack sets it for the app's
     * PATCH requests); the JVM's refuses it ("Invalid HTTP method"). Its list of allowed methods
     * gets PATCH in place of TRACE, which the app never sends.
     */
    public static void allowPatch() {
        try {
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            java.net.HttpURLConnection.getFollowRedirects(); // initialises the class
            Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            String[] allowed = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
            List<String> names = Arrays.asList(allowed);
            if (!names.contains("PATCH")) allowed[names.indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void startBackend() {
        // The system creates the manifest's providers before the app runs; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        server = BackendServer.start(0);
        SessionManager.session().setEnvironmentUrl(server.baseUrl());
        SessionManager.session().setFunctionsUrl(server.functionsUrl());
    }

    @After
    public void stopBackend() throws ReflectiveOperationException {
        // This application's requests still on their way would be answered into the next test.
        if (AppController.getInstance() != null) {
            AppController.getInstance().getRequestQueue().cancelAll(request -> true);
            AppController.getInstance().getRequestQueue().stop();
        }
        server.stop();
        // AppController.onCreate sets Picasso's singleton once per process; each test starts a new application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Db keeps the first application's database for the process; each test starts a new application.
        Field db = Db.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
        HomeFragment.Companion.getUnlockedFeatures().clear(); // features unlocked in this process
        // Models are interned per process by id; the next test's server hands out the same ids for other records.
        global.ibuild.libraries.AbstractInternableModel.flush();
        // The Realtime Database stand-in is a server too: each test starts with an empty one.
        Field root = FirebaseDatabase.class.getDeclaredField("root"), listeners = FirebaseDatabase.class.getDeclaredField("registrations");
        root.setAccessible(true);
        listeners.setAccessible(true);
        root.set(FirebaseDatabase.getInstance(), null);
        ((List<?>) listeners.get(FirebaseDatabase.getInstance())).clear();
    }

    /** A request to the backend replacement with that session token (or none); the answer's JSON. */
    protected JSONObject call(String method, String path, Object body, String auth) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
                .header("Content-Type", "application/json; charset=utf-8")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        if (auth != null) b.header("Authorization", "Bearer " + auth);
        return new JSONObject(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * A new Kenyan user of that role (with a business for the business roles) signed up and logged
     * in on the server, the session filled from the log-in answer as PINFragment.processLoginData
     * does; the user's id.
     */
    protected long logIn(UserRoleModel role, String name) throws Exception {
        phone = "+2547" + String.format("%08d", ++phones);
        call("POST", "signup", Utils.jo("first_name", name, "last_name", "Test", "phone_no", phone,
                "email_address", name.toLowerCase() + phones + "@example.com", "password", "1234",
                "role_id", role.getId().val(), "country_id", ClientCountry.KENYA.ibuildCountryId()), null);
        JSONObject data = call("POST", "login", Utils.jo("username", phone, "password", "1234"), null).getJSONObject("data");
        if (role != AppConfig.customer && role != AppConfig.worker && role != AppConfig.supplier) {
            call("POST", "businesses", Utils.jo("name", name + " Builders", "phone_no", phone, "country_id", ClientCountry.KENYA.ibuildCountryId(),
                    "roles", new JSONArray().put(String.valueOf(role.getId().val()))), data.getString("token"));
            data = call("POST", "login", Utils.jo("username", phone, "password", "1234"), null).getJSONObject("data");
        }
        return fillSession(data, role, "1234");
    }

    /**
     * The session filled from this log-in answer of the user with phone (and that password) as
     * PINFragment.processLoginData does, for that role; the user's id.
     */
    protected long fillSession(JSONObject data, UserRoleModel role, String password) throws Exception {
        token = data.getString("token");
        JSONObject user = data.getJSONObject("user"), r = user.getJSONArray("roles").getJSONObject(0);
        SessionManager session = SessionManager.session();
        session.setSessionAuthorizationToken(token);
        session.setUser(UserModel.fromJson(user, true));
        session.setUsername(phone);
        session.setPassword(password);
        session.setEmail(user.optString("email_address"));
        session.setUserCountry(ClientCountry.get(user.getString("country_name")));
        session.setCurrentUserCurrency(Currency.find(user.getString("currency_code")));
        session.setUserTypeCurrentlyLoggedIn(role);
        session.setCurrentUserRole(Roles_Model.intern(r.getLong("id"), r.getString("name")));
        session.setPermissionsOfCurrentUser(LoginUtils.getPermissionsForThisRoleFromArray(r.getJSONArray("permissions")));
        session.setBusinessLoggedInId(null);
        session.setRole_ID_OfUserInBusinessCurrentlyLoggedIn(null);
        if (user.getJSONArray("businesses").length() > 0) {
            JSONObject biz = user.getJSONArray("businesses").getJSONObject(0), bizRole = biz.getJSONArray("roles").getJSONObject(0);
            session.setBusinessLoggedInId(Businesses_Model.fromJson(biz).getId());
            session.setRole_ID_OfUserInBusinessCurrentlyLoggedIn(Utils.getRoleID(bizRole, "id"));
            session.setPermissionsOfCurrentUser(LoginUtils.getPermissionsForThisRoleFromArray(bizRole.getJSONArray("permissions")));
        }
        session.setLoggedIn(true);
        return user.getLong("id");
    }

    /** Runs the main looper (where the app's requests are answered) until done holds, at most 10 s. */
    protected static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** The view with this id in a showing dialog, whichever dialog showed last (a progress dialog may come after), or null. */
    protected static View dialogView(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog.findViewById(id);
        return null;
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next intent naming an activity that the app starts, waiting for its answer (others, such as permission requests, passed over), or null. */
    protected static Intent nextStarted(Activity from) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /**
     * On the filter screen that the screen opened (toFilter), sets the range, applies it and hands its result
     * back: the screen resumes and its list loads again, filtered.
     */
    protected static void filterRange(ActivityController<? extends Activity> screen, Intent toFilter, int range, int from, int to) throws ClassNotFoundException {
        screen.pause(); // behind the filter screen
        Activity filter = launch(Class.forName(toFilter.getComponent().getClassName()).asSubclass(Activity.class), toFilter);
        filter.<FilterRangeSeekbar>findViewById(range).setProgress(from, to);
        filter.findViewById(R.id.apply).performClick();
        shadowOf(screen.get()).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        screen.resume();
    }

    /** The next activity that from starts (nextStarted), launched, or null when it starts none. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = nextStarted(from);
        if (next == null) return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, next);
    }
}
