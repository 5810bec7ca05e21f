/*
 * Checks the contractor profile screen as seen by its owner, by a customer and by another
 * contractor. profile builds ContractorProfileActivity from business id and name extras, and text
 * reads a TextView by id. The tests wait on view text or visibility before asserting, then check
 * the outcome in the fake server's records and the session. Other tests cover uploading a document
 * through the file picker, editing the business in CurrentUserProfileActivity2, and the KFMB badge
 * after a fresh log-in. The user logged in when a profile opens decides which controls it shows.
 */
package global.ibuild.modules.users_locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity;
import global.ibuild.modules.users_locations.activities.CurrentUserProfileActivity2;
import global.ibuild.modules.users_locations.fragments.BusinessCurrentProfileFragment;

/** The business profile: AccountFragment's header opens ContractorProfileActivity for a contractor. */
public class BusinessProfileTest extends AppTest {

    /**
     * setup runs create, start and resume, so the returned activity is already visible when the
     * test reads it.
     */
    private static ContractorProfileActivity profile(long business, String name) {
        Intent intent = new Intent();
        Utils.putIntentExtra(intent, ExtrasTag.business_id, business);
        Utils.putIntentExtra(intent, ExtrasTag.business_name, name);
        return Robolectric.buildActivity(ContractorProfileActivity.class, intent).setup().get();
    }

    /**
     * String.valueOf turns a null text into "null" instead of throwing, so a wait on it keeps
     * polling.
     */
    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    @Test
    public void ownerSeesTheBusinessAndUploadsAVerificationDocument() throws Exception {
        logIn(AppConfig.contractor, "Peter");
        long business = SessionManager.session().getBusinessLoggedInId().val();
        ContractorProfileActivity page = profile(business, "Peter Builders");
        assertTrue(waitFor(() -> text(page, R.id.title2).equals("Peter Builders")));
        assertTrue(waitFor(() -> page.findViewById(R.id.no_document_empty).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, page.findViewById(R.id.actionFam).getVisibility()); // no hire/quote/call on one's own business
        // The owner sees the business id row; the customer test expects the same view to be GONE.
        assertEquals(View.VISIBLE, page.findViewById(R.id.basic_info_business_id).getVisibility());

        // the add icon at the right of "documents" opens the file picker
        View add = page.findViewById(R.id.contractor_add_document);
        // The touch is an ACTION_UP far to the right (x 100000, y 1), on the side the add icon is
        // on. A plain performClick would carry no position.
        long now = SystemClock.uptimeMillis();
        add.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100_000f, 1f, 0));
        // The picker is started for a result, so it is taken from the for-result queue and
        // answered below with receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // A file in the cache directory with a PDF header is returned as the picked Uri.
        File pdf = new File(page.getCacheDir(), "nca-certificate.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 certificate".getBytes());
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The upload finishes later, so the test waits for a record in the server's documents
        // table.
        assertTrue(waitFor(() -> !server.records("documents").isEmpty()));
        Map<String, Object> doc = server.records("documents").get(0);
        assertEquals(business, doc.get("business_id"));
        // Documents added here are stored as public; ProfileTest's photo upload uses avatar.
        assertEquals("public", doc.get("category"));

