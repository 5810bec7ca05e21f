/*
 * Lists a worker's past timesheet segments that were never clocked out, with one pager tab per
 * day, and sends a chosen clock-out time for the workers picked on the current tab. processData
 * parses the JSON array from the arguments, keeps entries that have open segments, groups them by
 * start date and adds a ZombieTimesheetsFragment page for each date. switchDay loads the visible
 * page's date and zone into the shared calendar, the time picker sets hour and minute on it, and
 * clockOut sends that instant with the selected timesheet IDs in a PUT request. pagerAdapter must
 * exist before processData runs, and switchDay must run before a time is picked, so that the time
 * lands on the right day.
 */
package global.ibuild.modules.timesheets_module.single_worker

import android.app.TimePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler.handleAndContinue
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.jobs_module.fragments.ZombieTimesheetsFragment
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildOnPageChangeListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_zombie_resolution.view.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * noZombiesLeft is the ZombieCheck callback; it moves the pager on or navigates up.
 */
class ZombiesResolutionFragment : BaseFragment(), ZombieTimesheetsFragment.ZombieCheck {

    private var timePickerDialog: TimePickerDialog? = null
    private lateinit var pagerAdapter: PagerAdapter
    /**
     * Shared by three methods: switchDay sets its date and zone, onTimeSet sets its hour and
     * minute, and clockOut reads its millis, so the sent time is the page's day at the picked time
     * in that day's zone.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Counts page advances made by noZombiesLeft.
     */
    private var resolvedDays: Int = 0
    /**
     * Zone of the last parsed entry, used by switchDay when a date has no entry in dayZones.
     */
    private var timeZone: TimeZone? = null
    /**
     * Maps each timesheet start date to its zone; when two entries share a date, the later entry's
     * zone wins.
     */
    private val dayZones = mutableMapOf<Date, TimeZone>()
    internal var session = SessionManager.session()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_zombie_resolution, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        requireView().toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(requireView().toolbar, View.OnClickListener {
            Navigation.findNavController(view).navigateUp()
        })
        initHomeActionBar(requireView().toolbar)
        // Created before processData, which adds pages to it and calls switchDay on it.
        pagerAdapter = PagerAdapter(childFragmentManager, myActivity())
        requireView().viewpager.adapter = pagerAdapter
        requireView().tablayout.setupWithViewPager(requireView().viewpager)
        processData()
        // The dialog opens at 17:00 with 24-hour view off.
        timePickerDialog = TimePickerDialog(myActivity(),
                object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(view: TimePicker, i: Int, i1: Int) {
                        // Only the minutes are padded, so hour 17 and minute 9 show as "17:09" and
                        // hour 8 with minute 30 shows as "8:30".
                        val minutes = when {
                            i1 < 10 -> "0$i1"
                            else -> i1.toString()
                        }
                        requireView().timePicker.text = "$i:$minutes"
                        calendar.set(Calendar.HOUR_OF_DAY, i)
                        calendar.set(Calendar.MINUTE, i1)
                        // The tag holds the picked Date, and clockOut reads a null tag as no time
                        // set.
                        requireView().timePicker.tag = calendar.time
                        Log.e("SET TIME", calendar.time.toString())
                    }
                },
                17,
                0,
                false
        )
        requireView().timePicker.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View?) {
                timePickerDialog?.show()
            }
        })
        requireView().btn_clockout.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View?) {
                clockOut()
            }
        })
        // Only a page selection does work; it resets the calendar and the picked time for the new
        // day.
        requireView().viewpager.addOnPageChangeListener(object : IbuildOnPageChangeListener(this) {
            override fun PageSelected(position: Int) {
                switchDay(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * Sets the zone first so that the hour and minute later set in onTimeSet are read in that
     * day's zone. It then clears the picked time, so a time chosen on one tab is never sent for
     * another day.
     */
    private fun switchDay(position: Int) {
        val fragment = pagerAdapter.get(position) as ZombieTimesheetsFragment
        val date = fragment.date
        calendar.timeZone = dayZones[date] ?: timeZone
        calendar.time = date
        requireView().timePicker.text = null
        requireView().timePicker.tag = null
    }

    private fun processData() {

        try {
            // The arguments must hold a JSON array string under ExtrasTag.data; null arguments
            // throw a NullPointerException here. A JSONException from any entry stops the whole
            // parse and lands in the catch block.
            val array = JSONArray(arguments!!.getString(ExtrasTag.data.name))
            val resolutions = mutableListOf<Worker_Attendance>()
            for (i in 0 until array.length()) {
                val attendance_b = array.getJSONObject(i)
                // The worker's name and avatar come from the first element of "joined_with"; an
                // entry without it throws a JSONException.
                val user = attendance_b.getJSONArray("joined_with").getJSONObject(0)
                val project_zones = Utils.getString(attendance_b, "job_timezone") ?: //falls back to the project timezone
                        Utils.getString(attendance_b, "project_timezone")
                // An unknown or missing zone ID yields GMT. Each day keeps the zone of its entry,
                // and this.timeZone keeps the last entry's zone as a default.
                val timeZone = TimeZone.getTimeZone(project_zones ?: "GMT")
                this.timeZone = timeZone
                val ts = TimeSheet(Utils.getUserID(attendance_b, "user_id"),
                        Utils.getDate(attendance_b, "day_start", timeZone))
                // Keyed by the same date the grouping below uses, so switchDay can restore this
                // day's zone.
                dayZones[ts.date] = timeZone

                val segmentsJson = attendance_b.getJSONArray("timesheets")
                val timeSheetSegments = mutableListOf<TimeSheetSegment>()
                for (j in 0 until segmentsJson.length()) {

                    val segment = TimeSheetSegment.fromJson(segmentsJson.getJSONObject(j))
                    if (segment.clockOutDateTime == null) {//zombie segments have no clock-out time
                        timeSheetSegments.add(segment)
                    }

                }
                ts.timeSheetSegments = timeSheetSegments//attach the open segments for this timesheet
                val worker = Worker_Attendance(ts.user_id)
                worker.first_name = Utils.getString(user, "first_name")//get the user that this timesheet belongs to
                worker.last_name = Utils.getString(user, "last_name")
                worker.avatar_url = Utils.getString(user, "avatar_url")
                worker.avatar_default = Utils.getString(user, "avatar_default")
                worker.timeSheet = ts

                if (timeSheetSegments.isNotEmpty())//only pick those with zombie timesheet segments
                    resolutions.add(worker)
            }
            val cleanedUpResolutions = resolutions.filter { it.timeSheet != null }
            // groupBy keeps first-seen order, so entries dated A, B and A give two tabs: A with
            // two workers, then B with one.
            val groupedResolutions = cleanedUpResolutions.groupBy { it.timeSheet.date }
            groupedResolutions.forEach {
                addResolutionFragment(it)
            }
            // Notified once, after every page has been added.
            pagerAdapter.notifyDataSetChanged()
            if (groupedResolutions.isEmpty())//no zombies left/resolved
                Navigation.findNavController(myActivity(), R.id.navHostFragment).navigateUp()
            else {
                // The page listener fires only when the page changes, so the calendar is set up
                // here for the first page.
                switchDay(0)
                AlertDialog.Builder(myActivity())
                        .setMessage(getString(R.string.you_have_past_time_sheets))
                        .setPositiveButton(R.string.ok, { dialogInterface, i -> })
                        .show()

            }
        } catch (e: JSONException) {
            handleAndContinue(e, this)
        }
    }

    /**
     * The tab title is the compact form of the group's date.
     */
    private fun addResolutionFragment(entry: Map.Entry<Date, List<Worker_Attendance>>) {
        pagerAdapter.addFrag(
                ZombieTimesheetsFragment.newInstance(entry),
                Utils.prettyPrintDateTime(entry.key, Utils.PrettyDateType.COMPACT))

    }

    /**
     * Checks for a picked time and then for a selection, builds a body from the current page's
     * selected IDs and the calendar instant, and sends it with a progress indicator shown until a
     * response or an error arrives.
     */
    fun clockOut() {

        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val data = JSONObject()
        val currentPage: ZombieTimesheetsFragment = pagerAdapter.get(requireView().viewpager.currentItem) as ZombieTimesheetsFragment
        val timesheetIds = currentPage.getTimesheetIds()
        // The time check runs first, so with neither set only the time prompt is shown.
        if (requireView().timePicker.tag == null) {
            Utils.toast(myActivity(), getString(R.string.please_set_time_to_clock_out))
            return
        }

        if (timesheetIds.size == 0) {
            Utils.toast(myActivity(), getString(R.string.select_workers_to_clock_out))
            return
        }

        try {
            data.put("timesheet_id", ID.toJSONArray(*timesheetIds.toTypedArray()))
            // Epoch milliseconds of the page's date at the picked hour and minute.
            data.put("clockout_time", calendar.timeInMillis)
        } catch (e: JSONException) {
            handleAndContinue(e, this, timesheetIds, url, data, currentPage)
        }
        Log.e("BODY", data.toString())
        showProgress(getString(R.string.clocking_worker_out___))
        val jsObjRequest = object : IbuildJsonObjectRequest(Request.Method.PUT, url, data,
                Response.Listener<JSONObject> { response ->
                    hideProgress()
                    var obj: JSONObject? = null
                    var statusCode: Int? = null
                    try {
                        Log.e("RESPONSE", response.toString())
                        obj = JSONObject(response.toString())
                        statusCode = Utils.getStatusCode(obj)
                        Utils.toast(myActivity(), obj.getString("message"))
                        // The server message is shown in a toast either way, but the selected rows
                        // are removed from the page only when the response passes this check.
                        if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                            currentPage.removeSelectionFromList()
                        }
                    } catch (e: Exception) {
                        handleAndContinue(e, this, url, data, response, obj, statusCode)
                    }
                },
                Response.ErrorListener { error ->
                    hideProgress()
                    handleAndContinue(error, this, url, data)
                    Utils.toast(myActivity(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
                }) {

            // method to add headers
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        // Initial timeout of 0 ms, one retry, and the default backoff multiplier.
        jsObjRequest.setRetryPolicy(DefaultRetryPolicy(0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))


        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest)
    }

    /**
     * With 3 pages, current item 2 navigates up and current item 0 moves to page 1. The last
     * branch is reached only when the current item is past the last index, as with an empty
     * adapter: current item 0 and size 0 fail the first two checks, and since 0 >= 0 it navigates
     * up.
     */
    override fun noZombiesLeft() {
        if (requireView().viewpager.currentItem == pagerAdapter.size - 1)//last page, navigate up
            Navigation.findNavController(requireView().toolbar).navigateUp()
        else if (requireView().viewpager.currentItem < pagerAdapter.size - 1) {//if not the last item, move to the next item
            requireView().viewpager.setCurrentItem(requireView().viewpager.currentItem + 1, true)
            resolvedDays++
        } else if (resolvedDays >= pagerAdapter.size) {
            Navigation.findNavController(requireView().toolbar).navigateUp()
        }
    }

}
