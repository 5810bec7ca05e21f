/*
 * Checks the development screens that developers and contractors reach. The developments tab lists
 * only the signed-in business's developments; a development's pager ends with its blocks page; a
 * block opens its own screen; and a contractor reaches a development's works from a tender.
 * Records are seeded through create and call. Screens are then driven from the dashboard's bottom
 * navigation, or built directly with Robolectric's ActivityController so that recreate can stand
 * in for a rotation. The page helper finds a pager's fragment by type among the fragment manager's
 * fragments.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.projects_module.activities.DevelopmentBlockActivity;
import global.ibuild.modules.projects_module.activities.DevelopmentDetailsActivity;
import global.ibuild.modules.projects_module.activities.DevelopmentWorksActivity;
import global.ibuild.modules.projects_module.fragments.TenderListingFragment;
import global.ibuild.modules.projects_module.fragments.developments.BlockDetailsFragment;
import global.ibuild.modules.projects_module.fragments.developments.DevelopmentBlocksFragment;
import global.ibuild.modules.projects_module.fragments.developments.DevelopmentDetailsFragment;
import global.ibuild.modules.projects_module.models.DevelopmentBlock;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class DevelopmentsTest extends ProjectsAppTest {

    @Test
    public void developerOpensADevelopmentAndOneOfItsBlocks() throws Exception {
        login(AppConfig.developer, "Halima");
        // a development as the developers' platform stores it: clusters of blocks
        create("developments", "name", "Green Park Estate", "business_id", businessId(),
                "physical_address", "Athi River", "lat", -1.45, "lng", 36.98, "is_development", true,
                "clusters", new JSONArray().put(Utils.jo("id", 87700000000001L, "name", "North cluster", "blocks", new JSONArray()
                        .put(Utils.jo("id", 87500000000001L, "name", "Block A", "number_of_floors", 4, "number_of_units", 16)))));
        // A development of another business id; the listing must leave it out.
        create("developments", "name", "Other Estate", "business_id", 95000000000999L);

        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        ((BottomNavigationView) dashboard.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_developments);
        // The developments list is awaited as a view before it is read.
        waitFor(() -> dashboard.findViewById(R.id.recycler) != null);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(list, "Green Park Estate") != null));
        assertNull("only the business's developments", row(list, "Other Estate"));

        row(list, "Green Park Estate").performClick();
        DevelopmentDetailsActivity details = open(dashboard, DevelopmentDetailsActivity.class);
        TextView title = details.findViewById(R.id.toolbarTitle);
        // The title fills in once the development has loaded, so the test waits for it.
        assertTrue(waitFor(() -> "Green Park Estate".contentEquals(title.getText())));
        ViewPager pager = details.findViewById(R.id.viewpager);
        // The blocks page is the last of the pager's pages, and its title is compared with the
        // blocks string.
        assertEquals(details.getString(R.string.blocks), pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1));

        // The test moves to the last page and settles before it searches the fragments.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        settle();
        Fragment blocksPage = null;
        // The blocks fragment is found by type. If none is there, blocksPage stays null and the
        // next line throws.
        for (Fragment f : details.getSupportFragmentManager().getFragments())
            if (f instanceof DevelopmentBlocksFragment) blocksPage = f;
        RecyclerView blocks = blocksPage.requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(blocks, "Block A") != null));
        row(blocks, "Block A").performClick();
        DevelopmentBlockActivity block = open(details, DevelopmentBlockActivity.class);
        assertEquals("Block A", ((TextView) block.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    /** The development's screen, recreated (rotation) on its blocks page, shows its blocks and details again. */
    @Test
    public void developmentShowsAgainWhenItsScreenIsRecreated() throws Exception {
        login(AppConfig.developer, "Halima");
        // The id that create returns is passed as the developmentId extra the screen is built
        // with.
        long id = create("developments", "name", "Green Park Estate", "business_id", businessId(), "physical_address", "Athi River",
                "clusters", new JSONArray().put(Utils.jo("id", 87700000000001L, "name", "North cluster", "blocks", new JSONArray()
                        .put(Utils.jo("id", 87500000000001L, "name", "Block A", "number_of_floors", 4)))));
        // The screen is built with an ActivityController rather than launch, so the same
        // controller can recreate the activity as a rotation would.
        ActivityController<DevelopmentDetailsActivity> screen = Robolectric.buildActivity(DevelopmentDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DevelopmentDetailsActivity.class).putExtra(ExtrasTag.developmentId.name(), id)).setup();
        // The pager's adapter is set only after loading, so the test waits for it.
        assertTrue(waitFor(() -> screen.get().<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        settle();

        // recreate destroys the activity and builds a new one from its saved state, and
        // screen.get() then returns the new instance.
        screen.recreate();
        DevelopmentDetailsActivity again = screen.get();
        assertTrue(waitFor(() -> again.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null));
        settle();
        // On the recreated screen, the blocks page must be present and list the block again.
        RecyclerView blocks = page(again, DevelopmentBlocksFragment.class).requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> row(blocks, "Block A") != null));
        // Page 0 is the details page. Its address must match the physical_address seeded above.
        again.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(0);
        settle();
        TextView address = page(again, DevelopmentDetailsFragment.class).requireView().findViewById(R.id.locationDescription);
        assertEquals("Athi River", address.getText().toString());
    }

    /** A block's screen, recreated (rotation), shows the block again. */
    @Test
    public void blockShowsAgainWhenItsScreenIsRecreated() throws Exception {
        login(AppConfig.developer, "Halima");
        Intent toBlock = new Intent(RuntimeEnvironment.getApplication(), DevelopmentBlockActivity.class);
        // No development is seeded, because the block travels whole in the intent, built from JSON
        // by DevelopmentBlock's companion.
        Utils.putIntentExtra(toBlock, ExtrasTag.block, DevelopmentBlock.Companion.fromJson(
                Utils.jo("id", 87500000000001L, "name", "Block A", "number_of_floors", 4), null, false));
        ActivityController<DevelopmentBlockActivity> screen = Robolectric.buildActivity(DevelopmentBlockActivity.class, toBlock).setup();
        settle();

        screen.recreate();
        settle();
        View floors = page(screen.get(), BlockDetailsFragment.class).requireView().findViewById(R.id.floors);
        // The floors row shows number_of_floors, 4, as its name text.
        assertEquals("4", ((TextView) floors.findViewById(R.id.name)).getText().toString());
    }

    /** The page of that type in the screen's pager. */
    private static Fragment page(androidx.fragment.app.FragmentActivity screen, Class<? extends Fragment> type) {
        // Returns the first fragment of that type, or null if none matches. Callers use the result
        // at once, so a missing page fails as a NullPointerException.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f;
        return null;
    }

    @Test
    public void contractorOpensTheWorksOfADevelopmentItBidsOn() throws Exception {
        // The developer owns the project, and the development links to it through project_id.
        long owner = login(AppConfig.developer, "Salim");
        long project = create("projects", "name", "Estate Roads", "user_id", owner, "status", "bid", "type", "development",
                "location", "Kitengela", "lat", -1.47, "longt", 36.96);
        create("developments", "name", "Sunrise Estate", "business_id", businessId(), "project_id", project);
        // The quotation request under that project is what the contractor later finds as a tender.
        long request = create("projectsquotationrequests", "title", "Road works", "project_id", project);
        // From here on, calls run as the contractor, and the PATCH expresses its business's
        // interest in the request.
        login(AppConfig.contractor, "Tuva");
        call("PATCH", "businesses/expressinterest/" + request + "/?business_id=" + businessId(), null, token);

        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        ((BottomNavigationView) dashboard.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_tenders);
        RecyclerView tenders = tab(dashboard, TenderListingFragment.class, 2); // expressed interest
        assertTrue(waitFor(() -> row(tenders, "Road works") != null));
        row(tenders, "Road works").performClick();
        DevelopmentWorksActivity works = open(dashboard, DevelopmentWorksActivity.class);
        // The works screen fills its tabs after loading. The test waits for four tabs, then checks
        // their titles in order.
        assertTrue(waitFor(() -> tabs(works).size() == 4));
        assertEquals(java.util.List.of(works.getString(R.string.details), works.getString(R.string.quotes),
                works.getString(R.string.milestones), works.getString(R.string.chats)), tabs(works));
    }
}
