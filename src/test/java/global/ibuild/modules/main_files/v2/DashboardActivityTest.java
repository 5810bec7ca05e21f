/*
 * Tests the dashboard's home per role: its stats grid, tiles and bottom navigation. Also provides
 * static helpers that other test classes reuse. dashboard() launches the dashboard and waits for
 * the nav host to show a fragment with a view, and shown() returns that fragment. nextIntent() and
 * next() drain recorded activity starts, and texts() and row() read laid-out RecyclerView rows.
 * These helpers run the main looper themselves. The tests cover role menus and tiles, per-role
 * counts from the server, tile navigation, a password-locked feature, recreation closing its
 * sheet, and the force-update dialog driven by Remote Config values.
 */
package global.ibuild.modules.main_files.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.libraries.enums.JobApplicationStatus;
import global.ibuild.modules.fundimjanja.Activities.RegisterHardware;
import global.ibuild.modules.jobs_module.activities.WorkersActivity;
import global.ibuild.modules.jobs_module.fragments.ApplicationsListingFragment;
import global.ibuild.modules.main_files.forms.demolition.DemolitionCreateActivity;
import global.ibuild.modules.main_files.forms.job_creation.JobCreationActivity;
import global.ibuild.modules.main_files.forms.project_creation.ProjectCreationActivity;
import global.ibuild.modules.main_files.v2.fragments.HomeFragment;
import global.ibuild.modules.projects_module.fragments.ProjectsFragment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.VRWebActivity;

/** A tall screen, so that every home tile is laid out. */
@Config(qualifiers = "h1500dp")
public class DashboardActivityTest extends AppTest {

    /** The dashboard as SplashActivity opens it for a logged-in user. */
    public static DashboardActivity dashboard() {
        // The home fragment's view appears after the activity starts, so this waits for it before
        // returning.
        DashboardActivity dash = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        waitFor(() -> shown(dash) != null && shown(dash).getView() != null);
        return dash;
    }

    /** The fragment the dashboard's nav host shows. */
    public static Fragment shown(DashboardActivity dash) {
        // Returns null while the nav host is not attached, so callers can poll without throwing.
        NavHostFragment host = (NavHostFragment) dash.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        // The nav host marks its current destination as its child manager's primary navigation
        // fragment, which is how the current tab is found.
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Runs the main looper for a second of app time (debounced inputs, delayed posts). */
    public static void settle() {
        // Runs every task posted to run within the next second of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen the activity started last (not counting permission requests), or null. */
    public static Intent nextIntent(Activity from) {
        settle();
        Intent i;
        // Each call pops one recorded intent. Permission requests are skipped and the first other
        // intent is returned and consumed, so later calls see only later starts.
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) return i;
        return null;
    }

    public static String next(Activity from) {
        Intent i = nextIntent(from);
        // Null when nothing was started or the intent names no component, as with an implicit
        // action intent.
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /**
     * Reads only children that are laid out, not the whole adapter. Line breaks become spaces so
     * two-line titles compare with one-line strings.
     */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString().replace('\n', ' '));
        return out;
    }

