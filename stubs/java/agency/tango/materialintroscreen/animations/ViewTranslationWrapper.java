// Stand-in for material-intro-screen (agency.tango, not served here): holds the translation that a
// button gets while it enters (pager scrolling off the first slide).
package agency.tango.materialintroscreen.animations;

import android.view.View;

public class ViewTranslationWrapper {

    private final View view;
    private IViewTranslation enterTranslation;

    public ViewTranslationWrapper(View view) {
        this.view = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation enterTranslation) {
        this.enterTranslation = enterTranslation;
        return this;
    }

    /** Applies the enter translation at this percentage, if one is set. */
    public void enterTranslate(float percentage) {
        if (enterTranslation != null) enterTranslation.translate(view, percentage);
    }
}
