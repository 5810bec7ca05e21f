/*
 * Pairs one calendar date with the time sheets that fall on it and a mutable selected flag.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import global.ibuild.modules.jobs_module.models.TimeSheet

import java.util.Date

data class TimeSheetSelection(
    val date: Date,
    var selected: Boolean,
    val timeSheets: MutableList<TimeSheet>
)
