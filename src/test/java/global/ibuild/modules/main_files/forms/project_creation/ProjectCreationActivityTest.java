/*
 * Tests the project creation form for customers and architects: a full submit with a document, an
 * architect's fee left unpaid, drafts that reopen on a saved page, a repeat pass over the size
 * page, recycled repair note rows, a size kept in feet, and sections shown as picked. open()
 * launches the form with the "all" fragment type. describe() and attach() are shared steps for the
 * commercial pages and the document upload. Drafts are seeded through the default shared
 * preferences: the answers go under "project_creation" and the page index under
 * "project_creationIndex".
 */
package global.ibuild.modules.main_files.forms.project_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.projects_module.adapters.RepairNotesAdapter;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.libraries.enums.ShowingFragmentType;

/** A customer creates a project from the home tile (NavListener 1003). */
public class ProjectCreationActivityTest extends FormSteps {

    /**
     * The intent carries the "all" showing-fragment type that each test here relies on.
     */
    static ProjectCreationActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectCreationActivity.class);
        Utils.putIntentShowingFragmentType(intent, ShowingFragmentType.all);
        return launch(ProjectCreationActivity.class, intent);
    }

    /** Type, name, description and size of a commercial project, up to its services page. */
    static void describe(ProjectCreationActivity form, String name) {
        tap(page(form).requireView(), form.getString(R.string.project_type_commercial));
        next(form);
        type(page(form).requireView(), R.id.input_view, name);
        next(form);
        type(page(form).requireView(), R.id.input_view, "Four floors of offices over shops");
        next(form);
        type(page(form).requireView(), R.id.size, "600");
        type(page(form).requireView(), R.id.budget, "25000000");
        next(form);
    }

    /** On a documents page: "upload document", and the file picker answers with this file. */
    static void attach(ProjectCreationActivity form, String name) throws Exception {
        java.io.File file = new java.io.File(form.getCacheDir(), name);
        // The file only needs content; the asserted document name is taken from the file name.
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 site plan".getBytes());
        choose(page(form).requireView().findViewById(R.id.fab), form.getString(R.string.upload_document));
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The document picker must be started with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker with the file's Uri as if the user had picked it.
        shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        idle();
    }

    @Test
    public void customerCreatesProject() throws Exception {
        long me = logIn(AppConfig.customer, "Amani");
        call("POST", "services", new JSONObject().put("name", "Plumbing"));
        countyAndSubCounty("Mombasa", "Nyali");
        ProjectCreationActivity form = open();
        describe(form, "Nyali office block");
        View services = page(form).requireView();
        // Waits for the services list to get its adapter before tapping a service.
        assertTrue(waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) services.findViewById(R.id.recycler)).getAdapter() != null));
        tap(services, "Plumbing");
        next(form); // no wizard questions for the service: they are skipped
        // The labor_only choice is expected to be stored as "labor-only".
        tap(page(form).requireView(), form.getString(R.string.labor_only));
        next(form);
        pickLocation(form, "Mombasa", "Nyali", -4.03, 39.71);
        next(form);
        // A start 7 days ahead, the value checked in expected_start_date.
        tapDates(page(form).requireView(), LocalDate.now().plusDays(7), LocalDate.now().plusDays(90));
        next(form);
        locate(page(form), -4.03, 39.71);
        attach(form, "site-plan.pdf");
        // On the last page, next is labeled create_project.
        assertEquals(form.getString(R.string.create_project), ((TextView) form.findViewById(R.id.btn_next)).getText().toString());
        next(form);

        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertEquals(form.getString(R.string.project_created), ((TextView) form.findViewById(R.id.success_message)).getText().toString());
        Map<String, Object> project = server.records("projects").get(0);
        assertEquals("Nyali office block", project.get("name"));
        assertEquals("commercial", project.get("type"));
        assertEquals("labor-only", project.get("contract_type"));
        // Compared as strings because the id in the services list and the service record's id may
        // have different number types.
        assertEquals(String.valueOf(server.records("services").get(0).get("id")), String.valueOf(((List<?>) project.get("services")).get(0)));
        assertTrue(String.valueOf(project.get("latitude")).startsWith("-4.03"));
        assertEquals(LocalDate.now().plusDays(7).toString(), String.valueOf(project.get("expected_start_date")).substring(0, 10));
        assertEquals(me, project.get("created_by"));
        // The document is linked after the project, so its join row is waited for on its own.
        assertTrue(waitFor(() -> !server.records("projects_documents").isEmpty()));
        Map<String, Object> doc = server.records("documents").get(0);
        // Checked with endsWith, so any prefix the upload adds to the name still passes.
        assertTrue(String.valueOf(doc.get("name")).endsWith("site-plan.pdf"));
        assertEquals(doc.get("id"), server.records("projects_documents").get(0).get("document_id"));
        assertEquals(project.get("id"), server.records("projects_documents").get(0).get("project_id"));
    }

    @Test
    public void architectsProjectFeeStaysUnpaid() throws Exception {
        logIn(AppConfig.architect, "Amani");
        SessionManager.session().setIsProfessional(true); // as DashboardActivity sets it for architects
        call("POST", "miyamoto/checklists", new JSONObject().put("name", "ATC-20 rapid evaluation"));
        countyAndSubCounty("Nairobi", "Kilimani");
        ProjectCreationActivity form = open();
        // The architect's form starts with the name page, with no project type page first.
        type(page(form).requireView(), R.id.input_view, "Kilimani flats assessment");
        next(form);
        type(page(form).requireView(), R.id.input_view, "Post-earthquake check of a five storey block");
        next(form);
        // Only a size is typed here; the budget is left empty.
        type(page(form).requireView(), R.id.size, "900");
        next(form);
        pickLocation(form, "Nairobi", "Kilimani", -1.29, 36.78);
        next(form);
        tapDates(page(form).requireView(), LocalDate.now().plusDays(1), LocalDate.now().plusDays(5));
        next(form);
        View extras = page(form).requireView();
        // Waits until the checklist field is clickable before choosing from it.
        assertTrue(waitFor(() -> extras.findViewById(R.id.checklist).hasOnClickListeners()));
        choose(extras.findViewById(R.id.checklist), "ATC-20 rapid evaluation");
        next(form);
        locate(page(form), -1.29, 36.78);
        next(form);

        // the project fee is asked for first, confirmed by PIN, then paid at the PayPal checkout
        androidx.fragment.app.Fragment sheet = form.getSupportFragmentManager().findFragmentByTag("pin");
        // Waits for the "pin" sheet to show its inner page before reading it.
        assertTrue(waitFor(() -> !sheet.getChildFragmentManager().getFragments().isEmpty()));
        View pin = sheet.getChildFragmentManager().getFragments().get(0).requireView();
        // The prompt asks for the PIN to pay the fee before any project exists.
        assertTrue(((TextView) pin.findViewById(R.id.textView12)).getText().toString().startsWith("Enter your PIN to pay "));
        // PIN comes from FormSteps, the same PIN the logged-in user is set up with.
        type(pin, R.id.pin, PIN);
        pin.findViewById(R.id.btn_action).performClick();
        idle();
        Intent checkout = nextStarted(form);
        // After the PIN the form starts PayPal's payment screen.
        assertEquals(com.paypal.android.sdk.payments.PaymentActivity.class.getName(), checkout.getComponent().getClassName());
        // the checkout can't be completed here: the user comes back without paying
        shadowOf(form).receiveResult(checkout, android.app.Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled checkout must leave no project, no success layout and the create_project
        // button still offered.
        assertTrue(server.records("projects").isEmpty());
        assertEquals(View.GONE, form.findViewById(R.id.successLayout).getVisibility());
        assertEquals(form.getString(R.string.create_project), ((TextView) form.findViewById(R.id.btn_next)).getText().toString());
    }

    /** A draft saved on the third page reopens there; Previous goes back one page and Next goes on from it. */
    @Test
    public void draftReopensAndGoesBackOnePage() throws Exception {
        logIn(AppConfig.architect, "Amani");
        SessionManager.session().setIsProfessional(true);
        // Index 2 makes the draft reopen on the third page, which is ProjectExtras.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("project_creation", new JSONObject().put("name", "Kilimani flats assessment")
                        .put("description", "Post-earthquake check of a five storey block").toString())
                .putInt("project_creationIndex", 2).apply();
        ProjectCreationActivity form = open();
        assertTrue(page(form) instanceof ProjectExtras);
        form.findViewById(R.id.btn_back).performClick();
        // Previous goes to the page at index 1, the exact instance held in getPages().
        assertSame(form.getPages().get(1), page(form));
        assertEquals(1, form.getCurrentPosition());
        // Next from the second page returns to ProjectExtras.
        next(form);
        assertTrue(page(form) instanceof ProjectExtras);
    }

    /** The size page passed a second time (Previous, then Next again) keeps its one unit. */
    @Test
    public void unitIsSavedOnceWhenItsPageIsPassedAgain() throws Exception {
        logIn(AppConfig.customer, "Amani");
        ProjectCreationActivity form = open();
        // describe() passes the size page once; Previous goes back to it and next passes it a
        // second time.
        describe(form, "Nyali office block");
        form.findViewById(R.id.btn_back).performClick();
        assertTrue(page(form) instanceof ProjectExtras);
        next(form);
        // The units array still has one entry, not one per pass.
        assertEquals(1, ((org.json.JSONArray) form.getPayloadValue("units")).length());
    }

    /** A repair notes row reused for the next category shows that category's notes, not the text typed for the first. */
    @Test
    public void reusedRepairNotesRowShowsItsOwnNotes() throws Exception {
        logIn(AppConfig.customer, "Amani");
        ProjectCreationActivity form = open();
        // Two categories, so one row can be bound to each in turn.
        List<RepairCategoryModel> categories = List.of(new RepairCategoryModel(), new RepairCategoryModel());
        RepairNotesAdapter notes = new RepairNotesAdapter(form, categories);
        // A single holder bound to category 0 and then to 1 acts as a row reused by the list.
        RepairNotesAdapter.QuestionViewHolder row = notes.onCreateViewHolder(new android.widget.FrameLayout(form), 0);
        notes.onBindViewHolder(row, 0);
        TextView field = row.itemView.findViewById(R.id.extra_repair_text);
        field.setText("Cracked plaster");
        // Binding the same holder to category 1 must clear the text typed for category 0.
        notes.onBindViewHolder(row, 1);
        assertEquals("", field.getText().toString());
        // The typed text stays with the first category's notes.
        assertEquals("Cracked plaster", categories.get(0).getNotes());
    }

    /** A size typed in square feet (a US user) and saved in a draft shows as typed when the draft reopens on its page. */
    @Test
    public void sizeShowsInItsOwnUnitWhenItsDraftReopens() throws Exception {
        logIn(AppConfig.architect, "Amani");
        SessionManager.session().setIsProfessional(true);
        // The user is set to the USA, whose size unit here is square feet.
        SessionManager.session().getUser().setCountry_id(global.ibuild.libraries.enums.ClientCountry.USA.ibuildCountry());
        // 600 ft² × 0.092903 ≈ 55.7418 m², so the draft holds both the typed value and its metric
        // form.
        JSONObject unit = new JSONObject().put("number_of_bedrooms", 3).put("number_of_bathrooms", 2)
                .put("area", 600.0).put("area_uom", "FTK").put("area_square_metres", "55.7418");
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("project_creation", new JSONObject().put("name", "Kilimani flats assessment")
                        .put("units", new org.json.JSONArray().put(unit)).toString())
                .putInt("project_creationIndex", 2).apply();
        ProjectCreationActivity form = open();
        // The field shows the 600 typed, not the square metre value.
        assertEquals("600", ((global.ibuild.modules.main_files.custom_views.TextInput) page(form).requireView().findViewById(R.id.size)).getText());
    }

    /** The sections picked for a new home show as picked when the user comes back to their page. */
    @Test
    public void pickedSectionsShowAgainOnTheirPage() throws Exception {
        logIn(AppConfig.customer, "Amani");
        org.json.JSONArray sections = new org.json.JSONArray();
        for (String name : new String[]{"Walling", "Roofing"})
            sections.put(new JSONObject().put("id", call("POST", "sections", new JSONObject().put("name", name)).getLong("data")).put("name", name));
        // Puts the sections into the session in the {"data": [...]} shape the form reads.
        SessionManager.session().setProjectSectionsData(new JSONObject().put("data", sections)); // as the dashboard's home loads them
        ProjectCreationActivity form = open();
        // new_home leads through name, description and size to the sections page.
        tap(page(form).requireView(), form.getString(R.string.new_home));
        next(form);
        type(page(form).requireView(), R.id.input_view, "Lakeview Home");
        next(form);
        type(page(form).requireView(), R.id.input_view, "A four bedroom family home");
        next(form);
        type(page(form).requireView(), R.id.size, "120");
        next(form);
        tap(page(form).requireView(), "Roofing");
        next(form);
        // Previous from the next page returns to the sections page.
        form.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, row(page(form).requireView(), "Roofing").findViewById(R.id.selected).getVisibility());
        // Roofing shows as picked while Walling, never tapped, does not.
        assertEquals(View.GONE, row(page(form).requireView(), "Walling").findViewById(R.id.selected).getVisibility());
    }
}
