package global.ibuild.libraries;

import android.content.Context;
import android.content.SharedPreferences;

import agency.tango.materialintroscreen.SlideFragment;

/**
 * Container for SlideFragment.
 */
public class IbuildSlideFragment extends SlideFragment {

    /**
     * The names the media picker saved under "SelectedCategoriesNames", as IbuildFragment reads
     * them.
     */
    public String[] getChannelsNamesFromPrefs() {
        SharedPreferences prefs = requireContext().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        String[] names = new String[prefs.getInt("SelectedCategoriesCount", 0)];
        for (int i = 0; i < names.length; i++) names[i] = prefs.getString("StringValue_" + i, "data");
        return names;
    }
}
