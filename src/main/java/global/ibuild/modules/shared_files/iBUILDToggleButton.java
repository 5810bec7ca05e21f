/*
 * Toggle button whose toggle() does nothing until setManualToggleEnabled(true), so clicks, which
 * reach toggle through the framework, leave the checked state alone, while setChecked still
 * changes it.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class iBUILDToggleButton extends ToggleButton
{
    /**
     * False by default, so a new button ignores toggle calls.
     */
    private boolean manualToggleEnabled = false;

    public iBUILDToggleButton(Context context)
    {
        super(context);
    }

    public iBUILDToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public iBUILDToggleButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public boolean isManualToggleEnabled()
    {
        return manualToggleEnabled;
    }

    public void setManualToggleEnabled(boolean manualToggleEnabled)
    {
        this.manualToggleEnabled = manualToggleEnabled;
    }

    @Override
    public void toggle()
    {
        if (manualToggleEnabled)
        {
            super.toggle();
        }
    }
}
