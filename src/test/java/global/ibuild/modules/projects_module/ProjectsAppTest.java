package global.ibuild.modules.projects_module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * The projects part's tests: users signed up and logged in through the backend replacement's
 * own sign-up and log-in, the session filled from the log-in answer as PINFragment does, and
 * records stored through its REST API.
 */
public abstract class ProjectsAppTest extends AppTest {

    private final java.util.Map<Long, Object[]> users = new java.util.HashMap<>();

    /** Stores a record as the logged-in user; its id. */
    protected long create(String collection, Object... kv) throws Exception {
        return call("POST", collection, Utils.jo(kv), token).getLong("data");
    }

    /** A project as the creation forms leave it (a place on the map, a type, a description). */
    protected long project(String name, long owner, String status) throws Exception {
        return create("projects", "name", name, "user_id", owner, "status", status, "type", "new", "location", "Nakuru",
                "lat", -0.3, "longt", 36.07, "description", name + " described", "budget", 2000000);
    }

    /** A new user of that role (AppTest.logIn), kept for logInAgain. */
    protected long login(UserRoleModel role, String name) throws Exception {
        long id = logIn(role, name);
        users.put(id, new Object[]{phone, role});
        if (role == AppConfig.customer) SessionManager.session().setBusinessLoggedInId(null);
        return id;
    }

    /** Logs that user (made by login) in again, as the current session. */
    protected long logInAgain(long userId) throws Exception {
        phone = (String) users.get(userId)[0];
        UserRoleModel role = (UserRoleModel) users.get(userId)[1];
        JSONObject data = call("POST", "login", Utils.jo("username", phone, "password", "1234"), null).getJSONObject("data");
        return fillSession(data, role, "1234");
    }

    /**
     * Money in the user's wallet: an M-Pesa deposit the provider (a test's markPaid) confirms; the
     * session's user is refreshed by a new log-in, as the app reads balances from it.
     */
    protected void fund(long amount) throws Exception {
        SessionManager session = SessionManager.session();
        JSONObject wallet = call("POST", "login", Utils.jo("username", phone, "password", "1234"), null)
                .getJSONObject("data").getJSONObject("user").getJSONArray("wallets").getJSONObject(0);
        JSONObject paid = call("POST", "payments/mpesadaraja/deposit", Utils.jo("amount", amount, "currency", "KES",
                "user_id", session.getUserId().val(), "type", "deposit", "wallet_id", wallet.getLong("id")), token);
        org.junit.Assert.assertTrue(stubserver.BackendServer.markPaid(paid.getJSONObject("data").getString("reference")));
        JSONObject data = call("POST", "login", Utils.jo("username", phone, "password", "1234"), null).getJSONObject("data");
        token = data.getString("token");
        session.setSessionAuthorizationToken(token);
        session.setUser(UserModel.fromJson(data.getJSONObject("user"), true));
    }

    /** The screen of that type from started (once it has started it), launched; other screens it started are passed over. */
    protected static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> type) {
        android.content.Intent[] found = {null};
        waitFor(() -> {
            for (android.content.Intent i; found[0] == null && (i = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        org.junit.Assert.assertNotNull(type.getSimpleName() + " started", found[0]);
        return launch(type, found[0]);
    }

    /** Runs the main looper for about two seconds, while the screen shown makes its pages. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The list of the page showing in the dashboard's pager (tab), once its rows arrived. */
    protected static RecyclerView tab(androidx.fragment.app.FragmentActivity dashboard, Class<? extends androidx.fragment.app.Fragment> type, int tab) {
        waitFor(() -> dashboard.findViewById(R.id.viewpager) != null);
        androidx.viewpager.widget.ViewPager pager = dashboard.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        settle();
        for (androidx.fragment.app.Fragment host : dashboard.getSupportFragmentManager().getFragments())
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments())
                for (androidx.fragment.app.Fragment page : f.getChildFragmentManager().getFragments())
                    if (type.isInstance(page) && page.isResumed() && page.getView() != null && page.getUserVisibleHint())
                        return page.requireView().findViewById(R.id.recycler);
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** A screen's tab titles. */
    protected static java.util.List<String> tabs(android.app.Activity screen) {
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.viewpager);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        return titles;
    }

    protected long businessId() {
        return SessionManager.session().getBusinessLoggedInId().val();
    }

    /** The first view under root showing exactly that text, or null. */
    protected static TextView textView(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = textView(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** A list's row that shows that text, laid out, or null. */
    protected static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (textView(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    protected java.util.Map<String, Object> record(String collection, long id) {
        for (java.util.Map<String, Object> r : server.records(collection))
            if (String.valueOf(id).equals(String.valueOf(r.get("id")))) return r;
        return null;
    }
}
