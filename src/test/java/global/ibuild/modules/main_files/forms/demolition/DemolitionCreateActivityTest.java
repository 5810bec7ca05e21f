/*
 * Tests the demolition repair-estimate form as an architect, against records seeded on the test
 * backend. assessedBuilding stores a repair type and a one-floor assessment and sets the device
 * location; openFromHome reaches the form through the dashboard tile; atTheDrawing goes on through
 * the assessment and comments pages. Child screens started for a result (drawing, repair,
 * duplicate, photo picker) are followed, driven, and their result intents handed back by hand
 * through Robolectric, which needs the request intent peeked before following. The tests then read
 * what the backend recorded and, in the main flow, reopen the estimate from the assessment screen.
 */
package global.ibuild.modules.main_files.forms.demolition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.main_files.forms.FormActivity;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.main_files.forms.SingleInputForm;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.main_files.v2.DashboardActivityTest;
import global.ibuild.modules.projects_module.activities.DamageAssessmentActivity;
import global.ibuild.modules.projects_module.fragments.DamageAssessmentRepairsFragment;
import global.ibuild.modules.projects_module.models.DamageAssessment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** An architect estimates the stabilisation repairs of a building they assessed (home tile "Demolition assessment"). */
@Config(qualifiers = "h1500dp")
public class DemolitionCreateActivityTest extends FormSteps {
    /**
     * Path prefix shared by every assessment-platform endpoint the tests post to or read back.
     */
    private static final String DEMOLITION = "miyamoto/demolition-assessment/";
    /** Typed ids (ID.java): building 965, floor plan 962, repair attribute 348, repair line item 346. */
    private static final long L = 100_000_000_000L, BUILDING = 965 * L + 1, PLAN = 962 * L + 1, HEIGHT = 348 * L + 1, STEEL = 346 * L + 1;
    /**
     * Id the backend gave the seeded repair type; the main test expects the stored repair, and the
     * copy, to refer to it.
     */
    private long type;

    /**
     * The assessment platform's records: the user's damage assessment of a building with one floor
     * plan not yet drawn, and a repair type whose steel line costs 1500 KES a metre, twice the height.
     */
    private void assessedBuilding(long me) throws Exception {
        // The single line item's formula multiplies the height attribute by two, so a height of 3
        // gives 6 units of steel and 6 × 1500 = 9000 KES.
        type = call("POST", DEMOLITION + "stabilization-repair-types", Utils.jo("name", "Column jacketing",
                "repair_type_attributes", new JSONArray().put(Utils.jo("id", HEIGHT, "name", "Height", "uom", "M", "input_type", "user_input")),
                "repair_type_line_items", new JSONArray().put(Utils.jo("id", STEEL, "name", "Steel angle", "uom", "M",
                        "formula", HEIGHT + " x 2", "cost_per_uom", 1500, "cost_per_uom_currency", "KES")))).getLong("data");
        // The assessment is posted with this user as owner, so it appears in the user's
        // assessments and on the form's first page.
        call("POST", "miyamoto/atc-20/assessments", Utils.jo("name", "Rapid evaluation", "user_id", me, "final_posting", "unsafe",
                "building", Utils.jo("id", BUILDING, "name", "Moi Avenue Flats", "building_contact", "+254700000001",
                        "levels_above_ground", 1, "levels_below_ground", 0, "footprint", "1200", "original_construction_date", "1998-01-01",
                        "major_structural_renovation_date", "2010-01-01", "timezone", "Africa/Nairobi", "created_by", me, "updated_by", me,
                        "created_at", "2026-12-01 08:00:00", "updated_at", "2026-12-01 08:00:00", "lat", "-1.28", "lng", "36.82",
                        "residential_units", 4, "residential_units_not_habitable", 1, "address", "Moi Avenue",
                        "floor_plans", new JSONArray().put(Utils.jo("id", PLAN, "building_id", BUILDING)))));
        // The same coordinates as the building are set as the user's last known location before
        // the form opens.
        SessionManager.session().setUserLastKnownLocation(new JSONObject().put("lat", -1.28).put("lng", 36.82));
    }

