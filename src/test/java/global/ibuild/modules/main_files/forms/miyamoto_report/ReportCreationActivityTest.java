/*
 * Tests the phase report form as a professional engineer: filling and sending a report, a
 * twelve-item checklist, and the item guidance dialog surviving or closing as the screen changes.
 * reportOn() posts a checklist with one phase holding the given items and reads it back from the
 * server. It launches the form with the project, that raw JSON and the wrapped phase id, names the
 * report and sets a location. The typed ids are built as prefix × 100,000,000,000 + 1, so PHASE is
 * 11,700,000,000,001. Each test then finds an item's row by short name and taps a status, enters
 * notes or opens the guidance.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** An engineer reports on a project phase against its checklist (PhaseDetailActivity's "create report"). */
public class ReportCreationActivityTest extends FormSteps {

    /** Typed ids of the backend's checklist reference data (ID.java: phases 117, checklist items 116). */
    private static final long PHASE = 117 * 100_000_000_000L + 1, ITEM = 116 * 100_000_000_000L + 1;

    @Test
    public void engineerSubmitsPhaseReport() throws Exception {
        // The logged-in user's id, expected as the report's user_id.
        long me = logIn(AppConfig.engineer, "Amani");
        // Marks the session as a professional before any form opens.
        SessionManager.session().setIsProfessional(true);
        long project = call("POST", "projects", new JSONObject().put("name", "Kilimani flats")).getLong("data");
        // The item allows not-applicable and asks for no photos, so a status and notes are all
        // this test supplies.
        JSONObject item = new JSONObject().put("id", ITEM).put("name", "Footing depth as drawn").put("short_name", "Footings")
                .put("phase_id", PHASE).put("allow_for_not_applicable", true).put("minimum_photos_required", 0);
        ReportCreationActivity form = reportOn(project, new JSONArray().put(item));
        ChecklistItemsFormNew items = page(form);
        View footings = row(items.requireView(), "Footings");
        // Taps the status labeled item_complete in the item's status list.
        tap(footings.findViewById(R.id.statusesRecycler), form.getString(R.string.item_complete));
        ((EditText) footings.findViewById(R.id.comments)).setText("Depth checked at three points");
        // Next on the items page sends the report.
        next(form);

        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertEquals(form.getString(R.string.congratulations_report), ((TextView) form.findViewById(R.id.success_message)).getText().toString());
        Map<String, Object> report = server.records("miyamoto/reports").get(0);
        assertEquals("Week 3 site visit", report.get("name"));
        assertEquals(project, report.get("project_id"));
        assertEquals(PHASE, report.get("phase_id"));
        assertEquals(me, report.get("user_id"));
        Map<String, Object> update = server.records("miyamoto/checklistupdates").get(0);
        assertEquals(ITEM, update.get("checklist_item_id"));
        // The item_complete status tapped above is expected to be stored as "certified".
        assertEquals("certified", update.get("set_status"));
        assertEquals("Depth checked at three points", update.get("notes"));
        // The checklist update is linked to the report created in the same submit.
        assertEquals(report.get("id"), update.get("report_id"));
    }

