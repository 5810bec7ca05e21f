/*
 * Logs in as a worker, opens DashboardActivity and finds the VR training tile among the three
 * tiles of its nav list, showing a lock. Tapping the tile brings up a FeatureUnlock fragment,
 * which is found by searching nested fragment managers. A wrong entry shows an error view and
 * starts nothing. The right entry starts VRWebActivity, whose web view must load a URL ending in
 * the user's id.
 */
package global.ibuild.modules.users_locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.main_files.v2.FeatureUnlock;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.VRWebActivity;

/** The worker home's locked "VR training" tile: its password opens VRWebActivity. */
public class VRTrainingTest extends AppTest {

    /**
     * Searches each fragment and then its child manager in turn, depth first, so the sheet is
     * found even inside another fragment; returns null when none is shown.
     */
    private static FeatureUnlock unlock(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof FeatureUnlock) return (FeatureUnlock) f;
            FeatureUnlock inner = unlock(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Titles may wrap onto two lines, so newlines become spaces before comparing with the one-line
     * string resource.
     */
    private static View tile(RecyclerView nav, String title) {
        for (int i = 0; i < nav.getChildCount(); i++) {
            TextView t = nav.getChildAt(i).findViewById(R.id.title);
            if (t != null && String.valueOf(t.getText()).replace('\n', ' ').equals(title)) return nav.getChildAt(i);
        }
        return null;
    }

    @Test
    public void vrTrainingOpensOnlyWithItsPassword() throws Exception {
        long id = logIn(AppConfig.worker, "Juma");
        DashboardActivity home = launch(DashboardActivity.class, new Intent());
        RecyclerView nav = home.findViewById(R.id.navRecycler);
        String vr = home.getString(R.string.vr_training);
        // The worker home has three tiles; waiting on the adapter count makes sure the list is
        // filled before scrolling to the last one.
        assertTrue(waitFor(() -> nav.getAdapter() != null && nav.getAdapter().getItemCount() == 3));
        nav.scrollToPosition(2); // the third tile is below the fold
        assertTrue(waitFor(() -> tile(nav, vr) != null));
        assertEquals(View.VISIBLE, tile(nav, vr).findViewById(R.id.lock).getVisibility());

        while (shadowOf(home).getNextStartedActivity() != null) ; // what the dashboard opened on its start (permission requests)
        // With the started-activity queue drained above, later reads of it see only what the tile
        // and the sheet start.
        tile(nav, vr).performClick();
        // The unlock sheet may appear after the click returns, so it is polled for.
        assertTrue(waitFor(() -> unlock(home.getSupportFragmentManager()) != null));
        View sheet = unlock(home.getSupportFragmentManager()).requireView();
        ((TextInput) sheet.findViewById(R.id.pin)).setText("guess");
        sheet.findViewById(R.id.btn_action).performClick();
        // A wrong entry makes textView13 visible.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.textView13).getVisibility());
        // Null here means the wrong entry started nothing, which holds only because the queue was
        // emptied before the tap.
        assertNull(shadowOf(home).getNextStartedActivity());

        ((TextInput) sheet.findViewById(R.id.pin)).setText(" YMCA ");
        sheet.findViewById(R.id.btn_action).performClick();
        Intent next = nextStarted(home);
        assertEquals(VRWebActivity.class.getName(), next.getComponent().getClassName());
        // The activity is launched from the started intent so its web view can be inspected.
        VRWebActivity training = launch(VRWebActivity.class, next);
        String url = shadowOf((WebView) training.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The URL must end with the session's user id as the userId value; the next line ties that
        // id to the one log-in returned.
        assertTrue(url, url.endsWith("?userId=" + SessionManager.session().getUserId()));
        assertEquals(String.valueOf(id), String.valueOf(SessionManager.session().getUserId().val()));
    }
}
