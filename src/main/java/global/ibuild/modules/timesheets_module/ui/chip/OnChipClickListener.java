package global.ibuild.modules.timesheets_module.ui.chip;

import android.view.View;

/**
 * Callback fired when a whole chip view is clicked.
 */
public interface OnChipClickListener {

    /**
     * Event Listener when chip is clicked
     * @param chip clicked chip
     */
    public void onChipClick(View chip);

}
