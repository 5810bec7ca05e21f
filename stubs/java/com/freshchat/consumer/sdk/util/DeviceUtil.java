// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): screen size.
package com.freshchat.consumer.sdk.util;

import android.content.Context;

public class DeviceUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
