// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): resolves the
// resources the theme names through the freshchat* attributes.
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class ResourceUtil {

    /**
     * The resource id the theme gives attr (0 when unset). Without resolveRefs the first reference
     * is returned as it stands.
     */
    public static int getAttributeResourceId(Context context, int attr, boolean resolveRefs) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, resolveRefs)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    public static int getDrawableResourceId(Context context, int attr) {
        return getAttributeResourceId(context, attr, true);
    }

    public static Drawable getDrawable(Context context, int resId) {
        if (resId == 0) {
            return null;
        }
        try {
            return ContextCompat.getDrawable(context, resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
