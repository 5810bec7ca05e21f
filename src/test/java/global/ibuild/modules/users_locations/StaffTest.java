/*
 * Drives the staff screens of SharedMainActivity as a contractor: the list page is launched by
 * name, its add button opens the add form, and the test checks both the rows shown and the
 * usersbusinesses records the server keeps. The business field is set by contractorWithBusiness
 * and read by staffLinks, so each test calls contractorWithBusiness first. The second test checks
 * that a refused save leaves the contractor's single link as the only one.
 */
package global.ibuild.modules.users_locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** A contractor's staff: AccountFragment's staff button lists them, the list's add button adds one. */
public class StaffTest extends AppTest {

    /**
     * Id of the logged-in contractor's business; staffLinks compares records against it, so it
     * holds a real value only after contractorWithBusiness has run.
     */
    private long business;

    /**
     * Logs in as a contractor and keeps the business id from the session, which the later server
     * counts are matched against.
     */
    private void contractorWithBusiness() throws Exception {
        logIn(AppConfig.contractor, "Peter");
        business = SessionManager.session().getBusinessLoggedInId().val();
    }

    /**
     * SharedMainActivity picks the page to show from the ActivityName put under the name extra, so
     * this one launcher serves both the list and the add form.
     */
    private static SharedMainActivity page(ActivityName name) {
        Intent intent = new Intent();
        Utils.putIntentExtra(intent, ExtrasTag.name, name);
        return launch(SharedMainActivity.class, intent);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The names the staff rows show, each followed by ";". */
    private static String names(RecyclerView list) {
        // Only rows the RecyclerView has laid out are children, so a row off screen would not be
        // read; name views that are not visible are skipped. Two rows give text such as "A B;C
        // D;".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.dish_name);
            if (name != null && name.getVisibility() == android.view.View.VISIBLE) names.append(name.getText()).append(';');
        }
        return names.toString();
    }

    private int staffLinks() {
        int n = 0;
        // Counts usersbusinesses records whose business_id equals the contractor's business; the
        // id is boxed as a Long, so equals fails on an Integer or any other type.
        for (Map<String, Object> link : server.records("usersbusinesses")) if (Long.valueOf(business).equals(link.get("business_id"))) n++;
        return n;
    }

    @Test
    public void contractorListsStaffAndAddsOne() throws Exception {
        contractorWithBusiness();
        SharedMainActivity list = page(ActivityName.ALL_STAFF_ACTIVITY_NAME);
        RecyclerView staff = list.findViewById(R.id.my_recycler_view);
        // At first the contractor is the only member of staff, so the list reads exactly one name.
        assertTrue(waitFor(() -> names(staff).equals("Peter Test;")));

        list.findViewById(R.id.additem_btn).performClick();
        // The activity the click started is the add form that the fields below are typed into.
        Activity add = follow(list);
        type(add, R.id.firstnametex, "Wanjiru");
        type(add, R.id.secondname, "Njeri");
        type(add, R.id.emailaddresstext, "wanjiru@example.com");
        type(add, R.id.phonenotext, "0722333444");
        add.findViewById(R.id.saveprofiledetails).performClick();
        // Saving closes the form. The toast then says the password went to the staff email, and a
        // second business link exists, one for the contractor and one for the new member.
        assertTrue(waitFor(add::isFinishing));
        assertEquals(add.getString(R.string.password_sent_to_staff_email), ShadowToast.getTextOfLatestToast());
        assertEquals(2, staffLinks());

        // A fresh list page is launched so its rows come from a new load and must show both names
        // in this order.
        SharedMainActivity again = page(ActivityName.ALL_STAFF_ACTIVITY_NAME);
        RecyclerView staff2 = again.findViewById(R.id.my_recycler_view);
        assertTrue(waitFor(() -> names(staff2).equals("Peter Test;Wanjiru Njeri;")));
    }

    @Test
    public void addStaffRefusesAMissingNameOrPhoneNumber() throws Exception {
        contractorWithBusiness();
        SharedMainActivity add = page(ActivityName.ADD_STAFF_ACTIVITY_NAME);
        type(add, R.id.phonenotext, "0722333444");
        add.findViewById(R.id.saveprofiledetails).performClick();
        // With only a phone number given, the missing first name is the error reported.
        assertEquals(add.getString(R.string.enter_staff_first_name), ShadowToast.getTextOfLatestToast());

        // The phone is cleared and both names filled, so the mobile number is now the missing
        // field.
        type(add, R.id.phonenotext, "");
        type(add, R.id.firstnametex, "Wanjiru");
        type(add, R.id.secondname, "Njeri");
        add.findViewById(R.id.saveprofiledetails).performClick();
        assertEquals(add.getString(R.string.enter_staff_mobile_number), ShadowToast.getTextOfLatestToast());
        // Neither refused save added a link, so only the contractor's own remains.
        assertEquals(1, staffLinks());
    }
}
