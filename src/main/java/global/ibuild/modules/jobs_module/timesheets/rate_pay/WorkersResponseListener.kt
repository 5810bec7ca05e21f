/*
 * Turns the server's rate-pay workers response into Worker_Attendance entries and opens the
 * time-card selection screen. onResponse expects a data array of three objects (attendance,
 * individual timesheets and team timesheets) and fills the caller's workers list in that order. It
 * adds workers first, then today's unapproved sheet for each, then past team sheets and a
 * validation flag. Whatever it managed to build, even after a caught exception, is copied into the
 * activity's workersList before TimeCardSelectionFragment is shown.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.view.View

import androidx.fragment.app.Fragment

import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils

import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

import org.json.JSONObject

/**
 * Entries already in workers when the response arrives stay and are copied along with the new
 * ones; today fixes the single day that individual timesheets may fall on.
 */
internal class WorkersResponseListener(internal val activity: RatePayActivity, private val workers: ArrayList<Worker_Attendance>, private val today: Date) : Response.Listener<JSONObject> {

    override fun onResponse(jsonObject: JSONObject) {

        Utils.LogI(activity.javaClass.simpleName, "Response: ", jsonObject)

        try {
            // A missing data array skips all parsing, and the screen is still shown with only the
            // workers already in the list.
            val jsonArray = jsonObject.optJSONArray("data")
            if (jsonArray != null) {
                // If all the data exists, populate accordingly
                val jsonAttendance = jsonArray.getJSONObject(0)
                // Positions are fixed; an array shorter than three objects throws here, the catch
                // logs it, and the screen opens with no workers from this response.
                val jsonIndividualTimeSheets = jsonArray.getJSONObject(1)
                val jsonTeamTimeSheets = jsonArray.getJSONObject(2)
                // Only the attendance entry's status is checked; the two timesheet entries are
                // read without a check of their own.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jsonAttendance, IbuildLocatingAppCompatActivity.context)) {
                    val dataAttendance = jsonAttendance.getJSONArray("data")
                    for (i in 0 until dataAttendance.length()) {
                        val w = Worker_Attendance.fromJson(dataAttendance.getJSONObject(i))
                        w.selected = false
                        w.type = Worker_Attendance.ItemType.PAYMENTS
                        workers.add(w)
                    }

                    val dataTimeSheets = jsonIndividualTimeSheets.getJSONArray("data")
                    val dataTeamTimeSheets = jsonTeamTimeSheets.getJSONArray("data")

                    for (i in 0 until dataTimeSheets.length()) {
                        val jTimeSheet = dataTimeSheets.getJSONObject(i)
                        // job_timezone wins, and project_timezone is used only when the job's zone
                        // is absent.
                        var timeZoneId: String? = Utils.getString(jTimeSheet, "job_timezone")
                        val projectTimeZoneId: String? = Utils.getString(jTimeSheet, "project_timezone")
                        if (timeZoneId == null) {
                            timeZoneId = projectTimeZoneId
                        }
                        val timeZone = TimeZone.getTimeZone(timeZoneId)

                        val sheet = TimeSheet(Utils.getUserID(jTimeSheet, "user_id"), Utils.getDate(jTimeSheet, "day_start", timeZone))
                        val timeSheetDate = sheet.date
                        // Both bounds are the same instant, the start of today in the sheet's
                        // zone, so only a sheet whose day_start equals it passes; for example, a
                        // sheet starting at yesterday's midnight falls below firstDay and is
                        // skipped.
                        val firstDay: Date = Utils.beginningOfDay(today, timeZone)
                        val lastDay: Date = Utils.beginningOfDay(today, timeZone)
                        if (timeSheetDate.time < firstDay.time) {
                            continue
                        } else if (timeSheetDate.time > lastDay.time) {
                            continue
                        }

                        val ts = jTimeSheet.getJSONArray("timesheets")
                        val timeSheets1 = ArrayList<TimeSheetSegment>()
                        for (s in 0 until ts.length()) {
                            val seg = TimeSheetSegment.fromJson(ts.getJSONObject(s))
                            // Only add unapproved segments to list of ones to be checked.
                            if (!seg.isApproved) {
                                timeSheets1.add(seg)
                            }
                        }
                        sheet.timeSheetSegments = timeSheets1
                        // The !! throws if the activity has no job model; the catch then stops
                        // parsing, and the screen shows only what was already added.
                        val job: Jobs_Model = activity.jobModel!!
                        // Pay is computed from the unapproved segments alone, since approved ones
                        // were filtered out above.
                        sheet.totalPay = activity.getTotalPay(sheet, job)

                        for (w in workers.indices) {
                            val worker = workers[w]
                            // The first worker with a matching user gets the sheet. A sheet with
                            // no matching worker is dropped, and a later sheet for the same user
                            // replaces an earlier one.
                            if (ID.User.`is`(worker.user_id, sheet.user_id)) {
                                worker.timeSheet = sheet
                                workers[w] = worker
                                break
                            }
                        }
                    }

                    val teamTimeSheets = ArrayList<TimeSheet>()
                    for (i in 0 until dataTeamTimeSheets.length()) {
                        val jTimeSheet = dataTeamTimeSheets.getJSONObject(i)
                        var timeZoneId: String? = Utils.getString(jTimeSheet, "job_timezone")
                        val projectTimeZoneId: String? = Utils.getString(jTimeSheet, "project_timezone")
                        if (timeZoneId == null) {
                            timeZoneId = projectTimeZoneId
                        }
                        val timeZone = TimeZone.getTimeZone(timeZoneId)
                        val sheet = TimeSheet(Utils.getUserID(jTimeSheet, "user_id"), Utils.getDate(jTimeSheet, "day_start", timeZone))
                        val ts = jTimeSheet.getJSONArray("timesheets")
                        val timeSheetSegments = ArrayList<TimeSheetSegment>()
                        for (s in 0 until ts.length()) {
                            val seg = TimeSheetSegment.fromJson(ts.getJSONObject(s))
                            // Team sheets keep only segments that are both clocked out and
                            // unapproved, and unlike individual sheets they have no date limit.
                            if (seg.clockOutDateTime != null && !seg.isApproved) {
                                timeSheetSegments.add(seg)
                            }
                        }
                        sheet.timeSheetSegments = timeSheetSegments
                        val job: Jobs_Model = activity.jobModel!!
                        sheet.totalPay = activity.getTotalPay(sheet, job)
                        // Sheets whose pay is not above zero are dropped, so the steps below see
                        // only payable past sheets.
                        if (sheet.totalPay.GT0()) {
                            teamTimeSheets.add(sheet)
                        }
                    }

                    for (w in workers.indices) {
                        val worker: Worker_Attendance = workers[w]
                        for (foundWorker in teamTimeSheets) {
                            val userId = worker.user_id
                            val userId1 = foundWorker.user_id
                            if (ID.User.`is`(userId, userId1)) {
                                // Only the first matching team sheet sets the flag: no segments
                                // means validated, otherwise TimeSheetUtils decides; a worker with
                                // no match keeps its previous value.
                                if (foundWorker.timeSheetSegments.isEmpty()) {
                                    worker.allPastTimeSheetsValidated = true
                                } else {
                                    worker.allPastTimeSheetsValidated = TimeSheetUtils.verifyAllTimeSheetsValidated(foundWorker.timeSheetSegments)
                                }
                                workers[w] = worker
                                break
                            }
                        }

                        // Unlike the flag, this collects every team sheet for the worker; a worker
                        // with none gets an empty list.
                        val timeSheetList = ArrayList<TimeSheet>()
                        for (t in teamTimeSheets) {
                            if (ID.User.`is`(worker.user_id, t.user_id)) {
                                timeSheetList.add(t)
                            }
                        }
                        // Already checked that there is at least one Past Timesheet with total > 0
                        worker.setPastTimeSheets(timeSheetList)
                    }
                }
            }
        } catch (e: Exception) {
            // Any parse or null failure is reported and swallowed, so the loader is still hidden
            // and the screen still opens below.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsonObject)
        }
        val loader = this.activity.findViewById<LoadingView>(R.id.loader)
        loader.visibility = View.GONE

        // clear() runs before workersList is refilled with this response's workers.
        this.activity.clear()
        this.activity.workersList.addAll(workers)

        // The ratingScheme!! sits outside the try, so a missing rating scheme throws from
        // onResponse instead of being reported.
        val f: Fragment = TimeCardSelectionFragment.newInstance(
                this.activity.jobId,
                this.activity.jobModel,
                this.activity.workersList,
                this.activity.workerIDs,
                TimeCardSelectionListener(this),
                this.activity.ratingScheme!!)
        this.activity.showFragment(f)
    }
}
