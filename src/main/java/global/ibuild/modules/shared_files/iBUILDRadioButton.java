/*
 * Radio button that swaps its typeface for Lato: bold when the typeface left by the superclass
 * constructor has the BOLD style, and regular otherwise or when none is set. All three
 * constructors repeat the same check after calling super.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;

import global.ibuild.R;

public class iBUILDRadioButton extends AppCompatRadioButton
{
    public iBUILDRadioButton(Context context)
    {
        super(context);
        Typeface mLatoBold      = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface mLatoRegular   = ResourcesCompat.getFont(context, R.font.lato_reqular);
        // A null typeface is treated like a non-bold one and gets the regular font.
        if (this.getTypeface() != null)
        {
            // An exact comparison, so BOLD_ITALIC (style 3, not 1) does not match and gets the
            // regular font.
            if (this.getTypeface().getStyle() == Typeface.BOLD)
            {
                this.setTypeface(mLatoBold);
            }
            else
            {
                this.setTypeface(mLatoRegular);
            }
        }
        else
        {
            this.setTypeface(mLatoRegular);
        }
    }

    public iBUILDRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Typeface mLatoBold      = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface mLatoRegular   = ResourcesCompat.getFont(context, R.font.lato_reqular);
        // The style checked here is whatever the superclass constructor applied from attrs, such
        // as a bold text style in the layout.
        if (this.getTypeface() != null)
        {
            if (this.getTypeface().getStyle() == Typeface.BOLD)
            {
                this.setTypeface(mLatoBold);
            }
            else
            {
                this.setTypeface(mLatoRegular);
            }
        }
        else
        {
            this.setTypeface(mLatoRegular);
        }
    }

    public iBUILDRadioButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        Typeface mLatoBold      = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface mLatoRegular   = ResourcesCompat.getFont(context, R.font.lato_reqular);
        // Same selection as the other constructors, with defStyleAttr also feeding the style
        // inspected here.
        if (this.getTypeface() != null)
        {
            if (this.getTypeface().getStyle() == Typeface.BOLD)
            {
                this.setTypeface(mLatoBold);
            }
            else
            {
                this.setTypeface(mLatoRegular);
            }
        }
        else
        {
            this.setTypeface(mLatoRegular);
        }
    }
}
