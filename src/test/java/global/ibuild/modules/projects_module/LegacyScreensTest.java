/*
 * Opens ViewActiveWorkActivity the way a user reaches it: by tapping an active-works notification
 * seeded for that user in the notification centre. It then checks what the screen shows to a
 * contractor and to the project's owner. awardedWork sets the shared fields: a rival contractor's
 * business, a customer's ongoing project, a quotation request, and milestones of the last
 * signed-in contractor and of the rival. tapWorkAwarded seeds the notification and opens the
 * screen, and openFromNotification also waits for its titles. The tests check which milestones are
 * listed, whether more can be added, and the intents the screen's buttons start.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneCreationActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.activities.ViewActiveWorkActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.notifications.Notifications;

/**
 * The older project screens the program still routes to. Of them only ViewActiveWorkActivity is
 * reached (an "active works" notification, from the notification centre or a push message); the
 * older creation wizards and quotation-request views are started by nothing the program reaches.
 */
public class LegacyScreensTest extends ProjectsAppTest {

    /**
     * These are set by awardedWork. JUnit builds a new instance for each test, so each test starts
     * with them at zero until awardedWork runs.
     */
    private long customer, project, request, contractor, rival;

    /** A customer's ongoing project awarded to a contractor, with milestones of that contractor and of a rival business. */
    private void awardedWork() throws Exception {
        // The rival signs in first so its business id can be kept; the contractor who signs in
        // last is the one the milestones are created under.
        login(AppConfig.contractor, "Kamau");
        rival = businessId();
        customer = login(AppConfig.customer, "Achieng");
        project = project("Ridge Apartments", customer, "ongoing");
        request = create("projectsquotationrequests", "title", "Plumbing works", "project_id", project);
        contractor = login(AppConfig.contractor, "Otieno");
        // businessId() here belongs to the last contractor, so First fix is that contractor's own
        // milestone and Roof trusses is the rival's.
        milestone(businessId(), "First fix");
        milestone(rival, "Roof trusses");
    }

    private void milestone(long business, String name) throws Exception {
        // Each milestone costs 1000 for labor and 500 for materials in KES, with both an expected
        // start and an expected end.
        create("milestones", "name", name, "description", name + " works", "project_id", project, "business_id", business,
                "status", "pending", "labor_cost", 1000, "material_cost", 500, "currency", "KES",
                "expected_start_date", "2026-12-20 08:00:00", "expected_end_date", "2027-01-20 17:00:00");
    }

    /** The "active works" notification the backend writes for that user, tapped in the notification centre; the screen it opens. */
    private ViewActiveWorkActivity tapWorkAwarded(long userId, String message) throws Exception {
        // The same ids go into the payload and into the record's top-level resource_ids.
        JSONObject ids = new JSONObject().put("project", project).put("quotation_request", request);
        create("notifications", "user_id", userId, "title", "Work awarded", "message", message, "type", "active_works",
                "payload", new JSONObject().put("type", "active_works").put("resource_ids", ids), "resource_ids", ids,
                "resource_names", new JSONObject());
        Notifications centre = launch(Notifications.class, Utils.Intent(RuntimeEnvironment.getApplication(), Notifications.class));
        RecyclerView notifications = centre.findViewById(R.id.list);
        assertTrue(waitFor(() -> row(notifications, "Work awarded") != null));
        row(notifications, "Work awarded").performClick();
        return open(centre, ViewActiveWorkActivity.class);
    }

    /** As tapWorkAwarded, with the screen loaded. */
    private ViewActiveWorkActivity openFromNotification(long userId) throws Exception {
        ViewActiveWorkActivity work = tapWorkAwarded(userId, "Plumbing works awarded");
        TextView title = work.findViewById(R.id.artist_name);
        // The title line shows the request's title and the category line the project's name, once
        // the work has loaded.
        assertTrue(waitFor(() -> title.getText().toString().contains("Plumbing works")));
        assertTrue(((TextView) work.findViewById(R.id.category_title)).getText().toString().contains("Ridge Apartments"));
        return work;
    }

