/*
 * Declares two no-argument callbacks, setClockOutTime and clockOutTimeSheet, for implementers to
 * supply.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

interface ZombieResolutionInterface {
    fun setClockOutTime()
    fun clockOutTimeSheet()
}
