/*
 * Checks milestone screens under Robolectric against a stub backend: listing from the project
 * details pager, the actions MilestoneDetailActivity offers by status and role, and what
 * approving, paying, rejecting, starting, deleting and certifying do to the server's records.
 * customerProject sets contractorBusiness before any milestone is made, so the milestones belong
 * to that business. open launches a detail screen and waits for its loader to hide. button reads a
 * button's label only while it is shown, and confirm presses the positive button of the latest
 * dialog.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.activities.MilestoneDetailActivity;
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity;
import global.ibuild.modules.projects_module.fragments.MilestoneListingFragment;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import stubserver.BackendServer;

public class MilestonesTest extends ProjectsAppTest {

    /**
     * Read by milestone; it must be set, by customerProject or directly, before milestones are
     * created, or they get business id 0.
     */
    private long contractorBusiness;

    /** A contractor's business, then the customer logged in with an ongoing project; the project id. */
    private long customerProject() throws Exception {
        // The contractor logs in first only to get a business id; the customer logs in last, so
        // the session ends as the customer.
        login(AppConfig.contractor, "Juma");
        contractorBusiness = businessId();
        long me = login(AppConfig.customer, "Wanjiru");
        return project("Hillside Villa", me, "ongoing");
    }

    /**
     * Dates and currency are fixed; name, status and the two costs vary, and the description is
     * the name plus " works".
     */
    private long milestone(long project, String name, String status, long labor, long material) throws Exception {
        return create("milestones", "name", name, "description", name + " works", "project_id", project,
                "business_id", contractorBusiness, "status", status, "labor_cost", labor, "material_cost", material, "currency", "KES",
                "expected_start_date", "2026-12-20 08:00:00", "expected_end_date", "2027-01-20 17:00:00");
    }

    private MilestoneDetailActivity open(long milestone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MilestoneDetailActivity.class)
                .putExtra(ExtrasTag.milestoneId.name(), milestone);
        MilestoneDetailActivity detail = launch(MilestoneDetailActivity.class, intent);
        // waitFor's result is not asserted, so the screen is returned even if the loader never
        // hides.
        waitFor(() -> detail.findViewById(R.id.loader).getVisibility() == View.GONE);
        return detail;
    }

    private static String button(Activity a, int id) {
        Button b = a.findViewById(id);
        // Null when the button is hidden or any parent is hidden, since isShown checks the whole
        // view chain; tests compare with null to prove a hidden action.
        return b.isShown() ? b.getText().toString() : null;
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog; any other dialog type makes the cast
     * throw.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void customerListsProjectMilestonesAndOpensOne() throws Exception {
        long project = customerProject();
        long foundation = milestone(project, "Foundation", "pending", 1000, 500);
        milestone(project, "Walling", "pending", 2000, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectDetailsActivity.class)
                .putExtra(ExtrasTag.projectId.name(), project);
        ProjectDetailsActivity details = launch(ProjectDetailsActivity.class, intent);
        ViewPager pager = details.findViewById(R.id.viewpager);
        // Four tabs are expected for this customer, and index 2 is taken to be the milestones tab.
        assertTrue(waitFor(() -> pager.getAdapter().getCount() == 4));
        pager.setCurrentItem(2);
        settle();
        Fragment list = null;
        for (Fragment f : details.getSupportFragmentManager().getFragments()) if (f instanceof MilestoneListingFragment) list = f;
        RecyclerView rows = list.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(rows, "Walling") != null));

        row(rows, "Foundation").performClick();
        MilestoneDetailActivity detail = open(details, MilestoneDetailActivity.class);
        // The started screen received the Foundation milestone's id in its extra, so the right row
        // was tapped.
        assertEquals(foundation, detail.getIntent().getLongExtra(ExtrasTag.milestoneId.name(), 0));
        TextView description = detail.findViewById(R.id.description);
        assertTrue(waitFor(() -> "Foundation works".contentEquals(description.getText())));
        // A pending milestone offers the customer "approve" as its main action.
        assertEquals(detail.getString(R.string.approve), button(detail, R.id.btn_action));
    }

    @Test
    public void customerApprovesAndPaysAMilestone() throws Exception {
        long id = milestone(customerProject(), "Roofing", "pending", 1000, 500);
        fund(5000);
        MilestoneDetailActivity detail = open(id);

        detail.findViewById(R.id.btn_action).performClick();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.submit_dialog).performClick();
        assertTrue(waitFor(() -> !server.records("payments").stream()
                .filter(p -> String.valueOf(id).equals(String.valueOf(p.get("milestone_id")))).findAny().isEmpty()));
        Map<String, Object> payment = server.records("payments").stream()
                .filter(p -> String.valueOf(id).equals(String.valueOf(p.get("milestone_id")))).findFirst().get();
        // The amount must be labor plus material, 1000 + 500 = 1500; BigDecimal.compareTo ignores
        // scale, so "1500.00" also matches.
        assertEquals(0, new java.math.BigDecimal("1500").compareTo(new java.math.BigDecimal(String.valueOf(payment.get("amount")))));
        // Paying alone does not change the status; it stays pending until the payment is settled.
        assertEquals("pending", record("milestones", id).get("status"));
        // the milestone is approved once the payment goes through
        assertTrue(BackendServer.markPaid(String.valueOf(payment.get("reference"))));
        assertEquals("approved", record("milestones", id).get("status"));
    }

    @Test
    public void customerRejectsAMilestone() throws Exception {
        long id = milestone(customerProject(), "Plumbing", "pending", 800, 200);
        MilestoneDetailActivity detail = open(id);
        detail.findViewById(R.id.btn_reaction).performClick();
        confirm();
        // The server record turns to rejected; the screen's status may show the localized or the
        // raw word, so both are accepted.
        assertTrue(waitFor(() -> "rejected".equals(record("milestones", id).get("status"))));
        TextView status = detail.findViewById(R.id.status);
        assertTrue(waitFor(() -> status.getText().toString().equals(detail.getString(R.string.rejected))
                || status.getText().toString().equalsIgnoreCase("rejected")));
    }

    @Test
    public void contractorStartsAnApprovedMilestoneAndDeletesAPendingOne() throws Exception {
        // The customer owns the project, and the contractor logs in after it so the milestones
        // belong to the contractor's business.
        long customer = login(AppConfig.customer, "Otieno");
        long project = project("Block B", customer, "ongoing");
        login(AppConfig.contractor, "Kamau");
        contractorBusiness = businessId();
        long approved = milestone(project, "Slab", "approved", 900, 100);
        long pending = milestone(project, "Gates", "pending", 300, 0);

        MilestoneDetailActivity start = open(approved);
        assertEquals(start.getString(R.string.start_milestone), button(start, R.id.btn_action));
        start.findViewById(R.id.btn_action).performClick();
        confirm();
        assertTrue(waitFor(() -> "ongoing".equals(record("milestones", approved).get("status"))));
        List<?> life = (List<?>) record("milestones", approved).get("status_lifecycle");
        // The last entry of the status lifecycle records the move to ongoing.
        assertEquals("ongoing", ((Map<?, ?>) life.get(life.size() - 1)).get("status"));

        MilestoneDetailActivity delete = open(pending);
        assertEquals(delete.getString(R.string.delete), button(delete, R.id.btn_reaction));
        delete.findViewById(R.id.btn_reaction).performClick();
        confirm();
        // The record is gone once the deletion is confirmed.
        assertTrue(waitFor(() -> record("milestones", pending) == null));
    }

    /** Which actions a milestone offers, by its status and the viewer's role. */
    @Test
    public void milestoneActionsFollowStatusAndRole() throws Exception {
        long project = customerProject();
        // One milestone per status so a single project covers every case below.
        long pending = milestone(project, "A", "pending", 1, 0), ongoing = milestone(project, "B", "ongoing", 1, 0),
                approved = milestone(project, "C", "approved", 1, 0), completed = milestone(project, "D", "completed", 1, 0);
        // As customer: pending offers reject, ongoing and approved hide the whole bottom pane, and
        // completed offers validate.
        MilestoneDetailActivity a = open(pending);
        assertEquals(a.getString(R.string.reject), button(a, R.id.btn_reaction));
        assertEquals(View.GONE, open(ongoing).findViewById(R.id.bottom_pane).getVisibility());
        assertEquals(View.GONE, open(approved).findViewById(R.id.bottom_pane).getVisibility());
        MilestoneDetailActivity d = open(completed);
        assertEquals(d.getString(R.string.validate), button(d, R.id.btn_action));

        // The same milestones seen by a contractor: pending offers delete, ongoing offers confirm
        // completion, and completed shows no actions.
        login(AppConfig.contractor, "Njoroge");
        MilestoneDetailActivity p = open(pending);
        assertEquals(p.getString(R.string.delete), button(p, R.id.btn_reaction));
        assertEquals(null, button(p, R.id.btn_action)); // editing is hidden
        MilestoneDetailActivity o = open(ongoing);
        assertEquals(o.getString(R.string.confirm_completion), button(o, R.id.btn_action));
        assertEquals(View.GONE, open(completed).findViewById(R.id.bottom_pane).getVisibility());
    }

    /** In India a funder's approval request for a closed milestone is certified from the milestone: the wallet picker opens. */
    @Test
    public void indianCustomerCertifiesPaymentOfAClosedMilestone() throws Exception {
        // A closed milestone with a funder approval request already approved, in INR, for the full
        // 1500.
        long id = milestone(customerProject(), "Finishes", "closed", 1000, 500);
        create("funder/milestoneapprovalrequests", "milestone_id", id, "milestone_amount", 1500, "currency", "INR",
                "approval_status", "approved");
        // The country is changed on the logged-in session user before the screen opens, so the
        // Indian flow applies.
        SessionManager.session().getUser().setCountry_id(ClientCountry.INDIA.ibuildCountry());
        MilestoneDetailActivity detail = open(id);
        assertTrue(waitFor(() -> detail.getString(R.string.certify_payment).equals(button(detail, R.id.btn_action))));

        detail.findViewById(R.id.btn_action).performClick();
        settle();
        // The click adds a fragment tagged "wallet_picker" instead of starting a payment.
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("wallet_picker"));
    }

    /** The wallet picker open when the milestone screen is recreated (rotation) closes. */
    @Test
    public void walletPickerClosesWhenTheScreenIsRecreated() throws Exception {
        long id = milestone(customerProject(), "Finishes", "closed", 1000, 500);
        create("funder/milestoneapprovalrequests", "milestone_id", id, "milestone_amount", 1500, "currency", "INR",
                "approval_status", "approved");
        SessionManager.session().getUser().setCountry_id(ClientCountry.INDIA.ibuildCountry());
        // Built through a controller, unlike open, so the screen can be recreated later.
        ActivityController<MilestoneDetailActivity> screen = Robolectric.buildActivity(MilestoneDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MilestoneDetailActivity.class).putExtra(ExtrasTag.milestoneId.name(), id)).setup();
        MilestoneDetailActivity detail = screen.get();
        assertTrue(waitFor(() -> detail.getString(R.string.certify_payment).equals(button(detail, R.id.btn_action))));
        detail.findViewById(R.id.btn_action).performClick();
        settle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("wallet_picker"));

        // recreate destroys this instance and builds a new one, so the check below reads the new
        // activity through screen.get() rather than detail.
        screen.recreate(); // as a rotation does
        settle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("wallet_picker"));
    }
}
