/*
 * Drives the app's screens under Robolectric to check that milestone evidence photos, project
 * gallery photos, milestone gallery photos and project documents reach the stub server's records
 * and show up again in the UI. The tests log in and create server data through inherited helpers.
 * Screens are built from the intents the app started, or from intents made the way
 * SharedMainActivity's own are. The helper started takes the next started intent for a given
 * class. viewing opens project details until the session holds the viewed project, which the
 * gallery and document pages need. pickPhoto feeds a file through the app's Gallery picker, backed
 * by the Pictures provider.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.Camera.MilestoneCamera;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.modules.projects_module.activities.MilestoneDetailActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.fragments.MilestoneListingFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * Evidence photos of a milestone, a project's gallery and documents, and uploads to them.
 * Nothing in the app opens the gallery (GALLERY_VIEW_ACTIVITY_NAME) or documents
 * (DOCUMENTS_VIEW_ACTIVITY_NAME) pages, nor the gallery's upload page (ADD_GALLERY_PAGE, opened only
 * by the gallery page's button): these tests open them as SharedMainActivity.openActivity does, once
 * the project's details screen (which shows its gallery and documents) has made it the project viewed.
 */
public class MediaTest extends ProjectsAppTest {

    /** The intent from started for a screen of that type. */
    private static Intent started(android.app.Activity from, Class<?> type) {
        // A one-element array lets the lambda store the match, because locals captured by a lambda
        // must be effectively final.
        Intent[] found = {null};
        waitFor(() -> {
            // Consumes the shadow's queue of started intents until one targets the wanted class;
            // intents for other classes are removed and lost, while those after the match stay
            // queued for later calls.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        // Null when no matching intent was found, so callers then fail when they build an activity
        // from it or read its extras.
        return found[0];
    }

    @Test
    public void contractorAddsAnEvidencePhotoToAMilestone() throws Exception {
        // The customer's login id owns the project, which is created already ongoing.
        long project = project("Riverside Flats", login(AppConfig.customer, "Achieng"), "ongoing");
        // A quotation request under the project gives the contractor something to express interest
        // in.
        long request = create("projectsquotationrequests", "title", "Foundation works", "project_id", project);
        login(AppConfig.contractor, "Mutua"); // the contractor's business took part in the project's tender
        // Expressing interest on that request is what links the contractor's business to the
        // project's tender.
        call("PATCH", "businesses/expressinterest/" + request + "/?business_id=" + businessId(), null, token);
        // Owned by the contractor's business and already ongoing, the state in which
        // MilestonesTest shows a contractor the "confirm completion" action.
        long id = create("milestones", "name", "Foundation", "description", "Foundation works", "project_id", project,
                "business_id", businessId(), "status", "ongoing", "labor_cost", 1000, "material_cost", 500, "currency", "KES",
                "expected_start_date", "2026-12-20 08:00:00", "expected_end_date", "2027-01-20 17:00:00");
        ProjectDetailsActivity details = viewing(project);
        ViewPager pager = details.findViewById(R.id.viewpager);
        // The milestones tab is found by its localized title rather than a fixed index, so the
        // test does not depend on how many tabs this role gets.
        assertTrue(waitFor(() -> tabs(details).contains(details.getString(R.string.milestones))));
        pager.setCurrentItem(tabs(details).indexOf(details.getString(R.string.milestones)));
        settle();
        Fragment list = null;
        // The last MilestoneListingFragment found is used; if none exists, the next line fails
        // with a NullPointerException.
        for (Fragment f : details.getSupportFragmentManager().getFragments()) if (f instanceof MilestoneListingFragment) list = f;
        RecyclerView rows = list.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(rows, "Foundation") != null));
        row(rows, "Foundation").performClick();
        // Under Robolectric the row click only records the intent, so the detail activity is built
        // from it by hand and taken through setup.
        ActivityController<MilestoneDetailActivity> screen = Robolectric.buildActivity(MilestoneDetailActivity.class,
                started(details, MilestoneDetailActivity.class)).setup();
        MilestoneDetailActivity detail = screen.get();
        // The fab becoming visible is taken as the sign that the milestone has loaded.
        assertTrue(waitFor(() -> detail.findViewById(R.id.fab).isShown()));
        detail.findViewById(R.id.btn_action).performClick(); // "confirm completion" asks for evidence first
        // The prompt is found by searching the latest dialog's decor view for the add-evidence
        // text.
        assertTrue(textView(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), detail.getString(R.string.add_evidence)) != null);

