/*
 * Drives the insurance screens end to end under Robolectric: each test seeds an offering through
 * direct backend calls, logs a user in, clicks through a dashboard tab or a form, and then checks
 * both what the screen shows and what the backend recorded. The helpers must run in a fixed order.
 * offering() comes first, because purchases and claims use the id it stores. pickMonths opens the
 * start-date sheet that choose then confirms. confirmPin and submitClaim only work once a
 * purchase, renewal or claim step has opened the wallet PIN sheet. Purchases and renewals are
 * expected to end pending, while paidPolicy settles its own purchase so that a policy exists to
 * list and claim against.
 */
package global.ibuild.modules.insurance_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.insurance_module.activities.InsuranceClaimActivity;
import global.ibuild.modules.insurance_module.fragments.InsuranceClaimQuestionsFragment;
import global.ibuild.modules.insurance_module.fragments.InsuranceOfferingsFragment;
import global.ibuild.modules.insurance_module.fragments.InsurancePoliciesFragment;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.forms.DatePickerBottomDialog;
import global.ibuild.modules.main_files.forms.MultiBottomSpinner;
import global.ibuild.modules.main_files.forms.insurance.FileClaimActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.payments_module.LoggedInTest;
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class InsuranceTest extends LoggedInTest {

    /**
     * Id of the offering created by offering(); it stays zero until that helper runs, so every
     * test calls offering() before buying or claiming.
     */
    private long offering;

    /** The insurer's offering (1 or 3 months) with one coverage, as the backend holds it. */
    private void offering() throws Exception {
        // The create response's data field is taken as the new offering's id and reused by the
        // pricing, coverage and purchase calls.
        offering = call("POST", "insurance/offerings", new JSONObject().put("insurance_offering_name", "Fundi Cover")
                .put("monthly_cost", 500).put("currency", "KES")).getLong("data");
        // Two pricing tiers, with the 3-month one sent first; the one-month group_cost of 450 is
        // the figure the group-cover test later finds as Kshs.450.
        call("PUT", "insurance/offerings/" + offering, new JSONObject().put("pricing", new JSONArray()
                .put(new JSONObject().put("offering_id", offering).put("duration", 3).put("individual_cost", 1400).put("group_cost", 1300))
                .put(new JSONObject().put("offering_id", offering).put("duration", 1).put("individual_cost", 500).put("group_cost", 450))));
        // The coverage icon URL is built from the test server's own base URL, so the app's icon
        // request is served by that server.
        call("POST", "insurance/coverage", new JSONObject().put("insurance_offering_id", offering)
                .put("insurance_coverage_name", "Accidental death").put("maximum_benefit", 100000).put("currency", "KES")
                .put("icon", server.baseUrl() + "files/0").put("icon_color", "#2E7D32"));
    }

    /** A policy bought through the backend (as the app posts it) and paid by the test's own confirmation. */
    private long paidPolicy(long me, String purchaseDate) throws Exception {
        // The wallet gets 3000 first, enough for the 500 one-month individual price, before the
        // purchase is posted.
        paidDeposit(walletOf("user_id", me), me, 3000);
        JSONObject r = call("POST", "insurance/purchases", new JSONObject().put("months_purchased", 1)
                .put("insurance_offering_id", offering).put("purchase_date", purchaseDate + " 00:00:00").put("user_id", me));
        // 402 is the expected answer: the purchase is created but awaits payment, and its data
        // carries the payment reference and the new resource id.
        assertEquals(402, r.getInt("status_code"));
        // Settling the payment by its reference is what separates this policy from the unpaid
        // purchase in expiredOrUnpaidPoliciesTakeNoClaims, which the backend refuses with 409.
        assertTrue(stubserver.BackendServer.markPaid(r.getJSONObject("data").getString("reference")));
        // resource_id is the purchased insurance id that claims later send as
        // purchased_insurance_id.
        return r.getJSONObject("data").getLong("resource_id");
    }

    /** The worker's dashboard on the insurance tab (tab 0 offerings, 1 policies), as the app's insurance links open it. */
    private DashboardActivity insurance(int tab) {
        // direction selects the insurance navigation item and tab picks the pager page.
        return launch(DashboardActivity.class, new Intent().putExtra("direction", R.id.navigation_insurance).putExtra("tab", tab));
    }

    /** Picks an offering's first (shortest) pricing, which opens the start-date sheet. */
    private static void pickMonths(InsuranceOfferingsFragment offerings, RecyclerView list) {
        // Tapping the first offering opens a month picker on the offerings fragment's child
        // manager, tagged with that fragment's class name; idle() lets the transaction run before
        // the lookup.
        row(list, 0).performClick();
        idle();
        MultiBottomSpinner months = (MultiBottomSpinner) offerings.getChildFragmentManager().findFragmentByTag("InsuranceOfferingsFragment");
        row(months.requireView().findViewById(R.id.recycler), 0).performClick();
        // Confirming the tier opens the start-date sheet, so the second idle() is needed before
        // choose looks it up by the tag date.
        months.requireView().findViewById(R.id.confirm).performClick();
        idle();
    }

    /** Picks an offering's first (shortest) pricing and today as the start. */
    private static void choose(InsuranceOfferingsFragment offerings, RecyclerView list) {
        pickMonths(offerings, list);
        // The sheet's selection callback is called directly with today, and confirm then proceeds
        // with that date as the policy start.
        DatePickerBottomDialog date = (DatePickerBottomDialog) offerings.getChildFragmentManager().findFragmentByTag("date");
        date.onFirstDateSelected(Calendar.getInstance());   // the calendar view's tap
        date.requireView().findViewById(R.id.confirm).performClick();
        idle();
    }

    /** The wallet sheet's PIN step, confirmed. */
    private static void confirmPin(Fragment host, String tag) {
        // The caller passes the tag, and in both uses it is the host fragment's class name.
        BottomSheetWallet sheet = (BottomSheetWallet) host.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull("PIN sheet", sheet);
        // idle() lets the sheet put its inner PIN page into its own container before that page's
        // view is read.
        idle();
        View pin = sheet.getChildFragmentManager().findFragmentById(R.id.container).requireView();
        // PIN is the same value the group-cover test uses as the signup password.
        type((TextInput) pin.findViewById(R.id.pin), PIN);
        pin.findViewById(R.id.btn_action).performClick();
    }

    @Test
    public void browseAndBuyEndsUnpaid() throws Exception {
        offering();
        long me = logIn("254722000001", AppConfig.worker, 12);
        DashboardActivity dash = insurance(0);
        InsuranceOfferingsFragment offerings = find(dash, InsuranceOfferingsFragment.class);
        RecyclerView list = offerings.requireView().findViewById(R.id.recycler);
        // waitFor polls until the offerings request has filled the list; exactly one row is
        // expected because only one offering exists.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        assertEquals("Fundi Cover", text(row(list, 0), R.id.name));

        // An empty wallet: the app says so and offers to load the price plus its fee.
        choose(offerings, list);
        Dialog short_ = ShadowDialog.getLatestDialog();
        // 510 is the 500 one-month individual price plus a fee of 10, as the shortfall dialog
        // states it.
        assertTrue(((android.widget.TextView) short_.findViewById(R.id.explanation)).getText().toString().contains("510"));
        short_.findViewById(R.id.submit_dialog).performClick();
        // Accepting the dialog starts the shared screen for loading money; its wallet_id extra
        // must be the logged-in user's wallet.
        Intent load = started(dash, SharedMainActivity.class);
        assertEquals(walletOf("user_id", me), load.getLongExtra("wallet_id", 0));

        // With funds the PIN confirms the purchase, which stays unpaid behind the stand-in.
        paidDeposit(walletOf("user_id", me), me, 2000);
        reLogIn();
        choose(offerings, list);
        confirmPin(offerings, "InsuranceOfferingsFragment");
        // The purchase is left unpaid, and the app shows its purchase error toast.
        assertTrue(waitFor(() -> dash.getString(R.string.error_insurance_purchase).equals(toast())));
        // The stored purchase belongs to this user and stays pending_payment.
        Map<String, Object> purchase = server.records("insurance/purchases").get(0);
        assertEquals("pending_payment", purchase.get("status"));
        assertEquals(me, purchase.get("user_id"));
        // Payment index 1 comes after the deposit's entry and is the purchase's payment, still
        // pending.
        assertEquals("pending", server.records("payments").get(1).get("status"));
        // This time no load-money screen is started.
        assertNull(started(dash, SharedMainActivity.class));
    }

    @Test
    public void policyIsListedRenewedUnpaidAndClaimed() throws Exception {
        offering();
        long me = logIn("254722000002", AppConfig.worker, 12);
        // Bought today for one month, so the policy is active for the renewal and claim below.
        long policy = paidPolicy(me, LocalDate.now().toString());
        DashboardActivity dash = insurance(1);
        InsurancePoliciesFragment policies = onePolicy(dash);
        // endsWith allows text placed before the offering's name on the card.
        assertTrue(text(row(policies.requireView().findViewById(R.id.recycler), 0), R.id.offeringName).endsWith("Fundi Cover"));

        // Renewal: priced from the offering, confirmed with the PIN, not completed.
        policies.requireView().findViewById(R.id.renewPlan).performClick();
        // The renewal's wallet sheet is hosted by the policies fragment and tagged with its class
        // name; waitFor covers it appearing after an asynchronous step.
        assertTrue(waitFor(() -> policies.getChildFragmentManager().findFragmentByTag("InsurancePoliciesFragment") != null));
        confirmPin(policies, "InsurancePoliciesFragment");
        assertTrue(waitFor(() -> dash.getString(R.string.error_renewing_insurance).equals(toast())));
        // Index 2 follows the deposit and the purchase made by paidPolicy, so it is the renewal's
        // payment, left pending.
        assertEquals("pending", server.records("payments").get(2).get("status"));

        // Claim against the active policy.
        policies.requireView().findViewById(R.id.fileClaim).performClick();
        // Robolectric records the started intent without running the activity, so the claim screen
        // is launched here with that same intent.
        Intent next = started(dash, FileClaimActivity.class);
        FileClaimActivity claim = launch(FileClaimActivity.class, next);
        submitClaim(claim);
        // Success is shown by the success layout becoming visible, with the claim_submitted
        // message.
        assertTrue(waitFor(() -> claim.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertEquals(claim.getString(R.string.claim_submitted), text(claim.getWindow().getDecorView(), R.id.success_message));
        Map<String, Object> stored = server.records("insurance/claims").get(0);
        // The stored claim points at the policy id returned by paidPolicy and keeps the typed
        // description.
        assertEquals(policy, stored.get("purchased_insurance_id"));
        assertEquals("Fell from the scaffold", stored.get("description"));
        ((androidx.viewpager.widget.ViewPager) dash.findViewById(R.id.viewpager)).setCurrentItem(2);   // "your claims"
        // A local alias for the claims fragment class keeps the polling lines short.
        Class<global.ibuild.modules.insurance_module.fragments.InsuranceClaimsFragment> tab = global.ibuild.modules.insurance_module.fragments.InsuranceClaimsFragment.class;
        // The claims page may not exist or have a view until the pager has moved to it, so both
        // are waited for.
        assertTrue(waitFor(() -> find(dash, tab) != null && find(dash, tab).getView() != null));
        RecyclerView list = find(dash, tab).requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        // A newly filed claim shows the localized SUBMITTED status.
        assertEquals(global.ibuild.libraries.enums.InsuranceStatus.SUBMITTED.localize(dash), text(row(list, 0), R.id.status));

        // The claim's screen, recreated (rotation), shows its pages again.
        row(list, 0).performClick();
        // Built with a controller rather than launch so that the activity can be recreated below.
        ActivityController<InsuranceClaimActivity> screen = Robolectric.buildActivity(InsuranceClaimActivity.class,
                started(dash, InsuranceClaimActivity.class)).setup();
        assertTrue(waitFor(() -> find(screen.get(), InsuranceClaimQuestionsFragment.class) != null));
        screen.recreate();
        assertTrue(waitFor(() -> find(screen.get(), InsuranceClaimQuestionsFragment.class).getView() != null));
        // After recreation the questions page is rebuilt and shows the message for a claim with no
        // submitted details.
        assertEquals(dash.getString(R.string.not_submitted_claim_details),
                text(find(screen.get(), InsuranceClaimQuestionsFragment.class).requireView(), R.id.emptyMessage));
    }

    /** Fills the claim form (the first claim type, what happened, the amount) and confirms it with the PIN. */
    private static void submitClaim(FileClaimActivity claim) {
        // The form page is whatever fragment currently sits in the activity's container.
        Fragment form = claim.getSupportFragmentManager().findFragmentById(R.id.container);
        form.requireView().findViewById(R.id.claimType).performClick();
        idle();
        // The claim-type picker is tagged insurance on the form's child manager; row 0 is its
        // first claim type.
        MultiBottomSpinner types = (MultiBottomSpinner) form.getChildFragmentManager().findFragmentByTag("insurance");
        row(types.requireView().findViewById(R.id.recycler), 0).performClick();
        types.requireView().findViewById(R.id.confirm).performClick();
        type((TextInput) form.requireView().findViewById(R.id.description), "Fell from the scaffold");
        type((TextInput) form.requireView().findViewById(R.id.amount), "20000");
        // Next opens the wallet PIN sheet tagged with the activity's class name; idle() lets it
        // attach before the lookup.
        claim.findViewById(R.id.btn_next).performClick();
        idle();
        BottomSheetWallet sheet = (BottomSheetWallet) claim.getSupportFragmentManager().findFragmentByTag("FileClaimActivity");
        View pin = sheet.getChildFragmentManager().findFragmentById(R.id.container).requireView();
        type((TextInput) pin.findViewById(R.id.pin), PIN);
        pin.findViewById(R.id.btn_action).performClick();
    }

    @Test
    public void aPolicyThatLapsesWhileItsClaimIsWrittenIsRefusedAsExpired() throws Exception {
        offering();
        long me = logIn("254722000004", AppConfig.worker, 12);
        long policy = paidPolicy(me, LocalDate.now().toString());
        DashboardActivity dash = insurance(1);
        InsurancePoliciesFragment policies = onePolicy(dash);
        policies.requireView().findViewById(R.id.fileClaim).performClick();
        FileClaimActivity claim = launch(FileClaimActivity.class, started(dash, FileClaimActivity.class));
        // The expiry is moved to yesterday only after the claim form is open, so the check made
        // when opening passes and only the submission meets an expired policy.
        call("PUT", "insurance/purchases/" + policy, new JSONObject().put("expiration_date", LocalDate.now().minusDays(1) + " 00:00:00"));

        submitClaim(claim);
        // The expired refusal shows as a toast, and no claim is stored.
        assertTrue(waitFor(() -> claim.getString(R.string.error_submit_claim_expired).equals(toast())));
        assertTrue(server.records("insurance/claims").isEmpty());
    }

    @Test
    public void expiredOrUnpaidPoliciesTakeNoClaims() throws Exception {
        offering();
        long me = logIn("254722000003", AppConfig.worker, 12);
        // Bought three months ago for one month, so this paid policy has already expired.
        long expired = paidPolicy(me, LocalDate.now().minusMonths(3).toString());
        // An unpaid purchase is no policy.
        call("POST", "insurance/purchases", new JSONObject().put("months_purchased", 1).put("insurance_offering_id", offering)
                .put("purchase_date", LocalDate.now() + " 00:00:00").put("user_id", me));
        DashboardActivity dash = insurance(1);
        // onePolicy expects one row: the expired paid policy is listed, while the unpaid purchase
        // is not.
        InsurancePoliciesFragment policies = onePolicy(dash);

        policies.requireView().findViewById(R.id.fileClaim).performClick();
        // The refusal comes at once, with no waitFor, and no claim screen is started.
        assertEquals(dash.getString(R.string.error_submit_claim_expired), toast());
        assertNull(started(dash, FileClaimActivity.class));
        // The backend refuses it too, in the words the claim form looks for.
        JSONObject r = call("POST", "insurance/claims", new JSONObject().put("purchased_insurance_id", expired).put("amount", 100));
        // The backend's message carries expired_insurance, the text the claim form matches on.
        assertTrue(r.getString("status_message").contains("expired_insurance"));
        // Purchase record 1 is the unpaid one, because paidPolicy created its purchase first.
        long unpaid = (Long) server.records("insurance/purchases").get(1).get("id");
        // A claim against an unpaid purchase is refused with 409, and nothing is stored.
        assertEquals(409, call("POST", "insurance/claims", new JSONObject().put("purchased_insurance_id", unpaid)).getInt("status_code"));
        assertTrue(server.records("insurance/claims").isEmpty());
    }

    /** The dashboard's policies tab, once it lists its one policy. */
    private static InsurancePoliciesFragment onePolicy(DashboardActivity dash) {
        InsurancePoliciesFragment policies = find(dash, InsurancePoliciesFragment.class);
        RecyclerView cards = policies.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> cards.getAdapter().getItemCount() == 1));
        return policies;
    }

    /** The form's page now on screen, once it has a view. */
    private static Fragment page(global.ibuild.modules.main_files.forms.insurance.GroupInsurancePurchaseActivity form) {
        // idle() lets the page change from the previous Next click finish; the assertion fails if
        // the new page has no view yet.
        idle();
        Fragment f = form.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(f.getView());
        return f;
    }

    @Test
    public void groupCoverForAJobsWorkersIsPricedPerWorker() throws Exception {
        offering();
        // Two workers are signed up directly; their phone numbers differ only in the last digit i,
        // giving 254722000010 and 254722000011.
        long[] workers = new long[2];
        for (int i = 0; i < 2; i++)
            workers[i] = call("POST", "signup", new JSONObject().put("phone_no", "25472200001" + i).put("password", PIN)
                    .put("first_name", "Worker" + i).put("last_name", "Otieno").put("role_id", role(12)).put("country_id", KENYA))
                    .getLong("data"); // no photo: their rows show the default avatar
        logIn("254722000009", AppConfig.contractor, 4);
        long biz = business("Kamau Builders", 4);
        long job = job(biz, workers);

        // As the job's "provide insurance" opens it: the job's workers, all chosen.
        Intent intent = new Intent().putExtra("loadType", global.ibuild.modules.main_files.forms.insurance.GroupInsurancePurchaseActivity.Type.JOB)
                .putExtra("job_id", global.ibuild.modules.shared_files.ID.Job.wrap(job));
        global.ibuild.modules.main_files.forms.insurance.GroupInsurancePurchaseActivity form =
                launch(global.ibuild.modules.main_files.forms.insurance.GroupInsurancePurchaseActivity.class, intent);
        Fragment workersPage = page(form);
        RecyclerView people = workersPage.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> people.getAdapter().getItemCount() == 2));
        workersPage.requireView().findViewById(R.id.selectAll).performClick();
        // The Next button's label counts the chosen workers, here 2 after select all.
        assertEquals(form.getString(R.string.next_args, 2), text(form.getWindow().getDecorView(), R.id.btn_next));
        form.findViewById(R.id.btn_next).performClick();

        Fragment offerings = page(form);
        RecyclerView list = offerings.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        row(list, 0).performClick();
        form.findViewById(R.id.btn_next).performClick();

        Fragment pricing = page(form);   // priced per worker at the group rate
        RecyclerView tiers = pricing.requireView().findViewById(R.id.recycler);
        // The test does not rely on the tier order: the one-month tier is whichever row shows
        // Kshs.450, the group cost set in offering(); row 0 is tried, otherwise row 1.
        int oneMonth = text(row(tiers, 0), R.id.text).contains("Kshs.450") ? 0 : 1;
        assertTrue(text(row(tiers, oneMonth), R.id.text).contains("Kshs.450"));
        row(tiers, oneMonth).performClick();
        // Next is enabled only once a tier is picked.
        assertTrue(form.findViewById(R.id.btn_next).isEnabled());
        form.findViewById(R.id.btn_next).performClick();

        // The start date, on the calendar (material-calendarview, moved onto androidx by the build):
        // none picked is refused; the 15th of next month, tapped, is what the form hands on.
        Fragment datePage = page(form);
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(form.getString(R.string.please_select_atleast_one_date), toast());
        // After the refused Next the same date page is still on screen.
        assertEquals(datePage, page(form));
        com.prolificinteractive.materialcalendarview.MaterialCalendarView calendar = datePage.requireView().findViewById(R.id.calendarView);
        calendar.goToNext();   // the calendar's "next month" arrow
        idle();
        // The 15th exists in every month, so this day is always in the month the calendar moved
        // to.
        LocalDate start = LocalDate.now().plusMonths(1).withDayOfMonth(15);
        dayOf(calendar, start).performClick();
        form.findViewById(R.id.btn_next).performClick();
        page(form);   // the review
        // The form's dates payload holds the chosen start; only its first ten characters, the
        // yyyy-MM-dd part, are compared with LocalDate's text.
        assertEquals(start.toString(), ((JSONArray) form.getPayloadValue("dates")).getString(0).substring(0, 10));
    }

    /** The start-date sheet open when the screen is recreated (rotation) closes; buying starts again at the offering. */
    @Test
    public void startDateSheetClosesWhenTheScreenIsRecreated() throws Exception {
        offering();
        logIn("254722000009", AppConfig.worker, 12);
        // Built with a controller so that the activity can be recreated.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("direction", R.id.navigation_insurance).putExtra("tab", 0)).setup();
        InsuranceOfferingsFragment offerings = find(screen.get(), InsuranceOfferingsFragment.class);
        RecyclerView list = offerings.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        pickMonths(offerings, list);
        // The date sheet is open on the offerings fragment before recreation.
        assertNotNull(offerings.getChildFragmentManager().findFragmentByTag("date"));

        screen.recreate();
        idle();
        // After recreation no DatePickerBottomDialog is found on the new activity.
        assertNull(find(screen.get(), DatePickerBottomDialog.class));
    }

    /** The calendar's cell for a day (its cells are a library-private view class holding their CalendarDay). */
    private static View dayOf(ViewGroup parent, LocalDate day) throws Exception {
        // Depth-first search of the view tree; it returns the first visible DayView whose date
        // equals day, or null if none matches.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            // Only visible cells are matched, so a hidden cell carrying the same date is never
            // returned.
            if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == View.VISIBLE) {
                // The cell class is not public, so getDate is reached by reflection, and
                // setAccessible lets the call go through.
                java.lang.reflect.Method date = v.getClass().getMethod("getDate");
                date.setAccessible(true);
                Calendar c = ((com.prolificinteractive.materialcalendarview.CalendarDay) date.invoke(v)).getCalendar();
                // Calendar months count from 0, hence the +1; for example, MONTH 0 becomes
                // LocalDate month 1, January.
                if (LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).equals(day)) return v;
            } else if (v instanceof ViewGroup) {
                View found = dayOf((ViewGroup) v, day);
                if (found != null) return found;
            }
        }
        return null;
    }
}
