/*
 * Answers from the active network's state: true only when one exists and is connected, and false
 * for a null context or a missing connectivity service.
 */
package global.ibuild.modules.support_modules.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class RssConnectionDetector {

    private RssConnectionDetector() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectingToInternet(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