    /** A checklist of one phase with these items, its report named and the items page open where the phone is. */
    private ReportCreationActivity reportOn(long project, JSONArray items) throws Exception {
        // One phase with id PHASE, rank 1 and no reports yet, holding the given items.
        long checklist = call("POST", "miyamoto/checklists", new JSONObject().put("name", "Residential checklist").put("project_id", project)
                .put("phases", new JSONArray().put(new JSONObject().put("id", PHASE).put("name", "Foundation").put("rank_order", 1)
                        .put("checklist_items", items).put("reports", new JSONArray())))).getLong("data");
        // The checklist is read back as the server returns it, and that raw JSON is what the form
        // receives.
        JSONObject raw = call("GET", "miyamoto/checklists/" + checklist, null).getJSONObject("data");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportCreationActivity.class);
        // The project id travels under the item_id extra.
        intent.putExtra(ExtrasTag.item_id.name(), project);
        intent.putExtra(ExtrasTag.res.name(), raw.toString());
        // The phase id is passed in its wrapped ID form, not as a bare long.
        intent.putExtra(ExtrasTag.phaseId.name(), ID.Phase.wrap(PHASE));
        ReportCreationActivity form = launch(ReportCreationActivity.class, intent);
        // The first page takes the report's name and next moves on to the items page.
        type(page(form).requireView(), R.id.input_view, "Week 3 site visit");
        next(form);
        ChecklistItemsFormNew page = page(form);
        // The location is handed to the items page through its own location callback.
        locate(page.getMLocationCallback(), -1.29, 36.78);
        return form;
    }

    /** A phase with more checklist items than fit on the screen: the items answered are reported. */
    @Test
    public void reportOnALongChecklistIsSent() throws Exception {
        logIn(AppConfig.engineer, "Amani");
        SessionManager.session().setIsProfessional(true);
        long project = call("POST", "projects", new JSONObject().put("name", "Kilimani flats")).getLong("data");
        JSONArray items = new JSONArray();
        // Items ITEM+0 to ITEM+11, short-named "Item 0" to "Item 11".
        for (int i = 0; i < 12; i++)
            items.put(new JSONObject().put("id", ITEM + i).put("name", "Check " + i).put("short_name", "Item " + i)
                    .put("phase_id", PHASE).put("allow_for_not_applicable", true).put("minimum_photos_required", 0));
        ReportCreationActivity form = reportOn(project, items);
        ChecklistItemsFormNew page = page(form);
        View first = row(page.requireView(), "Item 11"); // shown first: the list is reversed
        tap(first.findViewById(R.id.statusesRecycler), form.getString(R.string.item_complete));
        ((EditText) first.findViewById(R.id.comments)).setText("Depth checked at three points");
        next(form);

        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        Map<String, Object> update = server.records("miyamoto/checklistupdates").get(0);
        // The answered row is "Item 11", so its id is ITEM + 11.
        assertEquals(ITEM + 11, update.get("checklist_item_id"));
        assertEquals("certified", update.get("set_status"));
    }

    /** The checklist item's guidance open when the screen is recreated (rotation) closes. */
    @Test
    public void itemGuidanceClosesWhenTheScreenIsRecreated() throws Exception {
        logIn(AppConfig.engineer, "Amani");
        SessionManager.session().setIsProfessional(true);
        long project = call("POST", "projects", new JSONObject().put("name", "Kilimani flats")).getLong("data");
        ReportCreationActivity form = reportOn(project, new JSONArray().put(new JSONObject().put("id", ITEM).put("name", "Footing depth as drawn")
                .put("short_name", "Footings").put("photo_guidance", "Stand back. Show the trench.").put("phase_id", PHASE)
                .put("allow_for_not_applicable", true).put("minimum_photos_required", 0)));
        // Tapping the item's title opens its guidance dialog.
        row(page(form).requireView(), "Footings").findViewById(R.id.title).performClick();
        idle();
        // The dialog's prompt shows the item's short name.
        assertEquals("Footings", ((TextView) dialogView(R.id.prompt)).getText().toString());

        form.recreate(); // as a rotation: the activity's controller recreates it
        idle();
        // After recreation no dialog with a prompt is left.
        assertNull(dialogView(R.id.prompt));
    }

    /** The guidance closed before the item's picture has come in stays closed when the picture arrives. */
    @Test
    public void itemGuidanceClosedBeforeItsPictureArrives() throws Exception {
        logIn(AppConfig.engineer, "Amani");
        SessionManager.session().setIsProfessional(true);
        K.initImageLoader(RuntimeEnvironment.getApplication()); // as SplashActivity does on the app's start
        // The picture is served by the fake server, so the loader fetches it over HTTP.
        String picture = server.baseUrl() + "files/default_avatar.png";
        long project = call("POST", "projects", new JSONObject().put("name", "Kilimani flats")).getLong("data");
        ReportCreationActivity form = reportOn(project, new JSONArray().put(new JSONObject().put("id", ITEM).put("name", "Footing depth as drawn")
                .put("short_name", "Footings").put("photo_guidance", "Stand back.").put("featured_image_url", picture).put("phase_id", PHASE)
                .put("allow_for_not_applicable", true).put("minimum_photos_required", 0)));
        ImageLoader.getInstance().pause(); // the picture is still on its way while the sheet is closed
        row(page(form).requireView(), "Footings").findViewById(R.id.title).performClick();
        idle();
        // Closes the sheet while loading is paused.
        dialogView(R.id.cancel).performClick();
        ImageLoader.getInstance().resume();

        // The picture showing up in the loader's memory cache means its download and decode are
        // done.
        assertTrue(waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(picture, ImageLoader.getInstance().getMemoryCache()).isEmpty()));
        // A short pause before idle so the loader's hand-off to the closed sheet can be posted
        // first.
        Thread.sleep(100);
        idle(); // the picture handed to the closed sheet
        // The sheet, once closed, must not reopen when the picture lands.
        assertNull(dialogView(R.id.prompt));
    }
}
