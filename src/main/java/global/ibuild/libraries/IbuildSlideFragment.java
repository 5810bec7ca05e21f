package global.ibuild.libraries;

import agency.tango.materialintroscreen.SlideFragment;

/**
 * Container for SlideFragment.
 */
public class IbuildSlideFragment extends SlideFragment {
}
