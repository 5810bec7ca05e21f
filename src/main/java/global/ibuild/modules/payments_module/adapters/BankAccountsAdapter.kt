/*
 * Shows the bank accounts as a single-choice list, with the bank name on each row's checkbox and
 * the account number beside it. A tap on a row stores that account in selected and reports it to
 * the listener. It then redraws every row, so only the row whose id matches the selection is
 * checked.
 */
package global.ibuild.modules.payments_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.modules.payments_module.models.BankAccountModel
import global.ibuild.modules.shared_files.Utils

class BankAccountsAdapter(context: Context, var bankAccounts : List<BankAccountModel>, var listener : BankAccountsListener) : RecyclerView.Adapter<BankAccountsAdapter.Holder>() {

    private val inflater : LayoutInflater = LayoutInflater.from(context)

    /**
     * Rows are matched to the selection by id, not by instance.
     */
    var selected : BankAccountModel? = null

    interface BankAccountsListener{
        fun onMainClick(bankAccount: BankAccountModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_wallet_selection, parent, false)

        return Holder(view)
    }

    override fun getItemCount(): Int {
        return bankAccounts.size
    }

    inner class Holder(view: View): RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: Holder, position: Int) {

        val bankAccount = bankAccounts[position]

        holder.itemView.findViewById<CheckBox>(R.id.selected).text = bankAccount.bank.bank_name
        holder.itemView.findViewById<TextView>(R.id.balance).text = bankAccount.account_number

        /**
         * Reset on every bind, because recycled rows would otherwise keep the previous item's
         * check state.
         */
        holder.itemView.findViewById<CheckBox>(R.id.selected).isChecked = bankAccount.id == selected?.id

        Utils.setOnClickListener(holder.itemView, View.OnClickListener {
            selected = bankAccount
            listener.onMainClick(bankAccount)
            // A full refresh is needed to uncheck the previously selected row, which may be
            // anywhere in the list.
            notifyDataSetChanged()
        })
    }
}
