/*
 * Drives today's clock-in row: a clock button, a pause/resume button and a running elapsed-time
 * label. All timing state lives in SessionManager: the clock-in time, the pause time and an
 * accumulated delay of paused milliseconds. It therefore survives the view being rebuilt. A Timer
 * started in setupViews checks the session every second and, while the worker is clocked in and
 * not paused, posts a runnable to the UI thread. That runnable shows now minus clock-in minus
 * delay. A broadcast whose action is the submitTimesheet string clocks the worker in.
 */
package global.ibuild.modules.jobs_module.viewholders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

class TimeSheetTodayViewHolder extends RecyclerView.ViewHolder
        implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    private iBUILDTextView taskNameTv, roleTv, hoursTv;
    private iBUILDButton clockBtn, pauseResumeBtn;
    private boolean isClockedIn, isPaused;
    private SessionManager session = SessionManager.session();

    /**
     * Runs on the UI thread. Skipping while paused freezes the label at its last value until
     * resume.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isPaused) {
                long differenceInMillisecond = getDifference(session.getTimesheetClockInTime(), new Date());
                // Paused time is subtracted. For example, clocked in 90 minutes ago with 30
                // minutes of pauses gives 60 minutes shown.
                long adjusted = differenceInMillisecond - session.getTimesheetDelay();

                Utils.LogD("timesheet", "start " + new Date());
                Utils.LogD("timesheet", "end " + session.getTimesheetClockInTime());
                Utils.LogD("timesheet", "delay " + session.getTimesheetDelay());
                formatDate(adjusted);
                pauseResumeBtn.setVisibility(View.VISIBLE);
                clockBtn.setText(R.string.clock_out);
                clockBtn.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black));
                clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round);
            }
        }
    };

    public TimeSheetTodayViewHolder(View itemView, Context context) {
        super(itemView);

        taskNameTv = (iBUILDTextView) itemView.findViewById(R.id.taskNameTv);
        roleTv = (iBUILDTextView) itemView.findViewById(R.id.roleTv);
        hoursTv = (iBUILDTextView) itemView.findViewById(R.id.hoursTv);
        clockBtn = (iBUILDButton) itemView.findViewById(R.id.clockBtn);
        pauseResumeBtn = (iBUILDButton) itemView.findViewById(R.id.pauseResumeBtn);

        taskNameTv.setTypeface(AppConfig.getAppFont(context));
        roleTv.setTypeface(AppConfig.getAppFont(context));
        hoursTv.setTypeface(AppConfig.getAppFont(context));
        clockBtn.setTypeface(AppConfig.getAppFont(context));
        pauseResumeBtn.setTypeface(AppConfig.getAppFont(context));

        setupBroadcastReciever();
    }

    private void setupBroadcastReciever() {
        // The receiver is registered on the item view's context for the action named by the
        // submitTimesheet string resource.
        IntentFilter intentFilter = new IntentFilter(itemView.getContext().getString(R.string.submitTimesheet));
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    clockedIn();
            }
        };
        itemView.getContext().registerReceiver(broadcastReceiver, intentFilter);
    }

    public void setupViews(TimeSheet timeSheet) {
        taskNameTv.setText(timeSheet.getTask());
        roleTv.setText(String.format("Role: %s", timeSheet.getRole()));
        setupTodaysTimeSheet();

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override public void run() {
                // Both flags are refreshed from the session on each tick, so clicks handled
                // elsewhere take effect within a second.
                isClockedIn = session.getTimesheetClockInTime() != null;
                isPaused = session.getTimesheetPauseTime() != null;
                // View updates must happen on the UI thread, so the runnable is posted through the
                // hosting activity, which this cast requires to be an AppCompatActivity.
                if (isClockedIn && itemView.getContext() != null) {
                    ((AppCompatActivity) itemView.getContext()).runOnUiThread(runnable);
                }
            }
        };
        // First tick after one second, then one tick every second.
        timer.schedule(task, 1000, 1000);
    }

    private void setupTodaysTimeSheet() {
        clockBtn.setOnClickListener(new IbuildClickListener(this, clockBtn) {
            @Override
            public void Click(View v) {
                // isClockedIn is last set by the timer tick, so a click within the first second
                // after binding sees false.
                if (isClockedIn) {
                    clockedOut();
                } else {
                    clockedIn();
                }
            }
        });

        pauseResumeBtn.setOnClickListener(new IbuildClickListener(this, pauseResumeBtn) {
            @Override
            public void Click(View v) {
                isPaused = session.getTimesheetPauseTime() != null;
                // On resume, the pause length is added to the delay before the pause time is
                // cleared. Reversing these steps would read a null pause time.
                if (isPaused) {
                    resume();
                    // For example, an existing delay of 10,000 ms plus a 5,000 ms pause stores
                    // 15,000 ms.
                    long delay = session.getTimesheetDelay() + getDifference(session.getTimesheetPauseTime(), new Date());
                    session.setTimesheetDelay(delay);
                    session.saveTimesheetPauseTime(null);
                } else {
                    pause();
                    session.saveTimesheetPauseTime(new Date());
                }
            }
        });
    }

    /**
     * Resets the session so the next tick sees the worker as not clocked in, and hides both
     * buttons.
     */
    private void clockedOut() {
        clockBtn.setText(R.string.clock_in);
        clockBtn.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_white));
        clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
        clockBtn.setVisibility(View.GONE);
        pauseResumeBtn.setVisibility(View.GONE);
        session.saveTimesheetClockInTime(null);
        session.setTimesheetDelay(0);
        session.saveTimesheetPauseTime(null);
    }

    private void clockedIn() {
        clockBtn.setText(R.string.clock_out);
        clockBtn.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black));
        clockBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round);
        // Starts a fresh clock-in at the current time, but leaves any stored delay or pause time
        // as they are.
        session.saveTimesheetClockInTime(new Date());
    }

    private void pause() {
        pauseResumeBtn.setText(R.string.resume);
        pauseResumeBtn.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_white));
        pauseResumeBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
    }

    private void resume() {
        pauseResumeBtn.setText(R.string.pause);
        pauseResumeBtn.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black));
        pauseResumeBtn.setBackgroundResource(R.drawable.custom_linear_layout_button_bluestroke_round);
    }

    @Override
    public void onConnected(Bundle arg0) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    /**
     * Returns end minus start in milliseconds. Callers pass a non-null start, because each call is
     * guarded by a session check.
     */
    private long getDifference(Date startDate, Date endDate) {
        //milliseconds
        return endDate.getTime() - startDate.getTime();
    }

    private void formatDate(long milliSeconds) {
        // Each unit is a truncated total, not a remainder. For example, 3,725,000 ms gives 3,725
        // s, 62 min and 1 h, and shows "1 hrs".
        long second = (milliSeconds / 1000);
        long minute = (milliSeconds / (60 * 1000));
        long hour = (milliSeconds / (60 * 60 * 1000));

        if (hour > 0) {
            // At 12 or more elapsed hours the session is reset, and the closing clockedOut call
            // leaves the clock-in time cleared.
            if (hour > 11) {
                session.saveTimesheetClockInTime(null);
                session.setTimesheetDelay(0);
                session.saveTimesheetClockInTime(new Date());
                clockedOut();
            } else {
                hoursTv.setText(String.format(AppConfig.locale(), "%d hrs", hour));
            }
        } else if (minute > 0) {
            hoursTv.setText(String.format(AppConfig.locale(), "%d min", minute));
        } else {
            hoursTv.setText(String.format(AppConfig.locale(), "%d sec", second));
        }
    }
}
