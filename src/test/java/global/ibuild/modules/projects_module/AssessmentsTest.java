/*
 * Robolectric tests that walk an architect user through damage assessments, assigned homes, their
 * phases and their reports, checking which rows appear and which screens open. Each test logs in
 * and seeds records with the inherited create helper. It then launches or builds an activity,
 * waits with waitFor for lists that load asynchronously, and clicks rows, found by display name,
 * to follow the navigation. The private builders assessment and checklist seed those records, and
 * dashboard opens a chosen bottom-navigation tab. Two tests call recreate on an activity
 * controller to check that the pager's pages load again on the rebuilt instance.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.DamageAssessmentActivity;
import global.ibuild.modules.projects_module.activities.DamageAssessmentEvaluationsActivity;
import global.ibuild.modules.projects_module.activities.PhaseDetailActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.activities.ReportDetailsActivity;
import global.ibuild.modules.projects_module.fragments.DamageAssessmentDetailsFragment;
import global.ibuild.modules.projects_module.fragments.PhaseListingFragment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class AssessmentsTest extends ProjectsAppTest {

    /** An ATC-20 assessment of a building, as the assessment platform stores it for that user. */
    private long assessment(long user, String building, String posting) throws Exception {
        // The nested building's name equals the building argument, which is the text the tests
        // look for in list rows and the toolbar. Its single evaluation, filed under "Structural
        // hazards", is the category the evaluations screen must list. The value create returns is
        // passed back, and one test uses it as the assessment id.
        return create("miyamoto/atc-20/assessments", "name", building + " rapid evaluation", "user_id", user,
                "final_posting", posting, "damage", 40, "demolition_complexity", "moderate",
                "building", Utils.jo("id", 96500000000001L, "name", building, "building_contact", "+254700000001",
                        "levels_above_ground", 2, "levels_below_ground", 0, "footprint", "1200",
                        "original_construction_date", "1998-01-01", "major_structural_renovation_date", "2010-01-01",
                        "timezone", "Africa/Nairobi", "created_by", user, "updated_by", user,
                        "created_at", "2026-12-01 08:00:00", "updated_at", "2026-12-01 08:00:00", "lat", "-1.28",
                        "lng", "36.82", "residential_units", 4, "residential_units_not_habitable", 1, "address", "Moi Avenue"),
                "evaluations", new JSONArray().put(Utils.jo("id", 87600000000001L, "status", "severe", "comments", "Cracked columns",
                        "evaluation_item", Utils.jo("id", 87800000000001L, "name", "Columns", "evaluation_category", "Structural hazards"))));
    }

    @Test
    public void architectOpensADamageAssessmentAndItsEvaluations() throws Exception {
        // Two users each get one assessment. Switching back to the first user lets the list check
        // below prove that the other user's record is filtered out.
        long me = login(AppConfig.architect, "Achieng");
        assessment(me, "Moi Avenue Flats", "unsafe");
        long other = login(AppConfig.engineer, "Kariuki");
        assessment(other, "Someone Else's House", "safe");
        logInAgain(me);

        DashboardActivity dashboard = dashboard(R.id.navigation_miyamoto_assessments);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        // waitFor returns a boolean, so wrapping it in assertTrue turns a timeout into a test
        // failure instead of a silent pass.
        assertTrue(waitFor(() -> row(list, "Moi Avenue Flats") != null));
        assertNull("only the user's assessments", row(list, "Someone Else's House"));

        row(list, "Moi Avenue Flats").performClick();
        DamageAssessmentActivity assessment = open(dashboard, DamageAssessmentActivity.class);
        assertEquals("Moi Avenue Flats", ((TextView) assessment.findViewById(R.id.toolbarTitle)).getText().toString());
        ((ViewPager) assessment.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Settling after the page change lets the pager attach the details fragment before the
        // fragment manager is searched.
        settle();
        // The loop keeps the last DamageAssessmentDetailsFragment found. If none is attached,
        // details stays null and requireView throws, failing the test.
        Fragment details = null;
        for (Fragment f : assessment.getSupportFragmentManager().getFragments())
            if (f instanceof DamageAssessmentDetailsFragment) details = f;
        TextView posting = details.requireView().findViewById(R.id.details);
        // Only the prefix is compared. It must match the "unsafe" posting seeded for this
        // building.
        assertTrue(posting.getText().toString().startsWith(assessment.getString(R.string.unsafe)));

        // Clicking the posting text is the path to the evaluations screen, so the fragment has to
        // be wired to start that activity.
        posting.performClick();
        DamageAssessmentEvaluationsActivity evaluations = open(assessment, DamageAssessmentEvaluationsActivity.class);
        RecyclerView categories = evaluations.findViewById(R.id.evaluationsRecycler);
        assertTrue(waitFor(() -> row(categories, "Structural hazards") != null));
    }

    /** The assessment's pages, the screen recreated (rotation) on the assessment page, show the assessment again. */
    @Test
    public void assessmentShowsAgainWhenTheScreenIsRecreated() throws Exception {
        long me = login(AppConfig.architect, "Achieng");
        long id = assessment(me, "Moi Avenue Flats", "unsafe");
        // The id goes under the "id" extra wrapped by ID.DamageAssessment. The project screen
        // below instead takes a raw long under an ExtrasTag key. setup drives the activity through
        // its creation and resume.
        ActivityController<DamageAssessmentActivity> screen = Robolectric.buildActivity(DamageAssessmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DamageAssessmentActivity.class).putExtra("id", ID.DamageAssessment.wrap(id))).setup();
        // A non-null pager adapter is the sign that the assessment loaded and its pages were
        // built.
        assertTrue(waitFor(() -> screen.get().<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        screen.get().<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1);
        settle();

        // After recreate, screen.get() returns a new activity instance. References taken before
        // this point belong to the destroyed one and must not be reused.
        screen.recreate();
        DamageAssessmentActivity again = screen.get();
        assertTrue(waitFor(() -> again.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        // Page 1 is selected on the new instance before the details fragment is looked up, just as
        // on the first instance.
        again.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1);
        settle();
        Fragment details = null;
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            if (f instanceof DamageAssessmentDetailsFragment) details = f;
        TextView posting = details.requireView().findViewById(R.id.details);
        assertTrue(posting.getText().toString().startsWith(again.getString(R.string.unsafe)));
    }

    /** An assigned home with a checklist of one phase ("Foundation") holding one report; the report's id. */
    private long checklist(long me, long home) throws Exception {
        // The same phase id appears in the report's phase_id and in the checklist phase. This
        // shared value links the report to the "Foundation" phase.
        long phase = 11700000000001L;
        // The report is created first so its returned id can be embedded in the phase's reports
        // array.
        long report = create("miyamoto/reports", "name", "Foundation inspection", "project_id", home, "phase_id", phase,
                "user_id", me, "status", "submitted", "checklist_updates", new JSONArray());
        // item_id set to the home's id attaches this checklist to that project.
        create("miyamoto/checklists", "name", "Home checklist", "item_id", home, "phases", new JSONArray().put(Utils.jo(
                "id", phase, "name", "Foundation", "created_at", "2026-11-02 09:00:00", "checklist_items", new JSONArray(),
                "reports", new JSONArray().put(Utils.jo("id", report, "name", "Foundation inspection", "phase_id", phase,
                        "project_id", home, "checklist_updates", new JSONArray())))));
        return report;
    }

    /**
     * The result of waitFor is not checked here; callers assert on the rows they expect
     * afterwards.
     */
    private DashboardActivity dashboard(int tab) {
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        ((BottomNavigationView) dashboard.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        waitFor(() -> dashboard.findViewById(R.id.recycler) != null);
        return dashboard;
    }

    @Test
    public void architectOpensAnAssignedHomeAndOneOfItsPhases() throws Exception {
        long me = login(AppConfig.architect, "Omondi");
        // The report id returned by checklist is unused here; only the phase row matters.
        checklist(me, create("projects", "name", "Assigned Bungalow", "user_id", me, "status", "ongoing", "type", "new",
                "is_miyamoto", true, "location", "Embu", "lat", -0.53, "longt", 37.45, "bedrooms", 3, "bathrooms", 2));
        DashboardActivity dashboard = dashboard(R.id.navigation_miyamoto_projects);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(list, "Assigned Bungalow") != null));
        row(list, "Assigned Bungalow").performClick();
        ProjectDetailsActivity home = open(dashboard, ProjectDetailsActivity.class);
        // Waiting for more than one tab covers tabs added after loading. The exact three-tab list
        // then fixes their order, which puts the phases page at index 2.
        assertTrue(waitFor(() -> tabs(home).size() > 1));
        assertEquals(java.util.List.of(home.getString(R.string.details), home.getString(R.string.milestones),
                home.getString(R.string.phases)), tabs(home));

        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The phases fragment is attached only after this settle, so the fragment search depends
        // on it.
        settle();
        Fragment phases = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof PhaseListingFragment) phases = f;
        RecyclerView rows = phases.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(rows, "Foundation") != null));
        row(rows, "Foundation").performClick();
        PhaseDetailActivity phase = open(home, PhaseDetailActivity.class);
        assertEquals("Foundation", phase.getSupportActionBar().getTitle().toString());
    }

    /** The phases of an assigned home, the screen recreated (rotation), list again; a phase handed back done reloads them. */
    @Test
    public void phasesListAgainWhenTheHomeIsRecreated() throws Exception {
        long me = login(AppConfig.architect, "Omondi");
        SessionManager.session().setIsProfessional(true); // as the dashboard sets it for professionals
        long home = create("projects", "name", "Assigned Bungalow", "user_id", me, "status", "ongoing", "type", "new",
                "is_miyamoto", true, "location", "Embu", "lat", -0.53, "longt", 37.45, "bedrooms", 3, "bathrooms", 2);
        checklist(me, home);
        ActivityController<ProjectDetailsActivity> screen = Robolectric.buildActivity(ProjectDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectDetailsActivity.class).putExtra(ExtrasTag.projectId.name(), home)).setup();
        // More than two tabs means the phases tab exists, which the page index 2 below relies on.
        assertTrue(waitFor(() -> tabs(screen.get()).size() > 2));
        ((ViewPager) screen.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();

        screen.recreate();
        ProjectDetailsActivity again = screen.get();
        assertTrue(waitFor(() -> tabs(again).size() > 2));
        ((ViewPager) again.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        Fragment phases = null;
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            if (f instanceof PhaseListingFragment) phases = f;
        RecyclerView rows = phases.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(rows, "Foundation") != null));
        row(rows, "Foundation").performClick();
        // nextStarted supplies the intent the phase click started. Feeding RESULT_OK back for it
        // simulates the phase screen returning done.
        shadowOf(again).receiveResult(nextStarted(again), Activity.RESULT_OK, null);
        // On the shadow, getResultCode reports what the activity passed to setResult. This checks
        // that the home screen records RESULT_OK itself after handling the phase's result.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The same Foundation row must appear again once the returned result makes the phases
        // reload.
        assertTrue(waitFor(() -> row(rows, "Foundation") != null));
    }

    @Test
    public void architectOpensAMiyamotoReport() throws Exception {
        long me = login(AppConfig.architect, "Mutua");
        // project is an inherited helper that creates a home for this user with status "ongoing".
        // checklist then hangs the Foundation phase and its report on it.
        checklist(me, project("Assigned Home", me, "ongoing"));
        DashboardActivity dashboard = dashboard(R.id.navigation_reports);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(list, "Foundation inspection") != null));

        row(list, "Foundation inspection").performClick();
        ReportDetailsActivity details = open(dashboard, ReportDetailsActivity.class);
        assertEquals("Foundation inspection", details.getSupportActionBar().getTitle().toString());
        // The subtitle is the phase name, reached through the shared phase id that links the
        // report to the Foundation phase.
        assertEquals("Foundation", details.getSupportActionBar().getSubtitle().toString());
    }
}
