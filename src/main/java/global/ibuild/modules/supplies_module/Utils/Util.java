/*
 * Hides the soft keyboard for the view that holds focus in the given activity, and does nothing
 * when no context is given.
 */
package global.ibuild.modules.supplies_module.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Util {

    public static void hideKeyboard(Context cntxt) {
        if (cntxt == null) {
            return;
        }

        // The context must be an Activity, or this cast throws.
        Activity act = (Activity) cntxt;
        View view = act.getCurrentFocus();
        // With no focused view there is no window token to hide from, so the keyboard is left as
        // is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) cntxt.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
