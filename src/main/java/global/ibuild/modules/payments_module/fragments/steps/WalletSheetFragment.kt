package global.ibuild.modules.payments_module.fragments.steps

import global.ibuild.modules.shared_files.IbuildFragment

open class WalletSheetFragment : IbuildFragment() {
    var listener: SheetListener? = null

    /** Call form of the property above, for hosts that write setListener(...). */
    @JvmName("assignListener")
    fun setListener(listener: SheetListener?) {
        this.listener = listener
    }
}
