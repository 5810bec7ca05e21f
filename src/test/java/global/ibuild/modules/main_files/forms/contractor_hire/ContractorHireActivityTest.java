/*
 * Drives the direct-hire form end to end against the test backend, as a customer hiring a
 * contractor. A contractor login is made first only to capture its business id, then the session
 * switches to the customer, who creates a service and a project that uses it. The form is launched
 * with the contractor's id and name as extras and walked page by page: project sheet, title,
 * service, date range and location. The test then checks the success screen and the single
 * direct-hire record the backend stored.
 */
package global.ibuild.modules.main_files.forms.contractor_hire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** An owner hires a contractor directly from the contractors list (ContractorListingFragment's "hire"). */
public class ContractorHireActivityTest extends FormSteps {

    @Test
    public void ownerHiresContractorForProject() throws Exception {
        // Logging in as the contractor sets the session's business id, which is read on the next
        // line before the customer login replaces the session.
        logIn(AppConfig.contractor, "Baraka");
        ID.Business contractor = SessionManager.session().getBusinessLoggedInId();
        logIn(AppConfig.customer, "Amani");
        // The backend answers a create with the new record's id under "data", which is how both
        // the service and the project ids are obtained.
        long plumbing = call("POST", "services", new JSONObject().put("name", "Plumbing")).getLong("data");
        long project = call("POST", "projects", new JSONObject().put("name", "Nyali office block")
                .put("services", new JSONArray().put(plumbing))).getLong("data");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractorHireActivity.class);
        intent.putExtra(ExtrasTag.business_id.name(), contractor);
        intent.putExtra(ExtrasTag.user_name.name(), "Baraka Builders");
        ContractorHireActivity form = launch(ContractorHireActivity.class, intent);
        View select = page(form).requireView();
        // The project field gets its click listener only after the form has its projects, so
        // choosing earlier would tap a dead field.
        assertTrue(waitFor(() -> select.findViewById(R.id.project).hasOnClickListeners()));
        assertFalse(form.findViewById(R.id.btn_next).isEnabled()); // no project picked yet
        choose(select.findViewById(R.id.project), "Nyali office block");
        next(form);
        type(page(form).requireView(), R.id.input_view, "Ground floor plumbing");
        next(form);
        tap(page(form).requireView(), "Plumbing");
        next(form);
        tapDates(page(form).requireView(), LocalDate.now().plusDays(2), LocalDate.now().plusDays(30));
        next(form);
        // page(form) is inferred as the location page here, so the fix goes straight into that
        // page's own location callback.
        locate(page(form), -4.03, 39.71);
        // On the last page the Next button's label becomes the hire text.
        assertEquals(form.getString(R.string.hire), ((TextView) form.findViewById(R.id.btn_next)).getText().toString());
        next(form);

        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertEquals(form.getString(R.string.contractor_hired), ((TextView) form.findViewById(R.id.success_message)).getText().toString());
        Map<String, Object> hire = server.records("contractors/directhire").get(0);
        assertEquals(contractor.val(), hire.get("business_id"));
        assertEquals(project, hire.get("project_id"));
        assertEquals("Ground floor plumbing", hire.get("title"));
        // The hire's services hold the project-service link id rather than the service id; both
        // sides are compared as strings because the two number types can differ.
        assertEquals(String.valueOf(server.records("projects_services").get(0).get("id")), String.valueOf(((List<?>) hire.get("services")).get(0)));
        // Only the first ten characters (yyyy-MM-dd) are compared, so any time part the backend
        // appends is ignored.
        assertEquals(LocalDate.now().plusDays(30).toString(), String.valueOf(hire.get("expected_end_date")).substring(0, 10));
    }
}
