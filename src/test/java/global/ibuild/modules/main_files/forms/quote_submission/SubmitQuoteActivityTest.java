/*
 * Robolectric tests for a contractor quoting on a customer's tender. Each test first logs in as
 * the customer to create a service, a project using it, and a tender naming the project's service
 * link. It then logs in as the contractor and launches SubmitQuoteActivity with the tender id. The
 * form builds its pages only after the tender loads, so every test waits for getPages() to be
 * non-empty. The first test walks budget, location, dates, note and review, then checks the stored
 * quote and the success screen. The rest check when the budget page's Next is enabled.
 */
package global.ibuild.modules.main_files.forms.quote_submission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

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
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** A contractor submits a quote for a tender (TenderListingFragment's "submit quote"). */
public class SubmitQuoteActivityTest extends FormSteps {

    @Test
    public void contractorQuotesForTender() throws Exception {
        logIn(AppConfig.customer, "Amani");
        long plumbing = call("POST", "services", new JSONObject().put("name", "Plumbing")).getLong("data");
        long project = call("POST", "projects", new JSONObject().put("name", "Nyali office block")
                .put("services", new JSONArray().put(plumbing))).getLong("data");
        // The tender refers to the project's service link record from projects_services, not to
        // the service id itself.
        long projectService = (Long) server.records("projects_services").get(0).get("id");
        long tender = call("POST", "projectsquotationrequests", new JSONObject().put("project_id", project)
                .put("title", "Plumbing works").put("services", new JSONArray().put(projectService))).getLong("data");
        // The contractor logs in before launching, so the quote is submitted under that business.
        logIn(AppConfig.contractor, "Baraka");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitQuoteActivity.class);
        // The tender id is passed as a string.
        intent.putExtra(ExtrasTag.tenderId.name(), String.valueOf(tender));
        SubmitQuoteActivity form = launch(SubmitQuoteActivity.class, intent);
        assertTrue(waitFor(() -> !form.getPages().isEmpty()));
        ((EditText) row(page(form).requireView(), "Plumbing").findViewById(R.id.cost)).setText("150000");
        next(form);
        // Sets the location page to latitude -4.03 and longitude 39.71.
        locate(page(form), -4.03, 39.71);
        next(form);
        // Picks a range from 20 to 50 days ahead.
        tapDates(page(form).requireView(), LocalDate.now().plusDays(20), LocalDate.now().plusDays(50));
        next(form);
        type(page(form).requireView(), R.id.input_view, "Includes all pipes and fittings");
        next(form);
        next(form); // the review: Submit

        // Submitting reaches the server asynchronously, so the test waits for the quote record to
        // appear.
        assertTrue(waitFor(() -> !server.records("projectsquotations").isEmpty()));
        Map<String, Object> quote = server.records("projectsquotations").get(0);
        assertEquals(String.valueOf(tender), String.valueOf(quote.get("request_id")));
        assertEquals(String.valueOf(project), String.valueOf(quote.get("project_id")));
        // The quote belongs to the business of the contractor who is logged in.
        assertEquals(SessionManager.session().getBusinessLoggedInId().val(), quote.get("business_id"));
        assertEquals("Includes all pipes and fittings", quote.get("note"));
        // The quote's "boq" map holds a "services" list, and its first entry pairs the project
        // service link with the quoted amount.
        Map<?, ?> service = (Map<?, ?>) ((List<?>) ((Map<?, ?>) quote.get("boq")).get("services")).get(0);
        assertEquals(String.valueOf(projectService), String.valueOf(service.get("project_service_id")));
        // The amount is parsed from its string form, so a numeric or a string value of 150000 both
        // pass.
        assertEquals(150000.0, Double.parseDouble(String.valueOf(service.get("amount"))), 0);
        // After a successful submit, a SharedMainActivity is started with the quote_submitted
        // title extra.
        Intent success = nextStarted(form);
        assertEquals(SharedMainActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(form.getString(R.string.quote_submitted), success.getStringExtra("title"));
    }

    @Test
    public void budgetSumsTheServicesAndNeedsEveryAmount() throws Exception {
        logIn(AppConfig.customer, "Amani");
        JSONArray services = new JSONArray();
        for (String name : new String[]{"Plumbing", "Wiring"})
            services.put(call("POST", "services", new JSONObject().put("name", name)).getLong("data"));
        long project = call("POST", "projects", new JSONObject().put("name", "Nyali office block").put("services", services)).getLong("data");
        JSONArray wanted = new JSONArray();
        // Every project service link goes into the tender, so the budget page shows a row for both
        // Plumbing and Wiring.
        for (Map<String, Object> ps : server.records("projects_services")) wanted.put(ps.get("id"));
        long tender = call("POST", "projectsquotationrequests", new JSONObject().put("project_id", project).put("services", wanted)).getLong("data");
        logIn(AppConfig.contractor, "Baraka");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitQuoteActivity.class);
        intent.putExtra(ExtrasTag.tenderId.name(), String.valueOf(tender));
        SubmitQuoteActivity form = launch(SubmitQuoteActivity.class, intent);
        assertTrue(waitFor(() -> !form.getPages().isEmpty()));
        // The budget page's view is kept so that both rows can be filled from it.
        android.view.View budget = page(form).requireView();
        ((EditText) row(budget, "Plumbing").findViewById(R.id.cost)).setText("1000");
        // idle runs pending main-looper work, such as the text-change handling, before the button
        // state is read.
        idle();
        assertTrue(!form.findViewById(R.id.btn_next).isEnabled()); // Wiring has no amount yet
        ((EditText) row(budget, "Wiring").findViewById(R.id.cost)).setText("2500");
        idle();
        assertTrue(form.findViewById(R.id.btn_next).isEnabled());
        String subtotal = ((android.widget.TextView) budget.findViewById(R.id.subtotal)).getText().toString();
        // The subtotal is 1000 + 2500 = 3500. Commas are stripped so that a grouped "3,500" also
        // matches, and the text is shown if the check fails.
        assertTrue(subtotal, subtotal.replace(",", "").contains("3500"));
    }

    /** A customer's plumbing tender for the Nyali office block, opened for the contractor Baraka (logged in). */
    private Intent plumbingTender() throws Exception {
        logIn(AppConfig.customer, "Amani");
        long plumbing = call("POST", "services", new JSONObject().put("name", "Plumbing")).getLong("data");
        long project = call("POST", "projects", new JSONObject().put("name", "Nyali office block")
                .put("services", new JSONArray().put(plumbing))).getLong("data");
        long tender = call("POST", "projectsquotationrequests", new JSONObject().put("project_id", project)
                .put("services", new JSONArray().put(server.records("projects_services").get(0).get("id")))).getLong("data");
        logIn(AppConfig.contractor, "Baraka");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitQuoteActivity.class);
        intent.putExtra(ExtrasTag.tenderId.name(), String.valueOf(tender));
        return intent;
    }

    /** The budget page first opened, before any amount is typed, keeps Next disabled. */
    @Test
    public void budgetNeedsAnAmountBeforeAnyEdit() throws Exception {
        Intent intent = plumbingTender();
        SubmitQuoteActivity form = launch(SubmitQuoteActivity.class, intent);
        assertTrue(waitFor(() -> !form.getPages().isEmpty()));
        page(form);
        idle();
        // No amount has been typed, so Next stays disabled on the budget page as first shown.
        assertTrue(!form.findViewById(R.id.btn_next).isEnabled());
    }

    /** The budget page on screen when the screen is recreated (rotation) is built again from the tender. */
    @Test
    public void budgetIsBuiltAgainWhenTheScreenIsRecreated() throws Exception {
        Intent intent = plumbingTender();
        org.robolectric.android.controller.ActivityController<SubmitQuoteActivity> screen =
                org.robolectric.Robolectric.buildActivity(SubmitQuoteActivity.class, intent).setup();
        assertTrue(waitFor(() -> !screen.get().getPages().isEmpty()));

        // recreate replaces the activity with a new instance, so the form is read again from
        // screen.get() afterwards.
        screen.recreate();
        SubmitQuoteActivity form = screen.get();
        // The new instance builds its pages again, so the wait is repeated before the budget row
        // is used.
        assertTrue(waitFor(() -> !form.getPages().isEmpty()));
        ((EditText) row(page(form).requireView(), "Plumbing").findViewById(R.id.cost)).setText("1000");
        idle();
        assertTrue(form.findViewById(R.id.btn_next).isEnabled());
    }
}
