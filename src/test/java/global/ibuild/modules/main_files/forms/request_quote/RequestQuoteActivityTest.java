/*
 * A Robolectric test for a customer requesting contractor bids on a project. It creates a project
 * with one service on the test server, then launches RequestQuoteActivity in GENERAL item type and
 * BID request type. It walks the title, service choice, note, dates and location pages, then
 * checks the last button's label, the success message and the stored quotation request.
 */
package global.ibuild.modules.main_files.forms.request_quote;

import static org.junit.Assert.assertEquals;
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
import global.ibuild.modules.support_modules.helpers.AppConfig;

/** The owner asks contractors for quotes on a new project (ProjectCreationActivity's "request bids"). */
public class RequestQuoteActivityTest extends FormSteps {

    @Test
    public void ownerRequestsQuotes() throws Exception {
        logIn(AppConfig.customer, "Amani");
        long plumbing = call("POST", "services", new JSONObject().put("name", "Plumbing")).getLong("data");
        long project = call("POST", "projects", new JSONObject().put("name", "Nyali office block").put("type", "commercial")
                .put("services", new JSONArray().put(plumbing))).getLong("data");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestQuoteActivity.class);
        // Together these extras choose the general bid flow, and the project id is passed as a
        // string.
        intent.putExtra(ExtrasTag.item_type.name(), RequestQuoteActivity.Type.GENERAL);
        intent.putExtra(ExtrasTag.requestType.name(), RequestQuoteActivity.RequestType.BID);
        intent.putExtra(ExtrasTag.projectId.name(), String.valueOf(project));
        RequestQuoteActivity form = launch(RequestQuoteActivity.class, intent);
        // The pages arrive after loading, and the test waits for more than one before stepping
        // through them.
        assertTrue(waitFor(() -> form.getPages().size() > 1));
        type(page(form).requireView(), R.id.input_view, "Plumbing of the ground floor");
        next(form);
        // Selects the project's Plumbing service on the services page.
        tap(page(form).requireView(), "Plumbing");
        next(form);
        type(page(form).requireView(), R.id.input_view, "Visits on weekdays only");
        next(form);
        // Picks a range from 14 to 40 days ahead; only the start date is checked against the
        // record below.
        tapDates(page(form).requireView(), LocalDate.now().plusDays(14), LocalDate.now().plusDays(40));
        next(form);
        locate(page(form), -4.03, 39.71);
        // On the last page, the Next button reads request_quotes instead of its usual label.
        assertEquals(form.getString(R.string.request_quotes), ((TextView) form.findViewById(R.id.btn_next)).getText().toString());
        next(form);

        // Sending is asynchronous, so the test waits for the success layout to become visible.
        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertEquals(form.getString(R.string.request_quote_sent), ((TextView) form.findViewById(R.id.success_message)).getText().toString());
        Map<String, Object> request = server.records("projectsquotationrequests").get(0);
        // project_id is compared as a long against the stored value.
        assertEquals(project, request.get("project_id"));
        assertEquals("Plumbing of the ground floor", request.get("title"));
        assertEquals("Visits on weekdays only", request.get("note"));
        // The request's services list names the project's service link record, not the service id.
        assertEquals(String.valueOf(server.records("projects_services").get(0).get("id")), String.valueOf(((List<?>) request.get("services")).get(0)));
        // targets.roles holds the contractor's id from AppConfig as its first entry, so the
        // request is aimed at contractors.
        assertEquals(String.valueOf(AppConfig.contractor.getId().val()), String.valueOf(((List<?>) ((Map<?, ?>) request.get("targets")).get("roles")).get(0)));
        // Only the yyyy-MM-dd prefix of the stored start date is compared.
        assertEquals(LocalDate.now().plusDays(14).toString(), String.valueOf(request.get("expected_start_date")).substring(0, 10));
    }
}
