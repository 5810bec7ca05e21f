/*
 * Implements a chip as a TextView that is its own click listener. When the chip is selectable,
 * each tap flips its selected state, setSelected redraws the background, and the
 * OnSelectClickListener is told the new state. Colour changes redraw at once, so they may be made
 * before or after selection.
 */
package global.ibuild.modules.timesheets_module.ui.chip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A rounded text chip that can be selected by tapping it. It draws one background colour when
 * unselected and another when selected, and tells its OnSelectClickListener the new state.
 */
public class Chip extends TextView implements View.OnClickListener {
    private boolean selectable;
    private int backgroundColor = Color.LTGRAY;
    private int selectedBackgroundColor = Color.DKGRAY;
    private OnSelectClickListener onSelectClickListener;

    public Chip(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(this);
        updateBackground();
    }

    public void setChipText(String text) {
        setText(text);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void changeBackgroundColor(int color) {
        backgroundColor = color;
        updateBackground();
    }

    public void changeSelectedBackgroundColor(int color) {
        selectedBackgroundColor = color;
        updateBackground();
    }

    public void setOnSelectClickListener(OnSelectClickListener listener) {
        onSelectClickListener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateBackground();
    }

    @Override
    public void onClick(View view) {
        // Chips start non-selectable, so taps do nothing until setSelectable(true) is called.
        if (!selectable) return;
        setSelected(!isSelected());
        // The listener runs after the state and background have changed, so isSelected() already
        // gives the new state.
        if (onSelectClickListener != null) onSelectClickListener.onSelectClick(this, isSelected());
    }

    private void updateBackground() {
        GradientDrawable background = new GradientDrawable();
        // A new rounded drawable is built on each call with a 16 dp corner radius; at density 3
        // that is 48 px.
        background.setCornerRadius(getResources().getDisplayMetrics().density * 16);
        background.setColor(isSelected() ? selectedBackgroundColor : backgroundColor);
        setBackground(background);
    }
}
