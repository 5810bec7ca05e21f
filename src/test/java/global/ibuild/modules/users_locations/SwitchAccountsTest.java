/*
 * Checks the accounts list of SharedMainActivity. A customer who also holds the worker role and
 * owns a business sees one row per account. Tapping the business row finishes the page, starts
 * DashboardActivity and leaves the session as that contractor business. When the stored password
 * differs from the one used to log in, the page shows its no-accounts message instead of rows.
 */
package global.ibuild.modules.users_locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** Switching accounts: AccountFragment's switch button opens the accounts page of SharedMainActivity. */
public class SwitchAccountsTest extends AppTest {

    /**
     * The page is chosen by the ActivityName put under the name extra.
     */
    private static SharedMainActivity accountsPage() {
        Intent intent = new Intent();
        Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
        return launch(SharedMainActivity.class, intent);
    }

    /** The listed account whose title reads title, or null. */
    private static View account(RecyclerView list, String title) {
        // Rows are matched on their role_title text, and only rows the RecyclerView has laid out
        // are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.role_title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    public void customerSwitchesToTheirBusiness() throws Exception {
        long id = logIn(AppConfig.customer, "Grace");
        // The session's username is set to the test phone number, alongside the password from
        // log-in.
        SessionManager.session().setUsername(phone);
        // Gives the user the worker role on the server, so a worker account row is expected too.
        call("POST", "users/" + id + "/roles", new JSONObject().put("role_id", AppConfig.worker.getId().val()), token);
        // Creates a business holding the contractor role; the id read from the data field is what
        // the session must hold after the switch.
        long business = call("POST", "businesses", new JSONObject().put("name", "Achieng Contractors")
                .put("roles", new JSONArray().put(String.valueOf(AppConfig.contractor.getId().val()))), token).getLong("data");

        SharedMainActivity page = accountsPage();
        RecyclerView accounts = page.findViewById(R.id.my_recycler_view);
        // Waiting for the business row covers the list's load; the customer and worker rows are
        // then checked without waiting.
        assertTrue(waitFor(() -> account(accounts, "Achieng Contractors") != null));
        assertNotNull(account(accounts, page.getString(R.string.customer_account)));
        assertNotNull(account(accounts, page.getString(R.string.worker_account)));

        // The click goes to the row's wholelayoutsession view, the view that takes the tap.
        account(accounts, "Achieng Contractors").findViewById(R.id.wholelayoutsession).performClick();
        assertTrue(waitFor(page::isFinishing));
        // Switching ends at the dashboard, with the contractor type and the new business id in the
        // session.
        Intent next = nextStarted(page);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = SessionManager.session();
        assertEquals(AppConfig.contractor, session.getUserTypeCurrentlyLoggedIn());
        assertEquals(business, session.getBusinessLoggedInId().val());
    }

    @Test
    public void aChangedPinListsNoAccounts() throws Exception {
        logIn(AppConfig.customer, "Grace");
        SessionManager.session().setUsername(phone);
        SessionManager.session().setPassword("9999"); // the PIN was changed on another device
        SharedMainActivity page = accountsPage();
        // Once the load finds nothing, the list fragment's info text carries the no-accounts
        // message.
        assertTrue(waitFor(() -> page.getString(R.string.no_user_accounts_found)
                .contentEquals(((TextView) page.findViewById(R.id.fragment_list_inf)).getText())));
    }
}
