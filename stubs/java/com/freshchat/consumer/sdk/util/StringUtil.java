// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): null-safe
// string check.
package com.freshchat.consumer.sdk.util;

public class StringUtil {

    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }
}
