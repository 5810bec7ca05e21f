/*
 * Wraps each DialogFragment lifecycle callback in a try block, logs it with a per-instance number
 * and elapsed time, and adds an EventStream entry for it. Failures while creating the view go to
 * ExceptionHandler.handleAndRestart and return no view. Failures in the other callbacks go to
 * handleAndContinue, and the callback simply ends. View creation is sealed: onCreateView and
 * onViewCreated are final and only reach the base class through private helpers. Several callbacks
 * also register this instance with ExceptionHandler.setCurrentFragment, either before or after
 * their own work.
 */
package global.ibuild.modules.shared_files;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;

public abstract class IbuildDialogFragmentV4 extends DialogFragment {

    private String TAG = getClass().getSimpleName();
    private final long createdTime = (new Date()).getTime();
    /**
     * The static counter is read while this field initialises, so numbering follows construction
     * order: 0 formats as 000000 and 7 as 000007.
     */
    private final String uniqueNumber = String.format("%06d", nextUniqueNumber());

    private static int uniqueNumberCounter = 0;

    /**
     * Post-increment returns the old value, so the first call yields 0. Synchronized keeps two
     * concurrent constructions from reading the same value.
     */
    private static synchronized int nextUniqueNumber() {
        return uniqueNumberCounter++;
    }

    private String logStr() {
        final long now = (new Date()).getTime();
        // Built fresh for every log line from the current epoch milliseconds and the milliseconds
        // since creation padded to eight digits; for example, 42 ms gives 00000042.
        return "Fragment " + getClass().getSimpleName() + "_" + uniqueNumber + " (" + now + " | " + String.format("%08d", (now - createdTime)) + ")" + ": ";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            Utils.LogI(TAG, logStr(), ": Start CreateView for ", this);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onCreateView, this));
            // The result is whatever the base DialogFragment returns. Subclasses cannot supply
            // their own view here, because onCreateView is final and CreateView is private.
            View view = CreateView(inflater, container, savedInstanceState);
            Utils.LogI(TAG, logStr() + ": Finished CreateView for " + this + " -> " + view);
            return view;
        } catch (Exception ex) {
            // Returns null after handing the failure, the inflater's context and all three
            // arguments to handleAndRestart.
            ExceptionHandler.handleAndRestart(ex, inflater.getContext(), this, inflater, container, savedInstanceState);
            return null;
        }
    }

    private View CreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void ViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.ViewCreated, this));
            Utils.LogI(TAG, logStr(), ": ViewCreated for ", this);
        } catch (Exception ex) {
            // Here the handler receives only the view's context and the bundle.
            ExceptionHandler.handleAndContinue(ex, view.getContext(), savedInstanceState);
        }
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivityCreated, this));
            Utils.LogI(TAG, logStr(), ": ActivityCreated for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this, savedInstanceState);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        try {
            super.onViewStateRestored(savedInstanceState);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onViewStateRestored, this));
            Utils.LogI(TAG, logStr(), ": ViewStateRestored for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        // Registered before the super call, so the handler already holds this fragment if starting
        // fails.
        ExceptionHandler.setCurrentFragment(this);
        try {
            super.onStart();
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onStart, this));
            Utils.LogI(TAG, logStr(), ": Start for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this);
        }
    }

    @Override
    public void onResume() {
        ExceptionHandler.setCurrentFragment(this);
        try {
            super.onResume();
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onResume, this));
            Utils.LogI(TAG, logStr(), ": Resume for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onPause, this));
            Utils.LogI(TAG, logStr(), ": Pause for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this);
        }
        // Placed after and outside the try block, so registration happens even when pausing or
        // logging threw.
        ExceptionHandler.setCurrentFragment(this);
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onStop, this));
            Utils.LogI(TAG, logStr(), ": Stop for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this);
        }
        // As in onPause, registration follows the try block and so runs on success and on failure.
        ExceptionHandler.setCurrentFragment(this);
    }

    @Override
    public void onLowMemory() {
        // Registers first, in the same order as onStart and onResume.
        ExceptionHandler.setCurrentFragment(this);
        try {
            super.onLowMemory();
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onLowMemory, this));
            Utils.LogI(TAG, logStr(), ": LowMemory for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onDestroyView, this));
            Utils.LogI(TAG, logStr(), ": DestroyView for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onDestroy, this));
            Utils.LogI(TAG, logStr(), ": Destroy for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, this);
        }
        // Registration is the last step of destruction, reached whether or not the super call
        // threw.
        ExceptionHandler.setCurrentFragment(this);
    }
}
