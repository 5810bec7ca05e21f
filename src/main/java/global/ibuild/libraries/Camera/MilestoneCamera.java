/*
 * Uploads a captured photo and its notes for the project and milestone held in the session, then
 * closes the screen. submit shows a new progress dialog, and a Timer runs the upload 200 ms later
 * on the timer's own thread. That run then dismisses the dialog and finishes the activity.
 */
package global.ibuild.libraries.Camera;

import android.util.AndroidRuntimeException;

import cn.pedant.SweetAlert.SweetAlertDialog;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class MilestoneCamera extends LocationTrackingCamera {

    @Override
    public void submit(final File pictureFile, String notes) {

        // The context field is set only when open was called on this instance; otherwise the
        // application context is used to build the upload file name.
        if(context == null) context = getApplicationContext();
        if(context == null)
            throw ExceptionHandler.except(new IllegalArgumentException("Context is null"), this, pictureFile);
        // Both IDs are read once here, before the delay, and joined into the upload query string
        // as "&project_id=P&milestone_id=M" through their string form.
        final ID.Project projectBeingViewed_ID = SessionManager.session().getProjectBeingViewedID();

        final ID.Milestone milestoneBeingViewed_ID = SessionManager.session().getMilestoneBeingViewed_ID();

        // A fresh progress dialog replaces the one made in onCreate, so the title set there does
        // not carry over.
        sweetAlertDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        // This local runnable shadows the inherited broadcast runnable field and uploads instead
        // of broadcasting.
        final
        Runnable runnable = () -> {

            final String response = Utils.uploadCompressedFile(
                    SessionManager.session(),
                    pictureFile.getAbsolutePath(),
                    Utils.getFileName(context),
                    Utils.UploadType.image,
                    null,
                    "&project_id="+projectBeingViewed_ID+"&milestone_id="+milestoneBeingViewed_ID,
                    notes);
            System.out.println(response);
            try {
                sweetAlertDialog.dismissWithAnimation();
            } catch (Exception e) {
                // An AndroidRuntimeException here is ignored
                if(!(e instanceof AndroidRuntimeException)) ExceptionHandler.handleAndContinue(e, AppController.getAppContext());
            }
            finish();

        };
        try {
            sweetAlertDialog.show();
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, pictureFile, projectBeingViewed_ID, milestoneBeingViewed_ID);
        }
        // A new Timer on each call schedules a single run after 200 ms, so the upload runs off the
        // calling thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        }, 200);
    }

    @Override public String submitAction () {
        return "Hello";
    }
}
