package com.talneto.pgw_sdk_android.api.network;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide executors. networkIO runs the blocking gateway calls off the main thread; callers
 * post their UI work back with runOnUiThread.
 */
public class AppExecutors {

    private static final Object LOCK = new Object();
    private static AppExecutors sInstance;

    private final ExecutorService networkIO;

    private AppExecutors(ExecutorService networkIO) {
        this.networkIO = networkIO;
    }

    public static AppExecutors getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new AppExecutors(Executors.newFixedThreadPool(3));
                }
            }
        }
        return sInstance;
    }

    public Executor networkIO() {
        return networkIO;
    }
}
