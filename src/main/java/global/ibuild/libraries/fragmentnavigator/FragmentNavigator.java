package global.ibuild.libraries.fragmentnavigator;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Keeps track of the fragment shown in one container, so that the tag of the current page
 * survives a state save.
 */
public class FragmentNavigator {
    public static final String EXTRA_CURRENT_TAG = "fragment_navigator_current_tag";

    private final FragmentManager fragmentManager;
    private final int containerViewId;

    public FragmentNavigator(FragmentManager fragmentManager, int containerViewId) {
        this.fragmentManager = fragmentManager;
        this.containerViewId = containerViewId;
    }

    /** Saves the tag of the fragment now in the container, if there is one. */
    public void onSaveInstanceState(Bundle outState) {
        Fragment current = fragmentManager.findFragmentById(containerViewId);
        if (current != null && current.getTag() != null) outState.putString(EXTRA_CURRENT_TAG, current.getTag());
    }
}
