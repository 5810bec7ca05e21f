/*
 * Callbacks a wallet sheet step uses to advance, cancel, finish, or add steps.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.os.Bundle

interface SheetListener {
    fun goNext(args: Bundle? = null)
    fun cancel()
    fun onSuccess()
    fun addNextStep(fragment: WalletSheetFragment)
}
