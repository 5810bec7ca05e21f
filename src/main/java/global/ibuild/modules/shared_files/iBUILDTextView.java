/*
 * Text view that replaces its typeface with Lato: bold when the typeface set during superclass
 * construction has the BOLD style, and regular otherwise or when none is set. The three
 * constructors each run this check after super.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import global.ibuild.R;

public class iBUILDTextView extends AppCompatTextView
{
    public iBUILDTextView(Context context)
    {
        super(context);

        Typeface mLatoBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface mLatoRegular = ResourcesCompat.getFont(context, R.font.lato_reqular);

        // A missing typeface falls through to the regular font.
        if (this.getTypeface() != null)
        {
            // Only an exact BOLD style matches; BOLD_ITALIC has style 3 and so ends up regular,
            // losing its italic too.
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

    public iBUILDTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Typeface mLatoBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface mLatoRegular = ResourcesCompat.getFont(context, R.font.lato_reqular);

        // The typeface inspected here already reflects any text style given in attrs.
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

    public iBUILDTextView(Context context, AttributeSet attrs, int style)
    {
        super(context, attrs, style);

        Typeface mLatoBold      = ResourcesCompat.getFont(context, R.font.lato_bold);
        Typeface mLatoRegular   = ResourcesCompat.getFont(context, R.font.lato_reqular);

        // The style argument passes to super first, so a bold default style also selects Lato
        // bold.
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
