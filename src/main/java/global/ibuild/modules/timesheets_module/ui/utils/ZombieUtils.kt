/*
 * Decides whether a JSON array of worker-day records has any segment that was clocked in but never
 * clocked out. Each record becomes a TimeSheet holding the user id and its day_start, read in the
 * job time zone or, if that is missing, the project time zone. Only open segments are kept, and a
 * Worker_Attendance built from the first joined_with entry is collected when at least one open
 * segment remains. The collected workers are grouped by date, and the result is whether any group
 * exists. Any JSONException is reported and gives false.
 */
package global.ibuild.modules.timesheets_module.ui.utils

import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.Utils

import java.util.Date
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException

class ZombieUtils {
    companion object {
        /**
         * Each record must have a non-empty joined_with array and a timesheets array; otherwise
         * org.json throws, and the whole call returns false.
         */
        fun zombiesExist(data: JSONArray): Boolean {
            try {

                val workerAttendances: MutableList<Worker_Attendance> = ArrayList()
                for (i in 0 until data.length()) {
                    val record = data.getJSONObject(i)
                    val user = record.getJSONArray("joined_with").getJSONObject(0)
                    var timeZoneStr = Utils.getString(record, "job_timezone")
                    val projectTimeZoneStr = Utils.getString(record, "project_timezone")
                    if (timeZoneStr == null) timeZoneStr = projectTimeZoneStr
                    // Java maps an unrecognised zone ID to GMT, so a bad name shifts the parsed
                    // date instead of failing.
                    val timeZone = TimeZone.getTimeZone(timeZoneStr)
                    val timeSheet = TimeSheet(
                        Utils.getUserID(record, "user_id"),
                        Utils.getDate(record,"day_start",timeZone)
                    )
                    /* gets the time sheet segments for the worker and day */
                    val segmentsArray = record.getJSONArray("timesheets")
                    val timeSheets: MutableList<TimeSheetSegment> = ArrayList()
                    for (index in 0 until segmentsArray.length()) {
                        /* make a timesheet segment out of this and keep it only if it was never clocked out */
                        val timeSheetSegment = TimeSheetSegment.fromJson(segmentsArray.getJSONObject(index))
                        // For example, a day with three segments where only the last lacks a
                        // clock-out yields a list of one.
                        if (timeSheetSegment.clockOutDateTime == null) timeSheets.add(
                            timeSheetSegment
                        )

                    }
                    timeSheet.timeSheetSegments = timeSheets
                    val workerAttendance = Worker_Attendance(timeSheet.user_id)
                    workerAttendance.setFirst_name(Utils.getString(user,"first_name"))
                    workerAttendance.setLast_name(Utils.getString(user,"last_name"))
                    workerAttendance.setAvatar_url(Utils.getString(user,"avatar_url"))
                    workerAttendance.setAvatar_default(Utils.getString(user,"avatar_default"))
                    workerAttendance.setTimeSheet(timeSheet)
                    // Records whose segments are all closed are dropped here, which is what makes
                    // the final answer false for them.
                    if (timeSheets.isNotEmpty())workerAttendances.add(workerAttendance)
                }
                val attendances: MutableList<Worker_Attendance> = ArrayList()
                for (worker in workerAttendances){
                    if (worker.timeSheet != null) attendances.add(worker)
                }
                // LinkedHashMap accepts a null date as a key, so a sheet with no parsed date still
                // forms a group and still counts.
                val sheetsMap: MutableMap<Date?, MutableList<Worker_Attendance>> = LinkedHashMap()
                for (worker in attendances){
                    val workerSheet = worker.timeSheet
                    val workD = workerSheet!!.date
                    var attendance = sheetsMap[workD]
                    if (attendance == null) {
                        attendance = ArrayList()
                        sheetsMap[workD] = attendance
                    }
                    attendance.add(worker)
                }
                // The result is true exactly when at least one record had an open segment; two
                // open records on the same day give one key and true.
                return sheetsMap.isNotEmpty()
            } catch (e: JSONException) {
                // Only JSON errors are caught; any other exception propagates to the caller.
                ExceptionHandler.handleAndContinue(e,this)
            }
            return false
        }
    }
}
