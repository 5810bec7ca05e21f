/*
 * Kotlin extension helpers for Android views, navigation, dialogs, resources and money formatting,
 * plus top-level wrappers with their own JVM names for callers that pass the receiver as an
 * argument. Number fields are read by passing the text through Utils.numberPartOnly and then
 * Utils.toBigDecimal, and any exception gives zero. The three navigation helpers share one flow.
 * Each builds an intent through Utils.Intent, copies map entries as typed extras and starts the
 * target through Utils, then optionally applies a slide transition. Money formatting wraps the
 * amount in CurrencyQuantity with the session's current user currency unless another currency is
 * given.
 */
package global.ibuild.modules.main_files.custom_views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.io.Serializable
import java.math.BigDecimal

val EditText.value: String
    get() = text.toString()

val EditText.number: BigDecimal
    get() = try {
        // Any exception from stripping or parsing is caught, so callers get Utils.BD_ZERO instead
        // of a failure.
        Utils.toBigDecimal(Utils.numberPartOnly(this.text.toString()))
    } catch (e: Exception){
        Utils.BD_ZERO
    }

fun TextView.setLeftDrawable(icon: Drawable?){
    // Replaces all four compound drawables at their intrinsic size, so an existing top, right or
    // bottom icon is cleared.
    setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
}

fun TextView.setRightDrawable(icon: Drawable?){
    // Like setLeftDrawable, this clears the other three compound drawables.
    setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
}

/**
 * An EditText receiver resolves to the more specific EditText.number, which parses the same way.
 */
val TextView.number: BigDecimal
    get() = try {
        Utils.toBigDecimal(Utils.numberPartOnly(this.text.toString()))
    } catch (e: Exception) {
        Utils.BD_ZERO
    }


