/*
 * Hosts two tabs of WorkerTimesheets for one job and worker, the first for current timesheets and
 * the second for past ones. The IDs are kept both in fields and in the arguments Bundle, and
 * CreateView reads them back before building the pager.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.PagerAdapter;

public class WorkerCurrentAndPastTimeSheets extends IbuildFragment {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private static final String ARG_JOB_ID = "jobID";
    private static final String ARG_WORKER_ID = "workerID";
    long jobID;
    long workerID;

   public static WorkerCurrentAndPastTimeSheets newInstance(long jobId, long workerId){
       WorkerCurrentAndPastTimeSheets workerCurrentAndPastTimeSheets = new WorkerCurrentAndPastTimeSheets();
       // The Bundle has to exist before the setters run, because they write into it only when
       // getArguments() is non-null.
       workerCurrentAndPastTimeSheets.setArguments(new Bundle());
       workerCurrentAndPastTimeSheets.setJobID(jobId);
       workerCurrentAndPastTimeSheets.setWorkerID(workerId);
       return workerCurrentAndPastTimeSheets;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
        if (getArguments() != null) getArguments().putLong(ARG_JOB_ID, jobID);
    }

    public void setWorkerID(long workerID) {
        this.workerID = workerID;
        if (getArguments() != null) getArguments().putLong(ARG_WORKER_ID, workerID);
    }

    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The fields serve as defaults, so a Bundle without a key keeps the value already set.
            jobID = args.getLong(ARG_JOB_ID, jobID);
            workerID = args.getLong(ARG_WORKER_ID, workerID);
        }
        View v = inflater.inflate(R.layout.fragment_single_worker_timesheets, container, false);
        this.viewPager = v.findViewById(R.id.pager);
        TabLayout tabLayout = v.findViewById(R.id.tab_layout);
        // Set up pager adapter
        this.pagerAdapter = new PagerAdapter(getChildFragmentManager(), getContext());
        // The boolean selects current (true) or past (false) timesheets to match the tab titles,
        // and tab order follows the order of addFragment calls.
        pagerAdapter.addFragment(WorkerTimesheets.newInstance(jobID,workerID,true), myActivity().getString(R.string.current_timesheets));
        pagerAdapter.addFragment(WorkerTimesheets.newInstance(jobID,workerID, false), myActivity().getString(R.string.past_timesheets));
        viewPager.setAdapter(this.pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        return v;
    }
}
