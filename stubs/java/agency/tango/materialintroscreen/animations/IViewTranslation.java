// Stand-in for material-intro-screen (agency.tango, not served here): a view change driven by the
// pager's scroll, percentage running from 0 to 1.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
