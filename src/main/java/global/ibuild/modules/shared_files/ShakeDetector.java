package global.ibuild.modules.shared_files;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

/**
 * Detects phone shaking
 */
public class ShakeDetector implements SensorEventListener {
    
    /*
     * The gForce that is necessary to register as shake.
     * Must be greater than 1G (one earth gravity unit).
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    /**
     * A shake that comes within 500 ms of the last counted one is ignored, so one physical shake
     * crossing the threshold over several readings counts once.
     */
    private static final int SHAKE_SLOP_TIME_MS = 500;
    /**
     * When more than 3000 ms pass since the last counted shake, the next shake restarts the count
     * at 1.
     */
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener mListener;
    /**
     * Starts at 0, so the first shake is never ignored and always resets the count.
     */
    private long mShakeTimestamp;
    private int mShakeCount;

    public void setOnShakeListener(OnShakeListener listener)
    {
        this.mListener = listener;
    }

    public interface OnShakeListener
    {
        void onShake(int count);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        try {
            if ( mListener != null ) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Normalized to multiples of earth gravity. A phone at rest reading (0, 0, 9.81)
                // gives a gForce of 1.0, below the 2.7 threshold.
                float gX = x / SensorManager.GRAVITY_EARTH;
                float gY = y / SensorManager.GRAVITY_EARTH;
                float gZ = z / SensorManager.GRAVITY_EARTH;
                // Find the g that's governing the movement by adding up the squares of each g
                float gForce = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                    long now = System.currentTimeMillis();
                    // Ignore shakes too close to each other (500ms)
                    if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                        return;
                    }
                    // Reset the shake count after 3 seconds of no shakes
                    if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now)
                        mShakeCount = 0;
                    mShakeTimestamp = now;
                    mShakeCount++;
                    mListener.onShake(mShakeCount);
                }
            }
        } catch (Exception e){
            // Errors are passed to ExceptionHandler unless Utils.unattached(e) is true. Either way
            // the listener keeps receiving events.
            if ( !Utils.unattached(e) )
                ExceptionHandler.handleAndContinue(e, this, event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        //ignore this
    }
}