    /** The home tile opens the form (the dashboard first loads the repair types); its first page picks the assessment. */
    private FormActivity openFromHome() throws Exception {
        // The dashboard is taken from the dashboard test's helpers, so the form is reached the way
        // a user would reach it.
        DashboardActivity dash = DashboardActivityTest.dashboard();
        RecyclerView stats = DashboardActivityTest.shown(dash).requireView().findViewById(R.id.statsRecycler);
        // Four stats rows are used as the sign that the dashboard has finished loading before the
        // tile is tapped.
        assertTrue("stats loaded", waitFor(() -> stats.getChildCount() == 4));
        DashboardActivityTest.row(DashboardActivityTest.shown(dash).requireView().findViewById(R.id.navRecycler), R.id.title,
                dash.getString(R.string.demolition_assessment)).performClick();
        // The form is launched with the exact intent the dashboard started, so it gets whatever
        // extras the tile adds.
        FormActivity form = launch(DemolitionCreateActivity.class, DashboardActivityTest.nextIntent(dash));
        // Waits until the assessment field is clickable, i.e. the form has its assessment options
        // ready.
        assertTrue(waitFor(() -> page(form).requireView().findViewById(R.id.project).hasOnClickListeners()));
        return form;
    }

    private static void pickAssessment(FormActivity form) {
        // The sheet row joins the assessment name and the building name; choose matches on the
        // row's leading text.
        choose(page(form).requireView().findViewById(R.id.project), "Rapid evaluation - Moi Avenue Flats");
        next(form);
        // The comments page is a SingleInputForm, so reaching it confirms the pick was accepted.
        assertTrue(waitFor(() -> page(form) instanceof SingleInputForm));
    }

    /** The sketch of the floor: strokes drawn with a finger on DrawPlanActivity's canvas. */
    private static void stroke(View canvas, float... xy) {
        // Every event shares one down time; event times are offset by the pair index, so
        // (50,50,300,50,300,300) gives DOWN at t, MOVE at t+2 and UP at t+4.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair presses, the last pair lifts and every pair in between moves, so a
            // call needs at least two points for the stroke to end.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
    }

    /** The intent the form (or its page) started for a result, kept to hand the result back. */
    private static Intent request(FormActivity form) {
        // Peeking leaves the started intent queued for follow, while giving the test the request
        // object that receiveResult needs to match.
        return shadowOf(form).peekNextStartedActivityForResult().intent;
    }

    /** The assessed building's form, its first page filled, on the floor drawing page. */
    private FormActivity atTheDrawing(long me) throws Exception {
        assessedBuilding(me);
        FormActivity form = openFromHome();
        pickAssessment(form);
        // The comments typed here are what the estimate's description must hold later.
        type(page(form).requireView(), R.id.input_view, "Ground floor columns cracked");
        next(form);
        assertTrue(waitFor(() -> page(form) instanceof DrawingForm));
        return form;
    }

