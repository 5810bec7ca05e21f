/*
 * Drives the milestone camera from the intent it starts to the upload it sends. The session first
 * names a project and a milestone. The intent that MilestoneCamera.open starts is resolved against
 * the manifest and launched. A capture then reveals the submit button, and the notes typed before
 * submitting are expected in the document record the backend stores.
 */
package global.ibuild.libraries.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class MilestoneCameraTest extends AppTest {

    @Test
    public void aMilestonePictureIsTakenAndUploadedWithItsNotes() {
        // The upload's project_id and milestone_id are later compared with these same table
        // offsets plus 7 and plus 3, so both ids must be set before open.
        SessionManager.session().setProjectBeingViewedID(ID.Project.wrap(ID.tableOffset("projects") + 7));
        SessionManager.session().setMilestoneBeingViewed_ID(ID.Milestone.wrap(ID.tableOffset("milestones") + 3));
        // As MilestoneDetailActivity opens it once the location is known.
        new MilestoneCamera().open(RuntimeEnvironment.getApplication(), MilestoneCamera.class);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Resolving the intent shows that the activity it names is declared in the manifest, which
        // launching the class directly would not show.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        MilestoneCamera camera = launch(MilestoneCamera.class, intent);

        camera.findViewById(R.id.button_capture).performClick();
        // The notes are typed only after the capture has made submit visible.
        waitFor(() -> camera.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);
        ((EditText) camera.findViewById(R.id.notes)).setText("Slab poured");
        camera.findViewById(R.id.submit_button).performClick();

        // The wait needs both a stored document and the camera finishing, so the record is read
        // only after the screen has closed itself.
        assertTrue(waitFor(() -> !server.records("documents").isEmpty() && camera.isFinishing()));
        Map<String, Object> upload = server.records("documents").get(0);
        assertEquals("image", upload.get("type"));
        assertEquals(ID.tableOffset("projects") + 7, upload.get("project_id"));
        assertEquals(ID.tableOffset("milestones") + 3, upload.get("milestone_id"));
        assertEquals("Slab poured", upload.get("notes"));
    }
}
