// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): the time
// shown under a message; the time alone for today, else with the date.
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.text.format.DateUtils;

public class DateUtil {

    public static String formatMessageTime(Context context, long millis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (!DateUtils.isToday(millis)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