fun Activity.goTo(cls: Class<*>, map: Map<String, Any?>? = null, animate: Boolean = true, requestCode: Int? = null){
    val i = Utils.Intent(this, cls)
    map?.run {
        for((k, v) in this){
            // Branches are checked in order, so a String, boxed number or Boolean gets its typed
            // putExtra overload rather than the Serializable one. Null values and unmatched types
            // are skipped without an error.
            when (v) {
                is String -> i.putExtra(k, v)
                is Double -> i.putExtra(k, v)
                is Int -> i.putExtra(k, v)
                is Long -> i.putExtra(k, v)
                is Float -> i.putExtra(k, v)
                is Boolean -> i.putExtra(k, v)
                is ByteArray -> i.putExtra(k, v)
                is Serializable -> i.putExtra(k, v)
            }
        }
    }
    // A non-null requestCode starts the activity for a result, and the caller receives that same
    // code back.
    if(requestCode != null)
        Utils.startActivityForResult(this, i, requestCode)
    else
        Utils.startActivity(this, i)

    if(animate)
        // This runs after the start call so the slide applies to the transition just requested.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

fun Activity.goToX(cls: Class<*>, map: Map<ExtrasTag, Any?>? = null, animate: Boolean = true, requestCode: Int? = null){
    val i = Utils.Intent(this, cls)
    map?.run {
        for((k, v) in this){
            // Keys are stored under the enum constant's name. With no ByteArray branch, a byte
            // array still matches Serializable and is stored as a serializable extra.
            when (v) {
                is String -> i.putExtra(k.name, v)
                is Double -> i.putExtra(k.name, v)
                is Int -> i.putExtra(k.name, v)
                is Long -> i.putExtra(k.name, v)
                is Float -> i.putExtra(k.name, v)
                is Boolean -> i.putExtra(k.name, v)
                is Serializable -> i.putExtra(k.name, v)
            }
        }
    }
    if(requestCode != null)
        Utils.startActivityForResult(this, i, requestCode)
    else
        Utils.startActivity(this, i)

    if(animate)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

fun Fragment.goToX(cls: Class<*>, map: Map<ExtrasTag, Any?>? = null, animate: Boolean = true, requestCode: Int? = null){
    // activity is nullable here and is passed to Utils.Intent as it is.
    val i = Utils.Intent(activity, cls)
    map?.run {
        for((k, v) in this){
            when (v) {
                is String -> i.putExtra(k.name, v)
                is Double -> i.putExtra(k.name, v)
                is Int -> i.putExtra(k.name, v)
                is Long -> i.putExtra(k.name, v)
                is Float -> i.putExtra(k.name, v)
                is Boolean -> i.putExtra(k.name, v)
                is Serializable -> i.putExtra(k.name, v)
            }
        }
    }
    if(requestCode != null)
        // The Fragment itself is passed, not its activity.
        Utils.startActivityForResult(this, i, requestCode)
    else
        Utils.startActivity(this, i)

    if(animate)
        // When the fragment has no activity, no transition is applied.
        activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

/**
 * positiveAction is crossinline because it runs inside the button listener lambda. negativeAction
 * is noinline because it is nullable and stored. Buttons default to the yes and cancel strings.
 */
inline fun Context.alert(title: String? = null, message: String, positiveButton: String? = null, crossinline positiveAction: () -> Unit, negativeButton: String? = null, noinline negativeAction: (() -> Unit)? = null): Unit {
    AlertDialog.Builder(this).apply {
        title?.run { setTitle(this) }
        setMessage(message)
        setPositiveButton(positiveButton ?: getString(R.string.yes)) { _, _ -> positiveAction() }
        setNegativeButton(negativeButton ?: getString(R.string.cancel)) { _, _ -> negativeAction?.invoke() }
        create().show()
    }
}

fun Context.drawable(res: Int) = ContextCompat.getDrawable(this, res)

// Keeps the full number in the tag and shows only its first six characters
fun TextView.hidePhone(){
    // The tag keeps the unmasked text, and it is set even when nothing is masked. For example,
    // "1234567890" becomes "123456*****". Texts of six characters or fewer stay as they are.
    tag = text
    if(text.length > 6){
        setText(text.subSequence(0, 6).toString() + "*****")
    }
}

// Keeps the full address in the tag and masks the second half of the part before '@'
fun TextView.hideEmail(){
    tag = text
    try {
        // Without an '@', the text is left unchanged but the tag is still set.
        if (!text.contains("@")) return
        val list = text.split("@")
        val s = list[0]
        try {
            // Keeps the first half of the local part, rounded down. For example, "abcdef@host"
            // becomes "abc***@host", and "@host" becomes "***@host".
            setText(StringBuilder().append(s.substring(0, (s.length * 0.5).toInt())).append("***@").append(list[1]).toString())
        } catch (e: Exception) { }
    } catch (e: Exception) { }
}

fun BigDecimal.asPrettyCash(currency: Currency? = SessionManager.session().currentUserCurrency): String = CurrencyQuantity(this, currency).prettyString()

/**
 * For asPrettyCash(), Kotlin picks this overload over the defaulted one. Both read the session
 * currency at call time.
 */
fun BigDecimal.asPrettyCash(): String = CurrencyQuantity(this, SessionManager.session().currentUserCurrency).prettyString()

/**
 * Strips every '$', '.', '/', '#', '[' and ']', the characters Firebase Realtime Database rejects
 * in keys. For example, "a.b#c" becomes "abc".
 */
fun String.toFirebaseKey() = replace(Regex("[$./#\\[\\]]"), "")

fun Context.color(res: Int) = ContextCompat.getColor(this, res)

@JvmName("colorOf")
fun color(context: Context, res: Int) = context.color(res)

fun Context.colorStateList(res: Int) = ContextCompat.getColorStateList(this, res)

@Suppress("DEPRECATION")
fun String.toHtml(): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
} else {
    Html.fromHtml(this)
}

@JvmName("toHtmlOf")
fun toHtml(text: String): Spanned = text.toHtml()

/** Context.alert for callers that hold the context rather than being one. */
@JvmName("alertWithContext")
fun alert(context: Context, title: String? = null, message: String, positiveButton: String? = null, positiveAction: () -> Unit, negativeButton: String? = null, negativeAction: (() -> Unit)? = null) =
    context.alert(title, message, positiveButton, positiveAction, negativeButton, negativeAction)

/*
 * Call forms of the helpers above, for callers that pass the receiver as the first argument
 * (color(context, res)) or call a property as getValue()/getNumber(). Each gets its own JVM name,
 * since the JVM signature would otherwise equal that of the extension it calls.
 */

@JvmName("colorStateListOf")
fun colorStateList(context: Context, res: Int) = context.colorStateList(res)

@JvmName("drawableOf")
fun drawable(context: Context, res: Int) = context.drawable(res)

@JvmName("setRightDrawableOf")
fun setRightDrawable(view: TextView, icon: Drawable?) = view.setRightDrawable(icon)

@JvmName("asPrettyCashOf")
fun asPrettyCash(amount: BigDecimal, currency: Currency?) = amount.asPrettyCash(currency)

/** The field's raw text, untrimmed. */
@JvmName("getValueOf")
fun EditText.getValue(): String = value

/** The number in the field's text, or zero when it holds none. */
@JvmName("getNumberOf")
fun EditText.getNumber(): BigDecimal = number

@JvmName("numberOf")
fun getNumber(input: EditText): BigDecimal = input.number
