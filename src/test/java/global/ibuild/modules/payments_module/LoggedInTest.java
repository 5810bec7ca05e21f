package global.ibuild.modules.payments_module;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import global.ibuild.AppTest;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import kotlin.Unit;

/**
 * Tests of a signed-up user: the account (and its business) is registered with the backend
 * replacement, and the app logs in as it the way an account switch does
 * (Utils.performBackgroundLogin: credentials into the session, then the app's own re-login).
 */
public abstract class LoggedInTest extends AppTest {
    protected static final long KENYA = 89000000000113L;
    protected static final String PIN = "4321";

    @org.junit.Before
    public void appLog() {
        if (System.getenv("APPLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** A role's id as the backend numbers them (Store.ROLE_NAMES order). */
    protected static long role(int n) {
        return 39000000000000L + n;
    }

    /** Signs a user up in Kenya with that role and logs the app in; returns the user id. */
    protected long logIn(String phone, UserRoleModel type, int roleNumber) throws Exception {
        return logIn(phone, type, roleNumber, ClientCountry.KENYA);
    }

    protected long logIn(String phone, UserRoleModel type, int roleNumber, ClientCountry country) throws Exception {
        JSONObject signup = new JSONObject().put("phone_no", phone).put("password", PIN).put("first_name", "Wanjiku")
                .put("last_name", "Kamau").put("email_address", phone + "@example.com").put("role_id", role(roleNumber))
                .put("country_id", country.ibuildCountryId()).put("dob", "1990-01-01").put("national_id_no", "12345678");
        long id = call("POST", "signup", signup).getLong("data");
        token = call("POST", "login", new JSONObject().put("username", phone).put("password", PIN))
                .getJSONObject("data").getString("token");
        SessionManager session = SessionManager.session();
        session.setUsername(phone);
        session.setPassword(PIN);
        session.setUserTypeCurrentlyLoggedIn(type);
        session.setUserCountry(country);
        session.setCurrentUserCurrency(Currency.find(country == ClientCountry.KENYA ? "KES" : "INR"));
        session.setLoggedIn(true);
        reLogIn();
        return id;
    }

    /** The app's re-login with the session's credentials (AppConfig.checkBasicUseDetailsFromServer). */
    protected static void reLogIn() {
        AtomicBoolean done = new AtomicBoolean();
        AppConfig.checkBasicUseDetailsFromServer(SessionManager.session(), null, RuntimeEnvironment.getApplication(), () -> {
            done.set(true);
            return Unit.INSTANCE;
        });
        assertTrue("logged in", waitFor(done::get));
    }

    /** Registers a business owned by the logged-in user and makes it the session's business. */
    protected long business(String name, int roleNumber) throws Exception {
        long id = call("POST", "businesses", new JSONObject().put("name", name)
                .put("country_id", SessionManager.session().getUserCountry().ibuildCountryId())
                .put("roles", new org.json.JSONArray().put(String.valueOf(role(roleNumber))))).getLong("data");
        SessionManager.session().setBusinessLoggedInId(ID.Business.wrap(id));
        reLogIn();
        return id;
    }

    /** A request to the backend replacement as the logged-in user (or anonymous before log-in). */
    protected JSONObject call(String method, String path, Object body) throws Exception {
        return call(method, path, body, token);
    }

    /** A paid deposit into the wallet, as M-Pesa confirms one (the test's own markPaid). */
    protected void paidDeposit(long walletId, long userId, int amount) throws Exception {
        JSONObject p = call("POST", "payments/mpesadaraja/deposit", new JSONObject().put("amount", amount)
                .put("currency", "KES").put("user_id", userId).put("type", "deposit").put("gateway", "mpesa")
                .put("wallet_id", walletId)).getJSONObject("data");
        assertTrue(stubserver.BackendServer.markPaid(p.getString("reference")));
    }

    /** The main wallet of a user (ownerKey "user_id") or a business ("merchant_id"). */
    protected long walletOf(String ownerKey, long owner) {
        return (Long) server.records("wallet").stream().filter(w -> Long.valueOf(owner).equals(w.get(ownerKey))).findFirst().get().get("id");
    }

    /** A job of the business with these workers accepted on it. */
    protected long job(long business, long... workers) throws Exception {
        JSONObject created = call("POST", "jobs", new JSONObject().put("title", "Masonry").put("business_id", business));
        long job = created.optJSONObject("data") != null ? created.getJSONObject("data").getLong("id") : created.getLong("data");
        for (long w : workers) call("POST", "jobapplications", new JSONObject().put("job_id", job).put("user_id", w).put("status", "accepted"));
        return job;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return (T) find(activity.getSupportFragmentManager(), type);
    }

    protected static Fragment find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return f;
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    protected static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h.itemView;
    }

    /** Types into one of the app's text inputs and pauses as a user does (its onData fires 600 ms after the last key). */
    protected static void type(global.ibuild.modules.main_files.custom_views.TextInput input, String text) {
        input.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
    }

    /** The next activity that from started of that class (others, such as permission requests, skipped), or null. */
    protected static android.content.Intent started(android.app.Activity from, Class<?> type) {
        for (android.content.Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