        // the user allows the location; the camera opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        detail.findViewById(R.id.fab).performClick();
        Intent shot = started(detail, MilestoneCamera.class);
        // The detail screen is paused while the camera runs, as when another activity covers it,
        // and it is resumed only after the upload.
        screen.pause();
        MilestoneCamera camera = launch(MilestoneCamera.class, shot);
        // The submit button is expected to appear only after a capture, hence the wait below.
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(waitFor(() -> camera.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE));
        ((EditText) camera.findViewById(R.id.notes)).setText("Footings dug");
        camera.findViewById(R.id.submit_button).performClick();
        // Both conditions are needed: the documents record must exist and the camera must be
        // closing before its fields are checked.
        assertTrue(waitFor(() -> !server.records("documents").isEmpty() && camera.isFinishing()));
        Map<String, Object> photo = server.records("documents").get(0);
        // Ids are compared as strings because the stored value may not be a long.
        assertEquals(String.valueOf(id), String.valueOf(photo.get("milestone_id")));
        assertEquals(String.valueOf(project), String.valueOf(photo.get("project_id")));

        // back on the milestone, the photo is among its evidence
        screen.resume();
        RecyclerView evidence = detail.findViewById(R.id.evidenceRecycler);
        // Exactly one evidence item, the photo just posted.
        assertTrue(waitFor(() -> evidence.getAdapter() != null && evidence.getAdapter().getItemCount() == 1));
        assertTrue(detail.findViewById(R.id.evidence).isShown());
        detail.findViewById(R.id.btn_action).performClick(); // now completion goes on to its validation page
        // Once evidence exists, the action starts SharedMainActivity with the validation page
        // named in its ExtrasTag.name extra.
        assertEquals(ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME.name(),
                String.valueOf(started(detail, SharedMainActivity.class).getExtras().get(ExtrasTag.name.name())));
    }

    /** The device's media store: one picture. */
    public static class Pictures extends android.content.ContentProvider {
        /**
         * Static so pickPhoto can set it before the provider is built; the query returns it as the
         * only row.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and order; the single value per row means only single-column
         * queries work, since MatrixCursor rejects rows whose length differs from the column
         * count.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor rows = new android.database.MatrixCursor(columns);
            rows.addRow(new Object[]{path});
            return rows;
        }
        /**
         * Every uri reports JPEG.
         */
        @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
        /**
         * Writes are accepted and do nothing: no uri is returned and no row counts as changed.
         */
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    /** The project's details screen, once it made the project the one viewed. */
    private ProjectDetailsActivity viewing(long project) {
        // Cleared first so the wait below can pass only once this launch has set the viewed
        // project, not from an earlier value.
        SessionManager.session().setProjectBeingViewedID(null);
        ProjectDetailsActivity details = launch(ProjectDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProjectDetailsActivity.class).putExtra(ExtrasTag.projectId.name(), project));
        assertTrue(waitFor(() -> SessionManager.session().getProjectBeingViewedID() != null));
        return details;
    }

    private static ActivityController<SharedMainActivity> page(ActivityName name) {
        // The page shown is chosen by the ExtrasTag.name extra; setup runs the activity through
        // create, start and resume.
        Intent intent = Utils.Intent(RuntimeEnvironment.getApplication(), SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, name);
        return Robolectric.buildActivity(SharedMainActivity.class, intent).setup();
    }

    /**
     * Writes a 40×30 JPEG at quality 90 under the app's files directory; the name's extension does
     * not change the format, so a ".pdf" name still holds JPEG bytes.
     */
    private static File file(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(f));
        return f;
    }

    /** The page's picker opened, the photo ticked in the app's Gallery and handed back to the page. */
    private void pickPhoto(ActivityController<SharedMainActivity> upload, File photo) {
        // The upload page must already have started its picker for a result; otherwise
        // getNextStartedActivityForResult gives null and reading intent throws.
        Intent pick = shadowOf(upload.get()).getNextStartedActivityForResult().intent;
        Pictures.path = photo.getPath();
        // Registering under the "media" authority, MediaStore's own, routes the picker's media
        // queries to Pictures.
        Robolectric.buildContentProvider(Pictures.class).create("media");
        upload.pause();
        Gallery picker = launch(Gallery.class, pick);
        // The picker's content root is expected to hold the grid at child 0 and the confirming
        // view at child 1.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.GridView) root.getChildAt(0)).performItemClick(null, 0, 0);
        root.getChildAt(1).performClick();
        // Gallery's result code and data go back to the page as the result of its pick request,
        // then the page is resumed.
        shadowOf(upload.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        upload.resume();
    }

    @Test
    public void customerUploadsAPhotoToTheProjectGallery() throws Exception {
        long project = project("Lakeview Villa", login(AppConfig.customer, "Njeri"), "ongoing");
        viewing(project);
        // The file type is set before the page is built, because the upload page is opened
        // directly rather than through that button.
        SessionManager.session().setTypeOfFileBeingCurrentlyUploaded("image"); // as the gallery page's "add images" button does
        ActivityController<SharedMainActivity> upload = page(ActivityName.ADD_GALLERY_PAGE);
        File photo = file("site.jpg");
        pickPhoto(upload, photo);

        // Sends the picked photo; the page closing is taken as the sign the upload finished.
        upload.get().findViewById(R.id.send_requests).performClick();
        assertTrue(waitFor(() -> upload.get().isFinishing()));
        Map<String, Object> stored = server.records("documents").get(0);
        assertEquals("image", stored.get("type"));
        // The stored size is the file's length in bytes.
        assertEquals(photo.length(), ((Number) stored.get("size")).longValue());
        ProjectDetailsActivity details = viewing(project);
        android.widget.TextView gallery = details.findViewById(R.id.gallery_tag);
        // The gallery tag should read the gallery_args text with a count of "1" once the project
        // details reload.
        assertTrue(waitFor(() -> details.getString(R.string.gallery_args, "1").contentEquals(gallery.getText())));
    }

    /** A single picked photo is uploaded and linked to the milestone being viewed. */
    @Test
    public void contractorUploadsOnePhotoToAMilestoneGallery() throws Exception {
        long project = project("Parkside Homes", login(AppConfig.customer, "Atieno"), "ongoing");
        login(AppConfig.contractor, "Kiprop");
        long milestone = create("milestones", "name", "Walling", "description", "Walling works", "project_id", project,
                "business_id", businessId(), "status", "ongoing", "labor_cost", 1000, "material_cost", 500, "currency", "KES",
                "expected_start_date", "2026-12-20 08:00:00", "expected_end_date", "2027-01-20 17:00:00");
        // The milestone id is wrapped in its typed id before it goes into the session, standing in
        // for opening the milestone first.
        SessionManager.session().setMilestoneBeingViewed_ID(global.ibuild.modules.shared_files.ID.Milestone.wrap(milestone));
        SessionManager.session().setTypeOfFileBeingCurrentlyUploaded("image"); // as the milestone images page's button does
        ActivityController<SharedMainActivity> upload = page(ActivityName.UPLOAD_MILESTONE_IMAGES_ACTIVITY_NAME_MAIN);
        pickPhoto(upload, file("wall.jpg"));

        upload.get().findViewById(R.id.send_requests).performClick();
        assertTrue(waitFor(() -> upload.get().isFinishing()));
        // One document and one milestone link record, and the link points at this milestone.
        assertEquals(1, server.records("documents").size());
        assertEquals(1, server.records("milestones_documents").size());
        assertEquals(String.valueOf(milestone), String.valueOf(server.records("milestones_documents").get(0).get("milestone_id")));
    }

    @Test
    public void customerUploadsADocumentToTheProject() throws Exception {
        long project = project("Hilltop Offices", login(AppConfig.customer, "Wambui"), "ongoing");
        viewing(project);
        // The documents page needs the project set as viewed by viewing just above.
        SharedMainActivity documents = page(ActivityName.DOCUMENTS_VIEW_ACTIVITY_NAME).get();
        assertTrue(waitFor(() -> documents.findViewById(R.id.proceed_layout).isShown()));
        documents.findViewById(R.id.proceed_layout).performClick(); // "add documents"
        // The chooser the page started for a result; answering it with RESULT_OK and a file uri
        // stands in for the user's pick.
        Intent choose = shadowOf(documents).getNextStartedActivityForResult().intent;
        File plan = file("site_plan.pdf");
        shadowOf(documents).receiveResult(choose, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(plan)));

        RecyclerView list = documents.findViewById(R.id.my_recycler_view);
        // The list holds one item once the upload is posted.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        // Files chosen here are stored with type "document", unlike the "image" type of gallery
        // uploads.
        assertEquals("document", server.records("documents").get(0).get("type"));
        ProjectDetailsActivity details = viewing(project);
        android.widget.TextView docs = details.findViewById(R.id.docs_tag);
        assertTrue(waitFor(() -> details.getString(R.string.documents_args, "1").contentEquals(docs.getText())));
    }

    /** A second document added on the same page is linked once; the first is not posted again. */
    @Test
    public void customerUploadsTwoDocumentsOneAfterTheOther() throws Exception {
        long project = project("Hilltop Offices", login(AppConfig.customer, "Wambui"), "ongoing");
        viewing(project);
        SharedMainActivity documents = page(ActivityName.DOCUMENTS_VIEW_ACTIVITY_NAME).get();
        RecyclerView list = documents.findViewById(R.id.my_recycler_view);
        String[] names = {"site_plan.pdf", "bill_of_quantities.pdf"};
        for (int i = 0; i < names.length; i++) {
            // A final copy of i + 1 so the wait's lambda can capture the expected count: 1 after
            // the first file, 2 after the second.
            int shown = i + 1;
            assertTrue(waitFor(() -> documents.findViewById(R.id.proceed_layout).isShown()));
            documents.findViewById(R.id.proceed_layout).performClick(); // "add documents"
            Intent choose = shadowOf(documents).getNextStartedActivityForResult().intent;
            shadowOf(documents).receiveResult(choose, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file(names[i]))));
            assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == shown));
        }
        // Two link records in all: adding the second file links only it, so the first is not
        // posted again.
        assertEquals(2, server.records("projects_documents").size());
    }
}
