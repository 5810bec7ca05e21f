/*
 * Sets up a screen with a back-arrow toolbar and three tabs: attendance, timesheets and payments.
 * The tabs are nested fragments in a ViewPager that is linked to a TabLayout. It gets a
 * TimeSheetsViewModel scoped to the host activity, so other code that asks for it through the same
 * activity gets the same instance. When the device is online, it asks that model to load jobs for
 * the current moment.
 */
package global.ibuild.modules.timesheets_module.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.timesheets_module.ui.attendance.AttendanceFragment
import global.ibuild.modules.timesheets_module.ui.attendance.PaymentsFragment
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetFragment
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetsViewModel
import global.ibuild.modules.timesheets_module.ui.attendance.TimeSheetsViewModelFactory

import java.lang.ref.WeakReference
import java.util.Calendar

class WorkersFragment : BaseFragment() {
    var timeSheetsViewModel: TimeSheetsViewModel? = null
    var pagerAdapter: PagerAdapter? = null

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_workers, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The arrow only sets the icon; the next statement makes a tap on it move up one step in
        // the navigation graph of this view.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(
            requireView().findViewById(R.id.toolbar),
            View.OnClickListener { Navigation.findNavController(view).navigateUp() })
        // ViewModelProviders keeps the model per activity, so the factory and its weak activity
        // reference are used only when no model exists yet for that activity.
        timeSheetsViewModel = ViewModelProviders.of(
            this.myActivity(),
            TimeSheetsViewModelFactory(WeakReference(myActivity()))
        )
            .get(TimeSheetsViewModel::class.java)


        initHomeActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))


        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity())

        // Pages are added in tab order: attendance is position 0, timesheets is 1 and payments is
        // 2.
        pagerAdapter?.addFrag(AttendanceFragment.newInstance() as Fragment, getString(R.string.attendance))
        pagerAdapter?.addFrag(TimeSheetFragment.newInstance() as Fragment, getString(R.string.timesheets))
        pagerAdapter?.addFrag(PaymentsFragment.newInstance() as Fragment, getString(R.string.payments))


        // With three pages, a limit of 2 keeps every page alive whichever tab is shown; from page
        // 0, pages 1 and 2 are both within reach.
        requireView().findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = 2
        requireView().findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        // This runs after the adapter is assigned, so the tabs are built from the pages already
        // added.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewpager))
        // When offline, nothing is loaded here.
        if (AppConfig.hasActiveInternetConnection(myActivity())) {
            val calendar = Calendar.getInstance()
            val date = calendar.time
            // The same instant is passed as both start and end, so the request covers only the
            // present day.
            timeSheetsViewModel?.loadJobs(date, date)
        }
    }
}
