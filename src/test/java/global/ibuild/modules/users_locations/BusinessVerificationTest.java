/*
 * Drives the business details page where a contractor enters an NCA number. It checks the server's
 * businesses records and the session afterwards. The first test reaches the page from the
 * dashboard's verify prompt; the others open it directly through detailsPage, which first reloads
 * the session's business from the server. Each accepted number brings up a confirmation dialog:
 * its positive button leads to verification, and its negative one finishes the page without
 * storing the number. business finds a server record by id.
 */
package global.ibuild.modules.users_locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * An unverified Kenyan contractor's dashboard asks to get verified; "verify now" opens the business
 * details page, whose NCA number is saved and verified.
 */
public class BusinessVerificationTest extends AppTest {

    private Map<String, Object> business(long id) {
        // Ids are compared with equals, hence Long.valueOf. Returns null when no record matches,
        // and callers then throw on get.
        for (Map<String, Object> b : server.records("businesses")) if (Long.valueOf(id).equals(b.get("id"))) return b;
        return null;
    }

    @Test
    public void contractorAddsAndVerifiesTheNcaNumber() throws Exception {
        logIn(AppConfig.contractor, "Peter");
        SessionManager session = SessionManager.session();
        long id = session.getBusinessLoggedInId().val();
        // The business is made Kenyan and given an email, and the session takes the answer, which
        // fits the prompt's condition of an unverified Kenyan contractor.
        JSONObject kenyan = call("PUT", "businesses/" + id, new JSONObject().put("country_id", ClientCountry.KENYA.ibuildCountryId())
                .put("email_address", "office@example.com"), token).getJSONObject("data");
        session.setBusinessLoggedIn(Businesses_Model.fromJson(kenyan));

        DashboardActivity home = launch(DashboardActivity.class, new Intent());
        // The prompt is a dialog, so its button is polled for until the dialog exists.
        assertTrue(waitFor(() -> dialogView(R.id.btn_draw_screen) != null));
        while (shadowOf(home).getNextStartedActivity() != null) ; // what the dashboard opened on its start
        dialogView(R.id.btn_draw_screen).performClick(); // "verify now"
        Activity details = follow(home);

        EditText nca = details.findViewById(R.id.ncaverification_edittext);
        // "12" fails the check: the invalid_nca_id toast shows and the server record gets no
        // number.
        nca.setText("12");
        details.findViewById(R.id.saveprofiledetails).performClick();
        assertEquals(details.getString(R.string.invalid_nca_id), ShadowToast.getTextOfLatestToast());
        assertNull(business(id).get("nca_reg_no"));

        // A number of the NCA/ form passes the check and opens the confirmation dialog.
        nca.setText("NCA/4021");
        details.findViewById(R.id.saveprofiledetails).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Boolean.TRUE.equals treats a missing value as false, so this keeps polling until the
        // flag is stored.
        assertTrue(waitFor(() -> Boolean.TRUE.equals(business(id).get("is_nca_verified"))));
        assertEquals("NCA/4021", business(id).get("nca_reg_no"));
        // The session follows the server and reports the business as verified.
        assertTrue(waitFor(session::isCurrentBusinessLoggedInNCAVerified));
    }

    /** The business details page as the app opens it (AddUserAccountActivity), for the logged-in business. */
    private Activity detailsPage() throws Exception {
        SessionManager session = SessionManager.session();
        // Reloads the business from the server into the session, so the page shows the current
        // record.
        session.setBusinessLoggedIn(Businesses_Model.fromJson(call("GET", "businesses/" + session.getBusinessLoggedInId().val(), null, token).getJSONObject("data")));
        Intent intent = new Intent();
        // The name extra selects the details page inside SharedMainActivity.
        Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.UPDATE_BUSINESS_PROFILE_NAME_TWO);
        return launch(SharedMainActivity.class, intent);
    }

    @Test
    public void aDeclinedNcaNumberIsNotSaved() throws Exception {
        logIn(AppConfig.contractor, "Peter");
        long id = SessionManager.session().getBusinessLoggedInId().val();
        Activity details = detailsPage();
        ((EditText) details.findViewById(R.id.ncaverification_edittext)).setText("NCA/4021");
        details.findViewById(R.id.saveprofiledetails).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining finishes the page.
        assertTrue(waitFor(details::isFinishing));
        // The only requirement is that this number was not stored, not that the field is empty.
        assertNotEquals("NCA/4021", business(id).get("nca_reg_no"));
    }

    @Test
    public void ncaVerifiedWithAKfmbNumberMarksTheSession() throws Exception {
        logIn(AppConfig.contractor, "Peter");
        Activity details = detailsPage();
        ((EditText) details.findViewById(R.id.ncaverification_edittext)).setText("NCA/4021");
        ((EditText) details.findViewById(R.id.rfmb_verification_edittext)).setText("KFMB/77");
        details.findViewById(R.id.saveprofiledetails).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(details::isFinishing)); // after the KFMB verification
        // Read right after the page finishes, with no wait.
        assertTrue(SessionManager.session().isCurrentBusinessLoggedInNCAVerified());
    }
}