    /**
     * Matches titles the same way texts() reads them. On a miss, the error lists every visible
     * title.
     */
    public static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().replace('\n', ' ').equals(text))
                return list.getChildAt(i);
        throw new AssertionError("No row " + text + " in " + texts(list, id));
    }

    @Test
    public void customerHomeShowsStatsTilesAndTabs() throws Exception {
        long uid = logIn(AppConfig.customer, "Wanjiku");
        // One ongoing project exists before the dashboard opens, so only that stat reads 1.
        call("POST", "projects", new JSONObject().put("user_id", uid).put("status", "ongoing").put("name", "Kamau house"), token);
        DashboardActivity dash = dashboard();

        assertEquals(List.of("Active milestones=0", "Ongoing projects=1", "Incoming bids=0", "Expressed interest=0"), stats(dash));

        RecyclerView tiles = shown(dash).requireView().findViewById(R.id.navRecycler);
        // The resource title may hold a line break, so it is normalised the same way row()
        // normalises rows.
        row(tiles, R.id.title, dash.getString(R.string.create_new_project_).replace('\n', ' ')).performClick();
        assertEquals(ProjectCreationActivity.class.getName(), next(dash));

        BottomNavigationView nav = dash.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_projects);
        assertTrue(waitFor(() -> shown(dash) instanceof ProjectsFragment));
    }

    /** A lender gets the customer menu; its projects tab has no pages, and a search there is ignored. */
    @Test
    public void lenderSearchesItsEmptyProjectsTab() throws Exception {
        logIn(AppConfig.lender, "Chebet");
        DashboardActivity dash = dashboard();
        ((BottomNavigationView) dash.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_projects);
        assertTrue(waitFor(() -> shown(dash) instanceof ProjectsFragment));
        ((TextView) shown(dash).requireView().findViewById(R.id.search_text)).setText("villa");
        // Two one-second settles give the search's delayed work time to run. The test passes if
        // the projects tab is still shown afterwards.
        settle();
        settle();
        assertTrue(shown(dash) instanceof ProjectsFragment);
    }

    /** Role -> bottom menu (the tab only its menu has) and first home tile. */
    @Test
    public void eachRoleGetsItsMenuAndTiles() {
        // Each row holds a role, a country, a tab id only that role's menu has, and the first
        // tile's title. A null title means no tiles.
        Object[][] cases = {
                {AppConfig.customer, ClientCountry.KENYA, R.id.navigation_projects, R.string.create_new_project_},
                {AppConfig.worker, ClientCountry.KENYA, R.id.navigation_insurance, R.string.browse_open_jobs},
                {AppConfig.worker, ClientCountry.INDIA, R.id.navigation_timesheets, R.string.browse_open_jobs},
                {AppConfig.contractor, ClientCountry.KENYA, R.id.navigation_tenders, R.string.browse_open_tenders},
                {AppConfig.foreman, ClientCountry.KENYA, R.id.navigation_manage_workers, R.string.hire_workers},
                {AppConfig.supervisor, ClientCountry.KENYA, R.id.navigation_manage_workers, null},
                {AppConfig.supplier, ClientCountry.KENYA, R.id.navigation_orders, R.string.register_hardware},
                {AppConfig.architect, ClientCountry.KENYA, R.id.navigation_miyamoto_projects, R.string.create_new_project_},
                {AppConfig.engineer, ClientCountry.KENYA, R.id.navigation_miyamoto_projects, R.string.create_new_project_},
                {AppConfig.developer_staff, ClientCountry.KENYA, R.id.navigation_developments, R.string.submit_report},
        };
        SessionManager session = SessionManager.session();
        // A fixed user id is set directly instead of logging in. The same session is reused, and a
        // fresh dashboard is launched for every case.
        session.setUserId(ID.User.wrap(20000000000001L));
        session.setLoggedIn(true);
        for (Object[] c : cases) {
            session.setUserTypeCurrentlyLoggedIn((UserRoleModel) c[0]);
            session.setUserCountry((ClientCountry) c[1]);
            DashboardActivity dash = dashboard();
            Menu menu = ((BottomNavigationView) dash.findViewById(R.id.nav_view)).getMenu();
            String role = c[0] + " in " + c[1];
            // Every menu has five items, with home first and account last. The role's own tab sits
            // somewhere between them.
            assertEquals(role, 5, menu.size());
            assertEquals(role, R.id.navigation_home, menu.getItem(0).getItemId());
            assertNotNull(role, menu.findItem((int) c[2]));
            assertEquals(role, R.id.navigation_account, menu.getItem(4).getItemId());
            RecyclerView tiles = shown(dash).requireView().findViewById(R.id.navRecycler);
            // subList(0, min(1, count)) takes the first title or nothing. For the supervisor, with
            // no tiles, both sides are empty lists.
            assertEquals(role, c[3] == null ? List.of() : List.of(dash.getString((int) c[3])), texts(tiles, R.id.title).subList(0, Math.min(1, tiles.getChildCount())));
        }
        // A contractor in the one country with a monopoly funder is a funder: funder menu, tenders only.
        session.setUserTypeCurrentlyLoggedIn(AppConfig.contractor);
        session.setUserCountry(ClientCountry.INDIA);
        // The lenders answer the home stats stored: one funder business in India.
        session.setFunderBusinessees(Utils.jo("data", new JSONArray().put(Utils.jo("id", 95000000000001L, "name", "Bima Lenders",
                "is_business", true, "is_archived", false, "is_nca_verified", false, "country_id", ClientCountry.INDIA.ibuildCountry().val()))));
        // Once a funder business exists in India, the contractor gets the bids tab and a home with
        // only the tenders tile.
        DashboardActivity funder = dashboard();
        assertNotNull(((BottomNavigationView) funder.findViewById(R.id.nav_view)).getMenu().findItem(R.id.navigation_bids));
        assertEquals(List.of(funder.getString(R.string.browse_open_tenders)), texts(shown(funder).requireView().findViewById(R.id.navRecycler), R.id.title));
    }

    /** VR training: locked until its password is typed, then the tile opens the VR screen and stays open. */
    @Test
    public void lockedVrTrainingOpensOnlyWithItsPassword() throws Exception {
        logIn(AppConfig.worker, "Otieno");
        DashboardActivity dash = dashboard();
        HomeFragment home = (HomeFragment) shown(dash);
        RecyclerView tiles = home.requireView().findViewById(R.id.navRecycler);
        View vr = row(tiles, R.id.title, dash.getString(R.string.vr_training));
        assertEquals(View.VISIBLE, vr.findViewById(R.id.lock).getVisibility());

        vr.performClick();
        // The unlock sheet is a child fragment of HomeFragment tagged "feature".
        waitFor(() -> home.getChildFragmentManager().findFragmentByTag("feature") != null);
        FeatureUnlock sheet = (FeatureUnlock) home.getChildFragmentManager().findFragmentByTag("feature");
        View form = sheet.requireView();
        ((TextInput) form.findViewById(R.id.pin)).getInputView().setText("guess");
        // The button enables only once text is entered, and that change goes through the looper,
        // so the test waits for it.
        assertTrue(waitFor(() -> form.findViewById(R.id.btn_action).isEnabled()));
        form.findViewById(R.id.btn_action).performClick();
        // A wrong password shows an error text and starts nothing.
        assertEquals(View.VISIBLE, form.findViewById(R.id.textView13).getVisibility());
        assertNull(next(dash));

        ((TextInput) form.findViewById(R.id.pin)).getInputView().setText(" YMCA ");
        settle();
        form.findViewById(R.id.btn_action).performClick();
        assertEquals(VRWebActivity.class.getName(), next(dash));
        // The unlocked set lives on HomeFragment's companion object, not the instance, so later
        // home fragments still treat the feature as open.
        assertTrue(HomeFragment.Companion.getUnlockedFeatures().contains(R.id.vrTraining));
    }

    /** The VR training password sheet open when the screen is recreated (rotation) closes; the tile asks again. */
    @Test
    public void featurePasswordSheetClosesWhenTheScreenIsRecreated() throws Exception {
        logIn(AppConfig.worker, "Otieno");
        // Built with an ActivityController instead of dashboard() so the test can recreate it.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup();
        assertTrue(waitFor(() -> shown(screen.get()) != null && shown(screen.get()).getView() != null));
        HomeFragment home = (HomeFragment) shown(screen.get());
        row(home.requireView().findViewById(R.id.navRecycler), R.id.title, screen.get().getString(R.string.vr_training)).performClick();
        assertTrue(waitFor(() -> home.getChildFragmentManager().findFragmentByTag("feature") != null));

        // recreate() replaces the activity, so screen.get() now returns a new instance and the
        // earlier home fragment is stale.
        screen.recreate();
        assertTrue(waitFor(() -> shown(screen.get()) != null && shown(screen.get()).getView() != null));
        assertNull(shown(screen.get()).getChildFragmentManager().findFragmentByTag("feature"));
    }

    /** The force-update check runs on each start: quiet on the app's defaults, blocking when an update is required. */
    @Test
    public void forceUpdateCheckStaysInForce() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
        DashboardActivity dash = dashboard();
        // The shared static dialog exists after start but is not showing under the default values.
        assertFalse(IbuildAppCompatActivity.dialog.isShowing());

        // What Remote Config would hand out once a newer version is required.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("force_update_required", true,
                "force_update_current_version", "99.0", "force_update_store_url", "https://store.example/ibuild"));
        // A fresh dashboard start runs the check again with the new values.
        dash = dashboard();
        Dialog update = IbuildAppCompatActivity.dialog;
        assertTrue(update.isShowing());
        // The dialog cannot be cancelled, so it cannot be dismissed without taking the update
        // button.
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(dash.getString(R.string.upgrade_ibuild_title), ((TextView) update.findViewById(R.id.explanation_ibuildname)).getText().toString());
        update.findViewById(R.id.btn_draw_screen).performClick();
        // The update button opens the store URL through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, nextIntent(dash).getAction());
    }

    /** Each role's home reads its own counts from the server (role -> batch -> stats grid). */
    @Test
    public void eachRoleHomeCountsItsOwnRecords() throws Exception {
        long worker = logIn(AppConfig.worker, "Otieno");
        // One accepted and one applied application: "Ongoing jobs" counts only accepted ones (1),
        // while "My applications" counts both (2).
        call("POST", "jobapplications", new JSONObject().put("user_id", worker).put("status", "accepted"), token);
        call("POST", "jobapplications", new JSONObject().put("user_id", worker).put("status", "applied"), token);
        assertEquals(List.of("Ongoing jobs=1", "My applications=2"), stats(dashboard()).subList(0, 2));

        logIn(AppConfig.contractor, "Kamau");
        // Jobs are attached to the logged-in business, so the count follows the role's own
        // business id.
        call("POST", "jobs", new JSONObject().put("business_id", SessionManager.session().getBusinessLoggedInId().val()).put("title", "Plastering"), token);
        assertEquals("Created jobs=1", stats(dashboard()).get(2));

        logIn(AppConfig.foreman, "Baraka");
        call("POST", "jobs", new JSONObject().put("business_id", SessionManager.session().getBusinessLoggedInId().val()).put("title", "Roofing"), token);
        assertEquals("Ongoing jobs=1", stats(dashboard()).get(0));

        logIn(AppConfig.supplier, "Achieng");
        long hardware = call("POST", "suppliermodule/hardware", new JSONObject().put("name", "Mjengo Hardware"), token).getLong("data");
        // An ACTIVE quotation on the supplier's hardware counts as one open quote.
        call("POST", "suppliermodule/quotation", new JSONObject().put("hardware_id", hardware).put("state", "ACTIVE"), token);
        assertEquals(List.of("My hardwares=1", "My products=0", "Open quotes=1", "Pending deliveries=0"), stats(dashboard()));

        long architect = logIn(AppConfig.architect, "Njeri");
        call("POST", "projects", new JSONObject().put("user_id", architect).put("is_miyamoto", true).put("name", "Block A"), token);
        JSONObject openAction = new JSONObject().put("status", "open");
        // One report whose single checklist update holds one open corrective action gives 1
        // submitted report and 1 corrective action.
        call("POST", "miyamoto/reports", new JSONObject().put("user_id", architect).put("name", "Slab check").put("checklist_updates",
                new JSONArray().put(new JSONObject().put("checklist_corrective_actions", new JSONArray().put(openAction)))), token);
        assertEquals(List.of("Assigned homes=1", "Submitted reports=1", "New messages=0", "Corrective actions=1"), stats(dashboard()));

        long developer = logIn(AppConfig.developer, "Mutua");
        long business = SessionManager.session().getBusinessLoggedInId().val();
        call("POST", "developments", new JSONObject().put("business_id", business).put("name", "Riverside").put("ongoing", true), token);
        // A PAID quotation counts as a pending delivery on the developer's home.
        call("POST", "suppliermodule/quotation", new JSONObject().put("state", "PAID"), token);
        long project = call("POST", "projects", new JSONObject().put("user_id", developer).put("name", "Riverside phase 1"), token).getLong("data");
        // A pending milestone on the developer's project counts as a milestone to review.
        call("POST", "milestones", new JSONObject().put("project_id", project).put("status", "pending"), token);
        assertEquals(List.of("Ongoing developments=1", "Pending deliveries=1", "New quotes=0", "Milestones to review=1"), stats(dashboard()));
    }

    /** Tile -> screen: a stat or tile either navigates inside the dashboard (with its arguments) or starts its activity. */
    @Test
    public void homeTilesOpenTheirScreens() throws Exception {
        logIn(AppConfig.worker, "Otieno");
        DashboardActivity worker = dashboard();
        // stats() waits until the grid holds four cells, so the home has loaded before a row is
        // tapped.
        stats(worker);
        row(grid(worker, R.id.statsRecycler), R.id.desc, "Ongoing jobs").performClick();
        assertTrue(waitFor(() -> shown(worker) instanceof ApplicationsListingFragment));
        // This stat navigates inside the dashboard, passing arguments that select the user's
        // accepted applications.
        assertEquals(ApplicationsListingFragment.LoadType.ByUser, shown(worker).requireArguments().getSerializable("loadType"));
        assertEquals(JobApplicationStatus.ACCEPTED, shown(worker).requireArguments().getSerializable("status"));

        Object[][] taps = { // role, grid, title, screen started
                {AppConfig.contractor, R.id.navRecycler, R.string.create_job, JobCreationActivity.class},
                {AppConfig.contractor, R.id.statsRecycler, R.string.job_applications, WorkersActivity.class},
                {AppConfig.supplier, R.id.navRecycler, R.string.register_hardware, RegisterHardware.class},
                {AppConfig.architect, R.id.statsRecycler, R.string.new_messages, ChatsActivity.class},
                {AppConfig.architect, R.id.navRecycler, R.string.demolition_assessment, DemolitionCreateActivity.class},
        };
        for (Object[] t : taps) {
            // Every case logs in with the same first name, and each login replaces the previous
            // role.
            logIn((UserRoleModel) t[0], "Kamau");
            DashboardActivity dash = dashboard();
            stats(dash);
            // Tile rows are matched by their title view, stats rows by their description view.
            row(grid(dash, (int) t[1]), (int) t[1] == R.id.navRecycler ? R.id.title : R.id.desc, dash.getString((int) t[2])).performClick();
            assertEquals(((Class<?>) t[3]).getName(), next(dash));
        }
    }

    private static RecyclerView grid(DashboardActivity dash, int id) {
        return shown(dash).requireView().findViewById(id);
    }

    /** The home stats grid as "title=count". */
    /** A developer's home figures leave the session's currency as it was. */
    @Test
    public void developerHomeKeepsTheCurrency() throws Exception {
        logIn(AppConfig.developer, "Mutua");
        // The currency is read before the home loads its figures, then compared by equals
        // afterwards.
        Object currency = SessionManager.session().getCurrentUserCurrency();
        assertNotNull(currency);
        stats(dashboard());
        assertEquals(currency, SessionManager.session().getCurrentUserCurrency());
    }

    private static List<String> stats(DashboardActivity dash) {
        RecyclerView grid = shown(dash).requireView().findViewById(R.id.statsRecycler);
        // Every role's grid shows four cells, so the grid counts as loaded once four children are
        // laid out.
        assertTrue("stats loaded", waitFor(() -> grid.getChildCount() == 4));
        List<String> titles = texts(grid, R.id.desc), counts = texts(grid, R.id.count), out = new ArrayList<>();
        // Pairs labels and counts by position; for example, "Ongoing projects" and "1" give
        // "Ongoing projects=1".
        for (int i = 0; i < titles.size(); i++) out.add(titles.get(i) + "=" + counts.get(i));
        return out;
    }
}
