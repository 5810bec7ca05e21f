/*
 * A button that, once its superclass has applied any XML attributes and style, swaps its typeface
 * for the bundled Lato fonts: bold if the current typeface's style equals Typeface.BOLD, regular
 * in every other case including a null typeface. Each of the three constructors runs this same
 * sequence, so code-created and inflated buttons behave alike.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import global.ibuild.R;

public class iBUILDButton extends AppCompatButton {

    public iBUILDButton(Context context) {
        super(context);
        // Both font resources are loaded up front on every construction, although only one of them
        // ends up set.
        Typeface typefaceRegular = ResourcesCompat.getFont(context, R.font.lato_reqular);
        Typeface typefaceBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        if (getTypeface() != null) {
            if (getTypeface().getStyle() == Typeface.BOLD) {
                setTypeface(typefaceBold);
            } else {
                setTypeface(typefaceRegular);
            }
        } else {
            setTypeface(typefaceRegular);
        }
    }

    public iBUILDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typefaceRegular = ResourcesCompat.getFont(context, R.font.lato_reqular);
        Typeface typefaceBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        // The test is exact equality, so an italic style (2) or BOLD_ITALIC (3) falls to the
        // regular branch and the italic look is lost.
        if (getTypeface() != null) {
            if (getTypeface().getStyle() == Typeface.BOLD) {
                setTypeface(typefaceBold);
            } else {
                setTypeface(typefaceRegular);
            }
        } else {
            setTypeface(typefaceRegular);
        }
    }

    public iBUILDButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface typefaceRegular = ResourcesCompat.getFont(context, R.font.lato_reqular);
        Typeface typefaceBold = ResourcesCompat.getFont(context, R.font.lato_bold);
        if (getTypeface() != null) {
            if (getTypeface().getStyle() == Typeface.BOLD) {
                setTypeface(typefaceBold);
            } else {
                setTypeface(typefaceRegular);
            }
        } else {
            setTypeface(typefaceRegular);
        }

    }
}
