/*
 * Lists past timesheets that were never clocked out, with one pager tab per day, and lets the user
 * clock out selected workers at a chosen time. processData parses the JSON array passed in the
 * intent, groups open timesheets by day start date and adds one ZombieTimesheetsFragment per day.
 * The shared calendar carries the current page's date and zone from switchDay, then the hour and
 * minute from the time picker. clockOut sends that instant with the selected ids in a PUT request.
 * When a fragment reports no open sheets through noZombiesLeft, the pager moves to the next day or
 * the activity finishes with a result.
 */
package global.ibuild.modules.jobs_module.activities

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.jobs_module.fragments.ZombieTimesheetsFragment
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildOnPageChangeListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZombieResolutionActivity : global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity(), ZombieTimesheetsFragment.ZombieCheck {
    /**
     * Written by switchDay (date and zone) and by the time picker (hour and minute), and read by
     * clockOut. The time sent is therefore the current page's day at the picked time, in that
     * day's zone.
     */
    private val calendar: Calendar = Calendar.getInstance()
    private var timePickerDialog: TimePickerDialog? = null
    private lateinit var pagerAdapter: PagerAdapter
    /**
     * Holds the zone of the last parsed sheet. switchDay falls back to it when a date has no entry
     * in dayZones.
     */
    private var timeZone: TimeZone? = null
    /**
     * Keyed by day start date. If two sheets share a date but have different zones, the later
     * sheet's zone is kept.
     */
    private val dayZones = mutableMapOf<Date, TimeZone>()
    var session: SessionManager = SessionManager.session()
    /**
     * Counted only when noZombiesLeft moves to a following page.
     */
    private var resolvedDays = 0

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zombie_resolution)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter must exist before processData runs, because processData adds the fragments
        // to it.
        pagerAdapter = PagerAdapter(supportFragmentManager, this)

        findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        (findViewById<View>(R.id.tablayout) as TabLayout).setupWithViewPager(findViewById<View>(R.id.viewpager) as ViewPager)

        processData()

        // Opens at 17:00 in 12-hour mode, but hour arrives as 0 to 23. For example, hour 9 and
        // mins 5 show "9:05".
        timePickerDialog = TimePickerDialog(this, object: TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(picker: TimePicker, hour: Int, mins: Int) {
                findViewById<iBUILDButton>(R.id.timePicker).text  = "$hour:${if (mins < 10) "0$mins" else mins.toString()}"
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, mins)

                // A non-null tag tells clockOut that a time was picked for this page. The time
                // itself is read from calendar.
                findViewById<iBUILDButton>(R.id.timePicker).tag = calendar.time
                Log.e("SET TIME", calendar.time.toString())
            }
        }, 17, 0, false)


        findViewById<iBUILDButton>(R.id.timePicker).setOnClickListener(object: IbuildClickListener(this) {
            override fun Click(v: View) {
                if (timePickerDialog != null) timePickerDialog!!.show()
            }

        })

        findViewById<Button>(R.id.btn_clockout).setOnClickListener(object: IbuildClickListener(this) {
            override fun Click(v: View) {
                clockOut()
            }
        })

        // Each page change runs switchDay, which moves calendar to that day and clears any time
        // already picked.
        findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : IbuildOnPageChangeListener(this) {
            override fun PageSelected(position: Int) {
                switchDay(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

    }

    private fun switchDay(position: Int) {

        val date = (pagerAdapter[position] as ZombieTimesheetsFragment).date
        // The zone is set so that the picker's later HOUR_OF_DAY and MINUTE values are read in
        // that day's own zone.
        calendar.timeZone = dayZones[date] ?: timeZone
        calendar.time = date

        // Clearing both text and tag forces the user to pick a new time for each day.
        findViewById<iBUILDButton>(R.id.timePicker).text = null
        findViewById<iBUILDButton>(R.id.timePicker).tag  = null

    }

    private fun processData() {

        try {

            val data = Utils.getIntentString(intent, ExtrasTag.data)
            // The extra must be a JSON array. Bad input lands in the catch block below.
            val raw_time_sheets = JSONArray(data)

            val attendances = mutableListOf<Worker_Attendance>()

            for (i in 0 until raw_time_sheets.length()) {

                val raw_sheet   = raw_time_sheets.getJSONObject(i)
                // Names are read only from the first joined_with entry. If it is missing,
                // JSONException ends parsing for all remaining sheets.
                val details     = raw_sheet.getJSONArray("joined_with").getJSONObject(0)

                // The job zone is preferred, and the project zone is used when the job zone is
                // absent.
                var timezone = Utils.getString(raw_sheet, "job_timezone")

                if (timezone == null)
                    timezone = Utils.getString(raw_sheet, "project_timezone")

                // Each sheet overwrites this field; the zone is also kept per day so switchDay
                // applies it to that day's page. A missing zone yields GMT.
                timeZone = TimeZone.getTimeZone(timezone ?: "GMT")

                // day_start is parsed in the sheet's own zone. The resulting date becomes the
                // grouping key and the key for dayZones.
                val sheet       = TimeSheet(Utils.getUserID(raw_sheet, "user_id"), Utils.getDate(raw_sheet, "day_start", timeZone!!))
                dayZones[sheet.date] = timeZone!!
                val raw_sheets  = raw_sheet.getJSONArray("timesheets")

                // Keep only the segments that were never clocked out
                val segments = mutableListOf<TimeSheetSegment>()
                (0 until raw_sheets.length()).forEach {
                    val sheet_segment = TimeSheetSegment.fromJson(raw_sheets.getJSONObject(it))
                    if (sheet_segment.clockOutDateTime == null) segments.add(sheet_segment)
                }

                sheet.timeSheetSegments = segments

                val attendance = Worker_Attendance(sheet.user_id)

                attendance.first_name       = Utils.getString(details, "first_name")
                attendance.last_name        = Utils.getString(details, "last_name")
                attendance.avatar_url       = Utils.getString(details, "avatar_url")
                attendance.avatar_default   = Utils.getString(details, "avatar_default")

                attendance.timeSheet        = sheet

                // A worker whose segments are all clocked out gets no entry and so never appears
                // on any page.
                if (segments.isNotEmpty()) attendances.add(attendance)
            }

            val _attendances = attendances.filter { it.timeSheet != null }

            // Groups workers by day. For example, three sheets where two share a day_start give
            // two pages, one of them with two workers. mutableMapOf keeps insertion order, so
            // pages follow the first appearance of each date in the array.
            val day_specific_attendance = mutableMapOf<Date, MutableList<Worker_Attendance>>()
            _attendances.forEach {
                val date = it.timeSheet.date
                if (day_specific_attendance[date] == null) day_specific_attendance[date] = mutableListOf()
                day_specific_attendance[date]!!.add(it)
            }

            day_specific_attendance.entries.forEach { addResolutionFragment(it) }
            pagerAdapter.notifyDataSetChanged()

            // With nothing to resolve, the activity closes at once without setting a result.
            if (day_specific_attendance.isEmpty()) {
                finish()
            } else {
                // This primes calendar and the time button for page 0, since the page-change
                // listener is attached only later in onCreate.
                switchDay(0)
                AlertDialog.Builder(this)
                        .setMessage(getString(R.string.you_have_past_time_sheets))
                        .setPositiveButton(R.string.ok, object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) { }
                        })
                        .show()
            }

        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this)
            // Pages added before the exception stay visible. The activity closes only if none were
            // added.
            if (pagerAdapter.size == 0) finish()
        }

    }

    private fun addResolutionFragment(map: MutableMap.MutableEntry<Date, MutableList<Worker_Attendance>>) {
        // The tab title is the day's date in compact form.
        pagerAdapter.addFrag(ZombieTimesheetsFragment.newInstance(map), Utils.prettyPrintDateTime(map.key, Utils.PrettyDateType.COMPACT))
    }


    fun clockOut() {

        // The time check runs before the selection check, so with neither set the user is first
        // asked for a time.
        val url = AppConfig.TIMESHEETS_URL() + "/clockout"
        val body = JSONObject()

        // The request covers only the workers selected on the page currently shown.
        val frag = pagerAdapter[findViewById<ViewPager>(R.id.viewpager).currentItem] as ZombieTimesheetsFragment
        val ids = frag.getTimesheetIds()

        findViewById<iBUILDButton>(R.id.timePicker).let {
            if (it.tag == null) {
                Utils.toast(this, getString(R.string.please_set_time_to_clock_out))
                return
            }
        }

        if (ids.isEmpty()) {
            Utils.toast(this, getString(R.string.select_workers_to_clock_out))
            return
        }

        try {

            // If building the body fails, the error is reported and the request is still sent with
            // whatever the body holds.
            val array: JSONArray = ID.toJSONArray(*ids.toTypedArray())
            body.put("timesheet_id", array)
            // Epoch milliseconds taken from calendar. Seconds and milliseconds come from the day's
            // date, because the picker sets only hour and minute.
            body.put("clockout_time", calendar.timeInMillis)

        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this, ids, url, body, frag)
        }

        Log.e("BODY", body.toString())

        showProgress(getString(R.string.clocking_worker_out___))

        val objReq : IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.PUT, url, body,object: Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {

                dismissProgress()

                var json_response: JSONObject? = null
                var statusCode: Int? = null

                try {
                Log.e("RESPONSE", response.toString())

                    json_response = JSONObject(response.toString())
                    statusCode = Utils.getStatusCode(json_response)

                    // The message is shown whatever the outcome. A response without "message"
                    // throws into the catch block, and then the selection is not removed.
                    Utils.toast(this@ZombieResolutionActivity, json_response.getString("message"))

                    // Only a response that passes this check removes the selected workers from the
                    // fragment's list.
                    if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext()))
                        frag.removeSelectionFromList()

                } catch (e: Exception){
                    ExceptionHandler.handleAndContinue(e, this@ZombieResolutionActivity, url, body, response, json_response, statusCode)
                }

            }
        }, object: Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {

                dismissProgress()
                ExceptionHandler.handleAndContinue(error, this@ZombieResolutionActivity, url, body)

                Utils.toast(this@ZombieResolutionActivity, AppController.getAppContext().getString(R.string.error_encountered_please_try_again))

            }
        }){
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session,this@ZombieResolutionActivity)
            }
        }

        // This sets a zero initial timeout with the default retry count and backoff.
        objReq.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        AppController.getInstance().addToRequestQueue(objReq)

    }

    /**
     * Called by the fragment once its day has no open timesheets left.
     */
    override fun noZombiesLeft() {

        val index = findViewById<ViewPager>(R.id.viewpager).currentItem
        val count = pagerAdapter.size

        // On the last page the activity returns RESULT_OK with "results" set to 200.
        if (index == (count - 1)) {

            val data = Utils.Intent()
            data.putExtra("results", 200)
            setResult(RESULT_OK, data)
            finish()

        } else if (index < (count - 1)) {
            // Moving to the next page fires the page-change listener, so switchDay resets calendar
            // for the new day.
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem((index + 1), true)
            ++ resolvedDays
        } else if (resolvedDays >= count) {
            finish()
        }

    }
}
