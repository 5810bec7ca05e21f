/*
 * Timesheet variant of the camera: submit shows the inherited progress dialog and stores the last
 * known fused location. Three seconds later it posts the inherited runnable to the UI thread,
 * which broadcasts the timesheet action and finishes.
 */
package global.ibuild.libraries.Camera;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.location.LocationServices;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class TimesheetCamera extends LocationTrackingCamera {

    /**
     * The timeSheet argument is not used; this only starts TimesheetCamera through the base open.
     */
    public void open (final Context ctx, TimeSheet timeSheet) {
        open(ctx, TimesheetCamera.class);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void submit(File pictureFile, String notes) {
        sweetAlertDialog.show();
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Timer timer  = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on its own thread, so the dialog dismissal and finish are posted
                // to the UI thread.
                TimesheetCamera.this.runOnUiThread(runnable);

            }
        }, 3000);

    }

    @Override
    public String submitAction() {
        return getString(R.string.submitTimesheet);
    }

}
