package global.ibuild.modules.timesheets_module.ui.chip;

import android.view.View;

/**
 * Callback fired when a chip's close icon is clicked.
 */
public interface OnCloseClickListener {

    /**
     * Event when close icon of a chip is clicked
     * @param chip chip to remove
     */
    public void onCloseClick(View chip);

}
