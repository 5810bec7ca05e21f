/*
 * Shows one date's worker attendance records, taken from the map entry given to newInstance, and
 * lets the user select them through GroupChekinAdapter. Each selection change comes back through
 * onSelectionUpdated, which keeps the select-all box in step with the adapter. Callers read the
 * selected records' timesheet segment ids with getTimesheetIds, then call removeSelectionFromList
 * to drop those rows. When no rows remain, the activity is told through ZombieCheck and the
 * empty-state view appears.
 */
package global.ibuild.modules.jobs_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.jobs_module.adapters.GroupChekinAdapter
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.iBUILDToggleButton

import java.util.Date

class ZombieTimesheetsFragment : IbuildFragment(), GroupChekinAdapter.CheckInListener {

    /**
     * Null when the activity does not implement ZombieCheck, so the empty-list callback is then
     * skipped.
     */
    private var zombieCheck: ZombieCheck? = null

    private lateinit var checkinAdapter: GroupChekinAdapter

    var date: Date? = null

    /**
     * Defaults to empty, so a page created without newInstance shows no rows.
     */
    var zombies: List<Worker_Attendance> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost the date and list that
        // newInstance set. It is removed, and its host adds a new one from the same data.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group_checkin, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        zombieCheck = activity as? ZombieCheck
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        checkinAdapter = GroupChekinAdapter(context, this)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler_view).adapter = checkinAdapter

        Utils.setOnRefreshListener(requireView().findViewById(R.id.swipeToRefresh)) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }

        // Unchecking clears the rows only when every row is selected. When onSelectionUpdated
        // unchecks the box because one row was deselected, allSelected is false and the other rows
        // keep their selection.
        Utils.setOnCheckedChangeListener(requireView().findViewById<AppCompatCheckBox>(R.id.select_all)) { buttonView, isChecked ->
            if (isChecked)
                checkinAdapter.selectAll()
            else if (checkinAdapter.allSelected())
                checkinAdapter.deSelectAll()
        }

        // These rows take no group check-in, so the button is hidden and disabled. INVISIBLE keeps
        // its space in the layout.
        requireView().findViewById<iBUILDToggleButton>(R.id.btn_group_checkin).visibility = View.INVISIBLE
        requireView().findViewById<iBUILDToggleButton>(R.id.btn_group_checkin).isEnabled = false
        checkinAdapter.setZombie(true)
        loadZombies()
    }

    private fun loadZombies() {
        checkinAdapter.setItems(zombies)
    }

    override fun onSelectionUpdated(selection: List<Worker_Attendance>) {
        requireView().findViewById<AppCompatCheckBox>(R.id.select_all).isChecked = checkinAdapter.allSelected()
    }

    /**
     * Clocking is not offered for these rows, so both adapter callbacks do nothing.
     */
    override fun clockIn(vararg workers: Worker_Attendance) {
        Utils.doNothing()
    }

    override fun clockOut(vararg workers: Worker_Attendance) {
        Utils.doNothing()
    }

    fun getTimesheetIds(): List<ID.Timesheet> {
        val timesheetIds: MutableList<ID.Timesheet> = mutableListOf()
        // The adapter only exists once the view has been created
        if (::checkinAdapter.isInitialized) {
            // Flattens each selected record's segment ids in selection order. For example, records
            // with ids [a, b] and [c] give [a, b, c], and duplicates are kept.
            checkinAdapter.selection.map { it -> it.timeSheet.segmentIds }.forEach { it -> it.forEach { id -> timesheetIds.add(id) } }
        }
        return timesheetIds
    }

    /**
     * Call only after the view exists, since checkinAdapter is lateinit and requireView throws
     * before then. The empty-state view is shown here but never hidden again.
     */
    fun removeSelectionFromList() {
        checkinAdapter.removeItems(checkinAdapter.selection)
        if (checkinAdapter.items.isEmpty()) {
            zombieCheck?.noZombiesLeft()
            requireView().findViewById<iBUILDTextView>(R.id.empty_state).visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * The map key becomes the fragment's date and the value is the list it shows. Both stay
         * in fields, so a page the system restores removes itself in onCreate.
         */
        fun newInstance(data: Map.Entry<Date, List<Worker_Attendance>>): ZombieTimesheetsFragment {
            val fragment = ZombieTimesheetsFragment()
            fragment.date = data.key
            fragment.zombies = data.value
            return fragment
        }
    }

    /**
     * Implemented by the activity to learn when the last row has been removed.
     */
    interface ZombieCheck {
        fun noZombiesLeft()
    }

}
