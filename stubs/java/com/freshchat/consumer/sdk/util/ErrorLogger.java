// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): logs a
// caught exception.
package com.freshchat.consumer.sdk.util;

import android.util.Log;

public class ErrorLogger {

    public static void log(Exception e) {
        Log.e("Freshchat", "error", e);
    }
}
