/*
 * Shows wallets as a single-choice list of checkbox rows, each with the wallet name and its
 * spendable balance. Tapping a row makes that wallet selected, tells the optional listener, and
 * rebinds every row so only the matching row stays checked. Rows match the selection by id, so a
 * different instance with the same id still shows as checked.
 */
package global.ibuild.modules.main_files.v2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel

class WalletSelectionAdapter (
    var context: Context,
    var items: List<WalletModel>,
    var listener: ((WalletModel) -> Unit)? = null
) : RecyclerView.Adapter<WalletSelectionAdapter.SelectionViewHolder>() {

    /**
     * Null means no row is checked; the caller can set this before binding to preselect a wallet.
     */
    var selected: WalletModel? = null
    // inflate this when adapter is initialized
    val inflater = LayoutInflater.from(context)!!
    inner class SelectionViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
      = SelectionViewHolder(inflater.inflate(R.layout.row_wallet_selection, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {

        val wallet = items[position]
        // The balance shown is current balance minus held amount: 100 current with 30 held shows
        // 70, in the wallet's currency.
        val spendable = CurrencyQuantity(
            wallet.current_balance.minus(wallet.held_amount),
            wallet.code
        )

        holder.itemView.findViewById<CheckBox>(R.id.selected).text = wallet.name
        holder.itemView.findViewById<TextView>(R.id.balance).text = spendable.prettyString()
        // This is set on every bind because recycled views keep their previous checked state.
        holder.itemView.findViewById<CheckBox>(R.id.selected).isChecked =
            wallet.id == selected?.id

        Utils.setOnClickListener(holder.itemView) {
            selected = wallet
            listener?.invoke(wallet)
            // A full rebind clears the check on the previously selected row.
            notifyDataSetChanged()
        }

    }

} // End of WalletSelectionAdapter
