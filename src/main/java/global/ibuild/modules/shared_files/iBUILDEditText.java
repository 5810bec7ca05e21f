package global.ibuild.modules.shared_files;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.support_modules.helpers.AppController;

/**
 * Lato regular text field that, on every text change, clamps a typed number to the configured
 * maximum, clamps it to the configured minimum once the field has lost focus, and warns when the
 * text reaches the length limit set by setMaxLength.
 */
public class iBUILDEditText extends AppCompatEditText
{
    public enum Mode {Integer, Float, }

    /**
     * The defaults below act as "not set" markers. The checks in onTextChanged compare against
     * these exact values, so setting a limit equal to its default disables that check.
     */
    private int max_value_int   = Integer.MAX_VALUE;
    private int min_value_int   = Integer.MIN_VALUE;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one. The minimum
     * check treats this exact value as "not set".
     */
    private double max_value_float = Double.MAX_VALUE;
    private double min_value_float = Double.MIN_VALUE;
    /**
     * No length limit. setMaxLength stores the requested length minus one here.
     */
    private int max_length      = 1_000_000_000;
    private Mode mode           = Mode.Integer;

    public iBUILDEditText(Context context)
    {
        super(context);
        setTypeface(ResourcesCompat.getFont(context, R.font.lato_reqular));
    }

