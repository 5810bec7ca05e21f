// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): null-safe
// collection checks.
package com.freshchat.consumer.sdk.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }
}
