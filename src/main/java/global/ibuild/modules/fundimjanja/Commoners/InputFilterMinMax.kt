package global.ibuild.modules.fundimjanja.Commoners

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only when the resulting text is a number between min and max (inclusive), e.g.
 * with "0" and "500" typing "50" then "0" is kept and a further "0" (5000) is refused.
 */
class InputFilterMinMax(min: String, max: String) : InputFilter {
    private val min: Double = min.toDoubleOrNull() ?: 0.0
    private val max: Double = max.toDoubleOrNull() ?: 0.0

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        // An emptied field is allowed, so the user can clear it and type again.
        if (result.isEmpty()) return null
        val value = result.toDoubleOrNull() ?: return ""
        return if (isInRange(value)) null else ""
    }

    private fun isInRange(value: Double): Boolean =
        if (max >= min) value in min..max else value in max..min
}
