package global.ibuild.libraries.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

/**
 * Shows the camera's live picture. The preview starts when the surface exists, restarts when it
 * changes size, and the camera is released when the surface goes away.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) return;
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            // The preview was not running yet.
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
    }

    private void startPreview(SurfaceHolder holder) {
        // A null camera means it could not be opened; the activity has already reported that.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, this);
        }
    }
}
