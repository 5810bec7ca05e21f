package global.ibuild.modules.support_modules.messages;

import android.content.res.Resources;

/**
 * Screen measures for the legacy chat screen.
 */
public class AndroidUtilities {

    /** Set by the chat screen from the system's status_bar_height. */
    public static int statusBarHeight = 0;

    public static int dp(float value) {
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }
}
