package global.ibuild.modules.shared_files;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over fragments added in order, each with its tab title. Pages stay in the list, so get
 * returns the very fragment that was added at a position.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    /**
     * The context is the host's; titles are passed in already localised.
     */
    public PagerAdapter(FragmentManager manager, Context context) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Titles for pages added without one, matched by position.
     */
    protected void setTitle(int position, String title) {
        while (titles.size() <= position) titles.add(null);
        titles.set(position, title);
    }

    public Fragment get(int position) {
        return fragments.get(position);
    }

    public int getSize() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < titles.size() ? titles.get(position) : null;
    }
}
