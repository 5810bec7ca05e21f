package global.ibuild.modules.timesheets_module.ui.chip;

import android.view.View;

/**
 * Callback fired when a chip's own icon is clicked.
 */
public interface OnIconClickListener {

    /**
     * Event when icon of the chip is clicked
     */
    public void onIconClick(View chip);

}
