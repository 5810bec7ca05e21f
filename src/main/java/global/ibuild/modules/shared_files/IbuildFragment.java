package global.ibuild.modules.shared_files;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;

/**
 * Base fragment of the app. Subclasses build their view in CreateView and set it up in
 * ViewCreated; each lifecycle callback logs a line and adds an EventStream entry, and failures go
 * to ExceptionHandler instead of propagating, as in IbuildDialogFragment.
 */
public abstract class IbuildFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();
    private final long createdTime = (new Date()).getTime();
    private final String uniqueNumber = String.format("%06d", nextUniqueNumber());

    private static int uniqueNumberCounter = 0;

    private ProgressDialog progressDialog;

    private static synchronized int nextUniqueNumber() {
        return uniqueNumberCounter++;
    }

    private String logStr() {
        final long now = (new Date()).getTime();
        return "Fragment " + TAG + "_" + uniqueNumber + " (" + now + " | " + String.format("%08d", (now - createdTime)) + ")" + ": ";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            Utils.LogI(TAG, logStr(), ": Start CreateView for ", this);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onCreateView, this));
            View view = CreateView(inflater, container, savedInstanceState);
            Utils.LogI(TAG, logStr() + ": Finished CreateView for " + this + " -> " + view);
            return view;
        } catch (Exception ex) {
            ExceptionHandler.handleAndRestart(ex, inflater.getContext(), this, inflater, container, savedInstanceState);
            return null;
        }
    }

    /**
     * Builds this fragment's view; by default the layout given to the Fragment constructor, if any.
     */
    protected View CreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            ViewCreated(view, savedInstanceState);
        } catch (Exception ex) {
            if (!Utils.unattached(ex))
                ExceptionHandler.handleAndContinue(ex, view.getContext(), this, savedInstanceState);
        }
    }

    /**
     * Sets up the view CreateView returned; overriders call super first.
     */
    protected void ViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.ViewCreated, this));
        Utils.LogI(TAG, logStr(), ": ViewCreated for ", this);
    }

    /**
     * The hosting activity, or null while detached.
     */
    public FragmentActivity myActivity() {
        return getActivity();
    }

    /**
     * Whether a back press may leave this fragment; pages with unfinished input say no.
     */
    public boolean canGoBack() {
        return true;
    }

    /**
     * True while the fragment is attached to a live activity and has its view, so answers that
     * arrive later can still be shown.
     */
    public boolean isAlive() {
        FragmentActivity activity = getActivity();
        return isAdded() && !isRemoving() && getView() != null && activity != null && !activity.isFinishing();
    }

    /**
     * True while the fragment is alive and on screen (added, not hidden), so an answer that
     * arrives later may change what the user sees.
     */
    public boolean isFragmentParticipating() {
        return isAlive() && isVisible();
    }

    public void showProgress() {
        showProgress(null);
    }

    /**
     * Shows the fragment's busy dialog with the message (or "Please wait"); one dialog is reused,
     * and nothing is shown once the fragment is gone.
     */
    public void showProgress(String message) {
        if (!isAlive()) return;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message != null ? message : getString(R.string.please_wait));
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    public void initHomeActionBar(Toolbar toolbar) {
        initHomeActionBar(toolbar, null);
    }

    /**
     * Sets up the fragment's own top bar: it shows the screen's title when the layout gave it
     * none, and its app bar starts expanded.
     */
    public void initHomeActionBar(Toolbar toolbar, AppBarLayout appBarLayout) {
        FragmentActivity activity = getActivity();
        if (toolbar != null && activity != null && TextUtils.isEmpty(toolbar.getTitle()))
            toolbar.setTitle(activity.getTitle());
        if (appBarLayout != null) appBarLayout.setExpanded(true, false);
    }

    /**
     * The media category names the image picker stored, in order; a missing entry reads "data".
     */
    public String[] getChannelsNamesFromPrefs() {
        SharedPreferences prefs = requireContext().getSharedPreferences("SelectedCategoriesNames", Context.MODE_PRIVATE);
        String[] names = new String[prefs.getInt("SelectedCategoriesCount", 0)];
        for (int i = 0; i < names.length; i++) names[i] = prefs.getString("StringValue_" + i, "data");
        return names;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        try {
            super.onViewStateRestored(savedInstanceState);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onViewStateRestored, this));
            Utils.LogI(TAG, logStr(), ": ViewStateRestored for ", this);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, this, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        ExceptionHandler.setCurrentFragment(this);
        super.onStart();
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onStart, this));
        Utils.LogI(TAG, logStr(), ": Start for ", this);
    }

    @Override
    public void onResume() {
        ExceptionHandler.setCurrentFragment(this);
        super.onResume();
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onResume, this));
        Utils.LogI(TAG, logStr(), ": Resume for ", this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onPause, this));
        Utils.LogI(TAG, logStr(), ": Pause for ", this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onStop, this));
        Utils.LogI(TAG, logStr(), ": Stop for ", this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onLowMemory, this));
        Utils.LogI(TAG, logStr(), ": LowMemory for ", this);
    }

    @Override
    public void onDestroyView() {
        hideProgress();
        progressDialog = null;
        super.onDestroyView();
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onDestroyView, this));
        Utils.LogI(TAG, logStr(), ": DestroyView for ", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onDestroy, this));
        Utils.LogI(TAG, logStr(), ": Destroy for ", this);
    }
}
