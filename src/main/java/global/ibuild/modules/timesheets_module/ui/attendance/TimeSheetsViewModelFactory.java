/*
 * Supplies TimeSheetsViewModel to ViewModelProvider with the activity reference its constructor
 * needs.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.Activity;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.ref.WeakReference;

public class TimeSheetsViewModelFactory implements ViewModelProvider.Factory {

    private WeakReference<Activity> activityWeakReference;
    public TimeSheetsViewModelFactory(WeakReference<Activity> activity){
        this.activityWeakReference = activity;
    }
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Any class TimeSheetsViewModel is assignable to is served; any other class gets
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(TimeSheetsViewModel.class)) {
            return (T) new TimeSheetsViewModel(activityWeakReference);
        }
        throw new IllegalArgumentException("Unknown class name");
    }
}
