/*
 * Covers the user's own profile and a worker's profile pages. The tests open ProfileActivity,
 * reach EditProfileActivity through its edit menu, save, and check the server's users, documents
 * and users_skills records. They then build a fresh ProfileActivity to confirm what was saved
 * shows again. Camera capture is simulated by registering a camera activity, writing the photo to
 * the path the edit screen prepared, and returning RESULT_OK. row finds a laid-out catalogue row
 * by its skill name, and the last tests use it to follow a ticked skill across restore and pause.
 */
package global.ibuild.modules.users_locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.users_locations.activities.EditProfileActivity;
import global.ibuild.modules.users_locations.activities.ProfileActivity;

/** My profile: AccountFragment's header opens ProfileActivity; its edit menu opens EditProfileActivity. */
public class ProfileTest extends AppTest {

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /**
     * Returns null when no user record has the id; Long.valueOf lets equals match a stored Long.
     */
    private Map<String, Object> user(long id) {
        for (Map<String, Object> u : server.records("users")) if (Long.valueOf(id).equals(u.get("id"))) return u;
        return null;
    }

    @Test
    public void myProfileShowsAndEditSavesNameAndPicture() throws Exception {
        // logIn returns the user id, used below to find the server record.
        long id = logIn(AppConfig.customer, "Amina");
        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        assertTrue(waitFor(() -> text(profile, R.id.username).equals("Amina Test")));
        // The phone number shown is the one the log-in used.
        assertEquals(phone, text(profile, R.id.phone_number));

        shadowOf(profile).clickMenuItem(R.id.edit);
        EditProfileActivity edit = (EditProfileActivity) follow(profile);
        ((TextInput) edit.findViewById(R.id.first_name)).setText("Aminah");

        // a camera app to take the picture: the camera button offers it first in its sheet
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity with an ACTION_IMAGE_CAPTURE filter in the default category lets the
        // capture intent resolve, so the sheet has an entry for it.
        shadowOf(edit.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(edit.getPackageManager()).addIntentFilterForActivity(camera, capture);
        edit.findViewById(R.id.camera).performClick();
        // The options sheet is a DialogFragment tagged ss. Its list is laid out by hand so the
        // first row exists as a child to click.
        waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("ss") != null);
        RecyclerView options = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("ss"))
                .requireView().findViewById(R.id.recycler);
        // A spec of 0 is UNSPECIFIED with size 0, so the list measures to its content before the
        // fixed layout.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        options.getChildAt(0).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The test writes the photo to the path the screen prepared: a 40 by 40 JPEG at quality
        // 90.
        try (FileOutputStream out = new FileOutputStream(edit.getMCurrentPhotoPath())) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data, so the screen has to take the photo from its own path.
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The upload is done once the progress view hides and the server has a document record.
        assertTrue(waitFor(() -> edit.findViewById(R.id.imageProgress).getVisibility() == View.GONE
                && !server.records("documents").isEmpty()));

