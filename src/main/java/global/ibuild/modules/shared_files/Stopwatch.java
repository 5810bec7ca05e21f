package global.ibuild.modules.shared_files;

import android.os.SystemClock;

/**
 * Measures time from its creation, on the monotonic clock.
 */
public class Stopwatch {

    private final long startedAt = SystemClock.elapsedRealtime();

    @Override
    public String toString() {
        return (SystemClock.elapsedRealtime() - startedAt) + " ms";
    }
}