    @Test
    public void architectSketchesAFloorAndEstimatesARepairOnIt() throws Exception {
        long me = logIn(AppConfig.architect, "Atieno");
        FormActivity form = atTheDrawing(me);

        // Tapping the sketch area starts the drawing screen for a result.
        page(form).requireView().findViewById(R.id.draw_view).performClick();
        Intent drawing = request(form);
        Activity draw = follow(form);
        stroke(draw.findViewById(R.id.draw_view), 50, 50, 300, 50, 300, 300);
        draw.findViewById(R.id.btn_next).performClick();
        assertTrue(waitFor(draw::isFinishing));
        // Robolectric does not deliver results between activities, so the drawing's result intent
        // is handed back to the form here.
        shadowOf(form).receiveResult(drawing, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        next(form);
        assertTrue(waitFor(() -> page(form) instanceof RepairPointsForm));

        View plan = page(form).requireView().findViewById(R.id.floorPlan);
        // Touching at half width and a quarter of the height is what later shows up as a drawing y
        // coordinate of 0.25.
        plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, plan.getWidth() / 2f, plan.getHeight() / 4f, 0));
        idle();
        // The touch opens a sheet of repair types; picking the seeded one starts the repair screen
        // for a result.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Column jacketing");
        Intent repairRequest = request(form);
        Activity repair = follow(form);
        RecyclerView dimensions = repair.findViewById(R.id.dimensionsRecycler);
        // One dimension row is expected because the repair type has exactly one attribute, the
        // height.
        assertTrue(waitFor(() -> dimensions.getChildCount() == 1));
        ((EditText) dimensions.getChildAt(0).findViewById(R.id.inputField)).setText("3");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // its debounce, then the subtotal
        // The floating button opens a sheet whose upload-photo row starts a picker; the picker's
        // answer is faked with a file Uri to a PNG written to the cache.
        repair.findViewById(R.id.fab).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), repair.getString(R.string.upload_photo));
        shadowOf(repair).receiveResult(shadowOf(repair).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo(repair))));
        repair.findViewById(R.id.btn_next).performClick();
        // Finishing the repair asks, in an alert dialog, whether to upload the photo now.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // upload later
        assertTrue(waitFor(repair::isFinishing));
        shadowOf(form).receiveResult(repairRequest, Activity.RESULT_OK, shadowOf(repair).getResultIntent());

        // The same spot now hits the repair just placed, so the sheet offers actions on it instead
        // of new types.
        plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, plan.getWidth() / 2f, plan.getHeight() / 4f, 0)); // the repair placed
        idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(sheet, form.getString(R.string.duplicate_repair));
        // Confirming the duplicate choice starts the duplicate screen for a result.
        sheet.findViewById(R.id.confirm).performClick();
        idle();
        Intent duplicateRequest = request(form);
        Activity duplicate = follow(form);
        View copyPlan = duplicate.findViewById(R.id.floorPlan);
        // The copy is placed at three quarters of the plan's height, which must come back as 0.75.
        copyPlan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, copyPlan.getWidth() / 2f, copyPlan.getHeight() * 0.75f, 0));
        duplicate.findViewById(R.id.btn_next).performClick();
        assertTrue(waitFor(duplicate::isFinishing));
        shadowOf(form).receiveResult(duplicateRequest, Activity.RESULT_OK, shadowOf(duplicate).getResultIntent());
        // Next on the repair page submits the estimate, the repair, its line and the copy.
        next(form);

        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertEquals(form.getString(R.string.repair_service_requested), ((TextView) form.findViewById(R.id.success_message)).getText().toString());
        // Each records() list is in posting order, so index 0 is the first estimate and index 1 of
        // the repairs is the copy.
        Map<String, Object> estimate = server.records(DEMOLITION + "estimates").get(0);
        assertEquals(BUILDING, estimate.get("building_id"));
        assertEquals("Ground floor columns cracked", estimate.get("description"));
        Map<String, Object> stored = server.records(DEMOLITION + "stabilization-repairs").get(0);
        assertEquals(estimate.get("id"), stored.get("stabilization_estimate_id"));
        assertEquals(PLAN, stored.get("floor_plan_id"));
        assertEquals(type, stored.get("stabilization_repair_type_id"));
        assertEquals(0.25, ((Number) stored.get("drawing_y_coordinate")).doubleValue(), 0.01);
        // 9000 is the worked total: 6 units of steel at 1500 KES each.
        assertEquals(9000.0, ((Number) stored.get("estimated_cost")).doubleValue(), 0.001);
        Map<String, Object> line = server.records(DEMOLITION + "repair-type-line-estimate").get(0);
        assertEquals(stored.get("id"), line.get("stabilization_repair_id"));
        // Units are the formula's result for the typed height, 3 × 2.
        assertEquals(6.0, ((Number) line.get("units")).doubleValue(), 0.001);
        Map<String, Object> copy = server.records(DEMOLITION + "stabilization-repairs").get(1);
        // The copy's y coordinate is rounded to two decimals so an exact 0.75 can be compared
        // alongside the type and estimate ids in one list.
        assertEquals(List.of(type, estimate.get("id"), 0.75), List.of(copy.get("stabilization_repair_type_id"),
                copy.get("stabilization_estimate_id"), Math.round(((Number) copy.get("drawing_y_coordinate")).doubleValue() * 100) / 100.0));

        form.findViewById(R.id.goHome).performClick(); // "View repair estimate": the assessment's repairs tab
        DamageAssessmentActivity assessment = (DamageAssessmentActivity) follow(form);
        // The repairs tab appears only after the fragment is added, so it is checked for null
        // before its summary is read; two summary rows are waited for.
        assertTrue(waitFor(() -> repairsTab(assessment) != null && ((ViewGroup) repairsTab(assessment).findViewById(R.id.summary)).getChildCount() == 2));
        View summary = ((ViewGroup) repairsTab(assessment).findViewById(R.id.summary)).getChildAt(0);
        assertEquals("Column jacketing", ((TextView) summary.findViewById(R.id.key)).getText().toString());
        assertEquals("Ground floor columns cracked", ((TextView) repairsTab(assessment).findViewById(R.id.description)).getText().toString());
        // The kept photo is uploaded only when this status view is tapped, which is what brings
        // the file count to two.
        repairsTab(assessment).findViewById(R.id.status).performClick(); // the photo kept for later goes up now
        assertTrue(waitFor(() -> server.records("miyamoto/atc-20/assessmentfiles").size() == 2));
        List<Map<String, Object>> files = server.records("miyamoto/atc-20/assessmentfiles");
        // The sketch is filed against the floor plan and the photo against the stored repair, in
        // that order.
        assertEquals(List.of("floor_plan " + PLAN, "stabilization_repair " + stored.get("id")),
                List.of(files.get(0).get("target_type") + " " + files.get(0).get("target_primary_key"),
                        files.get(1).get("target_type") + " " + files.get(1).get("target_primary_key")));

        assessment.findViewById(R.id.btnDemolitionAssessment).performClick(); // the estimate again, from the assessment
        FormActivity again = (FormActivity) follow(assessment);
        // Reopening from the assessment skips the earlier pages and lands directly on the repair
        // page.
        assertTrue(waitFor(() -> page(again) instanceof RepairPointsForm));
        // The reopened form carries the existing estimate's id in its payload rather than starting
        // a new estimate.
        assertEquals(estimate.get("id"), again.getPayloadValue("estimate_id"));
    }

    /** The floor's repair page on screen when the assessment's form is recreated (rotation) offline is not left there without its plan. */
    @Test
    public void repairPageIsNotKeptWithoutItsPlanWhenTheScreenIsRecreated() throws Exception {
        long me = logIn(AppConfig.architect, "Atieno");
        FormActivity form = atTheDrawing(me);
        // The sketch is drawn so the floor has a plan before the form is opened from the
        // assessment instead.
        page(form).requireView().findViewById(R.id.draw_view).performClick();
        Activity draw = follow(form);
        stroke(draw.findViewById(R.id.draw_view), 50, 50, 300, 50, 300, 300);
        draw.findViewById(R.id.btn_next).performClick();
        assertTrue(waitFor(draw::isFinishing));

        // the assessment's form (DamageAssessmentActivity's button) opens on the floor's repairs
        DamageAssessment assessment = DamageAssessment.fromJsonArray(call("GET", "miyamoto/atc-20/assessments?uuid=" + me, null)
                .getJSONObject("data").getJSONArray("assessments")).get(0);
        // The form is started directly with the assessment as an extra, the way the assessment
        // screen opens it; setup runs it to resumed.
        ActivityController<DemolitionCreateActivity> screen = Robolectric.buildActivity(DemolitionCreateActivity.class,
                new Intent(form, DemolitionCreateActivity.class).putExtra("assessment", assessment)).setup();
        assertTrue(waitFor(() -> page(screen.get()) instanceof RepairPointsForm));

        SessionManager.session().setEnvironmentUrl("http://127.0.0.1:9/"); // offline: the form cannot load its floors again
        // Recreating the activity simulates a rotation, forcing the form to rebuild its pages
        // while the backend cannot be reached.
        screen.recreate();
        idle();
        // No fragment sits in the container afterwards, so the repair page is not restored without
        // its floor data.
        assertNull(page(screen.get()));
    }

    /** A copy placed on the plan, then tapped and its removal confirmed, is no longer among the copies to send. */
    @Test
    public void aRemovedCopyIsNotDuplicated() throws Exception {
        logIn(AppConfig.architect, "Atieno");
        // The duplicate screen takes the original repair as a JSON string, here placed at (0.5,
        // 0.25) on the plan.
        DuplicateRepairActivity duplicate = launch(DuplicateRepairActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                DuplicateRepairActivity.class).putExtra("stab_repair", Utils.jo("drawing_x_coordinate", 0.5, "drawing_y_coordinate", 0.25).toString()));
        idle();
        View plan = duplicate.findViewById(R.id.floorPlan);
        for (int tap = 0; tap < 2; tap++) // the copy placed, then tapped
            plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, plan.getWidth() / 2f, plan.getHeight() * 0.75f, 0));
        idle();
        ((androidx.fragment.app.DialogFragment) duplicate.getSupportFragmentManager().findFragmentByTag("remove")).requireView()
                .findViewById(R.id.confirm).performClick();
        // The duplicate list is read straight from the activity, so this checks the state that
        // would be sent.
        assertTrue(duplicate.getDuplicates().isEmpty());
    }

    /**
     * Scans every fragment the assessment screen holds for the repairs tab and returns its view,
     * or null while it is not added yet.
     */
    private static View repairsTab(DamageAssessmentActivity a) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DamageAssessmentRepairsFragment) return f.getView();
        return null;
    }

    /** A photo of the damage in the phone's storage. */
    private static File photo(Activity a) throws Exception {
        // A small 40 by 30 PNG in the activity's cache directory stands for the picked photo;
        // try-with-resources closes the stream once it is written.
        File f = new File(a.getCacheDir(), "column.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The form's checks: no assessment, no comments or an empty sketch go no further. */
    @Test
    public void formRefusesAMissingAssessmentCommentOrSketch() throws Exception {
        long me = logIn(AppConfig.architect, "Baraka");
        assessedBuilding(me);
        FormActivity form = openFromHome();
        // The form has opened, but Next must stay disabled until an assessment is chosen.
        assertFalse("Next before an assessment is picked", form.findViewById(R.id.btn_next).isEnabled());
        pickAssessment(form);

        assertFalse("Next without comments", form.findViewById(R.id.btn_next).isEnabled());
        type(page(form).requireView(), R.id.input_view, "Cracked beams");
        next(form);
        assertTrue(waitFor(() -> page(form) instanceof DrawingForm));
        // Arriving on the drawing page with no sketch leaves Next disabled.
        assertFalse("Next before the floor is sketched", form.findViewById(R.id.btn_next).isEnabled());

        page(form).requireView().findViewById(R.id.draw_view).performClick();
        Activity draw = follow(form);
        draw.findViewById(R.id.btn_next).performClick(); // an empty canvas
        // After the refused save the drawing screen's Next is enabled again and the screen stays
        // open, so an empty canvas is not accepted.
        assertTrue(waitFor(() -> draw.findViewById(R.id.btn_next).isEnabled()));
        assertFalse(draw.isFinishing());
    }

    /** Comments typed, wiped, then typed again: the estimate is posted once, with the comments finally given. */
    @Test
    public void estimateIsPostedWithTheFinalComments() throws Exception {
        long me = logIn(AppConfig.architect, "Atieno");
        assessedBuilding(me);
        FormActivity form = openFromHome();
        pickAssessment(form);
        // Each type call idles past the input's debounce, so every value, including the cleared
        // one, is seen by the page.
        type(page(form).requireView(), R.id.input_view, "Cracked");
        type(page(form).requireView(), R.id.input_view, "");
        next(form);
        type(page(form).requireView(), R.id.input_view, "Ground floor columns cracked");
        next(form);
        assertTrue(waitFor(() -> page(form) instanceof DrawingForm));
        // By the time the drawing page shows, exactly one estimate has been recorded, and it holds
        // the last text typed, not the earlier attempt.
        List<Map<String, Object>> estimates = server.records(DEMOLITION + "estimates");
        assertEquals(1, estimates.size());
        assertEquals("Ground floor columns cracked", estimates.get(0).get("description"));
    }
}
