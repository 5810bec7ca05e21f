package global.ibuild.libraries;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;

import java.util.regex.Pattern;

/**
 * TextWatcher that trims typed text from the end until it matches leftInputPattern, beeping for
 * each removed character. Whole-input validation happens only in validates().
 */
public class TextValidator implements TextWatcher {

    private static final String TAG = TextValidator.class.getSimpleName();

    private final TextView textView;
    private Pattern leftInputPattern;
    private Pattern wholeInputPattern;
    private int validationFailureMessage;
    private boolean inputIsOptional;


    /**
     * null becomes ".*", which accepts anything. A String is compiled, and a Pattern is used
     * unchanged. Any other type throws IllegalArgumentException.
     */
    private static Pattern ensurePattern (Object o) {
        if (o == null) return Pattern.compile(".*");
        else if (o instanceof String) return Pattern.compile((String) o);
        else if (o instanceof Pattern) return (Pattern) o;
        else throw ExceptionHandler.except(new IllegalArgumentException("Not coercible to a Pattern"), o);
    }

    public TextValidator(TextView textView, Object leftInputPattern, Object wholeInputPattern, int validationFailureMessage, boolean inputIsOptional) {
        this.textView = textView;
        this.leftInputPattern = ensurePattern(leftInputPattern);
        this.wholeInputPattern = ensurePattern(wholeInputPattern);
        this.validationFailureMessage = validationFailureMessage;
        this.inputIsOptional = inputIsOptional;
    }


    // Override in subclasses to transform the input
    public String globalTransform (String s) { return s; }

    public int getValidationFailureMessage() {
        return validationFailureMessage;
    }

    /**
     * Based on the leftInputPattern passed to the TextValidator constructor, the text is 'back stripped' until it matches,
     * beeping for each character removed. The result is then passed through globalTransform().
     * validates() is not called from here.
     */

    public void afterTextChanged(Editable s) {

        String fullString = textView.getText().toString();
        String text = fullString;

        // matches() needs the whole remaining text to match, so leftInputPattern must accept every
        // valid partial input. With "\\d*", "12a3" is trimmed to "12" with two beeps.
        while (text.length() > 0 && !(leftInputPattern.matcher(text)).matches()) {
            text = text.substring(0, text.length() - 1);
            beep();
        }

        String h = globalTransform(text);

        if (!fullString.equals(h)) {

            // We have two strings: h (backstripped and transformed) and fullString (the original text).
            // Compare them character by character until we get to the first difference.
            // We'll then replace only the bit that has actually changed, if possible.

            int firstChanged = -1;
            for (int c=0; c<Math.min(fullString.length(), h.length()); c++)
                if (fullString.charAt(c) != h.charAt(c))
                    { firstChanged = c; break; }

            // Editable.replace fires this watcher again. globalTransform must return its own
            // output unchanged, or the replacements keep repeating.
            if (firstChanged < 0 || h.length() < fullString.length()) {
                // We can't replace the string surgically, so replace the whole field with what should now be there.
                s.replace(0, fullString.length(), h);
            } else if (firstChanged >= 0 && h.length() >= fullString.length()) {
                // The string changed somewhere and became as long or longer, so replace up to the length of the original string.
                s.replace(firstChanged, fullString.length(), h.substring(firstChanged));
            }
        }
    }


    /**
     * One generator shared by all validators. It is created on demand and set to null when
     * released.
     */
    private static ToneGenerator toneGenerator;


    private static void beep() {
        Utils.LogD(TAG, "beep");
        try {
            // Stream type 5 (notification), tone type 44
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            // 150 ms tone. The release is posted 200 ms later so the tone can finish first.
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            (new Handler(Looper.getMainLooper())).postDelayed(
                    () -> {
                        if (toneGenerator != null) {
                            Utils.LogD(TAG, "ToneGenerator released");
                            toneGenerator.release();
                            toneGenerator = null;
                        }
                    }, 200);

        } catch (Exception e) {
            Utils.LogD(TAG, "Exception while playing beep:", e);
            ExceptionHandler.handleAndContinue(e, toneGenerator);
        }
    }

    // validates() is not called automatically when text changes; therefore the boolean return should be evaluated before proceeding.
    public boolean validates() {
        String text = textView.getText().toString();
        // Empty text is valid only when input is optional. Otherwise the whole text must match
        // wholeInputPattern.
        return text.length() > 0 ? wholeInputPattern.matcher(text).matches() : inputIsOptional;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Utils.doNothing(s, start, count);
    }

    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
        Utils.doNothing(s, start, count, after);
    }
}
