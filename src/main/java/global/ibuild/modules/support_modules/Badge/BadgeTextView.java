/*
 * Draws a count as white 10sp text centred on a red oval and decides from the count string whether
 * the bubble shows. It starts hidden, so a badge stays out of sight until setBadgeCount receives a
 * positive number or non-blank text.
 */
package global.ibuild.modules.support_modules.Badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The red count bubble on a menu icon. A count of "0" or nothing hides it; counts above 99 show
 * as "99+".
 */
public class BadgeTextView extends AppCompatTextView {

    public BadgeTextView(Context context) {
        this(context, null);
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        bubble.setColor(Color.RED);
        setBackground(bubble);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
    }

    /**
     * Trims and parses the count: null reads as 0 and " 7 " as 7, while "150" shows as "99+". Zero
     * and negatives set their text but hide the bubble. Text that is not a number, such as "new",
     * is shown as given; blank text also fails to parse and lands in that branch, where it hides
     * the bubble.
     */
    public void setBadgeCount(String count) {
        int value;
        try {
            value = count == null ? 0 : Integer.parseInt(count.trim());
        } catch (NumberFormatException e) {
            // Not a number: shown as it is.
            setText(count);
            setVisibility(count.trim().isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        setText(value > 99 ? "99+" : String.valueOf(value));
        setVisibility(value > 0 ? View.VISIBLE : View.GONE);
    }
}
