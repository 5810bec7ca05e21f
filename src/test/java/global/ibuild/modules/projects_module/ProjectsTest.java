/*
 * Drives the project screens as a customer against the backend replacement. Each test logs in with
 * login, stores projects, requests or documents with create or project, launches a screen and
 * finds views by their text with row and textView. Outcomes are checked on screen and, through
 * record, in the server's stored records, so each click is traced to the record it changes. The
 * last login made is the session the screens run as.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity;

public class ProjectsTest extends ProjectsAppTest {

    /**
     * Launches the details screen for one stored project and returns only once the project name
     * has been filled in, so callers act on a loaded screen rather than on its empty layout.
     */
    private ProjectDetailsActivity openProject(long projectId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectDetailsActivity.class)
                .putExtra(ExtrasTag.projectId.name(), projectId);
        ProjectDetailsActivity details = launch(ProjectDetailsActivity.class, intent);
        TextView name = details.findViewById(R.id.projectName);
        waitFor(() -> name.getText().length() > 0);
        return details;
    }

    @Test
    public void customerListsProjectsAndOpensOne() throws Exception {
        // The two projects below share an owner and differ in status, so the listing check shows
        // that status alone keeps the draft out.
        long me = login(AppConfig.customer, "Amina");
        long id = create("projects", "name", "Riverside House", "user_id", me, "status", "ongoing", "type", "new",
                "location", "Kisumu", "description", "Three bedrooms", "lat", -0.1, "longt", 34.7);
        project("Old Draft", me, "drafts");
        // a drawing attached as ProjectCreationActivity attaches uploaded documents
        long plan = create("documents", "name", "plan.pdf", "type", "document", "link", server.baseUrl() + "files/1");
        // Document ids go in under string keys starting at zero; with one document attached, the
        // screen's documents label is expected to show a count of 1.
        call("POST", "projects/" + id + "/documents", Utils.jo("0", plan), token);

        Intent home = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(ExtrasTag.direction.name(), R.id.viewProjectsListing);
        DashboardActivity dashboard = launch(DashboardActivity.class, home);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        // row measures and lays the list out at a fixed size before searching, so it finds bound
        // rows even though no window has measured the list.
        assertTrue(waitFor(() -> row(list, "Riverside House") != null));
        assertNull("drafts are not among active projects", row(list, "Old Draft"));

        row(list, "Riverside House").performClick();
        ProjectDetailsActivity details = open(dashboard, ProjectDetailsActivity.class);
        TextView name = details.findViewById(R.id.projectName);
        assertTrue(waitFor(() -> "Riverside House".contentEquals(name.getText())));
        // A new-type project has Quotes as its second tab; the repair test at the end of this
        // class expects Estimates in that place.
        assertEquals(java.util.List.of(details.getString(R.string.details), details.getString(R.string.quotes),
                details.getString(R.string.milestones), details.getString(R.string.chats)), tabs(details));
        TextView documents = details.findViewById(R.id.docs_tag);
        assertTrue(waitFor(() -> details.getString(R.string.documents_args, "1").contentEquals(documents.getText())));
        assertEquals(details.getString(R.string.request_quotes), ((TextView) details.findViewById(R.id.btn_action)).getText().toString());
    }

    @Test
    public void customerDeletesADraftProject() throws Exception {
        long me = login(AppConfig.customer, "Baraka");
        long id = project("Garage", me, "drafts");
        ProjectDetailsActivity details = openProject(id);

        // Deleting asks first. Nothing changes until the alert's positive button is clicked, and
        // the test then needs both the screen to finish and the stored project to be gone.
        details.findViewById(R.id.delete_project).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(details::isFinishing));
        assertNull(record("projects", id));
    }

    @Test
    public void customerRecallsABidRequest() throws Exception {
        // Each of the two projects gets its own open request, so the picker's filtering and the
        // closing of just one request can both be told apart.
        long me = login(AppConfig.customer, "Chebet");
        long id = project("Shop Front", me, "bid");
        long other = project("Elsewhere", me, "bid");
        long request = create("projectsquotationrequests", "title", "Roofing bids", "project_id", id, "user_id", me, "status", "open");
        long otherRequest = create("projectsquotationrequests", "title", "Other bids", "project_id", other, "user_id", me, "status", "open");
        ProjectDetailsActivity details = openProject(id);
        ((FloatingActionMenu) details.findViewById(R.id.fab_menu)).open(false);
        View recall = details.findViewById(R.id.recall);
        // The menu is opened without animation just above; the wait lets Recall become shown,
        // since it may still be hidden right after launch.
        assertTrue(waitFor(() -> recall.isShown()));

        recall.performClick();
        settle();
        // Clicking Recall shows a picker fragment under this tag that lists the project's
        // requests; settle gives it time to fill.
        Fragment spinner = details.getSupportFragmentManager().findFragmentByTag("ss");
        RecyclerView options = spinner.requireView().findViewById(R.id.recycler);
        assertNull("only this project's requests are offered", row(options, "Other bids"));
        row(options, "Roofing bids").performClick();
        // Idling the main looper lets the pick post its confirmation dialog before the dialog is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("skks");
        assertNotNull(confirm);
        confirm.requireView().findViewById(R.id.confirm).performClick();
        // Recall closes only the chosen request; the other project's request must still be open.
        assertTrue(waitFor(() -> "closed".equals(record("projectsquotationrequests", request).get("status"))));
        assertEquals("open", record("projectsquotationrequests", otherRequest).get("status"));
    }

    /** An ongoing project's bid requests are past recalling: its owner is not offered Recall. */
    @Test
    public void customerIsNotOfferedRecallOnAnOngoingProject() throws Exception {
        long me = login(AppConfig.customer, "Njeri");
        long id = project("Main Street Shop", me, "ongoing");
        create("projectsquotationrequests", "title", "Tiling bids", "project_id", id, "user_id", me, "status", "open");
        ProjectDetailsActivity details = openProject(id);
        // settle lets the project load first, so the hidden Recall reflects the ongoing status and
        // not the first layout.
        settle();
        assertEquals(View.GONE, details.findViewById(R.id.recall).getVisibility());
    }

    @Test
    public void customerBrowsesContractorsFromAProjectAndOpensOne() throws Exception {
        // The contractor's business id is read straight after its login, because the customer
        // login below sets the session's business to null.
        login(AppConfig.contractor, "Baraza");
        long contractor = businessId();
        // A supplier business exists too, so the listing can be checked to hold contractors only.
        login(AppConfig.supplier, "Depot");
        long me = login(AppConfig.customer, "Nekesa");
        ProjectDetailsActivity details = openProject(project("Corner Shop", me, "bid"));
        ((FloatingActionMenu) details.findViewById(R.id.fab_menu)).open(false);

        details.findViewById(R.id.invite).performClick();
        DashboardActivity dashboard = open(details, DashboardActivity.class);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(list, "Baraza Builders") != null));
        assertNull("only contractors are listed", row(list, "Depot Builders"));
        row(list, "Baraza Builders").performClick();
        // The contractor row starts that business's profile with its id as an extra; 0 is what
        // getLongExtra returns when the extra is missing.
        Intent profile = nextStarted(dashboard);
        assertEquals(ContractorProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(contractor, profile.getLongExtra(ExtrasTag.business_id.name(), 0));
    }

    @Test
    public void customerSeesEstimatesOfARepairProject() throws Exception {
        long me = login(AppConfig.customer, "Wairimu");
        // Only the type differs from a new project: repair puts Estimates where Quotes would be.
        long repair = create("projects", "name", "Leaking Roof", "user_id", me, "status", "ongoing", "type", "repair",
                "location", "Nyeri", "lat", -0.42, "longt", 36.95);
        ProjectDetailsActivity details = openProject(repair);
        assertEquals(java.util.List.of(details.getString(R.string.details), details.getString(R.string.estimates),
                details.getString(R.string.milestones), details.getString(R.string.chats)), tabs(details));
    }
}