    @Test
    public void contractorOpensActiveWorkFromItsNotification() throws Exception {
        awardedWork();
        ViewActiveWorkActivity work = openFromNotification(contractor);
        RecyclerView milestones = work.findViewById(R.id.documentsRecyclerView);
        assertTrue("its own milestones are listed", waitFor(() -> row(milestones, "First fix") != null));
        assertNull("another business's are not", row(milestones, "Roof trusses"));

        work.findViewById(R.id.additem_btn).performClick();
        // The add button must start milestone creation, carrying both the project id and the
        // request id.
        Intent add = nextStarted(work);
        assertEquals(MilestoneCreationActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(project, Utils.getIntentLong(add, ExtrasTag.projectId).longValue());
        assertEquals(request, Utils.getIntentLong(add, ExtrasTag.requestId).longValue());

        work.findViewById(R.id.general_todo_linear_layout).performClick();
        // The general to-do row starts project details for the same project.
        Intent details = nextStarted(work);
        assertEquals(ProjectDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(project, Utils.getIntentLong(details, ExtrasTag.projectId).longValue());
    }

    /** The project's owner sees every business's milestones and adds none; only a contractor's list is its own. */
    @Test
    public void customerSeesAllMilestonesOfTheWorkAndAddsNone() throws Exception {
        awardedWork();
        // awardedWork ended signed in as the contractor, so the customer signs in again before
        // opening the notification.
        logInAgain(customer);
        ViewActiveWorkActivity work = openFromNotification(customer);
        RecyclerView milestones = work.findViewById(R.id.documentsRecyclerView);
        assertTrue(waitFor(() -> row(milestones, "First fix") != null));
        assertNotNull(row(milestones, "Roof trusses"));
        assertEquals(View.GONE, work.findViewById(R.id.additem_btn).getVisibility());
    }

    /** An untitled request whose note is only dots still opens as work the contractor can add milestones to. */
    @Test
    public void contractorOpensUntitledWorkWhoseNoteIsOnlyDots() throws Exception {
        awardedWork();
        // The request field now points to a new request with an empty title and a note of dots,
        // and the notification carries that id.
        request = create("projectsquotationrequests", "title", "", "note", "...", "project_id", project);
        // tapWorkAwarded is called directly, because openFromNotification waits for a title
        // containing the first request's name, which this request lacks.
        ViewActiveWorkActivity work = tapWorkAwarded(contractor, "Work awarded");
        RecyclerView milestones = work.findViewById(R.id.documentsRecyclerView);
        assertTrue(waitFor(() -> row(milestones, "First fix") != null));
        assertEquals(View.VISIBLE, work.findViewById(R.id.confirm_bucket).getVisibility());
        assertEquals(View.VISIBLE, work.findViewById(R.id.additem_btn).getVisibility());
    }

    /** A milestone planned with a start date but no end date shows its start date and no completion date. */
    @Test
    public void milestoneWithoutAnEndDateShowsNoCompletionDate() throws Exception {
        awardedWork();
        // This milestone is given no expected_end_date.
        create("milestones", "name", "Site visit", "description", "Site visit works", "project_id", project, "business_id", businessId(),
                "status", "pending", "labor_cost", 1000, "material_cost", 500, "currency", "KES", "expected_start_date", "2026-12-20 08:00:00");
        ViewActiveWorkActivity work = openFromNotification(contractor);
        RecyclerView milestones = work.findViewById(R.id.documentsRecyclerView);
        assertTrue(waitFor(() -> row(milestones, "Site visit") != null));
        // A milestone's row holds a nested list, and the inner row with the same name carries the
        // dates.
        View row = row(row(milestones, "Site visit").findViewById(R.id.recycler_view_list), "Site visit");
        TextView start = row.findViewById(R.id.therapist_email);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertTrue(start.getText().toString().startsWith("Expected start date: "));
        // The completion-date view is hidden, not just left empty.
        assertEquals(View.GONE, row.findViewById(R.id.therapy_assigned_therapist_name).getVisibility());
    }
}
