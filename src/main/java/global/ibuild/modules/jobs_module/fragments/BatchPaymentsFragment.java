/*
 * A screen for one job with two tabs, current and past timesheets, each a GroupTimesheetFragment
 * that differs only by its boolean flag. newInstance stores the job's id and title and the skill
 * icon in the arguments, and CreateView rebuilds a Jobs_Model from them. Back presses are handed
 * to whichever tab is showing.
 */
package global.ibuild.modules.jobs_module.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.PagerAdapter;

public class BatchPaymentsFragment extends IbuildFragment {


    //region Fields...
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private String skill_icon;
    //endregion


    //region Functions...
    public static BatchPaymentsFragment newInstance(Jobs_Model job, String skill_icon) {
        Bundle args = new Bundle();
        // Only the id value, title and icon survive in the bundle, so other job fields are not
        // available to the tabs.
        args.putLong("job_id", job.getId().val());
        args.putString("title", job.getTitle());
        args.putString("skill_icon", skill_icon);
        BatchPaymentsFragment fragment = new BatchPaymentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_batch_payments, container, false);

        Bundle args = getArguments();

        // If arguments are missing the job keeps its constructor defaults and skill_icon stays
        // null.
        Jobs_Model job = new Jobs_Model();
        if (args != null) {
            job.setId(ID.Job.wrap(args.getLong("job_id")));
            job.setTitle(args.getString("title"));
            skill_icon = args.getString("skill_icon", null);
        }

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The child fragment manager keeps the tab fragments nested under this one.
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), getContext());

        pagerAdapter.addFragment(GroupTimesheetFragment.newInstance(job, skill_icon, true), "Current TimeSheets");
        pagerAdapter.addFragment(GroupTimesheetFragment.newInstance(job, skill_icon, false), "Past TimeSheets");
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public boolean canGoBack() {
        // Assumes every page is an IbuildFragment; the answer comes from the tab at the pager's
        // current position.
        return ((IbuildFragment) pagerAdapter.get(viewPager.getCurrentItem())).canGoBack();
    }
    //endregion
}
