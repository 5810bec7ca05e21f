/*
 * Lets ViewModelProvider create JobTimeSheetViewModel, passing along the stored weak activity
 * reference so the view model holds the activity only weakly.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.ref.WeakReference

class JobTimeSheetViewModelFactory(private var activityWeakReference: WeakReference<Activity>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Requesting any other class throws IllegalArgumentException.
        return if (modelClass.isAssignableFrom(JobTimeSheetViewModel::class.java)) {
            JobTimeSheetViewModel(activityWeakReference) as T
        } else throw IllegalArgumentException("Unknown class name")
    }
}
