package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.content.res.ColorStateList
import android.widget.EditText
import java.math.BigDecimal

/**
 * Call forms of the input helpers in ExtensionsKt.kt that callers use: getValue()/getNumber() on a
 * field, getNumber(field) and colorStateList(context, res). They live in their own file because a
 * getValue() beside the `value` property would share its JVM name.
 */

/** The field's raw text, untrimmed. */
fun EditText.getValue(): String = value

/** The number in the field's text, or zero when it holds none. */
fun EditText.getNumber(): BigDecimal = number

@JvmName("numberOf")
fun getNumber(input: EditText): BigDecimal = input.number

fun colorStateList(context: Context, res: Int): ColorStateList? = context.colorStateList(res)
