// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk, not served here): applies the
// text styles that the theme names through the freshchat* attributes.
package com.freshchat.consumer.sdk.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StyleHelper {

    /** The entry name of the style the theme gives attr, or null when the theme sets none. */
    public static String getStyleName(Context context, int attr) {
        int styleId = resolve(context, attr);
        if (styleId == 0) {
            return null;
        }
        try {
            return context.getResources().getResourceEntryName(styleId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static void applyTextAppearance(Context context, TextView textView, int attr) {
        int styleId = resolve(context, attr);
        if (styleId != 0) {
            textView.setTextAppearance(styleId);
        }
    }

    public static void applyStyle(Context context, TextView textView, String styleName) {
        if (styleName == null || styleName.isEmpty()) {
            return;
        }
        int styleId = context.getResources().getIdentifier(styleName, "style", context.getPackageName());
        if (styleId != 0) {
            textView.setTextAppearance(styleId);
        }
    }

    public static void setHorizontalMargins(Context context, View view, int left, int right) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = left;
            params.rightMargin = right;
            view.setLayoutParams(params);
        }
    }

    private static int resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }
}
