package global.ibuild.modules.users_locations.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import global.ibuild.modules.users_locations.fragments.BusinessCurrentProfileFragment;
import global.ibuild.modules.users_locations.fragments.UserCurrentProfileFragment;

import java.util.List;

/**
 * Pages of the current user's profile screen, one per title: the user's own profile first, then
 * (for a contractor) the profile of the business logged in with.
 */
public class UserCurrentPagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> titles;

    public UserCurrentPagerAdapter(FragmentManager manager, List<String> titles) {
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new UserCurrentProfileFragment() : new BusinessCurrentProfileFragment();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
