/*
 * Covers the bidding flow between a customer who puts a project out for bids and contractors who
 * express interest and quote. openTender keeps the customer, project and request in fields that
 * later steps of the same test reuse. login and logInAgain switch users, so the session at each
 * launch belongs to whoever logged in last. Screens are reached through the dashboard's tenders or
 * bids pages via tab, and outcomes are checked in the server's expression_of_interest records as
 * well as on screen.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.EOIDetailsActivity;
import global.ibuild.modules.projects_module.activities.TenderDetailsActivity;
import global.ibuild.modules.projects_module.activities.ViewCustomerInterestActivity;
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity;
import global.ibuild.modules.projects_module.fragments.BidsListingFragment;
import global.ibuild.modules.projects_module.fragments.TenderListingFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class TendersTest extends ProjectsAppTest {

    /**
     * The collection that holds expressions of interest; tests read its records to see what a
     * click stored.
     */
    private static final String EOI = "expression_of_interest";

    /**
     * Set by openTender or by a test's own setup. JUnit makes a new instance for each test, so
     * these never carry over between tests.
     */
    private long customer, project, request;

    /** A customer's project out for bids with a request for them. */
    private void openTender() throws Exception {
        customer = login(AppConfig.customer, "Akinyi");
        project = project("Lake View Flats", customer, "bid");
        // as RequestQuoteActivity sends it: the server opens it for bids, owned by the sender
        request = create("projectsquotationrequests", "title", "Structural works", "note", "Bring your own scaffolding",
                "project_id", project);
    }

    @Test
    public void contractorBrowsesOpenTendersOpensOneAndExpressesInterest() throws Exception {
        openTender();
        // The contractor logs in after the customer has set up the tender, so the dashboard below
        // runs as the contractor and lists the open request.
        login(AppConfig.contractor, "Mwangi");
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        ((BottomNavigationView) dashboard.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_tenders);
        // Tab 0 of the tenders section holds open requests. tab waits for the pager, selects the
        // page and returns the list of the page showing.
        RecyclerView list = tab(dashboard, TenderListingFragment.class, 0);
        assertTrue(waitFor(() -> row(list, "Structural works") != null));

        row(list, "Structural works").performClick();
        TenderDetailsActivity details = open(dashboard, TenderDetailsActivity.class);
        TextView instructions = details.findViewById(R.id.instructions);
        assertTrue(waitFor(() -> "Bring your own scaffolding".contentEquals(instructions.getText())));
        TextView action = details.findViewById(R.id.btnAction);
        assertEquals(details.getString(R.string.express_interest_), action.getText().toString());

        action.performClick();
        // The stored interest links the request to the contractor's business and has status
        // unknown until the owner answers it.
        assertTrue(waitFor(() -> !server.records(EOI).isEmpty()));
        Map<String, Object> interest = server.records(EOI).get(0);
        // Ids are compared as strings, so the check holds whatever numeric type the stored record
        // keeps them in.
        assertEquals(String.valueOf(request), String.valueOf(interest.get("project_quotation_request_id")));
        assertEquals(String.valueOf(businessId()), String.valueOf(interest.get("business_id")));
        assertEquals("unknown", interest.get("status"));
    }

    @Test
    public void customerAnswersAnExpressionOfInterest() throws Exception {
        openTender();
        login(AppConfig.contractor, "Odhiambo");
        long bidder = businessId();
        // Twelve ratings summing to 42 give an average of 42 / 12 = 3.5, which the answer screen
        // is expected to show on five stars.
        call("PATCH", "businesses/" + bidder, Utils.jo("ratings_count", 12, "ratings_sum", 42), token);
        // Expresses interest straight through the API as this contractor; the session then goes
        // back to the customer who owns the request.
        call("PATCH", "businesses/expressinterest/" + request + "/?business_id=" + bidder, null, token);
        logInAgain(customer);

        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(ExtrasTag.direction.name(), R.id.viewBidsMain));
        RecyclerView list = tab(dashboard, TenderListingFragment.class, 0);
        assertTrue(waitFor(() -> row(list, "Lake View Flats") != null));
        row(list, "Lake View Flats").performClick();
        // For a new-type project the bids row opens the interest answer screen; for a repair
        // project the same kind of row opens a different screen.
        ViewCustomerInterestActivity answer = open(dashboard, ViewCustomerInterestActivity.class);
        RatingBar stars = answer.findViewById(R.id.ratingBar); // the bidder's average rating, not a star per rating
        assertEquals(5, stars.getNumStars());
        assertEquals(3.5f, stars.getRating(), 0.01f);

        // Confirming needs the alert's positive button. The record then becomes approved, and the
        // button is hidden only after the screen gets the server's answer.
        answer.findViewById(R.id.confirm_request).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "approved".equals(server.records(EOI).get(0).get("status"))));
        assertTrue(waitFor(() -> answer.findViewById(R.id.confirm_request).getVisibility() == View.INVISIBLE)); // once the app has the answer
    }

    @Test
    public void customerViewsBidsReceivedAndOpensAQuote() throws Exception {
        openTender();
        login(AppConfig.contractor, "Wekesa");
        long bidder = businessId();
        // This open quote answers the request. The approved quote below, on another project, is
        // the bidder's earlier win, which the row counts as projects done.
        create("projectsquotations", "request_id", request, "project_id", project, "user_id", customer, "business_id", bidder,
                "status", "open", "note", "Can start Monday", "currency", "KES", "amount", 50000,
                "expected_start_date", "2027-02-01 00:00:00", "expected_end_date", "2027-03-01 00:00:00");
        create("projectsquotations", "project_id", project("Old Mill", customer, "ongoing"), "business_id", bidder, "status", "approved"); // won before
        logInAgain(customer);

        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(ExtrasTag.direction.name(), R.id.viewBidsMain));
        RecyclerView list = tab(dashboard, BidsListingFragment.class, 1);
        // The bid row is found by the bidder's business name and must also show the project name
        // and a projects-done count of 1, from the one approved quote.
        assertTrue(waitFor(() -> row(list, "Wekesa Builders") != null));
        View bid = row(list, "Wekesa Builders");
        assertTrue(textView(bid, dashboard.getString(R.string.project_name_with_arg, "Lake View Flats")) != null);
        assertTrue(textView(bid, dashboard.getString(R.string.projects_done_with_arg, "1")) != null);
        bid.performClick();
        ViewQuoteActivity quote = open(dashboard, ViewQuoteActivity.class);
        TextView notes = quote.findViewById(R.id.notes);
        assertTrue(waitFor(() -> "Can start Monday".contentEquals(notes.getText())));
        assertEquals("Lake View Flats", String.valueOf(quote.getSupportActionBar().getSubtitle()));
        // The expected start text goes through the same parse and compact format, so the check
        // follows whatever that formatting produces.
        String start = Utils.prettyPrintDateTime(Utils.getDate(Utils.jo("d", "2027-02-01 00:00:00"), "d"), Utils.PrettyDateType.COMPACT);
        assertTrue(((TextView) quote.findViewById(R.id.dates)).getText().toString().startsWith(start + " - "));
    }

    @Test
    public void customerSeesARepairBiddersAvailabilityAndDeclinesThem() throws Exception {
        // A repair project. Its bids row opens the interest details screen, which shows the
        // bidder's offered times.
        customer = login(AppConfig.customer, "Moraa");
        project = create("projects", "name", "Burst Pipe", "user_id", customer, "status", "bid", "type", "repair",
                "location", "Machakos", "lat", -1.52, "longt", 37.26);
        request = create("projectsquotationrequests", "title", "Fix the pipe", "project_id", project);
        login(AppConfig.contractor, "Fundi");
        long bidder = businessId();
        // Interest is expressed first, then the offered day and time are stored against the same
        // business and request.
        call("PATCH", "businesses/expressinterest/" + request + "/?business_id=" + bidder, null, token);
        // the times the bidder offered, as the bidding platform keeps them
        create("businesses/availability", "business_id", bidder, "quote_request_id", request, "bid_request_availability",
                new JSONArray().put(Utils.jo("date", "2027-01-05 00:00:00", "time_of_day", "Morning")));
        logInAgain(customer);

        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(ExtrasTag.direction.name(), R.id.viewBidsMain));
        RecyclerView list = tab(dashboard, TenderListingFragment.class, 0);
        assertTrue(waitFor(() -> row(list, "Burst Pipe") != null));
        row(list, "Burst Pipe").performClick();
        EOIDetailsActivity eoi = open(dashboard, EOIDetailsActivity.class);

        // Accept shows a picker of the offered times under a fragment tag; settle gives it time to
        // load.
        eoi.findViewById(R.id.accept).performClick();
        settle();
        RecyclerView days = eoi.getSupportFragmentManager().findFragmentByTag("dsfdf").requireView().findViewById(R.id.recycler);
        // The offered day is formatted in the cozy style to match the text the picker's row is
        // expected to show.
        String day = Utils.prettyPrintDateTime(
                Utils.getDate(Utils.jo("d", "2027-01-05 00:00:00"), "d"),
                Utils.PrettyDateType.COZY);
        assertTrue(waitFor(() -> row(days, day) != null));
        ((androidx.fragment.app.DialogFragment) eoi.getSupportFragmentManager().findFragmentByTag("dsfdf")).dismiss();

        // Declining from the details screen stores the interest as rejected.
        eoi.findViewById(R.id.decline).performClick();
        assertTrue(waitFor(() -> "rejected".equals(server.records(EOI).get(0).get("status"))));
    }

    /** The invitation sheet open when the screen is recreated (rotation) closes. */
    @Test
    public void invitationSheetClosesWhenTheScreenIsRecreated() throws Exception {
        // The same repair setup as the test above, without availability, up to opening the
        // interest screen.
        customer = login(AppConfig.customer, "Moraa");
        project = create("projects", "name", "Burst Pipe", "user_id", customer, "status", "bid", "type", "repair",
                "location", "Machakos", "lat", -1.52, "longt", 37.26);
        request = create("projectsquotationrequests", "title", "Fix the pipe", "project_id", project);
        login(AppConfig.contractor, "Fundi");
        call("PATCH", "businesses/expressinterest/" + request + "/?business_id=" + businessId(), null, token);
        logInAgain(customer);
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(ExtrasTag.direction.name(), R.id.viewBidsMain));
        RecyclerView list = tab(dashboard, TenderListingFragment.class, 0);
        assertTrue(waitFor(() -> row(list, "Burst Pipe") != null));
        row(list, "Burst Pipe").performClick();
        // The started intent is launched again through a controller the test keeps, because
        // recreate is called on an ActivityController.
        ActivityController<EOIDetailsActivity> screen = Robolectric.buildActivity(EOIDetailsActivity.class,
                open(dashboard, EOIDetailsActivity.class).getIntent()).setup();
        screen.get().findViewById(R.id.accept).performClick();
        settle();
        // The sheet must be present before recreation, so the later null check shows it was closed
        // and not just never opened.
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("dsfdf") != null);

        screen.recreate();
        assertTrue(waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("dsfdf") == null));
    }

    @Test
    public void contractorFiltersOpenTendersByBids() throws Exception {
        openTender();
        // A second request on the same project gets no quotes, while all three quotes below answer
        // the first request.
        create("projectsquotationrequests", "title", "Roof works", "project_id", project);
        // With a bid range of 2 to 5 applied below, the first request's 3 bids fall inside it and
        // the second's 0 fall outside, so only Structural works should stay listed.
        for (int i = 0; i < 3; i++) create("projectsquotations", "request_id", request, "project_id", project, "status", "open");
        login(AppConfig.contractor, "Chebet");
        // Built through a controller, because filterRange is handed the dashboard's controller
        // along with the filter screen's intent.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup();
        DashboardActivity dashboard = screen.get();
        ((BottomNavigationView) dashboard.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_tenders);
        RecyclerView list = tab(dashboard, TenderListingFragment.class, 0);
        assertTrue(waitFor(() -> row(list, "Structural works") != null && row(list, "Roof works") != null));

        // Walks up from the list to the first ancestor that contains the filter button, which is
        // the page holding both.
        View page = list;
        while (page.findViewById(R.id.btn_filter) == null) page = (View) page.getParent();
        page.findViewById(R.id.btn_filter).performClick();
        filterRange(screen, nextStarted(dashboard), R.id.bid_submitted, 2, 5);
        assertTrue(waitFor(() -> row(list, "Roof works") == null && row(list, "Structural works") != null));
    }

    /** Interest is expressed once per business, only in open requests, and answered only by the request's owner. */
    @Test
    public void expressionOfInterestRules() throws Exception {
        openTender();
        // A request stored as closed, to check that interest is refused there too.
        long closed = create("projectsquotationrequests", "title", "Closed works", "project_id", project, "user_id", customer, "status", "closed");
        login(AppConfig.contractor, "Kiprop");
        String path = "businesses/expressinterest/" + request + "/?business_id=" + businessId();
        // The first PATCH succeeds. Repeating it for the same business gives 409, as does the
        // closed request, and only one record is stored.
        assertEquals(200, call("PATCH", path, null, token).getInt("status_code"));
        assertEquals(409, call("PATCH", path, null, token).getInt("status_code"));
        assertEquals(409, call("PATCH", "businesses/expressinterest/" + closed + "/?business_id=" + businessId(), null, token).getInt("status_code"));
        assertEquals(1, server.records(EOI).size());
        // only the request's owner answers it
        assertEquals(403, call("PATCH", "projects/updateexpressionofinterest", Utils.jo(
                "project_quotation_request_id", request, "business_id", businessId(), "new_status", "approved"), token).getInt("status_code"));
        // The refused answer leaves the record as it was first stored.
        assertEquals("unknown", server.records(EOI).get(0).get("status"));
    }
}
