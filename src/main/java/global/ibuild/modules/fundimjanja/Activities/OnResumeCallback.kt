/*
 * Singleton callback that accepts a CurrencyQuantity and ignores it.
 */
package global.ibuild.modules.fundimjanja.Activities

import global.ibuild.libraries.CurrencyQuantity

internal object OnResumeCallback: (CurrencyQuantity) -> Unit {
    override fun invoke(amount: CurrencyQuantity) {
    }
}
