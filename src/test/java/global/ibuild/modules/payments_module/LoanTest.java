/*
 * Covers the two ways a contractor's business meets a funder's loan. Without a loan wallet, the
 * wallet tab opens a page that registers an existing loan with the country's funder. With a loan
 * wallet and an approved milestone request, a withdrawal from it files a request for the funder to
 * release funds, and no payment is made. Each test builds backend data with call under the shared
 * token, logs the app in so the session loads that data, and finally checks what the test server
 * recorded.
 */
package global.ibuild.modules.payments_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class LoanTest extends LoggedInTest {

    @Test
    public void existingLoanIsRegisteredWithTheCountrysFunder() throws Exception {
        // India's one lender business (the monopoly funder).
        long india = ClientCountry.INDIA.ibuildCountryId();
        // Signs up a separate user with the role the funder business will carry. Only this user's
        // token is needed, to create that business.
        call("POST", "signup", new JSONObject().put("phone_no", "919800000001").put("password", PIN).put("first_name", "Asha")
                .put("role_id", role(9)).put("country_id", india));
        // Sets the shared token so the next call creates the business as this user. The logIn that
        // follows replaces both the token and the session.
        token = call("POST", "login", new JSONObject().put("username", "919800000001").put("password", PIN)).getJSONObject("data").getString("token");
        long funder = call("POST", "businesses", new JSONObject().put("name", "Bharat Build Finance").put("country_id", india)
                .put("roles", new JSONArray().put(String.valueOf(role(9))))).getLong("data");

        logIn("919800000002", AppConfig.contractor, 4, ClientCountry.INDIA);
        long borrower = business("Sharma Constructions", 4);
        DashboardActivity dash = launch(DashboardActivity.class, new Intent());
        // The session must list exactly the one funder business created above before the wallet
        // tab is used, since the loan stub is sent to that business.
        assertTrue("funders loaded", waitFor(() -> SessionManager.session().getFunderBusinessees().size() == 1));

        // Without a loan wallet, the wallet tab asks for the funder's loan ID first.
        ((BottomNavigationView) dash.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_wallet);
        // started skips other started activities, such as permission requests, and returns the
        // loan-ID page's intent or null.
        Intent page = started(dash, SharedMainActivity.class);
        assertNotNull(page);
        SharedMainActivity loan = launch(SharedMainActivity.class, page);
        // type waits past the input's delay, so its value is taken before the submit click.
        type((TextInput) loan.findViewById(R.id.funderLoanID), "LN4711");
        loan.findViewById(R.id.funderLoanSubmit).performClick();
        assertTrue(waitFor(() -> server.records("funder/stubloans").size() == 1));
        Map<String, Object> stub = server.records("funder/stubloans").get(0);
        assertEquals("LN4711", stub.get("funder_loan_id"));
        // The stub carries the funder's business id, not the borrower's.
        assertEquals(funder, stub.get("business_id"));
        assertTrue(waitFor(() -> loan.getString(R.string.funding_stubbed_ok).equals(toast())));
        assertNotNull(started(loan, DashboardActivity.class));
        // After success the page goes back to the dashboard and closes itself.
        assertTrue(loan.isFinishing());
    }

    @Test
    public void loanWalletWithdrawalAsksTheFunderToReleaseApprovedMilestones() throws Exception {
        logIn("254733000001", AppConfig.contractor, 4);
        long biz = business("Kamau Builders", 4);
        // The funder's side: a loan wallet for the business and its approval of a milestone's funding.
        long loanWallet = call("POST", "wallet", new JSONObject().put("type", "loan").put("merchant_id", biz)
                .put("name", "Loan").put("currency", "KES").put("currency_code", "KES")).getLong("data");
        JSONObject created = call("POST", "milestones", new JSONObject().put("name", "Foundation").put("business_id", biz)
                .put("labor_cost", 15000).put("material_cost", 5000).put("currency", "KES"));
        // The milestones endpoint may answer with a data object holding the id, or with the id
        // itself as data; both shapes are read.
        long milestone = created.optJSONObject("data") != null ? created.getJSONObject("data").getLong("id") : created.getLong("data");
        call("POST", "funder/milestoneapprovalrequests", new JSONObject().put("wallet_id", loanWallet).put("milestone_id", milestone)
                .put("loan_id", 77900000000077L).put("milestone_amount", 20000).put("currency", "KES").put("approval_status", "approved"));
        // Reloads the session so the app sees the new loan wallet and its approved request.
        reLogIn();

        DashboardActivity dash = launch(DashboardActivity.class, new Intent());
        ((BottomNavigationView) dash.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_wallet);
        assertTrue(waitFor(() -> find(dash, global.ibuild.modules.payments_module.fragments.TransactionsFragment.class) != null));
        ((RecyclerView) dash.findViewById(R.id.recycler)).scrollToPosition(2);   // the loan wallet
        idle();
        dash.findViewById(R.id.walletAction).performClick();
        dash.findViewById(R.id.withdraw).performClick();
        idle();
        global.ibuild.modules.payments_module.fragments.BottomSheetWallet sheet =
                find(dash, global.ibuild.modules.payments_module.fragments.BottomSheetWallet.class);
        // The sheet's current step is whichever fragment sits in its container, looked up in the
        // sheet's child fragment manager.
        View step = sheet.getChildFragmentManager().findFragmentById(R.id.container).requireView();
        RecyclerView requests = step.findViewById(R.id.recycler);
        // One row: the single approved milestone request for this wallet.
        assertTrue(waitFor(() -> requests.getAdapter().getItemCount() == 1));
        row(requests, 0).performClick();
        step.findViewById(R.id.btn_action).performClick();
        idle();
        // The action click moved the sheet to its next step, so the view is fetched again to reach
        // the PIN input.
        step = sheet.getChildFragmentManager().findFragmentById(R.id.container).requireView();
        type((TextInput) step.findViewById(R.id.pin), PIN);
        step.findViewById(R.id.btn_action).performClick();

        SharedMainActivity processing = launch(SharedMainActivity.class, started(dash, SharedMainActivity.class));
        assertTrue(waitFor(() -> server.records("funder/fundswithdrawalrequests").size() == 1));
        Map<String, Object> asked = server.records("funder/fundswithdrawalrequests").get(0);
        // The request names the approved milestone, and the loan wallet as receiver.
        assertEquals(milestone, asked.get("milestone_id"));
        assertEquals(loanWallet, asked.get("receiver_wallet_id"));
        assertTrue(waitFor(() -> processing.findViewById(R.id.successfulrequest_layout).getVisibility() == View.VISIBLE));
        assertEquals(processing.getString(R.string.your_approval_request_has_been_submitted),
                text(processing.getWindow().getDecorView(), R.id.successfulrequest_message));
        assertTrue(server.records("payments").isEmpty());   // nothing is paid until the funder releases it
    }
}
