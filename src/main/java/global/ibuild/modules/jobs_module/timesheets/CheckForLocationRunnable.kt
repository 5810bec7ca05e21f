/*
 * Shows a dialog asking the user to enable location, whose yes button opens the system location
 * settings through LocationSettingsClickListener.
 */
package global.ibuild.modules.jobs_module.timesheets

import androidx.appcompat.app.AlertDialog
import global.ibuild.R

class CheckForLocationRunnable(val activity: TimecardClockInOutActivity) : Runnable {
    override fun run() {
        val alertDialogBuilder = AlertDialog.Builder(activity).apply {
            setTitle(R.string.enable_location_)
            setMessage(R.string.enable_gps)
            // The listener keeps this runnable so it can reach the activity when the button is
            // tapped.
            setPositiveButton(R.string.yes, LocationSettingsClickListener(this@CheckForLocationRunnable))
        }
        val dialog = alertDialogBuilder.create()
        dialog.show()
    }
}
