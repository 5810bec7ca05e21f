/*
 * An AppCompatEditText whose one-argument constructor switches input to numbers. The
 * attribute-taking constructors keep whatever input type their attributes set. It also holds
 * private string helpers.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class IbuildEditTextTwo extends AppCompatEditText {

    public IbuildEditTextTwo(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public IbuildEditTextTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IbuildEditTextTwo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    /**
     * Replaces only the last occurrence: replaceLast("1.2.3", ".", "") yields "1.23", and a
     * missing subStr returns str unchanged.
     */
    private String replaceLast(String str, String subStr, String by){
        int last = str.lastIndexOf(subStr);
        return (last == -1)
                ? str
                : str.substring(0, last) + by + str.substring(last + subStr.length());
    }

    /**
     * Treats any string containing a dot as decimal, so "1.5" and "." both count.
     */
    private Boolean isDecimalNumber(String str) {
        return str.contains(".");
    }

    private Boolean isNumbersOnly() {
        String str = "493284835";
        return str.matches("^[0-9]+$");
    }

}
