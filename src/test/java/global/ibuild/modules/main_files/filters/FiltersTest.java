/*
 * Robolectric tests of the filter screens, each an Activity that returns its choices as a JSON
 * string in the filters extra of its result. One test runs the contractor filter from the
 * contractor list and hands its result back to the dashboard. Another checks that an unticked
 * rating is dropped. A third sets the range slider on thirteen filter screens and checks each
 * result. withText and first walk a view tree depth-first to find a view by shown text or by
 * class.
 */
package global.ibuild.modules.main_files.filters;

import static global.ibuild.modules.main_files.v2.DashboardActivityTest.dashboard;
import static global.ibuild.modules.main_files.v2.DashboardActivityTest.nextIntent;
import static global.ibuild.modules.main_files.v2.DashboardActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.main_files.custom_views.FilterRangeSeekbar;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.main_files.v2.DashboardActivityTest;
import global.ibuild.modules.projects_module.fragments.ContractorListingFragment;
import global.ibuild.modules.support_modules.helpers.AppConfig;

/**
 * A 1500dp-tall screen lets RecyclerViews lay out more rows at once, which matters for checks that
 * count laid-out children.
 */
@Config(qualifiers = "h1500dp")
public class FiltersTest extends AppTest {

    /** The first view under root showing text, or null. */
    static TextView withText(View root, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches by its
        // characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        // Children are visited in order and depth-first, so the first match in that order wins;
        // null if nothing matches.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void contractorFilterReturnsItsChoiceToTheContractorList() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
        for (Object[] b : new Object[][]{{"Juakali Builders", 4}, {"Mwangi Works", 2}})
            call("POST", "businesses", new JSONObject().put("name", b[0]).put("business_rating", b[1]).put("country_id", ClientCountry.KENYA.ibuildCountryId())
                    .put("roles", new JSONArray().put(String.valueOf(AppConfig.contractor.getId().val()))), token);
        DashboardActivity dash = dashboard();
        RecyclerView tiles = shown(dash).requireView().findViewById(R.id.navRecycler);
        DashboardActivityTest.row(tiles, R.id.title, dash.getString(R.string.browse_contractos)).performClick();
        assertTrue(waitFor(() -> shown(dash) instanceof ContractorListingFragment && shown(dash).getView() != null));
        View list = shown(dash).requireView();
        RecyclerView contractors = list.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> contractors.getAdapter().getItemCount() == 2));

        list.findViewById(R.id.btn_filter).performClick();
        Intent toFilter = nextIntent(dash);
        // nextIntent only captures the intent the list started; the filter screen is launched from
        // it separately.
        ContracorFilter filter = launch(ContracorFilter.class, toFilter);
        ((CheckBox) withText(filter.findViewById(R.id.ratings), "★ ★ ★ ★ & Up")).setChecked(true);
        filter.findViewById(R.id.apply).performClick();
        ShadowActivity result = shadowOf(filter);
        assertTrue(filter.isFinishing());
        // The filter's result is not delivered to the dashboard automatically here, so its result
        // code and intent are passed to the dashboard by hand.
        shadowOf(dash).receiveResult(toFilter, result.getResultCode(), result.getResultIntent());

        assertEquals("1", ((TextView) list.findViewById(R.id.btn_filter).findViewById(R.id.counter)).getText().toString());
        assertTrue(waitFor(() -> contractors.getAdapter().getItemCount() == 1));
        assertTrue(waitFor(() -> withText(contractors, "Juakali Builders") != null));
    }

    /** A choice unticked on the filter screen is not given back to the list. */
    @Test
    public void untickedChoiceIsNotGivenBack() throws Exception {
        logIn(AppConfig.customer, "Wanjiku");
        // Starts with rating 4 already chosen, as a list holding that filter would pass it in.
        Intent toFilter = new Intent(RuntimeEnvironment.getApplication(), ContracorFilter.class)
                .putExtra("filters", new JSONObject().put("business_rating", "4").toString());
        ContracorFilter filter = launch(ContracorFilter.class, toFilter);
        ((CheckBox) withText(filter.findViewById(R.id.ratings), "★ ★ ★ ★ & Up")).setChecked(false);
        filter.findViewById(R.id.apply).performClick();
        // An empty object means no filter is given back.
        assertEquals("{}", shadowOf(filter).getResultIntent().getStringExtra("filters"));
    }

    /** Every filter screen gives back the range chosen on it. */
    @Test
    public void eachFilterReturnsTheChoiceMadeOnIt() throws Exception {
        // The home screen loads the sections, services and skills that the filters offer.
        logIn(AppConfig.customer, "Wanjiku");
        DashboardActivity dash = dashboard();
        RecyclerView stats = shown(dash).requireView().findViewById(R.id.statsRecycler);
        // Four stats children show the home screen has loaded its data before any filter is
        // opened.
        assertTrue(waitFor(() -> stats.getChildCount() == 4));

        Class<?>[] screens = {AssessmentFilter.class, BidsFilter.class, BlocksFilter.class, ContracorFilter.class,
                DevelopmentFilter.class, JobApplicationFilter.class, JobsFilter.class, MilestoneFilter.class,
                OrderMaterialsFilter.class, ProjectFilter.class, TenderFilter.class, TimesheetFilter.class, WalletFilter.class};
        for (Class<?> screen : screens) {
            Activity filter = launch(screen.asSubclass(Activity.class), new Intent(RuntimeEnvironment.getApplication(), screen));
            // Sets the first FilterRangeSeekbar found in the window through its two-argument
            // setProgress.
            first(filter.getWindow().getDecorView(), FilterRangeSeekbar.class).setProgress(1, 3);
            filter.findViewById(R.id.apply).performClick();
            assertEquals(screen.getSimpleName(), Activity.RESULT_OK, shadowOf(filter).getResultCode());
            JSONObject back = new JSONObject(shadowOf(filter).getResultIntent().getStringExtra("filters"));
            // A one-key object can contain a comma only inside its value, so this checks that
            // exactly one entry came back with a range in it; the screen name and JSON tag any
            // failure.
            assertTrue(screen.getSimpleName() + " " + back, back.toString().contains(",") && back.length() == 1);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T first(View root, Class<T> type) {
        // The cast holds because isInstance has just been checked; the walk otherwise matches
        // withText.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