    public iBUILDEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(ResourcesCompat.getFont(context, R.font.lato_reqular));
    }

    public iBUILDEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setTypeface(ResourcesCompat.getFont(context, R.font.lato_reqular));
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        Context context = AppController.getAppContext();

        // Runs when either maximum differs from its default, whatever the mode.
        if (this.mode != null && (this.max_value_int != Integer.MAX_VALUE || this.max_value_float != Double.MAX_VALUE))
        {
            try
            {
                switch (this.mode)
                {
                    case Integer:
                        // Empty or partial text such as "-" throws NumberFormatException and skips
                        // the clamp. setText below calls onTextChanged again, but the new text
                        // equals the maximum, so it is not clamped twice. The cursor is kept
                        // within the shorter text: typing "1234" with a maximum of 100 gives "100"
                        // and moves the cursor from 4 to 3.
                        int number1 = Integer.parseInt(this.getText().toString());
                        // Check if the entered number is greater than the maximum
                        if (number1 > this.max_value_int)
                        {
                            // Show a toast alert
                            if (this.min_value_int > 1) Utils.toast(context, R.string.maximum_value_allowed_with_arg, this.max_value_int);

                            // Get the cursor position
                            int cursorPosition = this.getSelectionStart();

                            // Set the text
                            this.setText(String.valueOf(this.max_value_int));

                            // Set the cursor position
                            this.setSelection(cursorPosition >= this.getText().toString().length() ? this.getText().toString().length() : cursorPosition);
                        }
                        break;
                    case Float:
                        // Same clamp for Float mode. The text becomes Double's string form, for
                        // example 99.5 or 100.0.
                        double number2 = Double.parseDouble(this.getText().toString());
                        // Check if the entered number is greater than the maximum
                        if (number2 > this.max_value_float)
                        {
                            // Show a toast alert
                            if (this.min_value_float > 1) Utils.toast(context, context.getString(R.string.maximum_value_allowed_with_arg_float, this.max_value_float));

                            // Get the cursor position
                            int cursorPosition = this.getSelectionStart();

                            // Set the text
                            this.setText(String.valueOf(this.max_value_float));

                            // Set the cursor position
                            this.setSelection(cursorPosition >= this.getText().toString().length() ? this.getText().toString().length() : cursorPosition);
                        }
                        break;

                    default:
                        break;
                }
            }
            catch (NumberFormatException e)
            {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }

        // Runs when either minimum differs from its default, and not while the field has focus:
        // a valid value may start below the minimum (25 with a minimum of 10 starts with 2), so
        // onFocusChanged checks it once the field loses focus.
        if (this.mode != null && !this.isFocused() && (this.min_value_int != Integer.MIN_VALUE || this.min_value_float != Double.MIN_VALUE))
        {
            try
            {
                switch (this.mode)
                {
                    case Integer:
                        int number1 = Integer.parseInt(this.getText().toString());
                        // Check if the entered number is less than the minimum
                        if (number1 < this.min_value_int)
                        {
                            // Show a toast alert
                            Utils.toast(context, R.string.minimum_value_allowed_with_arg, this.min_value_int);

                            // Get the cursor position
                            int cursorPosition = this.getSelectionStart();

                            // Set the text
                            this.setText(String.valueOf(this.min_value_int));

                            // Set the cursor position
                            this.setSelection(cursorPosition >= this.getText().toString().length() ? this.getText().toString().length() : cursorPosition);
                        }
                        break;
                    case Float:
                        double number2 = Double.parseDouble(this.getText().toString());
                        // Check if the entered number is less than the minimum
                        if (number2 < this.min_value_float)
                        {
                            // Show a toast alert
                            Utils.toast(context, context.getString(R.string.minimum_value_allowed_with_arg_float, this.min_value_float));

                            // Get the cursor position
                            int cursorPosition = this.getSelectionStart();

                            // Set the text
                            this.setText(String.valueOf(this.min_value_float));

                            // Set the cursor position
                            this.setSelection(cursorPosition >= this.getText().toString().length() ? this.getText().toString().length() : cursorPosition);
                        }
                        break;
                }
            }
            catch (NumberFormatException e)
            {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }

        // Only warns; the LengthFilter from setMaxLength does the cut. max_length holds the limit
        // minus one, so the toast shows the limit: setMaxLength(5) stores 4, and 5 characters show
        // "5".
        if (this.max_length != 1_000_000_000)
        {
            try
            {
                int entered_length = this.getText().toString().length();

                if (entered_length > this.max_length)
                {
                    // Show a toast alert
                    if (this.min_value_int > 1 || this.min_value_float > 0)
                    {
                        Utils.toast(context, context.getString(R.string.maximum_characters_allowed_with_arg, (max_length + 1)));
                    }
                }
            }
            catch (Exception e)
            {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        }

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Typing is done: the text typed while focused is checked against the minimum now.
        if (!focused && (this.min_value_int != Integer.MIN_VALUE || this.min_value_float != Double.MIN_VALUE))
        {
            onTextChanged(this.getText(), 0, 0, 0);
        }
    }

    /**
     * Strips exactly one trailing 'x': "12xx" gives "12x". Null and empty input come back
     * unchanged.
     */
    public String removeLastCharacter(String manipulated)
    {
        String removedLastCharacter;

        if (manipulated != null)
        {
            // Check if the last character is 'x'
            if (manipulated.length() > 0 && manipulated.charAt(manipulated.length() - 1)=='x')
            {
                // Remove the last character
                removedLastCharacter = manipulated.substring(0, manipulated.length() - 1);
            }
            else
            {
                removedLastCharacter = manipulated;
            }
        }
        else
        {
            removedLastCharacter = manipulated;
        }

        return removedLastCharacter;
    }

    /**
     * Replaces every existing filter with a single LengthFilter and leaves max_length as it was,
     * so no length warning is shown.
     */
    public void setMaxLengthSimpler(int max_length)
    {
        this.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max_length)});
    }

    public void setMaxValue(int max_value_int)
    {
        this.max_value_int = max_value_int;
    }

    public void setMaxValueFloat(double max_value_float)
    {
        this.max_value_float = max_value_float;
    }

    public void setMinValue(int min_value_int)
    {
        this.min_value_int = min_value_int;
    }

    public void setMinValueFloat(double min_value_float)
    {
        this.min_value_float = min_value_float;
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }

    /**
     * Returns 0 for empty or unparsable text and when mode is null. Throws when the mode is Float.
     */
    public int getValue()
    {
        int returnValue = 0;
        if (this.mode != null)
        {
            switch (this.mode)
            {
                case Integer:
                    try
                    {
                        returnValue = Integer.parseInt(this.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        returnValue = 0;
                    }
                    break;
                default:
                    throw ExceptionHandler.except(new IllegalStateException("Not in Integer mode"), this);
            }
        }

        return returnValue;
    }

    /**
     * Returns 0 for empty or unparsable text and when mode is null. Throws when the mode is
     * Integer.
     */
    public double getValueFloat()
    {
        double returnValue = 0;
        if (this.mode != null)
        {
            switch (this.mode)
            {
                case Float:
                    try
                    {
                        returnValue = Double.parseDouble(this.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        returnValue = 0;
                    }
                    break;
                default:
                    throw ExceptionHandler.except(new IllegalStateException("Not in Float mode"), this);
            }
        }

        return returnValue;
    }

    /**
     * Keeps the other filters and swaps only the first LengthFilter, or appends one if there is
     * none.
     */
    public void setMaxLength(int max_length)
    {
        this.max_length = max_length - 1;

        // Create a new LengthFilter with the desired length
        InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(max_length);

        // Retrieve the current input filters of this view
        InputFilter[] currentFilters = this.getFilters();

        if (currentFilters != null)
        {
            // Iterate through the current input filters
            for (int i = 0; i < currentFilters.length; i++)
            {
                if (currentFilters[i] instanceof InputFilter.LengthFilter)
                {
                    // If a LengthFilter already exists, replace it with the new filter
                    currentFilters[i] = maxLengthFilter;
                    // The array was changed in place, but setFilters must be called for the view
                    // to apply it.
                    this.setFilters(currentFilters);
                    return;
                }
            }

            // If no LengthFilter exists, add the new filter to the array
            InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
            System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
            newFilters[currentFilters.length] = maxLengthFilter;

            // Set the new filters array in the editText
            this.setFilters(newFilters);
        }
        else
        {
            // If no filters exist, create a new filter array and set it
            this.setFilters(new InputFilter[]{maxLengthFilter});
        }
    }
}
