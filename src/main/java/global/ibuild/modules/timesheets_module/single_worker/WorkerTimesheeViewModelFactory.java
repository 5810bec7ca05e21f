/*
 * Lets ViewModelProviders build WorkerTimeSheetViewModel with constructor arguments, namely a weak
 * activity reference and a wallet id, that the default no-argument creation could not supply. A
 * request for any class that the check does not accept throws IllegalArgumentException.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Activity;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import global.ibuild.modules.shared_files.ID;

import java.lang.ref.WeakReference;

public class WorkerTimesheeViewModelFactory implements ViewModelProvider.Factory {
    private ID.Wallet walletId;
    private WeakReference<Activity> weakReference;

    public WorkerTimesheeViewModelFactory(WeakReference<Activity> weakReference, ID.Wallet walletId) {
        this.weakReference = weakReference;
        this.walletId = walletId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The isAssignableFrom check accepts WorkerTimeSheetViewModel or any supertype of it, and
        // that check is what makes the unchecked cast to T hold.
        if (modelClass.isAssignableFrom(WorkerTimeSheetViewModel.class))
            return (T) new WorkerTimeSheetViewModel(weakReference, walletId);
        throw new IllegalArgumentException("Unknown class name");
    }
}
