/*
 * Callback a Chip uses to report a select click and state.
 */
package global.ibuild.modules.timesheets_module.ui.chip;

import android.view.View;

public interface OnSelectClickListener {
    void onSelectClick(View view, boolean status);
}
