/*
 * Dialog click listener with an empty body; clicking takes no extra action.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.content.DialogInterface

internal object LoginActivityHandleAuthErrorDismiss : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
