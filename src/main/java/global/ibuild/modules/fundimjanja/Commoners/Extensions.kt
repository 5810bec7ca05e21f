/*
 * Extension helpers for Android views, text input, org.json arrays and objects, cursors, money,
 * dates and strings. Most of them stand alone: the array helpers read each index through
 * Utils.getJSONObject. The two masking functions save the unmasked text in the view's tag before
 * they replace it. The money formatters read the currency from the current SessionManager session.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.content.Context
import android.database.Cursor
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager
import java.math.BigDecimal
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

val EditText.value get() = text.toString()

/**
 * Any text that does not parse as a double, empty input included, gives 0.0 instead of throwing.
 */
val EditText.number get(): Double {
    return try {
        text.toString().toDouble()
    } catch (e: Exception) {
        0.0
    }
}

/**
 * Text of six characters or fewer is left as is; "0712345678" becomes "071234*****".
 */
fun TextView.hidePhone() {
    tag = text
    if (text.length > 6) text = text.subSequence(0, 6).toString() + "*****"
}

fun TextView.hideEmail() {
    tag = text
    try {
        text.apply {
            if (!contains("@")) return
            this.split("@").let {
                val s = it[0]
                text = StringBuilder().also { builder ->
                    builder.append(s.substring(0, (s.length.toDouble() * 0.50).toInt()))
                        .append("***")
                        .append("@").append(it[1])
                }.toString()
            }
        }
    } catch (e: Exception) {
        return
    }

}

fun EditText.onData(callback: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // Passes the whole current text on every change, not just the changed part; a null
        // sequence becomes an empty string.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val string = s?.toString() ?: ""
            callback(string)
        }
    })
}

fun Double.roundTo(n: Int): Double {
    return "%.${n}f".format(Locale.US, this).toDouble()
}

fun Context.hideViews(vararg views: View?) {
    views.filterNotNull().forEach { it.visibility = View.GONE }
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun Context.invisibleViews(vararg views: View?) {
    views.filterNotNull().forEach { it.visibility = View.INVISIBLE }
}

fun Context.showViews(vararg views: View?) {
    views.filterNotNull().forEach { it.visibility = View.VISIBLE }
}

/** hideViews and showViews for callers that hold a Context rather than being one. */
@JvmName("hideViewsIn")
fun hideViews(context: Context, vararg views: View?) = context.hideViews(*views)

@JvmName("showViewsIn")
fun showViews(context: Context, vararg views: View?) = context.showViews(*views)

val JSONArray.isEmpty get() = this.length()==0

fun JSONArray.asList(): List<JSONObject> {
    return List(length()) {
        Utils.getJSONObject(this, it)
    }
}

fun List<JSONObject>.toJsonArray(): JSONArray {
    return JSONArray().also { array -> filterNotNull().forEach { array.put(it) } }
}

fun JSONArray.asLongList(): List<Long> {
    return List(length()) {
        this.optLong(it)
    }
}

fun JSONArray.hasValue(key: String, value: Any?): Boolean {
    // Compares with equals, so a null value also matches objects that lack the key, because opt
    // returns null for them.
    return asList().any { it.opt(key) == value }
}

fun JSONArray.removeWhere(key: String, value: Any?) {
    // earlier removals shift the remaining entries to lower indices
    var removed = 0
    // Walks a snapshot list, so removing from the array does not disturb the loop; with matches at
    // snapshot positions 1 and 3, the calls are remove(1) and then remove(2).
    asList().forEachIndexed { i, obj ->
        if (obj.has(key) && obj.opt(key) == value) {
            this.remove(i - removed)
            removed++
        }
    }
}

fun JSONArray.forEach(action: (JSONObject) -> Unit) {
    (0 until length()).forEach {
        action(Utils.getJSONObject(this, it))
    }
}

fun JSONObject.keyPair(): List<Pair<String, String>> {
    return this
        .keys()
        .asSequence()
        .map { Pair(it, this.getString(it)) }
        .toList()
}

//including removal from object
@Throws(JSONException::class)
fun JSONObject.extract(key: String): JSONObject {
    // If the key is missing or not an object, this throws before anything is removed.
    return getJSONObject(key).also { this.remove(key) }
}

@Throws(JSONException::class)
fun JSONObject.minus(vararg keys: String): JSONObject {
    // Copies by serializing and parsing again, so the receiver is untouched; keys that are not
    // present are ignored.
    return JSONObject(this.toString()).also {
        keys.forEach { key ->
            it.remove(key)
        }
    }
}

//including removal from object
fun JSONObject.extractArr(key: String): JSONArray {
    return getJSONArray(key).also { this.remove(key) }
}

operator fun Cursor.get(key: String): String {
    return this.getString(this.getColumnIndex(key))
}

fun BigDecimal.asPrettyCash(currency: Currency? = SessionManager.session().currentUserCurrency): String {
    return CurrencyQuantity(this, currency).prettyString()
}

fun BigDecimal.asPrettyCash(): String {
    // A call with no argument resolves to this overload, not to the one with a default.
    return CurrencyQuantity(this, SessionManager.session().currentUserCurrency).prettyString()
}

fun String.toFirebaseKey(): String {
    // Strips $, ., /, #, [ and ], which Firebase Realtime Database does not allow in keys; "a.b#c"
    // becomes "abc".
    return this.replace("""[$./#\[\]]""".toRegex(), "")
}

infix fun String.withShrinkArgs(width: Int?): String {
    // A null width returns the string unchanged; "img.png" withShrinkArgs 200 gives
    // "img.png?w=200".
    return width?.let{"$this?w=$it"} ?: this
}

fun String.initials(): String? {
    // Returns only the first character, and null for an empty string.
    return if (this.isNotEmpty()) substring(0, 1) else null
}

fun Date.pretty(type: Utils.PrettyDateType? = Utils.PrettyDateType.COMPACT): String {
    return Utils.prettyPrintDateTime(this, type)
}