        // A new instance loads the documents from the server, so a count of 1 shows the upload was
        // kept and not only added to the open screen.
        ContractorProfileActivity again = profile(business, "Peter Builders");
        RecyclerView documents = again.findViewById(R.id.recycler_view_documents);
        assertTrue(waitFor(() -> documents.getAdapter().getItemCount() == 1));
        assertEquals(View.GONE, again.findViewById(R.id.no_document_empty).getVisibility());
    }

    @Test
    public void aCustomerViewingTheBusinessCannotEditIt() throws Exception {
        logIn(AppConfig.contractor, "Peter");
        long business = SessionManager.session().getBusinessLoggedInId().val();
        // The business comes from the contractor's log-in; then a customer logs in and opens it.
        logIn(AppConfig.customer, "Grace");
        ContractorProfileActivity page = profile(business, "Peter Builders");
        assertTrue(waitFor(() -> text(page, R.id.title2).equals("Peter Builders")));
        assertEquals(View.GONE, page.findViewById(R.id.basic_info_business_id).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.actionFam).getVisibility());
        // The email row is also hidden from a customer.
        assertEquals(View.GONE, page.findViewById(R.id.basic_info_email).getVisibility());
    }

    @Test
    public void viewingAnotherVerifiedBusinessLeavesOnesOwnUnverified() throws Exception {
        logIn(AppConfig.contractor, "Mary");
        long other = SessionManager.session().getBusinessLoggedInId().val();
        // verified, and rated as the backend keeps its rating summary
        call("PUT", "businesses/" + other, new JSONObject().put("is_nca_verified", true).put("ratings", new JSONObject().put("milestone",
                new JSONObject().put("avg_professionalism", 4).put("avg_quality", 4).put("avg_speed", 4).put("rating_count", 1))), token);
        // A second contractor opens the first one's business. Its badge shows, while the session's
        // own business must stay unverified, so viewing does not carry the viewed business's state
        // into the session.
        logIn(AppConfig.contractor, "Peter");
        ContractorProfileActivity page = profile(other, "Mary Builders");
        assertTrue(waitFor(() -> page.findViewById(R.id.verification_badge_image).getVisibility() == View.VISIBLE));
        assertFalse(SessionManager.session().isCurrentBusinessLoggedInNCAVerified());
    }

    /** The owner edits the business page of "my profile" (as the business profile's edit button opens it); what was saved stays on it. */
    @Test
    public void savedBusinessDetailsStayOnTheForm() throws Exception {
        // logIn returns the user id, used below for the user_id extra.
        long id = logIn(AppConfig.contractor, "Peter");
        long business = SessionManager.session().getBusinessLoggedInId().val();
        // its NCA number saved earlier, as the verification page stores it
        SessionManager.session().setBusinessLoggedIn(Businesses_Model.fromJson(call("PUT", "businesses/" + business,
                new JSONObject().put("nca_reg_no", "NCA/4021").put("email_address", "office@example.com"), token).getJSONObject("data")));
        Intent intent = new Intent();
        Utils.putIntentExtra(intent, ExtrasTag.user_id, id);
        Utils.putIntentExtra(intent, ExtrasTag.user_name, "Peter Test");
        CurrentUserProfileActivity2 me = Robolectric.buildActivity(CurrentUserProfileActivity2.class, intent).setup().get();
        View form = null;
        // The form is the business fragment's view. form stays null if no such fragment is found,
        // and the lookups on it then throw.
        for (Fragment f : me.getSupportFragmentManager().getFragments())
            if (f instanceof BusinessCurrentProfileFragment) form = f.requireView();
        TextView name = form.findViewById(R.id.firstname), email = form.findViewById(R.id.emailaddress);
        // The form is filled from the session's business before any edit.
        assertEquals("Peter Builders", name.getText().toString());
        name.setText("Peter Construction");
        email.setText("works@peter.example.com");
        TextView save = form.findViewById(R.id.saveprofiledetails);
        assertEquals(Color.WHITE, save.getCurrentTextColor()); // edited, not saved
        save.performClick();
        assertTrue(waitFor(() -> save.getCurrentTextColor() == Color.BLACK)); // the answer came: the form shows the saved state
        // The server record is matched by id. Long.valueOf boxes the id so equals matches a stored
        // Long.
        assertEquals("Peter Construction", server.records("businesses").stream()
                .filter(b -> Long.valueOf(business).equals(b.get("id"))).findFirst().get().get("name"));
        assertEquals("Peter Construction", name.getText().toString());
        assertEquals("works@peter.example.com", email.getText().toString());
        // The session's business name follows the save too, not only the server record.
        assertEquals("Peter Construction", SessionManager.session().getBusinessCurrentlyLoggedIn_NAME());
    }

    @Test
    public void aKfmbVerifiedBusinessShowsItsKfmbBadge() throws Exception {
        logIn(AppConfig.contractor, "Peter");
        long business = SessionManager.session().getBusinessLoggedInId().val();
        // The KFMB number is stored first, then the rfmbverification endpoint is called.
        call("PUT", "businesses/" + business, new JSONObject().put("rfmb_reg_no", "KFMB/77"), token);
        call("PUT", "businesses/" + business + "/rfmbverification", new JSONObject(), token);
        // Logged in again, the session's business comes from the log-in answer.
        fillSession(call("POST", "login", Utils.jo("username", phone, "password", "1234"), null).getJSONObject("data"), AppConfig.contractor, "1234");
        ContractorProfileActivity page = profile(business, "Peter Builders");
        // Checked straight after setup, with no wait.
        assertEquals(View.VISIBLE, page.findViewById(R.id.verification_badge_image_rfmb).getVisibility());
    }
}
