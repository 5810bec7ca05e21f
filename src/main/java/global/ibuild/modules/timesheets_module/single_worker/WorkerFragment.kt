/*
 * Shows one worker's attendance, timesheets and payments as three swipeable tabs under a toolbar
 * with a back arrow. onCreate gets an activity-scoped WorkerTimeSheetViewModel. CreateView
 * inflates the layout and, when online, zeroes the subtotals and starts loading job, worker and
 * payment data. ViewCreated builds the toolbar and pager, giving each tab the same "job_id" and
 * "worker_id" arguments.
 */
package global.ibuild.modules.timesheets_module.single_worker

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
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.lang.ref.WeakReference

class WorkerFragment : BaseFragment() {
    var pagerAdapter: PagerAdapter? = null
    private var mView: View? = null
    private var worker: Long = 0
    private var jobID: Long = 0
    internal var session = SessionManager.session()
    private var workerTimeSheetViewModel: WorkerTimeSheetViewModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to myActivity() means any caller using the same activity and class gets this
        // same instance while the activity lives; the factory only runs when no instance exists
        // yet.
        workerTimeSheetViewModel = ViewModelProviders.of(
            myActivity(),
            WorkerTimesheeViewModelFactory(
                WeakReference(myActivity()),
                Utils.selectedWalletForContext(
                    SessionManager.session(),
                    activity
                )
            )
        ).get(WorkerTimeSheetViewModel::class.java)
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only while the fragment has no view yet; otherwise mView is returned as it
        // stands.
        if (view == null) {
            mView =
                inflater.inflate(R.layout.fragment_workers, container, false)

            // Offline, nothing is reset or loaded and the inflated view is returned as is.
            if (AppConfig.hasActiveInternetConnection(myActivity())) {
                // The view model outlives this fragment, so these resets clear totals from an
                // earlier display before new figures arrive; amounts use the session user's
                // currency.
                workerTimeSheetViewModel!!.setSubTotalHours(0.00)
                workerTimeSheetViewModel!!.setSubTotalAmounts(CurrencyQuantity(Utils.BD_ZERO, workerTimeSheetViewModel!!.session.currentUserCurrency))
                workerTimeSheetViewModel!!.setSubTotalAmountsPaid(CurrencyQuantity(Utils.BD_ZERO, workerTimeSheetViewModel!!.session.currentUserCurrency))
                workerTimeSheetViewModel!!.setSubTotalAmountsToBePaid(CurrencyQuantity(Utils.BD_ZERO, workerTimeSheetViewModel!!.session.currentUserCurrency))

                // arguments!! throws if the fragment was created without arguments; getLong
                // returns 0 for a missing key.
                workerTimeSheetViewModel!!.loadingJobAndWorkerDetails(
                    this.arguments!!.getLong("job_id"),
                    this.arguments!!.getLong("worker_id")
                )

                workerTimeSheetViewModel!!.fetchPaymentStatement()

            }


        }


        return mView
    }


    override fun ViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.ViewCreated(view, savedInstanceState)
        // Toolbar is looked up again for each step; all lookups resolve to the same view.
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setTitle(this.arguments!!.getString("name"))

        // The back arrow pops one destination off the navigation back stack.
        Utils.setNavigationOnClickListener(
            requireView().findViewById(R.id.toolbar),
            View.OnClickListener { Navigation.findNavController(view).navigateUp() })

        initHomeActionBar(requireView().findViewById(R.id.toolbar))
        // These keys differ from "job_id" and "worker_id", which the loads and tabs use.
        jobID = this.arguments!!.getLong("jobID")
        worker = this.arguments!!.getLong("worker")
        // childFragmentManager makes the tab fragments children of this fragment, so they follow
        // its lifecycle.
        pagerAdapter = PagerAdapter(this.childFragmentManager, myActivity())

        // Tabs are added in order, so attendance is page 0, timesheets 1 and payments 2.
        if (pagerAdapter != null)
            pagerAdapter!!.addFrag(
                WorkerAttendance.newInstance(
                    this.arguments!!.getLong("job_id"),
                    this.arguments!!.getLong("worker_id")
                ), getString(R.string.attendance)
            )

        if (pagerAdapter != null)
            pagerAdapter!!.addFrag(
                WorkerCurrentAndPastTimeSheets.newInstance(
                    this.arguments!!.getLong("job_id"),
                    this.arguments!!.getLong("worker_id")
                ), getString(R.string.timesheets)
            )

        if (pagerAdapter != null)
            pagerAdapter!!.addFrag(
                WorkerPayments.newInstance(
                    this.arguments!!.getLong("job_id"),
                    this.arguments!!.getLong("worker_id")
                ), getString(R.string.payments)
            )

        val pager = requireView().findViewById<View>(R.id.viewpager) as ViewPager
        // With three pages and a limit of 2, every page stays alive from any position: on page 0,
        // pages 1 and 2 are retained.
        pager.offscreenPageLimit = 2
        pager.adapter = pagerAdapter

        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
        // setupWithViewPager creates one tab per adapter page and labels it from the adapter's
        // page titles.
        tabLayout.setupWithViewPager(requireView().findViewById<View>(R.id.viewpager) as ViewPager)


    }
}
