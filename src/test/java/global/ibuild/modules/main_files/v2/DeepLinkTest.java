/*
 * Checks deep-link routing in the dashboard. Each test starts logged in as a customer and launches
 * DashboardActivity with the link in its "link" extra. It then reads either the next activity the
 * dashboard starts (nextIntent) or the fragment it shows (shown), both helpers of
 * DashboardActivityTest. One test starts earlier, at SplashActivity with a VIEW intent, and
 * follows the intent the splash screen hands to the dashboard.
 */
package global.ibuild.modules.main_files.v2;

import static global.ibuild.modules.main_files.v2.DashboardActivityTest.nextIntent;
import static global.ibuild.modules.main_files.v2.DashboardActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity;
import global.ibuild.modules.fundimjanja.Activities.QuoteActivity;
import global.ibuild.modules.fundimjanja.Activities.ReleasePayment;
import global.ibuild.modules.insurance_module.fragments.InsuranceFragment;
import global.ibuild.modules.main_files.general.SplashActivity;
import global.ibuild.modules.projects_module.activities.DamageAssessmentActivity;
import global.ibuild.modules.projects_module.fragments.ContractorListingFragment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity;

/** Links ".../<type>/<id>" open what DashboardActivity routes them to. */
public class DeepLinkTest extends AppTest {

    /**
     * Runs before each test, so every link is opened by a dashboard that already has a customer
     * session.
     */
    @Before
    public void logInCustomer() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
    }

    /** The dashboard as SplashActivity.handleLink opens it for a link. */
    private static DashboardActivity open(String link) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("link", link);
        DashboardActivity dash = launch(DashboardActivity.class, i);
        // Returns only once the dashboard shows some fragment, so callers read nextIntent or shown
        // after start-up has settled.
        waitFor(() -> shown(dash) != null);
        return dash;
    }

    @Test
    public void browserLinkFromTheStartOpensTheHardware() throws Exception {
        // A VIEW intent on a link under the test server's base URL, with the type written as a
        // word and a further segment before the id.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "hardware/1/33800000000042"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        // The dynamic-link lookup has no Play services here and fails: the app falls back to the URL itself.
        Intent toDashboard = nextStarted(splash);
        // The splash screen must pass the link on to the dashboard rather than open the hardware
        // screen itself.
        assertEquals(DashboardActivity.class.getName(), toDashboard.getComponent().getClassName());

        DashboardActivity dash = launch(DashboardActivity.class, toDashboard);
        Intent hardware = nextIntent(dash);
        assertEquals(HardwareActivity.class.getName(), hardware.getComponent().getClassName());
        // The "id" extra must equal the ID.Hardware wrapper of the id at the end of the link.
        assertEquals(ID.Hardware.wrap(33800000000042L), hardware.getSerializableExtra("id"));
    }

    @Test
    public void eachLinkTypeOpensItsScreen() throws Exception {
        // Each row holds the link tail as "<type>/<id>", the activity expected next, the extra key
        // holding the id, and its expected value. The contractor profile row expects a plain long
        // where the others expect wrapped IDs.
        Object[][] starts = {
                {"6/33500000000007", QuoteActivity.class, ExtrasTag.quoteId.name(), ID.SupplierQuotation.wrap(33500000000007L)},
                {"10/33500000000008", ReleasePayment.class, "id", ID.SupplierQuotation.wrap(33500000000008L)},
                {"17/99200000000009", DamageAssessmentActivity.class, "id", ID.DamageAssessment.wrap(99200000000009L)},
                {"19/95000000000001", ContractorProfileActivity.class, ExtrasTag.business_id.name(), 95000000000001L},
        };
        for (Object[] s : starts) {
            Intent next = nextIntent(open("https://links.example/x/" + s[0]));
            // The link tail is the assertion message, so a failure names its row.
            assertEquals((String) s[0], ((Class<?>) s[1]).getName(), next.getComponent().getClassName());
            assertEquals((String) s[0], s[3], next.getExtras().get((String) s[2]));
        }

        DashboardActivity insurance = open("https://links.example/x/20/1");
        // The insurance fragment may replace the first fragment shown, hence the wait for it.
        assertTrue(waitFor(() -> shown(insurance) instanceof InsuranceFragment));
        DashboardActivity bison = open("https://links.example/x/18/pg_bison_contractors");
        assertTrue(shown(bison) instanceof ContractorListingFragment);
        // The tail after type 18 becomes a filters JSON string in the fragment's arguments, with
        // pg_bison_only set to the string "true".
        assertEquals("true", new JSONObject(shown(bison).requireArguments().getString("filters")).optString("pg_bison_only"));

        // An unknown type says so; a link too short to hold a type is ignored.
        Activity unknown = open("https://links.example/x/99/1");
        assertEquals(unknown.getString(R.string.action_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent(open("1/33800000000042")));
    }
}
