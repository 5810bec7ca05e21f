/*
 * Shows a supervisor's attendance and timesheet overview as two tabs. CreateView only inflates the
 * workers layout. ViewCreated sets up the toolbar with back navigation and gets the
 * activity-scoped TimeSheetsViewModel. It then fills a ViewPager with an AttendanceFragment and a
 * TimeSheetFragment and links the pager to the TabLayout. Last, when a connection is present, it
 * asks the view model to load jobs for the current moment.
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
import global.ibuild.modules.timesheets_module.ui.attendance.AttendanceFragment
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetFragment
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetsViewModel
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetsViewModelFactory

import java.lang.ref.WeakReference
import java.util.Calendar

class SupervisorTimeSheets : IbuildFragment() {


    var pagerAdapter: PagerAdapter? = null


    var timeSheetsViewModel: TimeSheetsViewModel? = null


    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workers, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(requireView().findViewById(R.id.toolbar),
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Navigation.findNavController(view).navigateUp()

                    }

                })
        initHomeActionBar(requireView().findViewById(R.id.toolbar))
        val weakReference = WeakReference<android.app.Activity>(myActivity())
        // Activity scope means the instance outlives this fragment and is shared with anything
        // that asks the same activity for this class. It is assigned here, before loadJobs below
        // uses it.
        timeSheetsViewModel = ViewModelProviders.of(
            myActivity(),
            TimeSheetsViewModelFactory(weakReference)
        )
            .get(TimeSheetsViewModel::class.java)

        pagerAdapter = PagerAdapter(this.childFragmentManager, myActivity() as Context)
        // Both pages are built without arguments, so this fragment passes them no job or worker.
        pagerAdapter?.addFrag(AttendanceFragment.newInstance(), getString(R.string.attendance))
        pagerAdapter?.addFrag(TimeSheetFragment.newInstance(), getString(R.string.timesheets))
        requireView().findViewById<ViewPager>(R.id.viewpager)
            .setOffscreenPageLimit(1)
        requireView().findViewById<ViewPager>(R.id.viewpager)
            .setAdapter(pagerAdapter)
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpager))
        // Loading starts only after the pager is set up; offline, no request is made.
        if (AppConfig.hasActiveInternetConnection(myActivity() as Context)) {
            // Both bounds passed below are the same Date, the instant Calendar.getInstance()
            // returns, so start equals end. For example, a call at 09:15 passes 09:15 twice, and
            // how that range is treated is up to loadJobs.
            val current = Calendar.getInstance()
            val earlierToday = current.time
            timeSheetsViewModel?.loadJobs(
                earlierToday,
                earlierToday
            )
        }
    }


}
