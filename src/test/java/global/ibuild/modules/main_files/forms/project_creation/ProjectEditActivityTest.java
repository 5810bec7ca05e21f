/*
 * Robolectric tests for editing an existing project. The first test creates a project through the
 * test server, fetches it and stores it in the session's project map. It then launches
 * ProjectEditActivity and taps the name field, which opens ProjectCreationActivity for a result.
 * The test hands that result back by hand and saves, then checks the server record. The second
 * test opens ProjectCreationActivity directly in edit mode on its Dates screen and checks how taps
 * on the calendar build the start and end range.
 */
package global.ibuild.modules.main_files.forms.project_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** The owner renames a project from its details page's "edit" (ProjectDetailsActivity). */
public class ProjectEditActivityTest extends FormSteps {

    @Test
    public void ownerRenamesProject() throws Exception {
        logIn(AppConfig.customer, "Amani");
        long id = call("POST", "projects", new JSONObject().put("name", "Old name").put("description", "Shops")
                .put("type", "commercial").put("contract_type", "labor-only")).getLong("data");
        // the project as its details page loaded it
        JSONObject stored = call("GET", "projects/" + id, null).getJSONObject("data");
        // Stores the fetched project in the session's project map under its wrapped id before the
        // edit screen is launched, so the screen starts from the same state the details page would
        // leave.
        SessionManager.session().projectMapPut(ID.Project.wrap(id), Projects_Model.fromJson(stored, SessionManager.session()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectEditActivity.class);
        // The id goes in as a raw long here, while the dates test puts ID.Project.wrap(id) under
        // the same key.
        intent.putExtra(ExtrasTag.projectId.name(), id);
        ProjectEditActivity edit = launch(ProjectEditActivity.class, intent);
        assertEquals("Old name", ((TextInput) edit.findViewById(R.id.project_name)).getText());
        edit.findViewById(R.id.project_name).performClick();
        // The request intent is captured now so that the child screen's result can later be
        // delivered against it with receiveResult.
        Intent request = shadowOf(edit).peekNextStartedActivityForResult().intent;
        ProjectCreationActivity screen = (ProjectCreationActivity) follow(edit);
        // The name input opens already filled with the current name "Old name".
        assertEquals("Old name", ((TextInput) page(screen).requireView().findViewById(R.id.input_view)).getText());
        type(page(screen).requireView(), R.id.input_view, "Nyali shops and offices");
        next(screen);
        assertTrue(screen.isFinishing());
        // Robolectric does not route a finished activity's result to its starter by itself, so the
        // screen's result code and intent are passed to the edit activity here.
        shadowOf(edit).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("Nyali shops and offices", ((TextInput) edit.findViewById(R.id.project_name)).getText());
        edit.findViewById(R.id.save).performClick();

        // Saving does not finish the activity at once, so waitFor polls until it is finishing.
        assertTrue(waitFor(edit::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Nyali shops and offices", server.records("projects").get(0).get("name"));
        // Only the name was edited, so the description keeps its original value "Shops".
        assertEquals("Shops", server.records("projects").get(0).get("description"));
    }

    @Test
    public void datesNeedStartThenLaterEnd() throws Exception {
        logIn(AppConfig.customer, "Amani");
        long id = call("POST", "projects", new JSONObject().put("name", "Shops")).getLong("data");
        SessionManager.session().projectMapPut(ID.Project.wrap(id), Projects_Model.fromJson(call("GET", "projects/" + id, null).getJSONObject("data"), SessionManager.session()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectCreationActivity.class); // ProjectEditActivity's "dates" field
        // These three extras put the creation screen into edit mode for this project and show only
        // its Dates screen.
        intent.putExtra(ExtrasTag.editMode.name(), true);
        intent.putExtra(ExtrasTag.projectId.name(), ID.Project.wrap(id));
        intent.putExtra(ExtrasTag.editScreen.name(), ProjectEditScreen.Dates);
        ProjectCreationActivity screen = launch(ProjectCreationActivity.class, intent);
        // For example, with today as day 0, the start is day 10.
        LocalDate start = LocalDate.now().plusDays(10);
        tapDates(page(screen).requireView(), start);
        assertFalse(screen.findViewById(R.id.btn_next).isEnabled()); // an end date is still missing
        tapDates(page(screen).requireView(), start.minusDays(3)); // before the start: the range starts over
        assertFalse(screen.findViewById(R.id.btn_next).isEnabled());
        // The earlier tap at day 7 restarted the range, so day 7 is now the start and this tap at
        // day 30 is the end, which enables Next.
        tapDates(page(screen).requireView(), start.plusDays(20));
        next(screen);
        // The result intent carries the edited fields as a JSON string under ExtrasTag.data.
        JSONObject edited = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra(ExtrasTag.data.name()));
        // LocalDate.toString gives yyyy-MM-dd, which is 10 characters, so only that date prefix of
        // the stored value is compared.
        assertEquals(start.minusDays(3).toString(), edited.getString("expected_start_date").substring(0, 10));
        assertEquals(start.plusDays(20).toString(), edited.getString("expected_end_date").substring(0, 10));
    }
}
