/*
 * Shows one worker's attendance and timesheets to a supervisor as two swipeable tabs. CreateView
 * inflates the layout and gets an activity-scoped WorkerTimeSheetViewModel. When online, it asks
 * that view model to load the job and worker named by the "job_id" and "worker_id" arguments.
 * ViewCreated then sets up the toolbar with back navigation and fills a ViewPager with
 * WorkerAttendance and WorkerCurrentAndPastTimeSheets pages built from the same two ids, then
 * links the pager to the TabLayout. Both steps read the fragment arguments with !!, so a fragment
 * created without a Bundle throws.
 */
package global.ibuild.modules.timesheets_module.supervisor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.single_worker.WorkerAttendance
import global.ibuild.modules.timesheets_module.single_worker.WorkerCurrentAndPastTimeSheets
import global.ibuild.modules.timesheets_module.single_worker.WorkerTimeSheetViewModel
import global.ibuild.modules.timesheets_module.single_worker.WorkerTimesheeViewModelFactory

import java.lang.ref.WeakReference

class ManageSingleWorkerSuperVisor : IbuildFragment() {

    var pagerAdapter: PagerAdapter? = null
    private var mView: View? = null
    internal var session: SessionManager = SessionManager.session()
    /**
     * ViewCreated fills this and jobID from the "worker" and "jobID" keys, which differ from the
     * "worker_id" and "job_id" keys used for loading and for the pages.
     */
    private var worker: Long = 0
    private var jobID: Long = 0
    private var workerTimeSheetViewModel: WorkerTimeSheetViewModel? = null


    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // view is the fragment's own view property, not mView. Inflation, view model setup and
        // loading happen only while it is null; otherwise the mView already stored is returned as
        // it is.
        if (view == null) {
            mView = inflater.inflate(R.layout.fragment_workers, container, false)
            val weakReference = WeakReference<android.app.Activity>(myActivity())
            // The view model is scoped to the activity rather than this fragment, so it outlives
            // this fragment and is shared with anything that asks the same activity for this
            // class. The factory gets a weak reference to the activity and the wallet selected for
            // this context.
            workerTimeSheetViewModel = ViewModelProviders.of(
                myActivity(),
                WorkerTimesheeViewModelFactory(
                    weakReference,
                    Utils.selectedWalletForContext(SessionManager.session(), activity)
                )
            )
                .get(WorkerTimeSheetViewModel::class.java)

            // Offline, no load is requested, and nothing in this fragment retries later.
            if (AppConfig.hasActiveInternetConnection(myActivity() as Context)) {
                workerTimeSheetViewModel!!.loadingJobAndWorkerDetails(
                    arguments!!.getLong("job_id"),
                    arguments!!.getLong("worker_id")
                )
            }
        }
        return mView
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = arguments!!.getString("name")
        Utils.setNavigationOnClickListener(requireView().findViewById(R.id.toolbar),object:View.OnClickListener{
            override fun onClick(v: View?) {
             Navigation.findNavController(view).navigateUp()
            }

        })
        initHomeActionBar(requireView().findViewById(R.id.toolbar))
        jobID = arguments!!.getLong("jobID")
        worker = arguments!!.getLong("worker")

        pagerAdapter = PagerAdapter(this.childFragmentManager, myActivity() as Context)
        pagerAdapter?.addFrag(
            WorkerAttendance.newInstance(
                arguments!!.getLong("job_id"),
                arguments!!.getLong("worker_id")
            ),
            getString(R.string.attendance)
        )
        pagerAdapter?.addFrag(
                WorkerCurrentAndPastTimeSheets.newInstance(
                        arguments!!.getLong("job_id"),
                        arguments!!.getLong("worker_id")
                ),
                getString(R.string.timesheets)
        )

        // A limit of 1 keeps one page alive on each side of the current one, so with these two
        // pages both stay created while swiping.
        requireView().findViewById<ViewPager>(R.id.viewpager)
            .setOffscreenPageLimit(1)
        requireView().findViewById<ViewPager>(R.id.viewpager)
            .setAdapter(pagerAdapter)
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpager))


    }


}
