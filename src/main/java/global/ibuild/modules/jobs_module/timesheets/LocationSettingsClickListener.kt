/*
 * Handles the location dialog's button by opening the system location settings screen from the
 * runnable's activity.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

class LocationSettingsClickListener(
    private val runnable: CheckForLocationRunnable
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        runnable.activity.startActivity(intent)
    }
}
