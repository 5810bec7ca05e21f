/*
 * Checks how the shared activity builds its pages from the ActivityName in its name extra: a
 * single page without tabs, a tabbed gallery with one fragment per tab, and the milestones page's
 * button that starts the add-milestone page. intent and open build and launch the screen for a
 * name, and page reads the fragment class at a pager position from the adapter.
 */
package global.ibuild.modules.shared_files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.general.EmergencyContactsFragment;
import global.ibuild.modules.projects_module.fragments.ProjectGalleryImagesFragment;
import global.ibuild.modules.projects_module.fragments.ProjectGalleryVideosFragment;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.adapters.SharedPagerAdapter;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class SharedMainActivityTest extends AppTest {

    private static Intent intent(ActivityName page) {
        Intent intent = Utils.Intent(RuntimeEnvironment.getApplication(), SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, page);
        return intent;
    }

    /**
     * Waiting on a condition that already holds gives pending main-looper work one pass before the
     * test reads the pages.
     */
    private static SharedMainActivity open(ActivityName page) {
        SharedMainActivity activity = launch(SharedMainActivity.class, intent(page));
        waitFor(() -> true);
        return activity;
    }

    private static Class<?> page(SharedMainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Only classes are compared, taken from the adapter's getFragment for that position.
        return ((SharedPagerAdapter) pager.getAdapter()).getFragment(position).getClass();
    }

    @Test
    public void aSinglePageNameOpensItsFragmentWithoutTabs() {
        SharedMainActivity activity = open(ActivityName.OPEN_EMERGENCY_CONTACTS_ACTIVITY_NAME);
        assertEquals(EmergencyContactsFragment.class, page(activity, 0));
        // A single-page name hides the tab strip altogether.
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void aTabbedNameOpensOneFragmentPerTab() {
        SharedMainActivity activity = open(ActivityName.GALLERY_VIEW_ACTIVITY_NAME);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Images", tabs.getTabAt(0).getText().toString());
        assertEquals("Videos", tabs.getTabAt(1).getText().toString());
        assertEquals(ProjectGalleryImagesFragment.class, page(activity, 0));
        assertEquals(ProjectGalleryVideosFragment.class, page(activity, 1));
    }

    @Test
    public void theMilestonesPageOffersToAddAMilestone() throws Exception {
        logIn(AppConfig.contractor, "Baraka"); // every role holds create_milestone
        SharedMainActivity activity = open(ActivityName.MILESTONES_VIEW_ACTIVITY_NAME);
        View button = activity.findViewById(R.id.proceed_layout);
        // The button may appear only after setup, so the test waits for it before clicking; the
        // started intent must name the add-milestones page.
        assertTrue(waitFor(button::isShown));
        button.performClick();
        Intent next = nextStarted(activity);
        assertEquals(ActivityName.ADD_MILESTONES_PAGE, Utils.getIntentActivityName(next, ExtrasTag.name));
    }

    @Test
    public void aPageKeepsItsOwnButtonWhenTheUserComesBackToIt() throws Exception {
        logIn(AppConfig.contractor, "Baraka");
        // Kept as a controller so its lifecycle can be driven step by step: stopped, covered by a
        // gallery screen that is fully created and destroyed, then restarted and resumed.
        ActivityController<SharedMainActivity> milestones = Robolectric.buildActivity(SharedMainActivity.class, intent(ActivityName.MILESTONES_VIEW_ACTIVITY_NAME)).setup();
        milestones.pause().stop();
        // the gallery opened over it, then back
        Robolectric.buildActivity(SharedMainActivity.class, intent(ActivityName.GALLERY_VIEW_ACTIVITY_NAME)).setup().pause().stop().destroy();
        milestones.restart().resume();
        View button = milestones.get().findViewById(R.id.proceed_layout);
        // After coming back, the milestones button must still be shown and must still start the
        // add-milestones page.
        assertTrue(waitFor(button::isShown));
        button.performClick();
        assertEquals(ActivityName.ADD_MILESTONES_PAGE, Utils.getIntentActivityName(nextStarted(milestones.get()), ExtrasTag.name));
    }
}