        edit.findViewById(R.id.submit).performClick();
        // Submitting saves both the new first name and an avatar on the user record.
        assertTrue(waitFor(() -> "Aminah".equals(user(id).get("first_name")) && user(id).get("avatar") != null));
        assertTrue(waitFor(() -> edit.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("avatar", server.records("documents").get(0).get("category"));

        // A fresh instance reads the saved name back from the server.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        assertTrue(waitFor(() -> text(again, R.id.username).equals("Aminah Test")));
        assertNotNull(user(id).get("avatar"));
    }

    /** The row of a recycler that shows text, laid out as the screen shows it. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, so a row outside the visible area is not found. The
        // null returned when no row matches lets the waits keep polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(R.id.skill_name);
            if (name != null && text.contentEquals(name.getText())) return child;
        }
        return null;
    }

    @Test
    public void workerProfileShowsSkillsReviewsAndCertifications() throws Exception {
        // The skill exists in the catalogue before the log-in and is posted without a token.
        call("POST", "skills", new JSONObject().put("name", "Masonry"), null);
        long id = logIn(AppConfig.worker, "Juma");
        // a certification (as AddCertificationActivity posts it) and a review of a worked timesheet
        call("POST", "certifications", new JSONObject().put("user_id", id).put("certification_name", "Working at heights")
                .put("certifying_authority", "NITA").put("participant_name", "Juma Test"), token);
        // A timesheet review of this worker, which the reviews count and the jobs-completed text
        // below come from.
        call("POST", "reviews", new JSONObject().put("user_id", id).put("type", "timesheet")
                .put("professionalism", 4).put("quality", 5).put("speed", 4).put("review", "Neat work"), token);

        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        // The count view may not exist until the page loads, so it is null-checked first. The
        // expected text is arg_reviews formatted with "1".
        assertTrue(waitFor(() -> profile.findViewById(R.id.reviews_count) != null
                && text(profile, R.id.reviews_count).equals(profile.getString(R.string.arg_reviews, "1"))));
        RecyclerView certifications = profile.findViewById(R.id.certificationsRecycler);
        assertTrue(waitFor(() -> certifications.getAdapter().getItemCount() == 2)); // the certification and the add row
        // The first child is the certification; clicking it opens its details.
        certifications.getChildAt(0).performClick();
        Activity certification = follow(profile);
        assertEquals("Working at heights", text(certification, R.id.certificationTitle));
        assertEquals("NITA", text(certification, R.id.certifyingAuthority));

        profile.findViewById(R.id.reviewsTab).performClick();
        Activity reviews = follow(profile);
        // The one timesheet review shows as a jobs-completed count of 1.
        assertTrue(waitFor(() -> text(reviews, R.id.jobs_completed).equals(reviews.getString(R.string.jobs_completed_args, "1"))));

        // skills are chosen from the catalogue on the edit screen and saved with the profile
        shadowOf(profile).clickMenuItem(R.id.edit);
        EditProfileActivity edit = (EditProfileActivity) follow(profile);
        RecyclerView catalogue = edit.findViewById(R.id.skills_recycler);
        assertTrue(waitFor(() -> row(catalogue, "Masonry") != null));
        ((android.widget.CheckBox) row(catalogue, "Masonry").findViewById(R.id.skill_check)).setChecked(true);
        edit.findViewById(R.id.submit).performClick();
        // Saving creates exactly one users_skills record, for this user.
        assertTrue(waitFor(() -> server.records("users_skills").size() == 1));
        assertEquals(id, server.records("users_skills").get(0).get("user_id"));

        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        assertTrue(waitFor(() -> again.findViewById(R.id.skills_recycler) != null && row(again.findViewById(R.id.skills_recycler), "Masonry") != null));

        // a contractor opens Juma's profile as a job's worker list does; restored (rotation, process restore), its page is still Juma's
        logIn(AppConfig.contractor, "Otieno");
        Intent toJuma = new Intent();
        // The user id goes in wrapped as ID.User, and roleId gives the worker role of the profile
        // being opened.
        Utils.putIntentExtra(toJuma, ExtrasTag.user_id, ID.User.wrap(id));
        Utils.putIntentExtra(toJuma, ExtrasTag.roleId, AppConfig.worker.getId());
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, toJuma).setup();
        assertTrue(waitFor(() -> screen.get().findViewById(R.id.skills_recycler) != null && row(screen.get().findViewById(R.id.skills_recycler), "Masonry") != null));
        Bundle state = new Bundle();
        // The activity goes through pause, stop and destroy in lifecycle order, and its saved
        // bundle then seeds a new instance built with the same intent.
        screen.pause().stop().saveInstanceState(state).destroy();
        // Only create with the bundle and start run, with no resume.
        ProfileActivity restored = Robolectric.buildActivity(ProfileActivity.class, toJuma).create(state).start().get();
        assertEquals(1, restored.<RecyclerView>findViewById(R.id.skills_recycler).getAdapter().getItemCount()); // the restored page, before the screen reloads
    }

    @Test
    public void aTickedSkillOutlastsAPauseOfTheEditScreen() throws Exception {
        call("POST", "skills", new JSONObject().put("name", "Masonry"), null);
        long id = logIn(AppConfig.worker, "Juma");
        // setup brings the edit screen to resumed, as the app shows it.
        ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class, new Intent()).setup();
        RecyclerView catalogue = screen.get().findViewById(R.id.skills_recycler);
        assertTrue(waitFor(() -> row(catalogue, "Masonry") != null));
        ((android.widget.CheckBox) row(catalogue, "Masonry").findViewById(R.id.skill_check)).setChecked(true);
        screen.pause().resume(); // e.g. a switch to another app and back
        // The row is looked up again after resume, and the tick has to survive for the save to
        // create its record.
        assertTrue(waitFor(() -> row(catalogue, "Masonry") != null));
        screen.get().findViewById(R.id.submit).performClick();
        assertTrue(waitFor(() -> server.records("users_skills").size() == 1));
        assertEquals(id, server.records("users_skills").get(0).get("user_id"));
    }
}
