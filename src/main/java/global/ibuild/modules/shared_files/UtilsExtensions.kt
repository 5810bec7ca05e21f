package global.ibuild.modules.shared_files

import android.content.Context
import android.view.View

import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity

import org.json.JSONObject

import java.math.BigDecimal

/*
 * Kotlin forms of some Utils helpers, for files that import them from this package.
 */

fun jo(vararg keysAndValues: Any?): JSONObject = Utils.jo(*keysAndValues)

fun toast(context: Context?, message: CharSequence?) = Utils.toast(context, message)

fun LogE(tag: String?, vararg parts: Any?) = Utils.LogE(tag, *parts)

/** The number as a BigDecimal, through Utils.toBigDecimal. */
fun Number.toBigDecimal(): BigDecimal = Utils.toBigDecimal(this)

/** This amount in the currency; a null currency gives an amount without a unit. */
fun BigDecimal.getCurrencyQuantity(currency: Currency?): CurrencyQuantity = Utils.getCurrencyQuantity(this, currency)

infix fun CurrencyQuantity.times(factor: Number): CurrencyQuantity = Utils.times(this, factor)

fun Context.getPicasso(): PicassoFacade = Utils.getPicasso(this)

/** Logged, guarded click handling (Utils.setOnClickListener); a missing view is skipped. */
fun View?.setOnClickListener(listener: (View) -> Unit) {
    this?.let { Utils.setOnClickListener(it, View.OnClickListener { v -> listener(v) }) }
}
